/*
 * Takes ServerSession through activation and login under the xlarge-land qualifier, so the app
 * opens its tablet main screen. The test then checks the module captions and, after the initial
 * download, the rows stored for two modules. The @After method stops the session's threads and
 * servers even when an assertion fails.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.me.ui.tablet.TabletMain;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Tablet: connect, activate with the ME server's code, log in; TabletMain lists the server's modules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ServerActivationTabletTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void activationAndLoginReachTheModuleList() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");

		ListAdapter modules = ((ListView) main.findViewById(R.id.listt)).getAdapter();
		// Each adapter item is a map whose listname entry is the caption shown; the captions are
		// collected in adapter order.
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < modules.getCount(); i++)
			names.add(((Map<?, ?>) modules.getItem(i)).get("listname"));
		assertEquals(Arrays.asList("Accounts", "Contacts", "Leads", "Calendar", "Tasks", "Orders", "Dashboard", "Visits"), names);

		// Counts are read only after waitForInitialLoad, since toMainScreen returns without
		// waiting for the download.
		session.waitForInitialLoad();
		assertEquals(3, ServerSession.localRecords("1"));
		assertEquals(2, ServerSession.localRecords("8"));
	}
}
