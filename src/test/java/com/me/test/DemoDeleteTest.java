/*
 * Two phone-demo deletions checked against the demo database. The first removes Initech from the
 * Accounts list after one cancelled attempt, and the second deletes Globex Ltd from its details
 * screen. Each test checks the rows left in the record and relation tables, a removal alert of
 * type 9, and how many records the list shows afterwards.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.me.ui.phone.RecordDetails;
import com.me.ui.phone.RecordList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Phone demo: delete a record from its list row's context menu or from its details menu. */
@RunWith(RobolectricTestRunner.class)
public class DemoDeleteTest {

	@Test
	public void removeFromTheListDeletesTheRecordOnTheDevice() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Initech"), R.id.remove_item);
		// After the negative button the list still counts three accounts, so that choice removes
		// nothing.
		PhoneSteps.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, PhoneSteps.records(list));

		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Initech"), R.id.remove_item);
		TextView message = PhoneSteps.dialog().findViewById(android.R.id.message);
		assertEquals("Delete this record from the CRM, or only remove it from this device?", message.getText().toString());
		// After the positive answer the alert row is polled for up to ten seconds instead of being
		// read at once.
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);

		AppDriver.waitFor("the alert of the removal", 10000, () -> count("select * from me_alertdata where alert_type=9") == 1);
		assertEquals(0, count("select * from medata_1 where ACCNAME='Initech'"));
		assertEquals(0, count("select * from me_datarelation where childid='ACC-3'"));
		HashMap<String, String> alert = new DBUtils().getValues("select * from me_alertdata where alert_type=9", null).get(0);
		assertEquals("Remove Account", alert.get("title"));
		assertEquals("ACC-3", alert.get("uid"));
		assertEquals(2, PhoneSteps.records(list));
	}

	@Test
	public void deleteFromTheDetailsMenuDeletesTheRecordAndItsChildren() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Globex Ltd"));
		RecordDetails details = AppDriver.follow(accounts);
		// Item 2 of the details menu asks how to delete. The neutral button is the choice this
		// test expects to remove the account together with its children.
		PhoneSteps.menu(details, 2);
		PhoneSteps.press(DialogInterface.BUTTON_NEUTRAL);
		PhoneSteps.returnTo(accounts, details);

		// Deleting ACC-2 must also remove its child rows CON-2 and ORD-2 and every relation row
		// under it.
		assertEquals(0, count("select * from medata_1 where uid='ACC-2'"));
		assertEquals(0, count("select * from medata_2 where uid='CON-2'"));
		assertEquals(0, count("select * from medata_9 where uid='ORD-2'"));
		assertEquals(0, count("select * from me_datarelation where parentid='ACC-2'"));
		assertEquals(1, count("select * from me_alertdata where alert_type=9 and uid='ACC-2'"));
		assertEquals(2, PhoneSteps.records(list));
		assertTrue(PhoneSteps.row(list, "ACCNAME", "Initech") >= 0);
	}

	/**
	 * Counts the rows a query returns. The queries here take no arguments.
	 */
	static int count(String query) {
		return new DBUtils().getValues(query, null).size();
	}
}
