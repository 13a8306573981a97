/*
 * Drives the app through Robolectric from launch to its main screen against MeServer and
 * ActivationServer, both started by the constructor. activate, loginScreen, typeLogin and
 * mainScreen must run in that order, as each reads the activity, controller or intent the previous
 * one stored. Robolectric only records service starts and stops, so runStartedServices and
 * destroyStoppedServices play them, while waitForInitialLoad and waitForPollingToSleep poll app
 * state until the background work settles. stop ends the app's threads and both servers.
 */
package com.me.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;

import com.me.main.CommonInstance;
import com.me.main.MeMain;
import com.me.stubs.ActivationServer;
import com.me.stubs.MeServer;
import com.me.ui.common.CadLoadingScreen;
import com.me.ui.common.LaunchScreen;
import com.me.ui.common.MeActivation;
import com.me.ui.common.MeLogin;
import com.me.utils.DBUtils;
import com.velbenia.oraclecrmod.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A run against the stand-in servers, step by step as a user takes it: MeMain, the launch
 * screen's "connect" (view 103), the activation screen, its login screen and, once the CAD has come
 * by polling, the main screen (EntityMain on a phone, TabletMain on a tablet). Create it at the
 * start of a test (it starts both stand-ins) and call stop() at the end.
 */
public class ServerSession {

	/**
	 * The record server the app syncs with; tests add, change and read its records and received
	 * requests directly.
	 */
	public final MeServer server = new MeServer();
	public final ActivationServer activationServer = new ActivationServer();
	public MeActivation activation;
	public MeLogin login;
	/** The "receiving CAD" screen that the CAD's arrival by polling opened. */
	public CadLoadingScreen cadLoading;
	/**
	 * Kept so loginScreen can pause and stop the activation screen and mainScreen can start and
	 * resume it again.
	 */
	private ActivityController<MeActivation> activationController;
	/**
	 * The intent the activation started for login; mainScreen hands it back with the login's
	 * result.
	 */
	private Intent loginIntent;
	/**
	 * One controller per service class name, so a service is created once and later starts only
	 * send it a start command.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * getAllStartedServices returns every start so far; an identity set marks each intent object
	 * as run, so two equal starts are still both run.
	 */
	private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	/** Starts both stand-ins on free loopback ports; the app's activation setting names the second. */
	public ServerSession() throws Exception {
		server.start(0);
		activationServer.start(0);
		// The URL is committed before any screen opens, so the app's activation requests go to
		// ActivationServer.
		RuntimeEnvironment.getApplication().getSharedPreferences("activation_server", 0).edit()
				.putString("url", activationServer.getUrl()).commit();
	}

	/** The full way in: activation with the server's code for user@example.com, login, main screen. */
	public <T extends Activity> T toMainScreen(String user, String password) {
		// The registration code is the one MeServer issued for the address built from the user
		// name.
		activate(server.getRegistrationCode(user + "@example.com"));
		loginScreen();
		typeLogin(user, password);
		return mainScreen();
	}

	/** MeMain, the launch screen, "connect": the activation screen, where text is typed and Activate pressed. */
	public void activate(String text) {
		LaunchScreen launch = AppDriver.follow(AppDriver.launch());
		launch.findViewById(103).performClick();
		// The activation screen is built from the intent the launch screen starts within 20 s, and
		// setup takes it through create, start and resume.
		activationController = Robolectric.buildActivity(MeActivation.class, AppDriver.nextStarted(launch, 20000)).setup();
		activation = activationController.get();
		((EditText) activation.findViewById(R.id.activate_email)).setText(text);
		activation.findViewById(100).performClick();
		// View 100 is Activate; AppDriver.idle(600) lets the activation's work go on before the
		// next step looks for what it started.
		AppDriver.idle(600);
	}

	/** The login screen that the activation opened; the activation screen goes to the background. */
	public MeLogin loginScreen() {
		loginIntent = AppDriver.nextStarted(activation, 20000);
		// Pausing and stopping the activation screen matches it going behind the login screen; the
		// same controller brings it back later.
		activationController.pause().stop();
		return login = AppDriver.open(loginIntent);
	}

	/** Types user and password on the login screen and presses Login (view 100). */
	public void typeLogin(String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(100).performClick();
		AppDriver.idle(600);
	}

	/**
	 * Once the login screen has finished, hands its result to the activation screen and resumes it;
	 * that asks for the CAD and polls. Opens the CAD loading screen, then returns the main screen.
	 */
	public <T extends Activity> T mainScreen() {
		// The login's result code and intent are read only once it is finishing, up to 20 s.
		AppDriver.waitFor("the login screen to finish", 20000, login::isFinishing);
		// receiveResult delivers the login's result to the activation screen as the answer to
		// loginIntent, the same path a real activity result takes.
		shadowOf(activation).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		activationController.start().resume();
		Intent next = AppDriver.nextStarted(activation, 60000);
		// The loading screen appears only when the CAD comes by polling; if the first intent is
		// for it, it is opened and the following intent is the main screen, each awaited up to 60
		// s.
		if (next.getComponent().getClassName().endsWith(".CadLoadingScreen")) {
			cadLoading = AppDriver.open(next);
			next = AppDriver.nextStarted(activation, 60000);
		}
		return AppDriver.open(next);
	}

	/**
	 * Runs the services that the app has started since the last call, as Android does: each is
	 * created once, then given the start command. The starts stay listed for other steps to read.
	 */
	public void runStartedServices() {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			// Starts already run in an earlier call are skipped.
			if (!handled.add(intent))
				continue;
			String name = intent.getComponent().getClassName();
			// A service is built with the first intent seen for its class and created; a class
			// that cannot be loaded fails the test.
			if (!services.containsKey(name))
				try {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			// Every start is sent with flags 0 and start id 1.
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
	}

	/** Waits (running the services the app starts) until it has finished the initial data download. */
	public void waitForInitialLoad() {
		AppDriver.waitFor("the initial data download", 120000,
				() -> {
					// Each poll runs newly started services, since the download goes on only in
					// them; it ends, within 120 s, when initloadstatus says Yes and no initial
					// load is being processed.
					runStartedServices();
					return "Yes".equals(MeMain.me.getSharedPreferences("initloadstatus", 0).getString("status", null))
							&& !CommonInstance.commonthreads.isInitloadProcessing();
				});
	}

	/**
	 * Destroys the services that the app has stopped, as Android does (DownloadService stops its
	 * polling thread then); runStartedServices creates them anew when the app starts them again.
	 */
	public void destroyStoppedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			// getNextStoppedService hands out each stop once; removing the controller makes the
			// next start create the service anew, and stops of services never run here are
			// ignored.
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
	}

	/**
	 * Waits until the server holds nothing more for the device and the polling thread sleeps until
	 * its next poll, so that a "sync now" (which only wakes that sleep) is not lost in a running poll.
	 */
	public void waitForPollingToSleep() {
		// The device id is the key under which MeServer queues data for this device.
		String pin = new com.me.main.MeApp().getUniqueDeviceID();
		AppDriver.waitFor("the polling thread to sleep", 60000, () -> {
			Thread polling = CommonInstance.commonthreads.getPollingthread();
			// TIMED_WAITING means the thread is in a timed sleep or wait; with an empty server
			// queue, no poll is then under way.
			return server.getQueued(pin).isEmpty() && polling != null && polling.getState() == Thread.State.TIMED_WAITING;
		});
	}

	/** Number of records of the module in the app database (table medata_&lt;id&gt;). */
	public static int localRecords(String moduleId) {
		return new DBUtils().getValues("select * from medata_" + moduleId, null).size();
	}

	/** Stops the app's polling and queueing threads (and waits for them to end) and both stand-ins. */
	public void stop() throws InterruptedException {
		// Both threads are read before the stop calls, so the loop below still has them to
		// interrupt and join.
		Thread polling = CommonInstance.commonthreads.getPollingthread();
		Thread queueing = CommonInstance.commonthreads.getQueueingThread();
		CommonInstance.commonthreads.stopPollingthread();
		CommonInstance.commonthreads.stopQueueingthread();
		server.stop();
		activationServer.stop();
		// An interrupt that comes during a request is lost, and the thread then sleeps a full poll
		// interval before it sees the stop: wake it until it has ended.
		long end = System.currentTimeMillis() + 20000;
		// Each thread is interrupted and joined in 100 ms steps until it ends or the shared 20 s
		// deadline passes; a thread that was never started (null) is skipped.
		for (Thread t : new Thread[] { polling, queueing })
			while (t != null && t.isAlive() && System.currentTimeMillis() < end) {
				t.interrupt();
				t.join(100);
			}
	}
}
