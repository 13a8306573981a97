/*
 * Walks the tablet demo through saving an edit, picking and clearing a parent reference, creating
 * accounts and related contacts, removing a record and saving a signature. Each flow opens a form
 * from the toolbar or the details pane with TabletRecordSteps, saves it from the menu and goes
 * back. The result is then read from the database through DBUtils and DemoEditTest.account, from
 * the alert table and from the refreshed list or details. No server session is started, so every
 * change stays in the local demo database.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.me.ui.tablet.TabRecordEdit;
import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabRecordReferenceList;
import com.me.ui.tablet.TabSignaturePad;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** Tablet demo: edit, new, reference picker, delete and signature of records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletDemoEditTest {

	@Test
	public void editFromTheDetailsSavesAndTheDetailsShowTheChange() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		TabletRecordSteps.toolbar(main, R.id.action_btn_edit);
		TabRecordEdit edit = TabletRecordSteps.form(main);
		assertEquals("Acme Corp ", edit.getTitle().toString());
		((EditText) TabletRecordSteps.field(edit, "Phone")).setText("555-0199");
		PhoneSteps.menu(edit, R.id.menu_save);
		TabletRecordSteps.back(main, edit);

		// The edit is stored on the account row and leaves one alert of type 3 for uid ACC-1.
		assertEquals("555-0199", DemoEditTest.account("Acme Corp").get("ACCPHONE"));
		HashMap<String, String> alert = new DBUtils().getValues("select * from me_alertdata where alert_type=3", null).get(0);
		assertEquals("ACC-1", alert.get("uid"));
		// The header starts with the new phone, so the details were refreshed after the form
		// closed.
		assertTrue(TabletRecordSteps.header(main, R.id.subdetails).getText().toString().startsWith("555-0199"));
	}

	@Test
	public void referencePickerSetsTheReferenceAndNoneClearsIt() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.open(main, "ACCNAME", "Globex Ltd");
		TabletRecordSteps.toolbar(main, R.id.action_btn_edit);
		TabRecordEdit edit = TabletRecordSteps.form(main);
		EditText parent = TabletRecordSteps.field(edit, "Parent Account");
		parent.performClick();
		// Clicking the reference field opens TabRecordReferenceList; returnTo brings the pick back
		// to the edit form.
		TabRecordReferenceList pick = AppDriver.follow(edit);
		assertEquals("Select Accounts", pick.getTitle().toString());
		ListView refs = pick.findViewById(R.id.listrefs);
		PhoneSteps.tap(refs, PhoneSteps.row(refs, "ACCNAME", "Acme Corp"));
		PhoneSteps.returnTo(edit, pick);
		// The field shows the picked name with a trailing space, while ACCREF1 stores the uid
		// ACC-1.
		assertEquals("Acme Corp ", parent.getText().toString());
		PhoneSteps.menu(edit, R.id.menu_save);
		assertEquals("ACC-1", DemoEditTest.account("Globex Ltd").get("ACCREF1"));
		TabletRecordSteps.back(main, edit);

		TabletRecordSteps.open(main, "ACCNAME", "Initech");
		TabletRecordSteps.toolbar(main, R.id.action_btn_edit);
		edit = TabletRecordSteps.form(main);
		parent = TabletRecordSteps.field(edit, "Parent Account");
		// This account already has the first account as parent; trim drops the trailing space.
		assertEquals("Acme Corp", parent.getText().toString().trim());
		parent.performClick();
		pick = AppDriver.follow(edit);
		refs = pick.findViewById(R.id.listrefs);
		// Row 0 of the picker holds NONE; choosing it saves ACCREF1 as an empty string.
		assertTrue(((java.util.Map<?, ?>) refs.getAdapter().getItem(0)).containsValue("NONE"));
		PhoneSteps.tap(refs, 0);
		PhoneSteps.returnTo(edit, pick);
		PhoneSteps.menu(edit, R.id.menu_save);
		assertEquals("", DemoEditTest.account("Initech").get("ACCREF1"));
	}

	@Test
	public void newRecordFromTheListIsSavedAndListed() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.toolbar(main, R.id.action_btn_new);
		TabRecordNew form = TabletRecordSteps.form(main);
		assertEquals("New Account", form.getTitle().toString());
		PhoneSteps.menu(form, R.id.menu_save);
		// Saving without the required name shows this message and keeps the form open.
		assertEquals("Please enter a value for Account Name !",
				((TextView) PhoneSteps.dialog().findViewById(android.R.id.message)).getText().toString());
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(form.isFinishing());

		((EditText) TabletRecordSteps.field(form, "Account Name")).setText("Wayne Enterprises");
		((EditText) TabletRecordSteps.field(form, "Phone")).setText("555-0142");
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);

		HashMap<String, String> wayne = DemoEditTest.account("Wayne Enterprises");
		assertEquals("555-0142", wayne.get("ACCPHONE"));
		// A record made on the device has istemporary "1" and one alert of type 8 for its uid.
		assertEquals("1", wayne.get("istemporary"));
		assertEquals(1, new DBUtils().getValues("select * from me_alertdata where alert_type=8 and uid=?", new String[] { wayne.get("uid") }).size());
		ListView list = TabletRecordSteps.records(main);
		// row looks the new account up in the refreshed list; its result is not used.
		PhoneSteps.row(list, "ACCNAME", "Wayne Enterprises");
	}

	@Test
	public void newContactFromTheRelatedListBelongsToTheAccountAndIsListedThere() {
		TabletMain main = TabletRecordSteps.demo();
		ListView details = TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		// The add button lives in the related-list row's view, so the view is fetched rather than
		// the adapter item.
		PhoneSteps.rowView(details, TabletRecordSteps.related(details, "Contacts")).findViewById(R.id.addbtn).performClick();
		TabRecordNew form = TabletRecordSteps.form(main);
		// The new contact form comes prefilled with the account whose details were open.
		assertEquals("Acme Corp", ((EditText) TabletRecordSteps.field(form, "Account")).getText().toString().trim());
		((EditText) TabletRecordSteps.field(form, "Last Name")).setText("Roe");
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);

		HashMap<String, String> roe = new DBUtils().getValues("select * from medata_2 where CONTLASTNAME='Roe'", null).get(0);
		assertEquals("ACC-1", roe.get("CONTREF1"));
		details = TabletRecordSteps.details(main);
		int contacts = TabletRecordSteps.related(details, "Contacts");
		// The related count reads "(2)" once the second contact exists.
		assertEquals("(2)", ((java.util.Map<?, ?>) details.getAdapter().getItem(contacts)).get("relcount"));
		PhoneSteps.tap(details, contacts);
		ListView related = TabletRecordSteps.detailsPane(main).getView().findViewById(R.id.listrecords);
		assertEquals(2, related.getAdapter().getCount());

		// the related list's own add button does the same
		TabletRecordSteps.toolbar(main, R.id.action_btn_new_related);
		form = TabletRecordSteps.form(main);
		((EditText) TabletRecordSteps.field(form, "Last Name")).setText("Poe");
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);
		assertEquals("ACC-1", new DBUtils().getValues("select * from medata_2 where CONTLASTNAME='Poe'", null).get(0).get("CONTREF1"));

		PhoneSteps.tap(related, PhoneSteps.row(related, "CONTLASTNAME", "Roe"));
		AppDriver.idle(300);
		// The subdetails header has several lines; the first carries the last name.
		assertEquals("Roe", TabletRecordSteps.header(main, R.id.subdetails).getText().toString().trim().split("\n")[0].trim());
	}

	@Test
	public void deleteFromTheDetailsRemovesTheRecordFromDeviceAndList() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.open(main, "ACCNAME", "Initech");
		TabletRecordSteps.toolbar(main, R.id.action_delete);
		AppDriver.idle(300);
		// The removal and its type-9 alert are polled for up to 5 seconds each, as they may land
		// after the click returns.
		PhoneSteps.press(DialogInterface.BUTTON_POSITIVE);	// Remove (from the device)
		AppDriver.waitFor("Initech removed", 5000, () -> new DBUtils().getValues("select * from medata_1 where ACCNAME='Initech'", null).isEmpty());
		AppDriver.waitFor("the remove alert", 5000, () -> !new DBUtils().getValues("select * from me_alertdata where alert_type=9 and uid='ACC-3'", null).isEmpty());
		ListView list = TabletRecordSteps.records(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertFalse("Initech".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("ACCNAME")));
	}

	@Test
	public void signatureFromTheRelatedListIsSavedAsPictureAndRecordOfTheAccount() {
		TabletMain main = TabletRecordSteps.demo();
		ListView details = TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		PhoneSteps.rowView(details, TabletRecordSteps.related(details, "Signatures")).findViewById(R.id.addbtn).performClick();
		TabSignaturePad pad = TabletRecordSteps.form(main);
		assertEquals("New Signature", pad.getTitle().toString());
		TabletRecordSteps.sign(pad);
		PhoneSteps.menu(pad, R.id.menu_save);
		TabletRecordSteps.back(main, pad);

		// The demo already holds SIG-1, so excluding it leaves only the new signature.
		List<HashMap<String, String>> signatures = new DBUtils().getValues("select * from medata_5 where SIGREF1='ACC-1' and uid!='SIG-1'", null);
		assertEquals(1, signatures.size());
		File png = new File(signatures.get(0).get("SIGFILE"));
		// The picture is saved as the signature's uid plus ".png" and must be non-empty.
		assertTrue(png.getName().equals(signatures.get(0).get("uid") + ".png") && png.length() > 0);
		// The signature is also linked to ACC-1 through one me_datarelation row.
		assertEquals(1, new DBUtils().getValues("select * from me_datarelation where parentid='ACC-1' and childid=?", new String[] { signatures.get(0).get("uid") }).size());
		details = TabletRecordSteps.details(main);
		assertEquals("(2)", ((java.util.Map<?, ?>) details.getAdapter().getItem(TabletRecordSteps.related(details, "Signatures"))).get("relcount"));
	}
}
