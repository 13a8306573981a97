/*
 * Activates and logs in against a live test server, then checks the main screen's module tabs and
 * the records saved locally. Tab labels are read from the title view of each tab, in tab order.
 * After the initial load, the local record counts per module id must match the server's seed data.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TabWidget;
import android.widget.TextView;

import com.me.main.EntityMain;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone: connect, activate with the ME server's code, log in; the main screen shows the server's modules. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivationPhoneTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void activationAndLoginReachTheModuleTabsAndTheRecords() throws Exception {
		session = new ServerSession();
		EntityMain main = session.toMainScreen("demo", "demo123");
		// The CAD loading screen must have been opened on the way to the main screen.
		assertNotNull("the CAD loading screen opened", session.cadLoading);

		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++)
			labels.append(i == 0 ? "" : ",").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText());
		assertEquals("Alerts,Accounts,Contacts,Leads,Calendar,Tasks,Orders", labels.toString());

		// Waits for the initial load before counting, since the records arrive after the main
		// screen opens.
		session.waitForInitialLoad();
		assertEquals(3, ServerSession.localRecords("1"));
		assertEquals(2, ServerSession.localRecords("2"));
		assertEquals(2, ServerSession.localRecords("9"));
	}
}
