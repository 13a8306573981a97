/*
 * Builds the tablet settings list in two sections: checkbox options read from the stored cad
 * options, then a section of actions. onCreate builds both lists, gives each to its own
 * SettingsAdapter section, and concatenates them into optionListMerged, which onListItemClick
 * indexes by the clicked position. Each row map carries a "type" code that is compared against the
 * static option codes to pick a response: start another screen, confirm clear-and-load or logout
 * in a dialog, or edit and save the polling interval and restart polling. A single DBUtils,
 * created lazily, serves the option reads and the database writes.
 */
package com.me.ui.tablet.preferences;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.SettingsAdapter;
import com.me.adapter.SettingsListAdapter;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.ui.tablet.TabMeAppInfo;
import com.me.ui.tablet.TabMeNotificationPref;
import com.me.ui.tablet.TabMeRecordCount;
import com.me.utils.DBUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MePreferenceList extends ListFragment {

	/**
	 * Codes stored under "type" in every row map; onListItemClick compares the clicked row's code
	 * against these to choose its branch.
	 */
	private static int optCopyContactToAddressBook = 1;
	private static int optCopyLeadsToAddressBook = 2;
	private static int optCopyToCalendar = 3;
	private static int optHideAlertTab = 4;
	private static int optAppInfo = 5;
	private static int optRecordCount = 6;
	private static int optLogout = 7;
	private static int optPollingInterval = 9;
	private static int optClearandLoad = 10;
	private static int optQuickStart = 11;
	private static int optNotification = 12;
	Context context;
	MeApp Me = new MeApp();
	/**
	 * Rows of the checkbox section, keyed "label", "checkbox" and "type".
	 */
	List<Map<String, ?>> optionList;
	/**
	 * optionList followed by optionList2 in that order, so a clicked position is looked up here
	 * without knowing which section it falls in.
	 */
	List<Map<String, ?>> optionListMerged;
	/**
	 * Rows of the action section, keyed "label", "value" and "type"; in non-demo mode index 0 is
	 * the polling-interval row.
	 */
	List<Map<String, ?>> optionList2;
	/**
	 * Set while building the first section: true unless IsHideAlertScreen is exactly "No".
	 */
	boolean hidealert = false;
	DBUtils dbutils;
	SettingsListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The list must exist before the section below wraps it, and before the merged list copies
		// it.
		optionList = getOptionsList1();

		adapter = new SettingsListAdapter(context);
		// Binds each map's "label" and "checkbox" values to the optiontext and check views of
		// list_options.
		adapter.addSection("1", new SettingsAdapter(context, optionList, R.layout.list_options, new String[] { "label", "checkbox" }, new int[] { R.id.optiontext, R.id.check }));
		optionList2 = getOptionsList2();
		adapter.addSection("2", new SettingsAdapter(context, optionList2, R.layout.list_simplehash, new String[] { "label", "value" }, new int[] { R.id.simpletext, R.id.simpletext2 }));
		setListAdapter(adapter);
		// Filled only after both sections are built, so merged positions follow section order.
		optionListMerged = new LinkedList<Map<String, ?>>();
		optionListMerged.addAll(optionList);
		optionListMerged.addAll(optionList2);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every copy option follows one rule: a stored "3" leaves the row out, "0" shows it unchecked,
	 * and any other value, null included, shows it checked. For example, copy_contacts "1" gives a
	 * checked row and "0" an unchecked one. The leads row also needs the medata_3 table, and the
	 * hide-alert row is always added last.
	 */
	private List<Map<String, ?>> getOptionsList1() {

		if (dbutils == null) {
			dbutils = new DBUtils();
		}

		boolean isLeadExists = dbutils.isTableExist("medata_3");

		HashMap<String, String> cadOptions = dbutils.getCadOptions();
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		Map<String, Object> optHash = new HashMap<String, Object>();

		boolean isChecked;
		String copy_contacts = cadOptions.get("copy_contacts");
		String copy_leads = cadOptions.get("copy_leads");
		String copy_calendar = cadOptions.get("copy_calendar");

		// "3" hides the option, "0" shows it unchecked
		if (!"3".equals(copy_contacts)) {
			isChecked = true;
			if ("0".equals(copy_contacts)) {
				isChecked = false;
			}
			optHash.put("label", Me.getMessage("copy.contacts.to.add.book", R.string.copy_contacts));
			optHash.put("checkbox", isChecked);
			optHash.put("type", optCopyContactToAddressBook);
			details.add(optHash);
		}
		if (isLeadExists) {
			if (!"3".equals(copy_leads)) {
				Map<String, Object> optHash1 = new HashMap<String, Object>();
				isChecked = true;
				if ("0".equals(copy_leads)) {
					isChecked = false;
				}
				optHash1.put("label", Me.getMessage("coppy.eads.to.add.book", R.string.copy_leads));
				optHash1.put("checkbox", isChecked);
				optHash1.put("type", optCopyLeadsToAddressBook);
				details.add(optHash1);
			}
		}
		if (!"3".equals(copy_calendar)) {
			Map<String, Object> optHash1 = new HashMap<String, Object>();
			isChecked = true;
			if ("0".equals(copy_calendar)) {
				isChecked = false;
			}
			optHash1.put("label", Me.getMessage("copy.calendar", R.string.copy_tocalendar));
			optHash1.put("checkbox", isChecked);
			optHash1.put("type", optCopyToCalendar);
			details.add(optHash1);
		}
		Map<String, Object> optHash1 = new HashMap<String, Object>();
		// A missing IsHideAlertScreen value counts as checked, because only the exact string "No"
		// yields false.
		hidealert = !("No".equals(cadOptions.get("IsHideAlertScreen"))) ? true : false;
		optHash1.put("label", Me.getMessage("hide.alert", R.string.hide_alert));
		optHash1.put("checkbox", hidealert);
		optHash1.put("type", optHideAlertTab);
		details.add(optHash1);
		return details;
	}

	/**
	 * In non-demo mode this adds polling interval, clear-and-load (only when a scheduled time is
	 * stored), record count and logout. In every mode it then adds notification settings, quick
	 * start and about, so demo mode shows just those three rows.
	 */
	private List<Map<String, ?>> getOptionsList2() {
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		if (!Me.isDemo()) {
			// Integer division truncates: a stored 900 shows as 15 and 90 shows as 1.
			long pollInterval = Me.getDevicePollInterval() / 60;
			Map<String, Object> optHash = new HashMap<String, Object>();
			optHash.put("label", Me.getMessage("poll.interval", R.string.poll_interval));
			// The text becomes e.g. "15 " followed by the minutes message; the polling dialog
			// later takes the number back out of this string.
			optHash.put("value", pollInterval + " " + Me.getMessage("minutes", R.string.minutes));
			optHash.put("type", optPollingInterval);
			details.add(optHash);
			// The row appears only when the Clear_intervel preferences hold a non-empty "Intervel"
			// value.
			if (!"".equals(MeMain.me.getSharedPreferences("Clear_intervel", 0).getString("Intervel", ""))) {
				Map<String, Object> optHash1 = new HashMap<String, Object>();
				optHash1.put("label", Me.getMessage("clear.and.load", R.string.clear_and_load_now));
				optHash1.put("value", "");
				optHash1.put("type", optClearandLoad);
				details.add(optHash1);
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

			optHash2 = new HashMap<String, Object>();

		}
		Map<String, Object> optHash = new HashMap<String, Object>();

		optHash.put("label", "Notification Settings");
		optHash.put("value", "");
		optHash.put("type", optNotification);
		details.add(optHash);

		Map<String, Object> optHash1 = new HashMap<String, Object>();
		optHash1.put("label", "Open the Quick Start Guide");
		optHash1.put("value", "");
		optHash1.put("type", optQuickStart);
		details.add(optHash1);

		Map<String, Object> optHash2 = new HashMap<String, Object>();
		optHash2.put("label", Me.getMessage("about", R.string.app_info));
		optHash2.put("value", "");
		optHash2.put("type", optAppInfo);
		details.add(optHash2);
		return details;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row map is taken from the merged list at the clicked position, and its Integer
		// "type" selects the branch below.
		HashMap<String, Object> listmap = (HashMap<String, Object>) optionListMerged.get(position);
		int type = ((Integer) listmap.get("type")).intValue();
		if (optAppInfo == type) {
			Intent intent = new Intent(context, TabMeAppInfo.class);
			startActivity(intent);
		} else if (optRecordCount == type) {
			Intent intent = new Intent(context, TabMeRecordCount.class);
			startActivity(intent);
		} else if (optClearandLoad == type) {
			// The stored "Intervel" string is parsed as epoch milliseconds for the confirmation
			// text.
			final SharedPreferences ClrandLoadPref = MeMain.me.getSharedPreferences("Clear_intervel", 0);
			if (!"".equals(ClrandLoadPref.getString("Intervel", ""))) {
				String sheduledtime = ClrandLoadPref.getString("Intervel", "");
				long tempLong = Long.parseLong(sheduledtime);
				Date date = new Date(tempLong);
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mmaa");
				String textData = dateFormatter.format(date);
				// The stored day is compared with today as dd/MM/yy strings; on a match the
				// message reads e.g. "Today 03:30 PM" instead of the full date and time.
				SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
				String strDate = df2.format(date);
				Date date2 = new Date(System.currentTimeMillis());
				String strDate2 = df2.format(date2);
				if (strDate.equals(strDate2)) {
					SimpleDateFormat formDate = new SimpleDateFormat("hh:mm aa");
					textData = "Today " + formDate.format(date);
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(getString(R.string.app_name));
				alert.setIcon(R.drawable.icon);
				alert.setMessage(Me.getMessage("msg.clr.load1", R.string.msg_clr_load1) + " " + textData + ". " + Me.getMessage("msg.clr.load2", R.string.msg_clr_load2) + "?");
				alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing every Clear_intervel entry after cleanAndSend means the
						// clear-and-load row is not added the next time the second section is
						// built.
						dbutils.cleanAndSend();
						SharedPreferences.Editor ClrandLoadEditor = ClrandLoadPref.edit();
						ClrandLoadEditor.clear();
						ClrandLoadEditor.commit();
					}
				});

				alert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		} else if (optLogout == type) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(Me.getMessage("logout.application", R.string.logout_application));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(Me.getMessage("logout.prompt", R.string.logout_prompt));
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Polling is stopped before the login is marked invalid and the login screen
					// opens.
					CommonInstance.commonthreads.stopPollingthread();
					processLoginApplication();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} else if (optPollingInterval == type) {
			// Index 0 is the polling row because getOptionsList2 adds it first; this branch can
			// only be reached from that row, which exists only in non-demo mode.
			HashMap<String, ?> map = (HashMap<String, ?>) optionList2.get(0);
			final String value = (String) map.get("value");
			// Takes the text before "Min" and trims it, so "15 Minutes" gives "15", which prefills
			// the field and serves as the value to compare against.
			final String pollint = value.substring(0, value.indexOf("Min")).trim();
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			final EditText input = new EditText(this.context);
			input.setText(pollint);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			input.setSingleLine(true);
			input.setSelection(input.getText().length());
			InputFilter[] FilterArray = new InputFilter[1];
			// Caps entry at 8 characters, on top of the numeric input type set above.
			FilterArray[0] = new InputFilter.LengthFilter(8);
			input.setFilters(FilterArray);

			alert.setTitle("Polling Interval");
			alert.setView(input);
			alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString().trim();
					// Saves only a non-empty entry that differs from the current value; an
					// unchanged value leaves the row and the database as they are.
					if (value != null && value.trim().length() > 0 && !pollint.equals(value)) {
						// Replaces the row at index 0 with a new map and notifies the adapter so
						// the displayed value is refreshed.
						optionList2.remove(0);
						Map<String, Object> optHash = new HashMap<String, Object>();
						optHash.put("label", "Polling Interval");
						optHash.put("value", value + " Minutes");
						optHash.put("type", optPollingInterval);
						optionList2.add(0, optHash);
						adapter.notifyDataSetChanged();
						if (dbutils == null) {
							dbutils = new DBUtils();
						}
						dbutils.execute("update cad_options set DevicePollIntervel = " + value);
						// After the update, the polling thread and service are stopped and the
						// service is started again.
						CommonInstance.commonthreads.stopPollingthread();
						CommonInstance.commonthreads.stopPollingService();
						CommonInstance.commonthreads.startPollingService();
					}
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} else if (optQuickStart == type) {
			this.Me.openQuickStart(context);
		} else if (optNotification == type) {
			Intent intent = new Intent(context, TabMeNotificationPref.class);
			startActivity(intent);
		}

	}

	/**
	 * Sets isvalid to '-1' on the me_login rows, then starts MeLogin with FLAG_ACTIVITY_CLEAR_TOP
	 * and the extra action "loginonly".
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
		context.startActivity(intent);
	}

}
