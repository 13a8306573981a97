/*
 * Background loop that sends queued requests through DBUtils until the queue is empty or the
 * thread is stopped, waiting longer between rounds as it goes.
 */
package com.me.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.me.utils.DBUtils;

public class QueueingThread extends Thread {

	private volatile boolean toStop = false;

	long PollingInterval;
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	Context context = MeMain.me;

	public void setStopThread(boolean toStop) {
		this.toStop = toStop;
	}

	@Override
	public void run() {
		try {
			while(true) {
				SharedPreferences pref = context.getSharedPreferences("queueingdata", 0); 
				PollingInterval = pref.getLong("queueinginterval", 0);
				if(toStop) {
					break;
				} 
				dbutils.sendFromQueue();
				
				if(!dbutils.isRecordsExistInRequestQueue()) {
					CommonInstance.commonthreads.stopQueueingService();
					break;
				}
				else {
					// The stored interval steps from 0 to 2 to 5 to 10 minutes and then stays at
					// 10. It is kept in preferences, so a new thread resumes the same wait.
					try{
						long newInt = 10;
						if(0 == PollingInterval) {
							newInt = 2;
						} else if(2 == PollingInterval) {
							newInt = 5;
						}
						if(10 != PollingInterval) {
							SharedPreferences.Editor prefsEditor = pref.edit();  
							prefsEditor.putLong("queueinginterval", newInt); 
							prefsEditor.commit();
						}
						Thread.sleep(newInt*(60*1000));
					}catch (InterruptedException e) {}
				}	
			}
		} catch(Exception e) {
			Me.appLog("Exception in QueueingThread.... "+e);
		}

	}

}
