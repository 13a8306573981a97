/*
 * Drives the phone demo from the Accounts tab into Acme Corp's details. From there each test
 * either adds a related record of module 7 through the file picker and the new-record form, adds
 * one of module 5 through the signature pad, or edits the existing ATT-1 row. Each test then reads
 * the demo database through DBUtils to check the saved fields and the me_datarelation row tying
 * the child to ACC-1. The signature test also checks for an alert row of type 8.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.me.main.EntityMain;
import com.me.ui.phone.RecordDetails;
import com.me.ui.phone.RecordEdit;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordNew;
import com.me.ui.phone.SignaturePad;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Phone demo: attach a file to an account and capture a signature for it, from its
 * related lists; editing an attachment record keeps its file.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoAttachSignTest {

	@Test
	public void attachmentPickedFromStorageBecomesARecordOfTheAccount() throws Exception {
		// The file must exist before the picker dialog opens so that it appears in the list.
		File file = storageFile("notes.txt", "Meeting notes");
		RecordDetails acme = acmeDetails();
		PhoneSteps.addRelated(acme, "7");
		pickFile("notes.txt");
		RecordNew form = AppDriver.follow(acme);
		assertEquals("notes.txt", ((EditText) PhoneSteps.field(form, "File")).getText().toString());
		// Size is the byte count of the UTF-8 content: "Meeting notes" is 13 characters of one
		// byte each.
		assertEquals("13", ((EditText) PhoneSteps.field(form, "Size")).getText().toString());
		form.findViewById(R.id.save_new).performClick();
		assertTrue(form.isFinishing());

		// The saved row is found by its file name in CUSTTXT06. CUSTTXT01 must hold the absolute
		// path and CUSTTXT03 the extension without its dot.
		HashMap<String, String> att = new DBUtils().getValues("select * from medata_7 where CUSTTXT06='notes.txt'", null).get(0);
		assertEquals(file.getAbsolutePath(), att.get("CUSTTXT01"));
		assertEquals("txt", att.get("CUSTTXT03"));
		assertEquals("ACC-1", att.get("CUSTREF1"));
		assertEquals(1, new DBUtils().getValues("select * from me_datarelation where parentid='ACC-1' and childid=?", new String[] { att.get("uid") }).size());
	}

	@Test
	public void signatureDrawnOnThePadIsSavedForTheAccount() throws Exception {
		RecordDetails acme = acmeDetails();
		PhoneSteps.addRelated(acme, "5");
		SignaturePad pad = AppDriver.follow(acme);
		View drawing = ((ViewGroup) pad.findViewById(R.id.signatureLayout)).getChildAt(0);
		// The drawing view must already be laid out, otherwise the stroke coordinates would fall
		// outside it.
		assertTrue(drawing.getWidth() > 0 && drawing.getHeight() > 0);
		stroke(drawing, 10, 10, 120, 60);
		PhoneSteps.menu(pad, R.id.menu_save);
		assertTrue(pad.isFinishing());

		// Excluding SIG-1 makes get(0) return the signature saved in this test rather than SIG-1.
		HashMap<String, String> sig = new DBUtils().getValues("select * from medata_5 where SIGREF1='ACC-1' and uid<>'SIG-1'", null).get(0);
		File png = new File(sig.get("SIGFILE"));
		// The image is named after the record uid, so uid S-9 would give S-9.png.
		assertEquals(sig.get("uid") + ".png", png.getName());
		assertTrue(png.length() > 0);
		assertEquals(1, new DBUtils().getValues("select * from me_datarelation where parentid='ACC-1' and childid=?", new String[] { sig.get("uid") }).size());
		assertEquals(1, new DBUtils().getValues("select * from me_alertdata where alert_type=8 and uid=?", new String[] { sig.get("uid") }).size());
	}

	@Test
	public void editingAnAttachmentsNameKeepsItsFile() {
		RecordDetails acme = acmeDetails();
		ListView rows = PhoneSteps.detailsList(acme);
		// Tapping the details row whose context_id is 7 opens that attachment's own details.
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "context_id", "7"));
		RecordDetails attachment = AppDriver.follow(acme);
		// Item 1 of the details options menu opens the edit form.
		PhoneSteps.menu(attachment, 1);
		RecordEdit edit = AppDriver.follow(attachment);
		assertEquals("welcome.txt", ((EditText) PhoneSteps.field(edit, "File")).getText().toString());
		((EditText) PhoneSteps.field(edit, "File Name")).setText("Welcome letter.txt");
		edit.findViewById(R.id.save_new).performClick();
		assertTrue(edit.isFinishing());

		HashMap<String, String> att = new DBUtils().getValues("select * from medata_7 where uid='ATT-1'", null).get(0);
		assertEquals("Welcome letter.txt", att.get("CUSTTXT06"));
		// CUSTTXT06 takes the new display name while CUSTTXT01 keeps the stored file welcome.txt.
		assertEquals("welcome.txt", att.get("CUSTTXT01"));
	}

	/** The details of Acme Corp, opened from the accounts list. */
	static RecordDetails acmeDetails() {
		// Every call enters a fresh demo session through DemoSession.enter before tapping the row.
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp"));
		return AppDriver.follow(accounts);
	}

	/** A file on the external storage, where the file picker starts. */
	static File storageFile(String name, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Creates any missing directories so the write does not fail on a fresh storage root.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Taps the file in the file picker dialog that shows. */
	static void pickFile(String name) {
		ListView files = ((AlertDialog) PhoneSteps.dialog()).getListView();
		// Items are compared with equals against the adapter's values, so the name must match the
		// picker's entry exactly.
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (name.equals(files.getAdapter().getItem(i))) {
				PhoneSteps.tap(files, i);
				return;
			}
		throw new AssertionError("no file " + name + " in the picker");
	}

	/** A finger stroke from one point to another. */
	static void stroke(View view, float x1, float y1, float x2, float y2) {
		// All four events share one down time and are 50 ms apart. The midpoint move gives the pad
		// a path rather than a single jump: from 10,10 to 120,60 it passes 65,35.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
