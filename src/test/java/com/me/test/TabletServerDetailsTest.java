/*
 * Drives the tablet UI under Robolectric against the MeServer that ServerSession exposes as
 * server, then checks what the server received and what ended up in the local database. The first
 * test has the server add a contact whose CONTREF1 names an account the device lacks. It then
 * follows the header's download link through the request queue and a sync, until that account is
 * stored and the link is hidden. The second test opens an existing attachment and signature, adds
 * a file attachment and a drawn signature, and checks the records and base64 content that reach
 * the server. Each test builds its own session through start, and stop ends it afterwards.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.me.stubs.MeServer;
import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabSignaturePad;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** Tablet against the ME server stand-in: download of a record's parent, attachments and signatures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletServerDetailsTest {

	/**
	 * Set by start at the beginning of each test; it stays null if the ServerSession constructor
	 * throws, which is why stop checks it.
	 */
	ServerSession session;

	/**
	 * Runs after every test, failed ones included, and stops the session only if start got as far
	 * as creating it.
	 */
	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void downloadLinkFetchesTheParentRecordTheDeviceLacks() throws Exception {
		TabletMain main = start();
		Map<String, String> minor = new HashMap<String, String>();
		minor.put("CONTFIRSTNAME", "Mary");
		minor.put("CONTLASTNAME", "Minor");
		minor.put("CONTREF1", "ACC-4");	// an account held only on the server
		// MeServer.addRecord queues a getupdates DataDownLoad for every device marked ready, so
		// the new contact reaches this device only through a poll, which the sync click below
		// starts.
		session.waitForPollingToSleep();
		session.server.addRecord("2", minor);
		main.findViewById(R.id.action_btn_sync).performClick();
		// The test takes module 2's local count reaching 3 as the sign that the contact added on
		// the server has arrived; the wait gives up after 30 seconds.
		AppDriver.waitFor("the new contact on the device", 30000, () -> ServerSession.localRecords("2") == 3);

		TabletRecordSteps.module(main, "Contacts");
		TabletRecordSteps.open(main, "CONTLASTNAME", "Minor");
		// The contact's CONTREF1 names an account the device does not hold, so the header shows a
		// visible download link labelled with the parent module.
		TextView download = TabletRecordSteps.header(main, R.id.downloadthis);
		assertEquals(View.VISIBLE, download.getVisibility());
		assertEquals("Download Account", download.getText().toString());
		download.performClick();
		assertEquals("Downloading", download.getText().toString());
		// The click only writes a row with operation_type Download to me_requestqueue; the request
		// is sent by the queueing service run below.
		assertEquals("Download", new DBUtils().getValues("select * from me_requestqueue", null).get(0).get("operation_type"));
		session.waitForPollingToSleep();
		PhoneSteps.runQueueingService();
		// MeServer answers a ClientRequest DownloadRecords by queueing a DataDownLoad (mode 806)
		// that holds every record named by a DsRecordId. The account therefore arrives on the next
		// poll, which the sync click below starts.
		assertTrue(last("ClientRequest").xml.contains("<DsRecordId>ACC-4</DsRecordId>"));

		main.findViewById(R.id.action_btn_sync).performClick();
		// Module 1 reaching 4 local records shows the account was written; the query after it
		// checks that the row is stored with the CRM id ACC-4 as its uid.
		AppDriver.waitFor("the account on the device", 30000, () -> ServerSession.localRecords("1") == 4);
		assertEquals("Umbrella Retail", new DBUtils().getValues("select * from medata_1 where uid='ACC-4'", null).get(0).get("ACCNAME"));
		// Opens another contact and then this one again, so the header checked below is one shown
		// after the account arrived, not the stale one.
		TabletRecordSteps.open(main, "CONTLASTNAME", "Doe");
		TabletRecordSteps.open(main, "CONTLASTNAME", "Minor");
		assertTrue(TabletRecordSteps.header(main, R.id.subdetails).getText().toString().contains("Umbrella Retail"));
		assertEquals(View.GONE, TabletRecordSteps.header(main, R.id.downloadthis).getVisibility());
	}

	@Test
	public void attachmentsOpenAndNewAttachmentsAndSignaturesReachTheServer() throws Exception {
		TabletMain main = start();
		ListView details = TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		PhoneSteps.tap(details, TabletRecordSteps.related(details, "Attachments"));	// its one attachment
		details = TabletRecordSteps.details(main);
		int file = PhoneSteps.row(details, "title", "File");
		PhoneSteps.rowView(details, file).findViewById(R.id.list_details_image).performClick();
		// Robolectric records started activities instead of launching them, so the ACTION_VIEW
		// intent from the image tap is read back from the activity's shadow.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The file at the intent's data path is read directly, so the check covers the bytes
		// written on the device and not only the file name.
		File welcome = new File(view.getData().getPath());
		assertEquals("welcome.txt", welcome.getName());
		assertEquals("Welcome to the Acme account.\n", new String(Files.readAllBytes(welcome.toPath()), StandardCharsets.UTF_8));

		// details is looked up again after every navigation, so each tap goes to the list shown at
		// that moment.
		TabletRecordSteps.toolbar(main, R.id.action_btn_back);
		details = TabletRecordSteps.details(main);
		PhoneSteps.tap(details, TabletRecordSteps.related(details, "Signatures"));	// a picture: shown in a dialog
		details = TabletRecordSteps.details(main);
		PhoneSteps.rowView(details, PhoneSteps.row(details, "title", "Signature")).findViewById(R.id.list_details_image).performClick();
		assertTrue(PhoneSteps.dialog().findViewById(R.id.imageview) instanceof ImageView);
		PhoneSteps.dialog().dismiss();

		// a file the user has on the device, picked in the file chooser of the related list's add button
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(notes.toPath(), "Meeting notes".getBytes(StandardCharsets.UTF_8));
		TabletRecordSteps.toolbar(main, R.id.action_btn_back);
		details = TabletRecordSteps.details(main);
		PhoneSteps.rowView(details, TabletRecordSteps.related(details, "Attachments")).findViewById(R.id.addbtn).performClick();
		// The add button's chooser is an AlertDialog whose list items are file names; picking
		// notes.txt opens a TabRecordNew form with File Name already filled in.
		ListView files = ((AlertDialog) PhoneSteps.dialog()).getListView();
		PhoneSteps.tap(files, TabletRecordSteps.item(files, "notes.txt"));
		TabRecordNew form = TabletRecordSteps.form(main);
		assertEquals("notes.txt", ((EditText) TabletRecordSteps.field(form, "File Name")).getText().toString());
		// Save and back queue a New request, and runQueueingService sends it. MeServer.change then
		// gives the record a fresh CRM id from its counter and stores each non-empty type-13 field
		// as a file named after that id.
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);
		PhoneSteps.runQueueingService();
		// The new record is found by its file name because its CRM id is allocated by the server
		// and not known in advance. If nothing matches, added stays null and the next line throws
		// NullPointerException.
		MeServer.Record added = null;
		for (MeServer.Record r : session.server.getRecords("7"))
			if ("notes.txt".equals(r.fields.get("CUSTTXT06")))
				added = r;
		// CUSTREF1 holds the parent account's id; MeServer.fields keeps such a value as sent, or
		// swaps it through localIds when it is a device id the server has already mapped.
		assertEquals("ACC-1", added.fields.get("CUSTREF1"));
		// The content travels base64-encoded in the New request's xml; the standard encoder here
		// has to produce the same text, padding included, for contains to find it.
		assertTrue(last("New").xml.contains(Base64.getEncoder().encodeToString("Meeting notes".getBytes(StandardCharsets.UTF_8))));

		// a signature goes the same way
		details = TabletRecordSteps.details(main);
		PhoneSteps.rowView(details, TabletRecordSteps.related(details, "Signatures")).findViewById(R.id.addbtn).performClick();
		TabSignaturePad pad = TabletRecordSteps.form(main);
		TabletRecordSteps.sign(pad);
		PhoneSteps.menu(pad, R.id.menu_save);
		TabletRecordSteps.back(main, pad);
		PhoneSteps.runQueueingService();
		// Module 5 holds signatures, and the signature opened earlier is already one of them. The
		// new one is second because MeServer keeps records in a LinkedHashMap in insertion order.
		assertEquals(2, session.server.getRecords("5").size());
		MeServer.Record signature = session.server.getRecords("5").get(1);
		assertEquals("ACC-1", signature.fields.get("SIGREF1"));
		// MeServer names a stored type-13 value recordId + "-" + the field's FileName attribute,
		// so for a record CRM1002 with FileName Signature1.png, SIGFILE reads
		// CRM1002-Signature1.png.
		assertEquals(signature.id + "-Signature1.png", signature.fields.get("SIGFILE"));
	}

	/**
	 * Walks the server's requests oldest first and keeps the latest whose operation (the root's
	 * operation attribute, else its tag) matches. It returns null if none matches, so a chained
	 * .xml then throws NullPointerException.
	 */
	MeServer.Received last(String operation) {
		MeServer.Received last = null;
		for (MeServer.Received r : session.server.getRequests())
			if (operation.equals(r.operation))
				last = r;
		return last;
	}

	/**
	 * Creates the session, logs in, waits for the initial load and opens Accounts, leaving the
	 * session in the field for stop.
	 */
	TabletMain start() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		TabletRecordSteps.module(main, "Accounts");
		return main;
	}
}
