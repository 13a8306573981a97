/*
 * Drives the logged-in tablet app through two HTML module pages that the initial load writes under
 * the app's files directory, and checks which page file each WebView loads. The page scripts do
 * not run, so the test calls the MeHTMLInterface registered as "meandroid" with the JSON action
 * arrays the scripts would pass to retValue. A goToURL action opens a record in the details pane.
 * An insert from the list page starts the new-record form, and an insert plus exitpage from that
 * form stores the visit locally and, once the queueing service runs, on the server. The @After
 * hook stops the session whenever a test made one.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.me.stubs.MeServer;
import com.me.ui.tablet.TabModuleList;
import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabletMain;
import com.me.utils.MeHTMLInterface;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Tablet against the ME server stand-in: HTML component module pages, downloaded with the
 * CAD. Robolectric runs no page JavaScript, so the page actions are handed to the bridge as the
 * pages' scripts hand them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletHtmlPagesTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void fullScreenPageOpensARecordAndTheNewRecordPageInsertsOne() throws Exception {
		session = new ServerSession();
		TabletMain main = session.toMainScreen("demo", "demo123");
		session.waitForInitialLoad();

		TabletRecordSteps.module(main, "Dashboard");
		// The dashboard's WebView is read by reflection from the webViewHtml field of the fragment
		// at tabModuleList.
		WebView dashboard = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.tabModuleList), "webViewHtml");
		File page = new File(main.getFilesDir(), "HtmlComponents/dashboard/dashboard.html");
		assertEquals(View.VISIBLE, dashboard.getVisibility());
		assertEquals("file://" + page, shadowOf(dashboard).getLastLoadedUrl());
		// Proves the downloaded page itself calls retValue, so handing retValue the action array
		// below matches what the page does.
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains("window.meandroid.retValue("));
		bridge(dashboard).retValue("[{\"action\":\"goToURL\",\"url\":\"ModuleLaunch?ModuleId=1&Id=ACC-1\"}]");
		// The 1500 ms idle lets the goToURL open the account and hide the HTML view before the
		// asserts.
		AppDriver.idle(1500);
		assertEquals(View.GONE, dashboard.getVisibility());
		assertEquals("Acme Corp", TabletRecordSteps.header(main, R.id.heading).getText().toString().trim());

		TabletRecordSteps.module(main, "Visits");
		WebView list = main.findViewById(R.id.tabRecordlist).findViewById(R.id.webViewHtml);
		assertEquals("file://" + new File(main.getFilesDir(), "HtmlComponents/visits/visits.html"), shadowOf(list).getLastLoadedUrl());
		bridge(list).retValue("[{\"action\":\"insert\",\"module\":\"26\",\"upsync\":\"yes\",\"showui\":\"yes\",\"fields\":[]}]");
		TabRecordNew form = AppDriver.open(AppDriver.nextStarted(main, 5000));
		WebView newPage = form.findViewById(R.id.webViewHtml);
		assertEquals("file://" + new File(main.getFilesDir(), "HtmlComponents/visits/visitnew.html"), shadowOf(newPage).getLastLoadedUrl());
		bridge(newPage).retValue("[{\"action\":\"insert\",\"module\":\"26\",\"upsync\":\"yes\",\"fields\":["
				+ "{\"field\":\"VISITSUBJECT\",\"value\":\"Site visit Initech\"},{\"field\":\"VISITNOTES\",\"value\":\"\"}]},{\"action\":\"exitpage\"}]");
		AppDriver.idle(300);
		assertTrue(form.isFinishing());
		// The insert lands in the local module 26 table before any upload, so the count is checked
		// here.
		assertEquals(3, ServerSession.localRecords("26"));
		// Polling is let settle before the queueing service is run by hand to upload the pending
		// insert.
		session.waitForPollingToSleep();
		PhoneSteps.runQueueingService();
		boolean stored = false;
		// Any server record of module 26 with that subject counts; the order of records is not
		// assumed.
		for (MeServer.Record r : session.server.getRecords("26"))
			stored |= "Site visit Initech".equals(r.fields.get("VISITSUBJECT"));
		assertTrue("the visit reached the server", stored);
	}

	/**
	 * The cast fails if something other than a MeHTMLInterface was registered under that name.
	 */
	private static MeHTMLInterface bridge(WebView page) {
		return (MeHTMLInterface) shadowOf(page).getJavascriptInterface("meandroid");
	}
}
