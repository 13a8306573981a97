/*
 * Lists the modules associated with a lookup's module as checkbox rows and turns the user's choice
 * into a download request. onCreate reads the lookup ids from the intent and fills the table,
 * where each row holds a checkbox whose view id is the module's context id and is followed by a
 * one-pixel divider view. Both buttons and the first two menu items call doDownload. doDownload
 * returns the request XML, the lookup string and the item id to the caller and updates the
 * lookup's row in me_lookup.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.content.ContentValues;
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

public class contextList extends Activity implements View.OnClickListener{

	MeApp Me = new MeApp();
	String lookupId,moduleId,lookupstring,itemid;
	TableLayout tableLayout;
	String[] lookupRecordIds;
	Button btnDownload,btnDownloadAll;
	ArrayList<HashMap<String,String>> assosiatedModules;
	DBUtils dbutils=new DBUtils();
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("select.associate", R.string.select_associated));
		lookupId = getIntent().getStringExtra("lookupId");
		moduleId = getIntent().getStringExtra("moduleId");
		lookupRecordIds= getIntent().getStringArrayExtra("lookupRecordIds");
		itemid =getIntent().getStringExtra("itemid");
		lookupstring =getIntent().getStringExtra("lookupstring");
		Me.appLog("Loding ContextList with lookupId: "+lookupId);
		assosiatedModules=new ArrayList<HashMap<String,String>>();
		// Either source fills assosiatedModules with maps whose context_id, menuname and listview
		// keys are read below.
		if(dbutils.isDownloadSingleReference())
			assosiatedModules=dbutils.getAssosiatedModulesWithSingleReference(moduleId);
		else
			dbutils.getAssosiatedModules(moduleId, moduleId, assosiatedModules,false);
		setContentView(R.layout.list_lookup);
		tableLayout = (TableLayout) findViewById(R.id.lookupTableLayout);
		btnDownloadAll=(Button)findViewById(R.id.download_all);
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
		
		for (int i=0; i < assosiatedModules.size(); i++) {
			HashMap<String,String> moduleDetails = assosiatedModules.get(i);
			String labelFieldValue=moduleDetails.get("menuname");
			String typeOfView=moduleDetails.get("listview");
			
			final TableRow tableRow = new TableRow(this);
			final CheckBox cBox = new CheckBox(this);
			// The context id becomes the checkbox's view id, which is how doDownload reads it
			// back; a non-numeric context_id throws NumberFormatException.
			cBox.setId(Integer.parseInt(moduleDetails.get("context_id")));
			
			// Only modules with listview "1" can be toggled, and the toggle flips the selected
			// state, not the checked state, because selected is what doDownload reads. Every other
			// module starts selected and checked and can't be clicked, so it is part of every
			// download.
			if(typeOfView.trim().equals("1")){
				cBox.setOnClickListener(new View.OnClickListener() {
		        
					@Override
					public void onClick(View v) {
						CheckBox box = ((CheckBox)v);
		                box.setSelected(!box.isSelected());
					}
				});
				
			}
			else{
				cBox.setSelected(true);
				cBox.setChecked(true);
				cBox.setClickable(false);
			}
			final TextView labelField = new TextView(this);
			labelField.setText(labelFieldValue);
			tableRow.addView(cBox);
			tableRow.addView(labelField);
			tableLayout.addView(tableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
			
			View v = new View(this); 

			v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1)); 
			v.setBackgroundColor(Color.rgb(51, 51, 51)); 
			tableLayout.addView(v);
		}
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,1,1,Me.getMessage("download", R.string.Download));
		menu.add(0,2, 2 ,Me.getMessage("download.all", R.string.download_all));
		menu.add(0,3, 3 ,Me.getMessage("cancel", R.string.Cancel));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
     
        int menu_id = item.getItemId();
        // Item 1 downloads the selection and item 2 everything; any other item, Cancel included,
        // closes with no result set.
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
		ArrayList<String> groupedModules=dbutils.getGroupedModules();
		ArrayList<Object> contextIds = new ArrayList<Object>();
		
		// every second child of the table is a divider line
		for(int i=0;i<tableLayout.getChildCount();i=i+2){
			// The cast holds because onCreate adds exactly one row and then one divider for each
			// module.
			TableRow row = (TableRow)tableLayout.getChildAt(i);
			CheckBox cBox = (CheckBox)row.getChildAt(0);
			int context = cBox.getId();
			if(isDownloadAll){
				// Context 102 is never sent as itself: it expands into all grouped modules from
				// DBUtils, both for download-all and for a selected row.
				if(context!=102)
					contextIds.add(context);
				else
					contextIds.addAll(groupedModules);
			}else{
				if(cBox.isSelected()){
					if(context!=102)
						contextIds.add(context);
					else
						contextIds.addAll(groupedModules);
				}
			}
				
		}
		String downloadRequest=new XMLUtils().getDownloadRequest(moduleId, lookupId, lookupRecordIds, contextIds);
		Intent resultIntent=new Intent();
		resultIntent.putExtra("downloadrequest", downloadRequest);
		resultIntent.putExtra("lookupstring",lookupstring);
		resultIntent.putExtra("itemid", itemid);
		setResult(Activity.RESULT_OK,resultIntent);
		// finish() only schedules the close, so the code after it still sets this lookup's
		// me_lookup row to status 3.
		finish();
		ContentValues content= new ContentValues();
		content.put("status", 3);
		dbutils.update("me_lookup", content, "uid", lookupId);		
	}
	@Override
	public void onClick(View v) {
	}
	

}
