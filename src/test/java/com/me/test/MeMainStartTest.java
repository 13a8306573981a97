/*
 * Launches the app with no CAD yet. It checks the splash's loading text, then the launch screen's
 * three links by their view ids 103, 104 and 105, and prints the screen's text to the test log.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.me.main.MeMain;
import com.me.ui.common.LaunchScreen;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash shows its loading text, then, with no CAD yet, the launch screen. */
@RunWith(RobolectricTestRunner.class)
public class MeMainStartTest {

	@Test
	public void splashThenLaunchScreenWithItsThreeLinks() {
		MeMain main = AppDriver.launch();
		String loading = ((TextView) main.findViewById(R.id.txtloading)).getText().toString();
		// startsWith accepts any text added after the busy_loading string.
		assertTrue(loading, loading.startsWith(main.getString(R.string.busy_loading)));

		LaunchScreen launch = AppDriver.follow(main);
		// 103 shows connet_crm, and 104 shows connect_local, the link that DemoSession.enter
		// clicks.
		assertEquals(launch.getString(R.string.connet_crm), ((TextView) launch.findViewById(103)).getText().toString());
		assertEquals(launch.getString(R.string.connect_local), ((TextView) launch.findViewById(104)).getText().toString());
		// The third link is compared with a literal rather than a string resource.
		assertEquals("Open the Quick Start Guide", ((TextView) launch.findViewById(105)).getText().toString());
		System.out.println("Launch screen: " + ((TextView) launch.findViewById(R.id.launchOption)).getText() + " | "
				+ ((TextView) launch.findViewById(103)).getText() + " | " + ((TextView) launch.findViewById(104)).getText()
				+ " | " + ((TextView) launch.findViewById(105)).getText());
	}
}
