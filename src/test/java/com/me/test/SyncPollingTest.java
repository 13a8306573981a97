/*
 * Checks that records the server adds, updates or deletes reach the local tables through polling,
 * with alerts and a notification. It also checks that a download fed straight to ReadStream stores
 * every record it carries. Both tests log in with ServerSession and wait for the initial load and
 * for polling to sleep, so changes made afterwards arrive only with the next poll. The session
 * field is shared with the @After method, which stops it. The helpers turn alert rows into a
 * compact string and turn varargs into an ordered field map.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.ui.phone.RecordDetails;
import com.me.utils.DBUtils;
import com.me.utils.ReadStream;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Phone: what the server adds, changes or deletes reaches the device by polling
 * (DownloadService's PollingThread, woken by the list's Sync), with alerts and a notification that
 * opens the record.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPollingTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void serverChangesArriveByPollingWithAlertsAndANotificationThatOpensTheRecord() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		session.waitForPollingToSleep();
		// With notifnew off for module 3, that module's new record still gets an alert but no
		// notification, so the notification left is the contact's.
		new DBUtils().execute("update me_notificationpref set notifnew = '0' where module_id = '3'");

		session.server.deleteRecord("CON-2");
		session.server.updateRecord("CON-1", fields("CONTPHONE", "555-0999"));
		String amy = session.server.addRecord("2", fields("CONTFIRSTNAME", "Amy", "CONTLASTNAME", "Pond", "CONTREF1", "ACC-1"));
		String lead = session.server.addRecord("3", fields("LEADFIRSTNAME", "Rory", "LEADLASTNAME", "Williams"));
		// Menu item 5 on the Contacts list is Sync, which wakes the polling thread.
		PhoneSteps.menu(PhoneSteps.tab(main, "Contacts"), 5);
		// The device id is the key the server queues changes under. An empty queue plus a third
		// lead means the poll has finished.
		String pin = new MeApp().getUniqueDeviceID();
		AppDriver.waitFor("the server's changes to be polled", 60000,
				() -> session.server.getQueued(pin).isEmpty() && ServerSession.localRecords("3") == 3);

		DBUtils db = new DBUtils();
		assertEquals(0, db.getValues("select * from medata_2 where uid='CON-2'", null).size());
		assertEquals("555-0999", db.getValues("select * from medata_2 where uid='CON-1'", null).get(0).get("CONTPHONE"));
		assertEquals("Pond", db.getValues("select * from medata_2 where uid=?", new String[] { amy }).get(0).get("CONTLASTNAME"));
		// Alerts appear in write order: 5 for the delete, 3 for the update and 4 for each new
		// record.
		assertEquals("5 CON-2,3 CON-1,4 " + amy + ",4 " + lead, alerts(db));

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1616161);
		assertEquals("New in CRM: Contact", n.extras.getString(Notification.EXTRA_TITLE));	// not the lead's: its module's new-record notifications are off
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		// Started activities are cleared first, so the next one read is the one the notification's
		// intent starts.
		AppDriver.forgetStarted();
		n.contentIntent.send();
		// The pending intent starts MeMain with the record's uid as an extra. From there follow
		// reaches EntityMain and then the record's details.
		MeMain tapped = AppDriver.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(amy, tapped.getIntent().getStringExtra("uid"));
		EntityMain again = AppDriver.follow(tapped);
		RecordDetails details = AppDriver.follow(again);
		assertEquals(amy, details.getIntent().getStringExtra("uid"));
		assertEquals("Amy", ((TextView) details.findViewById(R.id.heading)).getText().toString().trim());
		// The subdetails show the last name and then the name of the parent account referenced by
		// CONTREF1.
		assertEquals("Pond \nAcme Corp", ((TextView) details.findViewById(R.id.subdetails)).getText().toString().trim());
	}

	@Test
	public void aDownloadEndingInAnUpdateStillStoresItsNewRecords() throws Exception {
		session = new ServerSession();
		session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		session.waitForPollingToSleep();

		// One getupdates download carries a New record followed by an Update, and both must end up
		// stored.
		new ReadStream().readInputStream(new ByteArrayInputStream(("<DataDownLoad><Action>getupdates</Action><LoadId>U99</LoadId>"
				+ "<CommonResponseId>1</CommonResponseId><DownLoadMode>803</DownLoadMode><Status>0</Status>"
				+ "<Record RecordId=\"ACC-9\" ModuleId=\"1\" Operation=\"New\"><ACCNAME>Stark Industries</ACCNAME></Record>"
				+ "<Record RecordId=\"ACC-1\" ModuleId=\"1\" Operation=\"Update\"><ACCPHONE>555-0100</ACCPHONE></Record>"
				+ "</DataDownLoad>").getBytes("UTF-8")));

		DBUtils db = new DBUtils();
		assertEquals("Stark Industries", db.getValues("select * from medata_1 where uid='ACC-9'", null).get(0).get("ACCNAME"));
		assertEquals("555-0100", db.getValues("select * from medata_1 where uid='ACC-1'", null).get(0).get("ACCPHONE"));
	}

	static String alerts(DBUtils db) {
		StringBuilder sb = new StringBuilder();
		// Only alert types 3 to 5 are kept, and rowid order follows insertion order. Entries are
		// written as type and uid, joined by commas.
		for (HashMap<String, String> a : db.getValues("select alert_type, uid from me_alertdata where alert_type in (3,4,5) order by rowid", null))
			sb.append(sb.length() == 0 ? "" : ",").append(a.get("alert_type")).append(' ').append(a.get("uid"));
		return sb.toString();
	}

	static Map<String, String> fields(String... pairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Arguments alternate key and value, so an even count is expected, and the LinkedHashMap
		// keeps the given order.
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}
}
