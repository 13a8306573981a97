/*
 * Builds a tablet settings screen in code and saves it only when the user leaves.
 * createPreferenceHierarchy reads copy, hide-alert and poll options from the cad_options table
 * through DBUtils, plus flags from shared preferences, and seeds non-persistent widgets with them.
 * updatePreferences runs from the "done" menu item or the back key: it reads the widgets back by
 * key, writes them in one update to cad_options, and handles the logging flag before finishing.
 * Logout and reset entries confirm in a dialog and stop the polling thread first. The fields
 * isLeadExists, isCalendarExists and hidealert are set while building and read again when saving.
 */
package com.me.ui.tablet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.LaunchScreen;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.EditTextPreferenceWithValue;
import com.me.utils.NativeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Settings activity whose widget state lives only in memory until updatePreferences copies it to
 * the database.
 */
public class TabMePreferences extends PreferenceActivity {

	/**
	 * Source of the display text (getMessage takes a key and a string resource), the poll interval
	 * and the demo flag.
	 */
	MeApp Me = new MeApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so that it applies when the window is created.
		setTheme(R.style.Theme_CustomeSettingsTablet);

		super.onCreate(savedInstanceState);
		this.setTitle(Me.getMessage("app.settings", R.string.Setting));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The whole hierarchy is built in code rather than inflated from XML, so keys and defaults
		// depend on database state at this moment.
		PreferenceScreen prs = createPreferenceHierarchy();

		setPreferenceScreen(prs);

	}

	/**
	 * Only delegates; nothing is saved here, because saving happens in updatePreferences.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds the category tree. The keys set here are the exact keys updatePreferences passes to
	 * findPreference, so a renamed key must be renamed in both places.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// The same lazily created DBUtils is used later by updatePreferences, which has no null
		// check of its own and relies on this method having run first.
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		// Root
		isLeadExists = dbutils.isTableExist("medata_3");
		isCalendarExists = dbutils.isTableExist("medata_6");
		HashMap<String, String> cadOptions = dbutils.getCadOptions();
		// Any value other than "0" counts as enabled, including a missing key: get returns null,
		// "0".equals(null) is false, so the result is true.
		boolean copyContactToAddr = "0".equals(cadOptions.get("copy_contacts")) ? false : true;
		boolean copyCopyToCal = "0".equals(cadOptions.get("copy_calendar")) ? false : true;
		// Long-truncating division by 60, for example 330 gives 5; the edit box below shows this
		// reduced number.
		long pollInterval = Me.getDevicePollInterval() / 60;

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Inline preferences
		PreferenceCategory copyPreferences = new PreferenceCategory(this);
		copyPreferences.setTitle(Me.getMessage("copy", R.string.copy) + " " + Me.getMessage("app.settings", R.string.Setting));
		root.addPreference(copyPreferences);
		// Switches on API 14 and above, checkboxes below, with identical keys; updatePreferences
		// branches on the same SDK test so that its casts match the class created here.
		if (Build.VERSION.SDK_INT >= 14) {
			SwitchPreference copyContacts = new SwitchPreference(this);
			copyContacts.setKey("CopyContactsToAddrBook");
			copyContacts.setTitle(dbutils.getModuleName("2"));
			copyContacts.setSummary(Me.getMessage("copy.contacts.to.add.book", R.string.copy_contacts));
			// Not persisted, so the default value only seeds the widget, and a toggle is lost
			// unless updatePreferences writes it to cad_options.
			copyContacts.setPersistent(false);
			copyContacts.setDefaultValue(copyContactToAddr);
			copyPreferences.addPreference(copyContacts);

			if (isLeadExists) {
				// copy_leads is read only when the lead table exists, with the same rule that only
				// "0" means off.
				boolean copyLeadsToAddr = "0".equals(cadOptions.get("copy_leads")) ? false : true;
				SwitchPreference copyLeads = new SwitchPreference(this);
				copyLeads.setKey("CopyLeadsToAddrBook");
				copyLeads.setTitle(dbutils.getModuleName("3"));
				copyLeads.setSummary(Me.getMessage("coppy.eads.to.add.book", R.string.copy_leads));
				copyLeads.setPersistent(false);
				copyLeads.setDefaultValue(copyLeadsToAddr);
				copyPreferences.addPreference(copyLeads);
			}

			if (isCalendarExists) {
				SwitchPreference copyCalendar = new SwitchPreference(this);
				copyCalendar.setKey("CopyToCalendar");
				copyCalendar.setTitle(dbutils.getModuleName("6"));
				copyCalendar.setSummary(Me.getMessage("copy.calendar", R.string.copy_tocalendar));
				copyCalendar.setPersistent(false);
				copyCalendar.setDefaultValue(copyCopyToCal);
				copyPreferences.addPreference(copyCalendar);
			}
		} else {
			CheckBoxPreference prefcopyContacts = new CheckBoxPreference(this);
			prefcopyContacts.setKey("CopyContactsToAddrBook");
			prefcopyContacts.setTitle(dbutils.getModuleName("2"));
			prefcopyContacts.setSummary(Me.getMessage("copy.contacts.to.add.book", R.string.copy_contacts));
			prefcopyContacts.setPersistent(false);
			prefcopyContacts.setDefaultValue(copyContactToAddr);
			copyPreferences.addPreference(prefcopyContacts);

			if (isLeadExists) {
				boolean copyLeadsToAddr = "0".equals(cadOptions.get("copy_leads")) ? false : true;
				CheckBoxPreference prefcopyLeads = new CheckBoxPreference(this);
				prefcopyLeads.setKey("CopyLeadsToAddrBook");
				prefcopyLeads.setTitle(dbutils.getModuleName("3"));
				prefcopyLeads.setSummary(Me.getMessage("coppy.eads.to.add.book", R.string.copy_leads));
				prefcopyLeads.setPersistent(false);
				prefcopyLeads.setDefaultValue(copyLeadsToAddr);
				copyPreferences.addPreference(prefcopyLeads);
			}

			if (isCalendarExists) {
				CheckBoxPreference prefcopyCalendar = new CheckBoxPreference(this);
				prefcopyCalendar.setKey("CopyToCalendar");
				prefcopyCalendar.setTitle(dbutils.getModuleName("6"));
				prefcopyCalendar.setSummary(Me.getMessage("copy.calendar", R.string.copy_tocalendar));
				prefcopyCalendar.setPersistent(false);
				prefcopyCalendar.setDefaultValue(copyCopyToCal);
				copyPreferences.addPreference(prefcopyCalendar);
			}
		}
		// Only the exact string "No" gives false, and a missing key gives true; the value is kept
		// to detect a change when saving.
		hidealert = "No".equals(cadOptions.get("IsHideAlertScreen")) ? false : true;
		PreferenceCategory hidePreferences = new PreferenceCategory(this);
		hidePreferences.setTitle(Me.getMessage("hide", R.string.hide) + " " + Me.getMessage("app.settings", R.string.Setting));
		root.addPreference(hidePreferences);
		CheckBoxPreference alertHidePref = new CheckBoxPreference(this);
		alertHidePref.setKey("IsHideAlertScreen");
		alertHidePref.setTitle(Me.getMessage("hide.alert", R.string.hide_alert));
		alertHidePref.setSummary(Me.getMessage("hide.alert", R.string.hide_alert));
		alertHidePref.setPersistent(false);
		alertHidePref.setDefaultValue(hidealert);
		hidePreferences.addPreference(alertHidePref);

		PreferenceCategory pollingPreferences = new PreferenceCategory(this);
		pollingPreferences.setTitle(Me.getMessage("polling", R.string.polling) + " " + Me.getMessage("app.settings", R.string.Setting));
		root.addPreference(pollingPreferences);
		// The key string is also the cad_options column name that updatePreferences writes, so the
		// two must stay spelled alike.
		EditTextPreferenceWithValue pollIntervalPref = new EditTextPreferenceWithValue(this);
		pollIntervalPref.setLayoutResource(R.layout.pref_with_value);
		String strPollinterval = Me.getMessage("poll.interval", R.string.poll_interval);
		pollIntervalPref.setDialogTitle(strPollinterval);
		pollIntervalPref.setKey("DevicePollIntervel");
		pollIntervalPref.setTitle(strPollinterval);
		pollIntervalPref.setSummary(Me.getMessage("set", R.string.set) + " " + strPollinterval);
		pollIntervalPref.setPersistent(false);
		pollIntervalPref.setDefaultValue(Long.toString(pollInterval));
		pollingPreferences.addPreference(pollIntervalPref);

		// The logging section is built only outside demo mode; updatePreferences checks the same
		// flag before touching the "logging" key.
		if (!Me.isDemo()) {
			PreferenceCategory loggingPreferences = new PreferenceCategory(this);
			loggingPreferences.setTitle(Me.getMessage("logging", R.string.logging));
			root.addPreference(loggingPreferences);
			boolean logging = false;
			// The logging state lives in the "smLogCat" preferences under "loggingkey" and
			// defaults to off.
			SharedPreferences loggingPref = MeMain.me.getSharedPreferences("smLogCat", 0);
			if (loggingPref != null) {
				logging = loggingPref.getBoolean("loggingkey", false);
			}
			// The mail-logs entry is created here but added to the category only while logging is
			// on: at build time below, or when the switch changes.
			final PreferenceScreen maillogs = getPreferenceManager().createPreferenceScreen(this);
			maillogs.setTitle(Me.getMessage("mail.logs", R.string.mail_logs));
			maillogs.setSummary(Me.getMessage("mail.logs", R.string.mail_logs));

			final TabMePreferences preferences = this;
			maillogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {

						// Fallback folder name used if the package lookup throws.
						String packagename = "swiftmeap";
						try {
							packagename = preferences.getPackageManager().getPackageInfo(preferences.getPackageName(), 0).packageName;
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
						// logcat writes to this file with time stamps, keeping melog at verbose,
						// AndroidRuntime and SQLiteDatabase at error level, and silencing every
						// other tag. exec returns once the process has started, and the mail
						// intent is built right after.
						String filePath = Environment.getExternalStorageDirectory().toString() + "/Swift MEAP/" + packagename + "/SwiftMEAPlog.txt";
						String[] baseCommand = { "logcat", "-f", filePath, "-v", "time", "melog:V", "AndroidRuntime:E", "SQLiteDatabase:E", "*:S" };
						Runtime.getRuntime().exec(baseCommand);

						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Swift MEAP Logs");
						// The log is attached as a file URI from external storage, and the chooser
						// lets the user pick the sending app.
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
						preferences.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Returning false leaves the click unconsumed so default handling still runs.
					return false;
				}
			});
			// The logging switch exists only on API 14 and above. Below that,
			// findPreference("logging") is null, so updatePreferences skips all logging handling.
			if (Build.VERSION.SDK_INT >= 14) {
				SwitchPreference enableLogging = new SwitchPreference(this);
				enableLogging.setKey("logging");
				enableLogging.setTitle(Me.getMessage("enable.logging", R.string.enable_logging));
				enableLogging.setSummary(Me.getMessage("enable.logging", R.string.enable_logging));
				enableLogging.setPersistent(false);
				enableLogging.setDefaultValue(logging);
				loggingPreferences.addPreference(enableLogging);
				enableLogging.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The switch passes a Boolean, so toString yields "true" or "false".
						// Returning true accepts the change so the widget state flips.
						String checked = newValue.toString();
						if ("true".equals(checked)) {
							loggingPreferences.addPreference(maillogs);
						} else {
							loggingPreferences.removePreference(maillogs);
						}
						return true;
					}
				});
			}
			// Shows the mail entry at once when logging was already on.
			if (logging) {
				loggingPreferences.addPreference(maillogs);
			}
		}

		PreferenceCategory otherPreferences = new PreferenceCategory(this);
		root.addPreference(otherPreferences);

		// Returns false, rejecting any change reported for the category itself.
		otherPreferences.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return false;
			}
		});

		String strRecCount = Me.getMessage("record.count", R.string.record_count);
		PreferenceScreen showrecordcount = getPreferenceManager().createPreferenceScreen(this);
		showrecordcount.setKey("record_count");
		showrecordcount.setTitle(strRecCount);
		showrecordcount.setSummary(Me.getMessage("msg.show", R.string.msg_show) + " " + strRecCount);

		// Reference to the activity for the anonymous listeners below, where this would mean the
		// listener.
		final TabMePreferences preferences = this;
		showrecordcount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preferences, TabMeRecordCount.class);
				startActivity(intent);
				return false;
			}
		});
		otherPreferences.addPreference(showrecordcount);

		// The clear-and-load entry appears only when "Intervel" in "Clear_intervel" holds a
		// non-empty value.
		SharedPreferences ClrandLoadPref = MeMain.me.getSharedPreferences("Clear_intervel", 0);

		if (!"".equals(ClrandLoadPref.getString("Intervel", ""))) {
			PreferenceScreen clearandload = getPreferenceManager().createPreferenceScreen(this);
			clearandload.setKey("clear_and_load");
			clearandload.setTitle(Me.getMessage("clear.and.load", R.string.clear_and_load_now));
			clearandload.setSummary(Me.getMessage("clear.and.load", R.string.clear_and_load_now));

			clearandload.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The preference is read again at click time, since the stored time may have
					// been cleared after the screen was built.
					SharedPreferences ClrandLoadPref = MeMain.me.getSharedPreferences("Clear_intervel", 0);
					if (!"".equals(ClrandLoadPref.getString("Intervel", ""))) {
						String sheduledtime = ClrandLoadPref.getString("Intervel", "");
						// The stored string is treated as milliseconds since the epoch; a
						// non-numeric value makes parseLong throw NumberFormatException.
						long tempLong = Long.parseLong(sheduledtime);
						Date date = new Date(tempLong);
						// The full pattern is "dd/MM/yyyy hh:mmaa". When the dd/MM/yy strings of
						// the stored time and now match, meaning the same calendar day in the
						// default time zone, the text becomes "Today" plus "hh:mm aa".
						SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mmaa");
						String textData = dateFormatter.format(date);
						SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
						String strDate = df2.format(date);
						Date date2 = new Date(System.currentTimeMillis());
						String strDate2 = df2.format(date2);
						if (strDate.equals(strDate2)) {
							SimpleDateFormat formDate = new SimpleDateFormat("hh:mm aa");
							textData = "Today " + formDate.format(date);
						}
						AlertDialog.Builder alert = new AlertDialog.Builder(preferences);
						alert.setTitle(getString(R.string.app_name));
						alert.setIcon(R.drawable.icon);
						alert.setMessage(Me.getMessage("msg.clr.load1", R.string.msg_clr_load1) + " " + textData + ". " + Me.getMessage("msg.clr.load2", R.string.msg_clr_load2) + "?");
						alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Runs the clean and send, then clears the stored time so the
								// entry no longer appears. finish() skips updatePreferences, so
								// unsaved toggles on this screen are not written.
								dbutils.cleanAndSend();
								SharedPreferences.Editor ClrandLoadEditor = ClrandLoadPref.edit();
								ClrandLoadEditor.clear();
								ClrandLoadEditor.commit();
								finish();
							}
						});
						alert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						alert.show();
					}
					return false;
				}
			});
			otherPreferences.addPreference(clearandload);
		}

		// Logout entry, which asks for confirmation before leaving.
		PreferenceScreen logoutpref = getPreferenceManager().createPreferenceScreen(this);
		showrecordcount.setKey("logout");
		logoutpref.setTitle(Me.getMessage("logout", R.string.Logout));
		logoutpref.setSummary(Me.getMessage("logout.application", R.string.logout_application));

		logoutpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder alert = new AlertDialog.Builder(preferences);
				alert.setTitle(Me.getMessage("logout.application", R.string.logout_application));
				alert.setIcon(R.drawable.icon);
				alert.setMessage(Me.getMessage("logout.prompt", R.string.logout_prompt));
				alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The polling thread is stopped before the login is invalidated.
						CommonInstance.commonthreads.stopPollingthread();
						processLoginApplication();

					}
				});
				alert.setNegativeButton(Me.getMessage("no", R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
				return false;
			}
		});
		otherPreferences.addPreference(logoutpref);

		PreferenceScreen resetpref = getPreferenceManager().createPreferenceScreen(this);
		// Reset entry: on confirmation it stops polling and hands off to the background reset
		// task.
		showrecordcount.setKey("reset_app");
		resetpref.setTitle(Me.getMessage("reset.app", R.string.Reset_app));
		resetpref.setSummary(Me.getMessage("reset.app", R.string.Reset_app));

		resetpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder alert = new AlertDialog.Builder(preferences);
				alert.setTitle(Me.getMessage("reset.app", R.string.Reset_app));
				alert.setIcon(R.drawable.icon);
				alert.setMessage(Me.getMessage("reset.application.prompt", R.string.reset_application_prompt));
				alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CommonInstance.commonthreads.stopPollingthread();
						processResetApplication();

					}
				});
				alert.setNegativeButton(Me.getMessage("no", R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
				return false;
			}
		});
		otherPreferences.addPreference(resetpref);

		// Opens the app info screen; like the record count entry, it returns false from its click
		// handler.
		PreferenceScreen appinfo = getPreferenceManager().createPreferenceScreen(this);
		showrecordcount.setKey("app_info");
		appinfo.setTitle(Me.getMessage("about", R.string.app_info));
		appinfo.setSummary(Me.getMessage("about", R.string.about));

		appinfo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preferences, TabMeAppInfo.class);
				startActivity(intent);
				return false;
			}
		});
		otherPreferences.addPreference(appinfo);

		return root;
	}

	/**
	 * Marks the login invalid and returns to the login screen. The update has no WHERE clause, so
	 * every row of me_login gets isvalid '-1'. CLEAR_TOP with NEW_TASK and the "loginonly" extra
	 * start the login activity, and this screen then finishes.
	 */
	private void processLoginApplication() {
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		dbutils.execute("update me_login set isvalid = '-1'");
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName("com.velbenia.oraclecrmod", "com.me.ui.common.MeLogin"));
		intent.putExtra("action", "loginonly");
		startActivity(intent);
		finish();
	}

	/**
	 * On API 11 and above the task goes to the thread pool so it does not queue behind other
	 * AsyncTasks on the default serial executor.
	 */
	private void processResetApplication() {
		backgroundResetApp bgrest = new backgroundResetApp();
		if (Build.VERSION.SDK_INT >= 11) {
			bgrest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			bgrest.execute();
		}
	}

	/**
	 * Shared between building and saving: the copy table flags and the hide-alert value as loaded.
	 */
	DBUtils dbutils;
	boolean hidealert, isLeadExists, isCalendarExists;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the only id onOptionsItemSelected acts on.
		menu.add(0, 0, 0, Me.getMessage("done", R.string.done));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, but only id 0 triggers the save.
		switch (item.getItemId()) {
		case 0:
			updatePreferences();
			break;
		}
		return true;
	}

	/**
	 * Writes the widget values to cad_options and decides when the activity finishes. isBack stays
	 * true unless the logging branch takes over finishing.
	 */
	private void updatePreferences() {
		ContentValues prefUpdated = new ContentValues();
		boolean isBack = true;
		// The casts must match the widget classes created under the same SDK test, or they throw
		// ClassCastException.
		if (Build.VERSION.SDK_INT >= 14) {
			Preference preff = getPreferenceScreen().findPreference("CopyContactsToAddrBook");
			String copyCont = ((SwitchPreference) preff).isChecked() ? "1" : "0";
			prefUpdated.put("copy_contacts", copyCont);
			// Looked up only when the widget was added; otherwise findPreference returns null and
			// the cast call would fail.
			if (isCalendarExists) {
				preff = getPreferenceScreen().findPreference("CopyToCalendar");
				String copyCal = ((SwitchPreference) preff).isChecked() ? "1" : "0";
				prefUpdated.put("copy_calendar", copyCal);
			}
			if (isLeadExists) {
				preff = getPreferenceScreen().findPreference("CopyLeadsToAddrBook");
				String copyLeds = ((SwitchPreference) preff).isChecked() ? "1" : "0";
				prefUpdated.put("copy_leads", copyLeds);
			}
		} else {
			Preference preff = getPreferenceScreen().findPreference("CopyContactsToAddrBook");
			String copyCont = ((CheckBoxPreference) preff).isChecked() ? "1" : "0";
			prefUpdated.put("copy_contacts", copyCont);
			if (isCalendarExists) {
				preff = getPreferenceScreen().findPreference("CopyToCalendar");
				prefUpdated.put("copy_calendar", ((CheckBoxPreference) preff).isChecked() ? "1" : "0");
			}
			if (isLeadExists) {
				preff = getPreferenceScreen().findPreference("CopyLeadsToAddrBook");
				prefUpdated.put("copy_leads", ((CheckBoxPreference) preff).isChecked() ? "1" : "0");
			}
		}
		// Written as "Yes" or "No", the form the loader parses, where only "No" means off.
		boolean _isHideAlert = ((CheckBoxPreference) getPreferenceScreen().findPreference("IsHideAlertScreen")).isChecked();
		String hideAlerts = _isHideAlert ? "Yes" : "No";

		Preference preff = getPreferenceScreen().findPreference("DevicePollIntervel");
		// The edit text is saved as typed, as a string.
		String devpoll = ((EditTextPreference) preff).getText();

		prefUpdated.put("IsHideAlertScreen", hideAlerts);
		prefUpdated.put("DevicePollIntervel", devpoll);
		try {
			// With a null where clause the update applies to all rows of cad_options. A failure is
			// only printed, and the rest of the flow continues.
			dbutils.update("cad_options", prefUpdated, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The module list fragment is updated only when the checkbox differs from the value loaded
		// at build time.
		if (hidealert != _isHideAlert) {
			setHideAlert(_isHideAlert);
		}
		// This branch takes over finishing, so isBack becomes false; when a dialog is shown the
		// activity stays open until the user answers.
		if (!Me.isDemo() && getPreferenceScreen().findPreference("logging") != null) {
			preff = getPreferenceScreen().findPreference("logging");
			boolean _logging = ((SwitchPreference) preff).isChecked();
			isBack = false;
			// Turning logging off when it was stored as on asks first. Yes stores false, clears
			// the log buffer with "logcat -c", deletes the log file and finishes. No only closes
			// the dialog, although cad_options has already been written.
			if (!_logging) {
				boolean logging = false;
				SharedPreferences loggingPref = MeMain.me.getSharedPreferences("smLogCat", 0);
				if (loggingPref != null) {
					logging = loggingPref.getBoolean("loggingkey", false);
				}
				if (logging) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(Me.getMessage("logging", R.string.logging));
					alert.setIcon(R.drawable.icon);
					alert.setMessage(Me.getMessage("prompt.logging", R.string.prompt_logging));
					alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences logPrefs = MeMain.me.getSharedPreferences("smLogCat", 0);
							SharedPreferences.Editor prefsEditor = logPrefs.edit();
							prefsEditor.putBoolean("loggingkey", _logging);
							prefsEditor.commit();
							try {
								Runtime.getRuntime().exec("logcat -c");
								String packagename = "swiftmeap";
								try {
									packagename = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}
								File file = new File(Environment.getExternalStorageDirectory().toString() + "/Swift MEAP/" + packagename + "/SwiftMEAPlog.txt");
								if (file.exists()) {
									file.delete();
								}
							} catch (IOException e) {

							}
							dialog.cancel();
							finish();
						}
					});
					alert.setNegativeButton(Me.getMessage("no", R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				} else {
					finish();

				}
			} else {
				// The default here is true, so a missing preference does not count as a switch
				// from off to on. Only a real off-to-on change clears the log buffer, so the new
				// log starts fresh.
				boolean logging = true;
				SharedPreferences loggingPref = MeMain.me.getSharedPreferences("smLogCat", 0);
				if (loggingPref != null) {
					logging = loggingPref.getBoolean("loggingkey", true);
				}
				if (!logging) {
					try {
						Runtime.getRuntime().exec("logcat -c");
					} catch (IOException e) {

					}
				}

				// The switch value is stored whether or not it changed, and then the activity
				// finishes.
				SharedPreferences.Editor prefsEditor = MeMain.me.getSharedPreferences("smLogCat", 0).edit();
				prefsEditor.putBoolean("loggingkey", _logging);
				prefsEditor.commit();
				finish();
			}
		}
		// Reached with isBack true in demo mode or when the logging switch was never created.
		if (isBack) {
			finish();
		}
	}

	/**
	 * Pushes the hide-alert state to the module list fragment of the tablet main activity. Any
	 * failure, such as a missing activity or a fragment of another type, is caught and printed.
	 */
	public void setHideAlert(boolean ishide) {
		try {
			TabModuleList alertlist = (TabModuleList) CommonInstance.commonthreads.getTabletMainActivity().getSupportFragmentManager().findFragmentById(R.id.tabModuleList);
			alertlist.setHideAlertStatus(ishide);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The default back behaviour is replaced: leaving the screen saves first, and
	 * updatePreferences decides whether and when to finish.
	 */
	@Override
	public void onBackPressed() {
		updatePreferences();
	}

	/**
	 * Runs the reset off the UI thread behind a progress dialog that cannot be cancelled. When it
	 * completes, the dialog is dismissed, LaunchScreen starts in a fresh task with NEW_TASK and
	 * CLEAR_TASK, and this activity finishes.
	 */
	private class backgroundResetApp extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		/**
		 * The context is captured when the task is constructed and is used to start LaunchScreen
		 * afterwards.
		 */
		Context context = MeMain.me;

		@Override
		protected void onPostExecute(Void result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			Intent intentact = new Intent(context, LaunchScreen.class);
			intentact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intentact);
			finish();
		}

		@Override
		protected void onPreExecute() {

			// The dialog is created on the UI thread before doInBackground runs, and onPostExecute
			// expects it to exist.
			dialog = new ProgressDialog(TabMePreferences.this);
			dialog.setTitle(Me.getMessage("reset.app", R.string.Reset_app));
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

	/**
	 * Stops the polling service. If the cad_menuitems table exists, it removes contacts and
	 * calendar events from the device, deletes MobileEdge.sqlite and recreates it through
	 * DataBaseHelper, turning an IOException into an Error. It then empties the in-memory stores
	 * on the application object and resets several preference files.
	 */
	public void resetApplication() {
		Context context = MeMain.me;
		// Falls back to the application context held by CommonInstance when MeMain.me is null; the
		// lines after the database block still call MeMain.me directly.
		if (context == null) {
			context = CommonInstance.commonthreads.getAppContext();
		}
		CommonInstance.commonthreads.stopPollingService();
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		if (dbutils.isTableExist("cad_menuitems")) {
			new NativeUtils().removeAllContactsFromNative();
			new NativeUtils().removeAllCalendarEventsFromNative();
			context.deleteDatabase("MobileEdge.sqlite");
			DataBaseHelper myDbHelper = new DataBaseHelper(context);
			try {
				myDbHelper.createDataBase();
			} catch (IOException e) {
				throw new Error("Unable to create database");
			} finally {
				myDbHelper.close();
			}
		}
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setKeyWordStore(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setHeadingFieldStore(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldId(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).clearMeModuleRecordStore();

		// system_keys and lStringPref are fully cleared. From userdet only "pwd" is blanked, so
		// the other stored user details survive the reset.
		SharedPreferences system_keys = MeMain.me.getSharedPreferences("system_keys", 0);
		SharedPreferences.Editor prefsEditor = system_keys.edit();
		prefsEditor.clear();
		prefsEditor.commit();

		SharedPreferences lStringPrefs = MeMain.me.getSharedPreferences("lStringPref", 0);
		SharedPreferences.Editor prefsEditor1 = lStringPrefs.edit();
		prefsEditor1.clear();
		prefsEditor1.commit();

		SharedPreferences userdetpref = MeMain.me.getSharedPreferences("userdet", 0);
		SharedPreferences.Editor prefsEditor2 = userdetpref.edit();
		prefsEditor2.putString("pwd", "");
		prefsEditor2.commit();
	}

}
