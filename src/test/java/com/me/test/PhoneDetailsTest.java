/*
 * Opens phone record details from the demo database, or from a ServerSession seeded with extra
 * records, and checks the details list. It covers heading and subdetails, related-list rows with
 * their counts, attachment viewers, and the download link for a reference missing on the device.
 * Navigation taps list positions found by key, then follows the activity each tap starts with
 * AppDriver.follow. The helpers read the details adapter: related-list rows are map items carrying
 * context_id, and relatedRow matches any map by listname, including the parent Account row.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.me.ui.phone.RecordDetails;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordRelatedList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone record details with related lists, opening attachments, and the download of a
 * referenced record that is not on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDetailsTest {

	/**
	 * Stays null in the demo-only test, which is why stop checks it.
	 */
	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void detailsShowTheRecordWhoseOneRecordListsOpenThatRecordAndItsParent() {
		EntityMain main = DemoSession.enter();
		RecordDetails acme = open(PhoneSteps.tab(main, "Accounts"), "ACCNAME", "Acme Corp");
		ListView rows = PhoneSteps.detailsList(acme);
		assertEquals("Acme Corp ", text(rows, R.id.heading));
		// Each subdetail value is followed by a space and a newline, so empty values leave bare
		// newlines.
		assertEquals("555-0100 \nTechnology \n\n", text(rows, R.id.subdetails));
		assertEquals(Arrays.asList("Contacts (1)", "Signatures (1)", "Calendar (1)", "Attachments (1)", "Tasks (1)", "Orders (1)"), related(rows));

		// a related list of one record opens that record
		PhoneSteps.tap(rows, relatedRow(rows, "Orders"));
		RecordDetails order = AppDriver.follow(acme);
		// The uid extra names the record the details screen shows: the account's single order.
		assertEquals("ORD-1", order.getIntent().getStringExtra("uid"));
		assertEquals("SO-1001 ", text(PhoneSteps.detailsList(order), R.id.heading));

		// the parent account opens read-only: no menu
		PhoneSteps.tap(PhoneSteps.detailsList(order), relatedRow(PhoneSteps.detailsList(order), "Account"));
		RecordDetails parent = AppDriver.follow(order);
		assertEquals("ACC-1", parent.getIntent().getStringExtra("uid"));
		assertEquals("Acme Corp ", text(PhoneSteps.detailsList(parent), R.id.heading));
		RoboMenu menu = new RoboMenu(parent);
		parent.onCreateOptionsMenu(menu);
		// An empty options menu means this screen offers no edit or other actions.
		assertEquals(0, menu.size());
	}

	@Test
	public void relatedListFiltersAndOpensItsRecordsAndAttachmentsOpen() throws Exception {
		session = new ServerSession();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("CONTFIRSTNAME", "Ann");
		fields.put("CONTLASTNAME", "Adams");
		fields.put("CONTREF1", "ACC-1");
		// The extra contact for ACC-1 is added on the server before login, so the initial download
		// brings it in.
		session.server.addRecord("2", fields);
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		// Resuming the tab's activity lets its list show the rows from the initial download.
		PhoneSteps.resume(accounts);
		RecordDetails acme = open(accounts, "ACCNAME", "Acme Corp");
		ListView rows = PhoneSteps.detailsList(acme);

		PhoneSteps.tap(rows, relatedRow(rows, "Contacts"));
		RecordRelatedList contacts = AppDriver.follow(acme);
		assertEquals("Contacts of Acme Corp ", contacts.getTitle().toString());
		ListView list = contacts.getListView();
		// Two contacts of the account: the one downloaded from the server and the demo's own.
		assertEquals(Arrays.asList("Adams", "Doe"), values(list, "CONTLASTNAME"));
		((EditText) list.findViewById(R.id.findText)).setText("do");
		assertEquals(Arrays.asList("Doe"), values(list, "CONTLASTNAME"));
		// Position 1, because values skips non-map items and the search field sits inside this
		// list.
		PhoneSteps.tap(list, 1);
		RecordDetails doe = AppDriver.follow(contacts);
		assertEquals("CON-1", doe.getIntent().getStringExtra("uid"));

		// a file opens in the app that views it
		PhoneSteps.tap(rows, relatedRow(rows, "Attachments"));
		RecordDetails attachment = AppDriver.follow(acme);
		attachmentButton(PhoneSteps.detailsList(attachment)).performClick();
		Intent view = shadowOf(attachment).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is opened through an ACTION_VIEW intent whose path ends in the app's folder and
		// the file name.
		assertTrue(view.getData().getPath().endsWith("/Swift MEAP/com.velbenia.oraclecrmod/welcome.txt"));

		// an image shows in a dialog
		PhoneSteps.tap(rows, relatedRow(rows, "Signatures"));
		RecordDetails signature = AppDriver.follow(acme);
		attachmentButton(PhoneSteps.detailsList(signature)).performClick();
		// The latest dialog is the image viewer, and a non-null drawable shows that the image
		// loaded.
		Dialog image = ShadowDialog.getLatestDialog();
		assertTrue(image.isShowing());
		assertNotNull(((ImageView) image.findViewById(R.id.imageview)).getDrawable());
	}

	@Test
	public void downloadLinkFetchesTheReferencedRecordFromTheServer() throws Exception {
		session = new ServerSession();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("CONTFIRSTNAME", "Mo");
		fields.put("CONTLASTNAME", "Minor");
		// ACC-4 is not among the accounts on the device, so the contact's details offer to
		// download it.
		fields.put("CONTREF1", "ACC-4");
		session.server.addRecord("2", fields);
		EntityMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		RecordList contacts = PhoneSteps.tab(main, "Contacts");
		PhoneSteps.resume(contacts);
		RecordDetails minor = open(contacts, "CONTLASTNAME", "Minor");
		TextView link = PhoneSteps.detailsList(minor).findViewById(R.id.downloadthis);
		assertEquals(View.VISIBLE, link.getVisibility());
		assertEquals("Download Accounts", link.getText().toString());

		link.performClick();
		// The click changes the label to Downloading and queues one Download request for ACC-4.
		assertEquals("Downloading", link.getText().toString());
		Map<String, String> queued = new DBUtils().getValues("select * from me_requestqueue", null).get(0);
		assertEquals("Download", queued.get("operation_type"));
		assertEquals("ACC-4", queued.get("uid"));
		// Runs the queueing service so the queued request is sent.
		PhoneSteps.runQueueingService();
		// the server's answer comes with the next poll, which Sync starts now
		PhoneSteps.menu(contacts, 5);
		// Three accounts become four once the referenced one arrives; the wait is up to 30000 ms.
		AppDriver.waitFor("the downloaded account", 30000, () -> ServerSession.localRecords("1") == 4);

		RecordDetails again = open(contacts, "CONTLASTNAME", "Minor");
		ListView rows = PhoneSteps.detailsList(again);
		// With the account now local, the link is gone and the subdetails show the account's name.
		assertEquals(View.GONE, rows.findViewById(R.id.downloadthis).getVisibility());
		assertTrue(text(rows, R.id.subdetails).contains("Umbrella Retail"));
	}

	/** Taps the list row whose key holds value and returns the details screen it opens. */
	static RecordDetails open(RecordList screen, String key, String value) {
		// The list that is tapped is the module list screen's own, not a details list.
		ListView list = screen.findViewById(R.id.listrecords);
		PhoneSteps.tap(list, PhoneSteps.row(list, key, value));
		return AppDriver.follow(screen);
	}

	static String text(ListView rows, int id) {
		return ((TextView) rows.findViewById(id)).getText().toString();
	}

	/** The related-list rows as "name count". */
	static List<String> related(ListView rows) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Map && ((Map<?, ?>) adapter.getItem(i)).containsKey("context_id"))
				names.add(((Map<?, ?>) adapter.getItem(i)).get("listname") + " " + ((Map<?, ?>) adapter.getItem(i)).get("relcount"));
		return names;
	}

	static int relatedRow(ListView rows, String listname) {
		// Returns the first map item whose listname matches, and throws AssertionError if there is
		// none.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) instanceof Map && listname.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("listname")))
				return i;
		throw new AssertionError("no related list " + listname);
	}

	/** The view button of the details screen's file field (type 13). */
	static View attachmentButton(ListView rows) {
		return PhoneSteps.rowView(rows, PhoneSteps.row(rows, "field_type", "13")).findViewById(R.id.list_details_image);
	}

	/**
	 * Skips non-map items, such as the search row in a related list.
	 */
	static List<Object> values(ListView list, String key) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Map)
				values.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
		return values;
	}
}
