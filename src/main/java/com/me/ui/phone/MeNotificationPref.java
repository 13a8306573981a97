/*
 * Edits per-module notification preferences held in the me_notificationpref table. onCreate loads
 * rows through dbutils and builds a table at runtime: a header row, then for each module a name
 * label, three checkboxes for new, updated and removed records, and a one-pixel separator. Each
 * checkbox tag joins a column name and a module id with "||"; onCheckedChanged splits the tag and
 * writes 1 or 0 to that column for that module. A master switch enables or disables the whole
 * table and stores notifall.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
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

public class MeNotificationPref extends Activity implements CompoundButton.OnCheckedChangeListener {
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	/**
	 * screen_width ends up as 60% of the display width and sizes the module name labels.
	 */
	int screen_width = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Notifications");
        setContentView(R.layout.notification_pref);
    	
        ArrayList<HashMap<String, String>> notifData = dbutils.getNotificationPreferences();
        
        // The 0.5 is added to the density before multiplying. Density 2.0 gives a scale of 2.5, so
        // px25 is 62 and px5 is 12 after truncation.
        final float scale = getResources().getDisplayMetrics().density + 0.5f;
        int px25 = (int) (25 * scale);
    	int px5 = (int) (5 * scale);
    	int txtSize = 14;
    	Display display = getWindowManager().getDefaultDisplay();
 	    Point size = new Point();
 	    display.getSize(size);
 	    screen_width = size.x;
 	    
 	    // A 1080-pixel display gives 648 here, and each module label is then 648 / 1.8 = 360
 	    // pixels wide.
 	    screen_width = (int) (screen_width - (screen_width * 0.4));
    	
        TableLayout notifTable = (TableLayout) findViewById(R.id.tblNotification);
        
        TableRow tabRowHeader = new TableRow(this);
        TextView lblH_modulename =  new TextView(this);
        // The empty first header cell sits over the module names, so the three headings line up
        // with the checkbox columns.
        lblH_modulename.setText("");
        TextView lblH_new =  new TextView(this);
        lblH_new.setPadding(0, 0, px25, 0);
        lblH_new.setText("New");
        lblH_new.setTextSize(txtSize);
        TextView lblH_edit =  new TextView(this);
        lblH_edit.setPadding(0, 0, px25, 0);
        lblH_edit.setText("Updated");
        lblH_edit.setTextSize(txtSize);
        TextView lblH_delete =  new TextView(this);
        lblH_delete.setPadding(0, 0, px25, 0);
        lblH_delete.setText("Removed");
        lblH_delete.setTextSize(txtSize);
        
        tabRowHeader.addView(lblH_modulename);
        tabRowHeader.addView(lblH_new);
        tabRowHeader.addView(lblH_edit);
        tabRowHeader.addView(lblH_delete);
        tabRowHeader.setBackgroundColor(Color.LTGRAY);
        
        notifTable.addView(tabRowHeader);
        
        for(int i=0;i<notifData.size();i++) {
        	
        	HashMap<String, String> notifMap = notifData.get(i);
        	String module_id = notifMap.get("module_id");
    		String menuname = notifMap.get("menuname");
    		// Only the string "1" counts as on; "0", any other value or a missing key gives false.
    		boolean notifnew = "1".equals(notifMap.get("notifnew"))?true:false;
    		boolean notifupdate = "1".equals(notifMap.get("notifupdate"))?true:false;
    		boolean notifremove = "1".equals(notifMap.get("notifremove"))?true:false;
    		
    		TableRow tabRow =  new TableRow(this);
    		
    		TextView lblModule =  new TextView(this);
    		lblModule.setWidth((int)(screen_width / 1.8));
    		lblModule.setSingleLine(true);
    		lblModule.setPadding(px5, 0, px5, 0);
    		lblModule.setText(menuname);
    		lblModule.setTextSize(txtSize);

    		CheckBox chkNew =  new CheckBox(this);
    		// A tag such as "notifnew||12" carries the column to update and the module id for
    		// onCheckedChanged.
    		chkNew.setTag("notifnew" + "||" + module_id);
    		chkNew.setChecked(notifnew);
    		chkNew.setOnCheckedChangeListener(this);
    		
    		CheckBox chkEdit =  new CheckBox(this);
    		chkEdit.setTag("notifupdate" + "||" + module_id);
    		chkEdit.setChecked(notifupdate);
    		chkEdit.setOnCheckedChangeListener(this);
    		
    		CheckBox chkDelete =  new CheckBox(this);
    		chkDelete.setTag("notifremove" + "||" + module_id);
    		chkDelete.setChecked(notifremove);
    		chkDelete.setOnCheckedChangeListener(this);
    		
    		tabRow.addView(lblModule);
    		tabRow.addView(chkNew);
    		tabRow.addView(chkEdit);
    		tabRow.addView(chkDelete);
    		tabRow.setPadding(0, 0, 0, px5);
    		
    		notifTable.addView(tabRow);
    		
    		View seperator = new View(this);
    		// The separator is one pixel tall and spans the table's width between module rows.
    		seperator.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
    		seperator.setBackgroundColor(Color.GRAY);
    		notifTable.addView(seperator);
    		
    	}
        
        
        // notifall is read from the first row only; the switch listener writes with no where
        // clause, so every row gets the same value.
        boolean notifAll = "1".equals(notifData.get(0).get("notifall"))?true:false;
                
        final Switch notifSwitch = ((Switch)findViewById(R.id.notifSwitch));
        notifSwitch.setChecked(notifAll);
        // The table is only disabled here, because views start enabled.
        if(!notifAll) {
        	enableDisableView(notifTable, notifAll);
        }
        
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on re-enables every descendant of the table, header labels
				// included, then stores 1 or 0 as notifall.
				enableDisableView(notifTable, isChecked);
				ContentValues cv = new ContentValues();
		    	cv.put("notifall", isChecked?"1":"0");
		    	dbutils.update("me_notificationpref", cv, null, null);
			}
		});
        
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_menu, menu);
        // The first item of done_menu is retitled with the localized "done" text.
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
    	// true is returned for every item, so all menu selections are treated as handled here.
    	return true;
    }
	
	/**
	 * Walks the view tree depth-first and gives the view and all its descendants the same enabled
	 * state. Disabled checkboxes ignore taps, but setChecked calls still work.
	 */
	private void enableDisableView(View view, boolean enabled) {
	    view.setEnabled(enabled);
	    if ( view instanceof ViewGroup ) {
	        ViewGroup group = (ViewGroup)view;

	        for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	}

	/**
	 * Only the checkboxes register this activity as their listener; the master switch has its own
	 * anonymous listener.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CheckBox chk = (CheckBox) buttonView;
		String tag = (String) chk.getTag();
		
		// Pattern.quote is needed because | is regex alternation. With it, "notifupdate||12"
		// splits into "notifupdate" and "12"; a tag without the separator yields one part and is
		// skipped.
		String[] tags = tag.split(Pattern.quote("||"));
		if(tags.length > 1){
			ContentValues cv = new ContentValues();
	    	cv.put(tags[0], isChecked?"1":"0");
	    	// The checkbox's column is set to 1 or 0, with module_id and the tag's id passed as
	    	// the selection for the update.
	    	dbutils.update("me_notificationpref", cv, "module_id", tags[1]);
		}
	}
}
