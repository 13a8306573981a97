/*
 * Clears device data behind a progress dialog that cannot be cancelled. The work runs on a
 * background thread. It clears the database, reports the clear to the server, logs a success alert
 * row, reopens TransActivity, and may post a notification. The dialog is then dismissed, the
 * polling service is restarted, and the activity finishes.
 */
package com.me.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.util.ArrayList;

public class ClearLoadingActivity extends Activity {

	ProgressDialog progressDialog;
	DBUtils dbutils;
	MeApp Me;
	String action;

@Override

protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Me = new MeApp();
	dbutils =  new DBUtils();
	// The action extra is passed unchanged into the response XML sent to the server.
	action = getIntent().getStringExtra("action");

	progressDialog = ProgressDialog.show(this, Me.getMessage("please.wait",R.string.please_wait), Me.getMessage("cleardata.inprogress",R.string.cleardata_inprogress)+"               ", true);
	progressDialog.setCancelable(false);

	// The clear and network send run off the UI thread. Finishing happens only after
	// clearDeviceData returns.
	Thread t = new Thread() {

		public void run() {

			clearDeviceData();
			progressDialog.dismiss();
			CommonInstance.commonthreads.startPollingService();
			finish();
		
		}
	};

	t.start(); //Starting the Thread	
}

protected void onResume() {
	super.onResume();
}

private void clearDeviceData() {
	// Local data is cleared before the server is told, so the report follows the clear.
	dbutils.clearDeviceData();
	XMLUtils xmlutils = new XMLUtils();
	String xml = xmlutils.getClearDeviceDataResponse(action);
	Me.appLog("Clear Response to server: "+xml);

	CrmSendData csd = new CrmSendData();
	csd.sendData(Me.getServerURL()+"/CRMRecords",xml);
	ContentValues cv = new ContentValues();
	Time now = new Time();
	now.setToNow();	

	// The alert's received date is the current time in milliseconds, stored as a string.
	String currentTime = Long.toString(now.toMillis(false));

	String title = MeMain.me.getString(R.string.Alert_clear);
	cv.put("uid", "");
	cv.put("alert_type", 6);
	cv.put("module_id", "0");
	cv.put("title", title);
	cv.put("received_date", currentTime);
	cv.put("details","");
	cv.put("status", Me.getMessage("success",R.string.Success));
	cv.put("message","");
	ArrayList<ContentValues> v = new ArrayList<ContentValues>();
	v.add(cv);
	// The alert row has an empty uid, module "0" and the localized success status.
	new DBUtils().insert("me_alertdata", v);	
	Context context = MeMain.me;       
	((MobileEdgeApp) MeMain.me.getApplicationContext()).setRefreshTabBar(true);

	// TransActivity is started from the MeMain context with CLEAR_TOP, and the extra marks it as
	// opened from the alert screen.
	Intent intent = new Intent(context, TransActivity.class);
	intent.putExtra("isfromalertscreen", true);  
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	context.startActivity(intent);
	
	// A notification is posted only when notifications for module "0" and "notifall" are enabled.
	if(dbutils.isNotificationsNeeded("0", "notifall"))
	{
		CommonInstance.commonthreads.meNotification(title, "", title, null, null);
	}
}

}
