package com.me.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.main.MobileEdgeApp;
import com.me.ui.tablet.TabletMain;
import com.velbenia.oraclecrmod.R;

import org.robolectric.RuntimeEnvironment;

/** Tablet steps on the record panes: rows of the list and details panes, toolbar, popups, forms. */
public final class TabletRecordSteps {
	private TabletRecordSteps() {
	}

	/**
	 * The demo main screen with the demo's "contact me" prompts switched off (DemoPromptTest covers
	 * them), so that no click of a longer way is taken by a prompt.
	 */
	public static TabletMain demo() {
		TabletMain main = DemoSession.enter();
		((MobileEdgeApp) main.getApplicationContext()).stopDemoClickCheck();
		AppDriver.idle(300);
		return main;
	}

	/** The record list of the list pane. */
	public static ListView records(TabletMain main) {
		return main.findViewById(R.id.tabRecordlist).findViewById(R.id.listrecords);
	}

	/** Taps the module in the module list and returns its record list. */
	public static ListView module(TabletMain main, String listname) {
		ListView modules = main.findViewById(R.id.listt);
		PhoneSteps.tap(modules, PhoneSteps.row(modules, "listname", listname));
		AppDriver.idle(300);
		return records(main);
	}

	/** Taps the list pane's row whose key holds value; returns the details pane's list. */
	public static ListView open(TabletMain main, String key, String value) {
		ListView list = records(main);
		PhoneSteps.tap(list, PhoneSteps.row(list, key, value));
		AppDriver.idle(300);
		return details(main);
	}

	/** The fragment shown in the details pane. */
	public static Fragment detailsPane(TabletMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.tabRecordDetails);
	}

	/** The details pane's field and related-list rows (TabRecordDetails). */
	public static ListView details(TabletMain main) {
		return detailsPane(main).getView().findViewById(R.id.listdetails);
	}

	/** Text of a view of the details pane's header (heading, subdetails, downloadthis). */
	public static TextView header(TabletMain main, int id) {
		ListView list = details(main);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 1000);
		return list.findViewById(id);
	}

	/** Taps a toolbar button of the main screen (edit, delete, custom action, new, back ...). */
	public static void toolbar(TabletMain main, int id) {
		View button = main.findViewById(id);
		assertTrue("toolbar button shown", ((View) button.getParent()).getVisibility() == View.VISIBLE);
		button.performClick();
		AppDriver.idle(300);
	}

	/** The popup (QuickAction) shown last. */
	public static PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("a popup is showing", popup != null && popup.isShowing());
		return popup;
	}

	/** Taps the popup's row or button that reads text. */
	public static void popupItem(String text) {
		View item = find(popup().getContentView(), text);
		assertTrue("popup item " + text, item != null);
		item.performClick();
		AppDriver.idle(300);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The value view of the tablet form row (TabRecordEdit / TabRecordNew) whose label reads label. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T field(Activity form, String label) {
		TableLayout table = form.findViewById(R.id.myTableLayoutTablet);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			if (row.getChildCount() > 1 && label.equals(((TextView) row.getChildAt(0)).getText().toString()))
				return (T) row.getChildAt(1);
		}
		throw new AssertionError("no field " + label);
	}

	/** Position of the details pane's related-list row of that name (TabRecordDetails). */
	public static int related(ListView details, String listname) {
		return PhoneSteps.row(details, "listname", listname);
	}

	/** The form (TabRecordEdit, TabRecordNew ...) the main screen or its panes started, opened; the main screen pauses. */
	public static <T extends Activity> T form(TabletMain main) {
		Intent next = AppDriver.nextStarted(main, 20000);
		instrumentation().callActivityOnPause(main);
		return AppDriver.open(next);
	}

	/** The finished screen's result goes to the main screen, which resumes with its panes. */
	public static void back(TabletMain main, Activity finished) {
		assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
		shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		instrumentation().callActivityOnResume(main);
		AppDriver.idle(500);
	}

	static Instrumentation instrumentation() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** Position of the list's row whose item reads text (a dialog's item list). */
	public static int item(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(list.getAdapter().getItem(i))))
				return i;
		throw new AssertionError("no item " + text);
	}

	/** Draws a stroke on the signature pad's canvas (TabSignaturePad), as a finger does. */
	public static void sign(Activity pad) {
		View canvas = ((ViewGroup) pad.findViewById(R.id.signatureLayout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 80, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 80, 0));
	}
}
