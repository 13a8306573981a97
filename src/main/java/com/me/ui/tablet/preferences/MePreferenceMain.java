/*
 * Tablet settings menu: lists Options and Advanced options, plus an empty third entry, and puts
 * the matching fragment into the tabRecordDetails pane when one is tapped. onActivityCreated finds
 * the list view. On the first onResume only, the host activity's toolbar segments are hidden, the
 * title is set, and the list is filled. onItemClick highlights the tapped row and replaces the
 * detail fragment under the tag "detailFragment".
 */
package com.me.ui.tablet.preferences;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;

public class MePreferenceMain extends Fragment implements AdapterView.OnItemClickListener {

	Drawable bgrndDrawable;
	/**
	 * Guards onResume so the list, title and hidden controls are set up once per fragment
	 * instance; later resumes leave them alone.
	 */
	boolean isAllreadyLoaded;
	Context context;
	ListView listView;
	MeApp Me;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Me = new MeApp();
		bgrndDrawable = getResources().getDrawable(android.R.drawable.list_selector_background);
	}

	public void onResume() {
		super.onResume();
		// listView is assigned in onActivityCreated, which the fragment lifecycle runs before
		// onResume.
		if (!isAllreadyLoaded) {
			hideButtonsForPrefernces();
			((TextView) getActivity().findViewById(R.id.actionbarTitle)).setVisibility(View.VISIBLE);
			((TextView) getActivity().findViewById(R.id.actionbarTitle)).setText(Me.getMessage("app.settings", R.string.Setting));

			// The empty third entry matches neither branch in onItemClick, so tapping it only
			// moves the highlight.
			String[] values = new String[] { Me.getMessage("options", R.string.options), Me.getMessage("advanced.options", R.string.advanced_options), "" };

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, values);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFocusableInTouchMode(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setSelection(0);
			isAllreadyLoaded = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.tab_preflist, container, false);
		return myFragmentView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) getView().findViewById(R.id.preflist);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Hides the host activity's action segments and blanks the details title; every one of these
	 * ids must be present in the activity's layout, or the cast view lookup fails.
	 */
	private void hideButtonsForPrefernces() {
		Activity activityMain = (Activity) getActivity();
		((LinearLayout) activityMain.findViewById(R.id.layout_group)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_search)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.call_layout)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
		((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");
		((LinearLayout) activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getChildCount covers only the row views currently attached, so only visible rows are
		// reset before the tapped row is colored.
		for (int j = 0; j < listView.getChildCount(); j++) {
			listView.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
		}
		view.setBackgroundColor(Color.rgb(0, 156, 193));
		if (position == 0) {
			loadPreferenceList();

		} else if (position == 1) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment newFragment = new MePreferenceAdvanced();
			// Both branches use the same container and tag, so a lookup by "detailFragment" finds
			// whichever detail screen is showing.
			ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
			ft.commit();
		}
	}

	private void loadPreferenceList() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment newFragment = new MePreferenceList();
		ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
		ft.commit();
	}

}
