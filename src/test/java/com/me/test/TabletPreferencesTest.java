/*
 * Walks the tablet settings screens in demo mode and with a server session, checking each choice
 * both on screen and in the app's database or shared preferences. TabletSettingsSteps.settings
 * opens a settings list (0 for options, 1 for advanced), and rows are matched by the label value
 * of their maps. Screens the app starts as activities are found by draining Robolectric's
 * started-activity queue in started(). screen() pauses the main screen and opens them, and
 * TabletRecordSteps.back closes them so the main screen resumes. clearAndLoadAnswers reads back
 * the status the app sent the server, and the session is stopped after each test that made one.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.main.MeMain;
import com.me.stubs.MeServer;
import com.me.ui.common.ClearAndLoadDialog;
import com.me.ui.common.LaunchScreen;
import com.me.ui.common.MeLogin;
import com.me.ui.tablet.TabDbQuery;
import com.me.ui.tablet.TabMeAppInfo;
import com.me.ui.tablet.TabMeNotificationPref;
import com.me.ui.tablet.TabMeRecordCount;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Tablet settings: options and their screens (notifications, record count, about), poll
 * interval, clear and load, log out, logging, the database query screen and the reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletPreferencesTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void demoOptionsSaveChoicesAndOpenNotificationSettingsAndAbout() {
		TabletMain main = TabletRecordSteps.demo();
		ListView options = TabletSettingsSteps.settings(main, 0);
		assertEquals("Settings", ((TextView) main.findViewById(R.id.actionbarTitle)).getText().toString());
		// The demo options list holds exactly these seven rows in this order.
		assertEquals(Arrays.asList("Copy contacts to the address book", "Copy leads to the address book", "Copy activities to the calendar",
				"Hide alerts", "Notification Settings", "Open the Quick Start Guide", "About"), labels(options));

		TabletSettingsSteps.check(options, "Copy contacts to the address book");
		// Checking an option writes "1" under its key in the CAD options.
		assertEquals("1", new DBUtils().getCadOptions().get("copy_contacts"));

		TabletSettingsSteps.tap(options, "Notification Settings");
		TabMeNotificationPref notifications = screen(main, TabMeNotificationPref.class);
		TableLayout table = notifications.findViewById(R.id.tblNotification);
		((CheckBox) moduleRow(table, "Account").getChildAt(1)).performClick();
		assertEquals("0", pref("1", "notifnew"));
		assertEquals("1", pref("2", "notifnew"));
		((Switch) notifications.findViewById(R.id.notifSwitch)).performClick();
		// The master switch sets module 2's notifall to 0 and disables the per-module checkboxes,
		// as Contact's row shows.
		assertEquals("0", pref("2", "notifall"));
		assertFalse(moduleRow(table, "Contact").getChildAt(1).isEnabled());
		// menu_done finishes the screen; back then hands its result to the main screen.
		PhoneSteps.menu(notifications, R.id.menu_done);
		TabletRecordSteps.back(main, notifications);

		TabletSettingsSteps.tap(options, "About");
		TabMeAppInfo about = screen(main, TabMeAppInfo.class);
		// In demo mode the about screen shows an empty email domain.
		assertEquals("", text(about, R.id.emaildomain));
		assertTrue(text(about, R.id.version).startsWith("Build v"));
	}

	@Test
	public void demoDatabaseQueryShowsTheRowsOfASelectAndTheResetGoesBackToTheLaunchScreen() {
		TabletMain main = TabletRecordSteps.demo();
		ListView advanced = TabletSettingsSteps.settings(main, 1);
		// Without a server the advanced list has no Enable Logging row.
		assertEquals(Arrays.asList("Reset Application", "Show Database", "About"), labels(advanced));

		TabletSettingsSteps.tap(advanced, "Show Database");
		TabDbQuery query = screen(main, TabDbQuery.class);
		TableLayout table = query.findViewById(R.id.tblDbQuery);
		run(query, "select ACCNAME, ACCPHONE from medata_1 order by ACCNAME");
		// Rows fill in asynchronously. Four children are the header row plus the three accounts
		// ordered by name, so Globex Ltd sits at index 2.
		AppDriver.waitFor("the query rows", 10000, () -> table.getChildCount() == 4 && table.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("ACCNAME", "ACCPHONE"), cells((TableRow) table.getChildAt(0)));
		assertEquals(Arrays.asList("Globex Ltd", "555-0101"), cells((TableRow) table.getChildAt(2)));
		// A statement that is not a select is refused: the screen reports Invalid query, and the 3
		// accounts remain.
		run(query, "delete from medata_1");
		assertEquals("Invalid query.", text(query, R.id.txtInvalid));
		assertEquals(3, ServerSession.localRecords("1"));
		PhoneSteps.menu(query, R.id.menu_cancel);
		TabletRecordSteps.back(main, query);

		TabletSettingsSteps.tap(advanced, "Reset Application");
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		Intent launch = AppDriver.nextStarted(main, 20000);
		assertEquals(LaunchScreen.class.getName(), launch.getComponent().getClassName());
		// After the confirmed reset, cad_menuitems no longer exists and the next started screen is
		// LaunchScreen.
		assertFalse(new DBUtils().isTableExist("cad_menuitems"));
	}

	@Test
	public void serverOptionsSetThePollIntervalCountRecordsClearAndLoadAndLogOut() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		session.waitForPollingToSleep();
		// the server asks for a clear and load; the user snoozes it, which offers "Clear and Load Now"
		session.server.queueClearAndLoad("5");
		TabletRecordSteps.toolbar(main, R.id.action_btn_sync);
		// The sync wakes polling, which receives the request and starts ClearAndLoadDialog; the
		// negative button finishes it.
		ClearAndLoadDialog ask = AppDriver.open(started(ClearAndLoadDialog.class));
		PhoneSteps.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ask.isFinishing());

		ListView options = TabletSettingsSteps.settings(main, 0);
		// subList(4, 8) checks only rows 4 to 7 of the server options list, leaving the rows
		// before them unchecked.
		assertEquals(Arrays.asList("Poll Interval", "Clear and Load Now", "Show Record Count", "Logout"), labels(options).subList(4, 8));
		TabletSettingsSteps.tap(options, "Poll Interval");
		AlertDialog poll = (AlertDialog) PhoneSteps.dialog();
		// first() walks the dialog's view tree depth-first to reach its only EditText.
		EditText minutes = first(poll.getWindow().getDecorView(), EditText.class);
		// The stored interval is 1 minute before the change.
		assertEquals("1", minutes.getText().toString());
		minutes.setText("5");
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		// The value is saved under DevicePollIntervel, and the row labelled Polling Interval then
		// reads 5 Minutes.
		assertEquals("5", new DBUtils().getCadOptions().get("DevicePollIntervel"));
		assertEquals("5 Minutes", ((Map<?, ?>) options.getAdapter().getItem(PhoneSteps.row(options, "label", "Polling Interval"))).get("value"));

		TabletSettingsSteps.tap(options, "Show Record Count");
		TabMeRecordCount count = screen(main, TabMeRecordCount.class);
		ListView counts = count.findViewById(R.id.recordCountListView);
		// Accounts counts 3, the accounts of the initial load.
		assertEquals("3", ((Map<?, ?>) counts.getAdapter().getItem(PhoneSteps.row(counts, "module", "Accounts"))).get("count"));
		PhoneSteps.menu(count, R.id.menu_cancel);
		TabletRecordSteps.back(main, count);

		TabletSettingsSteps.tap(options, "Clear and Load Now");
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		// Clear and load now empties the snooze interval in Clear_intervel, adds one alert of type
		// 6, and answers the server with status 0.
		assertEquals("", MeMain.me.getSharedPreferences("Clear_intervel", 0).getString("Intervel", ""));
		assertEquals(1, new DBUtils().getValues("select * from me_alertdata where alert_type=6", null).size());
		assertTrue("ClearAndLoad 0 received", clearAndLoadAnswers().contains("0"));

		TabletSettingsSteps.tap(options, "Logout");
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		// Logout sets isvalid to -1 and starts MeLogin with action loginonly.
		assertEquals("-1", new DBUtils().getValues("select isvalid from me_login", null).get(0).get("isvalid"));
		Intent login = started(MeLogin.class);
		assertEquals("loginonly", login.getStringExtra("action"));
	}

	@Test
	public void serverLoggingTurnsOnAndOffAndAboutShowsTheAccount() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		ListView advanced = TabletSettingsSteps.settings(main, 1);
		// With a server the advanced list gains Enable Logging as its first row.
		assertEquals(Arrays.asList("Enable Logging", "Reset Application", "Show Database", "About"), labels(advanced));

		TabletSettingsSteps.check(advanced, "Enable Logging");
		// The default false means only a stored true passes.
		assertTrue(MeMain.me.getSharedPreferences("smLogCat", 0).getBoolean("loggingkey", false));
		// the first time, the list keeps its rows (a flag never stored reads as on); reopened, it offers Mail Logs
		advanced = TabletSettingsSteps.settings(main, 1);
		assertEquals(Arrays.asList("Enable Logging", "Mail Logs", "Reset Application", "Show Database", "About"), labels(advanced));
		TabletSettingsSteps.check(advanced, "Enable Logging");
		// Unchecking asks for confirmation; confirming clears loggingkey, and the same list drops
		// Mail Logs at once.
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		// The default true means only a stored false passes.
		assertFalse(MeMain.me.getSharedPreferences("smLogCat", 0).getBoolean("loggingkey", true));
		assertEquals(Arrays.asList("Enable Logging", "Reset Application", "Show Database", "About"), labels(advanced));

		TabletSettingsSteps.tap(advanced, "About");
		TabMeAppInfo about = screen(main, TabMeAppInfo.class);
		TableLayout info = about.findViewById(R.id.tblAppInfo);
		assertEquals("demo@example.com", value(info, "User Email"));
		// Polling URL is the server's URL with /PullMobileEdgeData appended.
		assertEquals(session.server.getUrl() + "/PullMobileEdgeData", value(info, "Polling URL"));
		assertEquals("1", value(info, "CAD Version"));
	}

	/** The ClearAndLoad statuses the server received, in order. */
	private List<String> clearAndLoadAnswers() {
		// Only ClientResponse requests that mention ClearAndLoad are kept.
		List<String> statuses = new ArrayList<String>();
		for (MeServer.Received r : session.server.getRequests())
			if ("ClientResponse".equals(r.operation) && r.xml.contains("ClearAndLoad"))
				statuses.add(r.xml.replaceAll("(?s).*<Status>(\\d+)</Status>.*", "$1"));
		return statuses;
	}

	/** Opens the screen of that class the app has started; the main screen pauses under it. */
	private static <T extends android.app.Activity> T screen(TabletMain main, Class<T> screen) {
		Intent intent = started(screen);
		((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(main);
		return AppDriver.open(intent);
	}

	/** The screen of that class the app has started (waiting for it). */
	private static Intent started(Class<?> screen) {
		// A one-slot array, so the lambda can set the result.
		Intent[] found = new Intent[1];
		AppDriver.waitFor(screen.getSimpleName() + " started", 30000, () -> {
			// Each poll drains the queue and keeps the last intent for the class; other started
			// intents are consumed and lost to later callers.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (screen.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private static String pref(String module, String column) {
		// The column name is put into the SQL text while the module id is bound. The first row's
		// value is returned, and a module with no row throws.
		return new DBUtils().getValues("select " + column + " from me_notificationpref where module_id=?", new String[] { module }).get(0).get(column);
	}

	/**
	 * Matches a TableRow whose first child's text equals the name, skipping children that are not
	 * rows; no match throws AssertionError. value() reuses it for the about table.
	 */
	private static TableRow moduleRow(TableLayout table, String menuname) {
		for (int i = 0; i < table.getChildCount(); i++)
			if (table.getChildAt(i) instanceof TableRow && menuname.equals(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString()))
				return (TableRow) table.getChildAt(i);
		throw new AssertionError("no row " + menuname);
	}

	/** The value the app info table shows for the label. */
	private static String value(TableLayout table, String label) {
		return ((TextView) moduleRow(table, label).getChildAt(1)).getText().toString();
	}

	private static List<String> cells(TableRow row) {
		List<String> texts = new ArrayList<String>();
		// Every child must be a TextView, or the cast throws.
		for (int i = 0; i < row.getChildCount(); i++)
			texts.add(((TextView) row.getChildAt(i)).getText().toString());
		return texts;
	}

	/** Types the statement and presses Run. */
	private static void run(TabDbQuery query, String sql) {
		((EditText) query.findViewById(R.id.querytext1)).setText(sql);
		query.findViewById(R.id.run_bttn1).performClick();
		// The 300 ms idle lets the query finish before the caller checks the table.
		AppDriver.idle(300);
	}

	private static List<Object> labels(ListView list) {
		List<Object> labels = new ArrayList<Object>();
		ListAdapter rows = list.getAdapter();
		// Every row must be a Map, or the cast throws.
		for (int i = 0; i < rows.getCount(); i++)
			labels.add(((Map<?, ?>) rows.getItem(i)).get("label"));
		return labels;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first pre-order: returns v if it matches, else the first match among its descendants,
	 * or null.
	 */
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
