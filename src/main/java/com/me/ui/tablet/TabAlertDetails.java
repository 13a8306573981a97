/*
 * Fills a table of alert fields from one alert map and lets the user open the record the alert
 * refers to. A map given to the one-argument constructor is applied in onResume through reload,
 * which needs the view inflated in onCreateView and the MeApp created in onActivityCreated, so
 * reload can only run after onActivityCreated. reload formats the received time, sets every label
 * and value, hides the edited-fields row when there is nothing to show, and enables the open
 * button only for alert types 3, 4, 7 and 8. The button swaps the details pane for a
 * TabRecordDetails of the last loaded module id and uid.
 */
package com.me.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class TabAlertDetails extends Fragment implements
View.OnClickListener {
    /**
     * Kept from the last reload so onClick can open that record; both stay empty until reload has
     * run.
     */
    String moduleid = "", uid = "";
    MeApp Me;
    TableLayout alertDetLayout;
    /**
     * Set only by the one-argument constructor; with the no-argument constructor onResume skips
     * reload and the pane stays as inflated.
     */
    Map<String, Object> data;

    public TabAlertDetails() {
    }

    public TabAlertDetails(Map<String, Object> info) {
        data = info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the pane is rebuilt from the map passed to the one-argument
        // constructor each time the fragment returns, when such a map was passed.
        if (data != null)
            reload(data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.tab_alerts_details,
                container, false);
        return myFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        alertDetLayout = (TableLayout) getView().findViewById(
                R.id.alertDetailsLayout);
        // Me is created here rather than at declaration, so any reload call made before
        // onActivityCreated would find it null.
        Me = new MeApp();
    }

    public void reload(Map<String, Object> info) {
        moduleid = (String) info.get("module_id");
        uid = (String) info.get("uid");
        Me.appLog("Loading Sync Log Details screen with Module: " + moduleid
                + ", UID: " + uid);
        // "received" holds epoch milliseconds as text, which Long.parseLong turns into a long;
        // "hh" in the pattern is the hour on a 12-hour clock, and the pattern has no AM/PM field.
        String rectime = info.get("received").toString();
        DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm");
        long millis = Long.parseLong(rectime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        rectime = formatter.format(calendar.getTime());
        String dettails = info.get("details").toString();
        // Each ", " separator becomes a line break, so "a, b, c" shows as three lines.
        dettails = dettails.replaceAll(", ", "\n");

        View vieww = getView();

        TextView lblRec = (TextView) vieww.findViewById(R.id.lblRec);
        TextView lblDesc = (TextView) vieww.findViewById(R.id.lblDesc);
        TextView lblDet = (TextView) vieww.findViewById(R.id.lblDet);
        TextView lblStatus = (TextView) vieww.findViewById(R.id.lblStatus);
        TextView lblMsg = (TextView) vieww.findViewById(R.id.lblMsg);
        TextView lblEdited = (TextView) vieww.findViewById(R.id.lblEdited);

        TextView txtRec = (TextView) vieww.findViewById(R.id.txtRec);
        TextView txtDesc = (TextView) vieww.findViewById(R.id.txtDesc);
        TextView txtDet = (TextView) vieww.findViewById(R.id.txtDet);
        TextView txtStatus = (TextView) vieww.findViewById(R.id.txtStatus);
        TextView txtMsg = (TextView) vieww.findViewById(R.id.txtMsg);
        TextView txtEdited = (TextView) vieww.findViewById(R.id.txtEdited);

        TableRow rowEdited = (TableRow) vieww
                .findViewById(R.id.tableRowEditedFields);

        lblRec.setText(Me.getMessage("alert.received", R.string.alert_received)
                + " :");
        txtRec.setText(rectime);

        lblDesc.setText(
                Me.getMessage("description", R.string.description) + " :");
        txtDesc.setText((String) info.get("process").toString());

        lblDet.setText(Me.getMessage("alert.details", R.string.Details) + " :");
        txtDet.setText(dettails);

        lblStatus.setText(
                Me.getMessage("alert.status", R.string.alert_status) + " :");
        txtStatus.setText((String) info.get("status").toString());

        String error_msg = info.get("message").toString();
        // An empty message clears both label and value, so text from an alert shown earlier in the
        // same pane does not remain.
        if (error_msg != null && error_msg.length() > 0) {
            lblMsg.setText(Me.getMessage("alert.err.message",
                    R.string.alert_err_message) + " :");
            txtMsg.setText(error_msg.toString());
        } else {
            lblMsg.setText("");
            txtMsg.setText("");
        }

        Object objEdited = (Object) info.get("edited_fields");
        // The row is shown only for a present, non-empty value; either other case sets it GONE,
        // which also hides a row that an earlier alert made visible.
        if (objEdited != null) {
            String strEdited = objEdited.toString();
            if (strEdited.length() > 0) {
                lblEdited.setText(Me.getMessage("alert.edited.fields",
                        R.string.alert_edited_fields) + " :");
                txtEdited.setText(strEdited);
                rowEdited.setVisibility(View.VISIBLE);
            } else
                rowEdited.setVisibility(View.GONE);
        } else
            rowEdited.setVisibility(View.GONE);

        Button btnAlertview = (Button) vieww.findViewById(R.id.alertViewButton);
        btnAlertview.setText(Me.getMessage("record.view", R.string.alert_open));
        btnAlertview.setOnClickListener(this);

        // The type arrives in any object form and is parsed from its string; text that is not a
        // number throws NumberFormatException.
        int alrttype = Integer.parseInt(info.get("alert_type").toString());
        switch (alrttype) {
        case 8:
        case 7:
        case 4:
        case 3:
            btnAlertview.setEnabled(true);
            break;
        default:
            btnAlertview.setEnabled(false);
            break;
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.alertViewButton) {
            FragmentManager fm = getFragmentManager();
            // Replaces the details container with the record fragment under the tag
            // "detailFragment"; addToBackStack lets the back key return to this alert pane.
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = new TabRecordDetails(moduleid, uid, true);
            ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }
    
}
