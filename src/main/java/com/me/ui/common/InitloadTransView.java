/*
 * Builds a loading view in code and polls the initloadstatus preferences to report
 * initial-download progress. The first check runs after 100 ms and repeats every 2 seconds on the
 * UI thread. It shows a starting message while the status begins with "start", otherwise a
 * progress line with the status text. When the status is exactly "Yes", it clears the initload
 * processing flag and closes. The back key is disabled, so the screen stays until then.
 */
package com.me.ui.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;

public class InitloadTransView extends Activity {

	TextView txtloading1;
	TextView txtloading2;
	MeApp Me = new MeApp();

    @Override
   public void onCreate(Bundle icicle) {
         super.onCreate(icicle);      
         loadTransView();
         startLoading();
         
   }
    
    @Override
    protected void onResume() {
        super.onResume();    
    }
    
   public void onBackPressed() {
	   //prevent back button
    }

/**
 * The layout is a horizontal row: a large spinner, then a vertical column of two text views.
 * Backgrounds and paddings differ for tablet and phone.
 */
public void loadTransView() {

	boolean isTablet = Me.isTablet();
	LinearLayout layout = new LinearLayout(this);
	layout.setPadding(10, 10, 10, 10);
	layout.setOrientation(LinearLayout.HORIZONTAL);
	layout.setGravity(Gravity.CENTER_VERTICAL);
	if(isTablet){
		layout.setBackgroundResource(R.drawable.loading_rounded);
	} else {
		layout.setBackgroundResource(R.drawable.loading_rounded_phone);
	}
	
	LinearLayout prolayout = new LinearLayout(this);
	if(isTablet){
		prolayout.setPadding(20, 20, 20, 20);
	} else {
		prolayout.setPadding(5, 0, 5, 0 );
	}
	ProgressBar prg = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
	prolayout.addView(prg);

	LinearLayout txtlayout = new LinearLayout(this);
	txtlayout.setPadding(10, 5, 5, 5);
	txtlayout.setOrientation(LinearLayout.VERTICAL);
	txtlayout.setGravity(Gravity.CENTER_VERTICAL);
	
	txtloading1 = new TextView(this);
	if(isTablet){
		txtloading1.setPadding(20, 5, 0, 0);
		txtloading1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	} else {
		txtloading1.setPadding(0, 5, 0, 0);
	}
	// Both labels start empty until the first poll fills them.
	txtloading1.setText("");
	
	txtloading2 = new TextView(this);
	if(isTablet){
		txtloading2.setPadding(20, 15, 0, 0);
	} else {
		txtloading2.setPadding(0, 15, 0, 0);
	}
	
	txtloading2.setGravity(Gravity.CENTER_HORIZONTAL);
	txtloading2.setText("");
	
	txtlayout.addView(txtloading1);
	txtlayout.addView(txtloading2);
	layout.addView(prolayout);
	layout.addView(txtlayout);
	this.setContentView(layout);
}

public void startLoading(){
	
	// The Handler is created on the UI thread, so the runnable can update the text views directly.
	final Handler mHandler = new Handler();
    
    // Create runnable for posting
    final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	SharedPreferences initloadPref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			String status = initloadPref.getString("status", "");
			
        	// Any status not starting with "start", including an empty one, is shown as the
        	// completed message plus the status. For example, "Yes" briefly shows the completed
        	// message followed by Yes before the screen closes.
        	if(status.startsWith("start")) {
            	txtloading1.setText(Me.getMessage("initialdownload.starting", R.string.initialdownload_starting));
            	txtloading2.setText("");
        	} else {
        		txtloading1.setText(Me.getMessage("initload.progress", R.string.initload_progress));
            	txtloading2.setText(Me.getMessage("msg.completed", R.string.completed)+" "+status);
        	}
        	
        	// The match is exact and case-sensitive. Any other value reposts the check, so polling
        	// continues until "Yes" is written.
        	if("Yes".equals(status)){
        		CommonInstance.commonthreads.setInitloadProcessing(false);
        		mHandler.removeCallbacks(this);
        		finish();
        	} else {
        		mHandler.postDelayed(this, 2000);
        	}
        }
    };
    
    mHandler.removeCallbacks(mUpdateTimeTask);
    mHandler.postDelayed(mUpdateTimeTask, 100);
}

}
