package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.me.ui.tablet.TabletMain;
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
 * the Dashboard's page is an asset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DemoTabletTest {

	@Test
	public void demoLinkOpensTheModuleListWithTheDemoRecords() throws Exception {
		TabletMain main = DemoSession.enter();
		assertEquals(Arrays.asList("Accounts", "Contacts", "Leads", "Calendar", "Tasks", "Orders", "Dashboard", "Visits"),
				column(main.findViewById(R.id.listt), "listname"));
		AppDriver.idle(500);
		ListView records = main.findViewById(R.id.tabRecordlist).findViewById(R.id.listrecords);
		assertEquals(Arrays.asList("Acme Corp", "Globex Ltd", "Initech"), column(records, "ACCNAME"));

		TabletRecordSteps.module(main, "Dashboard");	// its page comes with the app
		WebView dashboard = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.tabModuleList), "webViewHtml");
		assertEquals("file:///android_asset/HTMLComponents/dashboard/dashboard.html", shadowOf(dashboard).getLastLoadedUrl());
		main.getAssets().open("HTMLComponents/dashboard/dashboard.html").close();
		DemoSession.assertCalendarAroundNow();
	}

	private static List<Object> column(ListView list, String key) {
		ListAdapter rows = list.getAdapter();
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++)
			values.add(((Map<?, ?>) rows.getItem(i)).get(key));
		return values;
	}
}
