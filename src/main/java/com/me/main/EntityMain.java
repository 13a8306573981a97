/*
 * Main tab screen. Outside demo mode it starts the download service shortly after creation; in
 * demo mode it counts a click instead. It then opens a record saved from a notification tap, if
 * any. On each resume it acts on the restart and sync-log flags held by CommonThreads. It also
 * times the stretch between resume and pause and stores that duration in the device usage table.
 */
package com.me.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.velbenia.oraclecrmod.R;
import com.me.ui.phone.RecordDetails;
import com.me.utils.DBUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class EntityMain extends MeTabBar {

	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	private static long count = 0;
	ArrayList<String> moduleNames;
	long start = 0;
	long end = 0;
	long total = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Me.appLog("Starting EntityMain class...");
		try {			
			//check if demo is running then disable sync		 
			if (!Me.isDemo()) 
			{	
				Me.appLog("Polling Thread Started ..... ");
				// The Handler is bound to the UI thread's looper, so the service start runs 500 ms
				// later on that thread, after onCreate has returned.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						CommonInstance.commonthreads.startPollingService();
					}
				}, 500);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//demo
		if(Me.isDemo())
		{
			// The cast requires the application class to be MobileEdgeApp; otherwise it throws
			// ClassCastException.
			MobileEdgeApp meapp = ((MobileEdgeApp) getApplicationContext());	
			meapp.updateDemoClickCount();
		}
		checkNotificationIntentExists();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with end in onPause to time this visit.
		start=Calendar.getInstance().getTimeInMillis();
		if(CommonInstance.commonthreads.isRestartNeeded())
		{
			// The flag is cleared first so the dialog appears once. Pressing OK finishes the
			// activity after polling has been stopped.
			CommonInstance.commonthreads.setRestartNeeded(false);
			CommonInstance.commonthreads.stopPollingthread();
			CommonInstance.commonthreads.stopPollingService();			

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(this.getString(R.string.app_name));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(Me.getMessage(this, "restart.me", R.string.restart_me));
			alert.setPositiveButton(Me.getMessage(this, "ok", R.string.OK),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
					EntityMain.this.finish();					
				}
			});                     
			alert.show();
		}    	
		if(CommonInstance.commonthreads.getStatusOfSyncLog()!=0)
		{
			if(CommonInstance.commonthreads.getStatusOfSyncLog()==1)
			{
				addSyncLog();
			}
			else
			{
				removeSyncLog();
			}
			CommonInstance.commonthreads.setStatusOfSyncLog(0); 
		}
	}

	private void checkNotificationIntentExists()
	{   		
		SharedPreferences notify_intent_uri = getSharedPreferences("notify_intent_uri", 0);    		
		String intent_uri = notify_intent_uri.getString("intent_uri", "");
		if(intent_uri != null && intent_uri.length() > 0){  
			try
			{
				Intent notify_intent = Intent.getIntent(intent_uri);
				String mid = notify_intent.getStringExtra("module_id");
				String _uid = notify_intent.getStringExtra("uid");
				Intent intent = new Intent(this, RecordDetails.class); 
				intent.putExtra("uid", _uid); 
				intent.putExtra("moduleid", mid);
				intent.putExtra("auto_number", "");
				intent.putExtra("title", "");
				intent.putExtra("IsRemoveFromCrm", "");									
				startActivityForResult(intent, 1001);   
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Cleared whether or not parsing succeeded, so a saved notification opens at most once.
		notify_intent_uri.edit().clear().commit();
	}    
	public void onPause() {
		super.onPause();
		end=Calendar.getInstance().getTimeInMillis();
		// The value is a difference in milliseconds; for example, resume at 1,000,000 and pause at
		// 1,180,000 store "180000" under "minutes_in_use".
		total=end-start;
		dbutils.updateDeviceUsageTable("minutes_in_use",Long.toString(total));
		total=0;
	}
}
