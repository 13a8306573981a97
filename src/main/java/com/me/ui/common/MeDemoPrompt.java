/*
 * Shows a sized WebView popup that loads a local HTML message, picked by the "fileend" intent
 * extra and by whether the device is a tablet. The page gets two JavaScript bridges. "meandroid"
 * is backed by MeHTMLInterface. "demoprompt" lets the page close the popup, or open the tablet or
 * phone registration screen and then close. The view is sized from the display before the page
 * loads.
 */
package com.me.ui.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.utils.MeHTMLInterface;

public class MeDemoPrompt extends Activity {
	
	MeApp Me;
		
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.demo_prompt_ui);
        
        Me = new MeApp();
        
        String fileend = getIntent().getStringExtra("fileend");
        
        Display display= getWindowManager().getDefaultDisplay();     
        Point size = new Point();
        display.getSize(size);
        // Width is three quarters of the screen. Height starts at three quarters, and only tablets
        // keep that value; on a 1080x1920 screen that gives 810 by 1440.
        int width = (int) (size.x*0.75);
        int height = (int) (size.y*0.75);
        String filename;
        
        // Tablets load "tablet-<fileend>.html". Phones load "phone-<fileend>.html" with a shorter
        // height per variant: "b" 55%, "c" 58%, anything else 51%. On a 1920-pixel-high screen,
        // "b" gives 1056.
        if(Me.isTablet()) {
        	filename = "tablet-" + fileend + ".html";
        }
        else{
        	filename = "phone-" + fileend + ".html";
        	if("b".equals(fileend)) {
        		height = (int) (size.y*0.55);	
            }
        	else if("c".equals(fileend))
        	{
        		height = (int) (size.y*0.58);
        	} 
        	else
        	{
        		height = (int) (size.y*0.51);
        	}
        }
        
        WebView webViewHtml = (WebView) findViewById(R.id.promptview);
        // The view's layout params are edited directly, which works only after setContentView has
        // inflated the layout.
        webViewHtml.getLayoutParams().width = width;
        webViewHtml.getLayoutParams().height = height;
        webViewHtml.getSettings().setJavaScriptEnabled(true);
        webViewHtml.setWebChromeClient(new WebChromeClient());
        webViewHtml.addJavascriptInterface(new MeHTMLInterface(this, webViewHtml), "meandroid");
        // Only methods marked @JavascriptInterface can be called by page scripts under the name
        // "demoprompt".
        webViewHtml.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exit() {
              finish();  
            }
            
            @JavascriptInterface
            public void contact() {
              // Each branch starts registration through an explicit component with
              // FLAG_ACTIVITY_NEW_TASK. The finish call after the branch closes this prompt so it
              // is not left behind the new screen.
              if(Me.isTablet()) {
            	  Intent intent = new Intent();
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent.setComponent(new ComponentName("com.velbenia.oraclecrmod",
	                              "com.me.ui.tablet.TabMeRegistration"));
                  startActivity(intent);
              }
              else{
            	  Intent intent = new Intent();
            	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent.setComponent(new ComponentName("com.velbenia.oraclecrmod",
                              "com.me.ui.common.MeRegistration"));
                  startActivity(intent);
              }
              
              finish();
            }
          }, "demoprompt");
        
        // The page is loaded after both interfaces are added, so its scripts can find them.
        webViewHtml.loadUrl("file:///android_asset/HTMLComponents/HtmlMessages/" + filename);
		
	}

}
