/*
 * Logs in on the phone, then runs a lookup from the accounts list's menu. The lookup's result row
 * appears at the top of the list; tapping it shows the server's hits, a hit's details can be
 * opened, and checking the hit with its Contact module asks for a download. A Sync then brings the
 * account and contact CON-3 into the local tables. A second lookup must leave exactly one row of
 * its own beside the stored accounts.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordLookup;
import com.me.ui.phone.contextList;
import com.me.ui.phone.lookupList;
import com.me.ui.phone.lookuplistDetails;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Phone against the ME server stand-in: a lookup on the server finds a record held only
 * there; its details show, and it is downloaded with its associated contacts. Rows show the
 * record's name; a lookup after that leaves one row for itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLookupTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void lookupFindsAServerRecordWhichDownloadsWithItsContacts() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		session.waitForInitialLoad();
		// The list is resumed only after the initial load, so it shows the accounts that download
		// stored.
		PhoneSteps.resume(accounts);
		ListView list = accounts.findViewById(R.id.listrecords);

		PhoneSteps.menu(accounts, 2);
		RecordLookup form = AppDriver.follow(accounts);
		// The form's fields carry numeric ids (300 here, 301 for the second lookup) rather than
		// resource ids; the first must be hinted Account Name.
		assertEquals("Account Name", ((TextView) form.findViewById(300)).getHint().toString());
		// The third child of the lookup table is the spinner; index 3 must read Retail, the value
		// this lookup sends.
		Spinner industry = (Spinner) ((ViewGroup) form.findViewById(R.id.lookupTableLayout)).getChildAt(2);
		industry.setSelection(3);
		assertEquals("Retail", industry.getSelectedItem());
		form.findViewById(R.id.lookup_button).performClick();
		PhoneSteps.returnTo(accounts, form);

		// The top row first holds a placeholder; the wait polls for up to 20 s until that row's
		// map carries a uid from the server's answer.
		AppDriver.waitFor("the lookup's result row", 20000, () -> ((Map<?, ?>) list.getAdapter().getItem(0)).get("uid") != null);
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		TextView found = PhoneSteps.rowView(list, 0).findViewById(R.id.caption4);
		assertEquals(View.VISIBLE, found.getVisibility());
		// caption4 on the result row must be visible and carry the match count.
		assertEquals("Found 1 matches", found.getText().toString());
		assertTrue(PhoneSteps.has(list, "ACCNAME", "Acme Corp"));	// the result row takes the hourglass's place only
		PhoneSteps.tap(list, 0);
		// Tapping the result row opens lookupList, one TableRow per hit: child 0 is its checkbox
		// and child 1 its name text.
		lookupList results = AppDriver.follow(accounts);
		TableRow hit = (TableRow) ((TableLayout) results.findViewById(R.id.lookupTableLayout)).getChildAt(0);
		assertEquals("Umbrella Retail", ((TextView) hit.getChildAt(1)).getText().toString().trim());

		hit.performClick();
		lookuplistDetails details = AppDriver.follow(results);
		ListView fields = PhoneSteps.detailsList(details);
		// PhoneSteps.row finds the details row titled Phone; its caption is the value the server
		// holds for the hit.
		assertEquals("555-0103", ((Map<?, ?>) fields.getAdapter().getItem(PhoneSteps.row(fields, "title", "Phone"))).get("caption"));
		// Finishing the details leaves lookupList on top again before the hit's checkbox is
		// clicked.
		details.finish();

		((CheckBox) hit.getChildAt(0)).performClick();
		results.findViewById(R.id.download_selected).performClick();
		// Download selected opens contextList; the loop reads every second child of its table as a
		// module row and checks only Contact, so the account's contacts come along.
		contextList associated = AppDriver.follow(results);
		TableLayout modules = associated.findViewById(R.id.lookupTableLayout);
		for (int i = 0; i < modules.getChildCount(); i += 2) {
			TableRow module = (TableRow) modules.getChildAt(i);
			if ("Contact".equals(((TextView) module.getChildAt(1)).getText().toString()))
				module.getChildAt(0).performClick();
		}
		associated.findViewById(R.id.download_selected).performClick();
		PhoneSteps.returnTo(results, associated);
		PhoneSteps.returnTo(accounts, results);
		// Straight after the download request, the top row only reports that it is downloading;
		// the record itself comes by polling.
		assertTrue(list.getAdapter().getItem(0).toString(), ((Map<?, ?>) list.getAdapter().getItem(0)).containsValue("Downloading "));

		PhoneSteps.menu(accounts, 5);	// Sync: polls now instead of at the next interval
		// Up to 30 s for the polled account to show in the list.
		AppDriver.waitFor("the downloaded account in the list", 30000, () -> PhoneSteps.has(list, "ACCNAME", "Umbrella Retail"));
		// Four accounts: the three stored by the initial load plus the downloaded one.
		assertEquals(4, ServerSession.localRecords("1"));
		assertTrue(PhoneSteps.has(list, "ACCNAME", "Acme Corp"));
		assertEquals(1, new com.me.utils.DBUtils().getValues("select * from medata_2 where uid='CON-3'", null).size());
		// caption1 of a stored row shows the record's name.
		assertEquals("Acme Corp", ((TextView) PhoneSteps.rowView(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp")).findViewById(R.id.caption1)).getText().toString());

		// a second lookup once the download has arrived: one row for it, not its stored row as well
		PhoneSteps.menu(accounts, 2);
		form = AppDriver.follow(accounts);
		((TextView) form.findViewById(301)).setText("999-");
		// The second lookup searches field 301 with 999-; the wait ends when the top row's
		// lookupstring holds that text.
		form.findViewById(R.id.lookup_button).performClick();
		PhoneSteps.returnTo(accounts, form);
		AppDriver.waitFor("the second lookup's result row", 20000, () -> "999-".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("lookupstring")));
		int rows = 0;
		// String.valueOf of each row map is scanned, so a row counts if any of its values contains
		// 999-.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).contains("999-"))
				rows++;
		assertEquals(1, rows);
		assertEquals(5, PhoneSteps.records(list));	// that row and the four accounts
	}
}
