/*
 * Shows the lookup records of one module as a checkbox list and sends the chosen record ids
 * onward. reload runs on every resume, querying DBUtils and rebuilding the table as alternating
 * data rows and one-pixel dividers. doDownload relies on that layout to collect the checkbox ids.
 * When associated modules exist, the ids go to a TabContextList fragment. Otherwise the module is
 * flagged in the "updatelist" preferences and TransActivity is started.
 */
package com.me.ui.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.TransActivity;
import com.me.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lint check for fragment constructors is suppressed because the only constructor takes
 * arguments.
 */
@SuppressLint("ValidFragment")
public class TabLookupList extends Fragment implements View.OnClickListener {
	/**
	 * lookupstring is never read here; it is only handed to TabContextList.
	 */
	String moduleId, itemid, lookupstring;
	ArrayList<HashMap<String, String>> lookupInfo;
	MeApp Me = new MeApp();
	TableLayout tableLayout;
	Activity activityMain;
	DBUtils dbutils = new DBUtils();
	Context context;
	Button btnDownload, btnDownloadAll;
	String lookupId;
	/**
	 * Refreshed at the end of every reload. It decides which branch doDownload takes.
	 */
	boolean isAssociatedExist;
	
	/**
	 * Stores the module id, lookup id and lookup string used for the database query and the next
	 * screen.
	 */
	public TabLookupList(String mid, String uid, String lkString) {
		this.moduleId = mid;
		this.lookupId = uid;
		this.lookupstring = lkString;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();		
		activityMain = getActivity();	
		// These views are looked up in the host activity, which must contain all of these ids.
		// Four action segments are hidden and the details title is replaced.
		LinearLayout segment_back=(LinearLayout)activityMain.findViewById(R.id.segment_back);
		segment_back.setVisibility(View.GONE);
		LinearLayout segment_new=(LinearLayout)activityMain.findViewById(R.id.segment_new_related);
		segment_new.setVisibility(View.GONE);
		LinearLayout segment_delete=(LinearLayout)activityMain.findViewById(R.id.segment_delete);
		segment_delete.setVisibility(View.GONE);
		LinearLayout segment_edit=(LinearLayout)activityMain.findViewById(R.id.segment_edit);
		segment_edit.setVisibility(View.GONE);
		TextView detailsTitle=(TextView)activityMain.findViewById(R.id.detailsTitle);
		detailsTitle.setText(Me.getMessage("lookup.result", R.string.lookup_result));
	}



	@Override
	public void onResume() {
		// Because the list is rebuilt here, returning from the back stack discards any checkbox
		// selection.
		super.onResume();
		reload();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.list_lookup, container, false);
		return myFragmentView;
	}

	public void reload() {
		Me.appLog("Loding LookupList with lookupId: " + lookupId);
		Context context = getActivity();
		lookupInfo = dbutils.getLookupList(moduleId, lookupId);
		tableLayout = (TableLayout) getView().findViewById(R.id.lookupTableLayout);
		// Clearing first keeps repeated resumes from stacking duplicate rows.
		tableLayout.removeAllViews();
		btnDownloadAll = (Button) getView().findViewById(R.id.download_all);
		btnDownloadAll.setText(Me.getMessage("download.all", R.string.download_all));
		btnDownloadAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDownload(true);
			}
		});
		btnDownload = (Button) getView().findViewById(R.id.download_selected);
		btnDownload.setText("   " + Me.getMessage("download", R.string.Download) + "   ");
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDownload(false);
			}
		});
		for (int i = 0; i < lookupInfo.size(); i++) {
			HashMap<String, String> dataMap = lookupInfo.get(i);
			String labelFieldValue = dataMap.get("displayvalue");
			// Add Data Row
			TableRow tableRow = new TableRow(context);
			final float scale = getResources().getDisplayMetrics().density;
			int padding_in_dp = 5;
			// Converts 5dp to pixels, rounding to the nearest pixel. Density 1.5 gives (int)(7.5 +
			// 0.5) = 8; density 2.0 gives (int)(10.5) = 10.
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
			tableRow.setPadding(0, padding_in_px, 0, padding_in_px);

			CheckBox cBox = new CheckBox(context);
			// The record id is stored as the view id, so "responseid" must parse as an int.
			// doDownload reads it back in normalised form: "0042" is stored as 42 and returned as
			// "42".
			cBox.setId(Integer.parseInt(dataMap.get("responseid")));
			cBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggle the selected flag that doDownload reads
					if (((CheckBox) view).isSelected()) {
						((CheckBox) view).setSelected(false);
					} else {
						((CheckBox) view).setSelected(true);
					}

				}
			});
			TextView labelField = new TextView(context);
			labelField.setText(labelFieldValue);
			labelField.setTextSize(17);

			tableRow.addView(cBox);
			tableRow.addView(labelField);
			tableRow.setOnClickListener(this);
			// Each record adds exactly two children, a row and then a divider.
			tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// ------- Add Divider row --------------
			View v = new View(context);
			v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			v.setBackgroundColor(Color.rgb(51, 51, 51));
			tableLayout.addView(v);
		}
		// Looked up after the rows are built, from the same module id.
		isAssociatedExist = dbutils.isAssociatedModulesExist(moduleId);
	}

	/**
	 * Download all takes every row's id; otherwise only rows whose checkbox carries the selected
	 * flag are taken.
	 */
	private void doDownload(boolean isDownloadAll) {
		ArrayList<String> lookupRecordIds = new ArrayList<String>();
		// Every second child is a divider, so only the data rows are visited
		for (int i = 0; i < tableLayout.getChildCount(); i = i + 2) {
			// Even indexes are always data rows, and child 0 of each is its checkbox.
			TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
			CheckBox cBox = (CheckBox) tableRow.getChildAt(0);
			String lookupRecordid = Integer.toString(cBox.getId());
			if (isDownloadAll) {
				lookupRecordIds.add(lookupRecordid);
			} else {
				if (cBox.isSelected()) {
					lookupRecordIds.add(lookupRecordid);
				}
			}	
		}
		// If nothing is chosen, nothing happens.
		if (lookupRecordIds.size() > 0) {
			String lookupRecords[] = lookupRecordIds.toArray(new String[lookupRecordIds.size()]);
			if (isAssociatedExist) {
				// Replaces the details container and adds the step to the back stack. Going back
				// returns here, and onResume reloads the list.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment newFragment = new TabContextList(moduleId, lookupId, lookupRecords, lookupstring);
				ft.replace(R.id.tabRecordDetails, newFragment);
				ft.addToBackStack("context");
				ft.commit();
			} else {
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, null);
				SharedPreferences updatelistPrefs = MeMain.me.getSharedPreferences("updatelist", Context.MODE_PRIVATE);
				SharedPreferences.Editor updatelistEditor = updatelistPrefs.edit();
				updatelistEditor.putBoolean(moduleId, true);
				updatelistEditor.commit();
				Intent intent = new Intent(context, TransActivity.class);
				intent.putExtra("isfromalertscreen", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
}
