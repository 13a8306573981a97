/*
 * Drives the tablet call list in an xlarge landscape configuration. Tests open Calendar or Tasks
 * on TabletMain, fetch the TabCallList fragment from the tabRecordlist container, and act through
 * its title, buttons, spinners and popups. step, choose and pickDay each idle the looper for 300
 * ms, so the list rebuilds before it is read. The lookup test runs against ServerSession and
 * inspects the requests the server received; the session field lets @After stop it. Rows are read
 * back from the listCallrecords adapter as maps.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.me.stubs.MeServer;
import com.me.ui.tablet.TabCallList;
import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabletMain;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Tablet call scheduler: Calendar and Tasks open the call list, whose day is picked, stepped,
 * widened to a week and filtered by status; "add" opens a new record and "lookup" asks the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletCallListTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void calendarDaysArePickedSteppedWidenedAndFilteredAndAddOpensANewAppointmentAndTasksSort() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.module(main, "Calendar");
		TabCallList calls = (TabCallList) main.getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
		// The day under test is taken from the seeded meeting's start, so the assertions follow
		// whatever date the demo data carries.
		long kickOff = Long.parseLong(new DBUtils().getValues("select CALSTARTDATE from medata_6 where CALSUBJECT='Kick-off meeting'", null)
				.get(0).get("CALSTARTDATE"));
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(kickOff);
		String dayTitle = "Calendar- " + new SimpleDateFormat("MMM dd, yyyy").format(day.getTime());

		// Tapping the title opens the calendar popup that pickDay answers.
		main.findViewById(R.id.callTitle).performClick();
		pickDay(day);
		assertEquals(dayTitle, title(main));
		assertEquals(Arrays.asList("Kick-off meeting"), subjects(calls));
		// Next moves one day on, where Quarterly review is the only appointment.
		step(main, R.id.action_btn_call_next);
		assertEquals(Arrays.asList("Quarterly review"), subjects(calls));
		choose(calls.getView().findViewById(101), 2);	// status "Held"
		assertEquals(Arrays.asList("Quarterly review"), subjects(calls));
		// Back on the first day with Held still chosen, the list is empty.
		step(main, R.id.action_btn_call_prev);
		assertEquals(dayTitle, title(main));
		assertEquals(Arrays.asList(), subjects(calls));
		choose(calls.getView().findViewById(101), 0);	// all statuses
		assertEquals(Arrays.asList("Kick-off meeting"), subjects(calls));
		choose(calls.getView().findViewById(102), 1);	// period "Week"
		// A week title shows the start month and day, then the end day: three letters, two digits,
		// a dash and a number.
		assertTrue(title(main), title(main).matches("Calendar- \\w{3} \\d\\d - \\d+"));
		assertTrue(subjects(calls).contains("Kick-off meeting"));

		calls.getView().findViewById(R.id.calladdbtn).performClick();
		Intent add = AppDriver.nextStarted(main, 5000);
		assertEquals(TabRecordNew.class.getName(), add.getComponent().getClassName());
		// add starts TabRecordNew for module 6, whose records sit in medata_6 as this calendar's
		// do.
		assertEquals("6", add.getStringExtra("moduleid"));

		// Tasks follow the chosen sort; the second task is made due a second after the first, so both show on one day
		DBUtils db = new DBUtils();
		long callBack = Long.parseLong(db.getValues("select TASKDUEDATE from medata_8 where TASKSUBJECT='Call back Globex'", null).get(0).get("TASKDUEDATE"));
		ContentValues due = new ContentValues();
		due.put("TASKDUEDATE", String.valueOf(callBack + 1000));
		db.update("medata_8", due, "TASKSUBJECT", "Send proposal");
		TabletRecordSteps.module(main, "Tasks");
		TabCallList tasks = (TabCallList) main.getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
		day.setTimeInMillis(callBack);
		main.findViewById(R.id.callTitle).performClick();
		pickDay(day);
		// The default sort lists the earlier due date first; choosing Due Date and then Descending
		// in the sort popup reverses the two.
		assertEquals(Arrays.asList("Call back Globex", "Send proposal"), values(tasks, "TASKSUBJECT"));
		tasks.getView().findViewById(R.id.callsortbtn).performClick();
		TabletRecordSteps.popupItem("Due Date");
		TabletRecordSteps.popupItem("Descending");
		assertEquals(Arrays.asList("Send proposal", "Call back Globex"), values(tasks, "TASKSUBJECT"));
	}

	@Test
	public void taskLookupReachesTheServerAndItsResultIsListed() throws Exception {
		// This test logs in to ServerSession instead of the demo, because lookup sends a request
		// to the server.
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();
		TabletRecordSteps.module(main, "Tasks");
		TabCallList tasks = (TabCallList) main.getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);

		View lookup = tasks.getView().findViewById(R.id.calllookuobtn);
		assertEquals(View.VISIBLE, lookup.getVisibility());
		lookup.performClick();
		// Idling lets the lookup popup appear before its EditText is searched for.
		AppDriver.idle(200);
		((EditText) find(TabletRecordSteps.popup().getContentView(), EditText.class)).setText("Globex");
		TabletRecordSteps.popupItem("Lookup");
		// The lookup runs in a started service, which the session runs by hand.
		session.runStartedServices();
		// lookupRow returns an empty map until a row with listType lookuplist exists, so the
		// condition stays false until that row's lookupCount is 1.
		AppDriver.waitFor("the lookup answer", 20000, () -> "1".equals(lookupRow(tasks).get("lookupCount")));

		boolean asked = false;
		// Any received request whose operation is Lkup and whose XML contains the search text
		// counts.
		for (MeServer.Received r : session.server.getRequests())
			asked |= "Lkup".equals(r.operation) && r.xml.contains("Globex");
		assertTrue("lookup request received", asked);
		// me_lookup keeps the lookup's status for module 8; 2 is the value the test expects once
		// the answer is stored.
		assertEquals("2", new DBUtils().getValues("select status from me_lookup where module_id='8'", null).get(0).get("status"));
	}

	@Test
	public void turningTheTabletKeepsTheCallList() {
		TabletMain main = TabletRecordSteps.demo();
		TabletRecordSteps.module(main, "Calendar");
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		// Portrait is built by swapping the width and height in dp.
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
		// The change is applied through the controller that AppDriver.open kept last.
		AppDriver.lastOpened.configurationChange(turned);
		AppDriver.idle(300);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabRecordlist) instanceof TabCallList);
	}

	private static Map<?, ?> lookupRow(TabCallList calls) {
		ListAdapter rows = ((ListView) calls.getView().findViewById(R.id.listCallrecords)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if ("lookuplist".equals(((Map<?, ?>) rows.getItem(i)).get("listType")))
				return (Map<?, ?>) rows.getItem(i);
		// Returns an empty map, not null, so callers can call get before the row appears.
		return java.util.Collections.emptyMap();
	}

	/** The subjects of the appointments the call list shows. */
	private static List<Object> subjects(TabCallList calls) {
		return values(calls, "CALSUBJECT");
	}

	private static List<Object> values(TabCallList calls, String key) {
		ListAdapter rows = ((ListView) calls.getView().findViewById(R.id.listCallrecords)).getAdapter();
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++)
			values.add(((Map<?, ?>) rows.getItem(i)).get(key));
		return values;
	}

	private static void step(TabletMain main, int button) {
		main.findViewById(button).performClick();
		AppDriver.idle(300);
	}

	private static String title(TabletMain main) {
		return ((TextView) main.findViewById(R.id.callTitle)).getText().toString();
	}

	/** The user touches the spinner and picks the entry. */
	private static void choose(Spinner spinner, int position) {
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		spinner.setSelection(position);
		// The listener is called directly with position as both position and id, after the touch
		// and the selection.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		AppDriver.idle(300);
	}

	/** Taps the day in the calendar popup (its day-selected callback, as the month view makes it). */
	private static void pickDay(Calendar day) {
		CalendarView calendar = (CalendarView) TabletRecordSteps.popup().getContentView();
		// The date listener is read by reflection from the CalendarView's private delegate. It is
		// then called with the year, the zero-based month and the day of month.
		Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
		CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
		listener.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		AppDriver.idle(300);
	}

	private static View find(View v, Class<?> type) {
		// Searches depth first, the view itself and then each child in order, and returns null
		// when nothing matches.
		if (type.isInstance(v))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
