/*
 * Shows an advanced settings list in two adapter sections: a logging checkbox first, then rows to
 * mail logs, reset the app, query the database and show app info. Each row is a map whose "type"
 * code routes taps in onListItemClick, which indexes the two option lists joined in order. Logging
 * state lives in the "smLogCat" preferences under "loggingkey"; changeEnableLogging rewrites it
 * and edits both lists in place, adding or removing the mail-logs row, then refreshes the adapter.
 * Reset runs on an AsyncTask behind a progress dialog, wipes data, cached metadata and
 * preferences, then reopens the launch screen.
 */
package com.me.ui.tablet.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.SettingsAdapter;
import com.me.adapter.SettingsListAdapter;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.LaunchScreen;
import com.me.ui.tablet.TabDbQuery;
import com.me.ui.tablet.TabMeAppInfo;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.NativeUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MePreferenceAdvanced extends ListFragment {
	

	/**
	 * Distinct codes stored under each row's "type" key; onListItemClick compares against them, so
	 * every row map must carry one of these as an Integer.
	 */
	private static int optLogging = 11;
	private static int optMailLog = 12;
	private static int optResetApp = 8;
	private static int optAppInfo = 9;
	private static int optQueryDB = 13;
	
	SettingsListAdapter adapter;
	Context context;
	/**
	 * Backing list of section two, mutated by changeEnableLogging; the mail-logs row, when
	 * present, is always at index 0.
	 */
	List<Map<String, ?>> optionList;
	List<Map<String, ?>> optionList2;
	MeApp Me = new MeApp();
	DBUtils dbutils;
	/**
	 * Read once in onCreate to decide the checkbox state and whether the mail-logs row exists;
	 * changeEnableLogging uses its own locals and does not update this field.
	 */
	boolean logging = false;
	/**
	 * Concatenation of optionList then optionList2, in the same order the sections are added to
	 * the adapter, so a list position can be mapped back to its row map.
	 */
	List<Map<String, ?>> optionListMerged;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context =getActivity();
		SharedPreferences loggingPref = MeMain.me.getSharedPreferences("smLogCat", 0);
		if(loggingPref!=null)
		logging = loggingPref.getBoolean("loggingkey", false);		

		// Built after logging is read, because both option lists depend on it.
		optionList = getOptionsList1();
		
		adapter = new SettingsListAdapter(context);
		//section one options
		adapter.addSection("1", new SettingsAdapter(context, optionList,
		        R.layout.list_options,
		        new String[] { "label","checkbox" },
		        new int[] { R.id.optiontext,R.id.check }));
		
		//section two options
		optionList2 = getOptionsList2();
		adapter.addSection("2", new SettingsAdapter(context, optionList2,
		        R.layout.list_simplehash,
		        new String[] { "label","value" },
		        new int[] { R.id.simpletext,R.id.simpletext2 }));
		
		
		// The merged list is filled here, but onListItemClick rebuilds it anyway since the two
		// lists may have changed in between.
		setListAdapter(adapter);
		optionListMerged = new LinkedList<Map<String, ?>>();
		optionListMerged.addAll(optionList);
		optionListMerged.addAll(optionList2);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	/*
	 * option list
	 */
	private List<Map<String, ?>> getOptionsList1(){
		
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        
        Map<String, Object> optHash;
        
        
        optHash = new HashMap<String, Object>();
       
        
        // When isDemo() is true the list stays empty, so section one has no rows and later code
        // guards its edits to index 0 with the same check.
        if (!Me.isDemo()) {
        	optHash.put("label", Me.getMessage("enable.logging",R.string.enable_logging));
        	optHash.put("checkbox",logging);
        	optHash.put("type", optLogging);
            details.add(optHash);
		}
		
		return details;
		
	
	}
	
	private List<Map<String, ?>> getOptionsList2(){
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        
        Map<String, Object> optHash;
        
        // The mail-logs row is added first and only while logging is on, which keeps it at index 0
        // for changeEnableLogging to remove.
        if (!Me.isDemo() && logging) {
        	optHash = new HashMap<String, Object>();
            
    		optHash.put("label", Me.getMessage("mail.logs",R.string.mail_logs));
    		optHash.put("value", "");
    		optHash.put("type",  optMailLog);
    		details.add(optHash); 
		}
		

        optHash = new HashMap<String, Object>();
        optHash.put("label", Me.getMessage("reset.app",R.string.Reset_app));
        optHash.put("value", "");
        
        optHash.put("type",  optResetApp);
        details.add(optHash);
		
        
        
        optHash = new HashMap<String, Object>();
        optHash.put("label", 
        		Me.getMessage("show.database",R.string.show_database));
        optHash.put("value", "");
        
        optHash.put("type",  optQueryDB);
        details.add(optHash);
        
        
        optHash = new HashMap<String, Object>();
        optHash.put("label", 
        		Me.getMessage("about",R.string.app_info));
        optHash.put("value", "");
        
        optHash.put("type",  optAppInfo);
        details.add(optHash);
       
		
        
        return details;
		
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Re-merged on every tap so inserts and removals made by changeEnableLogging are
		// reflected; for example with logging on outside demo mode, position 1 is the mail-logs
		// row and position 2 is reset.
		optionListMerged.clear();
		optionListMerged.addAll(optionList);
		optionListMerged.addAll(optionList2);
		
		// Unchecked cast; it throws if the row lacks a "type" Integer or the position falls
		// outside the merged list.
		int type = (Integer) ((HashMap<String, Object>) optionListMerged.get(position)).get("type");
		
		
		if (optAppInfo  == type) {

			Intent intent = new Intent(context,	
					TabMeAppInfo.class);
			intent.putExtra("advancedview", true);
			startActivity(intent);

		}
		
		else if (optResetApp == type) {
			

			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle(Me.getMessage("reset.app",R.string.Reset_app));
			alert.setIcon(R.drawable.icon);

			alert.setMessage(Me.getMessage("reset.application.prompt",R.string.reset_application_prompt));

			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Polling is stopped before the reset starts so it does not run against data being
				// deleted.
				CommonInstance.commonthreads.stopPollingthread();

				processResetApplication();
			}
			});

			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled
			dialog.cancel();
			}
			});

			alert.show();

		}
		
		
		else if (optMailLog == type) {
			try {
				
				String packagename = "swiftmeap";
				try {
					// Falls back to the fixed name above if the lookup fails, so the path is
					// always built.
					packagename = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				String filePath  = Environment.getExternalStorageDirectory().toString()+"/Swift MEAP/"+packagename+"/SwiftMEAPlog.txt";
		        // Starts logcat writing to the file with timestamps, keeping verbose "melog"
		        // output plus errors from AndroidRuntime and SQLiteDatabase and silencing every
		        // other tag via "*:S".
		        String[] baseCommand = {"logcat", "-f", filePath, "-v", "time", "melog:V", "AndroidRuntime:E","SQLiteDatabase:E", "*:S"}; 

				// The spawned process is not waited on; the share chooser opens while logcat may
				// still be writing the file.
				Runtime.getRuntime().exec(baseCommand);
				
	            Intent emailIntent = new Intent(Intent.ACTION_SEND);
	            emailIntent.setType("text/plain");
	 
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Swift MEAP Logs");
	            Uri myUri = Uri.fromFile(new File(filePath));
	            emailIntent.putExtra(Intent.EXTRA_STREAM, myUri);
	            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				

				
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			
		}
		
		else if (optQueryDB == type) {
			
			Intent intent = new Intent(context,	
					TabDbQuery.class);
			intent.putExtra("advancedview", true);
			startActivity(intent);
			
		}
		
		
		
	}
	
	private void processResetApplication() {
		backgroundResetApp bgrest = new backgroundResetApp();
		if (Build.VERSION.SDK_INT >= 11)
		{
			// From API 11 the task is put on the thread pool rather than the default serial
			// executor, so it is not queued behind other serial AsyncTasks.
			bgrest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else
		{
			bgrest.execute(new Void[0]);
		}
	}
	/* 
	 * resetApplication(): clears local data, stored metadata and preferences
	 */
	public void resetApplication()
	{
		// Runs from doInBackground, so it works on a background thread; the common context is the
		// fallback when the static main instance is null.
		Context context = MeMain.me;
		if(context ==null){
			context = CommonInstance.commonthreads.getAppContext();
		}
		
		//stop the polling service
		CommonInstance.commonthreads.stopPollingService();
		

		if(dbutils == null){
			dbutils = new DBUtils();
		}
		
		//remove the contacts from native
		if(dbutils.isTableExist("cad_menuitems")){
			
			
			//remove all the contacts created by us from Native phone contacts
			new NativeUtils().removeAllContactsFromNative();
			//remove all the Calendar events from Native phone Calendar
			new NativeUtils().removeAllCalendarEventsFromNative();
			
			//remove db
			context.deleteDatabase("MobileEdge.sqlite");
			
			//copy the seed db
			DataBaseHelper myDbHelper = new DataBaseHelper(context);
		
			try {
		 
				myDbHelper.createDataBase();
		 
			} catch (IOException ioe) {
		 
				// An IOException while copying becomes an unchecked Error that propagates out of
				// resetApplication and the task's doInBackground.
				throw new Error("Unable to create database");
		 
			} finally {
		 
				myDbHelper.close();
		 
			}

		}
		
		
		//clear all offline file attachments and media logs
		Me.clearAttachmentsAndLog();		
		Me.clearFileDirectory(context);
		
		//clear all stored metadata and values in application
		((MobileEdgeApp) context.getApplicationContext()).setMeModuleDescription(null);
		((MobileEdgeApp) context.getApplicationContext()).setKeyWordStore(null);
		((MobileEdgeApp) context.getApplicationContext()).setHeadingFieldStore(null);
		((MobileEdgeApp) context.getApplicationContext()).setFormFieldStoreWithFieldTag(null);
		((MobileEdgeApp) context.getApplicationContext()).setFormFieldStoreWithFieldId(null);
		((MobileEdgeApp) context.getApplicationContext()).setCopyFieldStore(null);
		((MobileEdgeApp) context.getApplicationContext()).clearMeModuleRecordStore();
		
		//clear the shared preferrences
		SharedPreferences system_keys = context.getSharedPreferences("system_keys", 0);
		SharedPreferences.Editor prefsEditor;
	
		// "system_keys" and "lStringPref" are emptied entirely, while the logging and user-detail
		// files below have only single keys rewritten.
		prefsEditor = system_keys.edit();
		prefsEditor.clear();
		prefsEditor.commit();
		
		
		SharedPreferences lStringPrefs = context.getSharedPreferences("lStringPref", 0);
		SharedPreferences.Editor prefsEditor1;
	
		prefsEditor1 = lStringPrefs.edit();
		prefsEditor1.clear();
		prefsEditor1.commit();
		
		// turn off logging
		SharedPreferences loggingPref = context.getSharedPreferences("smLogCat", 0);
		SharedPreferences.Editor prefsEditor2;
	
		prefsEditor2 = loggingPref.edit();
		prefsEditor2.putBoolean("loggingkey",false);
	    prefsEditor2.commit();
	    
	    
	    SharedPreferences userdetpref = context.getSharedPreferences("userdet", 0);
		SharedPreferences.Editor prefsEditor3;
	
		prefsEditor3 = userdetpref.edit();
		// Only the stored pwd is overwritten; other keys in "userdet" are kept.
		prefsEditor3.putString("pwd","");
	    prefsEditor3.commit();
	  

	}
	
	

	/**
	 * Non-static inner class: it uses the fragment's context field and calls resetApplication on
	 * the enclosing instance.
	 */
	private class backgroundResetApp extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The dialog is always created in onPreExecute, which runs before this method, so it
			// is not null here.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			//call launch screen
			Intent intentact = new Intent(context,
	                LaunchScreen.class);
			//clears all the activities at the top of stack
			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			//start the launch screen as a new task
			intentact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intentact);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.setTitle(Me.getMessage("reset.app",R.string.Reset_app));

			dialog.setMessage(Me.getMessage("please.wait", R.string.please_wait));

			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			resetApplication();
			return null;
		}

	}
		
	/*
	 * Enable Logging
	 */
	
	public void changeEnableLogging(final boolean _logging)
	{
		
		// Disabling only acts when the stored flag is currently true; if it is already false
		// nothing is shown or changed.
		if (_logging == false) {
			
			// Local that shadows the field; the check reads the stored preference rather than the
			// field.
			boolean logging = false;
			SharedPreferences loggingPref = MeMain.me.getSharedPreferences("smLogCat", 0);
			if(loggingPref!=null)
			logging = loggingPref.getBoolean("loggingkey", false);
			
			if (logging) {
				
				
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(Me.getMessage("logging", R.string.logging));
				alert.setIcon(R.drawable.icon);

				alert.setMessage(Me.getMessage("prompt.logging", R.string.prompt_logging));

				alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences logPrefs = MeMain.me.getSharedPreferences("smLogCat", 0);
					SharedPreferences.Editor prefsEditor = logPrefs.edit();
					prefsEditor.putBoolean("loggingkey",_logging);
					prefsEditor.commit();
					
					try {
						// Clears the logcat buffer and deletes the saved log file so nothing from
						// the logging session remains.
						Runtime.getRuntime().exec("logcat -c");
						
						
						String packagename = "swiftmeap";
						try {
							packagename = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						
						File file = new File(Environment.getExternalStorageDirectory().toString()+"/Swift MEAP/"+packagename+"/SwiftMEAPlog.txt");
						if(file.exists()){
							file.delete();
						}
									
					} catch (IOException e) {
					}
					
					if (!Me.isDemo()) {
					
				
					// Assumes logging was on, so index 0 of optionList2 is the mail-logs row; then
					// the checkbox row is replaced with an unchecked copy at index 0.
					optionList2.remove(0);
					optionList.remove(0);
					Map<String, Object> optHash = new HashMap<String, Object>();

					optHash.put("label", Me.getMessage("enable.logging", R.string.enable_logging));
					optHash.put("checkbox", false);
		        	optHash.put("type", optLogging);
		        	optionList.add(0,optHash);
					
					getActivity().runOnUiThread(new Runnable() {
				        public void run() {
				        	adapter.notifyDataSetChanged();
				        }
				    });
					
					}
					
					
					dialog.cancel();
				}
				});

				alert.setNegativeButton(Me.getMessage("no", R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled

					getActivity().runOnUiThread(new Runnable() {
				        public void run() {
				        	adapter.notifyDataSetChanged();
				        }
				    });
					dialog.cancel();
					
					
				}
				});
				
				alert.show();
				
				
				
			}
			
		} else {
			
			
			// Local that shadows the field; defaults to true, but the read below overwrites it
			// whenever the preferences object is non-null.
			boolean logging = true;
			SharedPreferences loggingPref = MeMain.me.getSharedPreferences("smLogCat", 0);
			if(loggingPref!=null)
			logging = loggingPref.getBoolean("loggingkey", false);
			
			
			
			// The mail-logs row is inserted only on a false-to-true change, which keeps it from
			// being added twice if enabling is repeated.
			if (logging == false) {
				
				if (!Me.isDemo()) {
					
				Map<String, Object> optHash = new HashMap<String, Object>();
	            
	    		optHash.put("label", Me.getMessage("mail.logs", R.string.mail_logs));
	    		optHash.put("value", "");
	    		optHash.put("type",  optMailLog);
	    		optionList2.add(0,optHash); 
				
	    		optionList.remove(0);
				Map<String, Object> optHash1 = new HashMap<String, Object>();

				optHash1.put("label", Me.getMessage("enable.logging", R.string.enable_logging));
				optHash1.put("checkbox", true);
	        	optHash1.put("type", optLogging);
	        	// The replacement checkbox row goes back to index 0 so position 0 of the merged
	        	// list is still the logging option.
	        	optionList.add(0,optHash1);
	        	
				getActivity().runOnUiThread(new Runnable() {
			        public void run() {
			        	adapter.notifyDataSetChanged();
			        }
			    });
				
				}
				
				
				try {
					Runtime.getRuntime().exec("logcat -c");
					
				} catch (IOException e) {
				}
				
			} 
		
			
			// Written on every enable call, even when the stored value was already true.
			SharedPreferences logPrefs = MeMain.me.getSharedPreferences("smLogCat", 0);
			SharedPreferences.Editor prefsEditor = logPrefs.edit();
			prefsEditor.putBoolean("loggingkey",_logging);
			prefsEditor.commit();
			
			
			
		}
	
		
		
	}
	

}
