/*
 * Builds the form with texts from Me.getMessage and validates the trimmed fields on Register. It
 * then posts the request XML on a worker thread and reports the outcome on the UI thread through
 * an OK dialog, which closes the screen only when a reply came back.
 */
package com.me.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.utils.CrmSendData;
import com.me.utils.XMLUtils;

/**
 * Registration form offered when the activation service does not know the e-mail, and from the
 * demo screens: name, company, phone, country and e-mail, all required, are sent to the
 * activation service as an MERegistration request, and a thank-you follows a reply.
 */
public class MeRegistration extends Activity implements View.OnClickListener {

	MeApp Me = new MeApp();
	/**
	 * Protected so a subclass can swap the layout; it must be set before onCreate runs, because
	 * onCreate passes it to setContentView.
	 */
	protected int layout = R.layout.registration;
	EditText txtFirstName, txtLastName, txtCompanyName, txtPhoneNumber, txtCountry, txtEmail;
	/**
	 * Set in onDestroy so that a reply arriving after the screen is gone shows no dialog.
	 */
	private boolean destroyed;

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("user.registration", R.string.user_registration));
		setContentView(layout);

		((TextView) findViewById(R.id.txtregtitle)).setText(Me.getMessage("contact.us.description", R.string.contact_us_description));
		txtFirstName = field(R.id.txtfirstname, "first.name", R.string.first_name);
		txtLastName = field(R.id.txtlastname, "last.name", R.string.last_name);
		txtCompanyName = field(R.id.txtcompanyname, "company.name", R.string.company_name);
		txtPhoneNumber = field(R.id.txtphonenumber, "phone.number", R.string.phone_number);
		txtCountry = field(R.id.txtcountry, "country", R.string.country);
		txtEmail = field(R.id.txtemail, "email", R.string.email);
		// MeActivation passes the e-mail the activation service did not find.
		txtEmail.setText(getIntent().getStringExtra("email"));

		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setText(Me.getMessage("register", R.string.register));
		btnRegister.setOnClickListener(this);
		Button btnNoThanks = (Button) findViewById(R.id.nothanks_button);
		btnNoThanks.setText(Me.getMessage("nothanks", R.string.nothanks));
		btnNoThanks.setOnClickListener(this);
	}

	/**
	 * Finds the editor by id, gives it the message for key as its hint and returns it for the
	 * field assignments.
	 */
	private EditText field(int id, String key, int resId) {
		EditText text = (EditText) findViewById(id);
		text.setHint(Me.getMessage(key, resId));
		return text;
	}

	public void onClick(View view) {
		// No thanks leaves without sending anything.
		if (view.getId() == R.id.nothanks_button) {
			finish();
			return;
		}
		final String firstName = txtFirstName.getText().toString().trim();
		final String lastName = txtLastName.getText().toString().trim();
		final String companyName = txtCompanyName.getText().toString().trim();
		final String phone = txtPhoneNumber.getText().toString().trim();
		final String country = txtCountry.getText().toString().trim();
		final String email = txtEmail.getText().toString().trim();
		// Every field but phone only needs to be non-empty after trimming. Phone must match
		// Patterns.PHONE, which an empty value fails and a value such as "+1 555 0100" passes. Any
		// failure shows the phone message.
		if (firstName.length() == 0 || lastName.length() == 0 || companyName.length() == 0 || country.length() == 0
				|| email.length() == 0 || !Patterns.PHONE.matcher(phone).matches()) {
			showMessage(Me.getMessage("regis.valid.phone", R.string.regis_valid_phone), false);
			return;
		}

		// The server address comes from the activation_server preferences, falling back to the
		// built-in default when no url is stored.
		final String url = getSharedPreferences("activation_server", 0).getString("url",
				"https://activation.example/activate/getservice");
		final String request = new XMLUtils().getMERegestrationRequest(firstName, lastName, companyName, phone, country,
				email, getString(R.string.crm_name), "Android");
		// Indeterminate progress shows while the worker waits; it is dismissed only on the UI
		// thread once the request has finished.
		final ProgressDialog progress = ProgressDialog.show(this, Me.getMessage("please.wait", R.string.please_wait),
				Me.getMessage("email.send", R.string.email_send), true);
		// The network call runs off the UI thread, and its result is handed back through
		// runOnUiThread because dialogs may only be touched there.
		new Thread() {
			public void run() {
				Me.appLog("Registration: sending to " + url);
				final String response = new CrmSendData().getResponseForTheRequest(url, request);
				runOnUiThread(new Runnable() {
					public void run() {
						// The activity may have been destroyed while the request ran, so the reply
						// is dropped and no dialog is attached to a finished window.
						if (destroyed)
							return;
						progress.dismiss();
						// Any reply counts as sent; null means the service could not be reached.
						if (response != null)
							showMessage(Me.getMessage("registration.thank", R.string.registration_thank), true);
						else
							showMessage(Me.getMessage("connection.failed", R.string.Connection_failed), false);
					}
				});
			}
		}.start();
	}

	/**
	 * Shows an OK dialog titled with the app name; close decides whether OK also finishes the
	 * screen, which is true only after a reply.
	 */
	private void showMessage(String message, final boolean close) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.app_name));
		alert.setIcon(R.drawable.icon);
		alert.setMessage(message);
		alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (close)
					finish();
			}
		});
		alert.show();
	}
}
