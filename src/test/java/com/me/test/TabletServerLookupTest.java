/*
 * Drives the tablet screen through a server lookup and a download against the server run by
 * ServerSession. The single test logs in, opens Accounts, sends a lookup from the toolbar popup
 * and waits for the list pane's result row. Tapping that row opens TabLookupList, and downloading
 * its chosen record opens TabContextList, where related modules are picked. Started services run
 * only when the test calls runStartedServices, so each wait depends on that call coming first.
 * Recorded requests are checked through lastRequest, and local rows through row and DBUtils.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.stubs.MeServer;
import com.me.ui.tablet.TabContextList;
import com.me.ui.tablet.TabLookupList;
import com.me.ui.tablet.TabRecordLookup;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tablet against the ME server stand-in: a lookup on the server (popup 3201) lists what the server
 * found (TabLookupList); the chosen record downloads with its associated contacts (TabContextList).
 * The lookup form TabRecordLookup sends the same request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletServerLookupTest {

	/**
	 * Created by the test itself, so it stays null if the test fails before that point.
	 */
	ServerSession session;

	@After
	public void stop() throws Exception {
		// The null check keeps the cleanup from hiding the test's own failure behind a
		// NullPointerException.
		if (session != null)
			session.stop();
	}

	@Test
	public void lookupFindsAServerRecordWhichDownloadsWithItsContacts() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		ListView list = TabletRecordSteps.module(main, "Accounts");

		TabletRecordSteps.toolbar(main, R.id.action_btn_lookup);
		View popup = TabletRecordSteps.popup().getContentView();
		ViewGroup fields = popup.findViewById(R.id.tracks);
		assertEquals("Account Name", ((EditText) fields.getChildAt(0)).getHint().toString());
		((EditText) fields.getChildAt(0)).setText("Umbrella");
		popup.findViewById(R.id.btnLookup).performClick();
		AppDriver.idle(300);
		// Before any service runs, the first row is the pending lookup, whose ACCNAME reads
		// "Lookup: " plus the typed text.
		assertEquals("Lookup: Umbrella", ((Map<?, ?>) list.getAdapter().getItem(0)).get("ACCNAME"));
		session.runStartedServices();
		AppDriver.waitFor("the lookup's result row", 20000, () -> ((Map<?, ?>) list.getAdapter().getItem(0)).containsValue("Found 1 matches"));
		// The regex reduces the whole request to the name of the Field whose value is Umbrella, so
		// a request holding <Field name="ACCNAME">Umbrella</Field> becomes ACCNAME; with no such
		// field the text stays whole and the assertion fails.
		assertEquals("ACCNAME", lastRequest("Lkup").xml.replaceAll(".*<Field name=\"(\\w+)\">Umbrella</Field>.*", "$1"));

		PhoneSteps.tap(list, 0);
		TabLookupList results = (TabLookupList) TabletRecordSteps.detailsPane(main);
		TableRow hit = (TableRow) ((TableLayout) results.getView().findViewById(R.id.lookupTableLayout)).getChildAt(0);
		assertEquals("Umbrella Retail", ((TextView) hit.getChildAt(1)).getText().toString().trim());
		results.getView().findViewById(R.id.download_selected).performClick();	// nothing chosen: nothing happens
		AppDriver.idle(300);
		// Same fragment instance: clicking download with no row chosen changed nothing.
		assertTrue(TabletRecordSteps.detailsPane(main) == results);
		// Child 0 of the hit row is clicked to choose the record.
		hit.getChildAt(0).performClick();
		results.getView().findViewById(R.id.download_selected).performClick();
		AppDriver.idle(300);

		TabContextList associated = (TabContextList) TabletRecordSteps.detailsPane(main);
		// A pause followed by a resume acts as leaving for another app and coming back; the module
		// rows must not be listed twice afterwards.
		TabletRecordSteps.instrumentation().callActivityOnPause(main);
		PhoneSteps.resume(main);	// back from another app: each module is still listed once
		TableLayout modules = associated.getView().findViewById(R.id.lookupTableLayout);
		List<String> names = new ArrayList<String>();
		// Module rows sit at every second child, so i steps by 2; only Contact is chosen while the
		// names are collected.
		for (int i = 0; i < modules.getChildCount(); i += 2) {
			TableRow module = (TableRow) modules.getChildAt(i);
			names.add(((TextView) module.getChildAt(1)).getText().toString());
			if ("Contact".equals(names.get(names.size() - 1)))
				module.getChildAt(0).performClick();
		}
		assertEquals("[Contact, Signature, Appointment, Attachment, Task, Order]", names.toString());
		associated.getView().findViewById(R.id.download_selected).performClick();
		AppDriver.idle(300);
		// " +" accepts one or more spaces between the word and the name.
		assertTrue(((String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("ACCNAME")).matches("Downloading +Umbrella"));
		session.waitForPollingToSleep();
		session.runStartedServices();
		AppDriver.waitFor("the download request", 20000, () -> lastRequest("Dwnld") != null);
		// Module id 2 matches the medata_2 table checked below.
		assertTrue(lastRequest("Dwnld").xml.contains("<RelatedDsModuleId>2</RelatedDsModuleId>"));

		main.findViewById(R.id.action_btn_sync).performClick();	// polls now instead of at the next interval
		AppDriver.waitFor("the downloaded account in the list", 30000, () -> row(list, "Umbrella Retail"));
		assertEquals(4, ServerSession.localRecords("1"));
		// Acme Corp is still listed, so the download adds the account without removing existing
		// rows.
		assertTrue(row(list, "Acme Corp"));
		assertEquals(1, new DBUtils().getValues("select * from medata_2 where uid='CON-3'", null).size());

		// TabRecordLookup is the same request as a form; nothing in the app starts it, so it is
		// opened here by its intent, as a caller would
		Intent intent = new Intent(main, TabRecordLookup.class).putExtra("moduleid", "1");
		TabRecordLookup form = AppDriver.open(intent);
		assertEquals("Account Name", ((TextView) ((TableRow) ((TableLayout) form.findViewById(R.id.lookupTableLayout)).getChildAt(0)).getChildAt(0)).getText().toString());
		((EditText) form.findViewById(300)).setText("Acme");
		form.findViewById(R.id.lookup_button).performClick();
		// The form finishes straight away on the click, before any idling.
		assertTrue(form.isFinishing());
		AppDriver.idle(300);
		assertEquals("Lookup: Acme", ((Map<?, ?>) list.getAdapter().getItem(0)).get("ACCNAME"));
		session.runStartedServices();
		AppDriver.waitFor("the form lookup's result row", 20000, () -> ((Map<?, ?>) list.getAdapter().getItem(0)).containsValue("Found 2 matches"));
	}

	/**
	 * Returns the last request for that operation, or null if there is none; each later match
	 * overwrites the earlier one.
	 */
	MeServer.Received lastRequest(String operation) {
		MeServer.Received last = null;
		for (MeServer.Received r : session.server.getRequests())
			if (operation.equals(r.operation))
				last = r;
		return last;
	}

	/**
	 * Items that are not a Map are skipped; the method returns true at the first item whose
	 * ACCNAME equals name.
	 */
	static boolean row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Map && name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("ACCNAME")))
				return true;
		return false;
	}
}
