/*
 * Phone-demo edit tests that open the edit form from a list row's context menu, change fields
 * through the form's widgets and pickers, save, and read the stored values back with DBUtils. Date
 * and time fields are stored as epoch milliseconds, which the millis helper rebuilds in the
 * default time zone for comparison. Reference fields store the picked record's uid.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.me.main.EntityMain;
import com.me.ui.phone.RecordEdit;
import com.me.ui.phone.RecordList;
import com.me.ui.phone.RecordReferenceList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Phone demo: edit a record from its list row's context menu and save it; the date-time
 * (MeApp.showDateTimeDialog), date and time pickers; a mandatory field left empty; a reference
 * picked from RecordReferenceList, or cleared with its NONE row.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoEditTest {

	@Test
	public void editSavesTheChangedFieldsAndTheListShowsThem() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Acme Corp"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(accounts);

		assertEquals("Acme Corp", ((EditText) PhoneSteps.field(edit, "Account Name")).getText().toString());
		((EditText) PhoneSteps.field(edit, "Phone")).setText("555-0199");
		Spinner industry = PhoneSteps.field(edit, "Industry");
		// Spinner index 3 is Retail, the value then expected in ACCINDUSTRY.
		assertEquals("Technology", industry.getSelectedItem());
		industry.setSelection(3);
		edit.findViewById(R.id.save_new).performClick();
		PhoneSteps.returnTo(accounts, edit);

		HashMap<String, String> acme = account("Acme Corp");
		assertEquals("555-0199", acme.get("ACCPHONE"));
		assertEquals("Retail", acme.get("ACCINDUSTRY"));
		// The update alert of type 3 must carry the record's uid and a title naming the module.
		HashMap<String, String> alert = new DBUtils().getValues("select * from me_alertdata where alert_type=3", null).get(0);
		assertEquals(acme.get("uid"), alert.get("uid"));
		assertEquals("Success, Updated in CRM: Account", alert.get("title"));
		// The list row is read from its adapter map, so this checks the refreshed data rather than
		// the view text.
		assertEquals("555-0199", ((Map<?, ?>) list.getAdapter().getItem(PhoneSteps.row(list, "ACCNAME", "Acme Corp"))).get("ACCPHONE"));
	}

	@Test
	public void emptyMandatoryFieldShowsTheMessageAndSavesNothing() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Globex Ltd"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(accounts);

		((EditText) PhoneSteps.field(edit, "Account Name")).setText(" ");
		((EditText) PhoneSteps.field(edit, "Phone")).setText("555-0000");
		PhoneSteps.menu(edit, 1);
		TextView message = PhoneSteps.dialog().findViewById(android.R.id.message);
		assertEquals("Please enter a value for Account Name !", message.getText().toString());
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(edit.isFinishing());
		// Globex keeps its phone 555-0101, so the new phone typed above was not written either.
		assertEquals("555-0101", account("Globex Ltd").get("ACCPHONE"));
	}

	@Test
	public void dateTimeDateAndTimePickersSetTheSavedValues() {
		EntityMain main = DemoSession.enter();
		RecordList tasks = PhoneSteps.tab(main, "Tasks");
		ListView list = tasks.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "TASKSUBJECT", "Send proposal"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(tasks);

		EditText due = PhoneSteps.field(edit, "Due Date");
		due.performClick();
		DatePicker date = PhoneSteps.dialog().findViewById(R.id.datePicker1);
		// DatePicker months count from 0, so 2 is March, which the field shows as Mar 09, 2031.
		date.updateDate(2031, 2, 9);
		TimePicker time = PhoneSteps.dialog().findViewById(R.id.timePicker1);
		// 16:45 set on the picker is shown in 12-hour form as 04:45 PM.
		time.setCurrentHour(16);
		time.setCurrentMinute(45);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Mar 09, 2031 04:45 PM", due.getText().toString());

		EditText followUp = PhoneSteps.field(edit, "Follow-up Date");
		followUp.performClick();
		((DatePickerDialog) PhoneSteps.dialog()).updateDate(2030, 0, 15);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Jan 15, 2030", followUp.getText().toString());

		EditText call = PhoneSteps.field(edit, "Call Time");
		call.performClick();
		((TimePickerDialog) PhoneSteps.dialog()).updateTime(14, 30);
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2:30 PM", call.getText().toString());

		edit.findViewById(R.id.save_new).performClick();
		HashMap<String, String> task = new DBUtils().getValues("select * from medata_8 where TASKSUBJECT='Send proposal'", null).get(0);
		// Due Date keeps the picked minute, while Follow-up Date is expected at midnight of the
		// picked day.
		assertEquals(millis(2031, 2, 9, 16, 45), Long.parseLong(task.get("TASKDUEDATE")));
		assertEquals(millis(2030, 0, 15, 0, 0), Long.parseLong(task.get("TASKTXT02")));
		// Call Time is compared only by hour and minute, because its date part is not checked.
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(Long.parseLong(task.get("TASKTXT03")));
		assertEquals(14, saved.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, saved.get(Calendar.MINUTE));
	}

	@Test
	public void referenceListPickSetsTheReferenceAndNoneClearsIt() {
		EntityMain main = DemoSession.enter();
		RecordList accounts = PhoneSteps.tab(main, "Accounts");
		ListView list = accounts.findViewById(R.id.listrecords);
		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Globex Ltd"), R.id.edit_item);
		RecordEdit edit = AppDriver.follow(accounts);
		EditText parent = PhoneSteps.field(edit, "Parent Account");
		parent.performClick();
		RecordReferenceList pick = AppDriver.follow(edit);
		assertEquals("Select Accounts", pick.getTitle().toString());
		ListView refs = pick.findViewById(R.id.listrecords);
		PhoneSteps.tap(refs, PhoneSteps.row(refs, "ACCNAME", "Acme Corp"));
		PhoneSteps.returnTo(edit, pick);
		// The field shows the picked row's display text followed by a space.
		assertEquals("Acme Corp ", parent.getText().toString());
		edit.findViewById(R.id.save_new).performClick();
		// ACCREF1 stores the uid of the picked account, not its name.
		assertEquals(account("Acme Corp").get("uid"), account("Globex Ltd").get("ACCREF1"));

		PhoneSteps.contextMenu(list, PhoneSteps.row(list, "ACCNAME", "Initech"), R.id.edit_item);
		edit = AppDriver.follow(accounts);
		parent = PhoneSteps.field(edit, "Parent Account");
		// Initech's form opens with Acme Corp as its parent, and trim drops the trailing space.
		assertEquals("Acme Corp", parent.getText().toString().trim());
		parent.performClick();
		pick = AppDriver.follow(edit);
		refs = pick.findViewById(R.id.listrecords);
		// Row 0 of the reference list is the NONE row, which clears the field when picked.
		assertTrue(((Map<?, ?>) refs.getAdapter().getItem(0)).containsValue("NONE"));
		PhoneSteps.tap(refs, 0);
		PhoneSteps.returnTo(edit, pick);
		edit.findViewById(R.id.save_new).performClick();
		// After NONE the stored reference is the empty string.
		assertEquals("", account("Initech").get("ACCREF1"));
	}

	static long millis(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds so the value equals a time set on the
		// pickers exactly. Months are 0-based, as in the pickers.
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTimeInMillis();
	}

	static HashMap<String, String> account(String name) {
		return new DBUtils().getValues("select * from medata_1 where ACCNAME=?", new String[] { name }).get(0);
	}
}
