/*
 * Routes every start request to the one queueing thread held by CommonInstance.commonthreads, and
 * stops that thread when the service is destroyed.
 */
package com.me.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the queueing thread that sends me_requestqueue to the server. A start while the thread
 * runs wakes it from its back-off sleep; the thread stops the service once the queue is empty.
 */
public class QueueingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (CommonInstance.commonthreads.getQueueingThread() == null) {
			CommonInstance.commonthreads.startQueueingthread();
		} else {
			CommonInstance.commonthreads.interruptQueueingthread();
		}
		// Sticky, so after a kill the system restarts the service with a null intent, which is
		// never read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		CommonInstance.commonthreads.stopQueueingthread();
		super.onDestroy();
	}
}
