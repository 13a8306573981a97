/*
 * Captures a handwritten signature on a DrawingView and saves it as a new record of the module
 * named in the intent. onCreate sizes the pad and adds it to the layout, and the options menu
 * routes Save to saveSignature and Cancel to finish. saveSignature renders the pad to a PNG and
 * writes it to external storage, then stores the record and its parent link through DBUtils. It
 * then either queues an XML request for the server or, in demo mode, writes a local alert. The
 * activity finishes after any save that throws nothing.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Base64;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.DrawingView;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SignaturePad extends Activity
{
	/**
	 * Helper for localized messages, device and record ids, demo mode and server sending; the
	 * intent extras below are read once in onCreate and used later by saveSignature.
	 */
	MeApp Me = new MeApp();
	DrawingView signaturePad;
	String moduleId;
    String parentId;
    String parentUID;
    String moduleType;
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_layout);
		
		String title=getIntent().getStringExtra("menuname");
		// A title that already starts with "New" is shown as it is; otherwise the localized new
		// message goes in front, so with that message as "New", "Contacts" becomes "New Contacts".
		if(title.startsWith("New"))
			setTitle(title);
		else
			setTitle(Me.getMessage("new",R.string.New)+" "+title);
		moduleId  = getIntent().getStringExtra("moduleid");
		parentId  = getIntent().getStringExtra("parentId");
		parentUID  = getIntent().getStringExtra("parentUID");
		moduleType = getIntent().getStringExtra("moduletype");
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The pad is 95% of the screen width and 30% of its height; the int casts truncate, so a
		// 1080x1920 screen gives 1026x576 pixels.
		int width = (int)(size.x*0.95);
		int height = (int)(size.y*0.3);
	    LinearLayout sigLayout = (LinearLayout)findViewById(R.id.signatureLayout);
	    signaturePad = new DrawingView(this, null,width,height);
	    sigLayout.addView(signaturePad);
	   
	}

	/**
	 * Runs from the Save menu item. Any exception is printed and reported to the user, and the
	 * activity stays open so the signature is kept; otherwise the activity finishes.
	 */
	public void saveSignature() {
		
		try
		{
			// The bitmap matches the pad's laid-out size. The background, or plain white when
			// there is none, goes under the strokes so the PNG has no transparent area.
			Bitmap returnedBitmap = Bitmap.createBitmap(signaturePad.getWidth(), signaturePad.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(returnedBitmap);
		    Drawable bgDrawable =signaturePad.getBackground();
		    if (bgDrawable!=null) 
		    	bgDrawable.draw(canvas);
		    else 
		    	canvas.drawColor(Color.WHITE);
		    signaturePad.draw(canvas);
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	        byte[] byteArray = stream.toByteArray();
	        // The Base64 text of the PNG is what getSignatureDataForXml puts into the record's
	        // values; PNG is lossless, so the quality of 100 changes nothing.
	        final String base64String = Base64.encodeToString(byteArray, Base64.DEFAULT);	        
		     DBUtils dbutils = new DBUtils(); 
		    ContentValues cv = new ContentValues();
		    final String pin = Me.getUniqueDeviceID();
			final int updatelist = Me.getUniqueRecordId();
			// The record UID is the record id, the letter C and the upper-cased device id, so 42
			// and "ab12" give "42CAB12". It names the PNG file, keys the entity row and is the
			// child id in the parent link.
			final String UID = updatelist+"C"+pin.toUpperCase();
			final String requestId = "CRIDANDR"+Me.getClientRequestId();
			String packagename = "swiftmeap";
			try {
				packagename = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
			}
			final String filePath = Environment.getExternalStorageDirectory().toString()+"/Swift MEAP/"+packagename+"/"+UID+".png";
			ArrayList<HashMap<String,String>> towriteXml = dbutils.getSignatureDataForXml(moduleId, parentUID, base64String);
			for(int i=0;i<towriteXml.size();i++)
			{
				HashMap<String,String> hash = towriteXml.get(i);
				 String xmltag = hash.get("xml_tag");
				 String value = hash.get("value");
				 // A row carrying a FileName key stores the PNG path instead of its value, so the
				 // entity row points at the file written below.
				 if(hash.containsKey("FileName"))
				 {				 
					 cv.put(xmltag, filePath);
				 }
				 else
					 cv.put(xmltag, value);
			}
			// cv is complete here; the four rows added next go only into the XML request, not into
			// the entity table.
			cv.put("uid", UID);
			HashMap<String,String> HashMap_towrite = new HashMap<String, String>();
			HashMap_towrite.put("xml_tag", "Type");
			HashMap_towrite.put("value", moduleId);
			towriteXml.add(HashMap_towrite);
			HashMap_towrite = new HashMap<String, String>();
			HashMap_towrite.put("xml_tag", "PIN");
			HashMap_towrite.put("value", pin);
			towriteXml.add(HashMap_towrite);
			HashMap_towrite = new HashMap<String, String>();
			HashMap_towrite.put("xml_tag", "UID");
			HashMap_towrite.put("value", UID);
			// Inserting at index 1 twice puts requestId ahead of UID, so rows [A, B] from DBUtils
			// end as [A, requestId, UID, B, Type, PIN]. Index 1 is valid because Type and PIN were
			// appended first.
			towriteXml.add(1,HashMap_towrite);
			HashMap_towrite = new HashMap<String, String>();
			HashMap_towrite.put("xml_tag", "requestId");
			HashMap_towrite.put("value", requestId);
			towriteXml.add(1,HashMap_towrite);
			
			File f = new File(filePath);
			// The app's folder on external storage is made if it is missing.
			f.getParentFile().mkdirs();
			// The file is written before any database insert, so a failure here jumps to the catch
			// with no record stored.
			f.createNewFile();
			
			FileOutputStream os = new FileOutputStream(f);
		    returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		    os.close();
			long result = dbutils.setEntityValues(moduleId, cv);
			// A result of -1 skips the parent link, the request and the refresh steps, but nothing
			// is thrown, so the activity still finishes.
			if(result != -1)
			{
				ContentValues cv1 = new ContentValues();
				cv1.put("parenttype",parentId);
				cv1.put("childtype",moduleId);
				cv1.put("parentid",parentUID);
				cv1.put("childid",UID);		
				ArrayList<ContentValues> relQry = new ArrayList<ContentValues>();
				relQry.add(cv1);
				dbutils.insert("me_datarelation", relQry);
				
				if(!Me.isDemo())
				{
					final DBUtils dbutils1 = dbutils;
					final XMLUtils xml_utils = new XMLUtils();
					final String xmldata = xml_utils.writeXml("New", towriteXml);
					// The queue insert and the send run off the UI thread using only final copies
					// of the values, and finish() below does not wait for them.
					Thread newThread = new Thread(){					
						public void run()
						{
					
							ContentValues cv = new ContentValues();
							cv.put("uid", UID);
							cv.put("requestId", requestId);
							cv.put("operation_type", "New");
							cv.put("module_id", moduleId);
							cv.put("xml_data", xmldata);
							
							ArrayList<ContentValues>vc = new ArrayList<ContentValues>();
							vc.add(cv);
							dbutils1.insert("me_requestqueue", vc);	
							Me.sendToServerUsingService();
							
						}
						};
						newThread.start();
				}
				else
				{					
					ContentValues cvn=new ContentValues();
					// In demo mode nothing is sent. Instead a local alert row of type 8 records
					// the save with the current time in milliseconds, and a notification follows
					// only when the module wants one for new records.
					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));
					String title = Me.getMessage("new", R.string.New) + " "+ dbutils.getModuleMenuName(moduleId);
					String details = dbutils.getEntityHeading(moduleId, UID);
					final String statuss =Me.getMessage("success", R.string.Success);
					
					cvn.put("uid", UID);
					cvn.put("alert_type", 8);
					cvn.put("module_id", moduleId);
					cvn.put("title", title);
					cvn.put("received_date", currentTime);
					cvn.put("details", details);
					cvn.put("status", Me.getMessage("success", R.string.Success));
					cvn.put("message", "");
					ArrayList<ContentValues>v = new ArrayList<ContentValues>();
					v.add(cvn);	
					new DBUtils().insert("me_alertdata", v);
					if(dbutils.isNotificationsNeeded(moduleId, "notifnew")){
						title = statuss+", "+ title;
						CommonInstance.commonthreads.meNotification(title,details,title,moduleId,UID);
					}
					
				}
				// In both modes, after a successful insert, the module's cached record store is
				// cleared and its flag in the updatelist preferences is set to true.
				MobileEdgeApp con = (MobileEdgeApp)MeMain.me.getApplicationContext();
				con.setMeModuleRecordStore(moduleId,null);
				SharedPreferences spref = MeMain.me.getSharedPreferences("updatelist", MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = spref.edit();			
				prefsEditor.putBoolean(moduleId, true );
				prefsEditor.commit(); 
			}

		}
		catch(Exception ee)
		{ee.printStackTrace();
		Toast.makeText(this, "Unable to save the signature", Toast.LENGTH_LONG).show();
		return;}
		
		finish();
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.save_menu, menu);
		// Titles are set by position, so save_menu must keep Save as item 0 and Cancel as item 1.
		menu.getItem(0).setTitle(Me.getMessage("save",R.string.Save));
		menu.getItem(1).setTitle(Me.getMessage("cancel",R.string.Cancel));
		
		return true;
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        
	            case R.id.menu_cancel:
	            	
	                finish();
	                break;
	               
	                
	            case R.id.menu_save:
	            	  saveSignature();
	                break;
	                
	            default:
	                break;
	        }

	        return true;
	    }
	 /**
	  * Renders any laid-out view the way saveSignature renders the pad, with white behind it when
	  * it has no background, and returns the bitmap.
	  */
	 public static Bitmap getBitmapFromView(View view) {
		    Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(returnedBitmap);
		    Drawable bgDrawable =view.getBackground();
		    if (bgDrawable!=null) 
		        bgDrawable.draw(canvas);
		    else 
		        canvas.drawColor(Color.WHITE);
		    view.draw(canvas);
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    return returnedBitmap;
		}
}
