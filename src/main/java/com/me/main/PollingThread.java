/*
 * Background loop that posts a polling request to the server's PullMobileEdgeData address, hands
 * the reply to ReadStream, then calls sendToServerUsingService and sleeps before polling again.
 * Servers at compatibility version 2 or higher are read as a stream, and older ones as a whole
 * string. The loop ends when setStopThread(true) is seen at the top of an iteration or when any
 * exception escapes.
 */
package com.me.main;

import android.content.Context;

import com.velbenia.oraclecrmod.R;
import com.me.ui.tablet.TabModuleList;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.ReadStream;
import com.me.utils.XMLUtils;

import java.io.InputStream;

public class PollingThread extends Thread {
	MeApp Me = new MeApp();
	String serverURL;
	CrmSendData crmsendData = new CrmSendData();
	ReadStream readStream = new ReadStream();
	DBUtils dbutils = new DBUtils();
	TabModuleList alertlist;
	XMLUtils xmlUtils = new XMLUtils();
	int compatibilityVerServer = 0;
	boolean isForCAD = false;

	/**
	 * Volatile so a stop set from another thread is seen here; it is checked once per iteration,
	 * so a sleeping thread stops only after its sleep ends or is interrupted.
	 */
	private volatile boolean toStop = false;

	/**
	 * Seconds between polls; the sleep multiplies it by 1000.
	 */
	long PollingInterval;

	public PollingThread() {
		this.serverURL = dbutils.getServerURL();
		this.PollingInterval = Me.getDevicePollInterval();
		this.compatibilityVerServer = Me.getCompatibilityVerOfServer();
	}
	
	public PollingThread(Context context) {
		this.serverURL = Me.getServerURL();
		this.PollingInterval = Me.getDevicePollInterval();
		this.compatibilityVerServer = Me.getCompatibilityVerOfServer();
	}

	public PollingThread(String url) {
		this.serverURL = url;
		this.PollingInterval=Me.getDevicePollInterval();
		this.compatibilityVerServer = Me.getCompatibilityVerOfServer();
	}

	/**
	 * Only this constructor marks the thread as the CAD poller, which keeps a failure from
	 * stopping the shared polling thread.
	 */
	public PollingThread(String url, long polling_interval) {
		this.serverURL = url;
		this.PollingInterval=polling_interval;
		this.compatibilityVerServer = Me.getCompatibilityVerOfServer();
		isForCAD = true;
	}
	
	public void setStopThread(boolean toStop) {
		this.toStop = toStop;
	}
	
	@Override
	public void run() {
		try {
			boolean isSyncLogIssueExists = false;
			String xmlRequest ="", response = "", selfURL = "";
			InputStream in;
			while(true) {
				// The tablet list fragment is looked up on every iteration until one lookup
				// throws; after that alertlist stays null and the progress animation is no longer
				// shown.
				if (Me.isTablet() && !isSyncLogIssueExists){
					try {
						alertlist = (TabModuleList) CommonInstance.commonthreads.getTabletMainActivity().getSupportFragmentManager().findFragmentById(R.id.tabModuleList);	
					} catch (Exception e) {
						alertlist = null;
						isSyncLogIssueExists = true;
						e.printStackTrace();
					}
				}
				
				if(toStop) {
					Me.appLog("Polling Thread STOPPED working ...... ");
					break;
				}
				xmlRequest = xmlUtils.getPollingRequest();
				selfURL = serverURL+"/PullMobileEdgeData";
				Me.appLog("Polling Request Send to "+selfURL+"\n "+xmlRequest);
				if (compatibilityVerServer >=2){
					try {
						if(alertlist != null){
							alertlist.setPollingAnimationStatus(true);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Set before the request; if it is still true after the stream is read, the
					// loop polls again at once without sleeping or stopping the animation.
					CommonInstance.commonthreads.setNeedToPollAgain(true);
					in = crmsendData.getStreamForTheRequest(selfURL, xmlRequest);
					if( in != null){
						readStream.readInputStream(in);
					}

					if(CommonInstance.commonthreads.isNeedToPollAgain()){
						continue;
					}else{
						try {
							if(alertlist != null){
								alertlist.setPollingAnimationStatus(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					response = crmsendData.getResponseForTheRequest(selfURL, xmlRequest);
					readStream.readInputStream(response);
					// poll again at once while data keeps coming or the init load is running
					if( response != null && (CommonInstance.commonthreads.isInitloadProcessing() || !"EmptyBisResponse".equals(response))){
						continue;
					}
				}

				Me.sendToServerUsingService();

				try {
					//when initload is progressing check for data for every 30 seconds.
					if(CommonInstance.commonthreads.isInitloadProcessing()){
						Me.appLog("Polling Thread Sleeping for 30 seconds ... (Init Load Progressing ... )");
						Thread.sleep(30*1000);
					}
					else{
						Me.appLog("Polling Thread Sleeping for "+PollingInterval+" seconds ... ");
						Thread.sleep(PollingInterval*1000);
					}
					}catch (InterruptedException e) {}
			}
		} catch (Exception e) {
			// Any exception ends the thread; for a non-CAD thread the shared instance is also told
			// to stop polling.
			if (!isForCAD) {
				CommonInstance.commonthreads.stopPollingthread();
			}
		}
	}

}
