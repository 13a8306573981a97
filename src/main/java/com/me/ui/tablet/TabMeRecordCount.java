/*
 * Shows, in landscape, a list of the per-module counts returned by DBUtils.getAllRecordCount,
 * limited to half the display width. Each map's "module" and "count" values fill the recmodulename
 * and recmodulecount views in a list_recordcount row. Cancel closes the screen with
 * RESULT_CANCELED and REFRESH set to false.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.MySimpleAdapter;
import com.me.main.MeApp;
import com.me.utils.DBUtils;

import java.util.List;
import java.util.Map;

public class TabMeRecordCount extends Activity {

	MeApp Me = new MeApp();
	DBUtils dbUtils;
	List<Map<String, ?>> recordlist;
	MySimpleAdapter adapter;
	ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("record.count", R.string.record_count));
		setContentView(R.layout.tab_list_recordcount);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		listView = (ListView) findViewById(R.id.recordCountListView);
		ViewGroup.LayoutParams frame = listView.getLayoutParams();
		// The existing layout params are changed and set back so the list takes the new width, for
		// example 1280 px gives 640.
		frame.width = (int) (display.getWidth()*0.5);
		listView.setLayoutParams(frame);
		
		dbUtils = new DBUtils();

		recordlist = dbUtils.getAllRecordCount();

		// The key and view ID arrays pair up by position: "module" goes to recmodulename and
		// "count" to recmodulecount.
		adapter = new MySimpleAdapter(TabMeRecordCount.this,recordlist,
				R.layout.list_recordcount,
				new String[] { "module",
						"count" },
				new int[] { R.id.recmodulename, R.id.recmodulecount });
		listView.setAdapter(adapter);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.cancel_menu, menu);
	    menu.getItem(0).setTitle(Me.getMessage("cancel", R.string.Cancel));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        
        case R.id.menu_cancel:
            Intent resultIntent = new Intent();
            resultIntent.putExtra("REFRESH", false);
            // Nothing is changed here, so a caller that started this screen for a result gets
            // REFRESH false.
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            break;
        
        }
		return true;
	}
	
}
