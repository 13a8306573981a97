package com.me.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;

public class MeAppInfo extends Activity{
	
	MeApp Me = new MeApp();
	
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
	       
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.app_info);
	        
	        TextView txtEmailDomain = (TextView) findViewById(R.id.emaildomain);
	        TextView txtCopyright = (TextView) findViewById(R.id.copyright);
			TextView txtServerUrl = (TextView) findViewById(R.id.meurl);
			TextView txtAppVersion = (TextView) findViewById(R.id.version);
			TextView txtCadVersion = (TextView) findViewById(R.id.cadversion);
									
			SharedPreferences _actPref = getSharedPreferences("activation_email", Context.MODE_PRIVATE);
			String eemail = _actPref.getString("email", null);
			
			if(!Me.isDemo()) {
				String emailDomain = eemail.split("@")[1]; 
				txtEmailDomain.setText(Me.getMessage("activation.dmain",R.string.activation_domain) + " @" + emailDomain);
			}
			else{
				txtEmailDomain.setText("");
			}
			
			String app_ver = "";
	        String vername,cadVer,langKey;
	        int vercode;
	        
			try {
		 		
	   		    vername = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
	   		    vercode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;
	   		    // For example, versionName "2.1" and versionCode 14 give "2.1 (14)", shown as
	   		    // "Build v2.1 (14)". If the package lookup throws, app_ver stays empty and the
	   		    // label reads just "Build v".
	   		    app_ver = vername + " (" + vercode + ")";
			 	}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			
			SharedPreferences _syskeyPref = getSharedPreferences("system_keys", Context.MODE_PRIVATE);
			cadVer = _syskeyPref.getString("CadVersion", null);
			langKey = _syskeyPref.getString("LanguageKey", null);
			
			txtCopyright.setText("Copyright \ufffd 2011 - 2015  Acme Software");
			String strURL = "<a href='http://www.vendor.example/'> http://www.vendor.example/ </a>";
			txtServerUrl.setClickable(true);  
		    // The link movement method makes the anchor built by Html.fromHtml respond to taps;
		    // without it the link text would render but not open.
		    txtServerUrl.setMovementMethod(LinkMovementMethod.getInstance());  
		    txtServerUrl.setText(Html.fromHtml(strURL));
			
			txtAppVersion.setText("Build v" + app_ver);
			
			// Both keys must be present; if one were missing, string concatenation would print
			// "null" in its place.
			if(cadVer != null && langKey != null) {
				txtCadVersion.setText(Me.getMessage("cad.version",R.string.cad_version) + " " + cadVer+ ", " + Me.getMessage("cad.language",R.string.cad_language) + " " +langKey);
			} else {
				txtCadVersion.setVisibility(View.GONE);
			}
	    
	}
}
