/*
 * Builds a search form from the lookup field rows stored for one module and turns what the user
 * enters into a lookup request. onCreate loads the rows for the module id passed in the intent and
 * adds one view per row, in row order: a spinner for type 5 and a single-line text field
 * otherwise, where type 15 fields are filled from a checkbox popup instead of typing. btnLookup
 * walks the layout's children by index, pairing child i with row i. It collects every filled
 * value, stores a request row in me_lookup, builds an XML document and returns both as the
 * activity result.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.ui.tablet.popup.QuickAction;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RecordLookup extends Activity {

	LinearLayout layout;
	/**
	 * Each map is keyed by the query's column names, and its index must match the index of the
	 * view built for it in layout.
	 */
	ArrayList<HashMap<String, String>> lookupFields;
	DBUtils dbutils = new DBUtils();
	String module_Id;
	Random rand = new Random();
	MeApp Me = new MeApp();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Me.getMessage("look.up", R.string.lookup));
		setContentView(R.layout.lookup);

		module_Id = getIntent().getStringExtra("moduleid");

		// Rows whose field_id is '0' are excluded, so every returned row produces exactly one
		// view.
		String query = "select a.field_id, b.field_type, b.field_label, b.field_length, b.xml_tag from cad_lookup a join cad_formfields b on a.field_id = b.field_id where a.module_id=? and a.field_id != '0'";
		lookupFields = dbutils.getValues(query, new String[] { module_Id });

		layout = (LinearLayout) findViewById(R.id.lookupTableLayout);

		for (int i = 0; i < lookupFields.size(); i++) {
			HashMap<String, String> field = lookupFields.get(i);

			String field_label = field.get("field_label");
			String field_type = field.get("field_type");
			// Parsed for every row although only the spinner branch uses it, so a null or
			// non-numeric value throws and stops the whole form from being built.
			int field_length = Integer.parseInt(field.get("field_length"));
			String xml_tag = field.get("xml_tag");

			if (Integer.parseInt(field_type) == 5) {

				// Setting the prompt for the select option field
				String strPrompt = Me.getMessage("select", R.string.select)
						+ " " + field_label;

				Spinner selectField = new Spinner(this, Spinner.MODE_DIALOG);
				// The tag carries xml_tag so btnLookup can read it straight from the view instead
				// of from lookupFields.
				selectField.setTag(xml_tag);
				selectField.setPrompt(strPrompt);

				ArrayList<String> keywords = dbutils.getKeywords(field_length);
				// The prompt sits at position 0, so the spinner starts on it, and btnLookup treats
				// a selection equal to the prompt as no value.
				keywords.add(0, strPrompt);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, keywords);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				selectField.setAdapter(adapter);

				layout.addView(selectField);

			} else {
				EditText textField = new EditText(this);
				// Spinners take no id but still use up an index, so with rows text, select, text
				// the text fields get ids 300 and 302.
				textField.setId(i + 300); // Setting id to the edit text view,
											// starting from 300
				textField.setText("");
				textField.setHint(field_label);
				textField.setSingleLine(true);
				// The target id may belong to no view, either because that index is a spinner or
				// because this is the last row.
				textField.setNextFocusDownId(i + 300 + 1); // Setting next focus
				textField.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);

				// Type 15 fields cannot take focus, so no keyboard opens; a click shows the popup,
				// which writes into this field through setReferenceField.
				if (Integer.parseInt(field_type) == 15) {
					textField.setFocusable(false);
					textField.setClickable(true);
					textField.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							showTrueFalseDialog(v);
						}
					});
				}

				textField.setOnEditorActionListener(new OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT
								|| actionId == EditorInfo.IME_ACTION_DONE) {
							// The last row's id is size + 299, for example 303 with four rows, so
							// this only matches when the last row is a text field. Returning false
							// leaves the event to the default handling as well.
							if ((lookupFields.size() + 300 - 1) == (v.getId()))
								// hiding the soft keyboard on the last field
								((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(v
												.getWindowToken(), 0);
							else
								v.requestFocus(View.FOCUS_DOWN);
						}
						return false;
					}
				});

				layout.addView(textField);
			}

		}

		Button btnLookup = (Button) findViewById(R.id.lookup_button);
		btnLookup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				btnLookup();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.lookup_cancel);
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

		String lookupstring = "";
		String pin = Me.getUniqueDeviceID();
		// The request id joins a record id, the letter C and the device id, and the same value
		// goes into both the XML and the stored row.
		String UID = Me.getUniqueRecordId() + "C" + pin;

		// UID, PIN and Type are always the first three XML entries, ahead of any field values.
		HashMap<String, String> uidField = new HashMap<String, String>();
		uidField.put("xml_tag", "UID");
		uidField.put("value", UID);
		toWriteXML.add(uidField);

		HashMap<String, String> pinField = new HashMap<String, String>();
		pinField.put("xml_tag", "PIN");
		pinField.put("value", pin);
		toWriteXML.add(pinField);

		HashMap<String, String> typeField = new HashMap<String, String>();
		typeField.put("xml_tag", "Type");
		typeField.put("value", module_Id);
		toWriteXML.add(typeField);

		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			HashMap<String, String> details = lookupFields.get(i);

			Class<? extends View> c = child.getClass();

			// An exact class comparison, so any subclass of EditText or Spinner would be skipped.
			if (c == EditText.class) {
				// Appending "" converts the Editable to a String.
				String value = ((EditText) layout.getChildAt(i)).getText() + ""; // To get the value in each field
				if (value.length() > 0) {
					HashMap<String, String> entry = new HashMap<String, String>();
					String xmlTag = details.get("xml_tag").toString();
					String field_type = details.get("field_type").toString();

					if (Integer.parseInt(field_type) == 15) {
						String strYes = Me.getMessage("yes", R.string.yes);
						String strNo = Me.getMessage("no", R.string.no);

						// The field holds the localized yes or no text set by the popup, which is
						// sent as true or false; any other text is still sent, but as an empty
						// value.
						if (strYes.equals(value))
							value = "true";
						else if (strNo.equals(value))
							value = "false";
						else
							value = "";
					}

					entry.put("xml_tag", xmlTag);
					entry.put("value", value);
					toWriteXML.add(entry);

					readyToSent = true;
					// Each value gets a trailing comma, so entering Acme and then NY builds
					// "Acme,NY," and the trim below leaves "Acme,NY".
					lookupstring += value + ",";
				}
			} else if (c == Spinner.class) {
				Spinner selectField = ((Spinner) child);

				String selText = selectField.getSelectedItem().toString();
				String strPrompt = selectField.getPrompt().toString();

				if (!selText.equals(strPrompt)) {
					lookupstring += selText + ",";

					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("xml_tag", selectField.getTag().toString());
					entry.put("value", selText);
					toWriteXML.add(entry);

					readyToSent = true;
				}
			}

		}
		// When no field was filled, nothing is stored and the activity stays open with no result
		// set.
		if (readyToSent == true) {
			lookupstring = lookupstring.substring(0,
					lookupstring.length() - 1); // To remove the last comma

			ContentValues content = new ContentValues();
			content.put("uid", UID);
			content.put("module_id", module_Id);
			content.put("request_value", lookupstring);
			content.put("status", 1);
			content.put("count", 0);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
			queries.add(content);
			dbutils.insert("me_lookup", queries);
			XMLUtils xmlUtils = new XMLUtils();
			// The entries are written under the Lkup root in list order, so UID, PIN and Type come
			// before the field values.
			String lookupXml = xmlUtils.writeXml("Lkup", toWriteXML);

			Intent resultIntent = new Intent();
			resultIntent.putExtra("lookupstring", lookupstring);
			resultIntent.putExtra("lookupxml", lookupXml);
			setResult(Activity.RESULT_OK, resultIntent);

			finish();
		}
	}

	/**
	 * Opens the checkbox popup as a drop-down anchored to the clicked field, which must be an
	 * EditText for the cast to succeed.
	 */
	private void showTrueFalseDialog(View v) {
		final QuickAction quickAction = new QuickAction(this, 3206, "Check");
		quickAction.setReferenceField((EditText) v);

		quickAction.setRootViewIdForCheckbox(R.layout.popup_checkbox);
		quickAction.showAsDropDown(v);
	}
}
