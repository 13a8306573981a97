/*
 * Drives the phone app through the commands its polling thread fetches from the MeServer held by a
 * ServerSession: ping, clear device, reload, clear-and-load, a new CAD and a login status. Each
 * test calls login first, which sets session, main and contacts for the helpers. sync then waits
 * until the polling thread sleeps, queues one command and presses Sync to wake the thread.
 * clientResponse scans the requests the server recorded for the app's answer, and stop ends the
 * session after every test.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.me.main.CommonInstance;
import com.me.main.EntityMain;
import com.me.main.MeMain;
import com.me.stubs.MeServer;
import com.me.ui.common.CadLoadingScreen;
import com.me.ui.common.ClearAndLoadDialog;
import com.me.ui.common.ClearLoadingActivity;
import com.me.ui.common.InitloadTransView;
import com.me.ui.common.MeLogin;
import com.me.ui.phone.RecordList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone: the commands the server sends by polling, as the app answers them. */
@RunWith(RobolectricTestRunner.class)
public class SyncServerCommandsTest {

	/**
	 * Stays null when a test fails before login creates it, which is why stop checks it.
	 */
	ServerSession session;
	EntityMain main;
	RecordList contacts;
	final DBUtils db = new DBUtils();

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void pingIsAnsweredWithTheRecordCountOfEachModule() throws Exception {
		login();
		sync(() -> session.server.queuePing());
		// Each module's count must appear in the ping; modules 1 and 9 match the counts asserted
		// after the reload below.
		String ping = clientResponse("Ping");
		for (String count : new String[] { "<Type1>3</Type1>", "<Type2>2</Type2>", "<Type3>2</Type3>", "<Type8>2</Type8>", "<Type9>2</Type9>" })
			assertTrue(ping, ping.contains(count));
	}

	@Test
	public void clearDeviceWipesTheDataAndReloadDeviceBringsItBack() throws Exception {
		login();
		sync(() -> session.server.queueClearDevice());
		ClearLoadingActivity clear = AppDriver.follow(contacts);
		// Destroying the services the clear stopped is what lets the next line see no polling
		// thread.
		session.destroyStoppedServices();
		assertNull(CommonInstance.commonthreads.getPollingthread());
		AppDriver.waitFor("the clear to finish", 20000, clear::isFinishing);
		// The clear's answer is only awaited after the clear screen finishes; only its arrival
		// within 20 seconds is checked.
		clientResponse("ClearDevice");
		assertEquals(0, ServerSession.localRecords("1"));
		assertEquals(0, ServerSession.localRecords("2"));
		assertEquals(main.getString(R.string.Alert_clear), db.getValues("select title from me_alertdata where alert_type=6", null).get(0).get("title"));

		// Services must run again before the next sync, which waits up to 60 seconds for a live
		// polling thread.
		session.runStartedServices();
		sync(() -> session.server.queueReloadDevice());
		clear = AppDriver.follow(contacts);
		session.destroyStoppedServices();
		AppDriver.waitFor("the clear to finish", 20000, clear::isFinishing);
		clientResponse("ReloadDevice");
		// Each poll of the wait first runs any service started meanwhile; the loop ends once an
		// alert of type 1 exists.
		AppDriver.waitFor("the reload", 30000, () -> {
			session.runStartedServices();
			return !db.getValues("select title from me_alertdata where alert_type=1", null).isEmpty();
		});
		assertEquals(3, ServerSession.localRecords("1"));
		assertEquals(2, ServerSession.localRecords("9"));
		assertEquals("Reload completed", db.getValues("select title from me_alertdata where alert_type=1", null).get(0).get("title"));
	}

	@Test
	public void clearAndLoadCanBeSnoozedOrClearsAndLoadsAgainWithTheDownloadProgress() throws Exception {
		login();
		sync(() -> session.server.queueClearAndLoad("15"));
		ClearAndLoadDialog ask = AppDriver.follow(contacts);
		assertEquals(main.getString(R.string.clear_and_initload) + "?", ((TextView) PhoneSteps.dialog().findViewById(android.R.id.message)).getText().toString());
		PhoneSteps.press(DialogInterface.BUTTON_NEGATIVE);
		long due = Long.parseLong(MeMain.me.getSharedPreferences("Clear_intervel", 0).getString("Intervel", "0"));
		// The negative button snoozes: with interval "15" the stored due time must be 15 × 60000 =
		// 900000 ms after now, give or take 60000 ms.
		assertTrue(Math.abs(due - System.currentTimeMillis() - 15 * 60000) < 60000);
		// Snoozing still answers the server, with status 1, and keeps the three module-1 records.
		assertTrue(clientResponse("ClearAndLoad").contains("<Status>1</Status>"));
		assertEquals(3, ServerSession.localRecords("1"));

		// With a null interval the positive button clears at once, so module 1 is empty before any
		// download starts.
		sync(() -> session.server.queueClearAndLoad(null));
		ask = AppDriver.follow(contacts);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ServerSession.localRecords("1"));
		// The empty command still makes sync wait for a sleeping thread and press Sync, so what
		// the server queued on the ClientResponse is fetched.
		sync(() -> {	// the server's DataLoad and download, queued on the ClientResponse
		});
		Intent started = AppDriver.nextStarted(contacts, 20000);
		InitloadTransView progress;
		synchronized (session.server) {	// the download waits while the screen is read
			progress = AppDriver.open(started);
			AppDriver.idle(300);
			String status = MeMain.me.getSharedPreferences("initloadstatus", 0).getString("status", "");
			ViewGroup lines = (ViewGroup) ((ViewGroup) shadowOf(progress).getContentView()).getChildAt(1);
			// While the status starts with "start" the first line shows the starting text and the
			// second is empty; otherwise the first shows the progress label and the second
			// "completed" followed by the status.
			boolean starting = status.startsWith("start");
			assertEquals(main.getString(starting ? R.string.initialdownload_starting : R.string.initload_progress),
					((TextView) lines.getChildAt(0)).getText().toString());
			assertEquals(starting ? "" : main.getString(R.string.completed) + " " + status, ((TextView) lines.getChildAt(1)).getText().toString());
		}
		// Leaving the synchronized block lets the download go on until the progress screen
		// finishes.
		AppDriver.waitFor("the download to finish", 30000, progress::isFinishing);
		assertEquals(3, ServerSession.localRecords("1"));
		assertEquals("Initial download completed", db.getValues("select title from me_alertdata where alert_type=1", null).get(0).get("title"));
	}

	@Test
	public void aNewCadIsTakenAndTheMainScreenAsksForARestart() throws Exception {
		login();
		sync(() -> session.server.queueCadReload());
		Intent next = AppDriver.nextStarted(contacts, 20000);
		assertEquals(CadLoadingScreen.class.getName(), next.getComponent().getClassName());
		AppDriver.open(next);
		AppDriver.waitFor("the restart request", 20000, CommonInstance.commonthreads::isRestartNeeded);
		((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(main);
		AppDriver.idle(200);
		assertEquals(main.getString(R.string.restart_me), ((TextView) PhoneSteps.dialog().findViewById(android.R.id.message)).getText().toString());
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertNull(CommonInstance.commonthreads.getPollingthread());
	}

	@Test
	public void aLoginStatusStopsPollingAndTheLoginScreenLetsTheUserBackIn() throws Exception {
		login();
		// Status "401" sends the user to MeLogin with action loginfailed and sets the stored
		// isvalid to "-1".
		sync(() -> session.server.queuePollingStatus("401"));
		MeLogin again = AppDriver.follow(contacts);
		assertEquals("loginfailed", again.getIntent().getStringExtra("action"));
		assertEquals("-1", db.getValues("select isvalid from me_login", null).get(0).get("isvalid"));
		assertNull(CommonInstance.commonthreads.getPollingthread());
		((EditText) again.findViewById(R.id.password)).setText("demo123");
		again.findViewById(100).performClick();
		assertTrue(AppDriver.follow(again) instanceof EntityMain);
		assertEquals("0", db.getValues("select isvalid from me_login", null).get(0).get("isvalid"));
		AppDriver.waitFor("polling to start again", 20000, () -> {
			session.runStartedServices();
			return CommonInstance.commonthreads.getPollingthread() != null;
		});
	}

	/**
	 * Starts a new session, logs in with the demo credentials, waits for the first load and opens
	 * the Contacts tab, whose list hosts the menu sync presses.
	 */
	void login() throws Exception {
		session = new ServerSession();
		main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		contacts = PhoneSteps.tab(main, "Contacts");
	}

	/**
	 * Once the polling thread sleeps, the server queues its command and the user presses Sync
	 * (list menu item 5), which wakes the thread.
	 */
	void sync(Runnable serverCommand) {
		// TIMED_WAITING means the thread sleeps between polls, so the command is queued before its
		// next fetch.
		AppDriver.waitFor("the polling thread to sleep", 60000, () -> {
			Thread polling = CommonInstance.commonthreads.getPollingthread();
			return polling != null && polling.getState() == Thread.State.TIMED_WAITING;
		});
		// Clears earlier started intents, so follow and nextStarted see only what this command
		// starts.
		AppDriver.forgetStarted();
		serverCommand.run();
		PhoneSteps.menu(contacts, 5);
	}

	/** Waits for the app's ClientResponse with this action and returns it. */
	String clientResponse(String action) {
		// A one-element array lets the lambda store its match; later matches overwrite earlier
		// ones, so the last ClientResponse with the action wins.
		String[] xml = new String[1];
		AppDriver.waitFor("the ClientResponse " + action, 20000, () -> {
			for (MeServer.Received r : session.server.getRequests())
				if ("ClientResponse".equals(r.operation) && r.xml.contains("<Action>" + action + "</Action>"))
					xml[0] = r.xml;
			return xml[0] != null;
		});
		return xml[0];
	}
}
