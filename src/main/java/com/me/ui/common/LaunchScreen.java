/*
 * Entry screen with three choices, told apart by ids set in code. Connect clears the system_keys
 * preferences and starts activation for a result. Demo sets demo mode, copies and resets the demo
 * database, then opens the tablet or phone main screen and finishes. Quick Start opens the guide.
 * Back asks before exiting, and a RESULT_OK result for request 1011 closes this screen.
 */
package com.me.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;

import java.io.IOException;

public class LaunchScreen extends Activity implements View.OnClickListener{

	TextView launchOption;
	TextView connectCRM;
	TextView txtDemoText;
	TextView txtQuickStart;
	MeApp Me = new MeApp();
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.launch_screen);
    	Me.appLog("Loading Launch Screen...");
    	
    	launchOption = (TextView) findViewById(R.id.launchOption);
    	launchOption.setText(Me.getMessage(this, "launch.option",R.string.launch_option));
    	
    	connectCRM = (TextView) findViewById(R.id.connetcrm);
    	connectCRM.setText(Me.getMessage(this, "connet.crm",R.string.connet_crm));
    	// The layout ids are replaced with 103, 104 and 105, which onClick uses to dispatch.
    	connectCRM.setId(103);
    	connectCRM.setOnClickListener(this);
    	connectCRM.setClickable(true);

    	txtDemoText = (TextView) findViewById(R.id.actDemoTxt);
    	txtDemoText.setText(Me.getMessage(this, "connect.local",R.string.connect_local));
    	txtDemoText.setId(104);
    	txtDemoText.setOnClickListener(this);
    	txtDemoText.setClickable(true);
    	
    	txtQuickStart = (TextView) findViewById(R.id.txtQuickStart);
    	txtQuickStart.setText("Open the Quick Start Guide");
    	txtQuickStart.setId(105);
    	txtQuickStart.setOnClickListener(this);
    	txtQuickStart.setClickable(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Returns true without adding items, so no options appear.
			return true;
	}
	
	@Override
	public void onClick(View view) {
		int idView = view.getId();
		if(idView == 103){
    		// Stored system keys are removed before activation starts.
    		clearApp();
    		Intent intentact = new Intent(this, MeActivation.class);
			startActivityForResult(intentact, 1011);
		} else if(idView == 104){
			SharedPreferences activationPref = MeMain.me.getSharedPreferences("activationmode", 0);
			SharedPreferences.Editor prefsEditor = activationPref.edit();
			// The preferences are cleared first, so the demo flag is the only value left.
			prefsEditor.clear();
			prefsEditor.putBoolean("isdemomode", true);
			prefsEditor.commit();
			
			((MobileEdgeApp) getApplicationContext()).resetDemoClick();
        	
        	DataBaseHelper databaseHelper = new DataBaseHelper(this);
			// A copy failure is only printed; the reset and launch still follow.
			try {
				databaseHelper.copyDemoDataBase();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The helper is closed whether or not the copy succeeded.
				databaseHelper.close();
			}
        	resetDemoDatabase();
        	
   		    // Tablets open TabletMain and phones open EntityMain, both in the app's package and
   		    // both with CLEAR_TOP.
   		    if(Me.isTablet()){
   		    	Intent intentact = new Intent();
	   		    intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.ui.tablet.TabletMain"));
	   		    intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   		 	startActivityForResult(intentact, 1011);
	   		 } else {
	   			Intent intentact = new Intent();
	   			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   			intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.main.EntityMain"));
	   			startActivityForResult(intentact, 1011);
	   		 }
		   	// The launch screen finishes right after starting the demo main screen.
		   	finish();
		} else if(idView == 105){
			Me.openQuickStart(this);
		}
	}
	
	private void resetDemoDatabase(){
		DBUtils dbutils = new DBUtils();
		dbutils.resetDemoDatabase();
	}
	
	  private void clearApp(){
	    	// Failures while clearing are printed and do not stop the activation launch.
	    	try{
	        	SharedPreferences system_keys = MeMain.me.getSharedPreferences("system_keys", 0);
	        	SharedPreferences.Editor prefsEditor = system_keys.edit();
	        	prefsEditor.clear();
	        	prefsEditor.commit();
	    	} catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	  
	  /**
	   * Back asks for confirmation: Yes finishes the screen and No only closes the dialog.
	   */
	  public void onBackPressed() {
		  AlertDialog.Builder alert = new AlertDialog.Builder(this);        
	       alert.setTitle(Me.getMessage(this, "exit.application", R.string.exit_application));
	       alert.setIcon(R.drawable.icon);
	       alert.setMessage(Me.getMessage(this, "msg.want.exit",R.string.msg_want_exit));
	       alert.setPositiveButton(Me.getMessage(this, "yes", R.string.yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                         dialog.cancel();
	                         finish();
	                      }
	             });   
	       alert.setNegativeButton(Me.getMessage(this, "no",R.string.no), new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    }
	        });
	      alert.show();

	  }
	  
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	    switch(requestCode) {
    	        case (1011): {
    	            // Only RESULT_OK for request 1011 closes this screen; any other result leaves
    	            // it open for another choice.
    	            if (resultCode == Activity.RESULT_OK) {
    	            		finish();
    	            } 
    	            break; 
    	        } 

    	    } 
    	  }
	  
}
