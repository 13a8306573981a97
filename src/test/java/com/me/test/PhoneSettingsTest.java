/*
 * Exercises the phone Settings screen (MeOptions), reached from the Accounts tab's menu item 6.
 * Two tests run against a live test server: poll interval, record counts, clear and load, and
 * logout in one, and logging with About in the other. A demo test covers notification preferences,
 * the quick start guide and the application reset. Each step taps a settings row by its label,
 * answers the dialog or follows the screen it opens, and then checks the database, shared
 * preferences, started intents or the requests the server recorded. The helpers find started
 * activities, read settings labels and notification rows, and pull ClearAndLoad statuses out of
 * the server's request log.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.main.CommonInstance;
import com.me.main.EntityMain;
import com.me.main.MeMain;
import com.me.stubs.MeServer;
import com.me.ui.common.ClearAndLoadDialog;
import com.me.ui.common.MeActivation;
import com.me.ui.common.MeAppInfo;
import com.me.ui.common.MeLogin;
import com.me.ui.common.MeRecordCount;
import com.me.ui.phone.MeNotificationPref;
import com.me.ui.phone.MeOptions;
import com.me.ui.phone.RecordList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Phone settings (MeOptions): poll interval, record counts, clear and load now, log out,
 * logging, app info against the server; notification settings, quick start and reset in demo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {

	/**
	 * Null in the demo test, where no server runs.
	 */
	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void pollIntervalRecordCountClearAndLoadNowAndLogOut() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		// Waits until polling is idle so that the queued clear and load is seen on the next poll,
		// which menu item 5 prompts.
		session.waitForPollingToSleep();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		// the server asks for a clear and load; the user snoozes it, which offers "Clear and load now"
		session.server.queueClearAndLoad("5");
		PhoneSteps.menu(accounts, 5);
		ClearAndLoadDialog ask = AppDriver.open(started(ClearAndLoadDialog.class));
		// The negative button snoozes the request and closes the dialog.
		PhoneSteps.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ask.isFinishing());

		MeOptions options = settings(accounts);
		ListView rows = options.getListView();
		// Rows 5 to 12 of the list; the earlier rows are not checked here.
		assertEquals(Arrays.asList("Poll Interval", "Clear and Load Now", "Show Record Count", "Logout", "Reset Application",
				"Notification Settings", "Open the Quick Start Guide", "About"), labels(rows).subList(5, 13));

		// 5 minutes (the row takes the code's own label), and polling starts over with it
		Thread polling = CommonInstance.commonthreads.getPollingthread();
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Poll Interval"));
		EditText minutes = (EditText) shadowOf((AlertDialog) PhoneSteps.dialog()).getView();
		// The dialog opens on the stored interval of 1 minute.
		assertEquals("1", minutes.getText().toString());
		minutes.setText("5");
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("5", new DBUtils().getCadOptions().get("DevicePollIntervel"));
		assertEquals("5 Minutes", ((Map<?, ?>) rows.getAdapter().getItem(PhoneSteps.row(rows, "label", "Polling Interval"))).get("value"));
		// Waits up to 10 s for the old polling thread to stop after the new interval.
		polling.join(10000);
		assertFalse(polling.isAlive());
		// The app restarts polling through a service; running the started services builds a fresh
		// polling thread.
		session.runStartedServices();
		assertTrue(CommonInstance.commonthreads.getPollingthread().isAlive());

		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Show Record Count"));
		// The tap starts MeRecordCount, which lists per-module counts: 3 accounts and 2 orders
		// from the server's seed data.
		MeRecordCount count = AppDriver.follow(options);
		ListView counts = count.getListView();
		assertEquals("3", ((Map<?, ?>) counts.getAdapter().getItem(PhoneSteps.row(counts, "module", "Accounts"))).get("count"));
		assertEquals("2", ((Map<?, ?>) counts.getAdapter().getItem(PhoneSteps.row(counts, "module", "Orders"))).get("count"));

		// clears the device and asks the server to load it again
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Clear and Load Now"));
		// The confirmation names when the clear and load is scheduled.
		assertTrue(shadowOf((AlertDialog) PhoneSteps.dialog()).getMessage().toString().startsWith("Clear and load is scheduled for "));
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(options.isFinishing());
		// Confirming wipes the stored clear interval and writes one alert of type 6. It removes
		// every local account and reports status 0 to the server.
		assertEquals("", MeMain.me.getSharedPreferences("Clear_intervel", 0).getString("Intervel", ""));
		assertEquals(1, new DBUtils().getValues("select * from me_alertdata where alert_type=6", null).size());
		assertEquals(0, ServerSession.localRecords("1"));
		assertTrue("ClearAndLoad 0 received", clearAndLoadAnswers().contains("0"));
		// Menu item 5 again; the server now sends the records back, and the test waits up to 60 s
		// until the 3 accounts return.
		PhoneSteps.menu(accounts, 5);
		AppDriver.waitFor("the reload", 60000, () -> ServerSession.localRecords("1") == 3);

		// The clear and load closed the settings screen, so it is reopened from the list.
		options = settings(accounts);
		rows = options.getListView();
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Logout"));
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		// Logout marks the login row invalid with "-1" and starts MeLogin with action "loginonly".
		assertEquals("-1", new DBUtils().getValues("select isvalid from me_login", null).get(0).get("isvalid"));
		Intent login = AppDriver.nextStarted(options, 5000);
		assertEquals(MeLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("loginonly", login.getStringExtra("action"));
		assertTrue(options.isFinishing());
	}

	@Test
	public void loggingAddsMailLogsUntilTurnedOffAndAboutNamesTheDomain() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		MeOptions options = settings(PhoneSteps.tab(main, "Accounts"));
		ListView rows = options.getListView();

		// The first tap turns logging on at once, with no dialog.
		check(rows, "Enable Logging");
		assertTrue(MeMain.me.getSharedPreferences("smLogCat", 0).getBoolean("loggingkey", false));
		// the first time, the list keeps its rows (a flag never stored reads as on); reopened, it offers Mail Logs
		options = settings(PhoneSteps.tab(main, "Accounts"));
		rows = options.getListView();
		// Row 5, which was Poll Interval, now reads Mail Logs.
		assertEquals("Mail Logs", labels(rows).get(5));
		check(rows, "Enable Logging");
		// Turning logging off asks first; after the positive button the same rows list shows Poll
		// Interval again at position 5.
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(MeMain.me.getSharedPreferences("smLogCat", 0).getBoolean("loggingkey", true));
		assertEquals("Poll Interval", labels(rows).get(5));

		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "About"));
		MeAppInfo about = AppDriver.follow(options);
		// About shows the activation domain and the CAD version and language the server sent.
		assertEquals("Activation domain: @example.com", ((TextView) about.findViewById(R.id.emaildomain)).getText().toString());
		assertEquals("CAD version 1, language en", ((TextView) about.findViewById(R.id.cadversion)).getText().toString());
	}

	@Test
	public void demoNotificationSettingsQuickStartAndReset() {
		EntityMain main = DemoSession.enter();
		MeOptions options = settings(PhoneSteps.tab(main, "Accounts"));
		ListView rows = options.getListView();
		// no logging, polling, record count or logout in demo
		assertEquals(Arrays.asList("Copy contacts to the address book", "Copy leads to the address book", "Copy activities to the calendar",
				"Hide alerts", "Reset Application", "Notification Settings", "Open the Quick Start Guide", "About"), labels(rows));

		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Notification Settings"));
		MeNotificationPref notifications = AppDriver.follow(options);
		TableLayout table = notifications.findViewById(R.id.tblNotification);
		// Child 0 is the header row, so child 1 is the Account row: its label, then check boxes
		// from column 1 on.
		TableRow accounts = (TableRow) table.getChildAt(1);
		assertEquals("Account", ((TextView) accounts.getChildAt(0)).getText().toString());
		((CheckBox) accounts.getChildAt(1)).performClick();
		// Clearing the column 1 box stores notifnew as "0" for module 1; notifupdate keeps "1".
		assertEquals("0", notificationPref("1").get("notifnew"));
		assertEquals("1", notificationPref("1").get("notifupdate"));
		((Switch) notifications.findViewById(R.id.notifSwitch)).performClick();
		// The master switch disables the per-module boxes, and no module is left with notifall
		// "1".
		assertFalse(accounts.getChildAt(2).isEnabled());
		assertEquals(0, new DBUtils().getValues("select * from me_notificationpref where notifall='1'", null).size());
		PhoneSteps.menu(notifications, R.id.menu_done);
		assertTrue(notifications.isFinishing());

		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Open the Quick Start Guide"));
		// The guide opens as an ACTION_VIEW intent with no component.
		assertEquals(Intent.ACTION_VIEW, AppDriver.nextStarted(options, 5000).getAction());

		// a fresh database, then the activation screen
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "label", "Reset Application"));
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		Intent activation = started(MeActivation.class);
		// Reset starts MeActivation in a new task that clears the old one, and drops the table
		// cad_menuitems.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, activation.getFlags());
		assertFalse(new DBUtils().isTableExist("cad_menuitems"));
		assertTrue(options.isFinishing());
	}

	/** Opens Settings from the list's menu (item 6). */
	static MeOptions settings(RecordList list) {
		PhoneSteps.menu(list, 6);
		// Settings opens as a new activity; follow builds the screen the list started.
		return AppDriver.follow(list);
	}

	/** Taps the checkbox of the settings row (as SettingsAdapter hands it on). */
	static void check(ListView rows, String label) {
		PhoneSteps.rowView(rows, PhoneSteps.row(rows, "label", label)).findViewById(R.id.check).performClick();
		// A short idle lets a dialog or list refresh triggered by the box appear.
		AppDriver.idle(100);
	}

	/**
	 * The label of every row, in list order; each item must be a map.
	 */
	static List<Object> labels(ListView rows) {
		List<Object> labels = new ArrayList<Object>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			labels.add(((Map<?, ?>) rows.getAdapter().getItem(i)).get("label"));
		return labels;
	}

	/**
	 * The first preference row of the module id; fails if there is none.
	 */
	static Map<String, String> notificationPref(String moduleId) {
		return new DBUtils().getValues("select * from me_notificationpref where module_id=?", new String[] { moduleId }).get(0);
	}

	/** The next activity of that class the app has started (from any context). */
	static Intent started(Class<?> screen) {
		// One-element array, because the lambda can only capture effectively final locals.
		Intent[] found = new Intent[1];
		AppDriver.waitFor(screen.getSimpleName() + " to start", 30000, () -> {
			// Drains every started intent on each check and keeps the last one for the class.
			// Intents with no component, such as ACTION_VIEW, compare as null and are skipped.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (screen.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** The ClearAndLoad statuses the server received, in order. */
	List<String> clearAndLoadAnswers() {
		List<String> statuses = new ArrayList<String>();
		// Keeps only ClientResponse requests whose XML mentions ClearAndLoad.
		for (MeServer.Received r : session.server.getRequests())
			if ("ClientResponse".equals(r.operation) && r.xml.contains("ClearAndLoad"))
				statuses.add(r.xml.replaceAll("(?s).*<Status>(\\d+)</Status>.*", "$1"));
		return statuses;
	}
}
