/*
 * Checks the tablet demo's details pane, its custom actions and the demo refusal of server lookup,
 * with no server session. The details ListView mixes row kinds; only Map items are related lists
 * with listname and relcount. A custom action loads a page into a WebView. Since scripts do not
 * run under Robolectric, loaded reports the page finished and call invokes the page's meandroid
 * bridge method by reflection. The argument is cut from the page source by between.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tablet demo: record details with related lists, custom actions; no server lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletDemoDetailsTest {

	@Test
	public void detailsShowTheRecordAndItsRelatedAndParentRecords() {
		TabletMain main = TabletRecordSteps.demo();
		ListView details = TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		assertEquals("Acme Corp", TabletRecordSteps.header(main, R.id.heading).getText().toString());
		assertTrue(TabletRecordSteps.header(main, R.id.subdetails).getText().toString().startsWith("555-0100"));
		assertEquals("Acme Corp ", title(main));
		List<String> related = new ArrayList<String>();
		// Non-Map items are skipped, so only the six related lists with their counts are
		// collected.
		for (int i = 0; i < details.getAdapter().getCount(); i++)
			if (details.getAdapter().getItem(i) instanceof Map) {
				Map<?, ?> row = (Map<?, ?>) details.getAdapter().getItem(i);
				related.add(row.get("listname") + " " + row.get("relcount"));
			}
		assertEquals(Arrays.asList("Contacts (1)", "Signatures (1)", "Calendar (1)", "Attachments (1)", "Tasks (1)", "Orders (1)"), related);

		// one related contact opens its details at once; the contact's parent row opens the account
		PhoneSteps.tap(details, TabletRecordSteps.related(details, "Contacts"));
		AppDriver.idle(300);
		assertEquals("Jane Doe ", title(main));
		details = TabletRecordSteps.details(main);
		PhoneSteps.tap(details, TabletRecordSteps.related(details, "Account"));
		AppDriver.idle(300);
		assertEquals("Acme Corp", TabletRecordSteps.header(main, R.id.heading).getText().toString());

		// Back returns to the contact's details; its heading is trimmed before comparing.
		TabletRecordSteps.toolbar(main, R.id.action_btn_back);
		assertEquals("Jane", TabletRecordSteps.header(main, R.id.heading).getText().toString().trim());
	}

	@Test
	public void customActionsRunTheirScriptsAndInsertOpensTheNewRecordForm() throws Exception {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.open(main, "ACCNAME", "Acme Corp");
		TabletRecordSteps.toolbar(main, R.id.action_customaction);
		TabletRecordSteps.popupItem("Mark Reviewed");
		WebView script = main.findViewById(R.id.webViewCustom);
		// The page source is kept before loaded, to cut out what its script would pass.
		String page = shadowOf(script).getLastLoadDataWithBaseURL().data;
		loaded(script);
		// Once the page has finished, the app loads javascript:onActionJSON() into it.
		assertEquals("javascript:onActionJSON();", shadowOf(script).getLastLoadedUrl());
		// what the page's onActionJSON calls (JavaScript does not run under Robolectric)
		call(script, "retAlertValue", between(page, "retAlertValue(\"", "\")"));
		assertEquals("Account reviewed", ((TextView) PhoneSteps.dialog().findViewById(android.R.id.message)).getText().toString());
		PhoneSteps.press(android.content.DialogInterface.BUTTON_POSITIVE);

		TabletRecordSteps.toolbar(main, R.id.action_customaction);
		TabletRecordSteps.popupItem("Follow-up Task");
		page = shadowOf(script).getLastLoadDataWithBaseURL().data;
		loaded(script);
		// retValue opens the new Task form prefilled with the subject and the account.
		call(script, "retValue", between(page, "retValue( '", "')"));
		TabRecordNew form = TabletRecordSteps.form(main);
		assertEquals("New Task", form.getTitle().toString());
		assertEquals("Follow up", ((EditText) TabletRecordSteps.field(form, "Subject")).getText().toString());
		assertEquals("Acme Corp", ((EditText) TabletRecordSteps.field(form, "Account")).getText().toString().trim());
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);

		HashMap<String, String> task = new DBUtils().getValues("select * from medata_8 where TASKSUBJECT='Follow up'", null).get(0);
		// Saving ties the task to account ACC-1 through TASKREF1 and records one alert of type 8
		// for its uid.
		assertEquals("ACC-1", task.get("TASKREF1"));
		assertEquals(1, new DBUtils().getValues("select * from me_alertdata where alert_type=8 and uid=?", new String[] { task.get("uid") }).size());
	}

	@Test
	public void lookupOnTheServerIsNotOfferedInDemo() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.toolbar(main, R.id.action_btn_lookup);
		assertEquals("This feature is not available in demo mode.",
				((TextView) PhoneSteps.dialog().findViewById(android.R.id.message)).getText().toString());
		// The refusal stores no lookup row.
		assertTrue(new DBUtils().getValues("select * from me_lookup", null).isEmpty());
	}

	private static String title(TabletMain main) {
		return ((TextView) main.findViewById(R.id.detailsTitle)).getText().toString();
	}

	/** The page has loaded: the web view tells its client, as a WebView does. */
	private static void loaded(WebView page) {
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		AppDriver.idle(100);
	}

	private static String between(String text, String start, String end) {
		// For text "retValue( 'X')", start "retValue( '" (11 characters) and end "')", from is 11
		// and the result is "X".
		int from = text.indexOf(start) + start.length();
		return text.substring(from, text.indexOf(end, from));
	}

	/** Calls a method of the page's "meandroid" bridge, as the page's script does. */
	private static void call(WebView page, String method, String argument) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("meandroid");
		// getMethod finds only public methods; setAccessible lets the call pass even when the
		// bridge class is not public.
		Method m = bridge.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(bridge, argument);
		AppDriver.idle(300);
	}
}
