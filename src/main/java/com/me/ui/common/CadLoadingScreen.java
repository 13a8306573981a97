/*
 * Shows a receiving message and checks the isCadProcessing flag in the activation_information
 * preferences every 5 seconds, starting at once. When the flag becomes false, the screen closes.
 * If it was opened without activation, it first requests an app restart.
 */
package com.me.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;

import java.util.Timer;
import java.util.TimerTask;

public class CadLoadingScreen extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cad_loading);
		// A missing extra counts as opened with activation, so no restart is requested.
		final boolean isCadWithActivation = getIntent().getBooleanExtra("isCadWithActivation", true);
		 TextView txtCadLoading = (TextView) findViewById(R.id.txtCadLoading);
		 MeApp Me = new MeApp();
		 txtCadLoading.setText(Me.getMessage("receiving.cad",R.string.recieving_cad));
			  final Timer timer = new Timer();
			    timer.schedule(new TimerTask() {
			      @Override		        
			      public void run() {
						// The flag defaults to true, so the screen stays open until something
						// writes false.
						boolean isCadProcessing = MeMain.me.getSharedPreferences("activation_information", 0).getBoolean("isCadProcessing", true);
			    	  if(!isCadProcessing){
			    		  if(!isCadWithActivation) {
			    			  CommonInstance.commonthreads.setRestartNeeded(true);
			    		  }
				            finish();
				            // Cancelling the task stops further 5-second checks after the screen
				            // is finished.
				            cancel();
			    	  }
			      }

			    }, 0, 5000);
	}
	/**
	 * Empty override, so the back key cannot leave the screen while loading.
	 */
	public void onBackPressed() {
	}
}
