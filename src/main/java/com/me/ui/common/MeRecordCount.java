package com.me.ui.common;

import android.app.ListActivity;
import android.os.Bundle;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.MySimpleAdapter;
import com.me.main.MeApp;
import com.me.utils.DBUtils;

import java.util.List;
import java.util.Map;

//This Activity displays the record count per module to user
public class MeRecordCount extends ListActivity {
	
	DBUtils dbUtils;
	MeApp Me = new MeApp();
	List<Map<String, ?>> recordlist;
	MySimpleAdapter adapter;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("record.count", R.string.record_count)); //Set Title 
		dbUtils = new DBUtils(); 
		//get data
		recordlist = dbUtils.getAllRecordCount();
		//Use Custom List Adapter
		adapter = new MySimpleAdapter(this, recordlist, R.layout.list_recordcount, new String[]{"module", "count"},
				new int[]{R.id.recmodulename, R.id.recmodulecount});
		setListAdapter(adapter);
    }
}
