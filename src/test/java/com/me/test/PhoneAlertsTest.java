/*
 * Exercises the phone alerts screens and the Sync menu under Robolectric. Two tests start from the
 * demo session. The sync test logs in through ServerSession, whose server object it can add
 * records to, and keeps it in the session field for the @After method to stop. The helpers insert
 * rows into me_alertdata directly and read the AlertList adapter back as strings, headers as shown
 * and alert rows by title, so the assertions can compare whole lists in order. showAlerts has to
 * untick the hide setting first, because the Alerts tab starts hidden.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.me.ui.common.MeRegistration;
import com.me.ui.phone.AlertDetails;
import com.me.ui.phone.AlertList;
import com.me.ui.phone.MeOptions;
import com.me.ui.phone.RecordDetails;
import com.me.ui.phone.RecordList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone: module tabs and exit, the hide-alerts setting, the alerts list by day, its
 * details and Clear, and Sync now fetching a server change whose alert opens the record.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		// Only the sync test sets session; the demo tests leave it null.
		if (session != null)
			session.stop();
	}

	@Test
	public void alertsTabIsHiddenTabsNameTheScreenAndBackAsksToExit() {
		EntityMain main = DemoSession.enter();
		TabWidget tabs = main.getTabHost().getTabWidget();
		// the CAD sets no IsHideAlertScreen, which hides the Alerts tab
		assertEquals(android.view.View.GONE, tabs.getChildTabViewAt(0).getVisibility());
		// Accounts is the tab that is current on entry.
		assertEquals("Accounts", main.getTabHost().getCurrentTabTag());

		RecordList contacts = PhoneSteps.tab(main, "Contacts");
		assertEquals("Contacts", main.getTitle().toString());
		// Back on a module list asks before exiting, and the positive answer finishes the list.
		contacts.onBackPressed();
		assertEquals("Do you want to exit the application?", ((TextView) PhoneSteps.dialog().findViewById(android.R.id.message)).getText().toString());
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void alertsListByDayOpensDetailsAndClears() {
		EntityMain main = DemoSession.enter();
		// an alert received two days before the demo's "Initial download completed" one
		long initload = Long.parseLong(alerts().get(0).get("received_date"));
		insertAlert("Update Account", initload - 2 * 86400000L);

		AlertList alerts = showAlerts(main, PhoneSteps.tab(main, "Accounts"));
		// Unticking Hide alerts has stored No for IsHideAlertScreen in the CAD options.
		assertEquals("No", new DBUtils().getCadOptions().get("IsHideAlertScreen"));
		ListView list = alerts.getListView();
		// Each day gets a header, formatted as day() formats it, before its alerts, with the
		// newest day first.
		assertEquals(Arrays.asList(day(initload), "Initial download completed", day(initload - 2 * 86400000L), "Update Account"), rows(list));

		// Position 1 is the first alert under the first header.
		PhoneSteps.tap(list, 1);
		AlertDetails details = AppDriver.follow(alerts);
		assertEquals("Initial download completed", text(details, R.id.txtDesc));
		// The details text lists the per-module record counts from the initial load, one module
		// per line.
		assertEquals("Accounts 3\nContacts 2\nLeads 2\nVisits 2\nSignatures 1\nCalendar 2\nAttachments 1\nTasks 2\nOrders 2", text(details, R.id.txtDet));
		assertEquals("Success", text(details, R.id.txtStatus));
		assertFalse(details.findViewById(R.id.alertViewButton).isEnabled());

		PhoneSteps.menu(alerts, 1);
		// Menu item 1 on the alert list starts MeRegistration.
		assertEquals(MeRegistration.class.getName(), AppDriver.nextStarted(alerts, 5000).getComponent().getClassName());

		// sections run from the newest day, across months
		long february = new java.util.GregorianCalendar(2031, 1, 10).getTimeInMillis();
		// GregorianCalendar months are zero-based, so 1 is February and 0 is January 2031. The
		// assertion expects both to come before the demo's alerts.
		long january = new java.util.GregorianCalendar(2031, 0, 20).getTimeInMillis();
		insertAlert("Update Account", january);
		insertAlert("Update Account", february);
		// The list is only rebuilt on resume, so the test resumes it after changing the table.
		PhoneSteps.resume(alerts);
		assertEquals(Arrays.asList(day(february), "Update Account", day(january), "Update Account", day(initload)), rows(list).subList(0, 5));

		// Menu item 2 is Clear. It empties me_alertdata, and after a resume the list shows a
		// single No Alerts row.
		PhoneSteps.menu(alerts, 2);
		assertTrue(alerts().isEmpty());
		PhoneSteps.resume(alerts);
		assertEquals(Arrays.asList("No Alerts"), rows(list));
	}

	@Test
	public void syncNowFetchesTheServersNewRecordWhoseAlertOpensIt() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		// Polling is let go idle before the server gains a record, so the record only arrives
		// through the sync started below.
		session.waitForPollingToSleep();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("ACCNAME", "Wayne Enterprises");
		// addRecord returns the server's uid for the record, which later finds the record's alert
		// row.
		String id = session.server.addRecord("1", fields);

		// Menu item 5 on a module list is Sync now.
		PhoneSteps.menu(accounts, 5);
		// the sync notification's intent names no screen, so it is made immutable: no other app may fill one in
		assertNotNull(PendingIntent.getActivity(main, 0, new Intent(), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
		// The demo holds three accounts, so a fourth local row means the new record arrived.
		AppDriver.waitFor("the new record", 20000, () -> ServerSession.localRecords("1") == 4);

		AlertList alerts = showAlerts(main, accounts);
		ListView list = alerts.getListView();
		// The alert is found by uid rather than by position, since other alerts share the list.
		PhoneSteps.tap(list, PhoneSteps.row(list, "uid", id));
		AlertDetails details = AppDriver.follow(alerts);
		assertEquals("New in CRM: Account", text(details, R.id.txtDesc));
		details.findViewById(R.id.alertViewButton).performClick();
		RecordDetails record = AppDriver.follow(details);
		assertEquals("Wayne Enterprises ", record.getTitle().toString());
	}

	/** Settings (the list's menu 6): untick "Hide alerts", Back; the main screen resumes and its Alerts tab is opened. */
	static AlertList showAlerts(EntityMain main, RecordList list) {
		PhoneSteps.menu(list, 6);
		MeOptions options = AppDriver.follow(list);
		ListView rows = options.getListView();
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Hide alerts"));
		options.onBackPressed();
		PhoneSteps.returnTo(list, options);
		// The main screen is resumed by hand so it rereads the setting and shows the Alerts tab
		// again.
		PhoneSteps.resume(main);
		assertEquals(android.view.View.VISIBLE, main.getTabHost().getTabWidget().getChildTabViewAt(0).getVisibility());
		main.getTabHost().setCurrentTab(0);
		// The tab's list view belongs to the AlertList activity, so its context is that activity.
		AlertList alerts = (AlertList) main.getTabHost().getCurrentView().findViewById(android.R.id.list).getContext();
		// Android resumes a tab's activity each time its tab is selected; RealTabs starts it only once.
		PhoneSteps.resume(alerts);
		return alerts;
	}

	static void insertAlert(String title, long received) {
		ContentValues alert = new ContentValues();
		// Each inserted alert refers to ACC-1 in module 1 with alert type 3. received_date is
		// stored as the decimal text of the epoch millis.
		alert.put("uid", "ACC-1");
		alert.put("alert_type", 3);
		alert.put("module_id", 1);
		alert.put("title", title);
		alert.put("received_date", String.valueOf(received));
		alert.put("details", "Acme Corp");
		alert.put("status", "Success");
		alert.put("message", "");
		new DBUtils().insert("me_alertdata", new ArrayList<ContentValues>(Arrays.asList(alert)));
	}

	static List<HashMap<String, String>> alerts() {
		return new DBUtils().getValues("select * from me_alertdata order by received_date desc", null);
	}

	static String day(long millis) {
		// Formats a day as the section headers do; for 10 February 2031 an English locale gives
		// Feb 10.
		return new java.text.SimpleDateFormat("MMM dd").format(new java.util.Date(millis));
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Section headers as they are, alert rows by title. */
	static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i) instanceof Map ? (String) ((Map<?, ?>) adapter.getItem(i)).get("title") : String.valueOf(adapter.getItem(i)));
		return rows;
	}
}
