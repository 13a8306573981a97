/*
 * Shows the results of a lookup as checkbox rows and returns a download request for the chosen
 * records to the caller. Each row's checkbox id is the record's responseid, and a one-pixel
 * divider follows every row. Tapping a row opens lookuplistDetails for that record. The buttons
 * and menu call doDownload, which builds the request here or, when the module has associated
 * modules, hands the chosen ids to contextList. onActivityResult passes whatever either child
 * returns up to this activity's caller.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class lookupList extends Activity implements View.OnClickListener{

	MeApp Me = new MeApp();
	String lookupId,moduleId,lookupstring,itemid;
	ArrayList<HashMap<String,String>> lookupInfo;
	TableLayout tableLayout;
	Button btnDownload,btnDownloadAll;
	DBUtils dbutils=new DBUtils();
	boolean isAssociatedExist;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("lookup.result", R.string.lookup_result));
		lookupId = getIntent().getStringExtra("lookupId");
		moduleId = getIntent().getStringExtra("moduleId");
		lookupstring = getIntent().getStringExtra("lookupstring");
		itemid =getIntent().getStringExtra("itemid");
		Me.appLog("Loding LookupList with lookupId: "+lookupId);
		// Each map needs a numeric responseid, used as the checkbox id, and a displayvalue, used
		// as the row label.
		lookupInfo = dbutils.getLookupList(moduleId,lookupId);
		
		setContentView(R.layout.list_lookup);
		tableLayout = (TableLayout) findViewById(R.id.lookupTableLayout);
		
		btnDownloadAll =(Button)findViewById(R.id.download_all);
		btnDownloadAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doDownload(true);
			}
		});
		btnDownload=(Button)findViewById(R.id.download_selected);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doDownload(false);
			}
		});
		
		for (int i=0; i < lookupInfo.size(); i++) {
			HashMap<String,String> dataMap = lookupInfo.get(i);
			String labelFieldValue=dataMap.get("displayvalue");
			
			final TableRow tableRow = new TableRow(this);
			final CheckBox cBox = new CheckBox(this);
			cBox.setId(Integer.parseInt(dataMap.get("responseid")));
			// Taps on the checkbox flip its selected state, which doDownload reads; taps elsewhere
			// on the row reach onClick and open the details screen.
			cBox.setOnClickListener(new View.OnClickListener() {
	        
			@Override
			public void onClick(View v) {
				CheckBox box = ((CheckBox)v);
                box.setSelected(!box.isSelected());
			}
			});
			final TextView labelField = new TextView(this);
			labelField.setText(labelFieldValue);
			tableRow.addView(cBox);
			tableRow.addView(labelField);
			tableRow.setOnClickListener(this);
			tableLayout.addView(tableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
			
			View v = new View(this); 
			v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1)); 
			v.setBackgroundColor(Color.rgb(51, 51, 51)); 
			tableLayout.addView(v);
		} 
		// Read once, after the rows are built; doDownload uses it to choose between contextList
		// and building the request here.
		isAssociatedExist =dbutils.isAssociatedModulesExist(moduleId);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1 ,Me.getMessage("download", R.string.Download));
		menu.add(0,2, 2 ,Me.getMessage("download.all", R.string.download_all));
		menu.add(0,3, 3 ,Me.getMessage("cancel", R.string.Cancel));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
     
        int menu_id = item.getItemId();
        if(menu_id==1)
        {
        	doDownload(false);
        }
        else if(menu_id==2)
        {
        	doDownload(true);
        }
        else{
        	finish();
        }
        return super.onOptionsItemSelected(item);
    }
	private void doDownload(boolean isDownloadAll){
		ArrayList<String> lookupRecordIds= new ArrayList<String>();
		// every second child of the table is a divider line
		for(int i=0;i<tableLayout.getChildCount();i=i+2){
			TableRow row = (TableRow)tableLayout.getChildAt(i);
			// Ids are read back from the checkbox view ids in table order, so rows 7 and 9 with
			// only 9 selected give ["9"].
			CheckBox cBox = (CheckBox)row.getChildAt(0);
			String lookupRecordid = Integer.toString(cBox.getId());
			if(isDownloadAll)
				lookupRecordIds.add(lookupRecordid);
			else{
				if(cBox.isSelected())
					lookupRecordIds.add(lookupRecordid);
			}
		}
		// With nothing chosen, no request is built and the activity stays open.
		if(lookupRecordIds.size()>0){
			String[] lookupRecords=lookupRecordIds.toArray(new String[lookupRecordIds.size()]);
			if(isAssociatedExist){
				Intent intent = new Intent(this,contextList.class);
				intent.putExtra("lookupRecordIds",lookupRecords);
				intent.putExtra("moduleId",moduleId);
				intent.putExtra("lookupId",lookupId);
				intent.putExtra("itemid",itemid);
				intent.putExtra("lookupstring",lookupstring);
				// contextList gets the chosen ids with the caller's lookupstring and itemid,
				// builds the request with the chosen contexts and sends its result back through
				// onActivityResult.
				startActivityForResult(intent, 1012);
			}else{
				// Without associated modules, the request is built with null in place of a context
				// list.
				String downloadRequest=new XMLUtils().getDownloadRequest(moduleId, lookupId, lookupRecords, null);
				Intent resultIntent=new Intent();
				resultIntent.putExtra("downloadrequest", downloadRequest);
				resultIntent.putExtra("lookupstring",lookupstring);
				resultIntent.putExtra("itemid", itemid);
				setResult(Activity.RESULT_OK,resultIntent);
				finish();
				
			}
		}
		
	}
	@Override
	public void onClick(View v) {

		// Only table rows have this activity as their click listener, so the cast holds; the
		// checkbox id is sent on as the responseid string.
		CheckBox cbx=((CheckBox)((TableRow) v).getChildAt(0));
		String responseId=cbx.getId()+"";

		Intent intent = new Intent(this,lookuplistDetails.class);
		intent.putExtra("moduleid", moduleId);
		intent.putExtra("responseid", responseId);
		intent.putExtra("uid", lookupId);
		startActivityForResult(intent, 1005);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);	
		// The result code is not checked: any non-null intent from lookuplistDetails or
		// contextList is copied field by field into this activity's result, and the activity
		// closes. A null intent leaves it open.
		if(data!=null){
		Intent resultIntent=new Intent();
		resultIntent.putExtra("downloadrequest", data.getStringExtra("downloadrequest"));
		resultIntent.putExtra("lookupstring",data.getStringExtra("lookupstring"));
		resultIntent.putExtra("itemid", data.getStringExtra("itemid"));
		setResult(Activity.RESULT_OK,resultIntent);
		finish();
		}

	}

}
