/*
 * Exercises the tablet main screen in demo mode and against a logged-in server session. Demo tests
 * start from TabletRecordSteps.demo(), and server tests from a ServerSession login followed by the
 * initial load; the @After hook stops the session when one was made. Module and toolbar taps go
 * through TabletRecordSteps, which idles after each one, so the asserts can read the list and
 * details panes as fragments found by id straight away. The connection helper fakes a connectivity
 * change by setting the shadow ConnectivityManager's active network and then broadcasting
 * CONNECTIVITY_ACTION.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.me.ui.tablet.TabAlertDetails;
import com.me.ui.tablet.TabAlertList;
import com.me.ui.tablet.TabCallList;
import com.me.ui.tablet.TabMeRegistration;
import com.me.ui.tablet.TabRecordDetails;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

/**
 * Tablet main screen: the module list switches the list pane, the alerts pane
 * lists, opens and clears alerts, "sync now" polls the server, the network indicator follows the
 * connection, and the demo's register button sends a registration to the activation service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletMainTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void demoModulesSwitchTheListPaneAndTheAlertsPaneShowsAndClearsTheLog() {
		TabletMain main = TabletRecordSteps.demo();
		// In demo mode the register button is shown and sync is hidden; the sync test below checks
		// that register is hidden once logged in.
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_btn_register).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.action_btn_sync).getVisibility());

		ListView orders = TabletRecordSteps.module(main, "Orders");
		assertEquals("Orders", text(main, R.id.actionbarTitle));
		// Record rows are maps keyed by column: the first order's ORDERTXT01 is SO-1001, and the
		// demo holds two orders.
		assertEquals("SO-1001", ((Map<?, ?>) orders.getAdapter().getItem(0)).get("ORDERTXT01"));
		assertEquals(2, orders.getAdapter().getCount());
		TabletRecordSteps.module(main, "Calendar");
		// Calendar puts a TabCallList fragment in the list pane in place of a record list.
		assertTrue(listPane(main) instanceof TabCallList);
		assertEquals(View.VISIBLE, main.findViewById(R.id.call_layout).getVisibility());

		// The alerts segment stays hidden until showAlerts turns the alerts option on.
		assertEquals(View.GONE, main.findViewById(R.id.segment_alert).getVisibility());
		TabletSettingsSteps.showAlerts(main);
		TabletRecordSteps.toolbar(main, R.id.action_btn_alerts);
		ListView alerts = ((TabAlertList) listPane(main)).getListView();
		assertEquals("Alerts", text(main, R.id.actionbarTitle));
		int row = PhoneSteps.row(alerts, "title", "Initial download completed");
		// The details pane already shows the initial-download alert before any tap; the tap below
		// then checks that its status reads Success.
		TabAlertDetails details = (TabAlertDetails) TabletRecordSteps.detailsPane(main);
		assertEquals("Initial download completed", text(details.getView(), R.id.txtDesc));
		assertTrue(text(details.getView(), R.id.txtDet).startsWith("Accounts 3\nContacts 2\n"));
		assertFalse("the initial load alert opens no record", details.getView().findViewById(R.id.alertViewButton).isEnabled());
		PhoneSteps.tap(alerts, row);
		assertEquals("Success", text(TabletRecordSteps.detailsPane(main).getView(), R.id.txtStatus));

		TabletRecordSteps.toolbar(main, R.id.action_btn_clear);
		// Clear empties me_alertdata, and the adapter then holds a single String placeholder
		// instead of map rows.
		assertTrue(new DBUtils().getValues("select * from me_alertdata", null).isEmpty());
		assertEquals("No Alerts", alerts.getAdapter().getItem(0));

		// Back on the main screen asks for confirmation, and the positive button finishes the
		// activity.
		main.onBackPressed();
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void networkIndicatorFollowsTheConnection() {
		TabletMain main = TabletRecordSteps.demo();
		ImageButton network = main.findViewById(R.id.action_btn_network);
		connection(main, false);
		// getCreatedFromResId gives the drawable resource the indicator image was last set from.
		assertEquals(R.drawable.action_offline, shadowOf(network.getDrawable()).getCreatedFromResId());
		connection(main, true);
		assertEquals(R.drawable.action_connected, shadowOf(network.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void syncNowPollsTheServerAndTheNewRecordsAlertOpensIt() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		assertEquals(View.GONE, main.findViewById(R.id.action_btn_register).getVisibility());
		session.waitForPollingToSleep();

		// The polling thread now sleeps a minute; the new account comes at once only if sync wakes it.
		String id = session.server.addRecord("1", SyncPollingTest.fields("ACCNAME", "Hooli", "ACCPHONE", "555-0199"));
		TabletRecordSteps.toolbar(main, R.id.action_btn_sync);
		// The initial load brings three accounts, so 4 means the new account arrived; the test
		// waits up to 20 s for it.
		AppDriver.waitFor("the new account", 20000, () -> ServerSession.localRecords("1") == 4);

		TabletSettingsSteps.showAlerts(main);
		TabletRecordSteps.toolbar(main, R.id.action_btn_alerts);
		ListView alerts = ((TabAlertList) listPane(main)).getListView();
		PhoneSteps.tap(alerts, PhoneSteps.row(alerts, "uid", id));
		Button open = TabletRecordSteps.detailsPane(main).getView().findViewById(R.id.alertViewButton);
		// Unlike the initial-load alert, the new-record alert enables its open button.
		assertTrue(open.isEnabled());
		open.performClick();
		AppDriver.idle(500);
		// Opening the alert replaces the alert details with a TabRecordDetails for that account.
		assertTrue(TabletRecordSteps.detailsPane(main) instanceof TabRecordDetails);
		assertEquals("Hooli", TabletRecordSteps.header(main, R.id.heading).getText().toString().trim());
	}

	@Test
	public void demoRegisterButtonSendsTheRegistrationToTheActivationService() throws Exception {
		// The session is made only for its activation server; the app itself stays in demo mode.
		session = new ServerSession();
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.toolbar(main, R.id.action_btn_register);
		TabMeRegistration form = AppDriver.follow(main);
		type(form, R.id.txtfirstname, "Ann");
		type(form, R.id.txtlastname, "Lee");
		type(form, R.id.txtcompanyname, "Lee Ltd");
		type(form, R.id.txtphonenumber, "5550123");
		type(form, R.id.txtcountry, "Ireland");
		type(form, R.id.txtemail, "ann@lee.example");
		form.findViewById(R.id.btnRegister).performClick();
		// The test polls up to 20 s until the activation server has recorded the registration.
		AppDriver.waitFor("the registration to be received", 20000, () -> !session.activationServer.getRegistrations().isEmpty());
		Map<String, String> sent = session.activationServer.getRegistrations().get(0);
		assertEquals("Ann", sent.get("FirstName"));
		assertEquals("ann@lee.example", sent.get("MailAddress"));
		// A ProgressDialog is latest while sending; once another dialog replaces it, that dialog
		// must be the thank-you AlertDialog.
		AppDriver.waitFor("the thank-you", 20000, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(form.getString(R.string.registration_thank), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
	}

	/**
	 * Sets the text directly, with no key events or focus changes.
	 */
	private static void type(TabMeRegistration form, int id, String text) {
		((android.widget.EditText) form.findViewById(id)).setText(text);
	}

	/**
	 * Its type follows the chosen pane content: record list, TabCallList or TabAlertList.
	 */
	private static Fragment listPane(TabletMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
	}

	private static String text(TabletMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Same as the screen overload, but searches only inside a pane's view.
	 */
	private static String text(View pane, int id) {
		return ((TextView) pane.findViewById(id)).getText().toString();
	}

	/** The system reports the connection up or down, as it does on a change. */
	private static void connection(TabletMain main, boolean up) {
		// The state is set on the shadow of the application's ConnectivityManager, and the
		// broadcast below makes the app react to it.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are Wi-Fi, subtype 0, available, and connected only when up.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The 100 ms idle lets the receiver update the indicator before the caller checks it.
		AppDriver.idle(100);
	}
}
