/*
 * Takes the session through activation and the login screen but types a wrong password. It then
 * checks that the latest alert dialog shows Login_Invalid, that the login screen stays open, and
 * that the first request MeServer received was a DeviceRequest.
 */
package com.me.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.velbenia.oraclecrmod.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A wrong password on the activation's login screen: the server refuses and the invalid-login message shows. */
@RunWith(RobolectricTestRunner.class)
public class ServerWrongPasswordTest {

	ServerSession session;

	@After
	public void stop() throws Exception {
		if (session != null)
			session.stop();
	}

	@Test
	public void wrongPasswordShowsTheInvalidLoginMessage() throws Exception {
		session = new ServerSession();
		session.activate(session.server.getRegistrationCode("demo@example.com"));
		session.loginScreen();
		session.typeLogin("demo", "wrong");

		// getLatestAlertDialog returns the last dialog shown, which must already be there after
		// typeLogin's idle.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(session.login.getString(R.string.Login_Invalid), shadowOf(dialog).getMessage().toString());
		assertFalse(session.login.isFinishing());
		assertEquals("DeviceRequest", session.server.getRequests().get(0).operation);
	}
}
