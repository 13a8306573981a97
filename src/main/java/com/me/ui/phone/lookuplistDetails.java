/*
 * Shows one lookup record as a read-only list of label and value rows. onCreate reads the module
 * id, uid and response id from the launching intent, loads the module's form field labels and the
 * record's field map from DBUtils, and keeps one row for each label whose field has a non-empty
 * value. Values containing "$" are first passed through getKeywordFromId. The rows fill a single
 * titled section of a SeparatedListAdapter, shown in a ListView built in code that becomes the
 * whole content view.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.DetailViewAdapter;
import com.me.adapter.SeparatedListAdapter;
import com.me.main.MeApp;
import com.me.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class lookuplistDetails extends Activity
{
    MeApp Me = new MeApp();
    DBUtils dbutils = new DBUtils();
    String uid, moduleId,responseid; 
    List<Map<String, ?>> record_details;

    public static final String ITEM_TITLE = "title";
    public static final String ITEM_VALUE = "caption";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		moduleId = getIntent().getStringExtra("moduleid");
		uid = getIntent().getStringExtra("uid");
		responseid = getIntent().getStringExtra("responseid");

		
	ArrayList<HashMap<String, String>> formfield_labels = dbutils.getFormFieldLabelsForlookup(moduleId);
	
	HashMap<String, ? > record_of_module = dbutils.getLookupItemDetails(uid,responseid);
	
    record_details = new LinkedList<Map<String, ?>>();

    // The loop walks the label list rather than the record, so rows follow label order and record
    // fields with no label entry are never shown.
    for(int i=0;i<formfield_labels.size();i++) {

    	Map<String, String> info = new HashMap<String, String>();
    	HashMap<String, String> fieldTable = formfield_labels.get(i);

    	String tag = fieldTable.get("xml_tag");

    	String field_label = fieldTable.get("field_label");
    	String attributes = fieldTable.get("attributes");
    	// The field is looked up by its xml_tag; a tag missing from the record gives null, and
    	// that row is skipped below.
    	String fieldValue = (String) record_of_module.get(tag);

    	if(fieldValue!=null&&fieldValue.length()>0){
    		info.put(ITEM_TITLE, field_label);
    		// A "$" in the stored value sends it through getKeywordFromId with its tag, and that
    		// result is shown instead of the raw text; "fieldType" carries the label's attributes
    		// in both branches.
    		if(fieldValue.contains("$")) {
    			String val = dbutils.getKeywordFromId(fieldValue,tag);
    			info.put(ITEM_VALUE,val);
    			info.put("fieldType", attributes);
    		}else{
    			info.put(ITEM_VALUE, fieldValue);
    			info.put("fieldType", attributes);
    		}
    		record_details.add(info);
    	}
    }
    SeparatedListAdapter adapter = new SeparatedListAdapter(this);
    adapter.addSection(Me.getMessage("details", R.string.Details), new DetailViewAdapter(this, null, record_details, R.layout.list_details,new String[]{ ITEM_TITLE, ITEM_VALUE } , new int[]{ R.id.list_details_title, R.id.list_details_caption }));
    ListView list = new ListView(this);
    list.setAdapter(adapter);
    setContentView(list);
	}
}
