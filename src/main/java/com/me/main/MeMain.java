/*
 * Splash activity that starts the application. onCreate stores the launching intent's URI in
 * "notify_intent_uri", or an empty string, and shows a loading message. Each onResume, until a
 * child activity has returned, posts an AsyncTask two seconds later. Its onPostExecute runs on the
 * UI thread and does the startup work: it picks a theme, derives a device id, seeds preferences
 * and copies the database. It then runs a timed clean if due and upgrades stored data. Finally it
 * starts the main, login or launch screen for a result, and onActivityResult then finishes the
 * splash. The static field me exposes the current instance to other classes as a Context.
 */
package com.me.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.ui.common.LaunchScreen;
import com.me.ui.common.MeLogin;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.MeHash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MeMain extends Activity {
	TextView txtLoading;
	/**
	 * Set in onResume and used elsewhere as a Context for preferences and the application object;
	 * null until the first resume.
	 */
	public static Activity me = null;
	MeApp Me = new MeApp();
	/**
	 * Set once any child activity returns, so a resume in the short time before finish() takes
	 * effect does not run startup again.
	 */
	boolean toFinish = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Me.appLog("\n\n\n\n\n\n\n\n\n\n\n___ Swift MEAP Application starting ___");
		CommonInstance.commonthreads.setAppContext(getApplicationContext());
		setContentView(R.layout.splash);
		Intent _intentFromActivity = getIntent(); 
		// A launch carrying a "uid" extra stores its full intent URI; any other launch overwrites
		// the value with "", so a URI from an earlier launch does not remain.
		if(_intentFromActivity.getStringExtra("uid") != null){
		    SharedPreferences notify_intent_uri = getSharedPreferences("notify_intent_uri", 0); // 0 - for private mode
		    notify_intent_uri.edit().putString("intent_uri", _intentFromActivity.toURI()).commit();
		}else{
		    SharedPreferences notify_intent_uri = getSharedPreferences("notify_intent_uri", 0); // 0 - for private mode
		    notify_intent_uri.edit().putString("intent_uri", "").commit();
		}
		txtLoading = (TextView) findViewById(R.id.txtloading);
		txtLoading.setText(Me.getMessage(this, "busy.loading", R.string.busy_loading) + ".....");

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Assigned before the delayed task is posted, so me is valid when onPostExecute uses it.
		me = this;

		if (!toFinish) {
			Handler mHandler = new Handler();
			Runnable mUpdateTimeTask = new Runnable() {
				public void run() 
				{
					new backgroundExecution().execute();
				}
			};
			
			mHandler.removeCallbacks(mUpdateTimeTask);
			// The two-second delay keeps the splash layout on screen before the startup work
			// blocks the UI thread.
			mHandler.postDelayed(mUpdateTimeTask, 2000);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Me.appLog("___ Swift MEAP Application exiting ___");
		toFinish = true;
		finish(); 
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private class backgroundExecution extends AsyncTask<Void, Void, Void> {


		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String uniqueEmulatorId;
			String deviceID = "";
			if (Me.isTablet()) {
				getApplication().setTheme(R.style.CustomThemeTablet);
			} else {
				getApplication().setTheme(R.style.CustomTheme);
			}

			// Device id fallback chain: the emulator id, otherwise the telephony device id, then
			// the Wi-Fi MAC without colons, then ANDROID_ID. For example, a MAC
			// "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff" and, after toUpperCase, "AABBCCDDEEFF".
			if (Me.isEmulator()) {
				UniqueEmulator uniqueEmulator = new UniqueEmulator();
				uniqueEmulatorId = uniqueEmulator.id(me);
				deviceID = uniqueEmulatorId;
			} else {				
				// Get the telephone service for the Device Id
			    TelephonyManager mTelephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			    String wifiMac = "";
			    deviceID = mTelephony.getDeviceId();
			    if(deviceID == null || deviceID.trim().length() == 0){
			    	WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

					WifiInfo info = manager.getConnectionInfo();
					wifiMac = info.getMacAddress();

					if (wifiMac != null) {
						wifiMac = wifiMac.replaceAll(":", "");
					}
					deviceID = wifiMac;
			    }
			    if(deviceID == null || deviceID.trim().length() == 0){
			    	// String concatenation turns a null ANDROID_ID into the text "null" rather
			    	// than a null reference.
			    	deviceID = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			    }

			}
			
			
				

			// Any exception here, such as from a null id, is only logged and the id is stored
			// unconverted.
			try{
				deviceID = deviceID.toUpperCase();
				Me.appLog("Device Unique Id: " + deviceID);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			SharedPreferences device_pinPref = getSharedPreferences("device_pin", 0); // 0 - for private mode
			SharedPreferences.Editor device_pinPrefEditor = device_pinPref.edit();
			device_pinPrefEditor.putString("pin", deviceID);
			
			
			// The requestid and recordid counters are seeded to 100 only when missing or zero;
			// existing values are kept, and all edits are saved by the single commit below.
			int requestID = device_pinPref.getInt("requestid", 0);
			
			if(requestID == 0){
				device_pinPrefEditor.putInt("requestid", 100);
			}
			int recordID = device_pinPref.getInt("recordid", 0);
			
			if(recordID == 0){
				device_pinPrefEditor.putInt("recordid", 100);
			}
			
			device_pinPrefEditor.commit();
			
		
			

			/**
			 * Creates a empty database on the system and rewrites it with your
			 * own database. copy data base files into app
			 */

			DataBaseHelper myDbHelper = new DataBaseHelper(me);
			// A failed database copy becomes an Error that stops startup; the helper is closed in
			// either case.
			try {
				myDbHelper.createDataBase();

			} catch (IOException ioe) {
				throw new Error("Unable to create database");
			} finally {
				myDbHelper.close();
			}

			DBUtils dbutils = new DBUtils();
			
			final SharedPreferences ClrandLoadPref = me.getSharedPreferences("Clear_intervel", 0);
			// "Intervel" holds an epoch-millisecond time as text; once the current time passes it,
			// cleanAndSend runs and the preferences are cleared, so the clean happens once per
			// stored time.
			if (!"".equals(ClrandLoadPref.getString("Intervel", "")))
			{
				
				boolean checkDateandTime=System.currentTimeMillis()>Long.parseLong(ClrandLoadPref.getString("Intervel", ""));
				if (checkDateandTime)
				{
					dbutils.cleanAndSend();
					SharedPreferences.Editor ClrandLoadEditor = ClrandLoadPref.edit();
					ClrandLoadEditor.clear();
					ClrandLoadEditor.commit();
					
					
					
				}
			}			
			upgradeApplication();
			
			boolean istablet = Me.isTablet();
			boolean isMenuitemsTableExist = dbutils
					.isTableExist("cad_menuitems");
			boolean isModuleFieldsTableExist = dbutils
					.isTableExist("cad_modulefields");
			// Only when both configuration tables exist does startup go to the login or main
			// screen; otherwise LaunchScreen is opened.
			if (isMenuitemsTableExist && isModuleFieldsTableExist) {
				HashMap<String, HashMap<String, Object>> hash = null;
				try {
					hash = dbutils.getModuleDescriptionsForPersistantStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null store is still passed on to the application; the outcome is only logged.
				if (hash == null) {
					Me.appLog("PERSISTANT STORE IS NULL.... APP MAY CRASH");  
				} else {
					Me.appLog("PERSISTANT STORE IS CREATED SUCCESFULLY ........");  
				}
				// Saving the parsed module fields into relevent module
				// descriptions.

				((MobileEdgeApp) me.getApplicationContext())
						.setMeModuleDescription(hash);

				((MobileEdgeApp) me.getApplicationContext())
						.clearMeModuleRecordStore();

				((MobileEdgeApp) me.getApplicationContext()).clearParentHeading();

				ArrayList<HashMap<String, String>> tblvalue = dbutils
						.getValues("select isvalid, isremember from me_login",
								null);
				String isLoginvalid = "";
				String isLoginRemember = "";
				// With no me_login row, both flags stay "" and the user is sent to MeLogin.
				if (tblvalue.size() > 0) {
					HashMap<String, String> loginData = tblvalue.get(0);
					isLoginvalid = loginData.get("isvalid");
					isLoginRemember = loginData.get("isremember");
				}
				// Login is skipped only when both flags are "0"; tablets then open TabletMain and
				// phones open EntityMain.
				if (isLoginvalid.equals("0") && isLoginRemember.equals("0")) {
					if (istablet) {
						Intent intentact = new Intent(me, TabletMain.class);
						MeMain.this.startActivityForResult(intentact, 1011);

					} else {
						Intent intentact = new Intent(me, EntityMain.class);
						MeMain.this.startActivityForResult(intentact, 1009);
					}
				} else {
					Intent intentact = new Intent(me, MeLogin.class);
					intentact.putExtra("action", "loginstartup");
					MeMain.this.startActivityForResult(intentact, 1010); 

				}

				SharedPreferences userDetails = me.getSharedPreferences("userdet", 0);
				SharedPreferences.Editor prefsEditor = userDetails.edit();

				String owner = userDetails.getString("owner", null);

				// The owner is looked up in the database only once and then cached in "userdet".
				if (owner == null) {
					String oww = dbutils.getOwner();


					prefsEditor.putString("owner", oww);
					prefsEditor.commit();
				}

			} else {

				Intent intentact = new Intent(me, LaunchScreen.class);
				MeMain.this.startActivityForResult(intentact, 1011);
			}

		}

		/**
		 * Rewrites the stored password with AES and creates the me_requestqueue table if it is
		 * absent.
		 */
		private void upgradeApplication(){
			SharedPreferences udet = me.getSharedPreferences("userdet", 0);
			String pw = udet.getString("pwd", "");
			MeHash meHash = new MeHash();
			// A password that is empty or already starts with the first prefix is left alone.
			// Others are first decrypted when they start with the second prefix, then
			// AES-encrypted and saved, so the next launch skips them.
			if(pw.length() > 0 && !pw.startsWith("96a2")){
				SharedPreferences.Editor prefsEditor = udet.edit();
				if(pw.startsWith("c20=")){
					pw = meHash.getDecripted(pw);
				}
				pw = meHash.getAESEncripted(pw);
				prefsEditor.putString("pwd", pw);
				prefsEditor.commit();
			}
			try{
				DBUtils dbutils = new DBUtils(); 
				boolean isExist = dbutils.isTableExist("me_requestqueue");
				if(!isExist){
					// New queue rows default to retryinterval 2, send_status 0 and retrycount 0.
					dbutils.execute("CREATE TABLE me_requestqueue(auto_number integer primary key,uid text, requestid text, operation_type varchar(50),module_id integer,xml_data  text,details text,createdtime TIMESTAMP,retryinterval integer default 2, send_status integer default 0, retrycount integer default 0)");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Calls updateModuleRules only when the cad_modulerules table exists.
		 */
		private void updateModuleRules(){
			DBUtils dbutils = new DBUtils(); 
			boolean isExist = dbutils.isTableExist("cad_modulerules");
			if(isExist){
				dbutils.updateModuleRules();
			}
		}

	}
}
