/*
 * Hosts a dialog asking whether to clear data and reload. Yes runs cleanAndSend at once and
 * closes. Snooze, when an Intervel value in minutes is given, schedules cleanAndSend for later and
 * stores the due time in the Clear_intervel preferences. In every snooze case it then sends a
 * ClearAndLoad response to the server's CRMRecords endpoint and closes.
 */
package com.me.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ClearAndLoadDialog extends Activity {
		
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();

	
    @Override
   public void onCreate(Bundle icicle) {
         super.onCreate(icicle);
         AlertDialog.Builder alert = new AlertDialog.Builder(this);        
         alert.setTitle(getString(R.string.app_name));
         alert.setIcon(R.drawable.icon);
         alert.setMessage(Me.getMessage("clear.and.initload", R.string.clear_and_initload)+"?");
         alert.setNegativeButton(Me.getMessage("snooze",R.string.snooze), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    // The Intervel extra must be present: an empty string skips scheduling, and
                    // anything else must parse as a whole number of minutes.
                    String Intervel = getIntent().getExtras().getString("Intervel");
                   
                    if(!Intervel.equals("")){
                    	
                        TimerTask task = new TimerTask() {	
                           public void run() {
                        	  SharedPreferences ClrandLoadPref = MeMain.me.getSharedPreferences("Clear_intervel", 0);
                        	  
                              // The task runs only if the stored due time is still present, so
                              // clearing that preference before the delay skips the clean. After a
                              // run, the preference is cleared.
                              if(!("".equals(ClrandLoadPref.getString("Intervel", "")))){
                            		dbutils.cleanAndSend();	
                            		SharedPreferences.Editor ClrandLoadEditor = ClrandLoadPref.edit();
                            		ClrandLoadEditor.clear();
                              		ClrandLoadEditor.commit();

                              	}
                           		}
                         	};
                            Timer timer = new Timer();
                            // Minutes become milliseconds. For example, Intervel "15" gives
                            // 15*60*1000 = 900000 ms.
                            timer.schedule(task, Integer.parseInt(Intervel)*60*1000);
                            // Stores the absolute time the task fires: the current time plus the
                            // same delay, computed in long.
                            long lstart = System.currentTimeMillis()+Long.parseLong(Intervel)*60*1000 ;
                            
                            SharedPreferences ClrandLoadPref = MeMain.me.getSharedPreferences("Clear_intervel", 0);
                        	SharedPreferences.Editor prefsEditor = ClrandLoadPref.edit();
                        	prefsEditor.putString("Intervel", String.valueOf(lstart)); 
                        	prefsEditor.commit();
                        }
                   
                 XMLUtils xmlutils = new XMLUtils() ;
				 // The response is sent even when no clean is scheduled, as in the empty Intervel
				 // case.
				 String xmldata = xmlutils.getClientResponse("ClearAndLoad", "1");
				 CrmSendData csd = new CrmSendData();
				 csd.sendData(Me.getServerURL()+"/CRMRecords",xmldata);
			     finish();
               }
         });   
         
   
         alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {                   
                   dbutils.cleanAndSend();                
                   finish();
              }
         });
         
         alert.show();

   }
    
    @Override
    protected void onResume() {
        super.onResume();    
    }

}
