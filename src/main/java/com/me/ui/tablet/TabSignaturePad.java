/*
 * Lets the user draw a signature and saves it as a PNG file, a module record and a parent-child
 * relation row. It then either queues an upload request or, in demo mode, stores a local alert.
 * onCreate reads the module and parent identifiers from the launching intent and sizes the drawing
 * pad from the screen width. The Save menu item calls saveSignature, which uses those fields and
 * the pad. On success the activity finishes; if any step throws, it shows a toast and stays open.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import com.me.ui.common.DrawingView;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class TabSignaturePad extends Activity {
	
	DrawingView signaturePad ;
	String moduleId, parentId, parentUID, moduleType;
 	MeApp Me = new MeApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tablets get the larger layout, locked to landscape; other devices get the plain layout
		// in any orientation.
		if(Me.isTablet()){
			setContentView(R.layout.tab_signature_layout);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setContentView(R.layout.signature_layout);		
		}
		
		String title = getIntent().getStringExtra("menuname");
		// A title that already begins with "New" is used as is; any other title gets the localized
		// "new" prefix.
		if(title.startsWith("New")){
			setTitle(title);
		}else{
			setTitle(Me.getMessage("new",R.string.New)+" "+title);
		}
		moduleId = getIntent().getStringExtra("moduleid");
		parentId = getIntent().getStringExtra("parentId");		
		parentUID = getIntent().getStringExtra("parentUID");
		moduleType = getIntent().getStringExtra("moduletype");
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Both sides come from the screen width, so a 1280-pixel-wide screen gives a 640 by 256
		// pad.
		int width = (int) (size.x * 0.5);
		int height = (int) (size.x * 0.2);
		
		LinearLayout sigLayout = (LinearLayout)findViewById(R.id.signatureLayout);
		signaturePad = new DrawingView(this,null,width,height);
		sigLayout.addView(signaturePad);
		
	}

	/**
	 * Renders the pad onto an opaque bitmap, writes it to a file and a database row, links that
	 * row to its parent, then hands it off for sending or alerting. Every identifier it uses comes
	 * from fields set in onCreate.
	 */
	public void saveSignature (){
		
		try {
			// The bitmap takes the pad's laid-out size. A zero width or height makes createBitmap
			// throw; the outer catch then reports the failure and the activity stays open.
			Bitmap returnedBitmap = Bitmap.createBitmap(signaturePad.getWidth(), signaturePad.getHeight(),Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(returnedBitmap);
			Drawable bgDrawable =signaturePad.getBackground();

			// The background, or plain white when there is none, is painted before the strokes, so
			// the PNG has an opaque backdrop.
			if (bgDrawable!=null) 
			    bgDrawable.draw(canvas);
			else 
			    canvas.drawColor(Color.WHITE);
			
			signaturePad.draw(canvas);
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byte_arr = stream.toByteArray();
			// The Base64 text of the PNG is passed to getSignatureDataForXml as the image content
			// for the XML entries.
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
			                    
			DBUtils dbutils = new DBUtils();
			ContentValues cv = new ContentValues();
			
			String pin = Me.getUniqueDeviceID();
			int uniqueId = Me.getUniqueRecordId();
			// For record id 42 and device id "ab12" this gives "42CAB12". The same UID names the
			// PNG file and keys the record, the relation row and the queue entry.
			final String UID = uniqueId+"C"+pin.toUpperCase();
			final String requestId = "CRIDANDR"+Me.getClientRequestId();
			// This fallback is used only if looking up the package info throws.
			String packagename = "swiftmeap";

			try {
				packagename = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException  e) {
				e.printStackTrace();
			}			
			String filePath = Environment.getExternalStorageDirectory().toString()+"/Swift MEAP/"+ packagename +"/"+UID+".png";
			
						
			final ArrayList<HashMap<String, String>> towriteXml = dbutils.getSignatureDataForXml(moduleId, parentUID, image_str);
						
			// An entry that carries a FileName key stores the PNG path in the database row instead
			// of its value. The XML list keeps the original value for that entry.
			for(int i=0; i < towriteXml.size(); i++){
				HashMap<String, String> hash = towriteXml.get(i);
				String xmltag = hash.get("xml_tag");
				String value =  hash.get("value");
				if (hash.containsKey("FileName")) {
					cv.put(xmltag,filePath);
				}else{
					cv.put(xmltag,value);
				}
			}
			
			cv.put("uid",UID);				
			// Type and PIN are appended first, so the list holds at least two entries before the
			// index-1 inserts. requestId then lands at index 1 and pushes UID to index 2, giving:
			// first original entry, requestId, UID, the remaining entries, Type, PIN.
			HashMap<String,String> HashMap_towrite = new HashMap<String, String>();
			HashMap_towrite.put("xml_tag","Type");
			HashMap_towrite.put("value", moduleId);
			towriteXml.add(HashMap_towrite);

			HashMap<String,String> HashMap_towrite1 = new HashMap<String, String>();
			HashMap_towrite1.put("xml_tag","PIN");
			HashMap_towrite1.put("value", pin);
			towriteXml.add(HashMap_towrite1);

			HashMap<String,String> HashMap_towrite2 = new HashMap<String, String>();
			HashMap_towrite2.put("xml_tag","UID");
			HashMap_towrite2.put("value", UID);
			towriteXml.add(1,HashMap_towrite2);
			
			HashMap<String,String> HashMap_towrite3 = new HashMap<String, String>();
			HashMap_towrite3.put("xml_tag","requestId");
			HashMap_towrite3.put("value", requestId);
			towriteXml.add(1,HashMap_towrite3);
			
			// The file is written before the database insert. If writing fails, the catch below
			// stops the save before any row is created.
			File f = new File(filePath);
			f.getParentFile().mkdirs();
			f.createNewFile();
			FileOutputStream os = new FileOutputStream(f);
			returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			
			// The relation row, the upload or alert, and the refresh flag are written only when
			// this insert does not return -1. The activity still closes either way.
			if (dbutils.setEntityValues(moduleId,cv) != -1){
				ContentValues cv1= new ContentValues();
            	cv1.put("parenttype", parentId);
            	cv1.put("childtype",  moduleId);
            	cv1.put("parentid", parentUID);
            	cv1.put("childid", UID);                    	
            	ArrayList<ContentValues> relQry = new ArrayList<ContentValues>();
            	relQry.add(cv1);
            	dbutils.insert("me_datarelation", relQry);
            	if(!Me.isDemo()){
            		// The XML is built on the calling thread. Only the queue insert and the send
            		// call run on the background thread.
            		XMLUtils xut = new XMLUtils();
        			final String xmldata = xut.writeXml("New", towriteXml);
        			Thread serverThread = new Thread() { 
            			public void run() { 
            				
            				 ContentValues cv= new ContentValues();
            		         cv.put("uid", UID);
            		         cv.put("requestId", requestId);
            		         cv.put("operation_type", "New");
            		         cv.put("module_id", moduleId);
            		         cv.put("xml_data", xmldata);
            		         ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
            		         vc.add(cv);
            		         dbutils.insert("me_requestqueue", vc);
            		         Me.sendToServerUsingService();
            			} 
            		}; 
            		serverThread.start();
            	}else{
            		// In demo mode nothing is queued. Instead an alert of type 8 is stored with a
            		// success status and the current time in milliseconds.
            		ContentValues cvn = new ContentValues();
 	 		         
    	 			/* getting current time */
 	 		    	Time now = new Time();
 	 		        now.setToNow();
 	 		        String currentTime = Long.toString(now.toMillis(false));
 	 		        String title = Me.getMessage("new",R.string.New) +" "+ dbutils.getModuleMenuName(moduleId);
					String details = dbutils.getEntityHeading(moduleId, UID);
					
 	 		        String statuss = Me.getMessage("success",R.string.Success);					
 	 		        cvn.put("uid", UID);				 		        
 	 		        cvn.put("alert_type", 8);				 		        
 	 		        cvn.put("module_id", moduleId);				 		        
 	 		        cvn.put("title", title);				 		        
 	 		        cvn.put("received_date", currentTime);				 		        
 	 		        cvn.put("details", details);				 		        
 	 		        cvn.put("status", Me.getMessage("success",R.string.Success));				 		        
 	 		        cvn.put("message", "");				 		        
 	 		        ArrayList<ContentValues> v = new ArrayList<ContentValues>();
 	 		        v.add(cvn);
 	 		        
 	 		        DBUtils dbutils1 = new DBUtils();
 	 		        dbutils1.insert("me_alertdata", v);
 	 		        // A notification is raised only when the module enables "notifnew". Its title
 	 		        // is prefixed with the success text, e.g. "Success, New Signatures".
 	 		        if(dbutils.isNotificationsNeeded(moduleId, "notifnew")){
 	 		        	title = statuss + ", " + title;
 	 		        	CommonInstance.commonthreads.meNotification(title, details, title, moduleId, UID);
 	 		        }
            	}
            	// In both branches this sets a true flag keyed by the module id in the
            	// "updatelist" preferences. commit writes it synchronously.
            	SharedPreferences updatelist = MeMain.me.getSharedPreferences("updatelist", 0);
				SharedPreferences.Editor prefsEditor = updatelist.edit();
				prefsEditor.putBoolean(moduleId, true);
        		prefsEditor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to save the signature", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The activity closes once the save succeeded.
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_menu, menu);
		// The titles are set by position, so this relies on save_menu listing Save first and
		// Cancel second.
		menu.getItem(0).setTitle(Me.getMessage("save",R.string.Save));
 		menu.getItem(1).setTitle(Me.getMessage("cancel",R.string.Cancel));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.menu_save:
			saveSignature();
			break;
		// Cancel closes the activity without writing anything.
		case R.id.menu_cancel:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Renders any laid-out view the same way saveSignature renders the pad. The view must have a
	 * non-zero size, or createBitmap throws.
	 */
	public static Bitmap getBitmapFromView(View view) {
		    // Define a bitmap with the same size as the view
		    Bitmap returnedBitmap =Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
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
