/*
 * Phone tab screen built from the cad_menuitems table. setTabs adds an alerts tab first, then one
 * RecordList tab per top-level module whose deviceType is empty or contains "1", and passes module
 * extras to each. Changing tabs sets the title to the tab's tag and, in demo mode, counts the
 * click. onResume returns to the first tab when the application flags a refresh, then clears that
 * flag. The helper methods hide or show the alerts tab, which is always child 0.
 */
package com.me.main;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.ui.phone.AlertList;
import com.me.ui.phone.RecordList;
import com.me.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MeTabBar extends TabActivity {
	/**
	 * Tab labels in the order added, alerts first.
	 */
	ArrayList<String> moduleNames;

	DBUtils dbutils = new DBUtils();
	MeApp Me = new MeApp();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(Me.getMessage("alerts",R.string.Alerts));

		moduleNames = new ArrayList<String>();

		setContentView(R.layout.tab_main);
		setTabs();
		final TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The tab id is the label passed to addTab, so the title shows the selected tab's
				// label.
				setTitle(tabId);
				if (Me.isDemo()) {
					((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
				}
			}
		});

		//hide the alerts tab when some restrictions apply.
		if (Me.isHideAlertScreen()) {
			// Child 0 is the alerts tab, since setTabs adds it first; it is hidden and selection
			// moves to the first module tab.
			tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
			tabHost.setCurrentTab(1);
		}else{
			tabHost.setCurrentTab(0);
		}

	}
	protected void onResume() {
		super.onResume(); // Always call the superclass method first

		// Reads the refresh flag through MeMain.me's application context.
		boolean isRefreshNeeded = ((MobileEdgeApp) MeMain.me.getApplicationContext())
		.getIsRefreshTabBar();
		if(isRefreshNeeded){
			final TabHost tabHost = getTabHost();
			tabHost.setCurrentTab(0);
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setRefreshTabBar(false);
		}




	}

	public void setTabs() {
		Intent intent;
		String query = "select module_id, listname, menuname, deviceType from cad_menuitems where toplevel = 1";

		ArrayList<HashMap<String, String>> tblvalues = dbutils.getValues(this,query,null);
		int _numberOfModules = tblvalues.size();

		String alerts = Me.getMessage("alerts",R.string.Alerts);
		Intent intentAlert = new Intent(this, AlertList.class);
		this.addTab(alerts, "201", intentAlert);
		this.moduleNames.add(alerts);
		for (int i = 0; i < _numberOfModules; i++) {
			HashMap<String, String> MODULE = (HashMap<String, String>) tblvalues
			.get(i);
			String moduleid = MODULE.get("module_id");
			String entityName = MODULE.get("listname");
			String deviceType = MODULE.get("deviceType");

			// Modules with no deviceType or one containing "1" get a tab; for example "1,2" is
			// included and "2" is skipped.
			if(deviceType == null ||deviceType.length() <=0 || deviceType.contains("1")){
				intent = new Intent(this, RecordList.class);
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("EntityName", entityName);
				intent.putExtra("istoplevel", true);

				this.addTab(entityName, moduleid, intent);
				this.moduleNames.add(entityName);
			}
		}

	}

	public void addTab(String labelId, String moduleid, Intent intent) {
		final TabHost tabHost = getTabHost();// The activity TabHost

		// The label doubles as the tab tag, so two modules with the same listname give two tabs
		// with the same tag.
		TabHost.TabSpec spec = tabHost.newTabSpec(labelId);

		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		Drawable offIcon = Me.getModuleListIconUnselected(moduleid);
		Drawable onIcon = Me.getModuleListIconSelected(moduleid);

		StateListDrawable states = new StateListDrawable();
		// The selected state must be added before the empty state set, because StateListDrawable
		// uses the first match and an empty set matches every state.
		states.addState(new int[] { android.R.attr.state_selected }, onIcon);
		states.addState(new int[] {}, offIcon);
		icon.setImageDrawable(states);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);

		tabHost.addTab(spec);
	}

	/**
	 * Removes the indicator views from the tab widget; the tab specs stay in the TabHost.
	 */
	public void removeAllTabs() {
		final TabHost tabHost = getTabHost();

		int numberOfTabs = tabHost.getTabWidget().getChildCount();

		for (int i = 0; i < numberOfTabs; i++) {
			tabHost.getTabWidget().removeView(
					tabHost.getTabWidget().getChildTabViewAt(i));
		}
	}
	
	/**
	 * Hides child 0, the alerts tab; addSyncLog shows it again.
	 */
	public void removeSyncLog(){
		final TabHost tabHost = getTabHost();
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
	}
	public void addSyncLog(){
		final TabHost tabHost = getTabHost();
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
		
	}
}
