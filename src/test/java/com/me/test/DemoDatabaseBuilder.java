/*
 * Builds the demo database by driving the real app against a local MeServer. Once the launch
 * finishes start-up, the test stores an activation and a login row, requests the CAD, and then
 * polls until the server has nothing queued for this device. It then changes module 26's page
 * columns, copies the SQLite file into the assets, and mirrors every stored HTML component folder
 * next to it. The server is stopped even when a request fails.
 */
package com.me.test;

import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.stubs.MeServer;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.ParseServerRes;
import com.me.utils.ReadStream;
import com.me.utils.XMLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Makes the demo database src/main/assets/MobileEdge.sqlite with the app's own code: the app
 * takes the CAD stubs/cad.xml and the initial download of the records of stubs/seed.xml from the
 * ME server stand-in on 127.0.0.1, as its polling does, and its parsers (CadParser, cadUtils,
 * DataDownloadParser) write the tables. The seed's *TXT20 and ORDERTXT06 values are the offsets
 * DBUtils.resetDemoDatabase rebases the dates on. The HTML pages the app stored for the CAD's
 * HtmlComponents go to src/main/assets/HTMLComponents, and demo module 26 shows its list page full
 * screen. Not a test (the name matches no surefire pattern); run it with: mvn test -Dtest=DemoDatabaseBuilder
 */
@RunWith(RobolectricTestRunner.class)
public class DemoDatabaseBuilder {

	@Test
	public void build() throws Exception {
		MeMain main = AppDriver.launch();
		AppDriver.nextStarted(main, 20000);	// start-up done: device pin and database made
		MeServer server = new MeServer();
		// The server is started with port 0, and the activation below takes the port from getPort
		// rather than using a fixed number.
		server.start(0);
		try {
			// the activation MeActivation makes of the code me:reg/<email>/127.0.0.1/<port>/me
			new ParseServerRes().parseServerResponse("<ActivationResponse><Status>0</Status><Description></Description>"
					+ "<Protocol>http</Protocol><ServerName>127.0.0.1</ServerName><Port>" + server.getPort() + "</Port>"
					+ "<Context>" + server.getContext() + "</Context><ConnectionMode>BIS</ConnectionMode></ActivationResponse>");
			// the login row MeLogin saves after the device request (kept valid: demo starts skip login)
			new DBUtils().updateUserLoginDetails("U-1001", "0", "0", "1001", "demo", "demo123", "2");
			String url = new MeApp().getServerURL();
			new CrmSendData().sendData(url + "/CRMRecords", new XMLUtils().getCadRequest());
			String pin = new MeApp().getUniqueDeviceID();
			// Polls at most 50 times. Each round pulls one batch, reads it with the app's stream
			// reader, and idles 200 ms so that work posted to the main looper runs. The loop stops
			// as soon as the server's queue for the device pin is empty.
			for (int i = 0; i < 50 && !server.getQueued(pin).isEmpty(); i++) {
				InputStream in = new CrmSendData().getStreamForTheRequest(url + "/PullMobileEdgeData", new XMLUtils().getPollingRequest());
				new ReadStream().readInputStream(in);
				AppDriver.idle(200);
			}
		} finally {
			server.stop();
		}
		// the demo code loads modules 25 and 26 as full-screen pages from the assets (TabModuleList):
		// Visits shows its list page so, and New Visit opens the plain form of the module's fields
		DataBaseHelper helper = new DataBaseHelper();
		helper.openDataBase();
		// SQLite evaluates every right-hand side of SET against the old row, so html_fullscreen
		// receives the old list page even though html_recordlist is cleared in the same statement.
		helper.getWritableDatabase().execSQL("update cad_menuitems set html_fullscreen = html_recordlist,"
				+ " html_recordlist = ?, html_newrecord = ? where module_id = ?", new Object[] {"", "", 26});
		helper.close();
		File db = main.getDatabasePath("MobileEdge.sqlite");
		// The relative target paths assume the working directory is the project root.
		Files.copy(db.toPath(), new File("src/main/assets/MobileEdge.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Demo database written: src/main/assets/MobileEdge.sqlite (" + db.length() + " bytes)");
		// demo modules 25 and 26 load their pages from the assets (TabModuleList, TabRecordDetails)
		for (File folder : new File(main.getFilesDir(), "HtmlComponents").listFiles())
			for (File page : folder.listFiles()) {
				File asset = new File("src/main/assets/HTMLComponents/" + folder.getName(), page.getName());
				asset.getParentFile().mkdirs();
				Files.copy(page.toPath(), asset.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
	}
}
