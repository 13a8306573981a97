/*
 * Checks the refused-activation path end to end. A ServerSession activates with an address, and
 * the test confirms the activation server received exactly that address. It then reads the alert
 * that follows, presses its positive button, and opens the registration screen that was started to
 * see the address carried into its email field.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.me.ui.common.MeRegistration;
import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Activation by a plain e-mail: the activation service refuses it, and the app offers registration. */
@RunWith(RobolectricTestRunner.class)
public class ActivationRefusedTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		// Guards against a constructor failure that would leave session null.
		if (session != null)
			session.stop();
	}

	@Test
	public void unknownEmailIsRefusedAndRegistrationOffered() throws Exception {
		session = new ServerSession();
		session.activate("nobody@example.com");

		assertEquals(Arrays.asList("nobody@example.com"), session.activationServer.getActivationEmails());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The message is matched only by its prefix: the localized first part, then the quoted
		// address and a full stop. Any text after that is not checked.
		assertTrue(message, message.startsWith(session.activation.getString(R.string.actn_email_not_found_msg1) + " 'nobody@example.com'."));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls for up to five seconds for the activity that the button started, and takes it from
		// the queue.
		Intent registration = AppDriver.nextStarted(session.activation, 5000);
		assertEquals(MeRegistration.class.getName(), registration.getComponent().getClassName());
		assertEquals("nobody@example.com", registration.getStringExtra("email"));
		MeRegistration screen = AppDriver.open(registration);
		assertEquals("nobody@example.com", ((EditText) screen.findViewById(R.id.txtemail)).getText().toString());
	}
}
