/*
 * Edits one stored record of a module on a tablet: it reads the module's field definitions and the
 * record's current values from the local database, builds a table with one label/widget row per
 * field, and applies conditional rules that hide fields or make them required. Pickers, dialogs
 * and the reference list activity all write back into whichever field is stored in referenceField.
 * On save, updateEntity validates the rows, splits each value into a local form and a server form,
 * and can call JavaScript hooks in a hidden WebView. It talks to that WebView through the shared
 * retval/retflag pair. It then writes the changes to the local tables, queues an Update request
 * XML, and finishes with a refresh result.
 */
package com.me.ui.tablet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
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
import com.me.utils.JSONUtils;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.MeHTMLInterface;
import com.me.utils.STokenizer;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each form row is a TableRow whose id is the field's index in entityDetails and whose tag is its
 * field_id. Child 0 is a label TextView whose id holds the field type and whose tag is "Required"
 * or "". Child 1 is the input widget. Group separator rows carry the tag "seperator" and no label
 * tag. Saving, bundle building, clearing and the conditional rules all find fields through this
 * layout.
 */
public class TabRecordEdit extends Activity implements View.OnClickListener {

	DBUtils dbUtils = new DBUtils();
	MeApp Me = new MeApp();

	String moduleId;
	String uid;
	int width_Label = 0;
	int width_Data = 0;
	TableLayout tableLayout;

	Button btnSave;
	Button btnCancel;

	private WebView webView;
	/**
	 * Handshake with the script WebView. MyJS.retValue writes retval first and then sets retflag,
	 * and the waiting code spins on retflag before it reads retval. Both are volatile because the
	 * bridge call arrives on a WebView thread, not the UI thread.
	 */
	volatile String retval = "";
	volatile boolean retflag = false;
	/**
	 * Text of the module's onSave script, or empty when there is none. updateEntity checks which
	 * hook names appear in this text to decide which JavaScript functions to call.
	 */
	String onSaveScript = "";

	/**
	 * Values being saved, keyed by xml tag. updateEntity builds it, the JavaScript hooks read from
	 * it, and getSelectReturnString copies it.
	 */
	ContentValues contentNew;
	/**
	 * Reference entries (uid, moduleid, reftype 4 or 12) appended during a save. Because it is a
	 * field, repeated saves in one activity add to the same list.
	 */
	ArrayList<HashMap<String, Object>> referenceArrayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows of medata_<moduleId> that match the uid; only the first row is used.
	 */
	ArrayList<HashMap<String, String>> entityValues;
	/**
	 * Field definitions joined with their group id. A row's id is its index into this list.
	 */
	ArrayList<HashMap<String, String>> entityDetails;
	/**
	 * Rule maps with the keys condtion, fieldid and type; null when the module has no rules.
	 */
	ArrayList<HashMap<String, String>> conditionalFields;
	/**
	 * Maps field_id to the field's position in entityDetails, filled as rows are built, so that a
	 * removed row can be rebuilt later.
	 */
	HashMap<String, Object> fieldIndexMap;
	/**
	 * Ordered tag/value entries for the Update request XML: four header entries, then each field
	 * that changed or is mandatory.
	 */
	ArrayList<HashMap<String, String>> towriteXml;
	HashMap<String, String> hashDefaults;
	/**
	 * Maps a parent xml tag to a pipe-joined list of dependent field ids to clear when the parent
	 * changes. New ids are prepended, so registering field 3 and then field 7 gives "7|3".
	 */
	HashMap<String, String> parentFields;
	/**
	 * Fields handed to the local update, each with fieldname, attributes and fieldvalue.
	 */
	ArrayList<HashMap<String, String>> sendTo;
	/**
	 * The record's stored values by xml tag. After a file is picked, it is replaced by the
	 * attachment helper's hash.
	 */
	HashMap<String, String> defaultValues;
	boolean isHTMLcontent;

	/**
	 * The field that a picker, dialog or reference list writes back into; set just before each one
	 * is opened.
	 */
	EditText referenceField;
	/**
	 * Keyword labels and their checked states for the open multi-select dialog, in the same order.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	/**
	 * The last multi-select field that was built; DialogButtonClickHandler writes into it.
	 */
	protected EditText _optionText = null;
	TableRow tableRow = null;
	TextView labelField = null;
	EditText textField = null;
	Spinner selectField = null;
	CheckBox checkBox = null;
	/**
	 * Group id of the last row added. When the next row's group differs, a separator row goes in
	 * first.
	 */
	String currentGroupId = null;

	/**
	 * Labels currently ticked in the multi-select dialog, in the order they were ticked; joined
	 * with commas on OK.
	 */
	List<String> _optionsSelected;
	/**
	 * Blocks a second save from the menu while one is running. It is cleared when a required field
	 * fails validation, so the user can try again.
	 */
	boolean isSaveButtonClicked;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("entityTitle"));
		setContentView(R.layout.tablet_list_new);
		// The launching intent supplies the module id and the record's uid. The same uid is
		// matched against both uid and devicerowid below.
		moduleId = getIntent().getStringExtra("moduleid");
		uid = getIntent().getStringExtra("uid");

		// Landscape is forced, and the column widths below are derived from the display width.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Rules are loaded once. A null result turns off the checkbox, spinner and reload rule
		// refreshes.
		conditionalFields = dbUtils.parseFieldConditionsNew(moduleId);

		fieldIndexMap = new HashMap<String, Object>();

		String html_viewedit = "";
		// When an HTML view name is set, the form is an HTML component loaded from the app's files
		// directory with a MeHTMLInterface bridge, and the native table is not built.
		if (html_viewedit.length() > 0) {
			isHTMLcontent = true;
			HashMap<String, String> dataHtml = dbUtils.getHtmlComponenets(
					moduleId, html_viewedit);

			String htmlpath = dataHtml.get("subfolder") + "/"
					+ dataHtml.get("file_name");
			WebView webViewHtml = (WebView) findViewById(R.id.webViewHtml);
			webViewHtml.getSettings().setJavaScriptEnabled(true);
			webViewHtml.setWebChromeClient(new WebChromeClient());
			webViewHtml.addJavascriptInterface(new MeHTMLInterface(this,
					webViewHtml), "meandroid");
			webViewHtml.loadUrl("file://" + this.getFilesDir()
					+ "/HtmlComponents/" + htmlpath);

		} else {
			isHTMLcontent = false;
			tableLayout = (TableLayout) findViewById(R.id.myTableLayoutTablet);
			tableLayout.setVisibility(View.VISIBLE);

			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// Label and data columns get 40% and 60% of the width, then each is cut to 60% of
			// that. For example, 1280 px gives 512 → 307 for the label and 768 → 460 for the data.
			width_Label = (int) (size.x * 0.4);
			width_Data = (int) (size.x * 0.6);

			width_Label = (int) (width_Label * 0.6);
			width_Data = (int) (width_Data * 0.6);

			findViewById(R.id.webViewHtml).setVisibility(View.GONE);

			Me.appLog("Editing Record with moduleid: " + moduleId + ", uid: " + uid);
			// Field definitions come with their group id so that addNewRow can insert separators
			// between groups.
			String query = "select a.*,b.group_id  from cad_fieldgroups b join cad_formfields a on b.field_id = a.field_id where b.module_id = ?";
			String[] values = { moduleId };
			entityDetails = dbUtils.getValues(query, values);

			String value_query = "select * from medata_" + moduleId + " where uid = ? or devicerowid = ?";
			String[] values1 = { uid, uid };

			entityValues = dbUtils.getValues(value_query, values1);
			// With no stored row for this uid there is nothing to edit, so the activity closes
			// before building the form.
			if (entityValues.size() <= 0) {
				finish();
				return;
			}
			defaultValues = entityValues.get(0);

			// Builds all rows, then marks the app as editing a record.
			reload();
			((MobileEdgeApp) getApplicationContext()).setEditingRecord(true);
		}
		try {
			// A second WebView hosts the module's save scripts; it is set up whichever form branch
			// ran above.
			webView = (WebView) findViewById(R.id.webView1);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				@Deprecated
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					Me.appLog("onConsoleMessage: " + message);
					String jsonStr = "[{\"message\":" + toJsStringLiteral(Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN) + " - " + message) + "}]";
					webView.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" + jsonStr + ");");
					super.onConsoleMessage(message, lineNumber, sourceID);
				}
			});

			// Scripts call retValue, retAlertValue and retCreateNew through the name "meandroid".
			webView.addJavascriptInterface(new MyJS(), "meandroid");

			onSaveScript = dbUtils.getJavascript(moduleId, "onSave");
			if (!onSaveScript.equals("")) {
				// The base URL points at the JSLibrary folder, so relative script references in
				// the onSave page resolve there.
				webView.loadDataWithBaseURL("file://" + this.getFilesDir().getAbsolutePath() + "/JSLibrary/", onSaveScript, "text/html", "UTF-8", null);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Me.appLog("onReceivedError: " + description);
						String jsonStr = "[{\"message\":" + toJsStringLiteral(Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN) + " - " + description) + "}]";
						webView.loadUrl("javascript:onErrorInvoke(" + jsonStr + ");");
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Rebuilds the whole form from entityDetails, then replays the conditional rules for each
	 * checkbox (type 15). This makes rows that a stored checkbox value hides or requires match
	 * that value from the start. A stored "true" or "1" counts as checked.
	 */
	private void reload() {
		tableLayout.removeAllViews();
		int rowCount = entityDetails.size();

		for (int i = 0; i < rowCount; i++) {
			HashMap<String, String> details = entityDetails.get(i);
			addNewRow(i, details, false, hashDefaults);
		}

		if (conditionalFields != null) {
			for (int i = 0; i < rowCount; i++) {
				HashMap<String, String> details = entityDetails.get(i);
				final int field_type = Integer.parseInt(details.get("field_type"));
				final String xml_tag = details.get("xml_tag").trim();
				String default_value = defaultValues.get(xml_tag);
				if (field_type == 15) {
					String status = "false";
					if (default_value.equalsIgnoreCase("true") || default_value.equalsIgnoreCase("1")) {
						status = "true";
					}
					conditionalFieldRefresh(xml_tag, status);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void addNewRow(int index, HashMap<String, String> details, final boolean isConditional, final HashMap<String, String> hashDefaults) {
		String field_label = details.get("field_label");
		String field_name = details.get("xml_tag");
		String field_value = defaultValues.get(field_name);
		String field_options = details.get("other");
		final String xml_tag = details.get("xml_tag").trim();
		final String field_id = details.get("field_id");
		final String group_id = details.get("group_id");
		boolean isHiddenField;
		// The "other" string is a positional flag set and needs at least five characters. Char 0
		// '1' marks the label required, char 1 '2' makes the field a hide candidate, char 2 '5'
		// makes it mandatory, and char 4 '1' makes it read-only. So "12501" sets all four.
		if ("2".equals(field_options.substring(1, 2))) {
			isHiddenField = true;
		} else {
			isHiddenField = false;
		}

		if (isHiddenField) {
			// A hide flag is only a candidate: the database helper decides, using the record's
			// current values, whether the field really hides on edit.
			isHiddenField = dbUtils.isHideOnCondition("IsEdit", field_id, defaultValues);
		}

		boolean isReadOnlyField;
		if ("1".equals(field_options.substring(4, 5))) {
			isReadOnlyField = true;
		} else {
			isReadOnlyField = false;
		}

		final String isMandaratoryField;
		if ("5".equals(field_options.substring(2, 3))) {
			isMandaratoryField = "1";
		} else {
			isMandaratoryField = "0";
		}

		final int field_type = Integer.parseInt(details.get("field_type").toString());
		final int field_length = Integer.parseInt(details.get("field_length").toString());
		int attribute = 0;
		// An empty attributes value leaves attribute at 0, which selects no special keyboard.
		if (!"".equals(details.get("attributes"))) {
			attribute = Integer.parseInt(details.get("attributes").toString());
		}

		// Recorded so that changeVisibilityForThisField can rebuild this row after a rule removes
		// it.
		fieldIndexMap.put(field_id, index);

		tableRow = new TableRow(this);
		tableRow.setPadding(0, 0, 0, 15);
		tableRow.setId(index);
		tableRow.setTag(field_id);

		tableRow.setGravity(0x77);

		labelField = new TextView(this);
		if (field_options.startsWith("1")) {
			labelField.setTextColor(Color.RED);
			labelField.setTag("Required");

		} else {
			labelField.setTag("");
		}

		if (isReadOnlyField) {
			labelField.setTextColor(Color.LTGRAY);
		}
		// The label's id carries the field type; saving and clearing read the type from here
		// rather than from the widget.
		labelField.setId(field_type);
		labelField.setText(field_label);
		labelField.setWidth(width_Label);

		labelField.setTextSize(18);
		tableRow.addView(labelField);

		if (field_type == 1) { // plain text
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText(field_value);
			textField.setWidth(0);
			// For plain text, field_length doubles as the maximum number of characters.
			textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(field_length) });
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			// Attributes 1, 2 and 4 select the number, phone and URI keyboards; any other value
			// keeps the default.
			if (attribute == 1) {
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (attribute == 2) {
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (attribute == 4) {
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			tableRow.addView(textField);

		} else if (field_type == 2) { // numeric input
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setText(field_value);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			tableRow.addView(textField);

		} else if (field_type == 4) { // lookup reference

			// For a lookup, field_length is the referenced module id and the stored value is the
			// referenced record's uid. The box shows that record's heading instead of the uid.
			String disValue = "";
			if ((field_value != null) && (field_value.length() > 0)) {
				disValue = dbUtils.getEntityHeading(Integer.toString(field_length), field_value);
			}

			textField = new EditText(this);
			textField.setTag(R.string.reffieldid, field_id);
			// The plain tag holds the referenced module id: onClick reads it as refId, and save
			// sends it as moduleid. temptag holds the uid, which is what gets saved.
			textField.setTag(field_length);
			textField.setTag(R.string.temptag, field_value);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setId(field_type);
			textField.setText(disValue);
			textField.setWidth(width_Data);

			textField.setTag(R.string.xmltag, xml_tag);
			// TYPE_NULL and no touch focus keep the keyboard away, so a tap only reaches the click
			// listener.
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			textField.setOnClickListener(this);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			tableRow.addView(textField);

		} else if (field_type == 12) { // parent reference stored as "uid|moduleid"
			String disValue = field_value;

			// Stored as "uid|moduleid". For example, "A17|5" shows the heading of record A17 in
			// module 5. A value without "|" is shown as it is.
			String[] id = disValue.split(Pattern.quote("|"));
			if (id.length > 1) {
				disValue = dbUtils.getEntityHeading(id[1], id[0]);
			}

			textField = new EditText(this);
			// Here the plain tag is field_length, the implicit-reference id that onClick queries
			// cad_implicit_ids with.
			textField.setTag(field_length);
			textField.setTag(R.string.temptag, field_value);

			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setId(field_type);
			textField.setText(disValue);
			textField.setWidth(width_Data);

			textField.setHint(field_label);

			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			textField.setOnClickListener(this);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			tableRow.addView(textField);

		} else if (field_type == 3) { // date
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}

			// Stored as epoch milliseconds. The tag keeps the raw millis for saving while the text
			// shows "MMM dd, yyyy"; an empty value leaves both empty.
			if ((field_value != null) && (field_value.trim().length() > 0)) {
				long longt = Long.parseLong(field_value);
				String time = (String) android.text.format.DateFormat.format("MMM dd, yyyy", longt);
				textField.setText(time);
				textField.setTag(longt);
			} else {
				textField.setText("");
				textField.setTag("");
			}

			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					// Dialog id 0 is the date picker in onCreateDialog.
					showDialog(0);
				}
			});
			tableRow.addView(textField);

		} else if (field_type == 8) { // time
			textField = new EditText(this);
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			if ((field_value != null) && (field_value.trim().length() > 0)) {
				long longt = Long.parseLong(field_value);
				String time = (String) android.text.format.DateFormat.format("hh:mm:ss", longt);
				textField.setText(time);
				textField.setTag(longt);
			} else {
				textField.setText("");
				textField.setTag("");
			}

			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					// Dialog id 2 is the time picker in onCreateDialog, which starts from this
					// field's tag.
					showDialog(2);
				}
			});
			tableRow.addView(textField);

		} else if (field_type == 10) { // date and time
			textField = new EditText(this);
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setWidth(width_Data);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			textField.setTag(R.string.temptag, field_label);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);

			if ((field_value != null) && (field_value.trim().length() > 0)) {
				long longt = Long.parseLong(field_value);
				// The tag again holds the raw millis that save sends; the text is only for
				// display.
				String time = (String) android.text.format.DateFormat.format("MMM dd, yyyy hh:mm a", longt);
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
					// Date and time are picked in a MeApp dialog that writes into the field
					// directly.
					Me.showDateTimeDialog(edit, referenceField);
				}
			});
			tableRow.addView(textField);

		} else if (field_type == 15) { // checkbox
			checkBox = new CheckBox(this);
			if (field_value != null) {
				// Only "true" or "1", ignoring case, checks the box; null or any other value
				// leaves it clear.
				if (field_value.equalsIgnoreCase("true") || field_value.equalsIgnoreCase("1")) {
					checkBox.setChecked(true);

				} else {
					checkBox.setChecked(false);
				}
			} else {
				checkBox.setChecked(false);
			}
			if (isReadOnlyField) {
				checkBox.setEnabled(false);
			}

			if (conditionalFields != null) {
				// Each change re-evaluates the rules whose condition text mentions this checkbox's
				// xml tag.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String s = isChecked ? "true" : "false";
						conditionalFieldRefresh(xml_tag, s);
					}

				});
			}
			tableRow.addView(checkBox);

		} else if (field_type == 5) { // single-select keyword list
			selectField = new Spinner(this);

			// The spinner's plain tag is the keyword list id as a string. Save uses it to map a
			// label to its alias, and dependent spinners find their parent by it.
			selectField.setTag(Integer.toString(field_length));
			selectField.setTag(R.string.reffieldid, xml_tag);

			final ArrayList<String> keywords = dbUtils.getKeywordsForNewAndEdit(field_length);

			final String p_element;
			String parent_element = null;

			if (keywords.size() > 0) {
				// A first keyword of the form "KWHASPARENT<id>" marks a dependent list. The text
				// after the 11-character marker names the parent keyword list, the list is
				// emptied, and this field is registered under the parent's xml tag so it is
				// cleared when the parent changes.
				if (keywords.get(0).startsWith("KWHASPARENT")) {
					String kid = keywords.get(0);
					parent_element = kid.substring(kid.indexOf("KWHASPARENT") + 11, kid.length());

					keywords.clear();
					if (parentFields == null) {
						parentFields = new HashMap<String, String>();
					}
					try {
						String xml_tag_parent = dbUtils.getXmlTagFromKeywordId(parent_element);
						if (parentFields.containsKey(xml_tag_parent)) {
							String oldstr = parentFields.get(xml_tag_parent);
							parentFields.put(xml_tag_parent, field_id + "|" + oldstr);
						} else {
							parentFields.put(xml_tag_parent, field_id);
						}
					} catch (Exception e) {
					}
				}
			}
			p_element = parent_element;
			// Position 0 holds the nil label, which save treats as no selection.
			keywords.add(0, Me.getMessage("nil", R.string.nil));

			// The stored value is appended so it can be shown. For a dependent list, the list is
			// just nil plus this value until the first touch refills it.
			if (field_value != null) {
				keywords.add(field_value);
			}
			final String f_length = Integer.toString(field_length);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, keywords);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectField.setAdapter(adapter);
			selectField.setSelection(keywords.indexOf(field_value));
			if (isReadOnlyField) {
				selectField.setEnabled(false);
			}

			selectField.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (p_element != null) {
							// On each press, a dependent list is refilled from the parent's
							// current selection before the dropdown opens. If the parent spinner
							// is not found, the old list stays.
							ArrayList<String> keywordsNew = getKeywordsConditional(f_length, p_element);
							if (keywordsNew != null) {
								keywords.clear();
								keywords.add(0, Me.getMessage("nil", R.string.nil));
								keywords.addAll(keywordsNew);
								adapter.notifyDataSetChanged();
							}
						}
						// Clearing focus means no text field keeps the keyboard while the dropdown
						// is open.
						if (getCurrentFocus() != null)
							getCurrentFocus().clearFocus();
					}
					// Returning false lets the spinner handle the touch as usual, so the dropdown
					// still opens.
					return false;
				}
			});

			selectField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				// The first selection callback does not move focus; later ones pull focus onto the
				// spinner.
				boolean dontFireListener = true;

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					Spinner spinner = (Spinner) parentView;
					if (!dontFireListener) {
						spinner.setFocusableInTouchMode(true);
						spinner.requestFocus();
						spinner.setFocusableInTouchMode(false);
					}
					dontFireListener = false;

					if (conditionalFields != null) {
						String selectedStr = (String) keywords.get(position);
						// The rules are given the keyword alias, not the label, so conditions must
						// compare against aliases.
						String aliasname = dbUtils.getAliasNameFromKeywordId(spinner.getTag().toString(), selectedStr);
						conditionalFieldRefresh(xml_tag, aliasname);
					}
					// Dependent fields registered under this spinner's xml tag are cleared on each
					// selection. For example, "7|3" clears the rows of fields 7 and 3.
					HashMap<String, String> parentFields = TabRecordEdit.this.parentFields;
					try {
						if (parentFields != null) {
							String _xmltag = (String) spinner.getTag(R.string.reffieldid);
							String _field_id = TabRecordEdit.this.parentFields.get(_xmltag);
							if (_field_id != null) {
								if (_field_id.contains("|")) {
									String[] flds = _field_id.split(Pattern.quote("|"));
									for (int i = 0; i < flds.length; i++) {
										clearTableRow(flds[i]);
									}
								} else {
									clearTableRow(_field_id);
								}
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});

			tableRow.addView(selectField);
			// The width is set through layout params because they exist only once the spinner is
			// inside the row.
			selectField.getLayoutParams().width = width_Data;

		} else if (field_type == 6) { // owner, read-only
			textField = new EditText(this);
			// The owner row shows the current owner from the database and cannot be edited. Its id
			// of index+300 sends it down the generic text path at save.
			textField.setId(index + 300);

			textField.setText(dbUtils.getOwner());
			textField.setEnabled(false);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setWidth(width_Data);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			tableRow.addView(textField);

		} else if (field_type == 13) { // attachment
			textField = new EditText(this);
			textField.setText(field_value);
			// The tag holds the stored value (the file path) until a new file is picked.
			textField.setTag(field_value);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			textField.setWidth(width_Data);

			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			if (isReadOnlyField) {
				textField.setEnabled(false);
			}

			textField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referenceField = (EditText) v;
					getAttachment();
				}
			});
			tableRow.addView(textField);

		} else if (field_type == 9) { // multi-select keyword list
			// The stored value is the comma-joined list of labels; the tag holds the keyword list
			// id.
			_optionText = new EditText(this);
			_optionText.setId(field_type);
			_optionText.setText(field_value);
			_optionText.setHint(field_label);
			_optionText.setInputType(InputType.TYPE_NULL);
			_optionText.setWidth(width_Data);
			_optionText.setFocusableInTouchMode(false);
			_optionText.setTag(R.string.field_mandatory, isMandaratoryField);
			_optionText.setTag(field_length);
			_optionText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText etext = (EditText) v;
					// Keywords are read fresh on each tap, and ticks are restored by matching the
					// field's comma-separated text. For example, "Red,Blue" ticks those two
					// options.
					int flen = Integer.parseInt(etext.getTag().toString());
					ArrayList<String> keywords = dbUtils.getKeywords(flen);

					_options = keywords.toArray(new CharSequence[keywords.size()]);
					_selections = new boolean[_options.length];

					_optionsSelected = new ArrayList<String>();

					String selText = etext.getText().toString();
					String[] selArray = selText.split(Pattern.quote(","));
					for (int j = 0; j < selArray.length; j++) {
						if (selArray[j].length() > 0) {
							_optionsSelected.add(selArray[j]);
						}
					}

					for (int i = 0; i < _options.length; i++) {
						_selections[i] = _optionsSelected.contains(_options[i]);
					}

					referenceField = etext;

					String title = etext.getHint().toString();
					showMultiSelectDialog(title);
				}
			});
			if (isReadOnlyField) {
				_optionText.setEnabled(false);
			}
			tableRow.addView(_optionText);

		} else if ((field_type == 7) || (field_type == 11) || (field_type == 14)) {
			textField = new EditText(this);
			// Types 7, 11 and 14 are free text with the attribute keyboards. The id index+300
			// sends them down the generic text path at save.
			textField.setId(index + 300);
			textField.setText(field_value);
			textField.setWidth(width_Data);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);

			if (isReadOnlyField) {
				textField.setEnabled(false);
			}
			if (attribute == 1) {
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (attribute == 2) {
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (attribute == 4) {
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			tableRow.addView(textField);

		} else if (field_type == 16) { // read-only, value passed through unchanged
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText(field_value);
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			textField.setEnabled(false);
			textField.setTag(R.string.field_mandatory, isMandaratoryField);
			tableRow.addView(textField);
		}
		// Hidden rows stay in the table as GONE, so they are still collected and validated at
		// save.
		if (isHiddenField) {
			tableRow.setVisibility(View.GONE);
		}

		// Separator rows are 50 px high and go only between rows of different groups, never before
		// the first row.
		if ((currentGroupId != null) && (!currentGroupId.equals(group_id))) {
			tableLayout.addView(getSeperatorTableRow(), new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 50));
		}
		tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		currentGroupId = group_id;
	}

	/**
	 * Shows _options with _selections as the starting ticks. Each tick updates _optionsSelected
	 * through multiSelectDialogListener, and OK writes the result into referenceField.
	 */
	private void showMultiSelectDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMultiChoiceItems(_options, _selections, multiSelectDialogListener);
		builder.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setMultiSelectValues();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	DialogInterface.OnMultiChoiceClickListener multiSelectDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
		// Adds or removes the option's label, so the saved text follows the order in which options
		// were ticked.
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (isChecked) {
				_optionsSelected.add(_options[which].toString());
			} else {
				_optionsSelected.remove(_options[which].toString());
			}
		}
	};

	/**
	 * Joins the ticked labels with commas and drops the last comma: ["Red","Blue"] gives
	 * "Red,Blue", and an empty list gives "".
	 */
	private void setMultiSelectValues() {
		String selText = "";
		for (int i = 0; i < _optionsSelected.size(); i++) {
			selText += _optionsSelected.get(i) + ",";
		}
		if (selText.length() > 0) {
			selText = selText.substring(0, selText.length() - 1);
		}
		referenceField.setText(selText);
	}

	/**
	 * Finds the spinner whose plain tag equals parent_element and loads this list's keywords
	 * filtered by the parent's selection. The filter is "parent|alias", or null when the parent
	 * shows the nil label. Returns null when no such spinner is in the table.
	 */
	private ArrayList<String> getKeywordsConditional(String field_length, String parent_element) {
		ArrayList<String> keywordsNew = null;
		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			TableRow view1 = (TableRow) tableLayout.getChildAt(i);
			View cell = view1.getChildAt(1);
			@SuppressWarnings("rawtypes")
			Class c = cell.getClass();
			if (c == Spinner.class) {
				Spinner mspinner = (Spinner) cell;
				if (parent_element.equals(mspinner.getTag())) {
					String key_value = (String) mspinner.getSelectedItem();
					if (key_value.equals(Me.getMessage("nil", R.string.nil))) {
						key_value = null;
					} else {
						key_value = dbUtils.getAliasNameFromKeywordId(parent_element, key_value);
						key_value = parent_element + "|" + key_value;
					}
					keywordsNew = dbUtils.getKeywordsWithCondition(field_length, key_value);
				}
			}
		}
		return keywordsNew;
	}

	/**
	 * A grey, text-less row spanning both columns. Its "seperator" tag lets the save loop skip it.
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

	/**
	 * Starts the attachment picker, then polls every 200 ms (the first check after 100 ms) until
	 * the helper reports completion. When the app holds non-empty base64 data, the field shows the
	 * CUSTTXT06 name and its tag takes the file path. Polling then stops, even when the data is
	 * empty.
	 */
	private void getAttachment() {
		HashMap<String, String> dataSet = new HashMap<String, String>();
		dataSet.put("moduleid", moduleId);
		dataSet.put("moduletype", "13");
		dataSet.put("parentId", "");
		dataSet.put("parentUID", "");
		dataSet.put("menuname", "");
		dataSet.put("filepath", Environment.getExternalStorageDirectory().toString());

		final MeAttachmentUtils utils = new MeAttachmentUtils();
		utils.getAttachment(this, false, dataSet);

		final Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				if (utils.isCompleted()) {
					String sub_base64 = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getAttachmentBase64();
					if (!"".equals(sub_base64)) {
						defaultValues = utils.getDefaultValueHash();
						if (defaultValues.get("CUSTTXT06") != null) {
							referenceField.setText(defaultValues.get("CUSTTXT06"));
							referenceField.setTag(defaultValues.get("filepath"));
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
	 * Re-evaluates every rule whose condition text contains xml_tag, using the changed field's new
	 * value. A true rule of type "1" removes the target row and of type "2" makes it required; a
	 * false rule shows the row or makes it optional.
	 */
	private void conditionalFieldRefresh(String xml_tag, String selectedStr) {
		for (int c = 0; c < conditionalFields.size(); c++) {
			HashMap<String, String> mapConditions = conditionalFields.get(c);
			String condition = mapConditions.get("condtion");
			String fieldid = mapConditions.get("fieldid");
			String type = mapConditions.get("type");

			if (condition.contains(xml_tag)) {
				boolean statusAND = false;
				boolean statusOR = false;

				// " OR " splits the condition into groups, and the first true group ends the
				// search. Inside a group, " AND " terms are checked in order and stop at the first
				// false one. For example, "CB1 == true OR CB2 == true" with CB1 set to "true" is
				// true at the first group.
				if (condition.contains(" OR ")) {
					String[] condition_OR_Array = condition.split(Pattern.quote(" OR "));
					for (int i = 0; i < condition_OR_Array.length; i++) {
						String conditionOR = condition_OR_Array[i];
						if (conditionOR.contains(" AND ")) {
							String[] condition_AND_Array = conditionOR.split(Pattern.quote(" AND "));
							for (int j = 0; j < condition_AND_Array.length; j++) {
								String conditionAND = condition_AND_Array[j];
								statusAND = getStatusOfEquation(conditionAND, xml_tag, selectedStr);
								if (!statusAND) {
									break;
								}
							}
						} else {
							statusOR = getStatusOfEquation(conditionOR, xml_tag, selectedStr);
						}
						if (statusAND || statusOR) {
							break;
						}
					}
				} else if (condition.contains(" AND ")) {
					String[] condition_AND_Array = condition.split(Pattern.quote(" AND "));
					for (int j = 0; j < condition_AND_Array.length; j++) {
						String conditionAND = condition_AND_Array[j];

						statusAND = getStatusOfEquation(conditionAND, xml_tag, selectedStr);
						if (!statusAND) {
							break;
						}
					}
				} else {
					statusOR = getStatusOfEquation(condition, xml_tag, selectedStr);
				}

				if (statusAND || statusOR) {
					if ("1".equals(type)) {
						changeVisibilityForThisField(fieldid, false);
					} else if ("2".equals(type)) {
						changeRequiredStateForThisField(fieldid, true);
					}
				} else {
					if ("1".equals(type)) {
						changeVisibilityForThisField(fieldid, true);
					} else if ("2".equals(type)) {
						changeRequiredStateForThisField(fieldid, false);
					}
				}

			}
		}
	}

	/**
	 * Evaluates one "tag == value" or "tag != value" term against the changed field only, so a
	 * term that names another tag is false. For example, "STATUS != Closed" with xmltag STATUS and
	 * value "Open" is true. A term with neither operator is false, and a term with no right side
	 * compares against "".
	 */
	private boolean getStatusOfEquation(String equation, String xmltag, String value) {
		boolean status = false;
		if (equation.contains("==")) {
			String[] conditionEQUAL = equation.split(Pattern.quote("=="));
			String tag = "";
			String val = "";
			try {
				tag = conditionEQUAL[0].trim();
				val = conditionEQUAL[1].trim();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (tag.equals(xmltag) && val.equals(value)) {
				status = true;
			} else {
				status = false;
			}
		} else if (equation.contains("!=")) {
			String[] conditionNOTEQUAL = equation.split(Pattern.quote("!="));
			String tag = "";
			String val = "";
			try {
				tag = conditionNOTEQUAL[0].trim();
				val = conditionNOTEQUAL[1].trim();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (tag.equals(xmltag) && !val.equals(value)) {
				status = true;
			} else {
				status = false;
			}
		}
		return status;
	}

	/**
	 * Hiding removes the row from the table. Showing makes an existing row visible again, or
	 * rebuilds a removed row from its definition and appends it after the current last row.
	 * fieldIndexMap must already hold the field id.
	 */
	private void changeVisibilityForThisField(String fieldid, boolean toVisible) {
		if (!toVisible) {
			for (int idx = 0; idx < tableLayout.getChildCount(); idx++) {
				TableRow row = (TableRow) tableLayout.getChildAt(idx);
				if (fieldid.equals(row.getTag())) {
					tableLayout.removeView(row);
					break;
				}
			}
		} else {
			int index = (Integer) fieldIndexMap.get(fieldid);
			HashMap<String, String> details = entityDetails.get(index);
			// Skips re-adding when a row with this field id is already in the table, and shows it
			// if its flag hid it.
			View vw = tableLayout.findViewWithTag(details.get("field_id"));
			if (vw == null) {
				addNewRow(index, details, true, null);
			} else {
				vw.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only the label changes, but save reads the "Required" tag, so this switches the empty check
	 * on or off. The first row with the field id is used.
	 */
	private void changeRequiredStateForThisField(String fieldid, boolean toRequired) {
		for (int idx = 0; idx < tableLayout.getChildCount(); idx++) {
			TableRow row = (TableRow) tableLayout.getChildAt(idx);
			if (fieldid.equals(row.getTag())) {
				if (toRequired) {
					((TextView) row.getChildAt(0)).setTextColor(Color.RED);
					((TextView) row.getChildAt(0)).setTag("Required");
				} else {
					((TextView) row.getChildAt(0)).setTextColor(Color.BLACK);
					((TextView) row.getChildAt(0)).setTag("");
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// In demo mode every click is counted, and a click that triggers the demo prompt is
		// dropped.
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return;
			}
		}
		referenceField = (EditText) view;
		// This is the plain tag: the referenced module id for a lookup, or the implicit-reference
		// id for type 12.
		String refId = ((EditText) view).getTag().toString();

		// Type 12 first asks which module to reference, listing every menu module tied to the
		// implicit-reference id. The chosen module's list then opens with request code 1007.
		if (referenceField.getId() == 12) {
			String query = "select module_id, menuname from cad_menuitems where module_id in (select module_id from cad_implicit_ids where implicit_id=?)";
			ArrayList<HashMap<String, String>> vec = dbUtils.getValues(query, new String[] { refId });
			ArrayList<String> moduleidList = new ArrayList<String>();
			ArrayList<String> menunameList = new ArrayList<String>();
			for (int i = 0; i < vec.size(); i++) {
				HashMap<String, String> vecRow = vec.get(i);
				moduleidList.add(vecRow.get("module_id"));
				menunameList.add(vecRow.get("menuname"));
			}

			final String[] menuList = new String[menunameList.size()];
			menunameList.toArray(menuList);

			final String[] idList = new String[moduleidList.size()];
			moduleidList.toArray(idList);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Me.getMessage("select_reference_type", R.string.select_reference_type));

			final Context edit = this;
			// No item is preselected (-1); choosing one closes the dialog and opens the list for
			// that module.
			builder.setSingleChoiceItems(menuList, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					Intent intent = new Intent(edit, TabRecordReferenceList.class);
					intent.putExtra("moduleid", idList[item]);
					intent.putExtra("EntityName", menuList[item]);
					intent.putExtra("isImplicitReference", true);
					startActivityForResult(intent, 1007);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} else if (referenceField.getId() == 4) {
			// A lookup opens the list of its referenced module directly, also with request code
			// 1007, which onActivityResult handles.
			Intent intent = new Intent(this, TabRecordReferenceList.class);
			intent.putExtra("moduleid", refId);
			intent.putExtra("EntityName", getIntent().getStringExtra("menuname"));
			intent.putExtra("isImplicitReference", false);
			intent.putExtra("parentid", moduleId);
			intent.putExtra("fieldid", referenceField.getTag(R.string.reffieldid).toString());

			// The current form values go along as extras with the request.
			Bundle bundle = getFormBundlevalues();

			intent.putExtras(bundle);
			startActivityForResult(intent, 1007);

			// This lookup's dependent fields are cleared at once, because startActivityForResult
			// returns before any choice is made.
			if (parentFields != null) {
				try {
					String _xmltag = (String) referenceField.getTag(R.string.xmltag);
					String _field_id = parentFields.get(_xmltag);
					if (_field_id.contains("|")) {
						String[] flds = _field_id.split(Pattern.quote("|"));
						for (int i = 0; i < flds.length; i++) {
							clearTableRow(flds[i]);
						}
					} else {
						clearTableRow(_field_id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects the current value of every row into a Bundle keyed by xml tag, plus "uid". A row
	 * with no value maps to "". Dates and times give their millis tags, lookups their uid, and an
	 * unselected optional spinner gives "".
	 */
	public Bundle getFormBundlevalues() {
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);

		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			int _rowIndex, fieldType;
			TableRow row;
			TextView labelf;
			boolean isRequired;
			try {
				row = (TableRow) tableLayout.getChildAt(i);
				labelf = (TextView) row.getChildAt(0);
				// Separator rows have no label tag, so getTag().toString() throws and the catch
				// skips them.
				if (labelf.getTag().toString().equals("Required")) {
					isRequired = true;
				} else {
					isRequired = false;
				}
				fieldType = labelf.getId();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			_rowIndex = row.getId();

			String _value_to_db = "";

			if (fieldType == 5) {
				Spinner seleSpinner = (Spinner) row.getChildAt(1);
				_value_to_db = (String) seleSpinner.getSelectedItem();

				// Position 0 (nil) or no selection counts as empty only for an optional spinner; a
				// required one keeps the nil label.
				if (((seleSpinner.getSelectedItemPosition() == 0) || (_value_to_db == null)) && (!isRequired)) {
					_value_to_db = "";
				}
			} else if (fieldType == 15) {
				CheckBox checkB = (CheckBox) row.getChildAt(1);
				if (checkB.isChecked()) {
					_value_to_db = "true";
				} else {
					_value_to_db = "false";
				}
			} else {
				EditText text = (EditText) row.getChildAt(1);
				int fieldTypee = text.getId();

				if (fieldTypee == 4) {
					if (text.getTag(R.string.temptag) != null) {
						_value_to_db = "" + text.getTag(R.string.temptag);
					}
				} else if (fieldTypee == 3) {
					if (text.getTag() != null) {
						_value_to_db = text.getTag().toString();
					}
				} else if (fieldTypee == 10) {
					if (text.getTag() != null) {
						_value_to_db = text.getTag().toString();
					}
				} else if (fieldTypee == 8) {
					if (text.getTag() != null) {
						_value_to_db = text.getTag().toString();
					}
				} else {
					_value_to_db = "" + text.getText();
				}
			}

			// Row id, then definition, then xml tag: this works because addNewRow sets the row id
			// to the definition's index.
			HashMap<String, String> details = entityDetails.get(_rowIndex);
			String xmlTag = details.get("xml_tag").toString();
			if (_value_to_db.length() > 0) {
				bundle.putString(xmlTag, _value_to_db);
			} else {
				bundle.putString(xmlTag, "");
			}
		}
		return bundle;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the reference list (1007) are handled; a result without data changes
		// nothing.
		if (data != null) {
			switch (requestCode) {
			case 1007:
				String refernceId = data.getStringExtra("refernceId");
				String referenceName = data.getStringExtra("referenceName");

				// The display name goes into the text, and temptag takes the uid that save sends.
				referenceField.setText(referenceName);
				referenceField.setTag(R.string.temptag, refernceId);
				try {
					@SuppressWarnings("unchecked")
					ArrayList<String> fieldConditionParents = (ArrayList<String>) data.getSerializableExtra("fieldConditionParents");
					if ((fieldConditionParents != null) && (fieldConditionParents.size() > 0)) {
						if (parentFields == null) {
							parentFields = new HashMap<String, String>();
						}
						for (int p = 0; p < fieldConditionParents.size(); p++) {
							String _tag = fieldConditionParents.get(p);
							if (parentFields.containsKey(_tag)) {
								String oldstr = parentFields.get(_tag);
								parentFields.put(_tag, (String) referenceField.getTag(R.string.reffieldid) + "|" + oldstr);
							} else {
								parentFields.put(_tag, (String) referenceField.getTag(R.string.reffieldid));
							}
						}
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save/cancel menu exists only for the native form; the titles of items 0 and 1 are
		// set to the save and cancel texts.
		if (!isHTMLcontent) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.save_menu, menu);
			menu.getItem(0).setTitle(Me.getMessage("save", R.string.Save));
			menu.getItem(1).setTitle(Me.getMessage("cancel", R.string.Cancel));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Demo mode counts menu clicks the same way as onClick does.
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return true;
			}
		}
		switch (item.getItemId()) {
		case R.id.menu_save:
			// The flag stops a second tap from starting another save; updateEntity clears it when
			// validation fails.
			if (!isSaveButtonClicked) {
				isSaveButtonClicked = true;
				updateEntity();
			}
			break;
		case R.id.menu_cancel:
			// Cancel returns RESULT_CANCELED with REFRESH false, so the caller keeps its list as
			// it is.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("REFRESH", false);
			setResult(RESULT_CANCELED, resultIntent);
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Resets the row of one field: a spinner goes back to position 0, a text field is emptied, and
	 * a checkbox is left unchanged. Only the first row with this field id is touched.
	 */
	public void clearTableRow(String field_id) {
		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			int fieldType;
			TableRow row;
			TextView labelf;
			try {
				row = (TableRow) tableLayout.getChildAt(i);
				String _rowid = (String) row.getTag();
				if (_rowid.equals(field_id)) {
					labelf = (TextView) row.getChildAt(0);
					fieldType = labelf.getId();
				} else {
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			if (fieldType == 5) {
				Spinner spn = (Spinner) row.getChildAt(1);
				spn.setSelection(0);
			} else if (fieldType == 15) {
				// checkboxes are left unchanged
			} else {
				try {
					EditText text = (EditText) row.getChildAt(1);
					text.setText("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Saves the edited form. It first collects and validates every row. Then it lets the module's
	 * JavaScript hooks supply defaults, validate, or veto the save through the retval/retflag
	 * handshake. Only when validation passed and the hooks answer "true" does it write the changed
	 * fields locally, queue the Update request (or write a demo alert), and finish with REFRESH
	 * true.
	 */
	public void updateEntity() {
		boolean onPreSave = false;
		// A script containing fieldsOnPreSave or fieldsOnSave (found past position 1) is asked for
		// the list of fields its save hook needs. The reply is read further down.
		if (onSaveScript.indexOf("fieldsOnPreSave") > 1) {
			onPreSave = true;
			webView.loadUrl("javascript:fieldsOnPreSave();");
		} else if (onSaveScript.indexOf("fieldsOnSave") > 1) {
			onPreSave = true;
			webView.loadUrl("javascript:fieldsOnSave();");
		}

		String pin = Me.getUniqueDeviceID();
		String requestId = "CRIDANDR" + Me.getClientRequestId();

		HashMap<String, String> typeEntry = new HashMap<String, String>();
		towriteXml = new ArrayList<HashMap<String, String>>();

		// Header entries come first in the request XML: Type (module id), UID, PIN (device id) and
		// a request id prefixed "CRIDANDR".
		typeEntry.put("xml_tag", "Type");
		typeEntry.put("value", moduleId);
		towriteXml.add(typeEntry);

		HashMap<String, String> uidValueEntry = new HashMap<String, String>();
		uidValueEntry.put("xml_tag", "UID");
		uidValueEntry.put("value", uid);
		towriteXml.add(uidValueEntry);

		HashMap<String, String> pinEntry = new HashMap<String, String>();
		pinEntry.put("xml_tag", "PIN");
		pinEntry.put("value", pin);
		towriteXml.add(pinEntry);

		HashMap<String, String> requestIdEntry = new HashMap<String, String>();
		requestIdEntry.put("xml_tag", "requestId");
		requestIdEntry.put("value", requestId);
		towriteXml.add(requestIdEntry);

		sendTo = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> cval1 = new HashMap<String, String>();
		// Old values are compared with new ones to decide which fields get sent.
		HashMap<String, String> old_values = entityValues.get(0);
		boolean readyToSent = true;
		String _edit_xmltag = "";
		String _edit_fieldvalue = "";
		contentNew = new ContentValues();
		int i;
		for (i = 0; i < tableLayout.getChildCount(); i++) {
			TableRow row = (TableRow) tableLayout.getChildAt(i);

			// Separator rows have no label or data and are skipped.
			if (!"seperator".equals(row.getTag())) {
				int _rowIndex = row.getId();
				TextView labelf = (TextView) row.getChildAt(0);
				boolean isRequired;
				if (labelf.getTag().toString().equals("Required")) {
					isRequired = true;
				} else {
					isRequired = false;
				}
				int fieldType = labelf.getId();
				String _value_to_db;
				String _value_to_server = "";
				int isMandaratory = 0;

				if (fieldType == 5) {
					Spinner seleSpinner = (Spinner) row.getChildAt(1);
					_value_to_db = (String) seleSpinner.getSelectedItem();
					// A required spinner is rejected when its label is blank, it is at position 0,
					// or it shows the nil label. Each case shows an alert, clears
					// isSaveButtonClicked and breaks the loop, which leaves readyToSent false and
					// contentNew partly filled.
					if ((_value_to_db.trim().length() == 0) && isRequired) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
						dlgAlert.setMessage(Me.getMessage("mandatory.field", R.string.please_enter_value) + " " + labelf.getText() + " !");
						dlgAlert.setTitle(getString(R.string.app_name));

						dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
						readyToSent = false;
						isSaveButtonClicked = false;
						break;
					} else if ((seleSpinner.getSelectedItemPosition() == 0) && isRequired) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
						dlgAlert.setMessage(Me.getMessage("mandatory.field", R.string.please_enter_value) + " " + labelf.getText() + " !");
						dlgAlert.setTitle(getString(R.string.app_name));

						dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
						readyToSent = false;
						isSaveButtonClicked = false;
						break;
					} else if (_value_to_db.equals(Me.getMessage("nil", R.string.nil)) && isRequired) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
						dlgAlert.setMessage(Me.getMessage("mandatory.field", R.string.please_enter_value) + " " + labelf.getText() + " !");
						dlgAlert.setTitle(getString(R.string.app_name));

						dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
						readyToSent = false;
						isSaveButtonClicked = false;
						break;
					}

					// The server gets the keyword alias looked up through the spinner's list id,
					// while the local row keeps the label.
					if ((seleSpinner.getSelectedItemPosition() != 0) && (_value_to_db != null)) {
						String keywordid = (String) ((Spinner) row.getChildAt(1)).getTag();
						_value_to_server = dbUtils.getAliasNameFromKeywordId(keywordid, _value_to_db);
					} else {
						if (!isRequired) {
							_value_to_db = "";
						}
					}
				} else if (fieldType == 15) {
					if (((CheckBox) row.getChildAt(1)).isChecked()) {
						_value_to_db = "true";
					} else {
						_value_to_db = "false";
					}
					_value_to_server = _value_to_db;
				} else {

					EditText text = (EditText) row.getChildAt(1);
					int fieldTypee = text.getId();

					// The mandatory flag from the "other" string forces the field into the request
					// even when it is unchanged. It is separate from the red Required label, which
					// drives the empty check below.
					isMandaratory = Integer.parseInt(text.getTag(R.string.field_mandatory).toString());
					_value_to_db = "" + text.getText();

					if ((_value_to_db.trim().length() == 0) && (isRequired)) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
						dlgAlert.setMessage(Me.getMessage("mandatory.field", R.string.please_enter_value) + " " + labelf.getText() + " !");
						dlgAlert.setTitle(getString(R.string.app_name));

						dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
						readyToSent = false;
						isSaveButtonClicked = false;
						break;
					}

					if (fieldTypee == 4) {
						// Lookups send and store the referenced uid from temptag, not the heading
						// shown in the box.
						_value_to_server = "" + text.getTag(R.string.temptag);
						_value_to_db = "" + text.getTag(R.string.temptag);

						HashMap<String, Object> hash = new HashMap<String, Object>();
						hash.put("uid", _value_to_server);
						hash.put("moduleid", text.getTag().toString());
						hash.put("reftype", 4);
						referenceArrayList.add(hash);

					} else if (fieldTypee == 9) {
						// Each ticked label is mapped to its alias, and the aliases are joined
						// with "~~": labels "Red,Blue" with aliases r1 and b2 give "r1~~b2". The
						// local row keeps "Red,Blue".
						String keywordid = text.getTag().toString();
						String strNames = text.getText().toString();
						String aliasNames = "";

						if (strNames.trim().length() > 0) {
							HashMap<String, String> keywordhash = dbUtils.getKeywordHashForMultiKeyword(keywordid);

							String[] namesArr = strNames.split(Pattern.quote(","));
							for (int k = 0; k < namesArr.length; k++) {
								try {
									aliasNames += keywordhash.get(namesArr[k]) + "~~";
								} catch (Exception e) {
								}
							}

							if (aliasNames.length() > 0) {
								aliasNames = aliasNames.substring(0, aliasNames.length() - 2);
							}
						}
						_value_to_server = aliasNames;
						_value_to_db = strNames;
					} else if (fieldTypee == 12) {
						_value_to_server = "" + text.getTag(R.string.temptag);
						_value_to_db = "" + text.getTag(R.string.temptag);

						// Only a "uid|moduleid" value adds a reference entry; both local and
						// server values keep the whole string.
						String[] id = _value_to_server.split(Pattern.quote("|"));
						if (id.length > 1) {
							HashMap<String, Object> hash = new HashMap<String, Object>();
							hash.put("uid", id[0]);
							hash.put("moduleid", id[1]);
							hash.put("reftype", 12);
							referenceArrayList.add(hash);
						}
					} else if (fieldTypee == 3) {
						// Date, date-time and time fields send the millis held in the tag, not the
						// displayed text.
						if (text.getTag() != null) {
							_value_to_db = text.getTag().toString();
							_value_to_server = text.getTag().toString();
						}
					} else if (fieldTypee == 10) {
						if (text.getTag() != null) {
							_value_to_db = text.getTag().toString();
							_value_to_server = text.getTag().toString();
						}
					} else if (fieldTypee == 8) {
						if (text.getTag() != null) {
							_value_to_db = text.getTag().toString();
							_value_to_server = text.getTag().toString();
						}
					} else if (fieldTypee == 13) {
						// The local row stores the file path from the tag, while the server gets
						// the base64 content that the app holds.
						String base64str = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getAttachmentBase64();
						_value_to_db = text.getTag().toString();
						_value_to_server = base64str;
					} else if (fieldTypee == 16) {
						_value_to_server = _value_to_db;
					} else {
						_value_to_server = "" + text.getText();
					}
				}

				HashMap<String, String> details = entityDetails.get(_rowIndex);
				String xmlTag = details.get("xml_tag").toString();
				String attribute = details.get("attributes").toString();

				// Empty values are written as SQL NULL in contentNew.
				if (_value_to_db.length() > 0) {
					contentNew.put(xmlTag, _value_to_db);
				} else {
					contentNew.putNull(xmlTag);
				}

				String old_field_value = old_values.get(xmlTag).toString();
				String updated_field_value = _value_to_db;

				// A field is sent when its stored value differs from the new local value, or when
				// it is mandatory. For example, old "Open", new "Open" and not mandatory means it
				// is not sent.
				if ((!old_field_value.equals(updated_field_value)) || (isMandaratory == 1)) {
					HashMap<String, String> fieldEntry = new HashMap<String, String>();
					fieldEntry.put("xml_tag", xmlTag);
					fieldEntry.put("value", _value_to_server);
					// Attachment entries also carry the file name and type from defaultValues and
					// are marked as CDATA text.
					if (fieldType == 13) {
						fieldEntry.put("FileName", defaultValues.get("CUSTTXT06"));
						fieldEntry.put("FileType", defaultValues.get("CUSTTXT03"));
						fieldEntry.put("texttype", "cdata");
					}
					towriteXml.add(fieldEntry);

					HashMap<String, String> sendEntry = new HashMap<String, String>();
					sendEntry.put("fieldname", xmlTag);
					sendEntry.put("attributes", attribute);
					sendEntry.put("fieldvalue", updated_field_value);
					sendTo.add(sendEntry);
				}
				// Every saved row is listed, changed or not, with "^^" after each item. Tags A and
				// B with values "x" and "" give "A^^B^^" and "x^^^^".
				_edit_xmltag += xmlTag + "^^";
				_edit_fieldvalue += _value_to_db + "^^";
			}
		}

		// Default-value hooks run after collection, so their results can overwrite collected
		// values and change what gets sent.
		if (onSaveScript.indexOf("fieldsOnDefault") > 1) {
			invokeFieldsOnDefault(contentNew);
		}

		String returnresult = "true";
		if (onSaveScript.indexOf("onPreSaveJSON") > 1) {
			// The onPreSaveJSON hook can veto the save: any reply other than "true" stops it.
			returnresult = invokePreSaveJSON("onPreSaveJSON()", contentNew);
		}

		if (readyToSent && onPreSave) {
			try {
				i = 0;
				// Waits until the field-list hook answers through retValue, or until the counter
				// reaches 200000000, whichever comes first.
				while (!retflag) {
					i++;
					if (i == 200000000) {
						retflag = true;
					}
				}

				// The reply is a comma list of field names. Each name is turned into a quoted
				// argument for the save hook, in the same order.
				STokenizer fieldvalues = new STokenizer(retval, ",");
				String sendvalues = "";

				while (fieldvalues.hasMoreTokens()) {
					String jfield = fieldvalues.nextToken();
					if (jfield.indexOf(".") > 0) {
						String childmid = jfield.substring(0, jfield.indexOf("."));
						// "this", "This" or the module's own id refer to the record being saved,
						// so the value comes from contentNew.
						if (childmid.equals("this") || childmid.equals("This") || childmid.equals(moduleId)) {
							jfield = jfield.substring(jfield.indexOf(".") + 1);
							sendvalues += toJsStringLiteral((String) contentNew.get(jfield)) + ",";
						} else {
							jfield = jfield.substring(jfield.indexOf(".") + 1);
							// A field of another module is reached through the reference field
							// that links the two modules, looked up in either direction. The child
							// uid comes from contentNew and its record is loaded.
							String refFieldXml = dbUtils.getRefFieldXml(moduleId, childmid);
							if (refFieldXml.equals("")) {
								refFieldXml = dbUtils.getRefFieldXml(childmid, moduleId);
							}
							String childuid = (String) contentNew.get(refFieldXml);

							HashMap<String, ?> contentNewChild = dbUtils.getModuleDetails(childmid, childuid, false);
							sendvalues = sendvalues + toJsStringLiteral((String) contentNewChild.get(jfield)) + ",";
						}
					} else {
						sendvalues += toJsStringLiteral((String) contentNew.get(jfield)) + ",";
					}
				}
				// Removes the trailing comma. An empty field list makes substring throw, and the
				// catch below absorbs it, leaving returnresult unchanged.
				sendvalues = sendvalues.substring(0, sendvalues.length() - 1);

				// The handshake is reset before the second call, so the first reply is not taken
				// for the second.
				retval = "";
				retflag = false;
				if (onSaveScript.indexOf("onPreSave") > 1) {
					webView.loadUrl("javascript:onPreSave(" + sendvalues + ");");
				} else if (onSaveScript.indexOf("onSave") > 1) {
					webView.loadUrl("javascript:onSave(" + sendvalues + ");");
				}

				i = 0;
				while (!retflag) {
					i++;
					if (i == 200000000) {
						retflag = true;
					}
				}

				// A non-empty reply from onPreSave or onSave decides the save; only the exact
				// string "true" lets it continue.
				if (!retval.equals("")) {
					returnresult = retval;
				}

				retflag = false;
				retval = "";

			} catch (Exception e) {

			}

		}

		if (readyToSent && returnresult.equals("true")) {

			// When no field changed, no local update and no request are written; the screen still
			// closes after a 600 ms pause.
			if (sendTo.size() > 0) {
				// The copy-field settings are cached in the app object after the first database
				// read.
				HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getCopyFieldStore();
				if (copyfieldsStore == null) {
					copyfieldsStore = dbUtils.dataForCopyFieldsStore();
					((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
				}

				long result;
				boolean iscopycontacttoaddrbook = (Boolean) copyfieldsStore.get("iscopycontacttoaddressbook");
				boolean iscopyleadstoaddrbook = (Boolean) copyfieldsStore.get("iscopyleadtoaddressbook");
				// Contacts (module "2") and leads (module "3") take a separate update path when
				// copying to the address book is on; that path also gets the old first and last
				// names.
				if ((("2".equals(moduleId)) && (iscopycontacttoaddrbook)) || (("3".equals(moduleId)) && (iscopyleadstoaddrbook))) {
					String firstname = "";
					String lastname = "";
					if ("2".equals(moduleId)) {
						firstname = (String) old_values.get("CONTFIRSTNAME");
						lastname = (String) old_values.get("CONTLASTNAME");
					} else if ("3".equals(moduleId)) {
						firstname = (String) old_values.get("LEADFIRSTNAME");
						lastname = (String) old_values.get("LEADLASTNAME");
					}
					result = dbUtils.updateEntityValuesForContactAndLeads(moduleId, uid, sendTo, firstname, lastname);
				} else {
					result = dbUtils.updateEntityValues(moduleId, uid, sendTo);
				}
				// Follow-up work happens only when the local update did not return -1.
				if (result != -1) {

					if (!Me.isDemo()) {
						XMLUtils xUtil = new XMLUtils();
						// The request XML holds the header entries plus each sent field's server
						// value.
						String xmldata = xUtil.writeXml("Update", towriteXml);

						Me.appLog("Adding request to QUEUE(Update): " + xmldata);

						String edittags = _edit_xmltag;
						String editval = _edit_fieldvalue;

						// me_edited keeps the full "^^"-joined tag and value lists for this uid.
						ContentValues edcv = new ContentValues();
						edcv.put("uid", uid);
						edcv.put("module_id", moduleId);
						edcv.put("xmltags", edittags);
						edcv.put("xmlvalues", editval);
						ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
						vc.add(edcv);
						dbUtils.insert("me_edited", vc);

						// The queued request is sent later by sendToServerUsingService below.
						ContentValues cv = new ContentValues();
						cv.put("uid", uid);
						cv.put("requestId", requestId);
						cv.put("operation_type", "Update");
						cv.put("module_id", moduleId);
						cv.put("xml_data", xmldata);
						ArrayList<ContentValues> vc1 = new ArrayList<ContentValues>();
						vc1.add(cv);
						dbUtils.insert("me_requestqueue", vc1);

					} else {
						// In demo mode, a success alert row of alert_type 3 is written instead of
						// a request, with a notification if the module asks for one on update.
						ContentValues cval = new ContentValues();
						Time now = new Time();
						now.setToNow();
						String currentTime = Long.toString(now.toMillis(false));
						String title = Me.getMessage("update", R.string.update) + " " + dbUtils.getModuleMenuName(moduleId);
						String details = dbUtils.getEntityHeading(moduleId, uid);
						String statuss = Me.getMessage("success", R.string.Success);
						title = statuss + ", " + title;
						cval.put("uid", uid);
						cval.put("alert_type", 3);
						cval.put("module_id", moduleId);
						cval.put("title", title);
						cval.put("received_date", currentTime);
						cval.put("details", details);
						cval.put("status", statuss);
						cval.put("message", "");
						ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
						vec.add(cval);
						dbUtils.insert("me_alertdata", vec);
						if (dbUtils.isNotificationsNeeded(moduleId, "notifupdate")) {
							CommonInstance.commonthreads.meNotification(title, details, title, moduleId, uid);
						}
					}
					((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, null);
					// The "updatelist" preference flags this module so its list reloads.
					SharedPreferences prefs = MeMain.me.getSharedPreferences("updatelist", 0);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean(moduleId, true);
					prefsEditor.commit();

					dbUtils.updateDeviceUsageTable("records_edited", "1");
				}
			} else {
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The onSaveJSON hook sees contentNew with uid and devicerowid both set to this
			// record's uid.
			if (onSaveScript.indexOf("onSaveJSON") > 1) {
				contentNew.put("uid", uid);
				contentNew.put("devicerowid", uid);
				invokeOnSaveJSON("onSaveJSON()", contentNew);
			}

			if (!Me.isDemo()) {
				// Queued requests are sent on a background thread so that finish() is not held up.
				new Thread() {
					public void run() {
						Me.sendToServerUsingService();
					}
				}.start();
			}
			Intent resultIntent = new Intent();
			resultIntent.putExtra("REFRESH", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// id = 0 ---> for date
		// id = 2 ---> for time
		// id = 1 ---> for MultiSelect

		long ddt = 0;
		if ((referenceField.getTag() != null) && (!"".equals(referenceField.getTag()))) {
			try {
				ddt = Long.parseLong(referenceField.getTag().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Time t = new Time();
			t.setToNow();
			ddt = t.toMillis(true);
		}

		Dialog dialog = null;
		switch (id) {
		case 0:
			// start from the field's stored value, or now if it has none
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ddt);
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case 1:
			// Id 1 is a multi-select dialog over _options whose OK button fills _optionText
			// through DialogButtonClickHandler.
			dialog = new AlertDialog.Builder(this).setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler()).setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogButtonClickHandler()).create();
			break;
		case 2:
			final Calendar t = Calendar.getInstance();
			t.setTimeInMillis(ddt);
			int mHour = t.get(Calendar.HOUR_OF_DAY);
			int mMinute = t.get(Calendar.MINUTE);

			// false selects the 12-hour clock layout.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
			break;
		}
		return dialog;
	}

	/**
	 * Time.set(day, month, year) gives local midnight of the picked day; the month is zero-based,
	 * as DatePicker delivers it. The millis go into the tag for saving and the text shows "MMM dd,
	 * yyyy".
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Time t = new Time();
			t.set(dayOfMonth, monthOfYear, year);
			long longt = t.toMillis(true);
			String time = (String) android.text.format.DateFormat.format("MMM dd, yyyy", longt);
			referenceField.setText(time);
			referenceField.setTag(longt);
		}
	};
	/**
	 * The text is 12-hour style: 14:30 shows as "2:30 PM" and 9:45 as "9:45 AM".
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The tag is what save stores: today at the picked time, in ms.
			Calendar picked = Calendar.getInstance();
			picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
			picked.set(Calendar.MINUTE, minute);
			referenceField.setTag(picked.getTimeInMillis());
			if (hourOfDay > 12) {
				referenceField.setText((hourOfDay - 12) + ":" + minute + " PM");
			} else {
				referenceField.setText(hourOfDay + ":" + minute + " AM");
			}
		}
	};

	/**
	 * Does nothing when an item is ticked; the OK handler reads _selections.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {

		@Override
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
		}
	}

	/**
	 * OK empties _optionText and refills it from the ticked options.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				_optionText.setText("");
				setSelectedKeywords();
				break;
			}
		}
	}

	/**
	 * Joins the ticked options with ", ". For options [A,B,C] with ticks [true,false,true], the
	 * text becomes "A", then "A, C".
	 */
	protected void setSelectedKeywords() {
		for (int i = 0; i < _options.length; i++) {
			String str = _optionText.getText().toString();
			if (str.length() > 0) {
				str += ", ";
			}
			if (_selections[i]) {
				_optionText.setText(str + _options[i]);
			}
		}
	}

	/**
	 * Marks each option that appears in a ", "-separated value, e.g. "A, C" over [A,B,C] gives
	 * [true,false,true].
	 */
	protected boolean[] selectedKeywords(CharSequence[] _options, String field_value) {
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

	/**
	 * Runs a save hook and acts on its JSON array of actions. A "select" action queries the data
	 * it names and calls the named function with the result, recursively. An "update" action
	 * writes the given fields to the named record through JSONUtils. Any exception ends processing
	 * and is logged.
	 */
	private void invokeOnSaveJSON(String methodname, ContentValues contentNew) {
		try {
			retflag = false;
			retval = "";

			webView.loadUrl("javascript:" + methodname + ";");
			int i = 0;

			while (!retflag) {
				i++;
				if (i == 200000000) {
					retflag = true;
				}
			}

			JSONArray mainArray = new JSONArray(retval);

			for (int j = 0; j < mainArray.length(); j++) {
				JSONObject arrayElement_0 = mainArray.getJSONObject(j);
				String action = arrayElement_0.getString("action");

				if (action.equals("select")) {

					String invoke = arrayElement_0.getString("invoke");
					if ((invoke != null) && (!invoke.equals(""))) {
						String Jsonstring = getSelectReturnString(arrayElement_0);
						invokeOnSaveJSON(invoke + "(" + Jsonstring + ")", contentNew);
					}
				} else if (action.equals("update")) {

					String module = arrayElement_0.getString("module");
					String uid = arrayElement_0.getString("uid");
					// Single quotes are stripped from the uid before it is used.
					uid = uid.replaceAll("'", "");
					String upsync = arrayElement_0.getString("upsync");
					JSONArray FieldsArray = arrayElement_0.getJSONArray("fields");

					// For the module being edited, the mandatory fields' current values are
					// appended to the update so that it carries them too.
					if (moduleId.equals(module)) {
						ArrayList<String> mandFields = dbUtils.getMantadatoryFields(moduleId);
						if (mandFields != null) {
							String xml_tag, val;

							int m = 0;
							try {
								for (m = 0; m < mandFields.size(); m++) {
									xml_tag = (String) mandFields.get(m);
									val = contentNew.getAsString(xml_tag);

									JSONObject mandObj = new JSONObject();
									mandObj.put("value", val);
									mandObj.put("field", xml_tag);
									FieldsArray.put(mandObj);
								}
							} catch (Exception e) {
							}
						}
					}
					if (uid.contains(Pattern.quote("'"))) {
						uid.replaceAll(Pattern.quote("'"), "");
					}
					JSONUtils jsUtils = new JSONUtils();
					jsUtils.updateRecord(module, uid, upsync, FieldsArray);
				}
			}
		} catch (Exception e) {

			Me.appLog("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public class MyJS {
		@JavascriptInterface
		public void retValue(String string) {
			// retval must be written before retflag, because the waiting loop reads retval as soon
			// as it sees the flag.
			retval = string;
			retflag = true;
		}

		@JavascriptInterface
		public void retAlertValue(final String string) {
			// Bridge calls arrive off the UI thread, so the alert is built on the UI thread.
			runOnUiThread(new Runnable() {
			public void run() {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(TabRecordEdit.this);
			// A message starting with "$" is a message key: the text after the "$" is looked up.
			if (string.startsWith("$")) {
				dlgAlert.setMessage(Me.getMessage(string.substring(1)));
			} else {
				dlgAlert.setMessage(string);
			}
			dlgAlert.setTitle(getString(R.string.app_name));
			dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
			}
			});
		}

		@JavascriptInterface
		public void retCreateNew(String module) {
			Intent intent = new Intent(TabRecordEdit.this, TabRecordNew.class);

			intent.putExtra("moduleid", module);
			intent.putExtra("moduletype", dbUtils.getModuleType(module));
			intent.putExtra("base64String", "");
			intent.putExtra("menuname", dbUtils.getModuleMenuName(module));
			startActivityForResult(intent, 1002);
		}
	}

	/**
	 * Runs a pre-save hook and returns its verdict. A "validate" action returns its "result"
	 * string, and a "select" action runs the named function with the query result and returns that
	 * call's verdict. Anything else, or any exception, gives "false".
	 */
	private String invokePreSaveJSON(String methodname, ContentValues contentNew) {
		String returnresult = "false";
		try {
			retflag = false;
			retval = "";
			webView.loadUrl("javascript:" + methodname + ";");
			int i = 0;
			while (!retflag) {
				i++;
				if (i == 200000000) {
					retflag = true;
				}
			}

			JSONArray mainArray = new JSONArray(retval);
			JSONObject arrayElement_0 = mainArray.getJSONObject(0);

			String action = arrayElement_0.getString("action");
			if (action.equals("select")) {
				String invoke = arrayElement_0.getString("invoke");
				if ((invoke != null) && (!invoke.equals(""))) {
					String Jsonstring = getSelectReturnString(arrayElement_0);
					returnresult = invokePreSaveJSON(invoke + "(" + Jsonstring + ")", contentNew);
				}
			} else if (action.equals("validate")) {
				returnresult = new JSONArray(retval).getJSONObject(0).getString("result");
			}
		} catch (Exception e) {
		}

		return returnresult;
	}

	/**
	 * Asks the script which fields get defaults and calls getDefaultValueOf<Field> for each. The
	 * replies go into contentNew and, through updateDataStore, into the request and the local
	 * update.
	 */
	private void invokeFieldsOnDefault(ContentValues contentNew) {
		try {
			retflag = false;
			retval = "";
			webView.loadUrl("javascript:fieldsOnDefault();");

			int i = 0;

			while (!retflag) {
				i++;
				if (i == 200000000) {
					retflag = true;
				}
			}

			if (retval.length() > 0) {
				// The reply is "|"-separated, and each part is "Field" or "Field-arg1,arg2". For
				// example, "A|B-X,Y" calls getDefaultValueOfA() and getDefaultValueOfB(x, y), with
				// x and y being contentNew's X and Y values as quoted literals.
				String[] retv = retval.split(Pattern.quote("|"));
				for (int r = 0; r < retv.length; r++) {
					String splitstr = retv[r];
					if (splitstr.length() > 0) {

						String[] sub = splitstr.split(Pattern.quote("-"));
						String methodcall;
						String arguments = "";

						if (sub.length > 1) {

							String[] argComma = sub[1].split(Pattern.quote(","));
							for (int c = 0; c < argComma.length; c++) {
								String cStr = argComma[c];
								if (cStr.length() > 0) {
									arguments += toJsStringLiteral(contentNew.getAsString(cStr)) + ",";
								}
							}
							arguments = arguments.substring(0, arguments.length() - 1);
							methodcall = "getDefaultValueOf" + sub[0] + "(" + arguments + ");";
						} else {
							methodcall = "getDefaultValueOf" + splitstr + "();";
						}

						retflag = false;
						retval = "";
						webView.loadUrl("javascript:" + methodcall);

						int j = 0;

						while (!retflag) {
							j++;
							if (j == 200000000) {
								retflag = true;
							}
						}

						if (retval != null) {
							// A reply of the form "pid.tag" is read from a parent record. The
							// parent's uid comes from the form field whose field_length equals
							// pid, and the value is that record's tag.
							if (retval.contains(".")) {
								String[] dotAr = retval.split(Pattern.quote("."));
								String pid = dotAr[0];
								String pXmlTag = dotAr[1];
								String cXmlTag = getXmlTagOfParent(pid);
								String pUID = contentNew.getAsString(cXmlTag);

								HashMap<String, ?> contentParent = dbUtils.getModuleDetails(pid, pUID, false);
								String pValue = (String) contentParent.get(pXmlTag);
								contentNew.put(retv[0], pValue);
								updateDataStore(sub[0], pValue);
							} else {
								contentNew.put(retv[0], retval);
								updateDataStore(sub[0], retval);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Me.appLog("Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	private static String toJsStringLiteral(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('\'');
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' ' || ch == '.' || ch == ',' || ch == '_' || ch == '-') {
				sb.append(ch);
			} else {
				String hex = Integer.toHexString(ch);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Returns the xml tag of the first field whose field_length equals the given id, or "" when
	 * none matches.
	 */
	private String getXmlTagOfParent(String field_length) {
		String xml_tag = "";
		int rowCount = entityDetails.size();
		for (int i = 0; i < rowCount; i++) {
			HashMap<String, String> details = entityDetails.get(i);
			String field_len = details.get("field_length").trim();
			if (field_len.equals(field_length)) {
				xml_tag = details.get("xml_tag").trim();
				break;
			}
		}
		return xml_tag;
	}

	/**
	 * Puts a value into both the request entries and the local update list. An existing entry for
	 * the tag is updated in place; otherwise a new one is appended, with attributes "0" in sendTo.
	 */
	private void updateDataStore(String xml_tag, String value) {
		boolean isExistsinXml = false;
		boolean isExistsinSendTo = false;
		int t;
		for (t = 0; t < towriteXml.size(); t++) {
			HashMap<String, String> hmap = towriteXml.get(t);
			if (xml_tag.equals(hmap.get("xml_tag"))) {
				hmap.put("value", value);
				isExistsinXml = true;
				break;
			}
		}
		for (t = 0; t < sendTo.size(); t++) {
			HashMap<String, String> hmap = sendTo.get(t);
			if (xml_tag.equals(hmap.get("fieldname"))) {
				hmap.put("fieldvalue", value);
				isExistsinSendTo = true;
				break;
			}
		}
		if (!isExistsinXml) {
			HashMap<String, String> xmlEntry = new HashMap<String, String>();
			xmlEntry.put("xml_tag", xml_tag);
			xmlEntry.put("value", value);
			towriteXml.add(xmlEntry);
		}

		if (!isExistsinSendTo) {
			HashMap<String, String> sendEntry = new HashMap<String, String>();
			sendEntry.put("fieldname", xml_tag);
			sendEntry.put("attributes", "0");
			sendEntry.put("fieldvalue", value);
			sendTo.add(sendEntry);
		}
	}

	/**
	 * Turns a "select" action into a query. Each parameter gives a map from module to fields plus
	 * "filter" and "isfromscreen" ("" when absent). The query runs against a copy of contentNew,
	 * and the result is formatted for the script. Any exception gives "".
	 */
	private String getSelectReturnString(JSONObject arrayElement_0) {
		String strJsonToHtml;
		String strReturnSelect = "";
		try {
			String invoke = arrayElement_0.getString("invoke");
			JSONArray parameters = arrayElement_0.getJSONArray("parameters");

			ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String, String>>();
			for (int j = 0; j < parameters.length(); j++) {
				JSONObject obj = parameters.getJSONObject(j);
				JSONArray value = obj.getJSONArray("modulefields");
				HashMap<String, String> _hash = new HashMap<String, String>();
				for (int k = 0; k < value.length(); k++) {
					JSONObject objModule = value.getJSONObject(k);
					String module = objModule.getString("module");
					String fields = objModule.getString("fields");
					_hash.put(module, fields);
				}
				String filter = "";
				try {
					filter = obj.getString("filter");
				} catch (Exception e) {
				}
				_hash.put("filter", filter);
				String isfromscreen = "";
				try {
					isfromscreen = obj.getString("isfromscreen");
				} catch (Exception e) {
				}
				_hash.put("isfromscreen", isfromscreen);
				hashModuleDetails.add(_hash);
			}
			HashMap<String, Object> hashNew = new HashMap<String, Object>();
			// Copied into a plain map because the database helper takes a HashMap.
			for (String key : contentNew.keySet()) {
				String myKey = key;
				Object myValue = contentNew.get(key);
				hashNew.put(myKey, myValue);
			}
			ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbUtils.getSelectDataForHtml(hashModuleDetails, hashNew);
			strJsonToHtml = sendSelectDataJsonToHtml(invoke, hashModuleDetails, moduleData);
			strReturnSelect = strJsonToHtml;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strReturnSelect;
	}

	/**
	 * Builds one JSON array per parameter and joins the arrays with commas, giving the argument
	 * list for the invoked function. Each result row is placed under every key of its parameter
	 * map, including filter and isfromscreen.
	 */
	public String sendSelectDataJsonToHtml(String invoke, ArrayList<HashMap<String, String>> hashModuleDetails, ArrayList<ArrayList<HashMap<String, String>>> moduleData) {
		String strJsonToHtml = "";
		for (int i = 0; i < hashModuleDetails.size(); i++) {
			JSONArray jsonArray = new JSONArray();
			HashMap<String, String> moduleDetails = hashModuleDetails.get(i);
			ArrayList<HashMap<String, String>> data = moduleData.get(i);
			for (int jj = 0; jj < data.size(); jj++) {
				HashMap<String, String> hash = data.get(jj);
				JSONObject objJson = new JSONObject();
				JSONObject obj = new JSONObject(hash);
				for (String key : moduleDetails.keySet()) {
					try {
						if (dbUtils.isNumeric(key)) {
							// Numeric keys get a "_" prefix, so module "5" becomes "_5".
							objJson.put("_" + key, obj);
						} else {
							objJson.put(key, obj);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jsonArray.put(objJson);
			}

			strJsonToHtml += jsonArray.toString() + ",";
		}

		// Removes the last comma. With no parameters, substring throws, and getSelectReturnString
		// catches it and returns "".
		String _strJsonToHtml = strJsonToHtml.substring(0, strJsonToHtml.length() - 1);
		return _strJsonToHtml;
	}
}
