/*
 * Handles two kinds of work sent in intent extras, on the IntentService worker thread. For
 * "lookup", it posts the XML to the server's /CRMRecords endpoint and parses the reply, then reads
 * the uid and count from the "lookupPref" preferences and refreshes the tablet's record-list
 * fragment. For "download", it sends the XML, clears the "download_count" and "lookupPref"
 * preferences, then polls "lookupPref" every two seconds until "downloadStatus" reads Completed or
 * Failed, and refreshes the fragment once. Any other action does nothing.
 */
package com.me.main;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velbenia.oraclecrmod.R;
import com.me.ui.tablet.TabCallList;
import com.me.ui.tablet.TabRecordList;
import com.me.utils.CrmSendData;
import com.me.utils.ParseLookupRes;

import java.util.Timer;
import java.util.TimerTask;

public class InitDownloadService extends IntentService {
	MeApp Me = new MeApp();

	/**
	 * Public no-argument constructor through which the platform creates the service; the string
	 * only names the worker thread.
	 */
	public InitDownloadService() {
		super("InitDownloadService");
	}

	public InitDownloadService(String name) {
		super(name);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String lookString = intent.getStringExtra("lookupstring");
		String xmlTosend = intent.getStringExtra("xml");
		String action = intent.getStringExtra("action");
		String listType = intent.getStringExtra("listtype");
		// The literal is on the left so a missing "action" extra (null) matches neither branch and
		// the intent is ignored.
		if ("lookup".equals(action)) {
			String response = "";
			String URL = Me.getServerURL() + "/CRMRecords";
			CrmSendData sender = new CrmSendData();
			response = sender.getResponseForTheRequest(URL, xmlTosend);
			try {

				ParseLookupRes parseRes = new ParseLookupRes();
				parseRes.parseLookupResponse(response);
				SharedPreferences lookupPref = MeMain.me.getSharedPreferences(
						"lookupPref", 0);
				// Read only after parsing; uid falls back to null and count to "0" when the keys
				// are absent.
				String lookupUid = lookupPref.getString("uid", null);
				String lookupCount = lookupPref.getString("count", "0");

				// The same fragment id is cast to TabCallList or TabRecordList depending on
				// "listtype"; a cast that does not match throws ClassCastException, which the
				// catch below logs.
				if (listType != null && "calllist".equals(listType)) {
					TabCallList tabRecordList = (TabCallList) (CommonInstance.commonthreads
							.getTabletMainActivity().getSupportFragmentManager()
							.findFragmentById(R.id.tabRecordlist));
					tabRecordList.updateCallList();

				} else {
					TabRecordList tabRecordList = (TabRecordList) (CommonInstance.commonthreads
							.getTabletMainActivity().getSupportFragmentManager()
							.findFragmentById(R.id.tabRecordlist));
					tabRecordList.updateListView(lookupUid, lookString,
							lookupCount);

				}

			} catch (Exception e) {
				// Any failure in parsing or in reaching the activity or fragment is only logged,
				// and the service still finishes normally.
				e.printStackTrace();

			}

		} else if ("download".equals(action)) {
			String URL = Me.getServerURL() + "/CRMRecords";
			CrmSendData sender = new CrmSendData();
			sender.sendData(URL, xmlTosend);
			final SharedPreferences download_countPref = MeMain.me
					.getSharedPreferences("download_count", 0);
			SharedPreferences.Editor device_pinPrefEditor = download_countPref
			.edit();
			// Clearing "lookupPref" removes any earlier downloadStatus, so the poll below cannot
			// stop at once on a Completed or Failed value left by a previous download.
			device_pinPrefEditor.clear();
			device_pinPrefEditor.commit();
			final SharedPreferences lookupPref = MeMain.me
			.getSharedPreferences("lookupPref", 0);
			SharedPreferences.Editor prefsEditor = lookupPref
			.edit();
			prefsEditor.clear();
			prefsEditor.commit();

			// poll every two seconds until the download has finished
			final Timer timer = new Timer();
			// Starts with no delay and repeats every 2000 ms on the Timer's own thread, so polling
			// goes on after onHandleIntent returns and the service stops.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Both reads default to "", so while no status is stored the task keeps
					// polling.
					if ("Completed".equals(lookupPref.getString("downloadStatus", ""))
							|| "Failed".equals(lookupPref.getString("downloadStatus", ""))) {


						try {
							if (listType != null && "calllist".equals(listType)) {
								TabCallList tabRecordList = (TabCallList) (CommonInstance.commonthreads
										.getTabletMainActivity().getSupportFragmentManager()
										.findFragmentById(R.id.tabRecordlist));
								tabRecordList.updateCallList();


							} else {
								TabRecordList tabRecordList = (TabRecordList) (CommonInstance.commonthreads
										.getTabletMainActivity().getSupportFragmentManager()
										.findFragmentById(R.id.tabRecordlist));
								tabRecordList.refreshListAfterDownload();
							}


						} catch (Exception e) {
							e.printStackTrace();

						}




						// Cancels this task only after the single refresh, so the list is updated
						// once per download.
						cancel();
					}
				}
			}, 0, 2000);

		}

	}

}
