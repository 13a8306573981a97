/*
 * Builds an edit form for one stored record from its field metadata, lets the user change each
 * field through a widget matched to its field type, and on save writes the changed values locally
 * and queues an "Update" request. onCreate loads the metadata rows and the record's current
 * values, then reload() adds one table row per field and applies the conditional show/hide and
 * required rules. Dialogs, pickers and the reference-list sub-activity write their results back
 * into whichever EditText is held in referenceField. A hidden WebView runs the module's optional
 * onSave script, and updateEntity() calls its hooks before and after writing. fieldIndexMap,
 * parentFields and the row tags tie each table row back to its metadata entry and to the picklists
 * that depend on it.
 */
package com.me.ui.phone;

import org.json.JSONObject;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each field row keeps the same layout: child 0 is the label, whose view id holds the field type
 * and whose tag is "Required" or "". Child 1 is the input widget. The row's id is the field's
 * index in entityDetails and its tag is the field_id. The save, bundle, clear and condition
 * methods all find fields through these values.
 */
public class RecordEdit extends Activity implements View.OnClickListener {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	Button btnSave, btnCancel;

	/**
	 * Set in onCreate to 40% and 60% of the display width. For example, a 480 px display gives a
	 * label width of 192 and a data width of 288.
	 */
	int width_Data, width_Label;
	DBUtils dbUtils = new DBUtils();
	/**
	 * Maps each field_id to the index of its entry in entityDetails. addNewRow fills it, and the
	 * visibility and bundle code use it to get back from a row's tag to the field's metadata.
	 */
	HashMap<String, Object> fieldIndexMap;
	/**
	 * _optionText is the last multi-picklist EditText built. _options and _selections hold the
	 * keyword names and their checked flags for the multi-select dialog that is open.
	 */
	protected EditText _optionText;
	protected CharSequence[] _options;
	protected boolean[] _selections;

	/**
	 * These are scratch references that addNewRow reassigns for each new row. They only point at
	 * the widgets built most recently.
	 */
	TableRow tableRow = null;
	TextView labelField = null;
	EditText textField = null;
	Spinner selectField = null;
	ContentValues contentNew;

	CheckBox checkBox = null;
	/**
	 * currentGroupId is the group_id of the last row added. A grey separator row goes in whenever
	 * the next row's group differs.
	 */
	String autonumber, moduleId, uid, currentGroupId = null, status;
	TableLayout tableLayout;
	/**
	 * entityValues holds the stored record (row 0 is used), entityDetails holds one metadata map
	 * per field in query order, and conditionalFields holds maps with the keys "condtion",
	 * "fieldid" and "type".
	 */
	ArrayList<HashMap<String, String>> entityValues, entityDetails,
			conditionalFields;
	/**
	 * defaultValues holds the record's values keyed by xml tag. getAttachment replaces it with the
	 * attachment's values. parentFields maps a parent field's xml tag to the ids of its dependent
	 * fields, joined with "|".
	 */
	HashMap<String, String> defaultValues, parentFields;

	MeApp Me = new MeApp();
	/**
	 * For each reference field, updateEntity appends a map with the keys uid, moduleid and reftype
	 * (4 or 12).
	 */
	ArrayList<HashMap<String, Object>> referenceArrayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * This is the EditText that the open date/time picker, multi-select dialog, attachment picker
	 * or reference list writes its result into. Each widget sets it before opening its dialog.
	 */
	EditText referenceField;

	/**
	 * Holds the module's "onSave" script, or "" if it has none. updateEntity decides which
	 * JavaScript hooks to call by searching this text for their names.
	 */
	String onSaveScript = "";
	private WebView webViewSave;
	JavaScriptAPI javaScriptAPI;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The caller passes the window title, the module id, the record uid, the local auto_number
		// key and a status in the intent extras.
		setTitle(intent.getStringExtra("entityTitle"));
		setContentView(R.layout.list_new);
		Display display = getWindowManager().getDefaultDisplay();
		tableLayout = (TableLayout) findViewById(R.id.myTableLayout);

		btnSave = (Button) findViewById(R.id.save_new);
		// The padding spaces make the button wider around its localized caption.
		btnSave.setText("    " + Me.getMessage("save", R.string.Save) + "    ");
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateEntity();
			}
		});

		btnCancel = (Button) findViewById(R.id.cancel_new);
		btnCancel.setText("    "
				+ Me.getMessage("cancel", R.string.Cancel) + "    ");
		// Cancel returns RESULT_CANCELED with REFRESH set to false, so the caller can skip
		// reloading its list.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("REFRESH", false);
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});

		this.width_Label = (int) ((display.getWidth()) * 0.4);
		this.width_Data = (int) ((display.getWidth()) * 0.6);

		moduleId = intent.getStringExtra("moduleid");
		uid = intent.getStringExtra("uid");
		autonumber = intent.getStringExtra("auto_number");

		// A status of "1" makes updateEntity look up the uid again from the auto number before
		// saving.
		status = intent.getStringExtra("status");
		Me.appLog("Editing Record with moduleid: " + moduleId + ", uid: " + uid);

		// Conditions must be loaded before reload(), because addNewRow attaches checkbox listeners
		// only when conditionalFields is not null.
		conditionalFields = dbUtils.parseFieldConditionsNew(moduleId);
		fieldIndexMap = new HashMap<String, Object>();

		// UI
		String query = "select a.*,b.group_id  from cad_fieldgroups b join cad_formfields a on b.field_id = a.field_id where b.module_id = ?";
		String[] values = { moduleId };
		entityDetails = dbUtils.getValues(query, values);

		// The table name is built from moduleId, while auto_number is passed as a bind parameter.
		String value_query = ("select * from medata_" + moduleId + " where auto_number = ?");
		String[] values1 = { autonumber };
		this.entityValues = dbUtils.getValues(value_query, values1);
		// The record must exist: with no matching row, get(0) throws and the activity does not
		// finish starting.
		this.defaultValues = (HashMap<String, String>) this.entityValues.get(0);

		// The form is built only after the metadata, values and column widths are all in place,
		// because addNewRow reads every one of them.
		reload();

		// Javascript
		try {

			if (javaScriptAPI == null) {
				javaScriptAPI = new JavaScriptAPI();
			}
			webViewSave = (WebView) findViewById(R.id.webViewSave);
			webViewSave.getSettings().setJavaScriptEnabled(true);

			// Script console messages are logged and passed to the page's onErrorInvoke, if that
			// function is defined. The message goes in as a one-element JSON array, with
			// JSONObject.quote escaping the text.
			webViewSave.setWebChromeClient(new WebChromeClient() {
				@SuppressWarnings("deprecation")
				public void onConsoleMessage(String message, int lineNumber,
						String sourceID) {
					Me.appLog("onConsoleMessage: " + message);

					String jsonStr = "[{\"message\":" + JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN) + " - " + message)
							+ "}]";
					webViewSave.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" + jsonStr
							+ ");");
					super.onConsoleMessage(message, lineNumber, sourceID);
				}
			});

			// Scripts reach the Java side through the object registered under the name
			// "meandroid".
			webViewSave
					.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(),
							"meandroid");

			onSaveScript = dbUtils.getJavascript(moduleId, "onSave");
			if (onSaveScript != null && onSaveScript.length() > 0) {
				// The script is loaded only when it is non-empty. The base URL points at the app's
				// files/JSLibrary directory, so relative script references resolve there.
				webViewSave.loadDataWithBaseURL("file://"
						+ getFilesDir().getAbsolutePath() + "/JSLibrary/",
						onSaveScript, "text/html", "UTF-8", null);
				webViewSave.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						Me.appLog("onReceivedError: " + description);

						// Load errors are reported to onErrorInvoke as the same one-element array.
						// Here the description is joined in between plain quote characters.
						String jsonStr = "[{\"message\":\""
								+ Me.getMessage("invalid.json.action.TOKEN",
										R.string.invalid_json_action_TOKEN) + " - "
								+ description + "\"}]";
						webViewSave.loadUrl("javascript:onErrorInvoke("
								+ jsonStr + ");");
						super.onReceivedError(view, errorCode, description,
								failingUrl);
					}
				});

			}

		} catch (Exception e) {
			
		}
	}

	/**
	 * Rebuilds every row from entityDetails and then applies the conditions once. Removing all
	 * views first lets it run again without duplicating rows.
	 */
	private void reload() {

		tableLayout.removeAllViews();

		int rowCount = this.entityDetails.size();

		for (int i = 0; i < rowCount; i++) {
			HashMap<String, String> details = (HashMap<String, String>) this.entityDetails
					.get(i);
			addNewRow(i, details, false, null);
		}

		// This second pass runs after all rows exist, so a condition can remove, re-add or recolor
		// any row. Only checkbox fields (type 15) are evaluated here. Picklists are evaluated
		// through their selection listener.
		if (this.conditionalFields != null) {
			for (int i = 0; i < rowCount; i++) {
				HashMap<String, String> details = (HashMap<String, String>) this.entityDetails
						.get(i);

				int field_type = Integer.parseInt(details.get("field_type"));
				String xml_tag = details.get("xml_tag").trim();
				String default_value = (String) this.defaultValues.get(xml_tag);

				if (field_type == 15) {
					String status = "false";
					// The stored value "true" or "1" (any case) counts as checked, and anything
					// else counts as "false". This matches how addNewRow sets the checkbox.
					if ((default_value.equalsIgnoreCase("true")) || (default_value.equalsIgnoreCase("1"))) {
						status = "true";
					}
					conditionalFieldRefresh(xml_tag, status);
				}

			}
		}
	}

	/**
	 * Builds one row for the field described by details, fills it from defaultValues, and appends
	 * it to the table. A separator goes first if the group changes. Rows re-added by a condition
	 * also land at the end of the table. Neither isConditional nor defaults changes what is built.
	 */
	private void addNewRow(final int index, HashMap<String,String> details, boolean isConditional, HashMap<String,String> defaults)
	{
		
		String field_label = details.get("field_label");
		String field_name = details.get("xml_tag");
		String field_value = defaultValues.get(field_name);
		String field_options = details.get("other");
		String field_id = details.get("field_id");
		String group_id = details.get("group_id");

		final String xml_tag = details.get("xml_tag").trim();
		// The "other" string is read as flags by position. A '1' at position 0 marks the label
		// required, a '2' at 1 makes the field a hide candidate, a '5' at 2 makes it mandatory and
		// a '1' at 4 makes it read-only. For example, "12501" sets all four. The string needs at
		// least five characters.
		boolean isHiddenField = "2".equals(field_options.substring(1, 2)) ? true: false;

		if (isHiddenField) {
			// A hide candidate stays hidden only if isHideOnCondition agrees for the "IsEdit"
			// case, given the record's values.
			isHiddenField = dbUtils.isHideOnCondition("IsEdit", field_id, this.defaultValues);
		}
		
		boolean isReadOnlyField = "1".equals(field_options.substring(4, 5)) ? true: false;
		// The mandatory flag is stored on each input widget as "1" or "0". updateEntity sends a
		// field flagged "1" to the server even when its value is unchanged.
		String isMandaratoryField = "5".equals(field_options.substring(2, 3)) ? "1": "0";
		int field_type = Integer.parseInt(details.get("field_type").toString());
		int field_length = Integer.parseInt(details.get("field_length").toString());
		// An empty "attributes" value means 0. For text fields, the values 1, 2 and 4 choose
		// number, phone and URI input.
		int attribute=0;
		if(!"".equals(details.get("attributes"))) {
			attribute = Integer.parseInt(details.get("attributes").toString());
		}
		
		// The metadata index is stored both in this map and as the row id, which updateEntity
		// reads back to find the metadata.
		fieldIndexMap.put(field_id, index);
		tableRow = new TableRow(this);
		tableRow.setId(index);
		tableRow.setTag(field_id);

		labelField = new TextView(this);

		// Validation reads the "Required" tag on the label, and changeRequiredStateForThisField
		// may switch it later.
		if (field_options.startsWith("1")) {
			labelField.setTextColor(Color.RED);
			labelField.setTag("Required");
		} else
			labelField.setTag("");

		// The label's id holds the field type, which the save, bundle and clear methods use to
		// decide how to read the row. Most widgets carry the field type as their id too. Owner
		// fields and types 7, 11 and 14 use index + 300 instead.
		labelField.setId(field_type);
		labelField.setText(field_label);
		labelField.setWidth(width_Label);

		if (isReadOnlyField)
			labelField.setTextColor(Color.LTGRAY);

		tableRow.addView(labelField);

		if (field_type == 1) {

			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText(field_value);
			textField.setWidth(0);
			// The length filter caps how many characters can be typed at the field's field_length.
			textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(field_length) });
			textField.setTag(R.string.field_mandatory,isMandaratoryField);

			if (isReadOnlyField)
				textField.setEnabled(false);

			if (attribute == 1) {
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (attribute == 2) {
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (attribute == 4) {
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}

			tableRow.addView(textField);

		} else if (field_type == 2) {
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setText(field_value);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);

			if (isReadOnlyField)
				textField.setEnabled(false);

			tableRow.addView(textField);

		} else if (field_type == 4) {
			String disValue = "";
			if (field_value != null && field_value.length() > 0)
				disValue = dbUtils.getEntityHeading(Integer.toString(field_length), field_value);

			textField = new EditText(this);
			textField.setTag(field_length);

			textField.setTag(R.string.reffieldid, field_id);
			textField.setTag(R.string.temptag, field_value);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			textField.setId(field_type);
			textField.setText(disValue);
			textField.setWidth(width_Data);
			textField.setTag(R.string.xmltag, xml_tag);

			// TYPE_NULL together with no touch focus stops the keyboard from opening, so a tap
			// reaches this activity's onClick, which opens the reference chooser.
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			textField.setOnClickListener(this);
			if (isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);
		} else if (field_type == 12) {
			// The stored value has the form "first|second", and the second part is passed as the
			// module to getEntityHeading. For example, "abc|5" is shown as getEntityHeading("5",
			// "abc"). A value without "|" is shown as it is.
			String disValue = field_value;
			String id[] = disValue.split(Pattern.quote("|"));

			if (id.length > 1)
				disValue = dbUtils.getEntityHeading(id[1], id[0]);

			textField = new EditText(this);
			// The plain tag (field_length) is used by onClick as the implicit_id when it looks up
			// which modules can be chosen.
			textField.setTag(field_length);

			textField.setTag(R.string.temptag, field_value);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			textField.setId(field_type);
			textField.setText(disValue);
			textField.setWidth(width_Data);
			textField.setHint(field_label);

			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			textField.setOnClickListener(this);
			if (isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);
		} else if (field_type == 3) { // date
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			// Dates are stored as epoch milliseconds in text form. The tag keeps the long value,
			// which save writes, and an empty value leaves the tag as "" so the picker opens on
			// today's date.
			if (field_value != null && field_value.trim().length() > 0) {
				long longt = Long.parseLong(field_value);
				CharSequence time = DateFormat.format(
						"MMM dd, yyyy", longt);
				textField.setText(time);
				textField.setTag(longt);
			} else {
				textField.setText("");
				textField.setTag("");
			}

			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					// showDialog caches one dialog for each id, so onCreateDialog reads
					// referenceField's tag only the first time any date field opens it.
					showDialog(0);
				}
			});

			if (isReadOnlyField)
				textField.setEnabled(false);

			tableRow.addView(textField);
		} else if (field_type == 8) { // time
			textField = new EditText(this);
			// This plain tag is replaced a few lines below, either by the stored milliseconds or
			// by "".
			textField.setTag(field_length);

			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			if (field_value != null && field_value.trim().length() > 0) {
				long longt = Long.parseLong(field_value);

				CharSequence time = DateFormat.format(
						"hh:mm:ss", longt);
				textField.setText(time);
				textField.setTag(longt);
			} else {
				textField.setText("");
				textField.setTag("");
			}

			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					showDialog(2);
				}
			});

			if (isReadOnlyField)
				textField.setEnabled(false);

			tableRow.addView(textField);
		} else if (field_type == 10) { // date time
			textField = new EditText(this);
			textField.setTag(field_length);

			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			if (field_value != null && field_value.trim().length() > 0) {
				long longt = Long.parseLong(field_value);
				CharSequence time = DateFormat.format(
						"MMM dd, yyyy hh:mm a", longt);
				textField.setText(time);
				textField.setTag(longt);
			} else {
				textField.setText("");
				textField.setTag("");
			}
			final Context edit = this;
			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					// The combined date and time picker is handled by Me.showDateTimeDialog, which
					// is given this field.
					Me.showDateTimeDialog(edit, referenceField);
				}
			});

			if (isReadOnlyField)
				textField.setEnabled(false);

			tableRow.addView(textField);
		} else if (field_type == 15) { // checktype

			checkBox = new CheckBox(this);

			// The checkbox is checked only for "true" or "1" in any case. A null or any other
			// value leaves it unchecked.
			if (field_value != null) {
				if ((field_value.equalsIgnoreCase("true"))
						|| (field_value.equalsIgnoreCase("1")))
					checkBox.setChecked(true);
				else
					checkBox.setChecked(false);
			} else {
				checkBox.setChecked(false);
			}

			if (isReadOnlyField)
				checkBox.setEnabled(false);

			if (this.conditionalFields != null) {
				// A toggle re-evaluates every condition that mentions this field, passing "true"
				// or "false".
				checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						String s = "false";
						if (isChecked)
							s = "true";

						conditionalFieldRefresh(xml_tag, s);

					}
				});
			}
			tableRow.addView(checkBox);

		} else if (field_type == 5) { // picklists
			
			selectField = new Spinner(this);
			// The spinner's plain tag is its keyword list id (field_length). Its reffieldid tag is
			// the field's xml tag, which is different from reference fields, where reffieldid
			// holds the field_id.
			selectField.setTag(Integer.toString(field_length));
			selectField.setTag(R.string.reffieldid, xml_tag);

			final ArrayList<String> keywords = dbUtils.getKeywordsForNewAndEdit(field_length);
			String kid;
			String parent_element = null;

			// A first keyword such as "KWHASPARENT42" marks the list as dependent on parent
			// keyword list "42", which is the text after the 11-character marker. Its own keywords
			// are dropped, and the choices are loaded from the parent's selection when the spinner
			// is touched.
			if (keywords.size() > 0
					&& keywords.get(0).startsWith("KWHASPARENT")) {
				kid = keywords.get(0);
				parent_element = kid.substring(
						kid.indexOf("KWHASPARENT") + 11, kid.length());

				keywords.clear();

				if (parentFields == null)
					parentFields = new HashMap<String, String>();

				try {
					String xml_tag_parent = dbUtils
							.getXmlTagFromKeywordId(parent_element);

					// A parent with several dependents collects their ids newest first. For
					// example, adding F3 after F2 stores "F3|F2".
					if (parentFields.containsKey(xml_tag_parent)) {
						String oldstr = parentFields.get(xml_tag_parent);
						parentFields.put(xml_tag_parent, field_id + "|"
								+ oldstr);
					} else
						parentFields.put(xml_tag_parent, field_id);

				} catch (Exception e) {

				}
			}

			// Position 0 is the localized "nil" entry, which stands for no value. The stored value
			// is appended so it can be selected even if the list does not offer it, and indexOf
			// then selects its first occurrence.
			keywords.add(0, Me.getMessage("nil",R.string.nil));

			if (field_value != null)
				keywords.add(field_value);

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, keywords);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectField.setAdapter(adapter);
			int selindex = keywords.indexOf(field_value);
			selectField.setSelection(selindex);

			if (isReadOnlyField)
				selectField.setEnabled(false);

			final String p_element = parent_element;
			final String f_length = Integer.toString(field_length);
			selectField.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// On a touch down, a dependent list is reloaded from the parent's current
					// selection before the dropdown opens. Returning false lets the spinner still
					// handle the touch. When no parent spinner is found, the current list is kept.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						if (p_element != null) {
							ArrayList<String> keywordsNew = getKeywordsConditional(
									f_length, p_element);
							if (keywordsNew != null) {
								keywords.clear();
								keywords.add(0,Me.getMessage("nil",R.string.nil));
								keywords.addAll(keywordsNew);
								adapter.notifyDataSetChanged();
							}
						}

						// Clearing focus from any text field stops the keyboard or cursor from
						// staying on another row while the dropdown is open.
						View focused = getCurrentFocus();
						if (focused != null)
							focused.clearFocus();
					}

					return false;
				}

			});

			selectField
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						// The first onItemSelected call comes from the initial selection rather
						// than the user, so it skips taking focus. Every later call takes focus
						// briefly so that other fields lose it.
						boolean dontFireListener = true;

						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int position, long id) {
							Spinner spinner = (Spinner) parentView;

							if (!dontFireListener) {
								spinner.setFocusableInTouchMode(true);
								spinner.requestFocus();
								spinner.setFocusableInTouchMode(false);

							}

							dontFireListener = false;

							if (conditionalFields != null) {

								// Conditions are checked against the alias of the selected
								// keyword, which is looked up through the spinner's keyword list
								// id.
								String selectedStr = keywords.get(position);
								String aliasname = dbUtils
										.getAliasNameFromKeywordId(spinner
												.getTag().toString(),
												selectedStr);

								conditionalFieldRefresh(xml_tag, aliasname);

							}

							// When this spinner is a parent, each dependent row listed for its xml
							// tag is reset so it does not keep a value chosen under the old
							// parent. Exceptions are ignored.
							HashMap<String, String> parentFields = RecordEdit.this.parentFields;
							try {
								if (parentFields != null) {

									String _xmltag = (String) spinner
											.getTag(R.string.reffieldid);
									String _field_id = parentFields
											.get(_xmltag);

									if (_field_id != null) {
										if (_field_id.contains("|")) {
											String flds[] = _field_id
													.split(Pattern.quote("|"));
											for (int i = 0; i < flds.length; i++)
												clearTableRow(flds[i]);

										} else
											clearTableRow(_field_id);
									}
								}
							} catch (Exception e) {

							}

						}

						public void onNothingSelected(AdapterView<?> parentView) {

						}
					});

			tableRow.addView(selectField);
			// The layout params exist only after addView, so the width is set after the spinner is
			// added.
			selectField.getLayoutParams().width = (int) width_Data;

		} else if (field_type == 6) { // owner
			textField = new EditText(this);
			textField.setId(index + 300);
			// The owner text comes from dbUtils.getOwner(). The field is always disabled, and its
			// id of index + 300 makes save read it as plain text.
			textField.setText(dbUtils.getOwner());
			textField.setEnabled(false);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setWidth(width_Data);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			if (isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);
		} else if (field_type == 9) { // multi-picklist
			_optionText = new EditText(this);
			_optionText.setId(field_type);
			_optionText.setText(field_value);
			_optionText.setHint(field_label);
			_optionText.setInputType(InputType.TYPE_NULL);
			_optionText.setWidth(width_Data);
			_optionText.setFocusableInTouchMode(false);
			_optionText.setTag(R.string.field_mandatory,isMandaratoryField);
			_optionText.setTag(field_length);
			_optionText.setOnClickListener(new View.OnClickListener() {
				// Each tap reloads the keyword names and checks those already in the
				// comma-separated text. For example, the text "A,B" with options [A, B, C] gives
				// the selections [true, true, false], with _optionsSelected set to [A, B].
				public void onClick(final View v) {
					EditText etext = (EditText) v;
					int flen = Integer.parseInt(etext.getTag().toString());
					ArrayList<String> keywords = dbUtils.getKeywords(flen);
					_options = keywords.toArray(new CharSequence[keywords
							.size()]);
					_selections = new boolean[_options.length];
					_optionsSelected = new ArrayList<String>();
					String selText = etext.getText().toString();
					String selArray[] = selText.split(Pattern.quote(","));
					for (int j = 0; j < selArray.length; j++) {
						if (selArray[j].length() > 0)
							_optionsSelected.add(selArray[j]);
					}

					for (int i = 0; i < _options.length; i++) {
						_selections[i] = _optionsSelected.contains(_options[i]);
					}

					referenceField = etext;
					String title = etext.getHint().toString();
					showMultiSelectDialog(title);
				}
			});
			if (isReadOnlyField)
				_optionText.setEnabled(false);
			tableRow.addView(_optionText);
		} else if (field_type == 13) { // fileupload
			textField = new EditText(this);
			textField.setText(field_value);
			// The tag holds the stored value (the file path) until a new file is picked.
			textField.setTag(field_value);

			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					// The attachment picker runs asynchronously. getAttachment polls until it
					// finishes and then fills referenceField.
					getAttachment();

				}
			});
			if (isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);
		} else if (field_type == 7 || field_type == 11 || field_type == 14) {
			textField = new EditText(this);
			textField.setId(index + 300);
			textField.setText(field_value);
			textField.setWidth(width_Data);
			textField.setTag(R.string.field_mandatory,isMandaratoryField);

			if (attribute == 1) {
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (attribute == 2) {
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (attribute == 4) {
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}

			if (isReadOnlyField)
				textField.setEnabled(false);

			tableRow.addView(textField);
		} else if (field_type == 16) { // Text Area
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText(field_value);
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			// A text area is always shown disabled, whatever the read-only flag says.
			textField.setEnabled(false); 
			textField.setTag(R.string.field_mandatory,isMandaratoryField);
			tableRow.addView(textField);
		}

		// A hidden row stays in the table as GONE. It is still saved, and
		// changeVisibilityForThisField can show it again.
		if(isHiddenField)
			tableRow.setVisibility(View.GONE);
		
		// No separator comes before the first row, because currentGroupId is still null at that
		// point.
		if(this.currentGroupId != null && !this.currentGroupId.equals(group_id)) {
			tableLayout.addView(getSeperatorTableRow(), new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,50));
			
		}
		
		tableLayout.addView(tableRow, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		
		this.currentGroupId = group_id;
		
	}

	/**
	 * Uses the shared _options and _selections arrays, and multiSelectDialogListener keeps
	 * _optionsSelected in step. Only the OK button writes the choice back. Dismissing the dialog
	 * any other way leaves the text unchanged.
	 */
	private void showMultiSelectDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMultiChoiceItems(_options, _selections,
				multiSelectDialogListener);
		builder.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setMultiSelectValues();
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Joins _optionsSelected with "," in the order the entries were added. For example, [A, C]
	 * gives "A,C", and an empty list gives "".
	 */
	private void setMultiSelectValues() {
		String selText = "";
		for (int i = 0; i < _optionsSelected.size(); i++) {
			selText = selText + _optionsSelected.get(i) + ",";
		}

		if (selText.length() > 0)
			selText = selText.substring(0, selText.length() - 1);

		referenceField.setText(selText);
	}

	/**
	 * Each click adds or removes the name itself, so the saved order follows the existing text
	 * first and then the click order.
	 */
	DialogInterface.OnMultiChoiceClickListener multiSelectDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (isChecked) {
				_optionsSelected.add(_options[which].toString());
			} else {
				_optionsSelected.remove(_options[which].toString());
			}
		}
	};

	List<String> _optionsSelected;

	/**
	 * Finds the spinner whose keyword list id equals parent_element and loads the child keywords
	 * under that spinner's selection. A "nil" selection passes a null condition. Otherwise the
	 * condition is "parent|alias", for example "42|OPEN". The result is null when no such spinner
	 * exists.
	 */
	private ArrayList<String> getKeywordsConditional(String field_length,
			String parent_element) {
		ArrayList<String> keywordsNew = null;

		for (int i = 0; i < tableLayout.getChildCount(); i++) {

			TableRow row = (TableRow) tableLayout.getChildAt(i);
			@SuppressWarnings("rawtypes")
			final Class cl = row.getChildAt(1).getClass();

			if (cl == Spinner.class) {
				Spinner mspinner = (Spinner) row.getChildAt(1);
				if (parent_element.equals(mspinner.getTag())) {
					String key_value = (String) mspinner.getSelectedItem();

					if (key_value.equals(Me.getMessage("nil",R.string.nil)))
						key_value = null;
					else {
						key_value = dbUtils.getAliasNameFromKeywordId(
								parent_element, key_value);
						key_value = parent_element + "|" + key_value;
					}
					keywordsNew = dbUtils.getKeywordsWithCondition(field_length,
							key_value);
				}
			}

		}

		return keywordsNew;
	}

	/**
	 * The "seperator" tag makes updateEntity skip this row. Both grey cells match the label and
	 * data widths, so the row spans the form.
	 */
	private TableRow getSeperatorTableRow() {
		TableRow seperatorRow = new TableRow(this);
		 seperatorRow.setTag("seperator");
		TextView labelField = new TextView(this);
		labelField.setText("");
		labelField.setWidth(width_Label);
		labelField.setBackgroundColor(getResources().getColor(R.color.grey));
		seperatorRow.addView(labelField);
		

		TextView labelField1 = new TextView(this);
		labelField1.setText("");
		labelField1.setWidth(width_Data);
		labelField1.setBackgroundColor(getResources().getColor(R.color.grey));
		seperatorRow.addView(labelField1);
		return seperatorRow;

	}

	@SuppressWarnings("deprecation")
	private void getAttachment() {

		// These values configure the attachment picker, with the external storage root as the
		// starting path.
		HashMap<String, String> dataSet = new HashMap<String, String>();
		dataSet.put("moduleid", moduleId);
		dataSet.put("moduletype", "13");
		dataSet.put("parentId", "");
		dataSet.put("parentUID", "");
		dataSet.put("menuname", "");
		dataSet.put("filepath", Environment.getExternalStorageDirectory()
				.toString());

		final MeAttachmentUtils utils = new MeAttachmentUtils();
		utils.getAttachment(this, false, dataSet);

		final Handler mHandler = new Handler();

		// Create runnable for posting
		final Runnable mUpdateTimeTask = new Runnable() {
			public void run() {

				if (utils.isCompleted()) {
					if (!"".equals((((MobileEdgeApp) MeMain.me
							.getApplicationContext()).getAttachmentBase64()))) {
						defaultValues = utils.getDefaultValueHash();
						if (defaultValues.get("CUSTTXT06") != null) {
							referenceField.setText(defaultValues.get("CUSTTXT06"));
							referenceField.setTag(defaultValues.get("filepath")); // saving filepath
						}

						mHandler.removeCallbacks(this);
					}

				} else {
					mHandler.postDelayed(this, 200);
				}
			}
		};

		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);

	}

	/**
	 * Evaluates every condition whose text contains xml_tag, using the new value. A condition that
	 * comes out false shows its target field (type "1") or makes it optional (type "2"). A
	 * condition that comes out true hides the field or makes it required. The "condtion" key is
	 * used as spelled.
	 */
	private void conditionalFieldRefresh(String xml_tag, String selectedStr) {
		for (int c = 0; c < conditionalFields.size(); c++) {

			HashMap<String, String> mapConditions = conditionalFields.get(c);
			final String condition = mapConditions.get("condtion");

			final String fieldid = mapConditions.get("fieldid");
			final String type = mapConditions.get("type");

			if (condition.contains(xml_tag)) {
				boolean statusAND = false, statusOR = false;

				// " OR " is split first, and each part is either a single equation or an " AND "
				// chain. The loop stops at the first part that is true. For example,
				// "STATUS==Closed OR PRIORITY==High" with STATUS set to "Closed" is true on its
				// first part.
				if (condition.contains(" OR ")) {

					String condition_OR_Array[] = condition.split(Pattern
							.quote(" OR "));

					for (int i = 0; i < condition_OR_Array.length; i++) {

						String conditionOR = condition_OR_Array[i];
						if (conditionOR.contains(" AND ")) {

							String condition_AND_Array[] = conditionOR
									.split(Pattern.quote(" AND "));
							for (int j = 0; j < condition_AND_Array.length; j++) {
								String conditionAND = condition_AND_Array[j];
								// Only the changed field's value is known here, so an equation
								// that names any other tag evaluates as false and ends its AND
								// chain.
								statusAND = getStatusOfEquation(conditionAND,
										xml_tag, selectedStr);

								if (statusAND == false)
									break;
							}
						} else
							statusOR = getStatusOfEquation(conditionOR,
									xml_tag, selectedStr);

						if (statusAND || statusOR)
							break;
					}

				} else if (condition.contains(" AND ")) {
					String condition_AND_Array[] = condition.split(Pattern
							.quote(" AND "));
					for (int j = 0; j < condition_AND_Array.length; j++) {
						String conditionAND = condition_AND_Array[j];
						statusAND = getStatusOfEquation(conditionAND, xml_tag,
								selectedStr);

						if (statusAND == false)
							break;
					}

				} else
					statusOR = getStatusOfEquation(condition, xml_tag,
							selectedStr);

				if ((statusAND == false) && (statusOR == false)) {
					if ("1".equals(type))
						changeVisibilityForThisField(fieldid, true);

					else if ("2".equals(type))
						changeRequiredStateForThisField(fieldid, false);

				} else {
					if ("1".equals(type))
						changeVisibilityForThisField(fieldid, false);

					else if ("2".equals(type))
						changeRequiredStateForThisField(fieldid, true);
				}
			}

		}

	}

	/**
	 * Splits an equation on "==" or "!=", with "==" tested first, and trims both sides. For
	 * example, "TYPE == Open" is true for the tag TYPE with the value "Open". "!=" is true when
	 * the tag matches and the value differs. An equation with neither operator, or one for another
	 * tag, is false.
	 */
	private boolean getStatusOfEquation(String equation, String xmltag,
			String value) {
		boolean status = false;

		if (equation.contains("==")) {
			String conditionEQUAL[] = equation.split(Pattern.quote("=="));
			String tag = "", val = "";
			try {
				tag = conditionEQUAL[0].trim();
				val = conditionEQUAL[1].trim();
			} catch (Exception e) {

				e.printStackTrace();
			}

			if (tag.equals(xmltag) && val.equals(value))
				status = true;
			else
				status = false;

		} else if (equation.contains("!=")) {
			String conditionNOTEQUAL[] = equation.split(Pattern.quote("!="));

			String tag = "", val = "";
			try {
				tag = conditionNOTEQUAL[0].trim();
				val = conditionNOTEQUAL[1].trim();

			} catch (Exception e) {

				e.printStackTrace();
			}

			if (tag.equals(xmltag) && !val.equals(value))
				status = true;
			else
				status = false;

		}

		return status;
	}

	private void changeVisibilityForThisField(String fieldid, boolean toVisible) {

		// Hiding removes the row from the table rather than setting it to GONE, so a hidden field
		// drops out of the save and the bundle. Its fieldIndexMap entry stays.
		if (!toVisible) {
			for (int idx = 0; idx < tableLayout.getChildCount(); idx++) {
				TableRow row = (TableRow) tableLayout.getChildAt(idx);

				if (fieldid.equals(row.getTag())) {
					tableLayout.removeView(row);
					break;
				}
			}
		} else {

			// Showing a field rebuilds it from its metadata only when no row carries its field_id.
			// A row that is already there, for example one hidden by its flag, is just made
			// visible.
			int index = (Integer) fieldIndexMap.get(fieldid);
			HashMap<String, String> details = (HashMap<String, String>) this.entityDetails.get(index);

			// This check keeps the same row from being added twice when several conditions show
			// it. A row there but hidden by its flag is shown.
			View vw = tableLayout.findViewWithTag(details.get("field_id"));

			if (vw == null) {
				addNewRow(index, details, true, null);
			} else {
				vw.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Recolors the label of the first row with this field_id and sets the "Required" tag that
	 * validation reads.
	 */
	private void changeRequiredStateForThisField(String fieldid, boolean toRequired) {
		for (int idx = 0; idx < tableLayout.getChildCount(); idx++) {

			TableRow row = (TableRow) tableLayout.getChildAt(idx);

			if (fieldid.equals(row.getTag())) {

				if (toRequired) {
					((TextView) row.getChildAt(0))
							.setTextColor(Color.RED);
					((TextView) row.getChildAt(0)).setTag("Required");
				} else {
					((TextView) row.getChildAt(0))
							.setTextColor(Color.BLACK);
					((TextView) row.getChildAt(0)).setTag("");
				}
				break;
			}
		}
	}

	/**
	 * Holds the EditText view of the clicked reference field and opens the
	 * reference list for it.
	 */

	@Override
	public void onClick(View view) {

		// The plain tag means different things by type. For type 12 it is the implicit id used to
		// list the modules that can be chosen, and for type 4 it is the referenced module id.
		referenceField = (EditText) view;
		String refId = (String) ((EditText) view).getTag().toString();

		if (referenceField.getId() == 12) {
			String query = "select module_id, menuname from cad_menuitems where module_id in (select module_id from cad_implicit_ids where implicit_id=?)";

			ArrayList<HashMap<String, String>> vec = dbUtils.getValues(query,
					new String[] { refId });
			ArrayList<String> moduleidList = new ArrayList<String>();
			ArrayList<String> menunameList = new ArrayList<String>();
			for (int i = 0; i < vec.size(); i++) {
				final HashMap<String, String> menuItem = vec.get(i);
				moduleidList.add((String) menuItem.get("module_id"));
				menunameList.add((String) menuItem.get("menuname"));
			}
			final String[] menuList = new String[menunameList.size()];
			menunameList.toArray(menuList);
			final String[] idList = new String[moduleidList.size()];
			moduleidList.toArray(idList);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Me.getMessage("select_reference_type",R.string.select_reference_type));
			final Context edit = this;
			// Picking a module type closes the list and opens the reference list for that module.
			// The result arrives with request code 1007.
			builder.setSingleChoiceItems(menuList, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.cancel();
							Intent intent = new Intent(edit,
									RecordReferenceList.class);

							intent.putExtra("moduleid", idList[item]);
							intent.putExtra("EntityName", menuList[item]);
							intent.putExtra("isImplicitReference", true);

							startActivityForResult(intent, 1007);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} else if (referenceField.getId() == 4) {
			Intent intent = new Intent(this, RecordReferenceList.class);

			intent.putExtra("moduleid", refId);
			intent.putExtra("parentid", moduleId);
			intent.putExtra("fieldid", referenceField.getTag(R.string.reffieldid)
					.toString());

			// Reference Field from Menu
			intent.putExtra("EntityName",
					getIntent().getStringExtra("menuname"));
			intent.putExtra("isImplicitReference", false);

			// Copy entity values to bundle
			Bundle bundle = getFormBundlevalues();
			intent.putExtras(bundle);

			startActivityForResult(intent, 1007);

			// Rows that depend on this reference field are cleared as soon as the list opens,
			// before any choice is made. When the field is no parent, get returns null, and the
			// exception that follows is caught and printed.
			if (parentFields != null) {

				try {
					String _xmltag = (String) referenceField.getTag(R.string.xmltag);
					String _field_id = parentFields.get(_xmltag);
					if (_field_id.contains("|")) {
						String flds[] = _field_id.split(Pattern.quote("|"));
						for (int i = 0; i < flds.length; i++)
							clearTableRow(flds[i]);

					} else
						clearTableRow(_field_id);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			switch (requestCode) {

			// The chosen heading is shown, and temptag takes the chosen id, which save writes. A
			// result without data is ignored, so the field keeps its old value.
			case 1007: {
				String refernceId = data.getStringExtra("refernceId");
				String referenceName = data.getStringExtra("referenceName");
				referenceField.setText(referenceName);
				referenceField.setTag(R.string.temptag, refernceId);

				try {
					ArrayList<String> fieldConditionParents = (ArrayList<String>) data
							.getSerializableExtra("fieldConditionParents");
					if (fieldConditionParents != null
							&& fieldConditionParents.size() > 0) {
						if (parentFields == null)
							parentFields = new HashMap<String, String>();

						// Each tag in fieldConditionParents gets this field's reffieldid recorded
						// as a dependent, prepended with "|" as in addNewRow, so a later change to
						// that parent clears this field.
						for (int p = 0; p < fieldConditionParents.size(); p++) {
							String _tag = fieldConditionParents.get(p);
							if (parentFields.containsKey(_tag)) {
								String oldstr = parentFields.get(_tag);
								parentFields.put(
										_tag,
										referenceField.getTag(R.string.reffieldid)
												+ "|" + oldstr);
							} else
								parentFields.put(
										_tag,
										(String) referenceField.getTag(R.string.reffieldid));
						}

					}
				} catch (Exception e) {

				}
				break;
			}
			}
		}

	}

	// Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items 1 and 2 repeat the Save and Cancel buttons.
		menu.add(0, 1, 1, Me.getMessage("save", R.string.Save)).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, 2, 2, Me.getMessage("cancel", R.string.Cancel)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			updateEntity();
		} else if (item.getItemId() == 2) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("REFRESH", false);
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
		}

		return super.onOptionsItemSelected(item);

	}

	// Form bundle values, used for referring to another entity
	public Bundle getFormBundlevalues() {
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			TableRow row;
			boolean isRequired;
			int fieldType;
			try {
				row = (TableRow) tableLayout.getChildAt(i);

				final TextView labelf = (TextView) row.getChildAt(0);

				// Separator rows reach the catch here, because their label has no tag. Calling
				// toString on the null tag throws, so the row is skipped.
				if (labelf.getTag().toString().equals("Required"))
					isRequired = true;
				else
					isRequired = false;

				fieldType = labelf.getId();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			String xmlTag;
			String _value_to_db = "";

			if (fieldType == 5) {
				_value_to_db = (String) ((Spinner) row.getChildAt(1))
						.getSelectedItem();
				if ((_value_to_db.equals(Me.getMessage("nil",R.string.nil)))
						&& (!isRequired))
					_value_to_db = "";
			} else if (fieldType == 15) {
				CheckBox checkB = (CheckBox) row.getChildAt(1);

				if (checkB.isChecked())
					_value_to_db = "true";
				else
					_value_to_db = "false";
			} else {
				EditText text = (EditText) row.getChildAt(1);
				// This branch goes by the widget's id rather than the label's id. Owner and type
				// 7/11/14 widgets (id index + 300) and type 12 fields therefore give their visible
				// text.
				int fieldTypee = text.getId();

				if (fieldTypee == 4) {
					if (text.getTag(R.string.temptag) != null)
						_value_to_db = "" + text.getTag(R.string.temptag);

				} else if (fieldTypee == 3) {
					if (text.getTag() != null)
						_value_to_db = text.getTag().toString();

				} else if (fieldTypee == 10) {

					if (text.getTag() != null)
						_value_to_db = text.getTag().toString();

				} else if (fieldTypee == 8) {

					if (text.getTag() != null)
						_value_to_db = text.getTag().toString();

				} else
					_value_to_db = "" + text.getText();
			}

			String fieldid = (String) row.getTag();
			int indexx = (Integer) fieldIndexMap.get(fieldid);

			HashMap<String, String> details = (HashMap<String, String>) this.entityDetails
					.get(indexx);
			xmlTag = details.get("xml_tag").toString();

			// Checking null value
			if (_value_to_db.length() > 0)
				bundle.putString(xmlTag, _value_to_db);
			else
				bundle.putString(xmlTag, "");

		}
		return bundle;
	}

	// Clear TableRow
	public void clearTableRow(String field_id) {
		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			TableRow row;
			int fieldType;
			try {
				row = (TableRow) tableLayout.getChildAt(i);

				String _rowid = (String) row.getTag();
				if (!_rowid.equals(field_id))
					continue;

				
				final TextView labelf = (TextView) row.getChildAt(0);

				fieldType = labelf.getId();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			if (fieldType == 5) {
				final Spinner spn = (Spinner) row.getChildAt(1);
				spn.setSelection(0);
				return;
			} else if (fieldType == 15) {
				
				return;
			} else {
				try {
					EditText text = (EditText) row.getChildAt(1);
					
					text.setText("");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

		}
	}

	public void updateEntity() {

		// The device id and a request id of the form "CRIDANDR" followed by the client request id
		// go into the XML header and the queue row.
		String pin = Me.getUniqueDeviceID();
		String requestId = "CRIDANDR" + Me.getClientRequestId();
		String xmlTag;
		int fieldType;

		if ("1".equals(status))
			uid = dbUtils.getMeRecordUIDFromAutoId(moduleId, autonumber);
		
		// The XML entries are maps with the keys "xml_tag" and "value". The header comes first, in
		// the order Type, UID, requestId, PIN, and the changed fields follow.
		HashMap<String, String> HashMap_towrite = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();
		HashMap_towrite.put("xml_tag", "Type");
		HashMap_towrite.put("value", this.moduleId);
		towriteXml.add(HashMap_towrite);

		HashMap<String, String> towriteUid = new HashMap<String, String>();
		towriteUid.put("xml_tag", "UID");
		towriteUid.put("value", this.uid);
		towriteXml.add(towriteUid);
		
		HashMap<String, String> towriteRequestId = new HashMap<String, String>();
		towriteRequestId.put("xml_tag", "requestId");
		towriteRequestId.put("value", requestId);
		towriteXml.add(towriteRequestId);
		
		HashMap<String, String> towritePin = new HashMap<String, String>();
		towritePin.put("xml_tag", "PIN");
		towritePin.put("value", pin);
		towriteXml.add(towritePin);

		ArrayList<HashMap<String, String>> sendTo = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> sendItem = new HashMap<String, String>();
		// The record's values as loaded, used to decide which fields have changed.
		HashMap<String,String> old_values = this.entityValues.get(0);

		boolean readyToSent = true;
		String _value_to_db, _value_to_server,_edit_xmltag="",_edit_fieldvalue="";

		contentNew = new ContentValues();

		// Rows are walked in table order. The first required field left empty shows an alert and
		// stops the loop. No later row is collected, and readyToSent is false, so nothing is
		// written.
		for (int i = 0; i < this.tableLayout.getChildCount(); i++) {
			TableRow row = (TableRow) this.tableLayout.getChildAt(i);
			if("seperator".equals(row.getTag())) continue;
			
			// The row id is the metadata index set by addNewRow, which is how the xml tag and
			// attributes are found below.
			int _rowIndex = row.getId();

			TextView labelf = (TextView) row.getChildAt(0);

			boolean isRequired;
			if (labelf.getTag().toString().equals("Required"))
				isRequired = true;
			else
				isRequired = false;

			fieldType = labelf.getId();

			_value_to_db = "";
			_value_to_server = "";
			int isMandaratory=0;

			if (fieldType == 5) {
				Spinner seleSpinner = (Spinner) row.getChildAt(1);

				_value_to_db = (String) seleSpinner.getSelectedItem();
				// A required picklist fails when its text is blank, when it is on position 0, or
				// when it shows "nil". Otherwise, a real selection sends its keyword alias to the
				// server and keeps the display text locally. An optional field on position 0 sends
				// "" both ways.
				if ((_value_to_db.trim().length() == 0) && isRequired) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
					dlgAlert.setMessage(Me.getMessage("mandatory.field",R.string.please_enter_value) + " " + labelf.getText() + " !");
					dlgAlert.setTitle(getString(R.string.app_name));
					dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK),
							null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
					readyToSent = false;
					break;
				}

				if (seleSpinner.getSelectedItemPosition() == 0 && isRequired) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
					dlgAlert.setMessage(Me.getMessage("mandatory.field",R.string.please_enter_value) + " " + labelf.getText() + " !");
					dlgAlert.setTitle(getString(R.string.app_name));
					dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK),
							null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
					readyToSent = false;
					break;

				} else if ((_value_to_db.equals(Me.getMessage("nil",R.string.nil)))
						&& (isRequired)) {

					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
					dlgAlert.setMessage(Me.getMessage("mandatory.field",R.string.please_enter_value) + " " + labelf.getText() + " !");
					dlgAlert.setTitle(getString(R.string.app_name));
					dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK),
							null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
					readyToSent = false;
					break;

				} else if (seleSpinner.getSelectedItemPosition() != 0
						&& _value_to_db != null) {

					String keywordid = (String) ((Spinner) row.getChildAt(1))
							.getTag();
					_value_to_server = dbUtils.getAliasNameFromKeywordId(
							keywordid, _value_to_db);

				} else if (!isRequired)
					_value_to_db = "";

			} else if (fieldType == 15) {
				CheckBox checkB = (CheckBox) row.getChildAt(1);
				
				if (checkB.isChecked()) {
					_value_to_db = "true";
				} else
					_value_to_db = "false";
				_value_to_server = _value_to_db;

				 
			} else {
				EditText text = (EditText) row.getChildAt(1);
				int fieldTypee = text.getId();

				// Every input widget built by addNewRow sets the field_mandatory tag to "1" or
				// "0", and parseInt needs one of these.
				isMandaratory = Integer.parseInt(text.getTag(R.string.field_mandatory).toString());

				
				_value_to_db = "" + text.getText();
				// The required check looks at the visible text, so a date counts as filled when
				// its formatted date is shown.
				if ((_value_to_db.trim().length() == 0) && isRequired) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
					dlgAlert.setMessage(Me.getMessage("mandatory.field",R.string.please_enter_value) + " " + labelf.getText() + " !");
					dlgAlert.setTitle(getString(R.string.app_name));
					dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK),
							null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
					readyToSent = false;
					break;
				}

				if (fieldTypee == 4) {

					// A reference field stores and sends the id held in temptag. If that tag is
					// null, concatenating it with "" gives the text "null".
					_value_to_server = "" + text.getTag(R.string.temptag);
					_value_to_db = "" + text.getTag(R.string.temptag);

					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("uid", _value_to_server);
					hash.put("moduleid", text.getTag().toString());
					hash.put("reftype", 4);
					referenceArrayList.add(hash);

				} else if (fieldTypee == 9) { // multi-picklist
					// The tag holds the keyword list id. The server value is each selected name's
					// alias joined with "~~", for example "A,B" becomes "a1~~b1", while the local
					// value keeps the comma-separated names.
					String keywordid = text.getTag().toString();
					String strNames = text.getText().toString();

					HashMap<String, String> keywordhash = dbUtils
							.getKeywordHashForMultiKeyword(keywordid);

					String[] namesArr = strNames.split(Pattern.quote(","));
					String aliasNames = "";
					for (int k = 0; k < namesArr.length; k++) {
						try {
							aliasNames = aliasNames
									+ keywordhash.get(namesArr[k]) + "~~";
						} catch (Exception e) {

						}

					}

					if (aliasNames.length() > 0)
						aliasNames = aliasNames.substring(0,
								aliasNames.length() - 2);

					_value_to_server = aliasNames;
					_value_to_db = strNames;

				} else if (fieldTypee == 12) {
					// A type 12 value "first|second" is stored and sent unchanged. Only when both
					// parts exist is it also recorded in referenceArrayList, with the uid set to
					// the first part and the moduleid to the second.
					_value_to_server = "" + text.getTag(R.string.temptag);
					_value_to_db = "" + text.getTag(R.string.temptag);

					String id[] = _value_to_server.split(Pattern.quote("|"));

					if (id.length > 1) {
						HashMap<String, Object> hash = new HashMap<String, Object>();
						hash.put("uid", id[0]);
						hash.put("moduleid", id[1]);
						hash.put("reftype", 12);
						referenceArrayList.add(hash);
					}

				} else if (fieldTypee == 3 ) {
					// Date, date-time and time fields save the milliseconds from their tag. An
					// empty field has the tag "", so it saves "".
					if (text.getTag() != null) {
						_value_to_db = text.getTag().toString();
						_value_to_server = text.getTag().toString();
					}
				} else  if (fieldTypee == 10) {

					if (text.getTag() != null) {
						_value_to_db = text.getTag().toString();
						_value_to_server = text.getTag().toString();

					}

				} else if (fieldTypee == 8) {

					if (text.getTag() != null) {
						_value_to_db = text.getTag().toString();
						_value_to_server = text.getTag().toString();

					}

				}

				else if (fieldTypee == 13) {
					final String base64str = ((MobileEdgeApp) MeMain.me
							.getApplicationContext()).getAttachmentBase64();
					// A file upload stores the file path held in the tag locally and sends the
					// attachment's Base64 data held by the application object.
					_value_to_db = text.getTag().toString();
					_value_to_server = base64str;

				}
				else if(fieldTypee == 16){
					_value_to_server = _value_to_db;
				}
				else
					_value_to_server = "" + text.getText();

			}

			HashMap<String, String> details = (HashMap<String, String>) this.entityDetails
					.get(_rowIndex);
			xmlTag = details.get("xml_tag").toString();
			String attribute = details.get("attributes").toString();
			// Checking null value
			if (_value_to_db.length() > 0)
				contentNew.put(xmlTag, _value_to_db);
			else
				contentNew.putNull(xmlTag);

			String old_field_value = old_values.get(xmlTag).toString();
			String updated_field_value = _value_to_db;

			// A field is sent when its value differs from the loaded record, or when it carries
			// the mandatory flag "1", even if it is unchanged.
			if (!old_field_value.equals(updated_field_value) || isMandaratory == 1) {

				HashMap<String, String> towriteField = new HashMap<String, String>();
				towriteField.put("xml_tag", xmlTag);
				towriteField.put("value", _value_to_server);
				// Attachment
				if (fieldType == 13) {
					towriteField.put("FileName",
							defaultValues.get("CUSTTXT06"));
					towriteField.put("FileType", defaultValues.get("CUSTTXT03"));
					towriteField.put("texttype", "cdata");
				}

				towriteXml.add(towriteField);


				// Each sendTo entry (fieldname, attributes, fieldvalue) drives the local update of
				// one column.
				sendItem = new HashMap<String, String>();
				sendItem.put("fieldname", xmlTag);
				sendItem.put("attributes", attribute);
				sendItem.put("fieldvalue", updated_field_value);
				sendTo.add(sendItem);

			}
			
			// Every collected field is listed here, changed or not, each followed by "^^". For
			// example, two fields give "X^^Y^^" and "1^^2^^". These strings are stored in
			// me_edited.
			_edit_xmltag+=xmlTag+"^^";
			_edit_fieldvalue+=_value_to_db+"^^";
			
		}

		// Check for fields on default
		if (onSaveScript.indexOf("fieldsOnDefault") > 1) {
			if (javaScriptAPI == null) {
				javaScriptAPI = new JavaScriptAPI();
			}
			javaScriptAPI.setContext(this);
			javaScriptAPI.setWebView(webViewSave);
			javaScriptAPI.invokeFieldsOnDefault(contentNew, entityDetails, towriteXml, sendTo);

		}

		String returnresult="true";
		// Check for pre-save JSON
		if (onSaveScript.indexOf("onPreSaveJSON") > 1) {
			if (javaScriptAPI == null) {
				javaScriptAPI = new JavaScriptAPI();
			}
			javaScriptAPI.setContext(this);
			javaScriptAPI.setWebView(webViewSave);
			returnresult = javaScriptAPI.invokePreSaveJSON("onPreSaveJSON()", contentNew);

		}
		
		if (readyToSent && returnresult.equals("true")) {

			// When nothing has changed, nothing is written, but the activity still finishes with
			// RESULT_OK and REFRESH set to true.
			if (sendTo.size() > 0) {

				long result;

				// The copy-to-address-book settings are cached on the application object and read
				// from the database only the first time they are needed.
				HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getCopyFieldStore();

				if (copyfieldsStore == null) {
					copyfieldsStore = dbUtils.dataForCopyFieldsStore();
					((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
				}

				boolean iscopycontacttoaddrbook = (Boolean) copyfieldsStore.get("iscopycontacttoaddressbook");
				boolean iscopyleadstoaddrbook = (Boolean) copyfieldsStore.get("iscopyleadtoaddressbook");

				// A contact in module "2" or a lead in module "3" whose copy flag is set is saved
				// through the variant that also takes the first and last names as they were before
				// the edit. All other cases use the plain update.
				if ( ("2".equals(moduleId)  && iscopycontacttoaddrbook ) || ("3".equals(moduleId) && iscopyleadstoaddrbook) ) {						
					
					String firstname="",lastname="";
					if("2".equals(moduleId)) {
						firstname = old_values.get("CONTFIRSTNAME");
						 lastname = old_values.get("CONTLASTNAME");
					}else if("3".equals(moduleId)) {
						firstname = old_values.get("LEADFIRSTNAME");
						 lastname = old_values.get("LEADLASTNAME");
					}
					result = dbUtils.updateEntityValuesForContactAndLeads(moduleId, uid, sendTo, firstname, lastname);
				} else {

					result = dbUtils.updateEntityValues(moduleId, uid, sendTo);
				}
				// A result of -1 means the local update failed. Nothing is then queued or cleared,
				// and the activity still finishes with REFRESH set to true.
				if (result != -1) {

					if (!Me.isDemo()) {
						XMLUtils xmlutils = new XMLUtils();
						// Outside demo mode, the "Update" XML is built from the header and the
						// changed fields. It is queued in me_requestqueue under requestId, next to
						// a me_edited row that records every field's tag and value.
						final String xmldata = xmlutils.writeXml("Update", towriteXml);
						Me.appLog("Adding request to QUEUE(Update): " + xmldata);

						// Store in the edited table
						String edittags = _edit_xmltag;
						  String   editval = _edit_fieldvalue;

						ContentValues editValues = new ContentValues();
						editValues.put("uid", uid);
						editValues.put("module_id", moduleId);
						editValues.put("xmltags", edittags);
						editValues.put("xmlvalues", editval);
						ArrayList<ContentValues> editList = new ArrayList<ContentValues>();
						editList.add(editValues);
						dbUtils.insert("me_edited", editList);
						
												
						ContentValues queueValues = new ContentValues();
						queueValues.put("uid", uid);
						queueValues.put("requestId", requestId);
						queueValues.put("operation_type", "Update");
						queueValues.put("module_id", moduleId);
						queueValues.put("xml_data", xmldata);
						ArrayList<ContentValues> queueList = new ArrayList<ContentValues>();
						queueList.add(queueValues);
						dbUtils.insert("me_requestqueue", queueList);

					} else {
						// Alerts data - Demo mode
						final ContentValues alertValues = new ContentValues();
						Time now = new Time();
						now.setToNow();
						String currentTime = Long.toString(now.toMillis(false));
						String title = Me.getMessage("alert.crm.update",R.string.Alert_CrmUpdate) + " " + dbUtils.getModuleMenuName(this.moduleId);
						String details = dbUtils.getEntityHeading(this.moduleId, this.uid);
						String statuss = Me.getMessage("success",R.string.Success);
						title = statuss + ", " + title;

						alertValues.put("uid", this.uid);
						alertValues.put("alert_type", 3);
						alertValues.put("module_id", this.moduleId);
						alertValues.put("title", title);
						alertValues.put("received_date", currentTime);
						alertValues.put("details", details);
						alertValues.put("status", statuss);
						alertValues.put("message", "");
						ArrayList<ContentValues> alertList = new ArrayList<ContentValues>();
						alertList.add(alertValues);
						new DBUtils().insert("me_alertdata", alertList);

						if (dbUtils.isNotificationsNeeded(moduleId, "notifupdate"))
							CommonInstance.commonthreads.meNotification(title,
									details, title, moduleId, uid);
						

					}

					// Clear the cached records of this module
					((MobileEdgeApp) MeMain.me.getApplicationContext())
							.setMeModuleRecordStore(moduleId, null);

					// Setting SharedPreference - To check for updates
					SharedPreferences activationPrefs = MeMain.me
							.getSharedPreferences("updatelist", 0);

					// The per-module flag in the "updatelist" preferences marks the module as
					// changed. commit() writes it synchronously before the activity finishes.
					SharedPreferences.Editor prefsEditor = activationPrefs
							.edit();
					prefsEditor.putBoolean(moduleId, true);
					prefsEditor.commit();

					// Check for on save JSON
					if (onSaveScript.indexOf("onSaveJSON") > 1) {
						// The post-save hook sees the saved values plus the uid under both "uid"
						// and "devicerowid".
						contentNew.put("uid", uid);
						contentNew.put("devicerowid", uid);
						if (javaScriptAPI == null) {
							javaScriptAPI = new JavaScriptAPI();
						}
						javaScriptAPI.setContext(this);
						javaScriptAPI.setWebView(webViewSave);
						javaScriptAPI.invokeOnSaveJSON(moduleId, "onSaveJSON()", contentNew);

					}
					// Device usage analytics
					dbUtils.updateDeviceUsageTable("records_edited", "1");
					
					if (!Me.isDemo()) {
						// Sending the queued requests runs on a separate thread so that finishing
						// the activity does not wait for it.
						Thread thread1 = new Thread() {
							public void run() {
								Me.sendToServerUsingService();
							};
						};
						thread1.start();
					}
					
				}

				
			}

			Intent resultIntent = new Intent();
			resultIntent.putExtra("REFRESH", true);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	/**
	 * Builds the managed dialogs: id 0 is the date picker, id 2 the time picker and id 1 a
	 * multi-choice list. The start value is taken from referenceField's millisecond tag, or from
	 * now when the tag is empty. A tag that cannot be parsed leaves ddt at 0, which is the epoch.
	 */
	protected Dialog onCreateDialog(int id) {
		long ddt = 0;

		Time t = new Time();
		try {
			if (referenceField.getTag() != null
					&& !"".equals(referenceField.getTag()))
				ddt = Long.parseLong(referenceField.getTag().toString());
			else {
				t.setToNow();
				ddt = t.toMillis(true);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Dialog dialog;
		switch (id) {


		case 1:
			// This dialog uses the shared _options and _selections arrays. Its OK handler rebuilds
			// _optionText from _selections.
			dialog = new AlertDialog.Builder(this)
					.setMultiChoiceItems(_options, _selections,
							new DialogSelectionClickHandler())
					.setPositiveButton(Me.getMessage("ok",R.string.OK),
							new DialogButtonClickHandler()).create();
			break;

		case 0:

			try {
				final Calendar c = Calendar.getInstance();

				c.setTimeInMillis(ddt);
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);

				dialog = new DatePickerDialog(this, mDateSetListener, mYear,
						mMonth, mDay);
				break;

			} catch (Exception e) {
				final Calendar cc = Calendar.getInstance();

				int mYear = cc.get(Calendar.YEAR);
				int mMonth = cc.get(Calendar.MONTH);
				int mDay = cc.get(Calendar.DAY_OF_MONTH);

				dialog = new DatePickerDialog(this, mDateSetListener, mYear,
						mMonth, mDay);
				break;
			}

		case 2:
			final Calendar time = Calendar.getInstance();

			time.setTimeInMillis(ddt);
			int mHour = time.get(Calendar.HOUR_OF_DAY);
			int mMinute = time.get(Calendar.MINUTE);
			// The final false argument puts the picker in 12-hour mode.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour,
					mMinute, false);
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;

	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Builds the picked date's milliseconds, shows it as "MMM dd, yyyy" and keeps the
			// milliseconds in the tag, which save writes.
			Time t = new Time();
			t.set(dayOfMonth, monthOfYear, year);
			long longt = t.toMillis(true);

			CharSequence time = DateFormat.format(
					"MMM dd, yyyy", longt);
			referenceField.setText(time);
			referenceField.setTag(longt);

		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Hours 13 to 23 lose 12 and show PM. Hours 0 to 12 stay as they are with AM, and
			// minutes are not padded. For example, 14:05 shows as "2:5 PM" and 12:30 as "12:30
			// AM".
			if (hourOfDay > 12)
				referenceField.setText(new StringBuilder().append(hourOfDay - 12)
						.append(":").append(minute).append(" PM"));
			else
				referenceField.setText(new StringBuilder().append(hourOfDay)
						.append(":").append(minute).append(" AM"));
			// The tag is what save stores: today at the picked time, in ms.
			Calendar picked = Calendar.getInstance();
			// The seconds and milliseconds stay those of the current moment.
			picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
			picked.set(Calendar.MINUTE, minute);
			referenceField.setTag(picked.getTimeInMillis());
		}
	};

	/**
	 * Appends each selected option to _optionText, joined with ", ". For example, the selections
	 * [A: true, B: false, C: true] give "A" and then "A, C".
	 */
	protected void setSelectedKeywords() {
		for (int i = 0; i < _options.length; i++) {
			String str = _optionText.getText().toString();
			if (str.length() > 0)
				str += ", ";
			if (_selections[i]) {
				_optionText.setText(str + _options[i]);
			}

		}
	}

	/**
	 * Marks each option found in field_value when it is split on ", ". For example, "A, C" with
	 * the options [A, B, C] gives [true, false, true].
	 */
	protected boolean[] selectedKeywords(CharSequence[] _options,
			String field_value) {
		boolean[] selections = new boolean[_options.length];
		ArrayList<String> list = new ArrayList<String>();
		String[] values = field_value.split(", ");
		Collections.addAll(list, values);

		for (int i = 0; i < _options.length; i++) {
			if (list.contains(_options[i])) {
				selections[i] = true;
			}
		}

		return selections;
	}

	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		/**
		 * Does nothing with the clicks. The OK handler reads the state from _selections.
		 */
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {

		}
	}

	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:

				// Clears the field first, because setSelectedKeywords appends to whatever text is
				// already there.
				_optionText.setText("");
				setSelectedKeywords();

				break;
			}
		}
	}

}
