/*
 * Drives the phone New Record screen and then checks both the screen and the local tables it
 * writes. Each test enters the demo session, moves between screens with PhoneSteps and
 * AppDriver.follow (which opens the intent the previous screen started), saves with the save_new
 * button, and reads medata_2, medata_8, me_alertdata and me_datarelation through DBUtils. The
 * checks depend on the demo's seeded rows: two contacts, the account whose uid is ACC-1, and one
 * task already related to that account. The order of steps matters, because follow only sees
 * activities started after the last one it consumed.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.me.ui.phone.RecordDetails;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordNew;
import com.me.ui.phone.RecordReferenceList;
import com.me.ui.phone.RecordRelatedList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Phone demo: create a record from a module list's New, from a details screen's related-list
 * add button (CustomeRelViewAdapter) and from a related list's New; the date and time pickers; a
 * mandatory field left empty; a prefilled parent reference cleared with NONE.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoNewTest {

	@Test
	public void newFromTheListSavesTheRecordAndTheListShowsIt() {
		// Each test enters the demo session itself, so the seeded rows it checks against are the
		// demo's own.
		EntityMain main = DemoSession.enter();
		RecordList contacts = PhoneSteps.tab(main, "Contacts");
		// Menu item 1 on a module list is New. follow then opens the RecordNew screen the list
		// started, whose title names the module in the singular.
		PhoneSteps.menu(contacts, 1);
		RecordNew form = AppDriver.follow(contacts);
		assertEquals("New Contact", form.getTitle().toString());
		((EditText) PhoneSteps.field(form, "First Name")).setText("Ann");
		((EditText) PhoneSteps.field(form, "Last Name")).setText("Lee");
		((EditText) PhoneSteps.field(form, "Phone")).setText("555-0177");
		// After the save, returnTo hands control back to the list, so later reads of the list
		// reflect the saved record.
		form.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(contacts, form);

		// A record created on the device is stored with istemporary 1 and a device-side uid that
		// the regex checks: digits, a C, anything, then ANDID. The same uid keys the type 8 alert
		// that the save writes.
		HashMap<String, String> ann = new DBUtils().getValues("select * from medata_2 where CONTLASTNAME='Lee'", null).get(0);
		assertEquals("Ann", ann.get("CONTFIRSTNAME"));
		assertEquals("1", ann.get("istemporary"));
		assertTrue(ann.get("uid"), ann.get("uid").matches("\\d+C.+ANDID"));
		HashMap<String, String> alert = new DBUtils().getValues("select * from me_alertdata where alert_type=8", null).get(0);
		assertEquals(ann.get("uid"), alert.get("uid"));
		assertEquals("New Contact", alert.get("title"));
		// The save also posts a notification whose title joins the alert status and the alert
		// title, separated by a comma.
		assertEquals("Success, New Contact", PhoneSteps.lastNotificationTitle());
		ListView list = contacts.findViewById(R.id.listrecords);
		// row finds the adapter position whose CONTLASTNAME is the new last name, and that row's
		// map must carry the typed phone under CONTPHONE.
		assertEquals("555-0177", ((Map<?, ?>) list.getAdapter().getItem(PhoneSteps.row(list, "CONTLASTNAME", "Lee"))).get("CONTPHONE"));
	}

	@Test
	public void aFieldHiddenByItsFlagShowsWhenItsConditionStopsHoldingItBack() {
		EntityMain main = DemoSession.enter();
		DBUtils db = new DBUtils();
		db.execute("update cad_formfields set other='02000' where field_id=102");	// Phone starts hidden on New
		// On a new record IsNew==1 is true, so the OR holds whatever the industry is. The
		// assertion below expects the field to be shown.
		db.execute("insert into cad_field_conditions values (1, 102, 1, 'IsNew==1 OR ACCINDUSTRY==Mining', '')");
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		PhoneSteps.menu(accounts, 1);
		RecordNew form = AppDriver.follow(accounts);
		AppDriver.idle(300);	// the industry picklist reports its first entry, not Mining
		// Visibility is read from the field's parent view, the container the test expects to be
		// shown.
		assertEquals(View.VISIBLE, ((View) PhoneSteps.field(form, "Phone").getParent()).getVisibility());
	}

	@Test
	public void emptyMandatoryFieldShowsTheMessageAndSavesNothing() {
		EntityMain main = DemoSession.enter();
		RecordList contacts = PhoneSteps.tab(main, "Contacts");
		PhoneSteps.menu(contacts, 1);
		RecordNew form = AppDriver.follow(contacts);
		((EditText) PhoneSteps.field(form, "First Name")).setText("Nobody");
		// Last Name is left empty, so the save shows a dialog that names the missing field instead
		// of saving.
		form.findViewById(R.id.save_new).performClick();
		TextView message = PhoneSteps.dialog().findViewById(android.R.id.message);
		assertEquals("Please enter a value for Last Name !", message.getText().toString());
		assertFalse(form.isFinishing());
		// medata_2 still holds only the demo's two contacts, so nothing was written.
		assertEquals(2, new DBUtils().getValues("select * from medata_2", null).size());
	}

	@Test
	public void addOnARelatedListCreatesAChildOfTheRecordWithItsDates() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		// Tapping the account's row on the list starts RecordDetails for that account.
		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp"));
		RecordDetails details = AppDriver.follow(accounts);
		ListView rows = PhoneSteps.detailsList(details);
		// Related lists are rows of the details list keyed by context_id. 8 is the module whose
		// records sit in medata_8, and the account starts with one of them.
		int tasks = PhoneSteps.row(rows, "context_id", "8");
		assertEquals("(1)", ((Map<?, ?>) rows.getAdapter().getItem(tasks)).get("relcount"));
		// addRelated presses the add button on that related row. The form it starts comes
		// prefilled with the parent in its Account field.
		PhoneSteps.addRelated(details, "8");
		RecordNew form = AppDriver.follow(details);

		assertEquals("Acme Corp", ((EditText) PhoneSteps.field(form, "Account")).getText().toString().trim());
		((EditText) PhoneSteps.field(form, "Subject")).setText("Follow-up call");
		EditText followUp = PhoneSteps.field(form, "Follow-up Date");
		followUp.performClick();
		((DatePickerDialog) PhoneSteps.dialog()).updateDate(2030, 0, 15);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		EditText call = PhoneSteps.field(form, "Call Time");
		call.performClick();
		((TimePickerDialog) PhoneSteps.dialog()).updateTime(9, 5);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		form.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(details, form);

		HashMap<String, String> task = new DBUtils().getValues("select * from medata_8 where TASKSUBJECT='Follow-up call'", null).get(0);
		// The saved task holds the parent uid in TASKREF1 and the picked date as the millis that
		// DemoEditTest.millis gives for that day at 0:00. TASKTXT03 holds millis whose hour and
		// minute are 9 and 5.
		assertEquals("ACC-1", task.get("TASKREF1"));
		assertEquals(DemoEditTest.millis(2030, 0, 15, 0, 0), Long.parseLong(task.get("TASKTXT02")));
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(Long.parseLong(task.get("TASKTXT03")));
		assertEquals(9, saved.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, saved.get(Calendar.MINUTE));
		// Exactly one me_datarelation row must link ACC-1 to the new task's uid.
		assertEquals(1, new DBUtils().getValues("select * from me_datarelation where parentid='ACC-1' and childid=?", new String[] { task.get("uid") }).size());
		rows = PhoneSteps.detailsList(details);
		// The details list is read again, so the related count has risen from (1) to (2).
		assertEquals("(2)", ((Map<?, ?>) rows.getAdapter().getItem(PhoneSteps.row(rows, "context_id", "8"))).get("relcount"));

		// with two tasks the related list opens as a list, whose New makes a third
		PhoneSteps.tap(rows, PhoneSteps.row(rows, "context_id", "8"));
		RecordRelatedList related = AppDriver.follow(details);
		assertEquals(2, PhoneSteps.records(related.getListView()));
		// Menu item 100 is this related list's New, and the form it opens keeps the parent
		// prefilled.
		PhoneSteps.menu(related, 100);
		form = AppDriver.follow(related);
		assertEquals("Acme Corp", ((EditText) PhoneSteps.field(form, "Account")).getText().toString().trim());
		((EditText) PhoneSteps.field(form, "Subject")).setText("Send contract");
		form.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(related, form);
		// The related list shows three records after the return, so it has reloaded with the new
		// one.
		assertEquals(3, PhoneSteps.records(related.getListView()));
		assertTrue(PhoneSteps.has(related.getListView(), "TASKSUBJECT", "Send contract"));
	}

	@Test
	public void noneInTheReferenceListClearsThePrefilledParent() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.tap(list, PhoneSteps.row(list, "ACCNAME", "Globex Ltd"));
		RecordDetails details = AppDriver.follow(accounts);
		// Related row 2 is the module whose records sit in medata_2, so the form is a new contact
		// under this account.
		PhoneSteps.addRelated(details, "2");
		RecordNew form = AppDriver.follow(details);
		EditText account = PhoneSteps.field(form, "Account");
		assertEquals("Globex Ltd", account.getText().toString().trim());
		// Clicking the reference field starts RecordReferenceList. Its first row is NONE, which
		// empties the field once the form regains control.
		account.performClick();
		RecordReferenceList pick = AppDriver.follow(form);
		PhoneSteps.tap(pick.findViewById(R.id.listrecords), 0);
		PhoneSteps.returnTo(form, pick);
		assertEquals("", account.getText().toString());
		((EditText) PhoneSteps.field(form, "Last Name")).setText("Solo");
		form.findViewById(R.id.save_new).performClick();

		HashMap<String, String> solo = new DBUtils().getValues("select * from medata_2 where CONTLASTNAME='Solo'", null).get(0);
		// With the reference cleared, CONTREF1 is saved empty and no me_datarelation row is
		// written for the new child.
		assertEquals("", solo.get("CONTREF1"));
		assertEquals(0, new DBUtils().getValues("select * from me_datarelation where childid=?", new String[] { solo.get("uid") }).size());
	}
}
