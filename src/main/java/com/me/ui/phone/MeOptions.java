/*
 * Builds a two-section settings list and acts on taps, dialogs and the back key to change stored
 * options, log out or reset the app. onCreate fills optionList (checkbox rows) and optionList2
 * (action rows) from the cad_options table and shared preferences. Each row is a map whose "type"
 * code drives both onItemClick and onBackPressed. Checkbox edits are only written to the database
 * when the user presses back. Reset runs on a background task and then restarts activation, while
 * logout invalidates the stored login and opens the login screen.
 */
package com.me.ui.phone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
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
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.SettingsAdapter;
import com.me.adapter.SettingsListAdapter;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.MeActivation;
import com.me.ui.common.MeAppInfo;
import com.me.ui.common.MeRecordCount;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.NativeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MeOptions extends ListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Option type codes stored under "type" in each row map; click and back handling match rows by
	 * these numbers, not by position.
	 */
	private static int optCopyContactToAddressBook = 1;
	private static int optCopyLeadsToAddressBook = 2;
	private static int optCopyToCalendar = 3;
	private static int optHideAlertTab = 4;
	private static int optAppInfo = 5;
	private static int optRecordCount = 6;
	private static int optLogout = 7;
	private static int optResetApp = 8;
	private static int optPollingInterval = 9;
	private static int optClearandLoad = 10;
	private static int optLogging = 11;
	private static int optMailLog = 12;
	private static int optQuickStart = 13;
	private static int optNotification = 14;
	/**
	 * Holds two sections, "1" over optionList and "2" over optionList2, so changes to those lists
	 * appear after notifyDataSetChanged.
	 */
	SettingsListAdapter adapter;
	List<Map<String, ?>> optionList;
	List<Map<String, ?>> optionList2;
	/**
	 * Reused on every click to join both lists in display order, so a list position can be turned
	 * into its row map.
	 */
	List<Map<String, ?>> optionListMerged;
	DBUtils dbutils;
	MeApp Me = new MeApp();
	ListView listView;
	/**
	 * Set while building the first list; true unless cad_options holds exactly "No" for
	 * IsHideAlertScreen.
	 */
	boolean hidealert = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("app.settings", R.string.Setting));

		// Logging defaults to off when the "smLogCat" preference is absent; the value decides both
		// the logging checkbox and whether a mail-logs row exists.
		boolean logging = false;
		SharedPreferences loggingPref = MeMain.me.getSharedPreferences(
				"smLogCat", 0);
		if (loggingPref != null) {
			logging = loggingPref.getBoolean("loggingkey", false);
		}

		optionList = getOptionsList1(logging);
		adapter = new SettingsListAdapter(this);

		// The first section binds each row's "label" and boolean "checkbox" to a text view and a
		// check box.
		adapter.addSection("1", new SettingsAdapter(this, optionList,
				R.layout.list_options_phone, new String[] { "label", "checkbox" },
				new int[] { R.id.optiontext, R.id.check }));

		optionList2 = getOptionsList2(logging);

		// The second section binds "label" and a "value" text, such as the polling interval, to
		// two text views.
		adapter.addSection("2", new SettingsAdapter(this, optionList2,
				R.layout.list_simplehash, new String[] { "label", "value" },
				new int[] { R.id.simpletext, R.id.simpletext2 }));

		listView = getListView();
		setListAdapter(adapter);
		listView.setOnItemClickListener(this);
		optionListMerged = new LinkedList<Map<String, ?>>();
	}

	/**
	 * Rows come out in a fixed order: contacts, leads, calendar, hide alert, then logging when not
	 * in demo mode. changeEnableLogging relies on the logging row being last.
	 */
	private List<Map<String, ?>> getOptionsList1(boolean logging) {
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		// The leads row is offered only when the "medata_3" table exists.
		boolean isLeadExists = dbutils.isTableExist("medata_3");
		HashMap<String, String> cadOptions = dbutils.getCadOptions();

		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		Map<String, Object> optHash = new HashMap<String, Object>();

		String copy_contacts = cadOptions.get("copy_contacts");
		String copy_leads = cadOptions.get("copy_leads");
		String copy_calendar = cadOptions.get("copy_calendar");

		// A copy setting of "3" hides its row, "0" shows it unchecked, and any other value, null
		// included, shows it checked. For example, "1" gives a checked row and "3" gives no row.
		if (!"3".equals(copy_contacts)) {
			boolean z = !"0".equals(copy_contacts);
			optHash.put("label", Me.getMessage("copy.contacts.to.add.book",
					R.string.copy_contacts));
			optHash.put("checkbox", z);
			optHash.put("type", optCopyContactToAddressBook);
			details.add(optHash);
		}

		if (isLeadExists && !"3".equals(copy_leads)) {
			Map<String, Object> optHash1 = new HashMap<String, Object>();
			boolean z = !"0".equals(copy_leads);
			optHash1.put("label", Me.getMessage("coppy.eads.to.add.book",
					R.string.copy_leads));
			optHash1.put("checkbox", z);
			optHash1.put("type", optCopyLeadsToAddressBook);
			details.add(optHash1);
		}

		if (!"3".equals(copy_calendar)) {
			Map<String, Object> optHash1 = new HashMap<String, Object>();
			boolean z = !"0".equals(copy_calendar);
			optHash1.put("label", Me.getMessage("copy.calendar",
					R.string.copy_tocalendar));
			optHash1.put("checkbox", z);
			optHash1.put("type", optCopyToCalendar);
			details.add(optHash1);
		}

		Map<String, Object> optHash1 = new HashMap<String, Object>();
		// A missing IsHideAlertScreen also counts as hidden, because only "No" yields false.
		hidealert = !"No".equals(cadOptions.get("IsHideAlertScreen"));
		optHash1.put("label",
				Me.getMessage("hide.alert", R.string.hide_alert));
		optHash1.put("checkbox", hidealert);
		optHash1.put("type", optHideAlertTab);
		details.add(optHash1);

		// Demo mode has no logging row, so the first list then ends with the hide-alert row.
		if (!Me.isDemo()) {
			Map<String, Object> optHash2 = new HashMap<String, Object>();
			optHash2.put("label", Me.getMessage("enable.logging", R.string.enable_logging));
			optHash2.put("checkbox", logging);
			optHash2.put("type", optLogging);
			details.add(optHash2);
		}

		return details;
	}

	/**
	 * In non-demo mode the mail-logs row, when present, is always index 0; changeEnableLogging
	 * removes and inserts it at that index. Reset, notification, quick start and about rows are
	 * added in every mode.
	 */
	private List<Map<String, ?>> getOptionsList2(boolean logging) {
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();

		if (!Me.isDemo()) {
			if (logging) {
				Map<String, Object> optHash = new HashMap<String, Object>();
				optHash.put("label", Me.getMessage("mail.logs", R.string.mail_logs));
				optHash.put("value", "");
				optHash.put("type", optMailLog);
				details.add(optHash);
			}

			// Integer division truncates. A stored 900 shows as "15 Minutes" and 150 shows as "2
			// Minutes".
			long pollInterval = Me.getDevicePollInterval() / 60;
			Map<String, Object> optHash = new HashMap<String, Object>();
			optHash.put("label", Me.getMessage("poll.interval", R.string.poll_interval));
			optHash.put("value", pollInterval + " "
					+ Me.getMessage("minutes", R.string.minutes));
			optHash.put("type", optPollingInterval);
			details.add(optHash);

			SharedPreferences ClrandLoadPref = MeMain.me.getSharedPreferences(
					"Clear_intervel", 0);
			String ClrandLoadStr = ClrandLoadPref.getString("Intervel", "");
			// The clear-and-load row appears only while the "Intervel" preference holds a value;
			// confirming that action clears the preference, which removes the row next time.
			if (!"".equals(ClrandLoadStr)) {
				Map<String, Object> optHash2 = new HashMap<String, Object>();
				optHash2.put("label", Me.getMessage("clear.and.load", R.string.clear_and_load_now));
				optHash2.put("value", "");
				optHash2.put("type", optClearandLoad);
				details.add(optHash2);
			}

			Map<String, Object> optHash1 = new HashMap<String, Object>();
			optHash1.put("label", Me.getMessage("records.count", R.string.show_record_count));
			optHash1.put("value", "");
			optHash1.put("type", optRecordCount);
			details.add(optHash1);
			
			Map<String, Object> optHash2 = new HashMap<String, Object>();
			optHash2.put("label", Me.getMessage("logout", R.string.Logout));
			optHash2.put("value", "");
			optHash2.put("type", optLogout);
			details.add(optHash2);

			Map<String, Object> optHash12 = new HashMap<String, Object>();
		}

		Map<String, Object> optHash4 = new HashMap<String, Object>();
		optHash4.put("label", Me.getMessage("reset.app", R.string.Reset_app));
		optHash4.put("value", "");
		optHash4.put("type", optResetApp);
		details.add(optHash4);

		 Map<String, Object> optHash8 = new HashMap<String, Object>();
		 optHash8.put("label", "Notification Settings");
		 optHash8.put("value", "");
		 optHash8.put("type", optNotification);
		 details.add(optHash8);

		 Map<String, Object> optHash5 = new HashMap<String, Object>();
		optHash5.put("label", "Open the Quick Start Guide");
		optHash5.put("value", "");
		optHash5.put("type", optQuickStart);
		details.add(optHash5);

		Map<String, Object> optHash3 = new HashMap<String, Object>();
		optHash3.put("label", Me.getMessage("about", R.string.app_info));
		optHash3.put("value", "");
		optHash3.put("type", optAppInfo);
		details.add(optHash3);
		return details;
	}

	/**
	 * Looks up the tapped row by joining optionList then optionList2 and indexing with the
	 * position, then branches on its type code. Checkbox rows only toggle their view here; saving
	 * happens in onBackPressed.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		optionListMerged.clear();
		optionListMerged.addAll(optionList);
		optionListMerged.addAll(optionList2);
		HashMap<String, ?> listMap = (HashMap<String, ?>) optionListMerged
				.get(position);
		int type = ((Integer) listMap.get("type")).intValue();

		if (optAppInfo == type) {
			Intent intent = new Intent(this, MeAppInfo.class);
			startActivity(intent);
		} else if (optRecordCount == type) {
			Intent intent = new Intent(this, MeRecordCount.class);
			startActivity(intent);
		} else if (optClearandLoad == type) {
			final SharedPreferences ClrandLoadPref = MeMain.me
					.getSharedPreferences("Clear_intervel", 0);
			String ClrandLoadStr = ClrandLoadPref.getString("Intervel", "");
			if (!"".equals(ClrandLoadStr)) {
				// "Intervel" is stored as milliseconds since the epoch in string form.
				long tempLong = Long.parseLong(ClrandLoadPref.getString(
						"Intervel", ""));
				Date date = new Date(tempLong);
				String textData = new SimpleDateFormat("dd/MM/yyyy hh:mmaa")
						.format(date);

				SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
				String strDate = df2.format(date);
				Date date2 = new Date(System.currentTimeMillis());
				String strDate2 = df2.format(date2);
				// Dates are compared as dd/MM/yy text, so a timestamp from earlier on the current
				// day reads like "Today 09:30 AM" instead of the full date.
				if (strDate.equals(strDate2)) {
					SimpleDateFormat formDate = new SimpleDateFormat(
							"hh:mm aa");
					textData = "Today " + formDate.format(date);
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(getString(R.string.app_name));
				alert.setIcon(R.drawable.icon);
				alert.setMessage(Me.getMessage("msg.clr.load1", R.string.msg_clr_load1) + " " + textData
						+ ". "
						+ Me.getMessage("msg.clr.load2", R.string.msg_clr_load2) + "?");
				alert.setPositiveButton(Me.getMessage("yes", R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// After cleanAndSend the whole Clear_intervel preference file is
								// cleared and the screen closes.
								dbutils.cleanAndSend();
								SharedPreferences.Editor ClrandLoadEditor = ClrandLoadPref
										.edit();
								ClrandLoadEditor.clear();
								ClrandLoadEditor.commit();
								finish();
							}
						});
				alert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();
			}
		} else if (optLogout == type) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Me.getMessage("logout.application", R.string.logout_application));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(Me.getMessage("logout.prompt", R.string.logout_prompt));
			
			alert.setPositiveButton(
					"Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Polling is stopped before the login is invalidated so it does not
							// keep running under a logged-out session.
							CommonInstance.commonthreads.stopPollingthread();
							processLoginApplication();
						}
					});
			alert.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
		} else if (optResetApp == type) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(Me.getMessage("reset.app", R.string.Reset_app));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(Me.getMessage("reset.application.prompt", R.string.reset_application_prompt));
			
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Polling is stopped first because the reset deletes and recreates the
					// database that polling uses.
					CommonInstance.commonthreads.stopPollingthread();
					processResetApplication();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();

		} else if (optHideAlertTab == type) {
			// Toggles only the on-screen check box; onBackPressed compares it with the stored
			// "checkbox" value to decide what to save.
			View v = listView.getChildAt(position);
			CheckBox chk = (CheckBox) v.findViewById(R.id.check);
			chk.setChecked(!chk.isChecked());
		} else if (optCopyContactToAddressBook != type
				&& optCopyLeadsToAddressBook != type
				&& optCopyToCalendar != type) {
			// The logging row also reaches this branch but matches none of the cases below, so
			// tapping it does nothing here.
			if (optPollingInterval == type) {
				// The mail-log entry may precede the polling entry, so use the clicked entry itself
				final HashMap<String, ?> map = listMap;
				String value = (String) map.get("value");
				// Takes the text before "Min" as the current number, so "15 Minutes" gives "15".
				String pollint = value.substring(0, value.indexOf("Min"))
						.trim();
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				final EditText input = new EditText(this);
				input.setText(pollint);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
				input.setSingleLine(true);
				input.setSelection(input.getText().length());
				// Limits input to 8 characters; the number input type keeps it to digits.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(8);
				input.setFilters(FilterArray);
				alert.setTitle("Polling Interval");
				alert.setView(input);

				alert.setPositiveButton("Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String value = input.getText().toString()
										.trim();

								if (null != value
										&& value.trim().length() > 0) {
									// A value equal to the current one changes nothing. Otherwise
									// the row is replaced at the same index so the list order
									// stays intact.
									if (!pollint.equals(value)) {
										int pollIndex = optionList2.indexOf(map);
										optionList2.remove(pollIndex);

										Map<String, Object> optHash5 = new HashMap<String, Object>();
										optHash5.put("label",
												"Polling Interval");
										optHash5.put("value",
												value + " Minutes");
										optHash5.put("type",
												optPollingInterval);
										optionList2.add(pollIndex, optHash5);
										adapter.notifyDataSetChanged();
										if (dbutils == null) {
											dbutils = new DBUtils();
										}
										// The digits typed are placed straight into the SQL text.
										// The input type and length filter keep them numeric.
										dbutils.execute("update cad_options set DevicePollIntervel = "
												+ value);
										// The polling thread and service are restarted so the new
										// interval takes effect without restarting the app.
										CommonInstance.commonthreads
												.stopPollingthread();
										CommonInstance.commonthreads
												.stopPollingService();
										CommonInstance.commonthreads
												.startPollingService();
									}
								}
							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();
			} else if (optMailLog == type) {
				try {
					
					String packagename = "swiftmeap";
					try {
						packagename = getPackageManager().getPackageInfo(
								getPackageName(), 0).packageName;
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
					String filePath = Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ "Swift MEAP"
							+ "/"
							+ packagename
							+ "/SwiftMEAPlog.txt";
					// Writes the log buffer to the file with verbose "melog" entries, errors from
					// AndroidRuntime and SQLiteDatabase, and every other tag silenced. Then it
					// offers the file through a send chooser.
					String[] baseCommand = { "logcat", "-f", filePath, "-v",
							"time", "melog:V", "AndroidRuntime:E",
							"SQLiteDatabase:E", "*:S" };
					// exec starts logcat and returns without waiting for it to finish.
					Runtime.getRuntime().exec(baseCommand);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							"Swift MEAP Logs");
					emailIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(filePath)));
					startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			} else if (optQuickStart == type) {
				Me.openQuickStart(this);
			} else if (optNotification == type) {
				Intent intent = new Intent(this, MeNotificationPref.class);
				startActivity(intent);
			}
		} else {
			// Reached for the three copy rows; toggles the view the same way as the hide-alert
			// row.
			View v = listView.getChildAt(position);
			CheckBox chk = (CheckBox) v.findViewById(R.id.check);
			chk.setChecked(!chk.isChecked());
		}
	}

	/**
	 * Setting isvalid to '-1' in me_login marks the stored login as no longer valid. The login
	 * screen then opens in "loginonly" mode and this screen finishes.
	 */
	private void processLoginApplication() {
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		dbutils.execute("update me_login set isvalid = '-1'");
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setComponent(new ComponentName("com.velbenia.oraclecrmod", "com.me.ui.common.MeLogin"));
		intent.putExtra("action", "loginonly");
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * From API 11 the default execute runs tasks one at a time on a shared serial executor. The
	 * thread pool lets the reset start without waiting behind other tasks.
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
	 * The dialog is created in onPreExecute, so onPostExecute depends on onPreExecute having run
	 * first.
	 */
	private class backgroundResetApp extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;
		Context context = MeMain.me;

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK. The pair
			// starts activation on a fresh task with earlier screens removed.
			Intent intentact = new Intent(context, MeActivation.class);
			intentact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentact);
			MeOptions.this.finish();
		}

		/**
		 * The progress dialog cannot be cancelled, so the user cannot leave while the database and
		 * preferences are being wiped.
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MeOptions.this);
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

	// Saves changed checkbox options before leaving the screen.
	public void onBackPressed() {
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		boolean isBack = true;
		// Indexes list rows and on-screen children together, so each optionList entry is matched
		// with the child view at the same position.
		for (int i = 0; i < optionList.size(); i++) {
			CheckBox chk = (CheckBox) listView.getChildAt(i).findViewById(
					R.id.check);
			boolean checked = chk.isChecked();
			@SuppressWarnings("unchecked")
			HashMap<String, ?> hash = (HashMap<String, ?>) optionList.get(i);
			int type = (Integer) hash.get("type");
			// Only options whose box differs from the value loaded in onCreate are written. The
			// logging row has no branch here and is never saved by this loop.
			boolean prevSelected = ((Boolean) hash.get("checkbox")).booleanValue();
			if (prevSelected != checked) {
				if (type == optCopyContactToAddressBook) {
					String status = "0";
					if (checked) {
						status = "1";
					}
					updateStatus("copy_contacts", status);
				}
				if (type == optCopyLeadsToAddressBook) {
					String status = "0";
					if (checked) {
						status = "1";
					}
					updateStatus("copy_leads", status);
				}
				if (type == optCopyToCalendar) {
					String status = "0";
					if (checked)
						status = "1";
					updateStatus("copy_calendar", status);
				}
				// Hide alert is stored as "Yes"/"No", unlike the copy options, which use "1"/"0".
				// The sync-log status is set to 2 when hidden and 1 when shown.
				if (type == optHideAlertTab) {
					String status = "No";
					if (checked)
						status = "Yes";
					updateStatus("IsHideAlertScreen", status);


					if(checked){
	                    CommonInstance.commonthreads.setStatusOfSyncLog(2);
					}else{
	                    CommonInstance.commonthreads.setStatusOfSyncLog(1);
					}
				}

			}

		}

		if (isBack) {
			super.onBackPressed();
		}

	}

	/**
	 * Stores the logging flag, clears the log buffer, deletes the log file if present, then leaves
	 * the screen as back would.
	 */
	private void disableLog(boolean _logging) {
		SharedPreferences logPrefs = MeMain.me.getSharedPreferences("smLogCat",
				0);
		SharedPreferences.Editor prefsEditor = logPrefs.edit();
		// Store values between app States
		prefsEditor.putBoolean("loggingkey", _logging);
		prefsEditor.commit();
		try {

			Runtime.getRuntime().exec("logcat -c");
			String packagename = "swiftmeap";
			try {
				packagename = getPackageManager().getPackageInfo(
						getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Falls back to "swiftmeap" as the folder name when the package lookup fails.
			File file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ "Swift MEAP"
					+ "/"
					+ packagename
					+ "/SwiftMEAPlog.txt");
			if (file.exists()) {
				file.delete();
			}
		} catch (IOException e) {
		}
		super.onBackPressed();
	}

	/**
	 * With a null where-clause the update applies to every row of cad_options.
	 */
	private void updateStatus(String tag, String status) {
		ContentValues cv = new ContentValues();
		cv.put(tag, status);
		dbutils.update("cad_options", cv, null, null);
	}

	/**
	 * Runs on the reset task's background thread.
	 */
	public void resetApplication() {
		Context context = MeMain.me;
		// Falls back to the context from CommonInstance when MeMain.me is null.
		if (context == null) {
			context = CommonInstance.commonthreads.getAppContext();
		}
		CommonInstance.commonthreads.stopPollingService();
		if (dbutils == null) {
			dbutils = new DBUtils();
		}
		// The database is wiped and rebuilt only when the "cad_menuitems" table exists. Otherwise
		// only files, in-memory stores and preferences are cleared.
		if (dbutils.isTableExist("cad_menuitems")) {
			(new NativeUtils()).removeAllContactsFromNative();
			(new NativeUtils()).removeAllCalendarEventsFromNative();
			context.deleteDatabase("MobileEdge.sqlite");
			
			DataBaseHelper myDbHelper = new DataBaseHelper(context);
			try {
				myDbHelper.createDataBase();
			} catch (IOException e) {
				// A failure to recreate the database is rethrown as an Error, which ends the
				// background task.
				throw new Error("Unable to create database");
			} finally {
				myDbHelper.close();
			}
		}
		// Then the in-memory module, keyword and field stores held by the application object are
		// emptied so no data from the old database remains.
		Me.clearAttachmentsAndLog();
		Me.clearFileDirectory(context);
		
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleDescription(null);
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setKeyWordStore(null);
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setHeadingFieldStore(null);
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(null);
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldId(null);
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setCopyFieldStore(null);
		((MobileEdgeApp)MeMain.me.getApplicationContext()).clearMeModuleRecordStore();
		

		// The "system_keys" and "lStringPref" files are cleared entirely, while "userdet" keeps
		// its other keys and only the password is emptied.
		SharedPreferences system_keys = MeMain.me.getSharedPreferences(
				"system_keys", 0);
		SharedPreferences.Editor prefsEditor = system_keys.edit();
		prefsEditor.clear();
		prefsEditor.commit();

		SharedPreferences lStringPrefs = context.getSharedPreferences(
				"lStringPref", 0);
		SharedPreferences.Editor prefsEditor1 = lStringPrefs.edit();
		prefsEditor1.clear();
		prefsEditor1.commit();
		
		SharedPreferences userdetpref = context.getSharedPreferences(
				"userdet", 0);
		SharedPreferences.Editor prefsEditor3 = userdetpref.edit();
		prefsEditor3.putString("pwd", "");
		prefsEditor3.commit();
		
		SharedPreferences loggingPref = MeMain.me.getSharedPreferences(
				"smLogCat", 0);
		SharedPreferences.Editor prefsEditor2 = loggingPref.edit();
		// Logging is switched off so the next settings screen shows it unchecked with no mail-logs
		// row.
		prefsEditor2.putBoolean("loggingkey", false);
		prefsEditor2.commit();
	}

	/**
	 * Updates the logging option. Turning it off asks for confirmation only when logging is stored
	 * as on. Turning it on updates the lists only when logging is stored as off, and then always
	 * stores true.
	 */
	public void changeEnableLogging(final boolean _logging) {

		if (!_logging) {
			boolean logging = false;
			SharedPreferences loggingPref = MeMain.me.getSharedPreferences(
					"smLogCat", 0);
			if (loggingPref != null) {
				logging = loggingPref.getBoolean("loggingkey", false);
			}

			if (logging) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(Me.getMessage("logging", R.string.logging));
				alert.setIcon(R.drawable.icon);
				alert.setMessage(Me.getMessage("prompt.logging", R.string.prompt_logging));
				alert.setPositiveButton(
						Me.getMessage("yes", R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								SharedPreferences logPrefs = MeMain.me
										.getSharedPreferences("smLogCat", 0);
								SharedPreferences.Editor prefsEditor = logPrefs
										.edit();
								// Store values between app States
								prefsEditor.putBoolean("loggingkey", _logging);
								prefsEditor.commit();
								try {

									Runtime.getRuntime().exec("logcat -c");
									String packagename = "swiftmeap";
									try {
										packagename = getPackageManager()
												.getPackageInfo(
														getPackageName(), 0).packageName;
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									File file = new File(
											Environment
													.getExternalStorageDirectory()
													.toString()
													+ "/"
													+ "Swift MEAP"
													+ "/"
													+ packagename
													+ "/SwiftMEAPlog.txt");
									if (file.exists()) {
										file.delete();
									}
								} catch (IOException e) {
								}
								if (!Me.isDemo()) {
									// Drops the mail-logs row at index 0 of optionList2 and
									// replaces the last optionList row, the logging row, with an
									// unchecked copy.
									int indexLogCheck = optionList.size() - 1;
									optionList2.remove(0);
									optionList.remove(indexLogCheck);
									Map<String, Object> optHash2 = new HashMap<String, Object>();
									optHash2.put("label",
											Me.getMessage("enable.logging", R.string.enable_logging));
									optHash2.put("checkbox", false);
									optHash2.put("type", optLogging);
									optionList.add(indexLogCheck, optHash2);
									runOnUiThread(new Runnable() {
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}
								dialog.cancel();
							}
						});
				alert.setNegativeButton(Me.getMessage("no", R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Declining only refreshes the list, so the rows are redrawn from
								// their unchanged maps.
								runOnUiThread(new Runnable() {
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
			boolean logging = true;
			SharedPreferences loggingPref = MeMain.me.getSharedPreferences(
					"smLogCat", 0);
			if (loggingPref != null) {
				// A missing preference counts as off, as the checkbox shows it, so the rows are
				// added.
				logging = loggingPref.getBoolean("loggingkey", false);
			}

			if (!logging) {
				if (!Me.isDemo()) {
					Map<String, Object> optHash3 = new HashMap<String, Object>();
					optHash3.put("label", Me.getMessage("mail.logs", R.string.mail_logs));
					optHash3.put("value", "");
					optHash3.put("type", optMailLog);
					optionList2.add(0, optHash3);
					// Replaces the logging row in place with a checked copy, keeping its last
					// position, after inserting mail logs at the top of the second section.
					int indexLogCheck = optionList.size() - 1;
					optionList.remove(indexLogCheck);
					Map<String, Object> optHash2 = new HashMap<String, Object>();
					optHash2.put("label",
							Me.getMessage("enable.logging", R.string.enable_logging));
					optHash2.put("checkbox", true);
					optHash2.put("type", optLogging);
					optionList.add(indexLogCheck, optHash2);
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}

				try {
					Runtime.getRuntime().exec("logcat -c");
				} catch (IOException e1) {
				}

			}

			// The flag is stored even when it already matched, so the preference always ends up
			// holding the requested state.
			SharedPreferences logPrefs = MeMain.me.getSharedPreferences(
					"smLogCat", 0);
			SharedPreferences.Editor prefsEditor = logPrefs.edit();
			// Store values between app States
			prefsEditor.putBoolean("loggingkey", _logging);
			prefsEditor.commit();

		}
	}
}
