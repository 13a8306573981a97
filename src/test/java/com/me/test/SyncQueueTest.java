/*
 * Each test logs in through contacts(), which waits for the initial download and for the polling
 * thread to sleep, then changes contacts in the phone UI so that rows land in me_requestqueue.
 * queue() reads that table and runQueueingService sends it. sent() and alerts() read back what
 * MeServer received and the result rows the app stored. The usage test moves the device-usage
 * reset date back a week so that the next queued work includes the usage report.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.me.main.EntityMain;
import com.me.stubs.MeServer;
import com.me.ui.phone.RecordEdit;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordNew;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Phone: records made, edited and deleted on the device go to the server through the
 * request queue (QueueingService), and the weekly device usage report goes the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

	ServerSession session;
	EntityMain main;
	final DBUtils db = new DBUtils();

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void queuedNewUpdateAndRemoveAreSentAnsweredAndTheNewRecordTakesItsCrmId() throws Exception {
		RecordList contacts = contacts();
		newContact(contacts, "Ann", "Lee");
		ListView list = contacts.findViewById(R.id.listrecords);
		// The new contact is edited, then Smith (CON-2) is removed with the neutral button, giving
		// three queue rows.
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "CONTLASTNAME", "Lee"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(contacts);
		((EditText) PhoneSteps.field(edit, "Phone")).setText("555-0177");
		edit.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(contacts, edit);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "CONTLASTNAME", "Smith"), R.id.remove_item);
		PhoneSteps.press(DialogInterface.BUTTON_NEUTRAL);

		// Queue rows may be written after the UI returns, so their count is polled for up to 10 s.
		AppDriver.waitFor("three queued requests", 10000, () -> queue().split(",").length == 3);
		String local = db.getValues("select uid from medata_2 where CONTLASTNAME='Lee'", null).get(0).get("uid");
		// Before sending, the new contact has a local uid, and both its New and its Update carry
		// it.
		assertEquals("New " + local + ",Update " + local + ",Remove CON-2", queue());
		PhoneSteps.runQueueingService();

		String crmId = db.getValues("select uid, istemporary from medata_2 where CONTLASTNAME='Lee'", null).get(0).get("uid");
		// The Update must go out under the CRM id answered to the New, so sending swaps the id
		// between the two; the removal is sent as operation Rem.
		assertEquals("New " + local + ",Update " + crmId + ",Rem CON-2", sent());
		assertEquals("0", db.getValues("select istemporary from medata_2 where uid=?", new String[] { crmId }).get(0).get("istemporary"));
		assertEquals("555-0177", session.server.getRecord(crmId).fields.get("CONTPHONE"));
		assertNull(session.server.getRecord("CON-2"));
		// One Success alert per sent request, in queue order.
		assertEquals("8 " + crmId + " Success,7 " + crmId + " Success,9 CON-2 Success", alerts());
	}

	@Test
	public void anUpdateTheServerRefusesIsRecordedAsAFailedAlert() throws Exception {
		RecordList contacts = contacts();
		// CON-1 is deleted on the server before the edit, so the queued Update is answered with
		// Record not found.
		session.server.deleteRecord("CON-1");
		ListView list = contacts.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "CONTLASTNAME", "Doe"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(contacts);
		((EditText) PhoneSteps.field(edit, "Phone")).setText("555-0123");
		edit.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(contacts, edit);
		assertEquals("Update CON-1", queue());
		PhoneSteps.runQueueingService();

		assertEquals("Update CON-1", sent());
		// The refusal is stored as a Failed row carrying the server's message.
		HashMap<String, String> alert = db.getValues("select * from me_alertdata where alert_type=7", null).get(0);
		assertEquals("Failed", alert.get("status"));
		assertEquals("Record not found", alert.get("message"));
	}

	@Test
	public void theUsageReportGoesOutOnceTheResetDayHasPassed() throws Exception {
		RecordList contacts = contacts();
		// The reset date set at login must be the coming Monday at 00:00 local time, no more than
		// a week (604800000 ms) from now.
		long resetDate = Long.parseLong(usage().get("reset_date"));
		Calendar monday = Calendar.getInstance();
		monday.setTimeInMillis(resetDate);
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
		assertEquals(0, monday.get(Calendar.HOUR_OF_DAY) + monday.get(Calendar.MINUTE));
		assertTrue(resetDate > System.currentTimeMillis() && resetDate <= System.currentTimeMillis() + 604800000L);

		// a week on: the reset day, the Monday before, has passed
		db.execute("update me_deviceusage set reset_date = '" + (resetDate - 604800000L) + "'");
		newContact(contacts, "Ann", "Lee");
		// The new contact queues its New first and then the usage report, whose uid reads 00000.
		AppDriver.waitFor("two queued requests", 10000, () -> queue().split(",").length == 2);
		assertTrue(queue(), queue().endsWith(",DeviceUsage 00000"));
		PhoneSteps.runQueueingService();

		MeServer.Received report = null;
		// The last received request with a Report action is kept.
		for (MeServer.Received r : session.server.getRequests())
			if (r.xml.contains("<Action>Report</Action>"))
				report = r;
		// The report counts the one created record; afterwards the reset date is the coming Monday
		// again and the counter is back to 0.
		assertTrue(report.xml, report.xml.contains("\"records_created\":\"1\""));
		assertEquals(String.valueOf(resetDate), usage().get("reset_date"));
		assertEquals("0", usage().get("records_created"));
	}

	/** Logs in against the server, waits for the initial download and opens the Contacts list. */
	RecordList contacts() throws Exception {
		session = new ServerSession();
		main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		// Activity starts made during login are dropped before the Contacts tab is opened.
		AppDriver.forgetStarted();
		RecordList contacts = PhoneSteps.tab(main, "Contacts");
		session.waitForPollingToSleep();
		return contacts;
	}

	void newContact(RecordList contacts, String first, String last) {
		// Menu item 1 on the list opens the new-record form.
		PhoneSteps.menu(contacts, 1);
		RecordNew form = AppDriver.follow(contacts);
		((EditText) PhoneSteps.field(form, "First Name")).setText(first);
		((EditText) PhoneSteps.field(form, "Last Name")).setText(last);
		form.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(contacts, form);
	}

	/** The request queue: operation and uid of each row, oldest first. */
	String queue() {
		StringBuilder sb = new StringBuilder();
		// Each row appears as operation and uid, comma-joined, so a test compares the whole queue
		// as one string.
		for (HashMap<String, String> r : db.getValues("select operation_type, uid from me_requestqueue order by auto_number", null))
			sb.append(sb.length() == 0 ? "" : ",").append(r.get("operation_type")).append(' ').append(r.get("uid"));
		return sb.toString();
	}

	/** The record changes the server received: operation and record id. */
	String sent() {
		StringBuilder sb = new StringBuilder();
		for (MeServer.Received r : session.server.getRequests())
			if (r.operation.matches("New|Update|Rem"))
				sb.append(sb.length() == 0 ? "" : ",").append(r.operation).append(' ')
						.append(r.xml.replaceAll(".*<DsRecordId>(.*?)</DsRecordId>.*", "$1"));
		return sb.toString();
	}

	String alerts() {
		StringBuilder sb = new StringBuilder();
		// Alert types 7, 8 and 9 in insertion order, as type, uid and status.
		for (HashMap<String, String> a : db.getValues("select alert_type, uid, status from me_alertdata where alert_type in (7,8,9) order by auto_number", null))
			sb.append(sb.length() == 0 ? "" : ",").append(a.get("alert_type")).append(' ').append(a.get("uid")).append(' ').append(a.get("status"));
		return sb.toString();
	}

	HashMap<String, String> usage() {
		// Only the first row of me_deviceusage is returned.
		return db.getValues("select * from me_deviceusage", null).get(0);
	}
}
