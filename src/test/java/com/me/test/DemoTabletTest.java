package com.me.test;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.me.ui.tablet.TabletMain;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Tablet demo: the demo link opens TabletMain with the demo modules and the first one's records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DemoTabletTest {

	@Test
	public void demoLinkOpensTheModuleListWithTheDemoRecords() {
		TabletMain main = DemoSession.enter();
		assertEquals(Arrays.asList("Accounts", "Contacts", "Leads", "Calendar", "Tasks", "Orders"),
				column(main.findViewById(R.id.listt), "listname"));
		AppDriver.idle(500);
		ListView records = main.findViewById(R.id.tabRecordlist).findViewById(R.id.listrecords);
		assertEquals(Arrays.asList("Acme Corp", "Globex Ltd", "Initech"), column(records, "ACCNAME"));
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
