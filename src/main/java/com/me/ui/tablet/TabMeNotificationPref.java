/*
 * Shows a landscape table of notification preferences, one row per module from
 * DBUtils.getNotificationPreferences, with boxes for new, updated and removed records, plus one
 * master switch. Each box's tag holds "column||module_id", and onCheckedChanged uses it to write
 * that one column for that module to me_notificationpref as soon as the box changes. The master
 * switch writes notifall with no module filter and enables or disables every view in the table
 * through enableDisableView. No save step exists: Done only closes the screen, because every
 * change has already been written.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class TabMeNotificationPref extends Activity implements CompoundButton.OnCheckedChangeListener{

	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	/**
	 * Set in onCreate to 60% of the display width in pixels; it sizes both the module label column
	 * and the separator lines.
	 */
	int screen_width=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Notifications");
		setContentView(R.layout.tablet_notification_pref);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		ArrayList<HashMap<String, String>> notifData = dbutils.getNotificationPreferences();
		// The 0.5 is added to the density itself, so on a density of 2.0 the scale is 2.5, giving
		// px25 = 62, px20 = 50, px10 = 25 and px5 = 12.
		float scale = getResources().getDisplayMetrics().density + 0.5f;
		int px25 = (int) (25 * scale);
		int px20 = (int) (20 * scale);
		int px10 = (int) (10 * scale);
		int px5 = (int) (5 * scale);
		int txtSize = 16;
		
		// getting device screen width
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screen_width = size.x;
		// Keeps 60% of the width, for example 1920 - 768 = 1152.
		screen_width = (int) (screen_width - screen_width*0.4);

		final TableLayout notifTable = (TableLayout) findViewById(R.id.tblNotification);
		// Header Row
		TableRow tabRowHeader = new TableRow(this);
		tabRowHeader.setPadding(0, px5, 0, px5);
		//Module Column
		TextView lblH_modulename = new TextView(this);
		// The empty header cell sits above the module name column so the three titles line up over
		// the check boxes.
		lblH_modulename.setText("");
		//New Column
		TextView lblH_new = new TextView(this);
		lblH_new.setPadding(0, 0, px25, 0);
		lblH_new.setText("New");
		lblH_new.setTextSize(txtSize);
		//Edit Column
		TextView lblH_edit = new TextView(this);
		lblH_edit.setPadding(0, 0, px25, 0);
		lblH_edit.setText("Updated");
		lblH_edit.setTextSize(txtSize);
		//Delete Column
		TextView lblH_delete = new TextView(this);
		lblH_delete.setPadding(0, 0, px25, 0);
		lblH_delete.setText("Removed");
		lblH_delete.setTextSize(txtSize);
		
		tabRowHeader.addView(lblH_modulename);
		tabRowHeader.addView(lblH_new);
		tabRowHeader.addView(lblH_edit);
		tabRowHeader.addView(lblH_delete);
		tabRowHeader.setBackgroundColor(Color.LTGRAY);
		notifTable.addView(tabRowHeader);
		
		for (int i=0; i<notifData.size(); i++){
			// Creating row
			HashMap<String, String> notifMap=notifData.get(i);
			String module_id=notifMap.get("module_id");
			String menuname=notifMap.get("menuname");
			// Only the exact string "1" counts as on; "0", null or any other value leaves the box
			// unchecked.
			boolean notifnew = "1".equals(notifMap.get("notifnew"))?true:false;
			boolean notifupdate = "1".equals(notifMap.get("notifupdate"))?true:false;
			boolean notifremove = "1".equals(notifMap.get("notifremove"))?true:false;
			
			TableRow tabRow = new TableRow(this);
			
			TextView lblModule = new TextView(this);
			// With a screen_width of 1152 the label is (int)(1152/1.8) = 640 px wide, and one line
			// keeps long module names from making the row taller.
			lblModule.setWidth((int) (screen_width/1.8));
			lblModule.setSingleLine(true);
			lblModule.setPadding(px20, 0, px10, 0);
			lblModule.setText(menuname);
			lblModule.setTextSize(txtSize);
			
			CheckBox chkNew = new CheckBox(this);
			// The part before "||" is written as a database column name by onCheckedChanged, so
			// each prefix must match a me_notificationpref column.
			chkNew.setTag("notifnew||"+module_id);
			// The state is set before the listener is attached, so loading the saved values does
			// not write them straight back.
			chkNew.setChecked(notifnew);
			chkNew.setOnCheckedChangeListener(this);
			
			CheckBox chkEdit = new CheckBox(this);
			chkEdit.setTag("notifupdate||"+module_id);
			chkEdit.setChecked(notifupdate);
			chkEdit.setOnCheckedChangeListener(this);
			
			CheckBox chkDelete = new CheckBox(this);
			chkDelete.setTag("notifremove||"+module_id);
			chkDelete.setChecked(notifremove);
			chkDelete.setOnCheckedChangeListener(this);
			
			tabRow.addView(lblModule);
			tabRow.addView(chkNew);
			tabRow.addView(chkEdit);
			tabRow.addView(chkDelete);
			tabRow.setPadding(0, 0, 0, px5);
			notifTable.addView(tabRow);
			
			// Creating Separator..
			View seperator = new View(this); 
			// A 1 px high gray line as wide as screen_width is added to the table after each
			// module row.
			seperator.setLayoutParams(new TableRow.LayoutParams(screen_width, 1)); 
			seperator.setBackgroundColor(Color.GRAY);
			notifTable.addView(seperator);
		}
		
		// Setting Notification All True/false
		boolean notifall = "1".equals(notifData.get(0).get("notifall"))?true:false;
		Switch notifSwitch = (Switch) findViewById(R.id.notifSwitch);
		notifSwitch.setChecked(notifall);
		// The table starts enabled, so a pass is needed only when notifications are off; this runs
		// before the switch listener is attached and so does not write.
		if(!notifall){
			enableDisableView(notifTable, notifall);
		}
		
		notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableDisableView(notifTable, isChecked);
				ContentValues cv = new ContentValues();
				cv.put("notifall", isChecked?"1":"0");
				// Unlike the per-box update, this call passes no module_id filter.
				dbutils.update("me_notificationpref", cv, null, null);
				
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.done_menu, menu);
	    menu.getItem(0).setTitle(Me.getMessage("done", R.string.done));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        
        case R.id.menu_done:
            finish();
            break;
        
        }
		// Returns true for every item, including items other than Done.
		return true;
	}
	
	/**
	 * Recursively sets the enabled state on the view and on every descendant, so the check boxes
	 * inside each table row are reached as well.
	 */
	private void enableDisableView(View view, boolean enabled){
		view.setEnabled(enabled);

		if (view instanceof ViewGroup){
			ViewGroup group=(ViewGroup) view;

			for (int idx=0; idx< group.getChildCount(); idx++){
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CheckBox chk = (CheckBox) buttonView;
		String tag=(String) chk.getTag();
		// Pattern.quote is needed because split takes a regex, and a bare "||" matches the empty
		// string, which would split the tag between every character.
		String[] tags = tag.split(Pattern.quote("||"));
		// A tag without "||" yields one element and writes nothing.
		if(tags.length>1){
			ContentValues cv = new ContentValues();
			cv.put(tags[0], isChecked?"1":"0");
			// For example the tag "notifupdate||7", when unchecked, sets notifupdate to "0" where
			// module_id is "7".
			dbutils.update("me_notificationpref", cv, "module_id", tags[1]);
		}
	}
	
}
