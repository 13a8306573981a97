/*
 * Builds a landscape form with one labelled text box for each lookup field configured for the
 * module id passed in the intent, and turns the filled-in boxes into a lookup request. onCreate
 * queries the fields and adds table rows in the same order as lookupFields, so btnLookup can pair
 * row index i with that field's xml_tag. Submitting stores a request row in me_lookup and builds a
 * "Lkup" XML payload. It then hands the joined values and UID to the record list fragment, starts
 * InitDownloadService and closes. If every box is empty, nothing is stored or sent.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.InitDownloadService;
import com.me.main.MeApp;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TabRecordLookup extends Activity {

	DBUtils dbutils = new DBUtils();
	Random rand = new Random();
	MeApp Me = new MeApp();
	/**
	 * One map per lookup field with keys field_id, field_label and xml_tag; entry i belongs to
	 * table row i and to the text box with id i + 300.
	 */
	ArrayList<HashMap<String, String>> lookupFields;
	TableLayout layout;
	int width_Label, width_Data;
	String module_Id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("look.up", R.string.lookup));
		setContentView(R.layout.tablet_lookup);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		// For a display 1280 wide, the label width is 320 * 0.6 = 192 and the data width is 512 *
		// 0.6 = 307.2, truncated to 307.
		width_Label = (int) (mDisplay.getWidth() * 0.25);
		width_Data = (int) (mDisplay.getWidth() * 0.40);
		width_Label = (int) (width_Label * 0.6);
		width_Data = (int) (width_Data * 0.6);


		Intent intent = this.getIntent();		
		module_Id=intent.getStringExtra("moduleid");
		// Fields whose field_id is '0' are left out of the form.
		String query="select a.field_id, b.field_label, b.xml_tag from cad_lookup a join cad_formfields b on a.field_id = b.field_id where a.module_id=? and a.field_id != '0'";
		lookupFields = dbutils.getValues(query,new String[]{module_Id});
		
		layout = (TableLayout) findViewById(R.id.lookupTableLayout);
		// An orientation of 1 is vertical, so the rows stack top to bottom.
		layout.setOrientation(1);
		
		EditText myEditText = null;
		String field_label;		
		for (int i = 0; i < lookupFields.size(); i++) {

			field_label = lookupFields.get(i).get("field_label");						
			
			TableRow tableRow = new TableRow(this);
			TextView TextField = new TextView(this);
			TextField.setWidth(width_Label);
			TextField.setText(field_label);
			TextField.setTextSize(18);

			myEditText = new EditText(this);
			myEditText.setWidth(width_Data);
			// Ids start at 300 so the editor listener can spot the last box as lookupFields.size()
			// + 299; the next-focus id i + 301 is the following box.
			myEditText.setId(i + 300);
			myEditText.setText("");
			myEditText.setHint(field_label);
			myEditText.setSingleLine(true);
			myEditText.setNextFocusDownId(i + 301);
			myEditText.setImeOptions(0);
			myEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_NEXT
									|| actionId == EditorInfo.IME_ACTION_DONE) {
								// the last field hides the keyboard, the others move focus down
								if ((lookupFields.size() + 300 - 1) == v.getId()) {
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								} else {
									v.requestFocus(View.FOCUS_DOWN);

									handled = false;
								}
							}
							// Both branches return false, so the system's default editor-action
							// handling still runs after the focus move or keyboard hide.
							return handled;
						}
					});

			tableRow.addView(TextField);
			tableRow.addView(myEditText);
			layout.addView(tableRow, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));			
		}
		
		Button btnLookup = (Button) findViewById(R.id.lookup_button);
		btnLookup.setText(Me.getMessage("look.up", R.string.lookup));
		btnLookup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnLookup();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.lookup_cancel);
		btnCancel.setText(Me.getMessage("cancel", R.string.Cancel));
		btnCancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	public void btnLookup() {
		ArrayList<HashMap<String, String>> toWriteXML = new ArrayList<HashMap<String, String>>();
		boolean readyToSent = false;
		String value, lookupstring = "";
		String pin = Me.getUniqueDeviceID();
		// The UID is the unique record id, then "C", then the device id; the same device id is
		// sent again as PIN.
		String UID = Me.getUniqueRecordId() + "C" + pin;
		HashMap<String, String> HashMap1 = new HashMap<String, String>();
		HashMap1.put("xml_tag", "UID");
		HashMap1.put("value", UID);
		toWriteXML.add(HashMap1);

		HashMap<String, String> HashMap2 = new HashMap<String, String>();
		HashMap2.put("xml_tag", "PIN");
		HashMap2.put("value", pin);
		toWriteXML.add(HashMap2);

		HashMap<String, String> HashMap3 = new HashMap<String, String>();
		HashMap3.put("xml_tag", "Type");
		HashMap3.put("value", module_Id);
		toWriteXML.add(HashMap3);
		
		// This assumes the table holds only the rows added in onCreate, because row i is matched
		// to lookupFields.get(i) by position.
		for (int i = 0; i < layout.getChildCount(); i++) {
			try {
				TableRow row = (TableRow) layout.getChildAt(i);
				value = ((EditText) row.getChildAt(1)).getText() + "";
			} catch (Exception e) {
				value = "";
				e.printStackTrace();
			}
			HashMap<String, String> details = lookupFields.get(i);
			if (value.length() > 0) {
				HashMap<String, String> tempHashMap = new HashMap<String, String>();
				String xml_tag = details.get("xml_tag").toString();
				tempHashMap.put("xml_tag", xml_tag);
				tempHashMap.put("value", value);
				toWriteXML.add(tempHashMap);
				readyToSent = true;
				// For entries "Smith", "" and "Boston", the string becomes "Smith,Boston,", and
				// the trailing comma is cut below.
				lookupstring = lookupstring + value + ","; 
			}
		}
		if (readyToSent) {
			// readyToSent is set only after a non-empty value plus a comma is appended, so the
			// string is at least two characters and the cut cannot underflow.
			lookupstring = lookupstring.substring(0, lookupstring.length() - 1); // remove the last comma
			
			
			ContentValues content = new ContentValues();
			content.put("uid", UID);
			content.put("module_id", module_Id);
			content.put("request_value", lookupstring);
			content.put("status", 1);
			content.put("count", 0);
			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
			queries.add(content);
			dbutils.insert("me_lookup", queries);
			
			// The payload carries UID, PIN and Type first, then one element for each filled field,
			// using that field's xml_tag.
			String lookupXml = (new XMLUtils()).writeXml("Lkup", toWriteXML);
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra("lookupstring", lookupstring);
			resultIntent.putExtra("lookupxml", lookupXml);
			setResult(Activity.RESULT_OK, resultIntent);
			
		    // The cast and the call depend on the tablet main activity hosting a TabRecordList
		    // fragment with id tabRecordlist.
		    TabRecordList tabRecordList = (TabRecordList) CommonInstance.commonthreads.getTabletMainActivity()
		    		.getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
		    tabRecordList.addLookupListAtTop(lookupstring, UID);
		    
		    // The service gets the same joined string, XML and UID as the stored row, plus the
		    // action "lookup".
		    Intent intent = new Intent(this, InitDownloadService.class);
			intent.putExtra("lookupstring", lookupstring);
			intent.putExtra("xml", lookupXml);
			intent.putExtra("action", "lookup");
			intent.putExtra("uid", UID);
			startService(intent);
			
			// The activity closes only after a submitted lookup; with every box empty, the button
			// leaves the form open.
			finish();
		}
	};
}
