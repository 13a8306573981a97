/*
 * Lists stored alerts in dated sections, newest first, and opens AlertDetails for a tapped alert.
 * Each onResume reloads a map from section key to alert rows. It orders the keys by each section's
 * first received time, relabels today's and yesterday's keys, and adds one MeSimpleAdapter section
 * per key to a SeparatedListAdapter. With no alerts, a single "no alerts" line is shown instead.
 * onItemClick copies the tapped row's values into extras under the names AlertDetails reads.
 */
package com.me.ui.phone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.SeparatedListAdapter;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.TransActivity;
import com.me.utils.DBUtils;
import com.me.utils.MeSimpleAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertList extends ListActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	DBUtils dbutils = new DBUtils();
	MeApp Me = new MeApp();

	/**
	 * The keys are compared with "MMM dd" strings in onResume, so only keys in that format can
	 * become Today or Yesterday.
	 */
	HashMap<String, List<Map<String, Object>>> alertDetails;
	SeparatedListAdapter adapter;
	/**
	 * alertList is reassigned for every section key, so after onResume it holds the last section
	 * built.
	 */
	List<Map<String, Object>> alertList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// The list is rebuilt here rather than in onCreate, so returning from AlertDetails or the
		// Clear action shows current data.
		super.onResume();
		alertDetails = dbutils.getAlertList();
		if (alertDetails.size() > 0) {
			adapter = new SeparatedListAdapter(this);
			// Row map keys bind in order to the view ids below: icon to icon, title to alerttile,
			// received_time to alerttime and details to alertdetails.
			String names[] = { "icon", "title", "received_time", "details" };
			String keyss[] = alertDetails.keySet().toArray(new String[0]);
			// Keys are sorted in descending date order before any relabeling. The Today and
			// Yesterday labels therefore do not affect ordering.
			// A section's first alert is its newest, so its time orders the sections.
			Arrays.sort(keyss, new Comparator<String>() {
				public int compare(String a, String b) {
					// Comparing b against a reverses the natural order; sections whose first rows
					// hold 2000 and 1000 sort as 2000 first.
					return Long.valueOf((String) alertDetails.get(b).get(0).get("received"))
							.compareTo(Long.valueOf((String) alertDetails.get(a).get(0).get("received")));
				}
			});

			DateFormat formatter = new SimpleDateFormat("MMM dd");
			Calendar calendar = Calendar.getInstance();
			String toDay = formatter.format(calendar.getTime());
			// Subtracting a day also crosses month and year boundaries, so on Mar 01 yesterday
			// formats as Feb 28 or Feb 29.
			calendar.add(Calendar.DATE, -1);
			String yesterDay = formatter.format(calendar.getTime());
			for (String key : keyss) {
				alertList = alertDetails.get(key);
				if (toDay.equals(key)) {
					key = Me.getMessage("today", R.string.Today);
				}
				if (yesterDay.equals(key)) {
					key = Me.getMessage("yesterday", R.string.Yesterday);
				}
				// The section header is the key after any Today/Yesterday relabeling; each
				// section's rows use the list_alerts layout.
				adapter.addSection(key,
						new MeSimpleAdapter(this, alertList, R.layout.list_alerts, names, new int[] { R.id.icon,
								R.id.alerttile, R.id.alerttime, R.id.alertdetails }));
			}
			setListAdapter(adapter);
			listView = getListView();
			// listView and the click listener are set only when alerts exist, so the "no alerts"
			// line opens nothing.
			listView.setOnItemClickListener(this);
			listView.setTextFilterEnabled(false);
		} else {
			// The fallback list holds one item, the localized "No" and "Alerts" words joined by a
			// space.
			ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(AlertList.this, R.layout.list_simple,
					new String[] { Me.getMessage("no", R.string.no) + " "
							+ Me.getMessage("alerts", R.string.Alerts) });
			setListAdapter(arryAdapter);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 means sync normally and contact in demo mode; onOptionsItemSelected checks
		// isDemo again to tell the two apart.
		if (!Me.isDemo()) {
			menu.add(0, 1, 1, Me.getMessage("sync", R.string.sync)).setIcon(R.drawable.sync);
		} else {
			menu.add(0, 1, 1, Me.getMessage("contact.me", R.string.contact_me)).setIcon(R.drawable.information_unselected);
		}

		menu.add(0, 2, 2, Me.getMessage("clear", R.string.Clear)).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 3, 3, Me.getMessage("app.settings", R.string.Setting)).setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// The start and stop calls wrap both branches. The stop runs once startActivity has
			// returned, not when the launched screen finishes.
			CommonInstance.commonthreads.startSyncNotification(this);
			if (!Me.isDemo()) {
				try {
					// Any exception from getting or interrupting the polling thread is ignored, so
					// the handler still goes on to open the sync screen.
					CommonInstance.commonthreads.getPollingthread().interrupt();

				} catch (Exception e) {

				}
				// TransActivity opens only when the cad_menuitems table exists; otherwise the sync
				// choice launches nothing.
				if (dbutils.isTableExist("cad_menuitems")) {
					Intent iSettings = new Intent(this, TransActivity.class);
					iSettings.putExtra("isfromalertscreen", true);
					iSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iSettings);
				}
			} else {
				Intent iContact = new Intent();
				iContact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				iContact.setComponent(new ComponentName("com.velbenia.oraclecrmod", "com.me.ui.common.MeRegistration"));
				startActivity(iContact);
			}
			CommonInstance.commonthreads.stopSyncNotification(this);
		} else if (item.getItemId() == 2) {

			// Every stored alert is deleted. Then TransActivity is opened with the same extra and
			// CLEAR_TOP flag as the sync path.
			dbutils.execute("delete from me_alertdata");
			Intent iSettings = new Intent(this, TransActivity.class);
			iSettings.putExtra("isfromalertscreen", true);
			iSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iSettings);

		} else if (item.getItemId() == 3) {
			Intent iSettings = new Intent(this, MeOptions.class);
			// Settings open with request code 1013; this class defines no onActivityResult, so the
			// result goes unhandled here.
			startActivityForResult(iSettings, 1013);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so Back only closes the screen through the Yes
		// button of this dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(AlertList.this);
		alert.setTitle(Me.getMessage("exit.application", R.string.exit_application));
		alert.setIcon(R.drawable.icon);
		alert.setMessage(Me.getMessage("msg.want.exit", R.string.msg_want_exit));
		alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				AlertList.this.finish();
			}
		});
		alert.setNegativeButton(Me.getMessage("no", R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		if (Me.isDemo()) {
			// When updateDemoClickCount reports that it prompted the user, the tap is consumed and
			// no details screen opens.
			boolean isPrompted = ((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return;
			}
		}
		
		// Values are read by key from the tapped row; module_id is sent as "moduleid", the name
		// AlertDetails reads.
		HashMap<String, ?> listMap = (HashMap<String, ?>) listView.getItemAtPosition(position);
		Intent iLogin = new Intent(this, AlertDetails.class);
		iLogin.putExtra("alert_type", (String) listMap.get("alert_type"));
		iLogin.putExtra("received", (String) listMap.get("received"));
		iLogin.putExtra("details", (String) listMap.get("details"));
		iLogin.putExtra("message", (String) listMap.get("message"));
		iLogin.putExtra("status", (String) listMap.get("status"));
		iLogin.putExtra("process", (String) listMap.get("process"));
		iLogin.putExtra("moduleid", (String) listMap.get("module_id"));
		iLogin.putExtra("uid", (String) listMap.get("uid"));
		iLogin.putExtra("edited_fields", (String) listMap.get("edited_fields"));
		startActivity(iLogin);
	}
}
