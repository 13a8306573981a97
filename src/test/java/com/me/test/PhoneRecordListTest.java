/*
 * Drives the phone record list of the Accounts tab through two scenarios: paging and quick search
 * against a live test server, and sorting in the demo data. The server test seeds 60 extra
 * accounts, opens the tab and scrolls so that the list's paging and its trailing loading row can
 * be traced by adapter counts. The sort test checks both the reordered rows and the choice saved
 * in me_sortfields. The static helpers scroll, type in the search box and read row names, and each
 * waits with AppDriver.idle so the list's posted work can finish.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.me.main.EntityMain;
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

/** Phone record list: pages of 50 while scrolling, quick search over them, sort. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRecordListTest {

	/**
	 * Set only by the server test; the demo test leaves it null, so stop skips it.
	 */
	ServerSession session;

	/**
	 * Stops the server session after each test so a later test starts without it.
	 */
	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void scrollingLoadsTheNextPageAndSearchFindsAcrossPages() throws Exception {
		session = new ServerSession();
		// Adds Zeta 10 to Zeta 69, 60 accounts, to the 3 the server already has, for 63 in all.
		for (int i = 10; i < 70; i++) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("ACCNAME", "Zeta " + i);
			session.server.addRecord("1", fields);
		}
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		PhoneSteps.resume(accounts);
		ListView list = accounts.findViewById(R.id.listrecords);
		assertEquals(63, ServerSession.localRecords("1"));
		// 50 records and the loading row
		assertEquals(51, list.getAdapter().getCount());
		// The loading row is the only row whose item is null; names() skips it.
		assertEquals(null, list.getAdapter().getItem(50));

		scrollToEnd(list);
		// 63 records plus the loading row give 64, so after the second page the list still offers
		// a loading row. Sorted by name, Acme, Globex and Initech come first, so Zeta 69 lands at
		// index 3 + 59 = 62.
		assertEquals(64, list.getAdapter().getCount());
		assertEquals("Zeta 69", names(list).get(62));
		scrollToEnd(list);
		// A further scroll finds no more records and the loading row goes, leaving 63.
		assertEquals(63, list.getAdapter().getCount());

		// Matching ignores case: "zeta 6" finds exactly Zeta 60 to Zeta 69, all of them from the
		// second page.
		search(accounts, "zeta 6");
		assertEquals(Arrays.asList("Zeta 60", "Zeta 61", "Zeta 62", "Zeta 63", "Zeta 64", "Zeta 65", "Zeta 66", "Zeta 67", "Zeta 68", "Zeta 69"), names(list));
		View clear = accounts.findViewById(R.id.findClear);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		// The clear button resets the text, and the list reloads after the same delay a typed
		// search waits out.
		AppDriver.idle(1200);
		assertEquals(63, list.getAdapter().getCount());
		assertEquals(View.GONE, clear.getVisibility());
	}

	@Test
	public void sortByAFieldDescendingReordersAndKeepsTheChoice() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		assertEquals(Arrays.asList("Acme Corp", "Globex Ltd", "Initech"), names(list));

		// Menu item 4 opens the sort dialog; the current field, Account Name, is checked.
		PhoneSteps.menu(accounts, 4);
		ListView choices = ((AlertDialog) PhoneSteps.dialog()).getListView();
		assertEquals(Arrays.asList("Account Name", "Phone", "Industry"), Arrays.asList(choices.getAdapter().getItem(0), choices.getAdapter().getItem(1), choices.getAdapter().getItem(2)));
		assertTrue(choices.isItemChecked(0));
		PhoneSteps.tap(choices, 1);
		// Phone is picked, then the negative button is pressed; the saved row below shows
		// isascending as "0", so the rows come out in descending phone order.
		PhoneSteps.press(DialogInterface.BUTTON_NEGATIVE);

		assertEquals(Arrays.asList("Initech", "Globex Ltd", "Acme Corp"), names(list));
		// Reads the stored choice straight from the database to prove it outlives the screen.
		HashMap<String, String> sort = new DBUtils().getValues("select sortfield, isascending from me_sortfields where module_id=1", null).get(0);
		assertEquals("ACCPHONE", sort.get("sortfield"));
		assertEquals("0", sort.get("isascending"));
	}

	/** Scrolls to the last row, the loading row while more pages exist, and lets the page load. */
	static void scrollToEnd(ListView list) {
		// The last position is the loading row while more pages exist; selecting it makes the list
		// ask for the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		// One second is enough for the page to load in these tests.
		AppDriver.idle(1000);
	}

	/** Types in the search box and waits out its delay. */
	static void search(RecordList screen, String text) {
		((EditText) screen.findViewById(R.id.findText)).setText(text);
		// 1200 ms covers the search box's delay before the list is filtered.
		AppDriver.idle(1200);
	}

	/** The account names of the record rows (the loading row left out). */
	static List<Object> names(ListView list) {
		ListAdapter rows = list.getAdapter();
		List<Object> names = new ArrayList<Object>();
		// Walks every row, keeping ACCNAME in adapter order.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) != null)
				names.add(((Map<?, ?>) rows.getItem(i)).get("ACCNAME"));
		return names;
	}
}
