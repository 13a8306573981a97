/*
 * Shows the login screen and, depending on the "action" extra, either checks credentials against
 * the server's /CRMRecords endpoint or sends a device activation request. Taps and keyboard
 * actions lead into startProcessLogin, which posts doLogin after a delay. doLogin checks that both
 * fields are filled in, then either hands off to sendDeviceRequest for activation or builds and
 * sends a login request itself. Both paths parse the reply and then read the outcome back from
 * shared preferences, not from the reply string. The isLogisStarts flag is shared by these steps
 * to block a second login while one is pending; it is cleared on a field error, after a login
 * reply is handled and when an alert is dismissed.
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
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.MeHash;
import com.me.utils.ParseServerRes;
import com.me.utils.XMLUtils;

import java.util.ArrayList;

//This activity displays the login and reset options 
public class MeLogin extends Activity implements View.OnClickListener {
	MeApp Me = new MeApp();
	EditText txtUsername; //to enter user name
	EditText txtPassword;//to enter password
	/**
	 * Taken from the launching intent along with serverURL; both are used by the activation
	 * request and copied into the result intent on cancel or success.
	 */
	String email;
	String serverURL;
	String action; //to identify action if login or activation
	DBUtils dbutils = new DBUtils();	
	CheckBox remebrme;//Remember me option
	TextView txtLoginBtn;//for tablets
	TextView txtCancelBtn;
	TextView loginResult;	
	boolean isLogisStarts = false;  //to avoid multiple click on login button
	
	/**
	 * Created on the first request and reused by later attempts; parseServerRes is handled the
	 * same way.
	 */
	CrmSendData crmSentData;
	ParseServerRes parseServerRes;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Layout based on Screen(Tablet or Mobile)
		Me.appLog("Loading Login Screen...");
		// The theme must be set before setContentView inflates the views. The tablet layout also
		// holds the title, cancel and text login views that are wired at the end of this method.
		if(Me.isTablet()) {
			setTheme(R.style.CustomThemeTablet);
			setContentView(R.layout.tab_login);
		} else {
			setContentView(R.layout.login);
		}
		
		setTitle(Me.getMessage(MeLogin.this, "login.title", R.string.Login));    // Title Text
		// Default text for the result area, replaced below when the caller reports that the
		// previous authentication failed.
		String login_message = Me.getMessage(MeLogin.this, "login.message", R.string.login_message);

		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		serverURL = intent.getStringExtra("serverURL");

		//Actions passed to this page can be "loginfailed","activation","loginstartup","loginonly"
		action = intent.getStringExtra("action");
		if("loginfailed".equals(action)) {
			//incase previous authentication failed
	        	login_message = Me.getMessage(MeLogin.this, "authentication.failed", R.string.authentication_failed);
		} 
		//Show Login Button
		Button btnlogin = (Button) findViewById(R.id.login_button);
		btnlogin.setText("    " + Me.getMessage(MeLogin.this, "login.title", R.string.Login) + "    ");
		btnlogin.setOnClickListener(this);
		// View ids are replaced with fixed numbers so onClick can dispatch on them: 100 login
		// button, 101 reset, 102 tablet login text, 103 tablet cancel, 104 quick start. After
		// this, findViewById with the layout ids no longer finds these views.
		btnlogin.setId(100);
		//To show login result and messages
		loginResult = (TextView) findViewById(R.id.loginresult);
		loginResult.setText(login_message);		
		
		txtUsername = (EditText) findViewById(R.id.username);
		txtPassword = (EditText) findViewById(R.id.password);
		//Setting hint for text boxes
		txtUsername.setHint(Me.getMessage(MeLogin.this, "login.user", R.string.login_id));
		txtPassword.setHint(Me.getMessage(MeLogin.this, "login.pass", R.string.password));
		//checking for already entered username for convenience
		String uName = Me.getCrmUserName();
		// Fills in the username only when a stored name exists and is not blank.
		if (uName != null && uName.trim().length() > 0) 
			txtUsername.setText(uName);
		txtUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtUsername.requestFocus();

		txtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 // event can be null when the action comes from the soft keyboard. The || stops at
				 // the first true test, so event is only read when actionId is neither NEXT nor
				 // DONE.
				 if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || 
						 (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					 txtPassword.requestFocus();
				     }
			    // Returning false lets the widget's default handling run as well.
			    return false;
			}
		});

		txtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // Done, Next or Enter on the password field hides the keyboard and starts login
			    // directly, the same way the login buttons do.
			    if (actionId == EditorInfo.IME_ACTION_NEXT ||
					 actionId == EditorInfo.IME_ACTION_DONE ||
					 (event.getAction() == KeyEvent.ACTION_DOWN &&
					  event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
				
					//start login process
				 	startProcessLogin();
				}
				return false;
			}
		});
		// The checkbox state is stored later as isremember: "0" when checked, "1" when not.
		remebrme = (CheckBox) findViewById(R.id.rememberme);
		remebrme.setText(Me.getMessage(MeLogin.this, "login.remember", R.string.login_remember));
		//remember me is unchecked for login only, checked otherwise
		if("loginonly".equals(action)) {
			remebrme.setChecked(false);
		} else {
		remebrme.setChecked(true);
		}
		
		//To show Reset Option
		TextView resetApp = (TextView) findViewById(R.id.resetclick);
		resetApp.setText(Me.getMessage(MeLogin.this, "reset.app", R.string.Reset_app));
		resetApp.setId(101);
		resetApp.setOnClickListener(this);
		//to show quick start link
		TextView quickstart = (TextView) findViewById(R.id.loginQuickstart);
		quickstart.setId(104);
		quickstart.setOnClickListener(this);
		
		if(Me.isTablet()) {
			TextView txtLogTitle = (TextView) findViewById(R.id.logTitle);
			txtLogTitle.setText(Me.getMessage(MeLogin.this, "login.title", R.string.Login));

			txtCancelBtn = (TextView) findViewById(R.id.logCancel);
			txtCancelBtn.setText(Me.getMessage(MeLogin.this, "cancel", R.string.Cancel));
			txtCancelBtn.setId(103);
			txtCancelBtn.setOnClickListener(this);
			//cancel is shown only for activation
			if("activation".equalsIgnoreCase(action)){
				txtCancelBtn.setClickable(true);
				txtCancelBtn.setVisibility(View.VISIBLE);
			} else {
				txtCancelBtn.setClickable(false);
				txtCancelBtn.setVisibility(View.GONE);
			}
			
			txtLoginBtn = (TextView) findViewById(R.id.login_txtbtn);
			txtLoginBtn.setText(Me.getMessage(MeLogin.this, "login.title", R.string.Login));
			txtLoginBtn.setId(102);
			txtLoginBtn.setOnClickListener(this);
		}
	}//end of oncreate
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Only menu_cancel is handled. It reopens MeMain with CLEAR_TOP, so any activities above it
	   // in the task are removed. Every item returns true, whether or not it was handled.
	   switch (item.getItemId()) {
	   case R.id.menu_cancel:
			Intent intentact = new Intent();
			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod",
					"com.me.main.MeMain"));
			startActivity(intentact);
	     break;
	   }
	   return true;
	}
	
	private void startProcessLogin() {
		Me.appLog("Starting Login Process to server..");
		// Set before posting, so onClick ignores another tap during the 500 ms delay or while the
		// request runs.
		isLogisStarts = true;
		// The Handler belongs to the calling thread, which is the UI thread here, so doLogin and
		// its server request run on that thread once the 500 ms delay ends.
		Handler mHandler = new Handler();
		final Runnable mUpdateTimeTask = new Runnable() {
	        public void run() {
	      		// start login
	        	doLogin();
	        }
		};
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 500); 
	}
	
	public void onClick(View view) {
		//hide soft input keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every click hides the keyboard, using the window token of the view that was clicked.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		int idView = view.getId();
		
		// The phone button (100) and the tablet text button (102) both start login, unless a login
		// is already pending.
		if (idView == 100 || idView == 102 ) {
			if (!isLogisStarts)
				startProcessLogin();
		} else if (idView == 101) {
			// to reset the application
			AlertDialog.Builder alert = new AlertDialog.Builder(MeLogin.this);
			alert.setTitle(getString(R.string.app_name));
			alert.setIcon(R.drawable.icon); 
			alert.setMessage(Me.getMessage(MeLogin.this, "reset.app.prompt", R.string.reset_app_prompt));
			alert.setPositiveButton(Me.getMessage(MeLogin.this, "yes", R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Yes resets the application through the app helper; No only closes the
						// dialog.
						Me.resetApplication(); 
					}
				});
			alert.setNegativeButton(Me.getMessage(MeLogin.this, "no", R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						}
				});
			alert.show();
		} else if (idView == 103) {
			//intent said to match with calling intent in Home						
			Intent resultIntent = new Intent();
			// Cancel returns RESULT_OK with the same extras as a successful activation, except
			// that action is "cancelled", so the caller tells the two apart by that extra.
			resultIntent.putExtra("REFRESH", true);
			resultIntent.putExtra("serverURL", serverURL);
			resultIntent.putExtra("email", email);
			resultIntent.putExtra("action", "cancelled");
			resultIntent.putExtra("isRemember", remebrme.isChecked());
			setResult(RESULT_OK, resultIntent);
			finish();
		} else if (idView == 104) {
			Me.openQuickStart(this);
		}
	}//end of on click event

	
	//Do Login Process
	public void doLogin() {
		String username = txtUsername.getText().toString();
		String password = txtPassword.getText().toString();		
		
		// A blank or whitespace-only field stops the attempt here. The prompt is login.message1
		// followed by the field name, and the flag is cleared so the user can retry.
		if (username.trim().length() == 0) {
			isLogisStarts = false;
			loginResult.setText(Me.getMessage(MeLogin.this, "login.message1", R.string.login_message1) + " " 
								+ Me.getMessage(MeLogin.this, "login.user", R.string.login_id));
		} else if (password.trim().length() == 0) {
			isLogisStarts = false;
			loginResult.setText(Me.getMessage(MeLogin.this, "login.message1", R.string.login_message1) + " " + Me.getMessage(MeLogin.this, "login.pass", R.string.password));
		} else {
			if("activation".equalsIgnoreCase(action)) { //if its from activation screen then send device request
				sendDeviceRequest(username,password);
			} else {
				//verify user login via Server
				XMLUtils xmlutils = new XMLUtils();
				String loginRequest = xmlutils.getLoginRequest(username, password);
				Me.appLog("Login Request send to server...");

				if(crmSentData==null) 
					crmSentData = new CrmSendData();
				// Login is sent to the server URL held by the app helper, not to the serverURL
				// extra that activation uses.
				String loginResponse = crmSentData.getResponseForTheRequest(Me.getServerURL()+"/CRMRecords", loginRequest);
				
				if(loginResponse != null) { //response will be null incase of connection failure
					if(parseServerRes==null)
						parseServerRes = new ParseServerRes();
					
					parseServerRes.parseServerResponse(loginResponse);
					
					// The outcome is read from the login_information preferences after parsing,
					// not from loginResponse itself. Status "0" means success; null or any other
					// value takes the failure branch.
					SharedPreferences loginPrefs =  MeMain.me.getSharedPreferences("login_information", 0);
					String Status = loginPrefs.getString("Status", null);

					// The same mapping is used in sendDeviceRequest: "0" when remember me is
					// checked, "1" otherwise.
					String isremember ="1";
					if(remebrme.isChecked()) { //is check = yes 
						isremember = "0";
					} 
					
					if("0".equals(Status)) { //succes
						Me.appLog("Login: Success "+isremember);
						// The update has no WHERE clause, so it sets isvalid "0" and the chosen
						// remember flag on every me_login row.
						String sqlLogin = "update me_login set isvalid = '0', isremember = '"
							+ isremember + "'";
						dbutils.execute(sqlLogin);
						
						MeHash meHash = new MeHash();
						
						//Storing Username and encrypted Password
						SharedPreferences deviceRequestPref = MeMain.me.getSharedPreferences("userdet", 0);
						// The plain password is replaced by MeHash's getAESEncripted output before
						// it is stored under "pwd" in the userdet preferences. commit writes
						// synchronously.
						password = meHash.getAESEncripted(password);
						SharedPreferences.Editor prefsEditor = deviceRequestPref.edit();
						prefsEditor.putString("name", username);
						prefsEditor.putString("pwd", password);
						prefsEditor.commit();
						
						
						//Load Main entry
						if(Me.isTablet()) {
							Intent intentact = new Intent();
							intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod",
									"com.me.ui.tablet.TabletMain"));
							intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentact);
						} else {
							Intent intentact = new Intent();
							intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intentact.setComponent(new ComponentName("com.velbenia.oraclecrmod",
									"com.me.main.EntityMain"));
							startActivity(intentact);
						}
						//inserting into Alert database
						ContentValues cv = new ContentValues(); 
						Time now = new Time();
						now.setToNow();
						String currentTime = Long.toString(now.toMillis(false));
						cv.put("uid", "uid123");  
						cv.put("alert_type", 0);
						cv.put("module_id", "0");
						cv.put("title", Me.getMessage(MeLogin.this, "login.title", R.string.Login) + " " + Me.getMessage(MeLogin.this, "success", R.string.Success));
						cv.put("received_date", currentTime);
						cv.put("details", "");
						cv.put("status", Me.getMessage(MeLogin.this, "success", R.string.Success));
						cv.put("message", "");
						ArrayList<ContentValues> v = new ArrayList<ContentValues>();
						v.add(cv);
						DBUtils alertDB = new DBUtils();
						alertDB.insert("me_alertdata", v);
				
						// Called after startActivity, so this screen closes once the main screen
						// has been launched.
						finish();
					} else { //failed
						// This is the only call to getStatusMessage and it passes true, so a 401
						// status shows the invalid-login text. For example, Status "403" gives the
						// host-down message, and a null Status gives an empty message.
						String message = getStatusMessage(Status, true);

						Me.appLog("Login: Failed; " + message);					
						//show message;
						loginResult.setText(message);
						
						showAlert(message);
					}
					// Reset once any reply has been parsed, so the user can try again.
					isLogisStarts = false;
				}

			}
			
		}
	}
	
	//Send Device Request
	private void sendDeviceRequest(String username,String password) {
		String email_id = email;
		
		XMLUtils xmlutils = new XMLUtils();
		// The request uses the email from the launching intent, the username as typed, the trimmed
		// password and the compatibilityVersion string resource.
		String deviceRequest = xmlutils.getDEviceRequest(email_id, username, password.trim(), getString(R.string.compatibilityVersion)); 
		if(crmSentData==null)
			crmSentData = new CrmSendData();
		// Activation is sent to the serverURL extra, unlike normal login.
		String devReqResponse = crmSentData.getResponseForTheRequest(serverURL+"/CRMRecords", deviceRequest);
		
		// A reply that contains <ActivationResponse> is treated the same as no reply, and the
		// no-response alert is shown.
		if (devReqResponse != null && devReqResponse.contains("<ActivationResponse>")) {
			devReqResponse = null;
		}
		
		Me.appLog("Device Request Response: "+devReqResponse);
		if (devReqResponse == null) { //no response from server
			showAlert(Me.getMessage(MeLogin.this, "me.actn.me.server.no.response", R.string.Actn_MEServer_NoResponse));
		} else { //success response
			if(parseServerRes==null)
				parseServerRes = new ParseServerRes();
			parseServerRes.parseServerResponse(devReqResponse);

			// Parsed values are read back from the activation_information preferences;
			// CompatibilityVersion defaults to "0" when it is absent.
			SharedPreferences activationPrefs =  MeMain.me.getSharedPreferences("activation_information", 0);
			String DeviceRequestStatus = activationPrefs.getString("DeviceRequestStatus", null);
			String UserHostCrmId = activationPrefs.getString("UserHostCrmId", null);
			String UserId = activationPrefs.getString("UserId", null);
			String CompatibilityVersion = activationPrefs.getString("CompatibilityVersion", "0");
		
			String isremember ="1";
			if(remebrme.isChecked()) { //is check = yes 
				isremember = "0";
			}

					String isLoginValid ="1";
					// The login is marked valid ("0") only when a non-blank UserHostCrmId came
					// back; otherwise it is "1".
					if(UserHostCrmId != null && UserHostCrmId.trim().length() > 0){
						isLoginValid ="0";
					}
					DBUtils dbUtils = new DBUtils();
					// Login details are stored before the status is checked, so they are written
					// even when DeviceRequestStatus reports a failure.
					dbUtils.updateUserLoginDetails(UserHostCrmId,isremember,isLoginValid,UserId,username,password,CompatibilityVersion);
			
				
				// return result
			if ("0".equals(DeviceRequestStatus)) {
				// success
				Intent resultIntent = new Intent();
				resultIntent.putExtra("REFRESH", true);
				resultIntent.putExtra("serverURL", serverURL);
				resultIntent.putExtra("email", email);
				resultIntent.putExtra("action", "success");
				resultIntent.putExtra("isRemember", remebrme.isChecked());
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (DeviceRequestStatus == null) {
				showAlert(Me.getMessage(MeLogin.this, "me.actn.me.server.no.response", R.string.Actn_MEServer_NoResponse));
			} else {	
				String message = Me.getStatusMessage(DeviceRequestStatus);
				showAlert(message);
			}
		}
	}
	
	/**
	 * The alert cannot be dismissed with Back or by tapping outside it. Its OK button clears
	 * isLogisStarts so login can be tried again.
	 */
	private void showAlert(String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MeLogin.this);
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(getString(R.string.app_name));
		dlgAlert.setPositiveButton(Me.getMessage(MeLogin.this, "ok", R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isLogisStarts = false;
					dialog.cancel();
			}
		});
		dlgAlert.setCancelable(false);
		dlgAlert.create().show();
	}
	
	/**
	 * Turns a numeric status string into a localized message. null and 1 both give an empty
	 * string. 404 and 421 share the already-activated text, and an unknown code such as 500 falls
	 * back to the server-no-response text. isFromMe picks between the invalid-login and
	 * email-not-found texts for 401.
	 */
	private String getStatusMessage(String status, boolean isFromMe){
		String message = "";
		
		if(status != null){
    		int status_id = Integer.parseInt(status);
			
			switch (status_id) {
			case 1:
				message = "";
			break;
			case 401: //Invalid
				if(isFromMe)
					message = Me.getMessage("login.invalid", R.string.Login_Invalid);
				else 
					message = Me.getMessage("actn.email.not.found", R.string.Actn_Email_NotFound);
			break;
			case 402: //METLicenseExpired:
				message = Me.getMessage("status.me.license.expired", R.string.STATUS_ME_LICENSE_EXPIRED);
			break;
			case 403: //Host_is_not_running:
				message = Me.getMessage("host.down", R.string.Host_down);
			break;
			case 404: //Already_Activated:
				message = Me.getMessage("actn.already.activated", R.string.Actn_Already_Activated);
			break;
			case 405: //Connection Failed
				message = Me.getMessage("connection.failed", R.string.Connection_failed);
			break;
			case 417: //Activation Failed
				String activation = Me.getMessage("activation", R.string.Activation);
				String failed = Me.getMessage("failed", R.string.Failed);
				message = activation + " " + failed;
			break;
			case 420: //Email ID not found
				message = Me.getMessage("actn.email.not.found", R.string.actn_email_not_found);
			break;
			case 421: //Already Activated:
				message = Me.getMessage("actn.already.activated", R.string.Actn_Already_Activated);
			break;
			case 422: //Config2.failed:
				message = Me.getMessage("actn.config2.failed", R.string.Actn_Config2_Failed);
			break;
			case 423: //Config1.failed:
				message = Me.getMessage("actn.config1.failed", R.string.Actn_Config1_Failed);
			break;
			case 424: //keyword.failed:
				message = Me.getMessage("actn.keyword.failed", R.string.Actn_Keyword_Failed);
			break;
			case 430:
				message = Me.getMessage("status.me.pin.disabled", R.string.STATUS_ME_PIN_DISABLED);
			break;
			case 431:
				message = Me.getMessage("status.me.pin.not.exists", R.string.STATUS_ME_PIN_NOT_EXISTS);
			break;
			case 432:
				message = Me.getMessage("status.cad.not.received", R.string.STATUS_ME_PIN_CAD_NOT_RCVD);
			break;
			case 433:
				message = Me.getMessage("authentication.failed", R.string.authentication_failed);
			break;
			case 513: //no cad exist
				message = Me.getMessage("no.cad.exist", R.string.no_cad_exist);
			break;
			default:
				message = Me.getMessage("me.actn.me.server.no.response", R.string.Actn_MEServer_NoResponse);
			break;
			}
    	}
		
		return message;
	}
	
	@Override
	public void onBackPressed() {
		// Only loginstartup mode reacts to Back, and it asks before finishing. In every other mode
		// Back does nothing, because super.onBackPressed is never called.
		if("loginstartup".equals(action)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Me.getMessage(MeLogin.this, "exit.application", R.string.exit_application));
			alert.setIcon(R.drawable.icon); 
			alert.setMessage(Me.getMessage(this, "msg.want.exit", R.string.msg_want_exit));
			alert.setPositiveButton(Me.getMessage(MeLogin.this, "yes", R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					finish();
				}
			});
			alert.setNegativeButton(Me.getMessage(MeLogin.this, "no", R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			
			alert.show();
		}
	}
}
