/*
 * Static helpers that open the settings lists through the home button's menu and act on rows found
 * by their label text. After each tap they idle so the panes are in place before the next lookup.
 */
package com.me.test;

import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.me.ui.tablet.TabletMain;
import com.velbenia.oraclecrmod.R;

/** Tablet steps on the settings panes: the home button's menu, Options and Advanced Options. */
public final class TabletSettingsSteps {
	private TabletSettingsSteps() {
	}

	/** Taps the home button and the menu entry (0 Options, 1 Advanced Options); returns its list. */
	public static ListView settings(TabletMain main, int entry) {
		main.findViewById(R.id.homebtn).performClick();
		AppDriver.idle(300);
		ListView menu = main.findViewById(R.id.tabRecordlist).findViewById(R.id.preflist);
		PhoneSteps.tap(menu, entry);
		AppDriver.idle(300);
		// The details pane must be a ListFragment by then, otherwise this cast throws
		// ClassCastException.
		return ((ListFragment) TabletRecordSteps.detailsPane(main)).getListView();
	}

	/** Taps the settings row whose label reads label. */
	public static void tap(ListView settings, String label) {
		PhoneSteps.tap(settings, PhoneSteps.row(settings, "label", label));
	}

	/** Taps the check box of the settings row whose label reads label. */
	public static void check(ListView settings, String label) {
		int row = PhoneSteps.row(settings, "label", label);
		((CheckBox) PhoneSteps.rowView(settings, row).findViewById(R.id.check)).performClick();
		AppDriver.idle(200);
	}

	/** The alerts button is hidden unless the CAD says otherwise: the user turns "Hide alerts" off. */
	public static void showAlerts(TabletMain main) {
		ListView options = settings(main, 0);
		// Reads the row's checkbox value from its adapter item and taps only when it is TRUE.
		// Calling this twice therefore leaves alerts shown instead of toggling them back.
		if (Boolean.TRUE.equals(((java.util.Map<?, ?>) options.getAdapter().getItem(PhoneSteps.row(options, "label", "Hide alerts"))).get("checkbox")))
			check(options, "Hide alerts");
	}
}
