/*
 * Each test logs in through start(), which opens the accounts tab after the initial download, then
 * makes a change in the phone UI. PhoneSteps.runQueueingService sends what the change queued,
 * after which MeServer's records and received requests are inspected. newRecord picks out the
 * single record the app created on the server, and sentFile digs the base64 file out of the XML of
 * the app's New request. The session is stopped after each test so its threads and servers end
 * before the next one.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.me.main.EntityMain;
import com.me.stubs.MeServer;
import com.me.ui.phone.RecordDetails;
import com.me.ui.phone.RecordEdit;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordNew;
import com.me.ui.phone.SignaturePad;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone against the ME server stand-in: an edit, a record created on a related list, a
 * removal from the device and a deletion from the CRM, an attachment and a signature
 * reach the server through the request queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRecordsTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void editedFieldsReachTheServer() throws Exception {
		RecordList accounts = start();
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(accounts);
		((EditText) PhoneSteps.field(edit, "Phone")).setText("555-0199");
		edit.findViewById(R.id.save_new).performClick();
		// Saving only queues an Update row; nothing reaches the server until runQueueingService
		// sends it.
		assertEquals("Update", PhoneSteps.queue().get(0).get("operation_type"));
		PhoneSteps.runQueueingService();

		// The form's Phone field arrives on the server as ACCPHONE.
		assertEquals("555-0199", session.server.getRecord("ACC-1").fields.get("ACCPHONE"));
	}

	@Test
	public void recordCreatedOnARelatedListReachesTheServerWithItsParent() throws Exception {
		RecordList accounts = start();
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp"));
		RecordDetails details = AppDriver.follow(accounts);
		// addRelated with module 2 opens a new-record form under Acme Corp; the parent must come
		// through as CONTREF1 = ACC-1.
		PhoneSteps.addRelated(details, "2");
		RecordNew form = AppDriver.follow(details);
		((EditText) PhoneSteps.field(form, "First Name")).setText("Ann");
		((EditText) PhoneSteps.field(form, "Last Name")).setText("Lee");
		form.findViewById(R.id.save_new).performClick();
		PhoneSteps.runQueueingService();

		MeServer.Record lee = newRecord("2", "CONTLASTNAME", "Lee");
		assertEquals("Ann", lee.fields.get("CONTFIRSTNAME"));
		assertEquals("ACC-1", lee.fields.get("CONTREF1"));
		// Once the New is answered, the local row must have taken the server's CRM id as its uid.
		HashMap<String, String> local = new DBUtils().getValues("select * from medata_2 where CONTLASTNAME='Lee'", null).get(0);
		assertEquals(lee.id, local.get("uid"));
	}

	@Test
	public void removeKeepsTheRecordOnTheServerAndDeleteFromCrmDeletesIt() throws Exception {
		RecordList accounts = start();
		ListView list = accounts.findViewById(R.id.listrecords);
		// Remove, confirmed with the positive button, drops Globex Ltd only from the device: two
		// of the three local accounts remain while ACC-2 stays on the server.
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Globex Ltd"), R.id.remove_item);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		PhoneSteps.runQueueingService();
		assertEquals(2, ServerSession.localRecords("1"));
		assertNotNull(session.server.getRecord("ACC-2"));

		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Initech"));
		RecordDetails details = AppDriver.follow(accounts);
		// Menu item 2 on Initech's details, answered with the neutral button, deletes it from the
		// CRM as well: one local account is left and ACC-3 is gone from the server.
		PhoneSteps.menu(details, 2);
		PhoneSteps.press(DialogInterface.BUTTON_NEUTRAL);
		PhoneSteps.runQueueingService();
		assertEquals(1, ServerSession.localRecords("1"));
		assertNull(session.server.getRecord("ACC-3"));
		assertNotNull(session.server.getRecord("ACC-2"));
	}

	@Test
	public void attachmentAndSignatureReachTheServerWithTheirFiles() throws Exception {
		// The file is placed in storage before pickFile selects it for the attachment form.
		DemoAttachSignTest.storageFile("notes.txt", "Meeting notes");
		RecordList accounts = start();
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp"));
		RecordDetails acme = AppDriver.follow(accounts);

		PhoneSteps.addRelated(acme, "7");
		// pickFile answers the file choice with notes.txt before the new-record form is followed.
		DemoAttachSignTest.pickFile("notes.txt");
		RecordNew form = AppDriver.follow(acme);
		form.findViewById(R.id.save_new).performClick();
		PhoneSteps.runQueueingService();

		PhoneSteps.addRelated(acme, "5");
		SignaturePad pad = AppDriver.follow(acme);
		// A stroke from (10,10) to (120,60) on the pad's first child gives the signature something
		// to save.
		DemoAttachSignTest.stroke(((ViewGroup) pad.findViewById(R.id.signatureLayout)).getChildAt(0), 10, 10, 120, 60);
		PhoneSteps.menu(pad, R.id.menu_save);
		PhoneSteps.runQueueingService();

		// The attachment's name travels in CUSTTXT06 and its content, base64 in CUSTTXT01, must
		// decode back to the file's text.
		MeServer.Record attachment = newRecord("7", "CUSTREF1", "ACC-1");
		assertEquals("notes.txt", attachment.fields.get("CUSTTXT06"));
		assertEquals("Meeting notes", new String(sentFile(attachment.moduleId, "CUSTTXT01"), StandardCharsets.UTF_8));
		MeServer.Record signature = newRecord("5", "SIGREF1", "ACC-1");
		assertTrue(signature.fields.get("SIGFILE").endsWith("Signature1.png"));
		byte[] png = sentFile(signature.moduleId, "SIGFILE");
		// Bytes 1 to 3 of a PNG file read PNG, after the signature's first byte.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
	}

	/** The one record of the module the app created on the server (its id has the server's CRM prefix) with that field value. */
	MeServer.Record newRecord(String moduleId, String field, String value) {
		List<MeServer.Record> made = new ArrayList<MeServer.Record>();
		// Only ids starting with CRM are kept, so the seeded ACC- and CON- records never match;
		// any count other than one fails the test.
		for (MeServer.Record r : session.server.getRecords(moduleId))
			if (r.id.startsWith("CRM") && value.equals(r.fields.get(field)))
				made.add(r);
		assertEquals(1, made.size());
		return made.get(0);
	}

	/** The file content (base64 CDATA) that the app's New request for the module sent in the field. */
	byte[] sentFile(String moduleId, String field) {
		// Requests are scanned in the order received and the first New for the module whose field
		// has a CDATA body wins; DOTALL with the lazy group lets the base64 span lines up to the
		// first CDATA end, and the MIME decoder skips the line breaks.
		for (MeServer.Received r : session.server.getRequests()) {
			Matcher m = Pattern.compile("<Field name=\"" + field + "\"[^>]*><!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL).matcher(r.xml);
			if ("New".equals(r.operation) && r.xml.contains("<DsModuleId>" + moduleId + "</DsModuleId>") && m.find())
				return Base64.getMimeDecoder().decode(m.group(1).trim());
		}
		throw new AssertionError("no New request for module " + moduleId + " with a file in " + field);
	}

	/** Activation and login; the main screen opens on the accounts, and shows them once the initial load is done. */
	RecordList start() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		session.waitForInitialLoad();
		// Resuming after the initial load makes the list show the downloaded accounts.
		PhoneSteps.resume(accounts);
		return accounts;
	}
}
