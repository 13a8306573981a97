/*
 * Acts out user steps on the phone screens for the Robolectric tests. The list helpers find rows
 * by a key and value in the adapter's map items and lay rows out when they are off screen. The
 * menu helpers build an options menu fresh from the screen, or press a row's long-click or context
 * menu and pick an item by id. Dialog helpers work on the latest dialog, which must be showing.
 * Most steps end in AppDriver.idle so that posted work runs before the caller checks results.
 * runQueueingService, returnTo and resume play the parts Android would: the service lifecycle,
 * activity results and resuming.
 */
package com.me.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.main.CommonInstance;
import com.me.main.EntityMain;
import com.me.main.QueueingService;
import com.me.ui.phone.RecordList;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Phone steps a user takes on the record screens: tabs, rows, menus, dialogs and form fields. */
public final class PhoneSteps {
	private PhoneSteps() {
	}

	/** Selects the module tab of the main screen and returns its record list. */
	public static RecordList tab(EntityMain main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		AppDriver.idle(300);
		// The list view's context is the tab's RecordList activity, which RealTabs starts.
		return (RecordList) main.getTabHost().getCurrentView().findViewById(R.id.listrecords).getContext();
	}

	/** Position of the first row whose map holds value under key; fails if none does. */
	public static int row(ListView list, String key, String value) {
		ListAdapter rows = list.getAdapter();
		// Items that are not maps, such as the list's null loading row, are skipped.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Map && value.equals(((Map<?, ?>) rows.getItem(i)).get(key)))
				return i;
		throw new AssertionError("no row with " + key + "=" + value);
	}

	/** Whether a row's map holds value under key. */
	public static boolean has(ListView list, String key, String value) {
		// row fails with AssertionError when nothing matches; that failure is turned into false.
		try {
			return row(list, key, value) >= 0;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** Number of record rows (rows whose map has a uid) the list shows. */
	public static int records(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Map && ((Map<?, ?>) list.getAdapter().getItem(i)).get("uid") != null)
				n++;
		return n;
	}

	/** The row's view as the list lays it out. */
	public static View rowView(ListView list, int position) {
		// Child views cover only the visible rows, so the position is offset by the first visible
		// one. Example: position 12 with row 10 first gives child 2.
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		// Off-screen rows are built by the adapter with no recycled view.
		return v != null ? v : list.getAdapter().getView(position, null, list);
	}

	/** Long-presses the row (the list's long-click listener, then its context menu) and picks the item. */
	public static void contextMenu(ListView list, int position, int itemId) {
		// getChildAt gives a view only for visible rows, so the row is scrolled in first.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);	// scrolled into view
			AppDriver.idle(200);
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The context menu is shown only when there is no long-click listener or the listener does
		// not consume the press.
		if (list.getOnItemLongClickListener() == null
				|| !list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)))
			list.showContextMenuForChild(row);
		// The context menu appears as an alert dialog; its list items are MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) items.getAdapter().getItem(i);
			if (item.getItemId() == itemId) {
				items.performItemClick(rowView(items, i), i, i);
				return;
			}
		}
		throw new AssertionError("no context menu item " + itemId);
	}

	/** Picks the item of the options menu the screen makes; fails if the menu lacks it. */
	public static void menu(Activity screen, int itemId) {
		// A new menu on each call, so items reflect the screen's current state.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertNotNull("menu item " + itemId, item);
		screen.onOptionsItemSelected(item);
	}

	/** The list a details screen (RecordDetails) shows as its content. */
	public static ListView detailsList(Activity details) {
		return (ListView) shadowOf(details).getContentView();
	}

	/** Presses the add button of the details screen's related list of that context (module) id. */
	public static void addRelated(Activity details, String contextId) {
		ListView rows = detailsList(details);
		rowView(rows, row(rows, "context_id", contextId)).findViewById(R.id.addbtn).performClick();
	}

	/** Taps the row (a user's click on it). */
	public static void tap(ListView list, int position) {
		// Uses the adapter's id for the position, as a real click would.
		list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
		AppDriver.idle(100);
	}

	/** The value view of the form row (RecordEdit / RecordNew) whose label reads label. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T field(Activity form, String label) {
		TableLayout table = form.findViewById(R.id.myTableLayout);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			// Rows with a single child, such as section headers, are skipped; a field row holds
			// the label first and the value second.
			if (row.getChildCount() > 1 && label.equals(((TextView) row.getChildAt(0)).getText().toString()))
				return (T) row.getChildAt(1);
		}
		throw new AssertionError("no field " + label);
	}

	/** The dialog shown last, which must be showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails if no dialog has been shown or the last one was closed.
		assertTrue("a dialog is showing", d != null && d.isShowing());
		return d;
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
	public static void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		AppDriver.idle(100);
	}

	/** The title of the notification the app posted last (id 1616161), or null. */
	public static String lastNotificationTitle() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1616161);
		// Reads the title from the notification's extras; null when nothing was posted under that
		// id.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/**
	 * Runs the queueing service once the app has asked for it, as Android would: the service sends
	 * me_requestqueue to the server; when the app stops it (the queue is empty) it is destroyed.
	 */
	public static void runQueueingService() {
		// Nothing is started until the app has written a row to me_requestqueue.
		AppDriver.waitFor("the app to queue its request", 20000, () -> !queue().isEmpty());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Stop requests for the queueing service left by an earlier round are drained, and each is
		// run through create and destroy.
		for (Intent i; (i = app.getNextStoppedService()) != null;)
			if (QueueingService.class.getName().equals(i.getComponent().getClassName()))
				Robolectric.buildService(QueueingService.class, i).create().destroy();
		Intent[] start = new Intent[1];
		// Keeps the last start intent for the queueing service among all those started.
		AppDriver.waitFor("the app to start its queueing service", 20000, () -> {
			for (Intent i; (i = app.getNextStartedService()) != null;)
				if (QueueingService.class.getName().equals(i.getComponent().getClassName()))
					start[0] = i;
			return start[0] != null;
		});
		// startCommand with flags 0 and start id 1 runs the service as a first start.
		ServiceController<QueueingService> service = Robolectric.buildService(QueueingService.class, start[0]).create().startCommand(0, 1);
		// Taken after startCommand, so this is the thread that this start launched.
		Thread sending = CommonInstance.commonthreads.getQueueingThread();
		AppDriver.waitFor("the request queue to be sent", 30000, () -> !sending.isAlive());
		// The thread must have sent the whole queue, otherwise the leftover rows are reported.
		assertTrue("request queue left: " + queue(), queue().isEmpty());
		service.destroy();
		// Consumes the app's own stop request so the next call does not destroy this service
		// again.
		app.getNextStoppedService();
	}

	/** The requests the app has queued for the server (table me_requestqueue): uid and operation. */
	public static List<HashMap<String, String>> queue() {
		return new DBUtils().getValues("select uid, operation_type from me_requestqueue", null);
	}

	/** Hands the finished screen's result to the screen that started it, which then resumes. */
	public static void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
		// The result code and data are read from the finished screen's shadow and passed to the
		// caller's onActivityResult.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		resume(caller);
	}

	/** The screen comes to the front again (the one over it has closed) and resumes. */
	public static void resume(Activity screen) {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(screen);
		AppDriver.idle(200);
	}
}
