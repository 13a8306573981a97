/*
 * One scenario edits an account's phone, adds a contact from that account's related list, and
 * deletes another account from CRM. After each step it runs the queueing service and reads
 * MeServer's copy of the records. Each check depends on the previous step's state, since all three
 * steps share one session and one server.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.me.stubs.MeServer;
import com.me.ui.tablet.TabRecordEdit;
import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Tablet against the ME server stand-in: edit, new and delete reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletServerRecordsTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void editNewAndDeleteAreSentToTheServer() throws Exception {
		TabletMain main = start();
		TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		TabletRecordSteps.toolbar(main, R.id.action_btn_edit);
		TabRecordEdit edit = TabletRecordSteps.form(main);
		((EditText) TabletRecordSteps.field(edit, "Phone")).setText("555-0199");
		PhoneSteps.menu(edit, R.id.menu_save);
		TabletRecordSteps.back(main, edit);
		PhoneSteps.runQueueingService();
		// getRecord returns a copy, so this reads the server's state after the queue ran and does
		// not follow later changes.
		assertEquals("555-0199", session.server.getRecord("ACC-1").fields.get("ACCPHONE"));

		ListView details = TabletRecordSteps.details(main);
		PhoneSteps.rowView(details, TabletRecordSteps.related(details, "Contacts")).findViewById(R.id.addbtn).performClick();
		TabRecordNew form = TabletRecordSteps.form(main);
		((EditText) TabletRecordSteps.field(form, "Last Name")).setText("Roe");
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);
		PhoneSteps.runQueueingService();
		MeServer.Record roe = null;
		for (MeServer.Record r : session.server.getRecords("2"))
			if ("Roe".equals(r.fields.get("CONTLASTNAME")))
				roe = r;
		// CONTREF1 is ACC-1 because the form was opened from that account's Contacts row. roe
		// stays null, and this line throws, if no contact with that last name reached the server.
		assertEquals("ACC-1", roe.fields.get("CONTREF1"));
		// the server's answer gives the device's record the CRM id
		String crmId = roe.id;
		AppDriver.waitFor("the CRM id on the device", 20000,
				() -> !new DBUtils().getValues("select * from medata_2 where uid=?", new String[] { crmId }).isEmpty());

		TabletRecordSteps.open(main, "ACCNAME", "Initech");
		TabletRecordSteps.toolbar(main, R.id.action_delete);
		PhoneSteps.press(DialogInterface.BUTTON_NEUTRAL);	// Delete from CRM
		// The local count drops to 2 before the queue runs, so the device removes its row first
		// and the server learns of the deletion only afterwards.
		AppDriver.waitFor("Initech removed", 5000, () -> ServerSession.localRecords("1") == 2);
		PhoneSteps.runQueueingService();
		// MeServer removes a record on Rem only when IsRemoveFromCrm is 1 or true, so null here
		// shows that the neutral button sent that flag.
		assertNull(session.server.getRecord("ACC-3"));
	}

	TabletMain start() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		TabletRecordSteps.module(main, "Accounts");
		return main;
	}
}
