/*
 * Shows one sync alert handed over in Intent extras and lets the user open the record it concerns.
 * onCreate reads the extras and turns the millisecond receive time into a readable date. It puts
 * each comma-separated detail on its own line and fills label/value pairs with localized label
 * text. The module id and uid are kept in fields so that onClick can look up the record's heading
 * when the view button is pressed. onClick then either opens RecordDetails or reports that the
 * data is gone.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.utils.DBUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlertDetails extends Activity implements View.OnClickListener {
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	/**
	 * moduleid and uid are filled from the extras in onCreate and read again in onClick, so they
	 * must be set before the button can be pressed.
	 */
	String moduleid = "";
	String uid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_details);
		String received = getIntent().getStringExtra("received");
		String dettails = getIntent().getStringExtra("details");
		String status = getIntent().getStringExtra("status");
		String message = getIntent().getStringExtra("message");
		String process = getIntent().getStringExtra("process");
		String alert_type = getIntent().getStringExtra("alert_type");
		moduleid = getIntent().getStringExtra("moduleid");
		uid = getIntent().getStringExtra("uid");
		String edited_fields = getIntent().getStringExtra("edited_fields");

		Me.appLog("Loading Sync Log Details screen with Module: " + moduleid + ", UID: " + uid);

		// The hh pattern is a 12-hour clock with no AM/PM marker, so 09:30 and 21:30 render the
		// same. The default locale and time zone apply.
		DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm");
		// received must be a decimal epoch-millisecond count; a null or non-numeric extra makes
		// parseLong throw NumberFormatException.
		long millis = Long.parseLong(received);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		received = formatter.format(calendar.getTime());
		// Each ", " becomes a newline, so "Name: A, City: B" shows on two lines; the pattern has
		// no regex metacharacters, so it matches literally.
		dettails = dettails.replaceAll(", ", "\n");

		TextView lblRec = (TextView) findViewById(R.id.lblRec);
		TextView lblDesc = (TextView) findViewById(R.id.lblDesc);
		TextView lblDet = (TextView) findViewById(R.id.lblDet);
		TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
		TextView lblMsg = (TextView) findViewById(R.id.lblMsg);
		TextView lblEdited = (TextView) findViewById(R.id.lblEdited);

		TextView txtRec = (TextView) findViewById(R.id.txtRec);
		TextView txtDesc = (TextView) findViewById(R.id.txtDesc);
		TextView txtDet = (TextView) findViewById(R.id.txtDet);
		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		TextView txtEdited = (TextView) findViewById(R.id.txtEdited);

		TableRow rowEdited = (TableRow) findViewById(R.id.tableRowEditedFields);

		lblRec.setText(Me.getMessage("alert.received", R.string.alert_received) + " :");
		txtRec.setText(received);
		lblDesc.setText(Me.getMessage("description", R.string.description) + " :");
		txtDesc.setText(process);
		lblDet.setText(Me.getMessage("alert.details", R.string.Details) + " :");
		txtDet.setText(dettails);
		lblStatus.setText(Me.getMessage("alert.status", R.string.alert_status) + " :");
		txtStatus.setText(status);
		// A missing or empty message blanks both label and value, but the row stays in the layout.
		if (message != null && message.length() > 0) {
			lblMsg.setText(Me.getMessage("alert.err.message", R.string.alert_err_message) + " :");
			txtMsg.setText(message.toString());
		} else {
			lblMsg.setText("");
			txtMsg.setText("");
		}

		// Unlike the message row, the edited-fields row is removed from the layout with GONE when
		// there is nothing to show.
		if (edited_fields != null && edited_fields.length() > 0) {
			lblEdited.setText(Me.getMessage("alert.edited.fields", R.string.alert_edited_fields) + " :");
			txtEdited.setText(edited_fields);
			rowEdited.setVisibility(View.VISIBLE);
		} else {
			rowEdited.setVisibility(View.GONE);
		}

		Button btnAlertview = (Button) findViewById(R.id.alertViewButton);
		btnAlertview.setText(Me.getMessage("record.view", R.string.alert_open));
		btnAlertview.setOnClickListener(this);
		// alert_type must parse as an int. Only types 3, 4, 7 and 8 enable the button; type 5, for
		// example, leaves it disabled, so onClick cannot run.
		int alrttype = Integer.parseInt(alert_type);
		if (alrttype != 8 && alrttype != 7 && alrttype != 4 && alrttype != 3) {
			btnAlertview.setEnabled(false);
		} else {
			btnAlertview.setEnabled(true);
		}
	}

	@Override
	public void onClick(View arg0) {

		// A heading that is blank or equal to the uid is taken to mean the record is no longer
		// held locally, so a dialog is shown instead of the record screen.
		String title = dbutils.getEntityHeading(moduleid, uid);
		if (title.trim().length() == 0 || uid.equals(title)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(AlertDetails.this);
			alert.setTitle(getString(R.string.app_name));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(Me.getMessage("alert.data.removed", R.string.Data_removed));
			alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} else {

			// The uid, module id and heading found above are passed on; IsRemoveFromCrm is sent as
			// an empty string.
			Intent iLogin = new Intent(this, RecordDetails.class);
			iLogin.putExtra("uid", uid);
			iLogin.putExtra("moduleid", moduleid);
			iLogin.putExtra("title", title);
			iLogin.putExtra("IsRemoveFromCrm", "");
			startActivityForResult(iLogin, 1001);
		}

	}
}
