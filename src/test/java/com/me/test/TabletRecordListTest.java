/*
 * Checks how the tablet record list narrows and orders its rows: quick search, advanced search
 * through the search popup, sort, paging of large lists, a reference picked in another activity,
 * and the custom-action spinner. Demo tests start from TabletRecordSteps.demo(). The others log
 * into a ServerSession whose server data is seeded before login, so it arrives with the initial
 * load. names() reads one column from each map row and skips other rows, and popupField finds
 * popup inputs by their hint.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.me.ui.tablet.TabRecordReferenceList;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Tablet record list: paging, quick search, advanced search (also by a reference picked in
 * the reference list), sort and the custom-action filter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletRecordListTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void quickSearchAdvancedSearchAndSortChangeTheDemoAccounts() {
		TabletMain main = TabletRecordSteps.demo();
		ListView accounts = TabletRecordSteps.records(main);
		EditText find = main.findViewById(R.id.findText);

		find.setText("Tech");
		// The 1500 ms idle lets the typed search apply to the list.
		AppDriver.idle(1500);
		assertEquals(Arrays.asList("Acme Corp", "Initech"), names(accounts, "ACCNAME"));
		main.findViewById(R.id.findClear).performClick();
		AppDriver.idle(300);
		// findClear restores all three demo accounts.
		assertEquals(Arrays.asList("Acme Corp", "Globex Ltd", "Initech"), names(accounts, "ACCNAME"));

		TabletRecordSteps.toolbar(main, R.id.action_btn_search);
		// A leading * acts as a wildcard: *Ltd leaves only Globex Ltd.
		popupField("Account Name").setText("*Ltd");
		TabletRecordSteps.popupItem("Search");
		// The list is read again after the search.
		accounts = TabletRecordSteps.records(main);
		assertEquals(Arrays.asList("Globex Ltd"), names(accounts, "ACCNAME"));

		TabletRecordSteps.module(main, "Contacts");
		// Visiting Contacts first makes the Accounts tap load the list afresh before sorting.
		accounts = TabletRecordSteps.module(main, "Accounts");
		TabletRecordSteps.toolbar(main, R.id.action_btn_sort);
		TabletRecordSteps.popupItem("Account Name");
		TabletRecordSteps.popupItem("Descending");
		assertEquals(Arrays.asList("Initech", "Globex Ltd", "Acme Corp"), names(accounts, "ACCNAME"));
		// The descending choice is stored in me_sortfields with isascending 0.
		assertEquals("0", new DBUtils().getValues("select isascending from me_sortfields where module_id=1", null).get(0).get("isascending"));
	}

	@Test
	public void moreThanFiftyAccountsComeInPagesOfFifty() throws Exception {
		session = new ServerSession();
		// Sixty accounts, Bulk 01 to Bulk 60, are added before login; with the three default
		// accounts that makes 63.
		for (int i = 1; i <= 60; i++)
			session.server.addRecord("1", SyncPollingTest.fields("ACCNAME", String.format("Bulk %02d", i)));
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		ListView accounts = TabletRecordSteps.module(main, "Contacts");
		accounts = TabletRecordSteps.module(main, "Accounts");

		// Only 50 map rows show at first. Acme Corp sorts before Bulk 01, so index 49 is Bulk 49.
		assertEquals(50, names(accounts, "ACCNAME").size());
		assertEquals("Bulk 49", names(accounts, "ACCNAME").get(49));
		// Asks for the last row at most three times while the adapter holds more than 50 rows;
		// asking after everything is loaded must change nothing.
		for (int i = 0; i < 3 && accounts.getAdapter().getCount() > 50; i++) {
			// the user scrolls to the end: the list asks for its last (pending) row
			ListAdapter rows = accounts.getAdapter();
			rows.getView(rows.getCount() - 1, null, accounts);
			AppDriver.idle(300);
		}
		List<Object> all = names(accounts, "ACCNAME");
		assertEquals(63, all.size());
		// Initech sorts after every Bulk name, so it is last of the 63.
		assertEquals("Initech", all.get(62));
	}

	@Test
	public void advancedSearchByAReferencePickedInTheReferenceList() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		TabletRecordSteps.module(main, "Contacts");

		TabletRecordSteps.toolbar(main, R.id.action_btn_search);
		// Tapping the Account field starts the reference list activity instead of taking typed
		// text.
		popupField("Account").performClick();
		TabRecordReferenceList picker = TabletRecordSteps.form(main);
		ListView refs = picker.findViewById(R.id.listrefs);
		PhoneSteps.tap(refs, PhoneSteps.row(refs, "ACCNAME", "Globex Ltd"));
		TabletRecordSteps.back(main, picker);
		// After back, the popup field shows the picked account.
		assertEquals("Globex Ltd", popupField("Account").getText().toString().trim());
		TabletRecordSteps.popupItem("Search");

		// Only contacts referencing Globex Ltd remain.
		assertEquals(Arrays.asList("Smith"), names(TabletRecordSteps.records(main), "CONTLASTNAME"));
	}

	@Test
	public void customActionFilterShowsOnlyTheOrdersItSelects() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		ListView orders = TabletRecordSteps.module(main, "Orders");
		assertEquals(View.VISIBLE, main.findViewById(R.id.recordsheader1).getVisibility());
		Spinner filter = main.findViewById(R.id.spinnerCA);
		// Entry 0 shows all orders; entry 1 is the Acme Orders action.
		assertEquals("Acme Orders", filter.getAdapter().getItem(1));

		choose(filter, 1);
		assertEquals(Arrays.asList("SO-1001"), names(TabletRecordSteps.records(main), "ORDERTXT01"));
		choose(filter, 0);
		assertEquals(Arrays.asList("SO-1001", "SO-1002"), names(TabletRecordSteps.records(main), "ORDERTXT01"));
	}

	/** The user picks the spinner entry. */
	private static void choose(Spinner spinner, int position) {
		spinner.setSelection(position);
		// The listener is called directly, with no view and the position also passed as the id.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		AppDriver.idle(300);
	}

	/** The value of the key in each record row of the list. */
	private static List<Object> names(ListView list, String key) {
		List<Object> values = new ArrayList<Object>();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Map)
				values.add(((Map<?, ?>) rows.getItem(i)).get(key));
		return values;
	}

	/** The search popup's field for the label (its hint). */
	private static EditText popupField(String label) {
		EditText field = find(TabletRecordSteps.popup().getContentView(), label);
		assertTrue("search field " + label, field != null);
		return field;
	}

	private static EditText find(View v, String hint) {
		// A null hint becomes the text "null", so a field without a hint never matches a real
		// label.
		if (v instanceof EditText && hint.equals(String.valueOf(((TextView) v).getHint())))
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = find(((ViewGroup) v).getChildAt(i), hint);
				if (found != null)
					return found;
			}
		return null;
	}
}
