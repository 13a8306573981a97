/*
 * Waits for CAD processing to end, or closes at once when started with isfromalertscreen set.
 * Otherwise it shows an indeterminate, non-cancelable progress dialog and, on a Timer thread,
 * checks the activation_information preferences immediately and then every 10 seconds.
 */
package com.me.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;

import java.util.Timer;
import java.util.TimerTask;

public class TransActivity extends Activity {
MeApp Me;
	 @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Me = new MeApp();
		boolean isfromalert = getIntent().getBooleanExtra("isfromalertscreen", false);
		
		if (isfromalert) {
			try {
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("me", "Exception 222222 : " + e.getMessage());
			}
		} else {
			ProgressDialog.show(TransActivity.this, Me.getMessage(TransActivity.this, "please.wait", R.string.please_wait), 
					Me.getMessage(TransActivity.this, "receiving.cad", R.string.recieving_cad), true);

			//poll until CAD processing has finished
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		        	// A missing isCadProcessing key counts as still processing. Once the value is
		        	// false, a restart is flagged, the activity finishes and the task cancels
		        	// itself, which stops the polling.
		        	boolean isCadProcessing = MeMain.me.getSharedPreferences("activation_information", 0).getBoolean("isCadProcessing", true);
		 			if(!isCadProcessing) {
		 				CommonInstance.commonthreads.setRestartNeeded(true);
		 				TransActivity.this.finish();
		 				this.cancel();
		 			}
		        }
		    }, 0 ,10*1000);
		}
	}

	 @Override
	protected void onResume() {
		super.onResume();
	}
}
