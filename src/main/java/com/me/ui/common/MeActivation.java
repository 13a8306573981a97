/*
 * Runs the activation screen: the user enters an email or a "me:reg/" registration code, a
 * response is fetched from the activation server or built locally, and it is parsed. The parser's
 * results are read back from the "activation_information" preferences. On status "0" a login
 * screen is started for result 1010. When that result arrives, onResume sees isAfterLogin and, if
 * the cad_menuitems table does not exist yet, calls sendCADRequest after a delay. sendCADRequest
 * starts polling and then waits for the isCadProcessing flag in those same preferences to become
 * false before it opens the main screen. Shared preferences are the only channel between this
 * screen and the parsing and polling code.
 */
package com.me.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.ParseServerRes;
import com.me.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Handles clicks itself. The view ids are reassigned at runtime in initializeUI, and onClick
 * switches on those numbers rather than on the layout ids.
 */
public class MeActivation extends Activity implements View.OnClickListener {

	ProgressBar progressBar;
	TextView prgText,txtActivateBtn;
	EditText txtEmail;
	/**
	 * Helper used here for localized messages, logging, the tablet check, the quick-start screen
	 * and clearing app stores.
	 */
	MeApp Me = new MeApp();
	Button btnActivate;
	String actStatus ="";
	/**
	 * Set true while the activation server is being contacted; on request code 100 it is replaced
	 * by the stored isActivationFailed flag.
	 */
	boolean isActivating =false;
	boolean isActivationFailed =false;
	/**
	 * Set only by the login result (request code 1010) and consumed once in onResume, which clears
	 * it before starting the CAD step.
	 */
	boolean isAfterLogin =false;
	/**
	 * Created with the activity on the main thread, so the progress increments posted through it
	 * run on that thread's looper.
	 */
	private Handler progressBarHandler = new Handler();
	/**
	 * Comes from the login result; the value "cancelled" makes tasksAfterLoginProcess show a
	 * failure instead of sending the CAD request.
	 */
	String action = "";
	/**
	 * Progress text recovered by onRestoreInstanceState and applied in onResume, after
	 * initializeUI has overwritten the label with the entry message.
	 */
	String progressTextt=null;
	ParseServerRes parseServerRes;
	CrmSendData crmSentData;
	TextView txtDemoText, txtCancelBtn;
	DBUtils dbutils;
	/**
	 * serverURL is the base address for the CAD request. It is filled from a registration code,
	 * from the parsed activation response, or from the login result.
	 */
	String serverURL,email;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Me.appLog("Loading Activation Screen...");
		// Tablets get their own theme and layout, locked to landscape; that layout holds the
		// title, cancel and text-button views that initializeUI binds only on tablets.
		if (Me.isTablet()) {
			setTheme(R.style.CustomThemeTablet);
			setContentView(R.layout.tab_activation);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activation);
		}
		setTitle(Me.getMessage(this, "activation", R.string.Activation));
		// A caller can reopen this screen flagged as a failed activation, which clears
		// isActivating.
		isActivationFailed = getIntent().getBooleanExtra("isActivationFailed", false);
		if(isActivationFailed){
			isActivating =false;
		}
		progressTextt=null;
		// Starts with an empty email and a clickable button; initializeUI replaces the email with
		// the saved one when one exists.
		initializeUI("",true);		 
	}
	@Override
	protected void onResume(){
		super.onResume();
		if(progressTextt!=null){
			prgText.setText(progressTextt);
		}
		// DBUtils is created lazily here because onResume can run before any other code has made
		// one.
		if (dbutils == null)
			dbutils = new DBUtils();
		boolean is_cad_exists = dbutils.isTableExist("cad_menuitems");
		// The CAD step runs at most once per login result, and only while the cad_menuitems table
		// is still missing. Clearing isAfterLogin first stops later resumes from repeating it.
		if((isAfterLogin)&&(!is_cad_exists)){
			isAfterLogin=false;
			tasksAfterLoginProcess();
		}		
	}
	private void tasksAfterLoginProcess(){
		// A cancelled login shows "failed" and re-enables the activate controls so the user can
		// retry.
		if("cancelled".equalsIgnoreCase(action)) {
			prgText.setText(""+Me.getMessage(MeActivation.this, "failed", R.string.Failed));
			btnActivate.setClickable(true);
			if (Me.isTablet()) {
				txtActivateBtn.setClickable(true);
				txtActivateBtn.setEnabled(true);
			}			
		}else{
			Handler mHandler = new Handler();
			Runnable mUpdateTimeTask = new Runnable() {
				public void run() {
					sendCADRequest();
				}
			};
			mHandler.removeCallbacks(mUpdateTimeTask);
			// Defers sendCADRequest by 500 ms on this thread's looper instead of running it inside
			// onResume.
			mHandler.postDelayed(mUpdateTimeTask, 500);	
		}
	}
	
	 @Override
	    public void onSaveInstanceState(Bundle outState) {
		 // Saves the current progress label under "progressText" so it survives recreation;
		 // onRestoreInstanceState reads it back.
		 outState.putString("progressText", prgText.getText().toString());    	
	       super.onSaveInstanceState(outState);
	    }
	    @Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			progressTextt=savedInstanceState.getString("progressText");
		}
	@Override
	public void onBackPressed() {
		// The back key does nothing on this screen, so it is left only through the tablet cancel
		// button or through the flows that call finish.
		return;
	}
	/**
	 * Binds the views, sets localized texts and assigns the fixed ids that onClick switches on.
	 * btnclickable sets the initial clickable state of both activate controls.
	 */
	private void initializeUI(String email,boolean btnclickable) {
		prgText = (TextView) findViewById(R.id.textprogress);
		prgText.setText(Me.getMessage(this, "actn.entry.message", R.string.activation_entry_msg));
		txtEmail = (EditText) findViewById(R.id.activate_email);
		txtEmail.setText(email);
		txtEmail.setHint(Me.getMessage(this, "email", R.string.email));
		txtEmail.setInputType(InputType.TYPE_CLASS_TEXT);
		txtEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);


		SharedPreferences activationPref  	= getSharedPreferences("activation_email", 0);
		String eemail = activationPref.getString("email", null);
		// A saved email replaces the passed one only when it is non-blank; for example, a saved "
		// " trims to empty, and the passed email stays.
		if (eemail != null && eemail.trim().length() > 0) {
			txtEmail.setText(eemail);
		}

		txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the IME Done action and an Enter key-down hide the keyboard and start
				// activation. The listener returns false, so the default editor handling still
				// runs.
				if(actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){

					InputMethodManager inputManager = (InputMethodManager) MeActivation.this.getSystemService(INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					startProcessActivation();
				}
				return false;
			}
		});
		btnActivate = (Button) findViewById(R.id.actvate_button);
		btnActivate.setText("    "+Me.getMessage(this, "activate", R.string.activate)+"    ");
		// Id 100 replaces the layout id so that onClick's case 100 starts activation.
		btnActivate.setId(100);
		btnActivate.setOnClickListener(this);
		btnActivate.setClickable(btnclickable);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		prgText = (TextView) findViewById(R.id.textprogress);

		txtDemoText = (TextView) findViewById(R.id.actDemoTxt);
		// Id 104 makes a tap on the demo text open the quick-start screen.
		txtDemoText.setId(104);
		txtDemoText.setOnClickListener(this);
		txtDemoText.setClickable(true);

		if(Me.isTablet()){
			// Header
			TextView txtActTitle = (TextView)findViewById(R.id.actTitle);
			txtActTitle.setText(Me.getMessage(this, "activation", R.string.Activation));

			// Cancel TextView
			txtCancelBtn = (TextView)findViewById(R.id.actCancel);
			txtCancelBtn.setText(Me.getMessage(this, "cancel", R.string.Cancel));
			// Id 103 makes the tablet cancel text finish the activity.
			txtCancelBtn.setId(103);
			txtCancelBtn.setOnClickListener(this);
			txtCancelBtn.setClickable(true);			

			// Activate Text Button
			txtActivateBtn = (TextView)findViewById(R.id.activate_txtbtn);
			txtActivateBtn.setText(Me.getMessage(this, "activate", R.string.activate));
			// Id 102 shares onClick's branch with 100, so the tablet text button behaves like the
			// main activate button.
			txtActivateBtn.setId(102);
			txtActivateBtn.setOnClickListener(this);
			txtActivateBtn.setClickable(btnclickable);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1010 is the login started by doActivation: its extras are stored for
		// onResume to act on. Code 100 re-reads the stored failure flag and, when it is false,
		// unlocks the button and clears the label. Any other code resets the login state.
		switch (requestCode) {
		case 1010:
			isAfterLogin=true;
			serverURL=data.getStringExtra("serverURL");
			email=data.getStringExtra("email");
			action =data.getStringExtra("action");
			break;
		case 100:
			boolean isActivationFailed;
			SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("activation_information", 0);
			isActivationFailed = activationPrefs.getBoolean("isActivationFailed", false);
			isActivating=isActivationFailed;
			if(!isActivating){
				btnActivate.setClickable(true);
				prgText.setText("");
			}
			break;
		default:
			isAfterLogin=false;
			action="";
			break;
		}
	}




	/**
	 * Locks both activate controls so repeated taps cannot start a second activation, then runs
	 * doActivation after 500 ms so the locked state is shown first.
	 */
	private void startProcessActivation() {
		Me.appLog("Started Activation Process");
		progressBar.setProgress(0);
		btnActivate.setClickable(false);
		if(Me.isTablet()){
			txtActivateBtn.setClickable(false);
			txtActivateBtn.setEnabled(false);
		}
		Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				doActivation();
			}
		};
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 500);		
	}

	public void onClick(View view) {
		// The soft keyboard is hidden for every click before the id switch.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
		switch(view.getId()) {
		case 100:
		case 102:
			startProcessActivation();
			break;
		case 101:
			if (("iSales").equals(getString(R.string.crm_name))) {
				finish();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.app_name));
				alert.setIcon( R.drawable.icon );
				alert.setMessage(Me.getMessage(this, "disconnected.prompt", R.string.disconnected_prompt));

				alert.setPositiveButton(Me.getMessage(this, "yes", R.string.yes), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startDemoMode();										
					}
				});
				alert.setNegativeButton(Me.getMessage(this, "no", R.string.no),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.cancel();
					}
				});
				alert.show();
			}
			break;
		case 104:
			Me.openQuickStart(this);
			break;
		case 103:
			finish();
			break;
		default:
		}
	}	

	private void setApplicationIsDemo(boolean isdemo) {
		// clear() drops every other key in "activationmode", leaving only isdemomode.
		SharedPreferences activationPref = MeMain.me.getSharedPreferences("activationmode", 0);
		SharedPreferences.Editor prefsEditor = activationPref.edit();
		prefsEditor.clear();		
		prefsEditor.putBoolean("isdemomode", isdemo);
		prefsEditor.commit();
	}

	/**
	 * Posts one 1-step increment per unit, so updateProgress(10) queues ten runnables that advance
	 * the bar by 10 once the looper runs them. The calls in this class add 10+20 during activation
	 * and 5+35 during the CAD step, so the bar ends at 70 of 100.
	 */
	private void updateProgress(int progressTo) {
		while (progressTo > 0) {
			progressBarHandler.post(new Runnable() {
				public void run() {
					progressBar.incrementProgressBy(1);
				}
			});
			progressTo--;
		}
	}


	public void doActivation() {

		// A real activation always clears demo mode first, even if demo data was used before.
		setApplicationIsDemo(false);	//force demo mode as false
		
		String email = txtEmail.getText().toString().trim();
		String Status="0";
		String actResponse=null;	
		boolean backgroundActivation =false;
		if(email.startsWith("me:reg/")) {
			String words[] = email.split(Pattern.quote("/"));
			if(words.length==5) {
				email=words[1];
				serverURL="http://"+words[2]+":"+words[3]+"/"+words[4];
				// Old activation and log preferences are cleared before the new email is saved, so
				// stale values cannot be read back later.
				clearPreferences();//clear old serverURL in preference
				SharedPreferences actPref 	= getSharedPreferences("activation_email", 0);
				SharedPreferences.Editor prefsEditor = actPref.edit();
				prefsEditor.clear();		
				prefsEditor.putString("email", email);				
				prefsEditor.commit();			

				prgText.setText(""+Me.getMessage(this, "me.actn.server.success", R.string.Actn_ActnServer_Success));
			}else{
				// Any other part count puts status 501 into the built response, which then goes
				// through the same parsing and status handling as a server reply.
				Status ="501";
			}

			// Malformed registration codes carry no server parts
			boolean hasServerParts = words.length > 4;
			// Builds a response in the same XML shape the server returns, so the registration-code
			// path and the email path share the parser and everything after it.
			actResponse ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<ActivationResponse>" +
					"<Status>"+Status+"</Status>" +
					"<Description></Description>" +
					"<Protocol>http</Protocol>" +
					"<ServerName>"+(hasServerParts ? words[2] : "")+"</ServerName>" +
					"<Port>"+(hasServerParts ? words[3] : "")+"</Port>" +
					"<Context>"+(hasServerParts ? words[4] : "")+"</Context>" +
					"<ConnectionMode>BIS</ConnectionMode>" +
					"</ActivationResponse>";			
		}
		else if(email.length()>0 && !backgroundActivation){
			updateProgress(10);
			prgText.setText("");
			// TYPE_NULL keeps the email from being edited while the server is contacted; every
			// failure branch restores TYPE_CLASS_TEXT.
			txtEmail.setInputType(InputType.TYPE_NULL);
			prgText.setText(""+Me.getMessage(this, "Actn_ActnServer_Contact", R.string.Actn_ActnServer_Contact));
			isActivating =true;
			clearPreferences();//clear old serverURL in preference			
			SharedPreferences actPref = getSharedPreferences("activation_email", 0);
			SharedPreferences.Editor prefsEditor = actPref.edit();
			prefsEditor.clear();		
			prefsEditor.putString("email", email);
			prefsEditor.commit();

			// The activation server address can be overridden by the "url" key in the
			// "activation_server" preferences; otherwise the built-in default is used.
			String activationServerURL = getSharedPreferences("activation_server", 0).getString("url", "https://activation.example/activate/getservice");

			Me.appLog("Activation Server URL: "+activationServerURL);

			XMLUtils xmlutils = new XMLUtils();
			String actXml = xmlutils.getActivationXML(email);     
			Me.appLog("Activation XML: " + actXml);
			crmSentData = new CrmSendData();
			Me.appLog("Activation: Activation xml sending to server...");
			// The request is synchronous here and returns the raw response text, or null when
			// there is no response.
			actResponse = crmSentData.getResponseForTheRequest(activationServerURL, actXml);
			Me.appLog("Activation Response:" + actResponse);			
		}
		// A null response covers both a failed request and an empty email with no registration
		// code. The controls and the bar are reset so the user can retry.
		if(actResponse==null) {
			Me.appLog("Activation: Failed...");
			prgText.setText(""+Me.getMessage(this, "actn.actn.server.failed", R.string.Actn_ActnServer_Failed));
			btnActivate.setClickable(true);
			if(Me.isTablet()){
				txtActivateBtn.setClickable(true);
				txtActivateBtn.setEnabled(true);
			}
			txtEmail.setInputType(InputType.TYPE_CLASS_TEXT);
			progressBar.setProgress(0);
		}else{
			updateProgress(20);
			parseServerRes = new ParseServerRes();
			parseServerRes.parseServerResponse(actResponse);
			SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("activation_information", 0);
			// Status and serverURL are read back from the preferences after parsing, not from the
			// response string.
			Status = activationPrefs.getString("Status", null);
			serverURL = activationPrefs.getString("serverURL", null);
			// Status "0" starts login for result 1010; its extras carry serverURL, email and
			// action "activation", which onActivityResult receives back.
			if ("0".equals(Status)) {				
				prgText.setText(""+Me.getMessage(this, "me.actn.server.success", R.string.Actn_ActnServer_Success));
				Me.appLog("Activation: Success");
				Intent intent = new Intent();				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.ui.common.MeLogin"));
				intent.putExtra("isAfterActivation", false);
				intent.putExtra("serverURL", serverURL);
				intent.putExtra("email", email);
				intent.putExtra("action", "activation");
				startActivityForResult(intent,1010);
			} else if ("401".equals(Status)) {
				btnActivate.setClickable(true);
				if(Me.isTablet()){
					txtActivateBtn.setClickable(true);
					txtActivateBtn.setEnabled(true);
				}
				txtEmail.setInputType(InputType.TYPE_CLASS_TEXT);
				prgText.setText(Me.getMessage(this, "actn.entry.message", R.string.activation_entry_msg));
				progressBar.setProgress(0);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.app_name));
				alert.setIcon( R.drawable.icon );
				String actn_msg1 = Me.getMessage(this, "actn.email.not.found.msg1", R.string.actn_email_not_found_msg1);
				String actn_msg2 = Me.getMessage(this, "actn.email.not.found.msg2", R.string.actn_email_not_found_msg2);
				String actn_msg3 = Me.getMessage(this, "actn.email.not.found.msg3", R.string.actn_email_not_found_msg3);
				// The email is copied to a final local so the dialog's listener can pass it on.
				final String _eemail = email;
				alert.setMessage(actn_msg1+" '"+email+"'. "+actn_msg2+" "+getString(R.string.app_name)+".\n"+actn_msg3);

				alert.setPositiveButton(Me.getMessage(this, "ok", R.string.OK), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("email", _eemail);
						if(Me.isTablet()){
							intent.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.ui.tablet.TabMeRegistration"));
						}else{
							intent.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.ui.common.MeRegistration"));	
						}
						startActivity(intent);
						return;
					}
				});
				alert.setNegativeButton(Me.getMessage(this, "cancel", R.string.Cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.cancel();
					}
				});
				alert.show();

			}else {
				Me.appLog("Activation: Failed...");
				// A null Status means the parser stored none, so a "no response" message is shown;
				// any other code is turned into text by getStatusMessage.
				if(Status==null){
					prgText.setText(Me.getMessage(this, "actn.actn.server.no.response", R.string.Actn_ActnServer_NoResponse));	
				}else{
					String message ="";
					message = getStatusMessage(Status,false);
					prgText.setText(message);
				}
				btnActivate.setClickable(true);
				if(Me.isTablet()){
					txtActivateBtn.setClickable(true);
					txtActivateBtn.setEnabled(true);
				}
				txtEmail.setInputType(InputType.TYPE_CLASS_TEXT);
				progressBar.setProgress(0);
			}
		}
	}

	/**
	 * Switches the app to demo data: sets the demo flag, clears the app stores, copies the demo
	 * database, opens the main screen for this device type and finishes.
	 */
	private void startDemoMode() {
		Me.appLog("Starting Application with Demo Data...");
		setApplicationIsDemo(true);	//activated in demo mode
		Me.clearAppStores();
		DataBaseHelper databaseHelper = new DataBaseHelper(this);		
		try {			
			databaseHelper.copyDemoDataBase();			
		} catch (IOException e) {
			// A failed copy is only printed, so the main screen still opens.
			e.printStackTrace();
		} finally {				
			databaseHelper.close();
		}

		if(Me.isTablet()){
			Intent intentact = new Intent();
			intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod",
			"com.me.ui.tablet.TabletMain"));
			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentact);
		}else{
			Intent intentact = new Intent();
			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.main.EntityMain"));
			startActivity(intentact);
		}

		finish();
	}


	/**
	 * Sends the CAD request to serverURL + "/CRMRecords" and starts the polling thread. A timer
	 * task then checks the stored flag every 5000 ms, starting at once.
	 */
	private void sendCADRequest() {
		prgText.setText(""+Me.getMessage(this, "me.actn.me.server.success", R.string.Actn_MEServer_Success));
		btnActivate.setClickable(false);
		txtEmail.setEnabled(false);

		if (Me.isTablet()) {
			txtActivateBtn.setClickable(false);
			txtActivateBtn.setEnabled(false);
		}
		XMLUtils xmlutils = new XMLUtils();

		DBUtils dbUtils = new DBUtils();
		ContentValues cv = new ContentValues();
		// The compatibility version stored in "userdet" at login is written to every cad_options
		// row (no where clause), defaulting to "0".
		String CompatibilityVersion = MeMain.me.getSharedPreferences("userdet", 0).getString("compatibilityVer", "0");
		// The update passes no where clause, so the compatibility version saved at login is
		// written to every cad_options row; it defaults to "0".
		cv.put("CompatibilityVersion", CompatibilityVersion);
		dbUtils.update("cad_options", cv, null, null);

		String cadRequest = xmlutils.getCadRequest();
		Me.appLog("Sending CAD Request: " + cadRequest);
		if (crmSentData == null) {
			crmSentData = new CrmSendData();
		}
		crmSentData.sendData( serverURL + "/CRMRecords", cadRequest);
		updateProgress(5);												
		CommonInstance.commonthreads.startPollingthread(serverURL, 10L);

		Timer timer = new Timer ();
		timer.schedule (new TimerTask () {
			@Override
			public void run () {
				SharedPreferences activationPrefs = MeMain.me
				.getSharedPreferences("activation_information", 0);
				// The default of true means a missing key keeps the task waiting; only an explicit
				// false ends the wait.
				boolean isCadProcessing = activationPrefs.getBoolean("isCadProcessing", true);
				if(!isCadProcessing){
					updateProgress(35);
					// Stop polling thread
					CommonInstance.commonthreads.stopPollingthread();
					SharedPreferences activationPref = MeMain.me.getSharedPreferences("activation_information", 0);
					SharedPreferences.Editor prefsEditor = activationPref.edit();
					// Wiping "activation_information" removes isCadProcessing and the stored
					// activation results now that the CAD step is done.
					prefsEditor.clear();		
					prefsEditor.commit();
					ContentValues cv = new ContentValues();
					Time now = new Time();
					now.setToNow();
					// Stores the current time as epoch milliseconds in text form in the alert's
					// received_date.
					String currentTime = (Long.toString(now.toMillis(false))).toString();
					cv.put("uid", "uid123");
					cv.put("alert_type", 0);
					cv.put("module_id", "0");
					cv.put("title", Me.getMessage("login.title", R.string.Login)+" "+Me.getMessage("success", R.string.Success));
					cv.put("received_date", currentTime);
					cv.put("details", "");
					cv.put("status", Me.getMessage("success", R.string.Success));
					cv.put("message", "");	
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);
					// Records a single "login success" alert row in me_alertdata before the main
					// screen opens.
					new DBUtils().insert("me_alertdata", v);
					if(Me.isTablet()){
						Intent intentact = new Intent();
						intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod",
								"com.me.ui.tablet.TabletMain"));
						intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentact);
					}else{
						Intent intentact = new Intent();
						intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.main.EntityMain"));
						startActivity(intentact);
					}
					// Returns RESULT_OK to any caller and finishes. The log preferences are then
					// cleared, and cancel() stops this timer task so it runs no more checks.
					setResult(RESULT_OK, null);
					finish();

					SharedPreferences logPref = MeMain.me.getSharedPreferences("melog", 0);
					SharedPreferences.Editor logprefsEditor = logPref.edit();
					logprefsEditor.clear();
					logprefsEditor.commit();

					cancel();
				}}
		}, 0, 5000);	

	}

	/**
	 * Maps a numeric status to a localized message. A non-numeric status makes Integer.parseInt
	 * throw NumberFormatException. isFromMe only changes the text for 401, and status 1 gives an
	 * empty message.
	 */
	private String getStatusMessage(String status, boolean isFromMe) {
		int status_id = Integer.parseInt(status);

		String message = "";
		switch (status_id) {

		case 417:
			message = Me.getMessage("activation", R.string.Activation) + " " + Me.getMessage("failed", R.string.Failed);
			break;

		case 401:
			if (isFromMe) {
				message = Me.getMessage("login.invalid", R.string.Login_Invalid);
			} else {
				message = Me.getMessage("actn.email.not.found", R.string.Actn_Email_NotFound);
			}
			break;

		case 402:
			message = Me.getMessage("status.me.license.expired", R.string.STATUS_ME_LICENSE_EXPIRED);
			break;

		case 403:
			message = Me.getMessage("actn.err", R.string.Actn_Err);
			break;

		case 404:
			message = Me.getMessage("actn.already.activated", R.string.Actn_Already_Activated);
			break;

		case 420:
			message = Me.getMessage("actn.email.not.found", R.string.actn_email_not_found);
			break;

		case 421:
			message = Me.getMessage("actn.already.activated", R.string.Actn_Already_Activated);
			break;
		case 422:
			message = Me.getMessage("actn.config2.failed", R.string.Actn_Config2_Failed);
			break;
		case 423:
			message = Me.getMessage("actn.config1.failed", R.string.Actn_Config1_Failed);
			break;
		case 424:
			message = Me.getMessage("actn.keyword.failed", R.string.Actn_Keyword_Failed);
			break;

		case 433:
			message = Me.getMessage("authentication.failed", R.string.authentication_failed);
			break;

		case 513:
			message = Me.getMessage("no.cad.exist", R.string.no_cad_exist);
			break;

		case 1:
			message = "";
			break;

		// Any unlisted code, including the 501 built for a malformed registration code, shows
		// "activation failed".
		default:
			message = Me.getMessage("activation", R.string.Activation) + " " + Me.getMessage("failed", R.string.Failed);

		}
		return message;
	}
	 /**
	  * Wipes both the "activation_information" and "melog" preference files.
	  */
	 public void clearPreferences() {
 		SharedPreferences activationPrefsclear = MeMain.me.getSharedPreferences("activation_information", 0);
 		SharedPreferences.Editor prefsEditorclear = activationPrefsclear.edit();
 		prefsEditorclear.clear();		
 		prefsEditorclear.commit();
 		
 		SharedPreferences logPref = MeMain.me
 				.getSharedPreferences("melog", 0);
 		SharedPreferences.Editor logprefsEditor = logPref.edit();
 		logprefsEditor.clear();
 		logprefsEditor.commit();

 	}
}
