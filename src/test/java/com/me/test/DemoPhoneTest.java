/*
 * Checks the phone main screen that the demo link opens: first the tab titles in order, then the
 * Calendar tab's records and the caption of its first row. Last, it checks that the demo calendar
 * dates were moved relative to the current time.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Phone demo: the demo link opens EntityMain with a tab per demo module and the demo records, each row
 * showing what names the record. */
@RunWith(RobolectricTestRunner.class)
public class DemoPhoneTest {

	@Test
	public void demoLinkOpensTheModuleTabsWithTheDemoRecords() {
		EntityMain main = DemoSession.enter();
		TabWidget tabs = main.getTabHost().getTabWidget();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Alerts", "Accounts", "Contacts", "Leads", "Calendar", "Tasks", "Orders"), titles);

		main.getTabHost().setCurrentTabByTag("Calendar");
		// idle gives the tab's list time to load before the adapter is read; without it the list
		// may still hold only its loading row.
		AppDriver.idle(500);
		ListView list = main.getTabHost().getCurrentView().findViewById(R.id.listrecords);
		ListAdapter rows = list.getAdapter();
		List<Object> subjects = new ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) != null) // the paging list's loading row has no item
				subjects.add(((Map<?, ?>) rows.getItem(i)).get("CALSUBJECT"));
		assertEquals(Arrays.asList("Kick-off meeting", "Quarterly review"), subjects);
		// caption2 in row 0's view shows the subject, so the row both holds the naming field and
		// draws it.
		assertEquals("Kick-off meeting", ((TextView) PhoneSteps.rowView(list, 0).findViewById(R.id.caption2)).getText().toString());
		// Runs after the UI checks, against the calendar rows the demo link moved.
		DemoSession.assertCalendarAroundNow();
	}
}
