/*
 * Main tablet activity that hosts the module and record-list fragments. Outside demo mode it
 * starts the polling service after a short delay. Between onResume and onPause it measures
 * foreground time and stores it in the device usage table. It passes reference-lookup results to
 * the record-list fragment, shows the selected module's title, counts clicks in demo mode and asks
 * for confirmation before exiting.
 */
package com.me.ui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;

import java.util.Calendar;

public class TabletMain extends FragmentActivity implements TabModuleList.OnModuleSelectedListener, View.OnClickListener {
		
	private static long count = 0;
	boolean isHomePressed;
 	MeApp Me = new MeApp();
 	DBUtils dbutils = new DBUtils();
 	/**
 	 * start is set in onResume and end in onPause. Their difference goes into total, which is
 	 * reset after each write.
 	 */
 	long start = 0, end = 0, total = 0;
 
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in place when the views are
		// created.
		setTheme(R.style.CustomThemeTablet);
		super.onCreate(savedInstanceState);
		Me.appLog("Starting TabletMain class...");
		
		setContentView(R.layout.me_fragment); 
		getActionBar().hide();
		
		LinearLayout tlv =  (LinearLayout) findViewById(R.id.segment_clear);
		tlv.setVisibility(View.GONE);
		
		try {
			if(!Me.isDemo()){
				Me.appLog("Polling Thread Started ..... ");	
				Handler handler = new Handler();
				// The 500 ms delay defers the start of polling until after creation. Exceptions
				// thrown while scheduling are only logged.
				handler.postDelayed(new Runnable() {
		 		  @Override
		 		  public void run() {
		 			  CommonInstance.commonthreads.startPollingService();
		 		  }
				}, 500);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data, such as from a lookup closed without a choice, is ignored.
		if(data != null){
			
			switch(requestCode){		
			// Request 1014 returns a reference id, its display name and the field it belongs to.
			// These go to the TabRecordList fragment with id tabRecordlist.
			case 1014:
				String refernceId = data.getStringExtra("refernceId");
				String referenceName = data.getStringExtra("referenceName");
				String fieldId = data.getStringExtra("fieldId");
				TabRecordList viewer = (TabRecordList) getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
			    viewer.setSerchRefValues(refernceId, referenceName, fieldId);
			    break;
			default:
				break;	
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    isHomePressed = false;
	    start=Calendar.getInstance().getTimeInMillis();
	    // The flag is cleared before the dialog appears, so the prompt shows once per request.
	    // Polling is stopped right away, and OK closes the activity.
	    if (CommonInstance.commonthreads.isRestartNeeded()) {
	    	CommonInstance.commonthreads.setRestartNeeded(false);
	    	CommonInstance.commonthreads.stopPollingService();
	      	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle(getString(R.string.app_name));
	    	alert.setIcon(R.drawable.icon);
	    	    	
	    	alert.setMessage(Me.getMessage("restart.me",R.string.restart_me));
	    	alert.setPositiveButton(Me.getMessage("ok",R.string.OK), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog,int whichButton) {
	    	        dialog.cancel();
	    	        finish();
	       	    }
	    		});
	
	    	alert.show();
	    }
	}

	@Override
    public void onPause() {
        super.onPause();
        // For example, resuming at 1000 ms and pausing at 61000 ms writes the string "60000".
        end=Calendar.getInstance().getTimeInMillis();
        total = end-start;
        dbutils.updateDeviceUsageTable("minutes_in_use", Long.toString(total));
        total = 0;
    }
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onModuleSelected(String title) {
		
		TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
		titleView.setText(title);
	}

	@Override
	public void onClick(View v) {
		// Only demo mode counts clicks, through the application object.
		if (Me.isDemo()){
			((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
		}
	}	

	@Override
	public void onBackPressed(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(Me.getMessage("exit.application",R.string.exit_application));
    	alert.setIcon(R.drawable.icon);
    	
    	alert.setMessage(Me.getMessage("msg.want.exit",R.string.msg_want_exit));
    	alert.setPositiveButton(Me.getMessage("yes",R.string.yes), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog,int whichButton) {
    	        dialog.cancel();
    	        finish();
       	    }
    		});

    	alert.setNegativeButton(Me.getMessage("no",R.string.no), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog,int whichButton) {
    	        dialog.cancel();
       	    }
    		});
    	alert.show();		
	}
		
}
