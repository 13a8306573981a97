/*
 * Coordinates background work and shared app state. It owns at most one PollingThread and one
 * QueueingThread, each started only when its reference is null and cleared on stop, so a later
 * start builds a fresh thread. Service start and stop calls, and the record notification, all go
 * through the MeMain.me context, which must already be set. Flags such as restart-needed and
 * sync-log status are set here by one component and consumed by EntityMain.onResume.
 */
package com.me.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.velbenia.oraclecrmod.R;
import com.me.constants.Constants;
import com.me.ui.tablet.TabAlertList;
import com.me.utils.DBUtils;

/**
 * Singleton holding the polling and queueing threads and the app's notifications.
 * 
 * startPollingthread() starts the polling thread by creating a PollingThread.
 * stopPollingthread() stops the polling thread.
 * interruptPollingthread() interrupts the polling thread.
 * 
 * startQueueingthread() starts the queueing thread by creating a QueueingThread.
 * stopQueueingthread() stops the queueing thread.
 * interruptQueueingthread() interrupts the queueing thread.
 */
public class CommonThreads {
	private static CommonThreads instance;
	NotificationManager notificationManager;
	/**
	 * Used for activity logging and for the tablet check in meNotification.
	 */
	MeApp Me = new MeApp();
	private String responseFromServer;
	private Context appContext=null;
	private PollingThread pollingthread=null ;
	private QueueingThread queueingThread=null;
	private DownloadService downloadService = null;
	private boolean isInitloadProcessing=false;
	private boolean isNeedToPollAgain=false;
	private boolean isNeedContinousAction=false;
	/**
	 * Must be set before refreshSyncLog can find the alert list; while it is null, the refresh
	 * silently does nothing.
	 */
	private FragmentActivity tabletMainActivity;	
	private boolean isRestartNeeded=false;
	private int statusOfSyncLog=0;

	private CommonThreads(){}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static CommonThreads getInstance(){
		if( instance == null ){
			synchronized( CommonThreads.class ) {     
				if( instance == null ){     
					instance = new CommonThreads();
				}
			}
		}
		return instance;
	}	
	
	/**
	 * The stop flag is set before the interrupt, so a thread woken from sleep sees it. The
	 * reference is cleared even after an exception, because a finished Java Thread cannot be
	 * started again.
	 */
	public void stopPollingthread() {
		if( pollingthread != null ){	
			try {
				pollingthread.setStopThread(true);
				pollingthread.interrupt();
				Me.actlog(" ______ PollingThread is going to stop ______");
			} catch (Exception e) {
				Me.actlog(" Exception in stopping polling thread");
			}
		}else{
			Me.actlog(" ______ PollingThread allready stopped ______");
		}
		pollingthread=null;
	}

	/**
	 * Every start overload creates a thread only when none is held. If one is running, the new url
	 * or interval is ignored and the existing thread keeps its original settings.
	 */
	public void startPollingthread() {
		if( pollingthread == null ){			
			pollingthread = new PollingThread();
			pollingthread.start();
			Me.actlog(" ______ PollingThread starts ______");
		}else{
			Me.actlog(" ______ PollingThread allready started ______");
		}
	}

	public void startPollingthread(String serverurl) {
		if( pollingthread == null ){			
			pollingthread = new PollingThread(serverurl);
			pollingthread.start();
			Me.actlog(" ______ PollingThread starts ______");
		}else{
			Me.actlog(" ______ PollingThread allready started ______");
		}
	}


	public void startPollingthread(String serverurl, long polling_interval) {
		if( pollingthread == null ){			
			pollingthread = new PollingThread(serverurl, polling_interval);
			pollingthread.start();
			Me.actlog(" ______ PollingThread starts ______");
		}else{
			Me.actlog(" ______ PollingThread allready started ______");
		}
	}

	/**
	 * The context is recorded even when a thread is already running.
	 */
	public void startPollingthread(Context context) {
		setAppContext(context);
		if( pollingthread == null ){			
			pollingthread = new PollingThread(context);
			pollingthread.start();
			Me.actlog(" ______ PollingThread starts ______");
		}else{
			Me.actlog(" ______ PollingThread allready started ______");
		}
	}

	public  PollingThread getPollingthread() {
		return pollingthread;
	}

	public QueueingThread getQueueingThread() {
		return queueingThread;
	}

	/**
	 * Created on first call with new, as a plain object, not through the system's service start.
	 */
	public DownloadService getDownloadService() {
		if(downloadService == null)
		{
			downloadService = new DownloadService();
		}
		return downloadService;
	}

	/**
	 * When no thread is held, interrupt throws NullPointerException, which is caught, and a new
	 * polling thread is started instead.
	 */
	public void interruptPollingthread(){
		try {
			pollingthread.interrupt();			
		} catch (Exception e) {
			e.printStackTrace();
			if (pollingthread==null) {
				startPollingthread();
			}
		}
	}

	public void startQueueingthread() {
		if( queueingThread == null ){
			queueingThread = new QueueingThread();
			queueingThread.start();
		}
	}

	/**
	 * Same order as stopPollingthread; any exception is swallowed without logging.
	 */
	public void stopQueueingthread() {
		if( queueingThread != null ){	
			try {
				queueingThread.setStopThread(true);
				queueingThread.interrupt();				
			} catch (Exception e) {}
		}
		queueingThread = null;		
	}

	public void interruptQueueingthread(){
		try {
			if (queueingThread!=null) {
				queueingThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On tablets the alert list is refreshed before the system notification is posted.
	 */
	public void meNotification(String title,String notifyDetails,String notifyText,String module_id,String uid) {
		if(Me.isTablet())
		{
			refreshSyncLog();			
		}		
		newMenotification(title,notifyDetails,notifyText,module_id,uid);
	}

	/**
	 * Tapping the notification opens MeMain with module_id and uid extras. CLEAR_TOP with
	 * SINGLE_TOP reuses an existing MeMain on top of the stack rather than adding one. Every call
	 * uses the fixed id 1616161, so there is at most one such notification, and each call replaces
	 * the last. FLAG_UPDATE_CURRENT replaces the extras of the existing request-code-0
	 * PendingIntent; without it the old module and uid would be delivered.
	 */
	public void newMenotification(String title,String notifyDetails,String notifyText,String mid,String uid) {
		Context context=MeMain.me;
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.icon)
		.setContentTitle(title)
		.setContentText(notifyDetails);
		
		Intent resultIntent = new Intent(context, MeMain.class);
		resultIntent.putExtra("module_id", mid);
		resultIntent.putExtra("uid", uid);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds MeMain's declared parent activities, so Back from the opened screen goes through
		// them.
		stackBuilder.addParentStack(MeMain.class);
		stackBuilder.addNextIntent(resultIntent);		
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1616161);//clear if any
		notificationManager.notify(1616161, mBuilder.build());
	}

	public void clearMeNotifications() {
		notificationManager=(NotificationManager)MeMain.me.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1616161);
	}
	public void refreshSyncLog()
	{
		try
		{
			// A missing activity, a missing fragment or a fragment of another type throws here;
			// the catch ignores it so meNotification still posts.
			TabAlertList alertlist = (TabAlertList) getTabletMainActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);     
			alertlist.refreshAlertScreen();
		}catch(Exception ex){

		}


	}

	public void setAppContext(Context instance)
	{
		appContext=instance;
	}
	public  Context getAppContext()
	{
		return appContext;
	}

	/**
	 * Starts DownloadService, not a thread; stopPollingService stops the same service through an
	 * equal Intent.
	 */
	public void startPollingService() {
		Context context=MeMain.me;

		Intent intent = new Intent(context, DownloadService.class); // Your service must be specified in the manifest here
		context.startService(intent);		
	}

	public void stopPollingService() {
		Context context=MeMain.me;
		Intent intent = new Intent(context, DownloadService.class);
		context.stopService(intent);
	}

	public void startQueueingService() {
		Context context=MeMain.me;
		Intent intent = new Intent(context, QueueingService.class);
		context.startService(intent);
	}

	public void stopQueueingService() {
		Context context=MeMain.me;
		Intent intent = new Intent(context, QueueingService.class);
		context.stopService(intent);		
	}

	public void setInitloadProcessing(boolean processing)
	{
		this.isInitloadProcessing=processing;
	}
	public boolean isInitloadProcessing()
	{
		return this.isInitloadProcessing;
	}

	/**
	 * Shows the sync-in-progress notification under kSyncNotificationId.
	 * startSyncNotificationFromList builds the same notice under kSyncNotificationListId, so the
	 * two can be shown and cancelled independently.
	 */
	@SuppressWarnings("deprecation")
	public void startSyncNotification(Context context)
	{
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		int icon = android.R.drawable.stat_notify_sync;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();

		Notification notification =new Notification(icon, tickerText, when);

		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = "Sync to server in progress";
		Intent intentt = new Intent();
		// The PendingIntent wraps an empty Intent and only satisfies setLatestEventInfo; it names
		// no activity to open.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intentt, PendingIntent.FLAG_IMMUTABLE);
		notification.when = System.currentTimeMillis();

		notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
		notificationManager.notify(Constants.kSyncNotificationId, notification);
	}

	public void stopSyncNotification(Context context)
	{		
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Constants.kSyncNotificationId);
	}

	@SuppressWarnings("deprecation")
	public void startSyncNotificationFromList(Context context)
	{
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		int icon = android.R.drawable.stat_notify_sync;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();

		Notification notification =new Notification(icon, tickerText, when);

		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = "Sync to server in progress";
		Intent intentt = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intentt, PendingIntent.FLAG_IMMUTABLE);
		notification.when = System.currentTimeMillis();

		notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
		notificationManager.notify(Constants.kSyncNotificationListId, notification);
	}

	public void stopSyncNotificationForList(Context context)
	{		
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Constants.kSyncNotificationListId);
	}

	/**
	 * Copies the server URL from DBUtils into the "server_url" preferences under the key
	 * "serverurl"; commit writes synchronously.
	 */
	public void setServerURL()
	{
		SharedPreferences device_pinPref = MeMain.me.getSharedPreferences("server_url", 0);
		SharedPreferences.Editor device_pinPrefEditor = device_pinPref.edit();  
		device_pinPrefEditor.putString("serverurl", new DBUtils().getServerURL());		
		device_pinPrefEditor.commit();
	}

	public void setResponseFromServer(String response)
	{
		this.responseFromServer = response;
	}
	public String getResponseFromServer()
	{
		return this.responseFromServer;
	}

	public boolean isNeedToPollAgain() {
		return isNeedToPollAgain;
	}

	public void setNeedToPollAgain(boolean isNeedToPollAgain) {
		this.isNeedToPollAgain = isNeedToPollAgain;
	}
	public boolean isNeedContinousAction() {
		return isNeedContinousAction;
	}

	public void setNeedContinousAction(boolean isNeedContAction) {
		this.isNeedContinousAction = isNeedContAction;
	}

	public FragmentActivity getTabletMainActivity() {
		return tabletMainActivity;
	}

	public void setTabletMainActivity(FragmentActivity tabletMainActivity) {
		this.tabletMainActivity = tabletMainActivity;
	}
	/**
	 * Read and reset by EntityMain.onResume, which then stops polling and asks the user to
	 * restart.
	 */
	public boolean isRestartNeeded() {
		return isRestartNeeded;
	}

	public void setRestartNeeded(boolean isRestart) {
		this.isRestartNeeded = isRestart;
	}
	/**
	 * EntityMain.onResume treats 0 as nothing to do, 1 as add a sync log and any other value as
	 * remove it, then resets the value to 0.
	 */
	public int getStatusOfSyncLog() {
		return statusOfSyncLog;
	}

	public void setStatusOfSyncLog(int status) {
		this.statusOfSyncLog = status;
	}	
}
