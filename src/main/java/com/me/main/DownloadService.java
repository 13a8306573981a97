/*
 * Ties the shared polling thread to the service lifecycle: onStartCommand starts it and onDestroy
 * stops it.
 */
package com.me.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the polling thread running: each start starts the thread unless it already runs, and
 * stopping the service stops the thread.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CommonInstance.commonthreads.startPollingthread(getApplicationContext());
		// START_STICKY has the system recreate the service after it is killed, and that restarts
		// polling through onStartCommand.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		CommonInstance.commonthreads.stopPollingthread();
		super.onDestroy();
	}
}
