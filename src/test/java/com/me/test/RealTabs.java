/*
 * Replaces Robolectric's TabHost, TabSpec and TabActivity shadows with empty ones, so Android's
 * tab code runs and builds real tab views. The LocalActivityManager shadow starts each tab's
 * content activity through Robolectric and keeps its controller under the tab id, returning that
 * activity's window for the TabHost to show.
 */
package com.me.test;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost, TabSpec and TabActivity shadows only record the tabs and add no tab
 * views, so code that reads the TabWidget (MeTabBar) finds no tabs. These empty shadows take their
 * place and let Android's own code run, as on a device. The tab content activities, which Android
 * starts through its ActivityThread, are started here by Robolectric (created, started, resumed).
 */
public final class RealTabs {
	private RealTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Activities {
		/**
		 * Controllers by tab id, so showing a tab again reuses its activity.
		 */
		private final java.util.Map<String, ActivityController<?>> started = new java.util.HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<?> c = started.get(id);
			// A new activity is built when the id is new or its intent differs under filterEquals,
			// which compares action, data, type, component and categories but not extras.
			if (c == null || !intent.filterEquals(c.getIntent())) {
				try {
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
							.asSubclass(android.app.Activity.class), intent).create().start().postCreate(null).resume();
				} catch (ClassNotFoundException e) {
					// The intent names a class the test can't load, which the caller can't recover
					// from.
					throw new IllegalStateException(e);
				}
				started.put(id, c);
			}
			return c.get().getWindow();
		}
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivity {
	}
}
