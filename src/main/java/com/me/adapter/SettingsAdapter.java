/*
 * Binds settings rows and reacts to checkbox taps. getView attaches a click listener to each row's
 * checkbox, and checkChanged routes the new state by the row's integer "type". The logging option
 * goes to the phone activity or to the tablet's "detailFragment". On the tablet the hide-alert and
 * copy options are written straight to cad_options. The context passed in decides which path runs.
 */
package com.me.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.ui.phone.MeOptions;
import com.me.ui.tablet.TabModuleList;
import com.me.ui.tablet.preferences.MePreferenceAdvanced;
import com.me.utils.DBUtils;

import java.util.List;
import java.util.Map;

/**
 * Rows of one settings section: "label" with a "value" or a "checkbox". A tap on a row's
 * checkbox is handled here: the logging row (type 11) goes to its screen's changeEnableLogging,
 * and on the tablet list, which has no save of its own, the other option rows are saved to
 * cad_options at once. The phone MeOptions saves those itself on Back.
 */
public class SettingsAdapter extends SimpleAdapter {
	/**
	 * Row type of the hide-alert option; types 1 and 2 map to copy_contacts and copy_leads, and
	 * any other non-logging type maps to copy_calendar.
	 */
	private static int optHideAlertTab = 4;
	private static int optLogging = 11;
	private Context context;

	public SettingsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		if (check != null) {
			final Map<String, Object> row = (Map<String, Object>) getItem(position);
			// A click listener rather than a checked-change listener, so only user taps act; the
			// checked state that SimpleAdapter sets during binding triggers no write.
			check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkChanged(row, ((CheckBox) v).isChecked());
				}
			});
		}
		return view;
	}

	private void checkChanged(Map<String, Object> row, boolean checked) {
		// The row must store "type" as an Integer; the cast unboxes it.
		int type = (Integer) row.get("type");
		if (type == optLogging) {
			// Outside MeOptions, the context must be a FragmentActivity whose "detailFragment" is
			// a MePreferenceAdvanced.
			if (context instanceof MeOptions) {
				((MeOptions) context).changeEnableLogging(checked);
			} else {
				((MePreferenceAdvanced) ((FragmentActivity) context).getSupportFragmentManager()
						.findFragmentByTag("detailFragment")).changeEnableLogging(checked);
			}
		} else if (!(context instanceof MeOptions)) {
			// Same values as MeOptions writes: "1"/"0" for the copy options, "Yes"/"No" for hiding alerts.
			ContentValues cv = new ContentValues();
			// For the hide-alert row, both the stored value and the open tablet module list are
			// updated.
			if (type == optHideAlertTab) {
				cv.put("IsHideAlertScreen", checked ? "Yes" : "No");
				((TabModuleList) CommonInstance.commonthreads.getTabletMainActivity().getSupportFragmentManager()
						.findFragmentById(R.id.tabModuleList)).setHideAlertStatus(checked);
			} else {
				// E.g. type 2 checked writes copy_leads = "1", and type 3 unchecked writes
				// copy_calendar = "0".
				cv.put(type == 1 ? "copy_contacts" : type == 2 ? "copy_leads" : "copy_calendar", checked ? "1" : "0");
			}
			// A null where clause and null arguments update every row of cad_options.
			new DBUtils().update("cad_options", cv, null, null);
			// Kept in the row, so a redraw of the list shows the saved state.
			row.put("checkbox", checked);
		}
	}
}
