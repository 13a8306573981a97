/*
 * Follows the demo entry to the prompt activity it starts, then presses the page's buttons through
 * its JavaScript bridge. The started intent is read from the application's shadow and opened
 * twice, so each button press starts from a new prompt. press looks up the bridge object
 * registered as "demoprompt" and calls its no-argument method by reflection.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.me.ui.common.MeDemoPrompt;
import com.me.ui.common.MeRegistration;
import com.velbenia.oraclecrmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The first counted demo click (the main screen's start) opens the demo prompt page "a"; its
 * "Continue Demo" button closes it and "Contact Us" opens registration.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoPromptTest {

	@Test
	public void firstCountedClickShowsThePromptWhoseButtonsCloseItOrOpenRegistration() throws Exception {
		DemoSession.enter();
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MeDemoPrompt.class.getName(), prompt.getComponent().getClassName());
		// fileend chooses the page: "a" leads to phone-a.html, as the URL check shows.
		assertEquals("a", prompt.getStringExtra("fileend"));

		MeDemoPrompt first = AppDriver.open(prompt);
		WebView page = first.findViewById(R.id.promptview);
		assertEquals("file:///android_asset/HTMLComponents/HtmlMessages/phone-a.html", shadowOf(page).getLastLoadedUrl());
		press(page, "exit");
		assertTrue(first.isFinishing());

		MeDemoPrompt second = AppDriver.open(prompt);
		// contact finishes the prompt and also starts the registration screen, which
		// AppDriver.follow then picks up.
		press(second.findViewById(R.id.promptview), "contact");
		assertTrue(second.isFinishing());
		MeRegistration registration = AppDriver.follow(second);
		assertEquals(MeRegistration.class, registration.getClass());
	}

	/** Calls the page's demoprompt.exit() or demoprompt.contact(), as its buttons do. */
	private static void press(WebView page, String button) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("demoprompt");
		Method m = bridge.getClass().getMethod(button);
		// setAccessible lets the call through even when the bridge's class is not public, which
		// getMethod alone does not allow.
		m.setAccessible(true);
		m.invoke(bridge);
	}
}
