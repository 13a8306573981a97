/*
 * Shared helpers for the demo tests. enter walks through the real start screens to the demo main
 * screen. assertCalendarAroundNow checks that the demo calendar rows were moved relative to now,
 * so it only makes sense after enter.
 */
package com.me.test;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.me.main.MeMain;
import com.me.ui.common.LaunchScreen;
import com.me.utils.DBUtils;

import java.util.HashMap;

/**
 * Enters demo mode as a user does: MeMain from its launcher intent, then the launch screen's demo
 * link (view id 104). The link copies the demo database asset over the app database, rebases its
 * dates and starts the main screen: EntityMain on a phone, TabletMain on a tablet.
 */
public final class DemoSession {
	/**
	 * Not instantiable; every helper is static.
	 */
	private DemoSession() {
	}

	/** Returns the main screen the demo link opened, created, started and resumed. */
	public static <T extends Activity> T enter() {
		MeMain main = AppDriver.launch();
		LaunchScreen launch = AppDriver.follow(main);
		launch.findViewById(104).performClick();
		// The generic return lets a caller assign EntityMain or TabletMain. If the wrong type is
		// expected, the call site fails with a ClassCastException.
		return AppDriver.follow(launch);
	}

	/** Asserts that each demo calendar entry starts at now plus its CALTXT20 offset (within a minute). */
	public static void assertCalendarAroundNow() {
		long now = System.currentTimeMillis();
		for (HashMap<String, String> row : new DBUtils().getValues("select CALSUBJECT, CALSTARTDATE, CALTXT20 from medata_6", null)) {
			// CALTXT20 is the entry's intended offset from now. For example, a start of
			// now+3600000 with an offset of 3600000 leaves 0 ms.
			long fromNow = Long.parseLong(row.get("CALSTARTDATE")) - now - Long.parseLong(row.get("CALTXT20"));
			// The one-minute tolerance covers the time between the move at demo entry and this
			// check.
			assertTrue(row.get("CALSUBJECT") + " starts " + fromNow + " ms off", Math.abs(fromNow) < 60000);
		}
	}
}
