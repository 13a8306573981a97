package com.me.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.me.main.MeMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: MeMain from its launcher intent, then each screen it starts. */
public final class AppDriver {
	private AppDriver() {
	}

	/** Starts MeMain from the launcher intent and runs its delayed start-up. */
	public static MeMain launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("com.velbenia.oraclecrmod", MeMain.class.getName()));
		return Robolectric.buildActivity(MeMain.class, launcher).setup().get();
	}

	/** Lets the main looper and background tasks run for the given time. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** Waits (real and looper time) until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The next activity that the given one started, once it has started one. */
	public static Intent nextStarted(Activity from, long timeoutMillis) {
		Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), timeoutMillis,
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Forgets the activities started so far, so that nextStarted and follow see only later ones. */
	public static void forgetStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** The controller of the activity that open made last; it turns the device. */
	static ActivityController<? extends Activity> lastOpened;

	/** Creates, starts and resumes the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			lastOpened = controller;
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the next activity that the given one starts. */
	public static <T extends Activity> T follow(Activity from) {
		return open(nextStarted(from, Duration.ofSeconds(20).toMillis()));
	}
}
