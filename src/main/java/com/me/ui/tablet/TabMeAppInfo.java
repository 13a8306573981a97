/*
 * Builds a landscape "about" screen from three sources: the stored activation email in the
 * "activation_email" preferences, this package's version name and code from the PackageManager,
 * and the CAD version, language key and server version in the "system_keys" preferences. By
 * default it fills the fixed summary views from the layout. When the starting intent carries
 * "advancedview" set to true, it hides those summaries and adds label/value rows to the table
 * instead, built one by one in code. The cancel menu item closes the screen with RESULT_CANCELED
 * and a REFRESH extra of false.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;

public class TabMeAppInfo extends Activity {
	
	MeApp Me = new MeApp();
	/**
	 * Set once in onCreate from the "advancedview" intent extra, and false when the extra is
	 * absent; it decides between the summary layout and the detailed table.
	 */
	boolean isAdvancedView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("about", R.string.app_info));
		setContentView(R.layout.tablet_app_info);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		Intent intent = getIntent();
		isAdvancedView = intent.getBooleanExtra("advancedview", false);

	    Display display = getWindowManager().getDefaultDisplay();
	    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearlayout);
	    // Minimum width is three quarters of the default display's pixel width, so a 1280 px wide
	    // display gives (int)(1280*0.75) = 960.
	    linearLayout.setMinimumWidth((int)(display.getWidth()*0.75));

		TextView txtEmailDomain = (TextView) findViewById(R.id.emaildomain);
		TextView txtCopyright = (TextView) findViewById(R.id.copyright);
		TextView txtServerUrl = (TextView) findViewById(R.id.meurl);
		TextView txtAppVersion = (TextView) findViewById(R.id.version);
		TextView txtCadVersion = (TextView) findViewById(R.id.cadversion);
		TableLayout tblAppInfo = (TableLayout) findViewById(R.id.tblAppInfo);

		SharedPreferences _actPref = getSharedPreferences("activation_email", Context.MODE_PRIVATE);	
		// Null when no activation email has been stored under "email".
		String eemail = _actPref.getString("email", null);
		
		if(!Me.isDemo()){
			String emailDomain = eemail.split("@")[1];
			txtEmailDomain.setText(Me.getMessage("activation.dmain", R.string.activation_domain)+" @"+emailDomain);
		}else{
			txtEmailDomain.setText("");
		}
		
		String app_ver = "";
		String vername="";
		int vercode=0;
		String packagename="";
		
		// Each of the three values asks the PackageManager again; if the package lookup fails,
		// vername stays "", vercode 0 and app_ver "", so the build line reads just "Build v".
		try {
			vername = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			vercode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			packagename = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;	
			// For example versionName "2.1" and versionCode 45 give "2.1 (45)".
			app_ver = vername+" ("+vercode+")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences _syskeyPref = getSharedPreferences("system_keys", Context.MODE_PRIVATE);	
		String cadVer = _syskeyPref.getString("CadVersion", null);
		String langKey = _syskeyPref.getString("LanguageKey", null);
		// Unlike cadVer and langKey, which default to null and gate the CAD line below, MeVersion
		// falls back to "".
		String MeVersion = _syskeyPref.getString("MeVersion", "");

		txtCopyright.setText("Copyright \ufffd 2011 - 2015  Acme Software Co.");
		String strURL = "<a href='http://www.acme-software.example/'> http://www.acme-software.example/ </a>";
		txtServerUrl.setClickable(true);
		// The movement method makes the anchor produced by Html.fromHtml react to taps; setting
		// the HTML text alone would only style it.
		txtServerUrl.setMovementMethod(LinkMovementMethod.getInstance());
		txtServerUrl.setText(Html.fromHtml(strURL));

		txtAppVersion.setText("Build v"+app_ver);

		// Both keys must be stored for the CAD line; if either is missing the view is GONE, so it
		// takes no space in the layout.
		if(cadVer!=null && langKey!=null){
			txtCadVersion.setText(Me.getMessage("cad.version", R.string.cad_version)+" "+cadVer+", "+Me.getMessage("cad.language", R.string.cad_language)+" "+langKey);
		}else{
			txtCadVersion.setVisibility(View.GONE);
		}
		
		// The advanced view hides the three summary views, including the CAD line even when it was
		// filled above, and shows the table of detailed rows.
		if(isAdvancedView){
			
			txtEmailDomain.setVisibility(View.GONE);
			txtAppVersion.setVisibility(View.GONE);
			txtCadVersion.setVisibility(View.GONE);
			
			tblAppInfo.setVisibility(View.VISIBLE);
			
			// App Name...
			TableRow tblRow = new TableRow(this);
			// Every row below repeats one pattern: 5 px top padding on the row, a label cell at
			// text size 16, and a value cell at size 16 with 15 px left padding.
			tblRow.setPadding(0, 5, 0, 0);
			
			TextView txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("App Name");

	    	tblRow.addView(txtView);

	    	// The variable is reused for the value cell; the label view already added to the row
	    	// keeps its place.
	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	txtView.setText(packagename);
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// App Version...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("Version");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	txtView.setText(vername);
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// Build Number...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("Build");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	// Concatenating with "" passes a String; passing the int to setText would look it up
	    	// as a string resource ID.
	    	txtView.setText(vercode+"");
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// User Email...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("User Email");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	// Shows the full stored email, where the summary view showed only its domain.
	    	txtView.setText(eemail);
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// Device PIN...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("Device Pin");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	txtView.setText(Me.getUniqueDeviceID());
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// Server Version...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("Server Version");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	txtView.setText(MeVersion);
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// Polling URL...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("Polling URL");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	// The polling address is the server URL with "/PullMobileEdgeData" appended.
	    	txtView.setText(Me.getServerURL()+"/PullMobileEdgeData");
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// CAD Version...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("CAD Version");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	// Unlike the summary CAD line, this row is added without checking whether cadVer or
	    	// langKey were stored.
	    	txtView.setText(cadVer);
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
			// Language Code...
			tblRow = new TableRow(this);
			tblRow.setPadding(0, 5, 0, 0);
			
			txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setText("Language");

	    	tblRow.addView(txtView);

	    	txtView = new TextView(this);
	    	txtView.setTextSize(16);
	    	txtView.setPadding(15, 0, 0, 0);
	    	txtView.setText(langKey);
	    	tblRow.addView(txtView);
	    	
			tblAppInfo.addView(tblRow);
			
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.cancel_menu, menu);
	    // Only the first item's title is replaced at runtime, so cancel_menu must keep its cancel
	    // item first.
	    menu.getItem(0).setTitle(Me.getMessage("cancel", R.string.Cancel));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        
        case R.id.menu_cancel:
            Intent resultIntent = new Intent();
            // REFRESH is false on this path because the screen changes nothing; a caller receives
            // it only if it started this screen for a result.
            resultIntent.putExtra("REFRESH", false);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            break;
        
        }
		// Returns true for every item, so items other than cancel are also reported as handled.
		return true;
	}
	
}
