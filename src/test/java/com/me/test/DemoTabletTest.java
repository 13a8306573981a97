/*
 * Runs the demo under an extra-large landscape configuration, so the demo link opens the tablet
 * main screen. It checks the module list and the first module's records. For the two web modules
 * it reads the fragment's private webViewHtml field by reflection, compares the loaded asset URL
 * and opens the asset to show it is packaged. It then plays the page's side of the meandroid
 * bridge by passing JSON requests to retValue: a select, whose answer is loaded back into the
 * page, and an insert, which opens the plain New form for module 26.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabletMain;
import com.me.utils.MeHTMLInterface;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Tablet demo: the demo link opens TabletMain with the demo modules and the first one's records;
 * the Dashboard's and Visits' pages are assets, and Visits' New Visit opens the plain form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DemoTabletTest {

	@Test
	public void demoLinkOpensTheModuleListWithTheDemoRecords() throws Exception {
		TabletMain main = DemoSession.enter();
		assertEquals(Arrays.asList("Accounts", "Contacts", "Leads", "Calendar", "Tasks", "Orders", "Dashboard", "Visits"),
				column(main.findViewById(R.id.listt), "listname"));
		// idle lets the first module's records load into the record list fragment before they are
		// read.
		AppDriver.idle(500);
		ListView records = main.findViewById(R.id.tabRecordlist).findViewById(R.id.listrecords);
		assertEquals(Arrays.asList("Acme Corp", "Globex Ltd", "Initech"), column(records, "ACCNAME"));

		TabletRecordSteps.module(main, "Dashboard");	// its page comes with the app
		WebView dashboard = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.tabModuleList), "webViewHtml");
		assertEquals("file:///android_asset/HTMLComponents/dashboard/dashboard.html", shadowOf(dashboard).getLastLoadedUrl());
		// open throws an IOException if the asset is not packaged, so opening and closing it
		// proves the URL points at a real file.
		main.getAssets().open("HTMLComponents/dashboard/dashboard.html").close();

		TabletRecordSteps.module(main, "Visits");	// so is Visits' list page, whose select lists the seed visits
		// Visits reuses the same WebView, so the object held as dashboard now shows the visits
		// page.
		assertEquals("file:///android_asset/HTMLComponents/visits/visits.html", shadowOf(dashboard).getLastLoadedUrl());
		main.getAssets().open("HTMLComponents/visits/visits.html").close();
		MeHTMLInterface page = (MeHTMLInterface) shadowOf(dashboard).getJavascriptInterface("meandroid");
		// The select asks for module 26's VISITSUBJECT values. The app answers by loading a URL
		// into the page, and that URL must contain both seeded subjects.
		page.retValue("[{\"action\":\"select\",\"invoke\":\"showVisits\",\"parameters\":[{\"modulefields\":[{\"module\":\"26\",\"fields\":\"VISITSUBJECT\"}]}]}]");
		// idle gives the app time to answer before the last loaded URL is read.
		AppDriver.idle(300);
		String shown = shadowOf(dashboard).getLastLoadedUrl();
		assertTrue(shown, shown.contains("Site visit Acme") && shown.contains("Site visit Globex"));
		// An insert for module 26 with no fields and showui "yes" opens the New Visit form.
		page.retValue("[{\"action\":\"insert\",\"module\":\"26\",\"upsync\":\"yes\",\"showui\":\"yes\",\"fields\":[]}]");
		TabRecordNew form = TabletRecordSteps.form(main);	// New Visit: the plain form
		TabletRecordSteps.field(form, "Notes");
		((EditText) TabletRecordSteps.field(form, "Subject")).setText("Site visit Initech");
		// The form saves through its options menu item R.id.menu_save.
		PhoneSteps.menu(form, R.id.menu_save);
		TabletRecordSteps.back(main, form);
		// Two seeded visits plus the new one give 3 local records in module 26.
		assertEquals(3, ServerSession.localRecords("26"));
		DemoSession.assertCalendarAroundNow();
	}

	/**
	 * Every adapter item is cast to Map, so a list with a non-map row fails here with a
	 * ClassCastException.
	 */
	private static List<Object> column(ListView list, String key) {
		ListAdapter rows = list.getAdapter();
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++)
			values.add(((Map<?, ?>) rows.getItem(i)).get(key));
		return values;
	}
}
