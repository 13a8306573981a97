/*
 * Builds and runs the form for creating one new record of a module, then saves it locally and
 * queues it for the server. onCreate reads the intent extras and loads the module's onCreate,
 * onSave and onCancel scripts into three hidden WebViews. It then reads the field definitions and
 * either builds the rows at once through reload, or first lets the onCreate script supply defaults
 * through the MyJS bridge and performScriptmanipulation. Each table row holds a label and one
 * input; the row tag is the field id, and the label's id is the field type while its tag marks
 * required state. conditionalFieldRefresh, getformvalues, getFormBundlevalues, clearTableRow and
 * saveNewEntity all depend on that layout. saveNewEntity validates, runs the save scripts, inserts
 * the record and its relations, writes a request or an alert, and finishes with RESULT_OK.
 */
package com.me.ui.phone;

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
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.me.utils.STokenizer;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that reference (type 4) and implicit reference (type 12) fields
 * can pass this activity as their click handler, which routes them to onClick(View) below.
 */
public class RecordNew extends Activity implements OnClickListener{
	
	//Webview
	private WebView webView, webViewSave, webViewCancel;
	
	//DBHandle
	DBUtils dbUtils = new DBUtils();
	
	/**
	 * Created on demand; the code mostly checks it for null and creates it before it calls
	 * setContext or setWebView and before it invokes a script.
	 */
	JavaScriptAPI javaScriptAPI;
	
	//Key Variables
	Display display;

	//Widgets
	TableLayout tableLayout;
	
	// show buttons in the screen
	Button btnSave, btnCancel;
	
	/**
	 * Module id from the "moduleid" extra; it selects the scripts, the field definitions and the
	 * table the record is written to, and it is the Type element of the request XML.
	 */
	String moduleId = "";
	
	/**
	 * Both may be null when the screen is not opened from a parent record; reference and implicit
	 * reference fields are prefilled only when they are set.
	 */
	String parentId = "", parentUID="";
	
	/**
	 * One map per form field, from the join of cad_fieldgroups and cad_formfields; its keys
	 * include field_id, field_label, field_type, field_length, other, default_value, xml_tag,
	 * attributes and group_id. A field's position in this list is the index stored in
	 * fieldIndexMap.
	 */
	ArrayList<HashMap<String, String>> entityDetails;
	
	/**
	 * Parsed display conditions; each map carries "condtion", "fieldid" and "type", as read by
	 * conditionalFieldRefresh. When it is null, no checkbox or select list change triggers a
	 * refresh.
	 */
	ArrayList<HashMap<String, String>> conditionalFields;
	
	//Column widths
	int width_Label;
	int width_Data;
	/**
	 * Field id to Integer index into entityDetails, filled by addNewRow. The readers use it to
	 * turn a row tag back into the field's xml_tag, and changeVisibilityForThisField uses it to
	 * rebuild a removed row.
	 */
	HashMap<String, Object> fieldIndexMap;
	
	//MeApp instance
	MeApp Me = new MeApp();
	
	/**
	 * Module type string from the intent; it is parsed as an int, and 13 makes onCreate load
	 * attachment data and the "defaultvalues" extra.
	 */
	String moduleType;
	
	int currentFieldid;
	
	/**
	 * The input whose picker, dialog or child activity is open; the date, time, multi-select and
	 * activity-result callbacks write into it, so each launcher sets it first.
	 */
	EditText referenceField;
	/**
	 * Multi-select state shared by the type 9 click handler, showMultiSelectDialog and dialog id
	 * 1; the two arrays are rebuilt on each click and are index-aligned.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	/**
	 * Holds the last type 9 field built by addNewRow; only dialog id 1 and setValues use it.
	 */
	protected EditText _optionText;
	
	/**
	 * Module id string to record uid of the parent's own related records; type 4 fields look up
	 * their referenced module id here to prefill themselves.
	 */
	HashMap<String, String> parentRecords;
	
	/**
	 * xml_tag to default value; an entry here overrides the field's own default_value in
	 * addNewRow. It is filled from the intent for type 13 modules, by getDefaultValueOf replies,
	 * and replaced whole after an attachment is picked.
	 */
	HashMap<String, String> HashMap_defaults;
	
	/**
	 * Cleared at the start of each save; each filled reference or implicit reference adds one map
	 * of uid, moduleid and reftype, which become me_datarelation rows after the insert.
	 */
	ArrayList<HashMap<String, Object>> referenceArrayList = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Scratch references reused by addNewRow and getSeperatorTableRow for the widgets being built;
	 * each call overwrites them.
	 */
	TableRow tableRow = null;
	TextView labelField = null; 
	EditText textField = null;
	Spinner selectField = null;
	CheckBox checkBox = null;
	String base64String = "";
	/**
	 * Group id of the last row added; when the next row's group differs, a grey separator row is
	 * inserted first. It is never reset, so it also carries over into reload and conditional
	 * re-adds.
	 */
	String currentGroupId = null;
	
	/**
	 * Script texts per event; each is empty when the module has none, and features are detected by
	 * searching these texts for function names.
	 */
	String onCreateScript = "", onSaveScript="", onCancelScript = "";
	/**
	 * Step of the default-value exchange with the onCreate script: "fieldsOnDefault", then
	 * "getDefaultValueOf" per field, then "" when done. While it is non-empty, onCreate does not
	 * call reload.
	 */
	String invokedJSFun = "";
	/**
	 * Name of the field whose default is being asked for; the reply is stored under this key in
	 * HashMap_defaults.
	 */
	String jfield="";
	/**
	 * One single-entry map per token of the fieldsOnDefault reply, field name to argument, asked
	 * for in list order.
	 */
	ArrayList<HashMap<String, String>> create_Defaults = new ArrayList<HashMap<String, String>>();
	/**
	 * Index of the next entry of create_Defaults to ask for; it starts at 1 because entry 0 is
	 * asked for directly from the fieldsOnDefault step.
	 */
	int oncreatemethcnt = 1;
	
	/**
	 * Values built by the latest saveNewEntity, keyed by xml_tag; invokeFieldsOnSave reads field
	 * values from it.
	 */
	ContentValues contentNew;
	
	/**
	 * Reply slot and flag written by MyJS.retValue on the WebView bridge thread and polled by the
	 * wait loops; volatile so that a spinning loop sees the write.
	 */
	volatile String retval = "";
	volatile boolean retflag = false;
	/**
	 * xml_tag of a parent field to the id of each dependent field, newest first and joined by "|",
	 * for example "57|42". When the parent changes, each listed row is cleared.
	 */
	HashMap<String, String> parentFields;
	
	boolean implicitExist = false;
	String implicitValue = "";
	/**
	 * Set by invokePreSaveJSON during a password prompt; when both are true, the next
	 * saveNewEntity skips onPreSaveJSON and treats the check as passed.
	 */
	boolean isPwdPromptexists, isPwdMatches;
	
	/**
	 * Labels currently ticked in the multi-select dialog, kept in click order;
	 * setMultiSelectValues joins them.
	 */
	List<String> _optionsSelected;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The order matters: scripts and bridges are set up before the fields are read, and the rows
	 * are built last, either here through reload or later when the default-value exchange
	 * finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String title = getIntent().getStringExtra("menuname");
		// A menu name that already starts with "New" is used as the title as is; any other name
		// gets the localized "New" prefix and a space.
		if(title.startsWith("New")){
			setTitle(title);			
		}else {
			setTitle(Me.getMessage("new",R.string.New) + " " + title);									
		}
		
		setContentView(R.layout.list_new);
		
		//Get Display info
		display = getWindowManager().getDefaultDisplay();
		tableLayout = (TableLayout)findViewById(R.id.myTableLayout);

		btnSave = (Button)findViewById(R.id.save_new);
		btnSave.setText("    "+Me.getMessage("save",R.string.Save)+"    ");
		btnSave.setOnClickListener(new OnClickListener() {
            
			public void onClick(View v) {
                
            	saveNewEntity();
            	
    		}
        });
		
		btnCancel = (Button)findViewById(R.id.cancel_new);
		btnCancel.setText("    "+Me.getMessage("cancel",R.string.Cancel)+"    ");
		
		btnCancel.setOnClickListener(new OnClickListener() {
            
			public void onClick(View v) {
			
				cancelThis();
				
			}
        });
		
		// Extras from the launching screen; parentId and parentUID may be absent, in which case
		// they are null.
		moduleId = getIntent().getStringExtra("moduleid");
		
		parentId = getIntent().getStringExtra("parentId");

		parentUID = getIntent().getStringExtra("parentUID");
		
		moduleType = getIntent().getStringExtra("moduletype");

		Me.appLog("New Record for module: "+moduleId);
		
		HashMap_defaults = new HashMap<String, String>();
		
		
		// Type 13 modules take the attachment data held by the application object and the
		// "defaultvalues" map, so attachment fields open prefilled.
		if(Integer.parseInt(moduleType) == 13){
			
			base64String = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getAttachmentBase64();
			
			HashMap_defaults.putAll((HashMap<String, String>)getIntent().getSerializableExtra("defaultvalues"));

		}
		
		onCreateScript = dbUtils.getJavascript(moduleId, "onCreate");
		
		try{
			//calling JS oncreate
			webView = (WebView) findViewById(R.id.webViewCreate);
	        webView.getSettings().setJavaScriptEnabled(true);
	        
	        // Only a match after the first character counts. With fieldsOnDefault() present, the
	        // view gets MyJS so that replies drive performScriptmanipulation; otherwise it gets
	        // the generic interface from JavaScriptAPI under the same "meandroid" name.
	        if(onCreateScript.indexOf("fieldsOnDefault()") > 0){
	        	webView.addJavascriptInterface(new MyJS(), "meandroid");	        	
	        }else{
				if (javaScriptAPI == null) 
					javaScriptAPI = new JavaScriptAPI();
	        	webView.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");			
	        }
			
	        // Forwards each console message to the page's onErrorInvoke, if defined, as a
	        // one-element array with the message quoted by toJsStringLiteral, so characters from
	        // the message cannot break the generated script.
	        webView.setWebChromeClient(new WebChromeClient() {
	        	
	            @Override
	            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	            	Me.appLog("onConsoleMessage: "+message);
	            	String jsonStr = "[{\"message\":"+toJsStringLiteral(Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN)+" - "+message)+"}]";
					webView.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke("+jsonStr+");");
	            	super.onConsoleMessage(message,lineNumber,sourceID);
	            }
	        });
	
			if(onCreateScript.length() > 0){
				// The base URL points at JSLibrary in the app's files directory, so relative
				// script includes in the stored page load from there.
				webView.loadDataWithBaseURL("file://"+getFilesDir().getAbsolutePath()+"/JSLibrary/",onCreateScript, "text/html","UTF-8",null);
				webView.setWebViewClient(new WebViewClient() {
					   @Override
					   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					     // Handle the error
						   Me.appLog("onReceivedError: "+description);
						   String jsonStr = "[{\"message\":\""+Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN)+" - "+description+"\"}]";
						   webView.loadUrl("javascript:onErrorInvoke("+jsonStr+");");	
					       super.onReceivedError(view, errorCode, description, failingUrl);
					   }
				 });
			}
			
			//calling js oncancel
			webViewCancel = (WebView)findViewById(R.id.webViewCancel);
			// The cancel view always gets the generic interface; cancelThis later points
			// javaScriptAPI at this view before it invokes the cancel functions.
			webViewCancel.getSettings().setJavaScriptEnabled(true);
			webViewCancel.setWebChromeClient(new WebChromeClient());
			
			if (javaScriptAPI == null) 
				javaScriptAPI = new JavaScriptAPI();
			webViewCancel.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
			
			// An empty string means no cancel script, and then nothing is loaded into the view.
			onCancelScript = dbUtils.getJavascript(moduleId, "onCancel");
			if(!onCancelScript.equals(""))
				webViewCancel.loadDataWithBaseURL("file://"+getFilesDir().getAbsolutePath()+"/JSLibrary/",onCancelScript, "text/html","UTF-8",null);			
		}catch(Exception exp){
			
			Me.appLog("Exception on scripting: "+exp.getMessage());
			exp.printStackTrace();
		}
		
		
		//40% of the screen width for the labels, 60% for the data fields
		width_Label = (int) (display.getWidth()*0.4);
		// For example, a display 720 pixels wide gives labels 288 and data fields 432; the int
		// casts drop any fraction.
		width_Data = (int) (display.getWidth()*0.6);
		
		fieldIndexMap = new HashMap<String, Object>();
		
		conditionalFields = dbUtils.parseFieldConditionsNew(moduleId);
		
		// Takes every field of the module together with its group; rows are built in the order
		// this query returns.
		String query = "select a.*, b.group_id  from cad_fieldgroups b join cad_formfields a on b.field_id = a.field_id where b.module_id = ?";
		String[] values = {moduleId};
		entityDetails = dbUtils.getValues(query, values);
		
		// parentRecords stays null without a parent uid, and type 4 fields then skip their parent
		// lookup.
		if(parentUID != null){
			//get parent field XMLTAG and its record id
			parentRecords = dbUtils.getParentRecords(parentId, parentUID);
		}
		
		// setWebViewClient replaces the client set above, so in this case the error handler is
		// dropped and fieldsOnDefault runs once the page has finished loading. reload is deferred
		// until performScriptmanipulation has gathered the defaults.
		if(onCreateScript.indexOf("fieldsOnDefault()") > 0){

			invokedJSFun = "fieldsOnDefault";
			
			//call js
			webView.setWebViewClient(new WebViewClient() {
				 @Override
				 public void onPageFinished(WebView view, String url) {
					 //invoke fieldsOnDefault once the script page has loaded
					 webView.loadUrl("javascript:fieldsOnDefault();");
				 }
			});
		}
		
		// Passes the current defaults map to the script's onPostCreateJSON through JavaScriptAPI,
		// which is given this activity and the create view first.
		if(onCreateScript.indexOf("onPostCreateJSON") > 1){
			javaScriptAPI.setContext(this);
			javaScriptAPI.setWebView(webView);
			javaScriptAPI.invokePostCreateJSON("onPostCreateJSON()",HashMap_defaults);
		}
		
		try{
			//onSave script
			if (javaScriptAPI == null) 
				javaScriptAPI = new JavaScriptAPI();
			// The save view is set up even when there is no onSave script; any exception in this
			// block is swallowed.
			webViewSave = (WebView)findViewById(R.id.webViewSave);
			webViewSave.getSettings().setJavaScriptEnabled(true);
			webViewSave.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	            	Me.appLog("onConsoleMessage: "+message);
	            	String jsonStr = "[{\"message\":"+JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN)+" - "+message)+"}]";
					webViewSave.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke("+toJsStringLiteral(jsonStr)+");");
	            }
			});
			
			onSaveScript = dbUtils.getJavascript(moduleId, "onSave");
			
			// If the save script has any of the functions whose replies this class waits for, it
			// gets MyJS so that retValue fills retval and retflag; otherwise it gets the generic
			// interface.
			if(onSaveScript.indexOf("onPreSaveJSON") > 1 || onSaveScript.indexOf("fieldsOnPreSave") > 1 || onSaveScript.indexOf("fieldsOnSave") > 1)
				webViewSave.addJavascriptInterface(new MyJS(), "meandroid");
			else
				webViewSave.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");			
					
				
			// Loaded only when a save script exists; its error handler calls onErrorInvoke with
			// the description placed unescaped between double quotes.
			if(onSaveScript != null && onSaveScript.length() > 0){
				webViewSave.loadDataWithBaseURL("file://"+getFilesDir().getAbsolutePath()+"/JSLibrary/",onSaveScript, "text/html","UTF-8",null);
				webViewSave.setWebViewClient(new WebViewClient() {
					   @Override
					   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					     // Handle the error
						   Me.appLog("onReceivedError: "+description);
						   String jsonStr = "[{\"message\":\""+Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN)+" - "+description+"\"}]";
						   webViewSave.loadUrl("javascript:onErrorInvoke("+jsonStr+");");	
					       super.onReceivedError(view, errorCode, description, failingUrl);
					       
					   }
				 });
			}
						
		}catch(Exception exp){
		}
			
		// Without the fieldsOnDefault flow the rows are built now; otherwise the last
		// getDefaultValueOf reply triggers reload.
		if(invokedJSFun.equals("")){
			
			reload();
		}		
	}	
	
	@Override
	public void onResume(){
		
		super.onResume();
	}
    
	//rebuilds all rows of the form
	private void reload(){
		
		// Clears the table and rebuilds a row for every field, so any typed values are lost; rows
		// removed by conditions come back and are then re-evaluated.
		int rowCount = entityDetails.size();
		
		tableLayout.removeAllViews();
		
		for(int i = 0; i < rowCount; i++){
			
			HashMap<String, String> details = entityDetails.get(i);
			addNewRow(i, details, false);
		}
		
		// After all rows exist, each checkbox field re-applies its conditions using its configured
		// default, where "true" or "1" counts as checked. This is needed because setChecked in
		// addNewRow runs before the listener is attached.
		if(conditionalFields != null) {
			for(int i = 0; i < rowCount; i++){
				
				HashMap<String, String> details = entityDetails.get(i);
				
				int field_type = Integer.parseInt(details.get("field_type"));
				String default_value = (details.get("default_value")).trim();
				String xml_tag = (details.get("xml_tag")).trim();

				if(field_type == 15){
					String status = "false";
					if(default_value.equalsIgnoreCase("true") || default_value.equalsIgnoreCase("1"))
						status = "true";
					
					conditionalFieldRefresh(xml_tag, status);
				}
			}
		}
		
	}
	
	//adds a new row to the table layout
	private void addNewRow(int index, HashMap<String, String> details, boolean isConditional){
		
		// Reads one field definition and appends its label and input row to the table; the same
		// method rebuilds a single row when a condition shows it again.
		String field_id = details.get("field_id");
		String field_label = details.get("field_label");
		int field_type = Integer.parseInt(details.get("field_type"));
		int field_length = Integer.parseInt(details.get("field_length"));
		String field_options = details.get("other");
		String default_value = (details.get("default_value")).trim();
		String xml_tag = (details.get("xml_tag")).trim();
		String group_id = details.get("group_id");
		
		// The "other" string holds per-field flags by position: a "1" at index 0 means required, a
		// "2" at index 1 means hidden, and a "1" at index 4 means read only. For example, "12001"
		// gives required, hidden and read only, so the string needs at least five characters.
		boolean isHiddenField;
		//check for the second character in other
		if("2".equals(field_options.substring(1,2)))
			isHiddenField = true;
		else
			isHiddenField = false;
		
		if(isHiddenField){
			
			// A field flagged hidden is hidden only when isHideOnCondition agrees for the "IsNew"
			// case and the current defaults.
			isHiddenField = dbUtils.isHideOnCondition("IsNew", field_id, HashMap_defaults);
		}
		
		boolean isReadOnlyField;
		//check for the fifth character in other
		if("1".equals(field_options.substring(4,5)))
			isReadOnlyField = true;
		else
			isReadOnlyField = false;
		
		// Stored on every call, so a row rebuilt later maps to the same index.
		fieldIndexMap.put(field_id, index);
		
		//Create default values
		if(HashMap_defaults.get(xml_tag) != null)
			default_value = HashMap_defaults.get(xml_tag);
		
		// A value in HashMap_defaults overrides the configured default, and the literal text
		// "null" means there is no default.
		boolean isDefaultExists;
		if(default_value.equals("null"))
			isDefaultExists = false;
		else
			isDefaultExists = true;
		
		//Dynamically create table row 
		tableRow = new TableRow(this);
		// Row ids are the index plus 100, which keeps them apart from field type ids and from the
		// index plus 300 ids of types 7, 11 and 14.
		tableRow.setId(index+100);
		
		//obtain the attribute flags
		int attribute = 0;
		// An empty attributes string means 0; 1 selects a number keyboard, 2 a phone keyboard and
		// 4 the URI variation, and any other value keeps the default.
		if(!"".equals(details.get("attributes"))){
			attribute = Integer.parseInt(details.get("attributes").toString());
		}
		// Dynamically create label field
		labelField = new TextView(this);

		//If field is required, make the text red
		if(field_options.startsWith("1")){
			labelField.setTextColor(Color.RED);
			// The tag, not the colour, is what getformvalues, getFormBundlevalues and
			// saveNewEntity test to decide whether a field is required.
			labelField.setTag("Required");
		}else{
			labelField.setTag("");
		}
		//If the field is read only, make the text grey
		if(isReadOnlyField){
			labelField.setTextColor(Color.LTGRAY);
		}

		// The label's id carries the field type; the readers switch on it to pick the input's
		// class and how to read it.
		labelField.setId(field_type);
		labelField.setText(field_label);
		labelField.setWidth(width_Label);
		labelField.setOnClickListener(new OnClickListener() {
       
			public void onClick(View v) {
                
            
    		}
        });
		
		tableRow.addView(labelField);
		
		// Dynamically create EditText fields
		if (field_type == 1) {

			// Type 1 is single-line text whose typed length is capped by field_length through the
			// length filter.
			textField = new EditText(this);
			textField.setId(field_type);
			
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
				textField.setText("");
				
			//make it read only
			if(isReadOnlyField)
				textField.setEnabled(false);

			textField.setWidth(width_Data);
			textField.setHint(field_label);
			textField.setSingleLine(true);
			textField.setEllipsize(TextUtils.TruncateAt.END);
			textField.setFilters(new InputFilter[]{
			   new InputFilter.LengthFilter(field_length)
			});
			//keyboard type from the attribute flags
			if(attribute == 1){
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if(attribute == 2){
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			}else if(attribute == 4){
				textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			}
			
			tableRow.addView(textField);
		
		} else if(field_type == 2){
			
			// Type 2 is numeric text with no length cap.
			textField = new EditText(this);
			textField.setId(field_type);
			
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
				textField.setText("");
			
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			textField.setHint(field_label);

			/*Read only support - START*/
			if(isReadOnlyField)
				textField.setEnabled(false);	
			/*Read only support - END*/
			
			tableRow.addView(textField);
			
		}else if (field_type == 3){

			// Type 3 is a date. The displayed text is "MMM dd, yyyy" and the tag holds epoch
			// milliseconds, which is what saving reads; the initial tag is field_length until a
			// date is set.
			textField = new EditText(this);
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			
			if(isReadOnlyField)
				textField.setEnabled(false);
			
			// Now, in milliseconds, is the base for the "Plus" offset and the value used when
			// there is no default.
			Time t = new Time();
        	t.setToNow();
        	long longt = t.toMillis(true);
        	String time = (String) android.text.format.DateFormat.format("MMM dd, yyyy", longt);

        	try{
	        	if(isDefaultExists){
		        	String deF = default_value.toString();
		        		
		        	// An "Empty" default leaves the field blank; saving then sends nothing because
		        	// the text is empty.
		        	if(!"Empty".equals(deF)){
		        		
		        		// A default containing "Plus" is an offset in milliseconds from now taken
		        		// from the fifth character on; for example, "Plus86400000" gives now plus
		        		// 86,400,000 ms, one day later.
		        		if(deF.indexOf("Plus") != -1){
		        		
		        			longt = longt + Long.parseLong(deF.substring(4));
		        			textField.setText( (String) android.text.format.DateFormat.format("MMM dd, yyyy", longt));
		        			textField.setTag(longt);
		        		
		        		}else{
		        			
		        			// Any other default is an absolute time in milliseconds; text that is
		        			// not a number throws, is caught, and leaves the field blank.
		        			longt = Long.parseLong(deF);
		        			textField.setText((String) android.text.format.DateFormat.format("MMM dd, yyyy", longt));
		        			textField.setTag(longt);
		        		}
		        	}
	        	}else{
	        		textField.setText(time);
	        		textField.setTag(longt);
	        	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	// Clicking records the field in referenceField and opens dialog 0, whose listener
        	// writes the picked date's text and milliseconds back.
        	textField.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				
    				referenceField = (EditText)v;
    				
    				showDialog(0);
    			}
    		});
			
        	tableRow.addView(textField);
		
        } else if (field_type == 8){
    	//TIME
					
			textField = new EditText(this);
			// Type 8 is a time, with the same default rules as the date field but "hh:mm:ss" text;
			// the tag again holds milliseconds.
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			
			if(isReadOnlyField)
				textField.setEnabled(false);
			
			Time t = new Time();
        	t.setToNow();
        	long longt = t.toMillis(true);
        	String time = (String) android.text.format.DateFormat.format("hh:mm:ss", longt);
        	
        	try{
	        	if(isDefaultExists){
		        	String deF = default_value.toString();
		        	
		        	if(!"Empty".equals(deF)){
		        		
		        		if(deF.indexOf("Plus") != -1){
		        		
		        			longt = longt + Long.parseLong(deF.substring(4));
		        			textField.setText( (String) android.text.format.DateFormat.format("hh:mm:ss", longt));
		        			textField.setTag(longt);
		        		
		        		}else{
		        			
		        			longt = Long.parseLong(deF);
		        			textField.setText((String) android.text.format.DateFormat.format("hh:mm:ss", longt));
		        			textField.setTag(longt);
		        		}
		        	}
	        	}else{
	        		textField.setText(time);
	        		textField.setTag(longt);
	        	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	// Opens dialog 2, the time picker; mTimeSetListener fills the text and the millisecond
        	// tag.
        	textField.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				
    				referenceField = (EditText)v;
    				
    				showDialog(2);
    			}
    		});
			
        	tableRow.addView(textField);
        	
        }else if(field_type == 4){
			// REFERENCE

			textField = new EditText(this); 
			// Type 4 is a reference. The plain tag is the referenced module id, which onClick
			// passes on; reffieldid holds the field id, xmltag the xml tag, and temptag the chosen
			// record uid.
			textField.setTag(field_length);
			textField.setTag(R.string.reffieldid, field_id);
			textField.setId(field_type);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			textField.setTag(R.string.xmltag, xml_tag);
			
			//If field is read only
			if(isReadOnlyField)
				textField.setEnabled(false);

			
			// parentId must parse as an int here. When the referenced module is the parent module,
			// the field starts pointing at the parent record and shows its heading.
			if(parentId != null && Integer.parseInt(parentId) == field_length) {
				textField.setTag(R.string.temptag, parentUID);
				String name = dbUtils.getEntityHeading(parentId, parentUID);
				textField.setText(name);
			}else {
				// Otherwise a related record of the parent, found by the referenced module id,
				// prefills the field if it has a non-empty uid.
				if(parentRecords != null){
					String pid = Integer.toString(field_length);
					String puid = parentRecords.get(pid);
					if(puid != null && puid.length() > 0){
						textField.setTag(R.string.temptag, puid);
						String name = dbUtils.getEntityHeading(pid, puid);
						textField.setText(name);
					}
				}
			}
			
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			
			textField.setOnClickListener(this);
			
			tableRow.addView(textField);
			
		}else if(field_type == 12){
			
			// IMPLICIT REFERENCE

			textField = new EditText(this); 
			// Type 12 is an implicit reference. The plain tag is the implicit id used by onClick's
			// query, and temptag holds "uid|moduleId", which saving splits on "|".
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			
			//If field is read only
			if(isReadOnlyField)
				textField.setEnabled(false);

			// With both parent values present, the field starts pointing at the parent record.
			if(parentId != null && parentUID != null){
				textField.setTag(R.string.temptag, parentUID+"|"+parentId);
				String name = dbUtils.getEntityHeading(parentId, parentUID);
				textField.setText(name);
			}
			
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			
			textField.setOnClickListener(this);
			tableRow.addView(textField);
			
		}else if (field_type == 5){
			
			// Type 5 is a select list. The plain tag is the keyword list id as a string, which
			// saving and getKeywordsConditional match on, and reffieldid holds the xml tag used to
			// find dependents.
			selectField = new Spinner(this);
		    selectField.setTag(Integer.toString(field_length));
		    selectField.setPrompt(field_label);
		    
		    selectField.setTag(R.string.reffieldid, xml_tag);
		    
		    // The spinner's id is the table's child count at this point, not the field type;
		    // readers use the label's id to detect select lists.
		    selectField.setId(tableLayout.getChildCount());
		    
		    //If field is read only
			if(isReadOnlyField)
				selectField.setEnabled(false);

			// Keyword names for the list id stored in field_length.
			ArrayList<String> keywords = dbUtils.getKeywordsForNewAndEdit(field_length);
			
			String parent_element = null;
			// A first entry starting with "KWHASPARENT" marks a list that depends on another list.
			// The text after the marker is the parent's keyword list id, and the list starts empty
			// apart from the nil entry because it is filled on touch.
			if(keywords.size() > 0 && keywords.get(0).startsWith("KWHASPARENT")){
				
				String kid = keywords.get(0);
				
				parent_element = kid.substring(kid.indexOf("KWHASPARENT")+11, kid.length());
				
				keywords.clear();
				
				if(parentFields == null)
					parentFields = new HashMap<String, String>();
				try{
					String xml_tag_parent = dbUtils.getXmlTagFromKeywordId(parent_element);
					// Records this field as a dependent of the parent list's xml tag; a second
					// dependent is prepended, so fields 42 and then 57 give "57|42".
					if(parentFields.containsKey(xml_tag_parent)){
						String oldstr = parentFields.get(xml_tag_parent);
						parentFields.put(xml_tag_parent, field_id+"|"+oldstr);
					}else{
						parentFields.put(xml_tag_parent, field_id);
					}
				}catch(Exception ex){
					
				}
			}
			
			// The nil entry sits at position 0; saving treats position 0 as no choice, and
			// clearTableRow resets to it.
			keywords.add(0,Me.getMessage("nil",R.string.nil));
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keywords);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			selectField.setAdapter(adapter);

			
			// The default is a keyword id; it is turned into its name and selected by its position
			// in the list.
			if(isDefaultExists){
					
				String keywordname = "";
				
				try {
					
					keywordname = dbUtils.getKeywordFromId(default_value, xml_tag);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				   
			   	try{
			   	
			   			selectField.setSelection(keywords.indexOf(keywordname));
			
			   	}catch(Exception exp){
			   		
			   		// If that fails, the raw default is looked up as a name instead.
			   		selectField.setSelection(keywords.indexOf(default_value));
			   		
			   		exp.printStackTrace();
				   
			   	}
		    }
			
			final String p_element = parent_element;
			final String f_length = Integer.toString(field_length);
			
			// For a dependent list, each touch refetches its keywords from the parent's current
			// choice before the dropdown opens; a null result keeps the old list.
			selectField.setOnTouchListener(new OnTouchListener() {			
				
				public boolean onTouch(View v, MotionEvent event) {				
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
				        	
							if(p_element != null){
								
								ArrayList<String> keywordsNew = getKeywordsConditional(f_length, p_element);
								if(keywordsNew != null){
								
									keywords.clear();
									keywords.add(0,Me.getMessage("nil",R.string.nil));
									keywords.addAll(keywordsNew);
									adapter.notifyDataSetChanged();
								}
								
							}
							
							if(getCurrentFocus() != null)
								getCurrentFocus().clearFocus();
				        }
						
						// Returning false leaves the spinner's own touch handling in place, so the
						// dropdown still opens.
						return false;
					}
				});
					
				
			final String xmltag = xml_tag;
			    selectField.setOnItemSelectedListener(new OnItemSelectedListener() {
		           
					// A Spinner reports its initial selection once it is laid out; this flag makes
					// that first callback skip the focus grab, while later choices pull focus to
					// the spinner.
					public boolean dontFireListener = true; 
	
		        	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,long id) {
		            
		        		Spinner spinner = (Spinner) parentView;
		        		
		        		if(!dontFireListener) {
		        			spinner.setFocusableInTouchMode(true);
		        			spinner.requestFocus();
		        			spinner.setFocusableInTouchMode(false);
		        		}
		        		
		        		dontFireListener = false;
		        		
		        		// Conditions compare the keyword's alias name, looked up from the list id
		        		// and the chosen name, not the displayed text.
		        		if(conditionalFields != null){
		        			
		        			String selectedStr = keywords.get(position);
		        			String aliasname = dbUtils.getAliasNameFromKeywordId((spinner.getTag()).toString(), selectedStr);
		        			conditionalFieldRefresh(xmltag, aliasname);
		        		}
		        		
		        		 
		        		// A new choice clears every field registered as dependent on this list, so
		        		// no dependent keeps a value that belongs to the old parent choice.
		        		if(parentFields !=null){
		        				
		        			try {
		        				String _xmltag = (String)spinner.getTag(R.string.reffieldid);
		        				String _field_id = parentFields.get(_xmltag);
								if (_field_id != null){
									if(_field_id.contains("|")){
										String[] flds = _field_id.split(Pattern.quote("|"));
										for(int i = 0; i < flds.length; i++){
											clearTableRow(flds[i]);
										}
									}else{
										clearTableRow(_field_id);
									}
									
								}
							} catch (Exception e) {}
		        		}
		            
		        	}
		
		        	public void onNothingSelected(AdapterView<?> parentView) {
		        		
		        		
		            
		        	}
		
				});	
		    	
			tableRow.addView(selectField);
			
			// The width is set through the layout params, which the spinner gets only once it has
			// been added to the row.
			selectField.getLayoutParams().width = width_Data;
			
		    	

		}else if (field_type == 6){
			 
			// Type 6 shows the default or, without one, the owner from dbUtils; it is disabled
			// whether or not it is flagged read only.
			textField = new EditText(this);  
			textField.setId(field_type);
			
			if(isDefaultExists){
				textField.setText(default_value.toString());
			}else{
				textField.setText(dbUtils.getOwner());
			}
			
			textField.setEnabled(false);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setWidth(width_Data);

			/*If field is read only set readonly - START*/
			if(isReadOnlyField)
				textField.setEnabled(false);
			/*If field is read only - ENDS*/
			
			tableRow.addView(textField);    
			
    	}else if (field_type == 9){
    	//MULTI SELECT
    		
			_optionText= new EditText(this);
			// Type 9 is a multi-select; its text is the chosen names joined by commas, and the tag
			// holds the keyword list id.
			_optionText.setId(field_type);
			
			_optionText.setText("");
			
			_optionText.setInputType(InputType.TYPE_NULL);
			_optionText.setHint(field_label);
			_optionText.setWidth(width_Data);
			_optionText.setFocusableInTouchMode(false);
			
			_optionText.setTag(field_length);
			
			_optionText.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				EditText etext = (EditText)v;
					
					// The option list is rebuilt on every click from the list id in the tag.
					int flen = Integer.parseInt(etext.getTag().toString());
					
					ArrayList<String> keywords = dbUtils.getKeywords(flen);
					_options = keywords.toArray(new CharSequence[keywords.size()]);
					
					_selections = new boolean[_options.length];
					
					_optionsSelected = new ArrayList<String>();
					
					String selText = etext.getText().toString();
					// Splitting the current text on commas restores the ticks; empty pieces, such
					// as from an empty field, are skipped.
					String[] selArray = selText.split(Pattern.quote(","));
					for(int j = 0; j < selArray.length; j++){
						if(selArray[j].length() > 0){
							_optionsSelected.add(selArray[j]);
						}
					}
					
					// An option is ticked when its name appears in the text, so names that contain
					// a comma cannot be restored.
					for(int i = 0; i < _options.length; i++){
						
						_selections[i] = _optionsSelected.contains(_options[i]);
					}
					

					referenceField = etext;
					
					String title = etext.getHint().toString();
					
					showMultiSelectDialog(title);
				
    				
    			}
    		});
			
        	if(isReadOnlyField)
    			_optionText.setEnabled(false);
			
			tableRow.addView(_optionText);
		
        } else if(field_type == 10){
    	//DATE AND TIME
					
			textField = new EditText(this);
			// Type 10 is a date and time shown as "MMM dd, yyyy hh:mm a", with the same default
			// rules and millisecond tag as the date field.
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			
			if(isReadOnlyField)
				textField.setEnabled(false);
			
			Time t = new Time();
        	t.setToNow();
        	long longt = t.toMillis(true);
        	String time = (String) android.text.format.DateFormat.format("MMM dd, yyyy hh:mm a", longt);

        	try{
	        	if(isDefaultExists){
		        	String deF = default_value.toString();
		        		
		        	if(!"Empty".equals(deF)){
		        		
		        		if(deF.indexOf("Plus") != -1){
		        		
		        			longt = longt + Long.parseLong(deF.substring(4));
		        			textField.setText( (String) android.text.format.DateFormat.format("MMM dd, yyyy hh:mm a", longt));
		        			textField.setTag(longt);
		        		
		        		}else{
		        			
		        			longt = Long.parseLong(deF);
		        			textField.setText((String) android.text.format.DateFormat.format("MMM dd, yyyy hh:mm a", longt));
		        			textField.setTag(longt);
		        		}
		        	}
	        	}else{
	        		textField.setText(time);
	        		textField.setTag(longt);
	        	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	final Context con = this; 
        	// The click records the field and hands it, with this activity as context, to
        	// showDateTimeDialog.
        	textField.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				
    				referenceField = (EditText)v;
    				
    				
    				Me.showDateTimeDialog(con, referenceField);
    			}
    		});
			
        	tableRow.addView(textField);
		
        } else if(field_type == 15){
			//CHECKBOX
			checkBox = new CheckBox(this);

			//Set checkbox from default value
			if(isDefaultExists){
				// Checked only for "true" or "1", compared without regard to case; anything else,
				// or no default, leaves the box unchecked.
				if(default_value.equalsIgnoreCase("true") || default_value.equalsIgnoreCase("1"))
					checkBox.setChecked(true);
				else
					checkBox.setChecked(false);
			
			} else {
				checkBox.setChecked(false);
			}
			
			//If the field is read only
			if(isReadOnlyField)
				checkBox.setEnabled(false);

			// The listener is attached only when conditions exist; each change re-evaluates them
			// with "true" or "false".
			if(conditionalFields != null) {
				
				checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			        
					@Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						String s = (isChecked)?"true":"false";
						conditionalFieldRefresh(xml_tag, s);
					}
				});
			}
			
			tableRow.addView(checkBox);   
			
        }else if(field_type == 7 || field_type == 11){
        	
        	// Types 7 and 11 are free text. Their input id is the index plus 300, so the readers'
        	// type switch falls to the plain text branch.
        	textField = new EditText(this);
			textField.setId(index+300);
			
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
				textField.setText("");
				
			textField.setWidth(width_Data);
			textField.setHint(field_label);

			/*Read only support - START*/
			if(isReadOnlyField)
				textField.setEnabled(false);	
			/*Read only support - END*/
			
			//keyboard type from the attribute flags
			if(attribute == 1){
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if(attribute == 2){
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			}else if(attribute == 4){
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			
			tableRow.addView(textField);
			
		}else if(field_type == 13){
        	
        	
        	// Type 13 is an attachment. The text comes from the CUSTTXT06 default and the tag is
        	// the "filepath" default; at save the same CUSTTXT06 value is sent as FileName.
        	String displayVal = "";
			if(HashMap_defaults.get("CUSTTXT06")!=null)
				displayVal = HashMap_defaults.get("CUSTTXT06");
			
        	textField = new EditText(this);
        	
        	textField.setId(field_type);
			textField.setText(displayVal);
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			textField.setTag(HashMap_defaults.get("filepath"));
			
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
        	
        	if(isReadOnlyField)
    			textField.setEnabled(false);
        	
        	// The click records the field and starts the attachment flow, which rebuilds the form
        	// once data arrives.
        	textField.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				
    				referenceField = (EditText)v;
    				getAttachment();
    			}
    		});
			tableRow.addView(textField);
        	
        }else if(field_type == 14){
        	
        	// Type 14 is free text that starts empty and ignores any default; like types 7 and 11,
        	// its id is the index plus 300.
        	textField = new EditText(this);
			textField.setId(index+300);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);

			if(isReadOnlyField)
				textField.setEnabled(false);
			
			//keyboard type from the attribute flags
			if(attribute == 1){
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if(attribute == 2){
				textField.setInputType(InputType.TYPE_CLASS_PHONE);
			}else if(attribute == 4){
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			
			tableRow.addView(textField);
			
		}
		else if(field_type == 16){
			
			// Type 16 starts empty; at save its value is replaced by the new record's UID.
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			
			if(isReadOnlyField)
				textField.setEnabled(false);
			
			tableRow.addView(textField);
			
						
		}
		
        // The row tag is how every reader maps a row back to its definition through fieldIndexMap,
        // and how conditions find a row.
        tableRow.setTag(field_id);//Set the id for identifying fields based on fieldid
        
        // A hidden row stays in the table as GONE, so the readers and saveNewEntity still read its
        // value.
        if(isHiddenField) {
        	
        	tableRow.setVisibility(View.GONE);
        }
        
        // The separator goes in before the first row of a new group; a row re-added by a condition
        // is appended at the end of the table.
        if(currentGroupId != null && !currentGroupId.equals(group_id)){
        	tableLayout.addView(getSeperatorTableRow(),
    				new TableLayout.LayoutParams(
    					LayoutParams.FILL_PARENT,
    					50)
    			);
        }
        
        tableLayout.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        currentGroupId = group_id;
	}
	
	/**
	 * Needs _options, _selections and _optionsSelected already built by the type 9 click handler.
	 * OK writes the joined selection into referenceField; dismissing another way leaves the field
	 * as it was.
	 */
	private void showMultiSelectDialog(String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(title);
		 builder.setMultiChoiceItems(_options, _selections, multiSelectDialogListener);
		 
		 builder.setPositiveButton(Me.getMessage("ok",R.string.OK), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
	            	setMultiSelectValues();
	            	dialog.dismiss();
	            }
	        });
		 
		 AlertDialog dialog = builder.create();
		 dialog.show();
	}
	
	/**
	 * Keeps _optionsSelected in step with the ticks; unticking removes the first equal name.
	 */
	DialogInterface.OnMultiChoiceClickListener multiSelectDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
	   
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    //user checked or unchecked a box
			
			if (isChecked) {
				_optionsSelected.add(_options[which].toString());
			} else {
				_optionsSelected.remove(_options[which].toString());
			}


	   }
	};
	
	/**
	 * Joins the selection with commas and drops the trailing one; for example, ticks on "A" then
	 * "B" give "A,B", and no ticks give "".
	 */
	private void setMultiSelectValues(){
		String selText = "";
		for(int i = 0; i < _optionsSelected.size(); i ++){
			selText += _optionsSelected.get(i)+",";
			
		}
		if(selText.length() > 0)
			selText = selText.substring(0, selText.length()-1);
		referenceField.setText(selText);
	}
	
	/**
	 * Scans the table for the select list whose tag equals the parent's list id and fetches this
	 * list's keywords filtered by that list's choice. It returns null when no such list is in the
	 * table.
	 */
	private ArrayList<String> getKeywordsConditional(String field_length,String parent_element){
		
		ArrayList<String> keywordsNew = null;
    	String key_value = "";
    	
    	for(int i=0;i<tableLayout.getChildCount();i++){
			
	    	  TableRow row = (TableRow) tableLayout.getChildAt(i);
	    	  
		      View vvv = row.getChildAt(1);
		      
		      Class<? extends View> c = vvv.getClass();				      
		      
		      if (c == Spinner.class){
		    	  
		    	  Spinner mspinner = (Spinner)vvv;
		    	  
		    	  // Spinner tags hold keyword list ids, so this matches the parent list itself; if
		    	  // several match, the last one wins.
		    	  if(parent_element.equals(mspinner.getTag())){
		    		  key_value = (String) mspinner.getSelectedItem();		    		  
		    		  
		    		  // The nil choice passes a null filter; otherwise the filter is
		    		  // "parentListId|alias", such as "12|OPEN" for alias OPEN in list 12.
		    		  if(key_value.equals(Me.getMessage("nil",R.string.nil)))
		    			  key_value = null;
		    		  else{
		    			  
		    			  key_value = dbUtils.getAliasNameFromKeywordId(parent_element, key_value);
		    			  
		    			  key_value = parent_element+"|"+key_value;
		    		  }
		    		  			    		  
		    		  keywordsNew = dbUtils.getKeywordsWithCondition(field_length, key_value);
		    	  }		    	  
		      }
    	}
    	
    	return keywordsNew;
	}
	
	/**
	 * Builds a blank grey row with the same two column widths. Its labels have no tag, so the
	 * readers' required-tag check throws on it and they skip the row; saveNewEntity skips it by
	 * its "seperator" tag.
	 */
	private TableRow getSeperatorTableRow(){
		TableRow seperatorRow = new TableRow(this);
		
		seperatorRow.setTag("seperator");
		
		labelField = new TextView(this); 
		labelField.setText("");
		labelField.setWidth(width_Label);
		labelField.setBackgroundColor(getResources().getColor(R.color.grey));
		seperatorRow.addView(labelField);
		
		labelField = new TextView(this); 
		labelField.setText("");
		labelField.setWidth(width_Data);
		labelField.setBackgroundColor(getResources().getColor(R.color.grey));
		seperatorRow.addView(labelField);
		
		return seperatorRow;
	}
	
	/**
	 * Launches the attachment picker with moduletype 13 and the external storage root as the
	 * starting path, then polls for its result.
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

		//Poll until the attachment is complete.
		final Handler mHandler = new Handler();
		// Polls every 200 ms, after a first wait of 100 ms. Once the picker has completed with
		// non-empty data, the defaults are replaced and the form rebuilt; a completed run with
		// empty data ends the polling without a rebuild.
		Runnable mUpdateTimeTask = new Runnable() {
					public void run() {
							if(utils.isCompleted()){
									if(!"".equals(((MobileEdgeApp)MeMain.me.getApplicationContext()).getAttachmentBase64())){
										HashMap_defaults = utils.getDefaultValueHash();
										reload();
										mHandler.removeCallbacks(this);
									}
								}else
									mHandler.postDelayed(this, 200);
							}
				};

		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Re-evaluates every condition that mentions xml_tag, using only that tag's new value; terms
	 * about other tags evaluate false. A condition with type "1" removes or restores a row, and
	 * one with type "2" makes a field required or not.
	 */
	private void conditionalFieldRefresh(String xml_tag, String selectedStr){
		
		for( int c = 0; c<conditionalFields.size(); c++){
			
			HashMap<String, String> mapConditions = conditionalFields.get(c);
			
			String condition = mapConditions.get("condtion");
			String fieldid = mapConditions.get("fieldid");
			String type = mapConditions.get("type");
			
			// This is a substring test, so a tag that is part of a longer tag name also enters
			// here, where its terms simply evaluate false.
			if(condition.contains(xml_tag)){

				boolean statusAND = false, statusOR = false;
				boolean sbool = false;
				
				// " OR " binds looser than " AND ": the condition is true when any OR part is
				// true, and an OR part with ANDs needs all of them.
				if(condition.contains(" OR ")){
					//split by OR
					String[] condition_OR_Array = condition.split(Pattern.quote(" OR "));
					
					for(int i = 0; i < condition_OR_Array.length; i++){
						
						String conditionOR = condition_OR_Array[i];
						
						if(conditionOR.contains(" AND ")){
							String[] condition_AND_Array = conditionOR.split(Pattern.quote(" AND "));
							
							for(int j = 0; j < condition_AND_Array.length; j++){
								
								String conditionAND = condition_AND_Array[j];
								
								sbool = getStatusOfEquation(conditionAND, xml_tag, selectedStr);
								if(sbool){
									statusAND = true;
									
								}else {
									statusAND = false;
									break;
								}
								
							}
						}else{
							sbool = getStatusOfEquation(conditionOR, xml_tag, selectedStr);
							if(sbool){
								statusOR = true;
								
							}else {
								statusOR = false;
								
							}
						}
						
						// The loop stops at the first true OR part. For example, "A == x OR B ==
						// y" with A set to "x" is true at the first part.
						if(statusAND || statusOR)
								break;
					}
					
				}else if(condition.contains(" AND ")){
					
					//split by AND
					String[] condition_AND_Array = condition.split(Pattern.quote(" AND "));
					
					for(int j = 0; j < condition_AND_Array.length; j++){
						
						String conditionAND = condition_AND_Array[j];
						
						sbool = getStatusOfEquation(conditionAND, xml_tag, selectedStr);
						if(sbool){
							statusAND = true;
							
						}else {
							statusAND = false;
							break;
						}
						
					}
				
				}else{
					
					sbool = getStatusOfEquation(condition, xml_tag, selectedStr);
					if(sbool){
						statusOR = true;
						
					}else {
						statusOR = false;
					}
	
				}
				
				//SHOW THE FIELD
				if(!statusAND && !statusOR){
					
					// A false condition shows a type "1" field or makes a type "2" field optional;
					// a true one hides the field or makes it required.
					if( "1".equals( type) ){
						
						changeVisibilityForThisField(fieldid, true);
						
					}else if( "2".equals( type) ){
						
						changeRequiredStateForThisField(fieldid, false);
						
					}
					
				}else{
					
					//HIDE THE FIELD
					if( "1".equals( type) ){
						
						changeVisibilityForThisField(fieldid, false);
						
					}else if( "2".equals( type) ){
						
						changeRequiredStateForThisField(fieldid, true);
						
					}
				}
				
			} //IF CONDITION CONTAINS
			
		} //FOR ALL CONDITIONS
		
	}
	
	/**
	 * Evaluates one "tag == value" or "tag != value" term against the changed field. Both sides
	 * are trimmed, "==" is tested first, and a term for another tag or with neither operator is
	 * false. For example, "STATUS == Open" with STATUS and "Open" is true.
	 */
	private boolean getStatusOfEquation(String equation, String xmltag, String value){
		
		boolean status = false;
		
		if(equation.contains("==")){
			
			String[] conditionEQUAL = equation.split(Pattern.quote("=="));
			
			String tag="", val="";
			
			try{
			
				tag = conditionEQUAL[0].trim();
				val = conditionEQUAL[1].trim();
			
			}catch(Exception e){
				
				e.printStackTrace();
			}
			
			// A term without a right-hand side keeps val as "", so it matches only an empty value.
			if(tag.equals(xmltag) && val.equals(value)){
	
				status = true;
	
			}else{
	
				status = false;
			}
		
		} else if(equation.contains("!=")){
			
			String[] conditionNOTEQUAL = equation.split(Pattern.quote("!="));
			
			String tag="", val="";

			try{
				
				tag = conditionNOTEQUAL[0].trim();
				val = conditionNOTEQUAL[1].trim();
			
			}catch(Exception e){
				
				e.printStackTrace();
			}
			
			// "!=" is true only for the same tag with a different value; for example, "STATUS !=
			// Open" with "Closed" is true.
			if(tag.equals(xmltag) && !val.equals(value)){
				
				status = true;
			
			}else{
				
				status = false;
			}
			
		}
		
		return status;
		
	}
	
	/**
	 * Hiding removes the row, so its value is dropped from every reader; showing rebuilds the row
	 * from its definition, or makes a GONE row visible.
	 */
	private void changeVisibilityForThisField(String fieldid, boolean toVisible){
		
		if(!toVisible){
			
			// Only the first row with this field id is removed.
			for(int idx = 0; idx < tableLayout.getChildCount(); idx++){
				
				TableRow row = (TableRow) tableLayout.getChildAt(idx);
				
				if(fieldid.equals(row.getTag())){
					
					tableLayout.removeView(row);
					break;
				}
			}
		}else{
		
			// fieldid must be one addNewRow has indexed. A rebuilt row takes its defaults again
			// and is appended at the end of the table.
			int index = ((Integer)fieldIndexMap.get(fieldid)).intValue();
			
			HashMap<String, String> details = entityDetails.get(index);
			
			View vw = ((View) tableLayout.findViewWithTag( (details.get("field_id"))));
			
			// The row is added only if it is not already in the table, so repeated "show" results do
			// not duplicate it. A row there but hidden by its flag is shown.
			if(vw == null) //FIELD NOT VISIBLE
				addNewRow(index, details, true);
			else
				vw.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Changes both the colour and the "Required" tag, since the tag is what save validation reads;
	 * making a field optional paints it black, which also replaces the grey of a read-only label.
	 */
	private void changeRequiredStateForThisField(String fieldid, boolean toRequired) {

		for (int idx = 0; idx < tableLayout.getChildCount(); idx++) {
			
			TableRow row = (TableRow) tableLayout.getChildAt(idx);
			
			if(fieldid.equals(row.getTag())){
				
				if (toRequired){
					((TextView)row.getChildAt(0)).setTextColor(Color.RED);
					((TextView)row.getChildAt(0)).setTag("Required");
				}else{
					((TextView)row.getChildAt(0)).setTextColor(Color.BLACK); //NOT REQUIRED
					((TextView)row.getChildAt(0)).setTag("");
				}
				
				break; //MATCH FOUND
			}
			
		}//ALL ROWS INSPECTED
	}

	
/**
 * Handles clicks on reference fields only, since only types 4 and 12 register this activity. Both
 * routes open RecordReferenceList with request code 1007, and onActivityResult writes the choice
 * into referenceField.
 */
public void onClick(View view) {
		
		referenceField = (EditText)view;
		// The plain tag is the referenced module id for type 4 and the implicit id for type 12.
		String refId = ((EditText)view).getTag().toString();
		
		if(referenceField.getId() == 12){
		
			// For an implicit reference, the modules that share the implicit id are offered first;
			// picking one opens its list.
			String query = "select module_id, menuname from cad_menuitems where module_id in (select module_id from cad_implicit_ids where implicit_id=?)";
			
			ArrayList<HashMap<String, String>> vec = dbUtils.getValues(query, new String[]{refId});
			
			final ArrayList<String> moduleidList = new ArrayList<String>();
			final ArrayList<String> menunameList = new ArrayList<String>();
			
			for(int i=0;i<vec.size();i++){
				
				HashMap<String, String> HashMap1 = vec.get(i);
				moduleidList.add(HashMap1.get("module_id"));
				menunameList.add((HashMap1.get("menuname")));
			
			}

			final String [] menuList = new String[menunameList.size()];
			menunameList.toArray(menuList);
			
			final String [] idList = new String[moduleidList.size()];
			moduleidList.toArray(idList);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Me.getMessage("select_reference_type",R.string.select_reference_type));
			final Context rn = this;
			builder.setSingleChoiceItems(menuList, -1, new DialogInterface.OnClickListener() {
			    
				public void onClick(DialogInterface dialog, int item) {
			
			    	dialog.cancel();
					Intent intent = new Intent(rn, RecordReferenceList.class);
					intent.putExtra("moduleid", idList[item]);
					intent.putExtra("EntityName", menuList[item]);
					intent.putExtra("isImplicitReference", true);
					startActivityForResult(intent, 1007);
			        
			    }

			});
			AlertDialog alert = builder.create();
			alert.show();
			
			return;
		}
		
		// For a normal reference, the list opens on the referenced module with this module, the
		// field id and the screen title.
		if(referenceField.getId() == 4){
			
			//Intent
			Intent intent = new Intent(this, RecordReferenceList.class);
			intent.putExtra("moduleid", refId);
			intent.putExtra("parentid", moduleId);
			intent.putExtra("fieldid", referenceField.getTag(R.string.reffieldid).toString());
			intent.putExtra("EntityName", getIntent().getStringExtra("menuname"));
			intent.putExtra("isImplicitReference", false);
			
			// The current form values, keyed by xml tag, go along as extras.
			Bundle bundle = getFormBundlevalues();
			intent.putExtras(bundle);
			
			startActivityForResult(intent, 1007);
			
			// Dependents of this reference are cleared as soon as the list is opened, before any
			// choice comes back.
			if(parentFields != null){
				
				try{
					String _xmltag = (String)referenceField.getTag(R.string.xmltag);
					String _field_id = parentFields.get(_xmltag);
					
					if(_field_id.contains("|")){
						String[] flds = _field_id.split(Pattern.quote("|"));
						for(int i = 0; i < flds.length; i++){
							clearTableRow(flds[i]);
						}
					}else{
						clearTableRow(_field_id);
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
	}
 

	
	/**
	 * Request 1007 carries the chosen record back into the reference field that launched it; a
	 * null intent leaves the field as it was.
	 */
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data) {

		super.onActivityResult (requestCode, resultCode, data);
		
		if(data==null)
			return; 
			
		switch (requestCode) {
			case 1007:
				
				String refernceId= data.getStringExtra("refernceId");
				String referenceName= data.getStringExtra("referenceName");
				
				// "NONE" clears the field and its uid; otherwise the name is shown and the uid is
				// kept in temptag, where saving reads it.
				if("NONE".equals(referenceName)){
					referenceField.setText("");
					referenceField.setTag(R.string.temptag, null);
				}else{
					
					referenceField.setText(referenceName);
					referenceField.setTag(R.string.temptag, refernceId);
				}
				

				try{
					// Each listed parent tag gets this reference field as a dependent, prepended
					// with "|" like the select list registrations.
					ArrayList<String> fieldConditionParents= (ArrayList<String>) data.getSerializableExtra("fieldConditionParents");
					if(fieldConditionParents != null && fieldConditionParents.size() > 0){
						if(parentFields == null)
							parentFields = new HashMap<String, String>();
						
						for(int p = 0; p < fieldConditionParents.size(); p++){
							String _tag = fieldConditionParents.get(p);
							if(parentFields.containsKey(_tag)){
								String oldstr = parentFields.get(_tag);
								parentFields.put(_tag, referenceField.getTag(R.string.reffieldid)+"|"+oldstr);
							}else{
								parentFields.put(_tag, (String)referenceField.getTag(R.string.reffieldid));
							}
						}
					}
				}catch(Exception ex){}
				
				
				break;

		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){

		// Menu.FIRST saves and Menu.FIRST+1 cancels, the same actions as the two buttons.
		menu.add(0, Menu.FIRST, 1, Me.getMessage("save",R.string.Save)).setIcon(android.R.drawable.ic_menu_save);
    	
		menu.add(0, Menu.FIRST+1, 2, Me.getMessage("cancel",R.string.Cancel)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	
		return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
              
    	if(item.getItemId() == Menu.FIRST){
    		
    		saveNewEntity();
    	
    	}else if(item.getItemId() == Menu.FIRST+1){
    		
    		cancelThis();
    	}
    	
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Runs the cancel scripts with the current form values and closes only when the final reply is
	 * "true"; without cancel scripts it always closes. The screen returns RESULT_CANCELED with
	 * REFRESH false.
	 */
	private void cancelThis(){
		
		String returnresult = "true";
		
		// When both functions exist, both run and the fieldsOnCancel reply decides.
		if(onCancelScript.indexOf("onCancelJSON") > 1) {
			
			ContentValues contentNew = getformvalues();	
			if (javaScriptAPI == null) 
				javaScriptAPI = new JavaScriptAPI();
			javaScriptAPI.setContext(this);
			javaScriptAPI.setWebView(webViewCancel);
			returnresult = javaScriptAPI.invokeCancelJSON("onCancelJSON()",contentNew);	

		}
		
		if(onCancelScript.indexOf("fieldsOnCancel") > 1){
			
			ContentValues contentNew = getformvalues();
			if (javaScriptAPI == null) 
				javaScriptAPI = new JavaScriptAPI();
			javaScriptAPI.setContext(this);
			javaScriptAPI.setWebView(webViewCancel);
			returnresult = javaScriptAPI.invokeFieldsOnCancel(moduleId, parentId, parentUID, contentNew);
		}
		
		if(returnresult.equals("true")){
		
			Intent resultIntent = new Intent();

			resultIntent.putExtra("REFRESH", false);

			setResult(Activity.RESULT_CANCELED, resultIntent);
			
			finish();
		
		}
	}
	
	@Override
	public void onBackPressed() {

		cancelThis();
	}
	
	/**
	 * Collects one string per row, keyed by xml tag, for the reference list screen; empty values
	 * are stored as "". Separator rows throw in the try block and are skipped.
	 */
	public Bundle getFormBundlevalues(){
		Bundle bundle = new Bundle();
		for(int i=0;i<tableLayout.getChildCount();i++) {

		      TableRow row;
		      TextView labelf;
		      boolean isRequired;
		      int fieldType;
		      
		      try{
		    	  
			      // The row and label casts and the tag read share one try block, so any row that
			      // fails them is left out.
			      row = (TableRow) tableLayout.getChildAt(i);
			      labelf = (TextView)row.getChildAt(0);
			      
			      if(labelf.getTag().toString().equals("Required"))
			    		isRequired = true;
			      else
			    	  	isRequired = false;
			      
			      fieldType = labelf.getId();
		      
		      }catch(Exception exp){
		    	  
		    	  exp.printStackTrace(); 
		    	  continue;
		      }
		      
		      String _value_to_db = "";
		      
	    	  if(fieldType == 5){

		    	  Spinner seleSpinner = (Spinner)row.getChildAt(1);
		    	  
			      _value_to_db = (String) seleSpinner.getSelectedItem();
			      
			      // The nil text is kept for a required list and becomes "" for an optional one.
			      if(_value_to_db.equals(Me.getMessage("nil",R.string.nil)) && !isRequired) {
			    	  _value_to_db = "";
			      }     
			      
			      
	    	  } else if(fieldType == 15){

		   		  //field type is checkbox
		  
		   		  CheckBox checkB = (CheckBox)row.getChildAt(1);

		   		  if(checkB.isChecked())
		   			  _value_to_db = "true";
		   		  else
		   			  _value_to_db = "false";
		   	
	        }else{
	    
			      EditText text = (EditText)row.getChildAt(1);
			      int fieldTypee = text.getId();			      
			      
			      // References give the chosen uid from temptag, and dates and times give their
			      // millisecond tags, rather than the displayed text.
			      if(fieldTypee == 4){//REFERENCE
			    	  	if(text.getTag(R.string.temptag) != null) {
			    	  		_value_to_db = text.getTag(R.string.temptag)+"";
			    	  	}
			      }else if(fieldTypee == 3){	//DATE
			    	  _value_to_db = text.getTag().toString();
			    	  
			      }else if (fieldTypee == 10){	//DATE AND TIME
			    	  _value_to_db = text.getTag().toString();
			    	  
			      }else if (fieldTypee == 8){	//TIME
			    	  _value_to_db = text.getTag().toString();
			    	  
			      }else{ 
			    	  _value_to_db = text.getText()+"" ; 
			      }
			     
	        }

	    	String fieldid=  (String)row.getTag();//the row tag holds the field id
	    	
	    	int indexx = ((Integer)fieldIndexMap.get(fieldid)).intValue();
	  		
	  		HashMap<String, String> details = entityDetails.get(indexx);
	  		
	  		String xmlTag= details.get("xml_tag").toString();
	  		if(_value_to_db.length() > 0)
	  			bundle.putString(xmlTag, _value_to_db);
	  		else
	  			bundle.putString(xmlTag, "");
		}
		
		return bundle;
	}
	
	/**
	 * Builds the form values, keyed by xml tag, that the cancel scripts receive. Unlike
	 * getFormBundlevalues, a reference gives its displayed name, and an empty value becomes SQL
	 * NULL.
	 */
	public ContentValues getformvalues(){
		
		ContentValues contentNew = new ContentValues();
		
		for(int i=0;i<tableLayout.getChildCount();i++) {

		      TableRow row;
		      TextView labelf;
		      boolean isRequired;
		      int fieldType;
		      
		      try{
		    	  
			      row = (TableRow) tableLayout.getChildAt(i);
			      labelf = (TextView)row.getChildAt(0);
			      
			      if(labelf.getTag().toString().equals("Required"))
			    		isRequired = true;
			      else
			    	  	isRequired = false;
			      
			      fieldType = labelf.getId();
		      
		      }catch(Exception exp){
		    	  
		    	  
		    	  exp.printStackTrace(); 
		    	  
		    	  continue;
		      }
		      
		      String _value_to_db;
		      
	    	  if(fieldType == 5){//SELECT LIST

		    	 
		    	  Spinner seleSpinner = (Spinner)row.getChildAt(1);
		    	  
			      _value_to_db = (String) seleSpinner.getSelectedItem();
			      
			      if(_value_to_db.equals(Me.getMessage("nil",R.string.nil)) && !isRequired) {
			    	  _value_to_db = "";
			      }     
			      
			      
	    	  } else if(fieldType == 15){

		   		  //field type is checkbox
		  
		   		  CheckBox checkB = (CheckBox)row.getChildAt(1);

		   		  if(checkB.isChecked())
		   			  _value_to_db = "true";
		   		  else
		   			  _value_to_db = "false";
		   	
	        }else{
	    
			      EditText text = (EditText)row.getChildAt(1);
			      int fieldTypee = text.getId();			      
			      
			      // Text is read first, and date, date and time, and time fields then replace it
			      // with their millisecond tag.
			      _value_to_db = text.getText()+"" ; 

			      if(fieldTypee == 3){//DATE
			    	  
			    	  _value_to_db = text.getTag().toString();
			      }else if (fieldTypee == 10){//DATE AND TIME
			    	  
			    	  _value_to_db = text.getTag().toString();
			      
			      }else if (fieldTypee == 8){//TIME
			    	  
			    	  _value_to_db = text.getTag().toString();
			      
			      }
			     
	        }

	    	String fieldid=  (String)row.getTag();//the row tag holds the field id
	    	
	    	int indexx = ((Integer)fieldIndexMap.get(fieldid)).intValue();
	  		
	  		HashMap<String, String> details = entityDetails.get(indexx);
	  		
	  		String xmlTag= details.get("xml_tag").toString();
	  		
	  		if(_value_to_db.length() > 0)
	  			contentNew.put(xmlTag, _value_to_db);
	  		else
	  			contentNew.putNull(xmlTag);
	  		
	  		
		}
		
		return contentNew;
	}

	/**
	 * Resets the first row whose tag equals field_id: a select list goes back to nil, a text input
	 * is emptied, and a checkbox is left as it is. Rows whose reads fail are skipped.
	 */
	public void clearTableRow(String field_id){
		
		for(int i=0;i<tableLayout.getChildCount();i++) {
		
		      TableRow row;
		      TextView labelf;
		      int fieldType;
		      
		      try{
		    	  
			      row = (TableRow) tableLayout.getChildAt(i);
			      
			      String _rowid = (String)row.getTag();
			      
			      // Rows for other fields are passed over; the loop breaks once the matching row
			      // is handled.
			      if(!_rowid.equals(field_id))
			    	  continue;
			    	  
			      labelf = (TextView)row.getChildAt(0);
			      
			      fieldType = labelf.getId();
		      
		      }catch(Exception exp){
		    	  
		    	  exp.printStackTrace();
		    	  continue;
		      }
		      
		      if(fieldType == 5){
				  
		    	  Spinner spn = (Spinner)row.getChildAt(1);
		    	  
		    	  spn.setSelection(0);
		    	  
		    	  break;
		    	  
		      }else if(fieldType == 15){
		    		  
		    	  break;
		    	  
			  }else{

				  try{
			    
					  EditText text = (EditText)row.getChildAt(1);
					  
					  text.setText("");
					  
				  }catch(Exception exp){
	    	
					  exp.printStackTrace();
				  }
				  break;
			 }
		}
	}
	
	/**
	 * Validates the form, runs the save scripts and, if everything passes and the insert succeeds,
	 * closes with RESULT_OK. The local record gets display values and the request XML gets server
	 * values, so a select list, for example, is stored by name but sent by alias.
	 */
	public void saveNewEntity(){
		boolean onPreSave=false;
		
		// Clears the reply slot before the script is called, so the wait in invokeFieldsOnSave
		// sees only this call's reply.
		retflag = false;
		retval = "";
		// The script call starts now, ahead of the form scan, and its reply is collected later by
		// invokeFieldsOnSave; fieldsOnPreSave wins when both names appear.
		if(onSaveScript.indexOf("fieldsOnPreSave") > 1) {
			
			onPreSave = true;
			webViewSave.loadUrl("javascript:fieldsOnPreSave();");
		
		} else if(onSaveScript.indexOf("fieldsOnSave") > 1) {
			
			onPreSave = true;
			webViewSave.loadUrl("javascript:fieldsOnSave();");
		}
		
		String pin = Me.getUniqueDeviceID();
		int uniqueId = Me.getUniqueRecordId();
		// The UID joins the record counter, "C", the upper-cased device id and "ANDID"; counter 57
		// with device "ab12" gives "57CAB12ANDID". References to such local uids are later swapped
		// for server uids where known.
		String UID = uniqueId+"C"+pin.toUpperCase()+"ANDID";//ANDID is an identified of android records
		
		//client request id
		String requestId = "CRIDANDR"+Me.getClientRequestId();
		
		HashMap<String,String> HashMap_towrite = null;
		// Ordered list of xml_tag and value pairs for the request XML; Type, PIN and requestId go
		// first, and UID is inserted at position 1 once validation passes.
		ArrayList<HashMap<String,String>> towriteXml = new ArrayList<HashMap<String,String>>();
		
		// Type
		HashMap_towrite = new HashMap<String,String>();
		HashMap_towrite.put("xml_tag", "Type");
		HashMap_towrite.put("value", moduleId);
		towriteXml.add(HashMap_towrite);
		
		// PIN
		HashMap_towrite = new HashMap<String,String>();
		HashMap_towrite.put("xml_tag", "PIN");
		HashMap_towrite.put("value", pin);
		towriteXml.add(HashMap_towrite);
		
		// request id
		HashMap_towrite = new HashMap<String,String>();
		HashMap_towrite.put("xml_tag", "requestId");
		HashMap_towrite.put("value", requestId);
		towriteXml.add(HashMap_towrite);
		
		contentNew = new ContentValues();
		// The record is inserted with "istemporary" set to "1" and an empty image.
		contentNew.put("istemporary", "1");
		referenceArrayList.clear();
		
		contentNew.put("image", "");
		
		boolean readyToSent = true;
		
		// The scan stops at the first required field left empty, after showing its alert, and then
		// nothing is saved.
		for(int i = 0; i < tableLayout.getChildCount(); i++) {
			
			TableRow row;
			TextView labelf;
			boolean isRequired;
			int fieldType;
		      
			try{
		    	  
				row = (TableRow) tableLayout.getChildAt(i);
				
				// Separator rows have no field definition, so they are skipped here by their tag.
				if("seperator".equals(row.getTag()))
					continue;
				
				labelf = (TextView)row.getChildAt(0);
			      
			      if( labelf.getTag().toString().equals("Required") )
			    		isRequired = true;
			      else
			    	  	isRequired = false;
			      
			      fieldType = labelf.getId();
		      
		    }catch(Exception exp){
		    	  
		    	  
		    	  exp.printStackTrace();
		    	  continue;
		        
		    }
		      
	    	String _value_to_db="";
	    	
	    	String _value_to_server = "";
	    	  
	    	if(fieldType == 5){
		    	  
			    Spinner seleSpinner = (Spinner)row.getChildAt(1);
		    	  
			    _value_to_db = (String) seleSpinner.getSelectedItem();
			    
			    // Position 0 is the nil entry; any other choice sends the keyword's alias, looked
			    // up from the list id in the spinner tag.
			    if(seleSpinner.getSelectedItemPosition() != 0 && _value_to_db != null){
			    	
			    	String keywordid = (String) ((Spinner)row.getChildAt(1)).getTag();
			    	
			    	_value_to_server = dbUtils.getAliasNameFromKeywordId(keywordid, _value_to_db);
			    	
			    }else{
			    	
			    	// An empty required list stops the save; an optional one stores nothing.
			    	if(isRequired){
			    		  
					    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
					    dlgAlert.setMessage(Me.getMessage("mandatory.field",R.string.please_enter_value)+" " +labelf.getText()+" !");
					    dlgAlert.setTitle(getString(R.string.app_name));
					    dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK), null);
					    dlgAlert.setCancelable(true);
					    dlgAlert.create().show();
				    	 
			    	
					    readyToSent = false;
					    break;
			    	}else{
			    		
			    		  _value_to_db = "";
			    	}     
			    }
			      
	    	} else if(fieldType == 15){
		    	  
		   		CheckBox checkB = (CheckBox)row.getChildAt(1);

		   		if(checkB.isChecked())
		   		  _value_to_db = "true";
		   		else
		   		  _value_to_db = "false";
		   		
		   		// Checkboxes always carry "true" or "false", so they are always written to the
		   		// XML.
		   		_value_to_server = _value_to_db;
		   		
	        }else if(fieldType == 16) {
				
	        	// Type 16 fields hold the new record's own UID locally and in the XML.
	        	_value_to_db = UID;
	        	_value_to_server = UID;
	        	
			}else{
	    
			    EditText text = (EditText)row.getChildAt(1);
			    int fieldTypee = text.getId();			      
			      
			    _value_to_db = text.getText()+"" ;
			    
			    // The required check trims, so text of only spaces counts as empty.
			    if(_value_to_db.trim().length() ==0 && isRequired) {
			    	 AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
					    dlgAlert.setMessage(Me.getMessage("mandatory.field",R.string.please_enter_value)+" " +labelf.getText()+" !");
					    dlgAlert.setTitle(getString(R.string.app_name));
					    dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK), null);
					    dlgAlert.setCancelable(true);
					    dlgAlert.create().show();
				    	 
			    	 readyToSent = false;
					    break;
					
			    } 
			      
			    if(fieldTypee == 4){//REFERENCE
			    	  if(text.getTag(R.string.temptag) != null) {
			    		 String refuid = text.getTag(R.string.temptag)+"";
			    		 
			    		 // A uid ending in "ANDID" was created on this device;
			    		 // getServerUIDifExists swaps it for the server uid when one is known.
			    		 if(refuid.endsWith("ANDID"))
			    			refuid = dbUtils.getServerUIDifExists(text.getTag().toString(), refuid);			    			 
			    			 
			    		 _value_to_server = refuid;
			    		 _value_to_db = refuid;
			    		 
			    		 // Each filled reference also becomes a relation row after the insert,
			    		 // with the referenced module id from the plain tag.
			    		 HashMap<String, Object> hash = new HashMap<String, Object>();
			    		 hash.put("uid", _value_to_server);
			    		 hash.put("moduleid", text.getTag().toString());
			    		 hash.put("reftype", 4);
			    		 referenceArrayList.add(hash);
			    		 
			    	  }else{
			    		  _value_to_server = "";
			    	  }
			      
			    }else if(fieldTypee == 9){//MULTI SELECT
			    	
			    	// The tag holds the keyword list id, used to map each chosen name to its
			    	// alias.
			    	String keywordid = text.getTag().toString();
			    	
			    	String strNames = text.getText().toString();
			    	
			    	String aliasNames = "";
			    	
			    	if(strNames.trim().length() > 0){
			    	
				    	HashMap<String, String> keywordhash = dbUtils.getKeywordHashForMultiKeyword(keywordid);
	
				    	String[] namesArr = strNames.split(Pattern.quote(","));
				    	
				    	for(int k = 0; k < namesArr.length; k++){
				    		
				    		try{
				    			// Aliases are joined with "~~" and the last separator is trimmed;
				    			// names A and B with aliases a and b give "a~~b". The local record
				    			// keeps the comma-joined names.
				    			aliasNames += keywordhash.get(namesArr[k]) + "~~";
				    		}catch(Exception e){}
				    	}
				    	
				    	if(aliasNames.length() > 0)
				    		aliasNames = aliasNames.substring(0, aliasNames.length() - 2);						    	
			    	}
			    	
			    	_value_to_server = aliasNames;
			    	_value_to_db = strNames;
			    	
			      }else if(fieldTypee == 12){
				    	 //Implicit Reference
				    	
				    	if(text.getTag(R.string.temptag) != null){
				    		 
				    		 _value_to_server = ""+text.getTag(R.string.temptag);
				    		 _value_to_db = ""+text.getTag(R.string.temptag);
				    		 
				    		 // temptag holds "uid|moduleId"; both halves go into the relation
				    		 // entry.
				    		 String[] id = _value_to_server.split(Pattern.quote("|"));
				    		 
				    		 HashMap<String, Object> hash = new HashMap<String, Object>();
				    		 
				    		 hash.put("uid", id[0]);
				    		 hash.put("moduleid", id[1]);
				    		 hash.put("reftype", 12);
				    		 referenceArrayList.add(hash);
				    		 
				    	}else{
				    		 _value_to_server = ""; 
				    	}
				      
			    }else if(fieldTypee == 3){	//DATE
			    	  // Only a non-empty displayed date sends its millisecond tag, so a blank date
			    	  // stays blank.
			    	  if(_value_to_db.trim().length() > 0) {
			    		
			    		  _value_to_db = text.getTag().toString();
			    		  _value_to_server = text.getTag().toString();
			    		
			    	  } else {
			    		  _value_to_db = "";
			    		  _value_to_server = "";
			    	  }
			    	  
			      }else if (fieldTypee == 10){	//DATE AND TIME
		    	  	if(_value_to_db.trim().length() > 0) {
			    		
		    	  		_value_to_db = text.getTag().toString();
		    	  		_value_to_server = text.getTag().toString();
		    		
		    	  	} else {
		    	  		_value_to_db = "";
		    	  		_value_to_server = "";
		    	  	}
		    	  
			      }else if (fieldTypee == 8){	//TIME
				      	if(_value_to_db.trim().length() > 0) {
				    		
				      		_value_to_db = text.getTag().toString();
				      		_value_to_server = text.getTag().toString();
				    		
				      	} else {
				      		_value_to_db = "";
				      		_value_to_server = "";
				      	}
				      	
			      }else if(fieldTypee == 13){///Attachments
			    	  
			    	  // An attachment keeps its file path locally and sends the base64 data held
			    	  // by the application object.
			    	  String base64str = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getAttachmentBase64();
			    	  
			    	  _value_to_db = text.getTag().toString();
			    	  _value_to_server = base64str; 
			    	      
			      }else{ 
			    	  
			    	  _value_to_server = text.getText()+"" ;
			    	  
			      }
			     
	        }

	    	String fieldid=  (String)row.getTag();//the row tag holds the field id
	    	
	    	// The row tag leads back through fieldIndexMap to the field's xml tag, which keys both
	    	// the record and the XML.
	    	int indexx = ((Integer)fieldIndexMap.get(fieldid)).intValue();
	  		
	  		HashMap<String, String> details = entityDetails.get(indexx);
	  		
	  		String xmlTag= details.get("xml_tag").toString();
	  		
	  		// An empty local value is stored as SQL NULL rather than an empty string.
	  		if(_value_to_db.length() > 0)
	  			contentNew.put(xmlTag, _value_to_db);
	  		else
	  			contentNew.putNull(xmlTag);
	  		
		  	// Blank server values are left out of the XML. Attachment entries also carry FileName
		  	// and FileType from the defaults and are marked for CDATA.
		  	if(_value_to_server.trim().length() > 0){	
		  		HashMap_towrite = new HashMap<String,String>();
		  		HashMap_towrite.put("xml_tag", xmlTag);
		  		HashMap_towrite.put("value", _value_to_server);
		  		
		  		if(fieldType == 13){
	    	  	
		  			HashMap_towrite.put("FileName", HashMap_defaults.get("CUSTTXT06"));
		  			HashMap_towrite.put("FileType", HashMap_defaults.get("CUSTTXT03"));
		  			HashMap_towrite.put("texttype", "cdata");
		  		}
		  		
		  		towriteXml.add(HashMap_towrite);
		  	}
	  				  		
		}
		
		// Runs only when the save script mentions fieldsOnDefault, with the collected record,
		// field definitions and XML list.
		if(onSaveScript.indexOf("fieldsOnDefault") > 1){
			if (javaScriptAPI == null) 
				javaScriptAPI = new JavaScriptAPI();
			javaScriptAPI.setContext(this);
			javaScriptAPI.setWebView(webViewSave);
			javaScriptAPI.invokeFieldsOnDefault(contentNew, entityDetails, towriteXml, null);
		}
		
		String returnresult = "true";
		
		if(readyToSent) {
		
			if(onSaveScript.indexOf("onPreSaveJSON") > 1){
			
				// After a password prompt whose answer matched, onPreSaveJSON is skipped and the
				// check counts as passed.
				if(isPwdPromptexists && isPwdMatches) {
					
					returnresult = "true";
				
				}else {
				
					returnresult = invokePreSaveJSON("onPreSaveJSON()",contentNew);
				}
			}
		
		}//ready to sent
		
		// For fieldsOnPreSave or fieldsOnSave, the result of the onPreSave or onSave call decides,
		// overriding the onPreSaveJSON result.
		if( readyToSent && onPreSave){
			
			returnresult = invokeFieldsOnSave();
			
		}
		
		// Saving goes ahead only when every required field is filled and the last script result is
		// exactly "true".
		if( readyToSent && returnresult.equals("true")) {
			
			//ADD THE UID to the collection towriteXML after the Type element
			HashMap_towrite = new HashMap<String,String>();
			HashMap_towrite.put("xml_tag", "UID");
			HashMap_towrite.put("value", UID);
			// Inserted at index 1, right after Type, so the XML begins with Type, UID, PIN and
			// requestId.
			towriteXml.add(1, HashMap_towrite);

			contentNew.put("uid", UID);
			contentNew.put("devicerowid", UID);
			// A return of -1 is taken as failure. Relations, the request queue, alerts and
			// onSaveJSON are then skipped, and the screen stays open.
			long ret = dbUtils.setEntityValues(moduleId, contentNew);
			
			// A return of -1 from setEntityValues means failure, and then everything after the
			// insert is skipped and the screen stays open.
			if(ret != -1){
				
				ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
				
				for(int i = 0; i < referenceArrayList.size(); i++){
					
					HashMap<String, Object> hash = referenceArrayList.get(i);
					int reftype = (Integer)hash.get("reftype");
					
					// A normal reference adds one parent link from the referenced record to the
					// new one.
					if(reftype == 4){
						
						ContentValues cv = new ContentValues();
						cv.put("parenttype", (String)hash.get("moduleid"));
						cv.put("childtype", moduleId);
						cv.put("parentid", (String)hash.get("uid"));
						cv.put("childid", UID);
						queries.add(cv);
					}else if(reftype == 12){
						
						ContentValues cv = new ContentValues();
						cv.put("parenttype", (String)hash.get("moduleid"));
						cv.put("childtype", moduleId);
						cv.put("parentid", (String)hash.get("uid"));
						cv.put("childid", UID);
						
						queries.add(cv);
						
						// An implicit reference also copies each relation in which the referenced
						// record is the child, so the new record is linked to that record's own
						// parents as well.
						String qq = "select * from me_datarelation where childid=?";
						ArrayList<HashMap<String, String>> parentDetails = dbUtils.getValues(qq, new String[]{
								(String)hash.get("uid")
						});
						
						for(int id = 0; id < parentDetails.size(); id++){
							
							HashMap<String, String> hashtt = parentDetails.get(id);
							
							ContentValues cv1 = new ContentValues();
							cv1.put("parentid", hashtt.get("parentid"));
							cv1.put("childid", UID);
							cv1.put("parenttype", hashtt.get("parenttype"));
							cv1.put("childtype", moduleId);
							
							queries.add(cv1);
						}
					}
				}
				
				if(queries.size() > 0){
					
					dbUtils.insert("me_datarelation", queries);
				}
				
				// Outside demo mode the request XML is queued in me_requestqueue; in demo mode no
				// request is queued and a success alert is recorded instead.
				if(!Me.isDemo()){
				
				  XMLUtils xmlUtils = new XMLUtils();
				  String xmldata = xmlUtils.writeXml("New",towriteXml);
				  
				  Me.appLog("Adding request to QUEUE(New): "+xmldata);
				  
				  ContentValues cvv = new ContentValues();
				  cvv.put("uid", UID);
				  cvv.put("requestId", requestId);
				  cvv.put("operation_type", "New");
				  cvv.put("module_id", moduleId);
				  cvv.put("xml_data", xmldata);
				  
				  ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
				  vc.add(cvv);
				  
				  //Insert the new record into me_requestqueue
				  dbUtils.insert("me_requestqueue",vc);
				}else{
												
					// The alert row uses alert type 8, the current time in milliseconds, the
					// module's "New" title and the new record's heading.
					ContentValues cvn = new ContentValues();
					Time now = new Time();now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));
		
					String title = Me.getMessage("new",R.string.New)+" "+dbUtils.getModuleMenuName(moduleId);
					String statuss = Me.getMessage("success",R.string.Success);
					String details = dbUtils.getEntityHeading(moduleId, UID);
	            		
					cvn.put("uid",UID);
					cvn.put("alert_type",8);					
					cvn.put("module_id", moduleId);
					cvn.put("title", title);
					cvn.put("received_date", currentTime);
					cvn.put("details", details);
					cvn.put("status",statuss);
					cvn.put("message", "");
	            		
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cvn);
					dbUtils.insert("me_alertdata", v);
					
					// A status notification follows only when notifications for new records of
					// this module are enabled.
					if(dbUtils.isNotificationsNeeded(moduleId, "notifnew")){
						
						title = statuss + ", " + title;	            						
						CommonInstance.commonthreads.meNotification(title, details, title, moduleId,UID);
					}
            		        												
				}
				
				((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, null);
					
				// Clears the cached record store for this module and marks the module in the
				// "updatelist" preferences.
				SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", Context.MODE_PRIVATE);
    			SharedPreferences.Editor prefsEditor = activationPrefs.edit();
    			prefsEditor.putBoolean(moduleId, true);
    			prefsEditor.commit();
    			
				// onSaveJSON runs after the insert, with the record values including its UID.
				if(onSaveScript.indexOf("onSaveJSON") > 1){

					contentNew.put("uid", UID);
					contentNew.put("devicerowid", UID);
					if (javaScriptAPI == null) 
						javaScriptAPI = new JavaScriptAPI();
					javaScriptAPI.setContext(this);
					javaScriptAPI.setWebView(webViewSave);
					javaScriptAPI.invokeOnSaveJSON(moduleId,"onSaveJSON()",contentNew);
				}
				
				//Record Created
				dbUtils.updateDeviceUsageTable("records_created","1");
				
				// Uploading records to service.
        		if(!Me.isDemo()){
	        		// The upload runs on a new thread, outside demo mode, so the screen can finish
	        		// without waiting for it.
	        		Thread dd = new Thread(){
						@Override
						public void run() {
							
							Me.sendToServerUsingService(); //Upload Android Records
						}
					};
					
					dd.start();
        		}
			} else {
				// The failure is logged, and the method returns without setting a result or
				// closing.
				Me.appLog("Local insert failed for module: "+moduleId);
				return;
			}//ret!=-1

			    // Reached once validation and the scripts passed and the insert succeeded.
			    Intent resultIntent = new Intent();

				// REFRESH true tells the caller a record was added.
				resultIntent.putExtra("REFRESH", true);

				setResult(Activity.RESULT_OK, resultIntent);
			
				finish();
		}
	}
	
	/**
	 * Builds the dialogs opened by showDialog: 0 is a date picker on today, 1 a multi-choice list
	 * over _options, and 2 a 12-hour time picker on the current time.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog=null;
        Calendar c;
        int year;
        int month;
        int day;
        int hour;
        int minute;
        switch (id) {
        case 0:
            // Get the current date
        	c = Calendar.getInstance();
	        year = c.get(Calendar.YEAR);
	        month = c.get(Calendar.MONTH);
	        day = c.get(Calendar.DAY_OF_MONTH);

	        dialog = new DatePickerDialog(this,               
	                    mDateSetListener,
	                    year, month, day);
            break;
        case 1:
        	// Id 1 reads _options and _selections as they are when the dialog is first created.
        	dialog = new AlertDialog.Builder(this)
            .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
            .setPositiveButton(Me.getMessage("ok",R.string.OK), new DialogButtonClickHandler())
            .create();
        	break;
        case 2:
	        // Get the current time
			c = Calendar.getInstance();
	        hour = c.get(Calendar.HOUR_OF_DAY);
	        minute = c.get(Calendar.MINUTE);

	        // The final false asks for the 12-hour clock.
	        dialog = new TimePickerDialog(this,               
	                    mTimeSetListener,
	                    hour, minute,false);
            break;                
        }
        return dialog;
    }
	
	/**
	 * Ticks in dialog 1 are not tracked here; the OK handler reads _selections instead.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
		{
			public void onClick(DialogInterface dialog, int clicked, boolean selected)
			{
				
			}
		}

		/**
		 * OK rebuilds _optionText from the ticked options through setValues.
		 */
		public class DialogButtonClickHandler implements DialogInterface.OnClickListener
		{
			public void onClick(DialogInterface dialog, int clicked)
			{
				switch (clicked)
				{
				case DialogInterface.BUTTON_POSITIVE:
					_optionText.setText("");
					setValues();
					break;
				}
			}
		}

		//the callback received when the user "sets" the date in the dialog
		private DatePickerDialog.OnDateSetListener mDateSetListener =
		    new DatePickerDialog.OnDateSetListener() {

		        // Stores midnight local time of the picked day, shown as "MMM dd, yyyy" and tagged
		        // with its milliseconds for saving. Time.set takes a zero-based month, as the
		        // picker gives it.
		        public void onDateSet(DatePicker view, int year, 
		                              int monthOfYear, int dayOfMonth) {
		        	
		        	Time t = new Time();
		        	t.set(dayOfMonth, monthOfYear, year);
		        	long longt = t.toMillis(true);
		        	String time = (String) android.text.format.DateFormat.format("MMM dd, yyyy", longt);
		        	    	
		            referenceField.setText(time);
		            referenceField.setTag(longt);
		        }
		    };
		    
		  //the callback received when the user "sets" the time in the dialog
		    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		        new TimePickerDialog.OnTimeSetListener() {

		            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		            	
		            	// Hours after 12 are shown minus 12 with "PM", and other hours as they are
		            	// with "AM"; the minute is not padded, so 14:05 shows "2:5 PM".
		            	if(hourOfDay > 12) 
		            		referenceField.setText(hourOfDay - 12 + ":" + minute + " "+"PM");
		            	else
		            		referenceField.setText(hourOfDay + ":" + minute + " " + "AM");			            	 
		            	// The tag is what save stores: today at the picked time, in ms.
		            	Calendar picked = Calendar.getInstance();
		            	picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
		            	picked.set(Calendar.MINUTE, minute);
		            	referenceField.setTag(picked.getTimeInMillis());
		            }
		        };

		/**
		 * Appends each ticked option to the text, with ", " between them; ticks on A and C give
		 * "A, C".
		 */
		protected void setValues() {
			
			for (int i = 0; i < _options.length; i++) {
				String str =  _optionText.getText().toString();
				
				if(str.length() > 0)
					str = str + ", ";
				
				   if (_selections[i]) 
				      _optionText.setText(str + _options[i]);
			}
		}
      
      /**
       * Runs on the bridge thread after each MyJS.retValue while defaults are being gathered. The
       * fieldsOnDefault reply is parsed into a list of fields, then getDefaultValueOf<Field> is
       * called for each in turn, and reload rebuilds the form after the last reply.
       */
      private void performScriptmanipulation(){
    	  
    	  try{
    	  if(invokedJSFun.equals("fieldsOnDefault")){
    		  
    		  // The fieldsOnDefault reply is a "|"-separated list of entries such as "Status-Type"
    		  // or "Owner"; the part before "-" is the field, and the part after names the value
    		  // passed as its argument.
    		  STokenizer fieldvalues = new STokenizer(retval,"|");
    		  while(fieldvalues.hasMoreTokens()) {
    			  
    			  HashMap<String, String> method_argument = new HashMap<String, String>();
    			  String fieldxm = fieldvalues.nextToken();
    			  
    			  // For example, "Status-Type" asks getDefaultValueOfStatus with the default of
    			  // Type, and "Owner" asks getDefaultValueOfOwner with no argument.
    			  if(fieldxm.indexOf("-") > 0){
	    			  	  String fieldXml = fieldxm.substring(fieldxm.indexOf("-") + 1);
		    			  String argValue = "";
		    			  
		    			  fieldxm = fieldxm.substring(0, fieldxm.indexOf("-"));
		    			  
		    			  // A source of the form "module.field" is read from the parent record,
		    			  // but only when the module matches parentId; otherwise the argument
		    			  // stays "".
		    			  if(fieldXml.indexOf(".") > 0){
		    				  
		    				  String Parentmid = fieldXml.substring(0, fieldXml.indexOf("."));
		    				  fieldXml = fieldXml.substring(fieldXml.indexOf(".") + 1);
		    				  
		    				  if(Parentmid.equals(parentId)){
		    					  
		    					  HashMap<String, ?> contentNewChild = dbUtils.getModuleDetails(parentId, parentUID, false);
		    					  argValue = (String)contentNewChild.get(fieldXml);
		    				  }
		    				  
		    			  }else{
		    				  
		    				  argValue = HashMap_defaults.get(fieldXml);
		    			  }
		    			  
		    			  method_argument.put(fieldxm, argValue);
		    			  
		    			  
    			  }else{
    				  
    				  method_argument.put(fieldxm, "");  
    			  }
    			  
    			  create_Defaults.add(method_argument);
    		  }
    		  
    			 // The first entry is asked for here, and the state moves to getDefaultValueOf so
    			 // the next reply is treated as its value.
    			 HashMap<String, String> meth_arg = create_Defaults.get(0);
    			 
    			 final String method = (String)meth_arg.keySet().toArray()[0];
    			 final String args = meth_arg.get(method);
    			 jfield = method;
		
			        runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			          		if(args.equals(""))
	    			    	 	webView.loadUrl("javascript:getDefaultValueOf"+method+"();");
	    			    	 else
	    			    	 	webView.loadUrl("javascript:getDefaultValueOf"+method+"("+toJsStringLiteral(args)+");");
	
			            }
			        });
	    		 
    		 // Calls into the WebView are posted to the UI thread because this method runs on the
    		 // bridge thread.
    		 invokedJSFun = "getDefaultValueOf";
    		 return;
    		  
    	  }
    	  
    	  // Each reply is the default for jfield; a reply of the form "module.field" takes that
    	  // field from the parent record, when the module matches parentId.
    	  if(invokedJSFun.equals("getDefaultValueOf")){
    		  
    		
    		  if(retval.indexOf(".") > 0){
				  
				  String Parentmid = retval.substring(0, retval.indexOf("."));
				  retval = retval.substring(retval.indexOf(".") + 1);
				  
				  if(Parentmid.equals(parentId)){
					  
					  HashMap<String, ?> contentNewChild = dbUtils.getModuleDetails(parentId, parentUID, false);
					  HashMap_defaults.put(jfield, (String)contentNewChild.get(retval));
					  
				  }
				  
			  }else{
				  
				  HashMap_defaults.put(jfield, retval);
			  }

    	
	    	  invokedJSFun = "";
	
	    	  int alsize = create_Defaults.size();
    		  // With three entries, the replies to entries 0 and 1 ask for entries 1 and 2, and
    		  // the reply to entry 2 finds the counter equal to 3 and rebuilds. A single entry
    		  // rebuilds after its first reply.
    		  if(alsize >1 && alsize!= oncreatemethcnt){
    			  
	    		  HashMap<String, String> meth_arg = create_Defaults.get(oncreatemethcnt);
	    		  jfield = (String)meth_arg.keySet().toArray()[0];
	    		  final String args = meth_arg.get(jfield);
	    		  
	    		  oncreatemethcnt++;
	    		  invokedJSFun = "getDefaultValueOf";
	    		
		    		runOnUiThread(new Runnable() {
		    			@Override
			    		  	public void run() {
			    		  		if(args.equals(""))
			    		  			webView.loadUrl("javascript:getDefaultValueOf"+jfield+"();");
			    		  		else
			    		  			webView.loadUrl("javascript:getDefaultValueOf"+jfield+"("+toJsStringLiteral(args)+");");
		    		  }
	    		});
    			  
    		  }
    		  else{
    			  
    			  // The last reply clears the state, so onCreate's deferral ends, and the form is
    			  // built with the gathered defaults.
    			  runOnUiThread(new Runnable() {
	    				
	    				@Override
	    				public void run() {
	    					
	    					reload();
	    					
	    				}
	    			});
    		  }
    	  }
    	  
    	  }catch(Exception exp){
    		  
        	  Me.appLog("Exception"+exp.toString());
        	  exp.printStackTrace();
          }
      }
      
      /**
       * Calls a pre-save function and acts on the first object of its JSON array reply by
       * "action": "select" calls the named follow-up, "validate" returns its "result", and
       * "showpasswordprompt" asks for the password and returns "false" for now.
       */
      private String invokePreSaveJSON(final String methodname, ContentValues contentNw){
    	  
    	  String returnresult = "false";
    	  
    	  try{
    		  
				retflag = false;
				retval = "";
				// The reply slot is cleared before the call, so only this call's reply ends the
				// wait.
				webViewSave.loadUrl("javascript:"+methodname+";");
    									
				int i = 0;
				// Spins until retValue sets the flag or the count reaches 200,000,000; on timeout
				// retval stays "", the JSON parse throws, and the method returns "false".
				while(!retflag) {                        			
					i++;
					if(i == 200000000)
						retflag = true;
				}
				
				final ContentValues contentNew= contentNw;
				
    			JSONArray jsonArray= new JSONArray(retval); 
    			
    			JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
    			
    			final String action= arrayElement_0.getString("action");

    			// "select" sends the reply object, reformatted by
    			// getSelectReturnStringWithoutData, to the named function and returns that call's
    			// outcome.
    			if(action.equals("select")){
    				
    				final String invoke = arrayElement_0.getString("invoke");

    				if(invoke != null && !invoke.equals("")){
    					
    					String Jsonstring = javaScriptAPI.getSelectReturnStringWithoutData(arrayElement_0);
    					
    					returnresult = invokePreSaveJSON(invoke+"("+Jsonstring+")",contentNew);
    				}

    			}else if(action.equals("validate")){
    			
    				JSONArray jsonArray2= new JSONArray(retval); 
    				
	    			JSONObject arrayElement_2 = jsonArray2.getJSONObject(0);
	    			
	    			returnresult = arrayElement_2.getString("result");//returnvalue
	    			
	    			// After a password prompt, a "true" result marks the password as matched and
	    			// starts the save again, which then skips this check.
	    			if(isPwdPromptexists){
	    				
	    				isPwdMatches = returnresult.equals("true");
	    				
	    				if(isPwdMatches)
	    					saveNewEntity();		    			
	    			}
    				    		  
    			}else if(action.equals("showpasswordprompt")){
    				
    				// The save in progress stops with "false"; the dialog's answer drives a second
    				// save attempt through the named function.
    				isPwdPromptexists = true;
    				
    				final String _invoke = arrayElement_0.getString("invoke");
    				
    				AlertDialog.Builder alert = new AlertDialog.Builder(this);

    				alert.setTitle(Me.getMessage("me.application.name", R.string.app_name));
    				alert.setMessage(Me.getMessage("enter.crm.password", R.string.enter_crm_password));

    				// Set an EditText view to get user input 
    				final EditText input = new EditText(this);
    				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    				input.setHint(Me.getMessage("login.pass",R.string.password));
    			
    				alert.setView(input);

    				alert.setPositiveButton(Me.getMessage("ok",R.string.OK), new DialogInterface.OnClickListener() {
    				
    					String _result = "false";
    					
    					public void onClick(DialogInterface dialog, int whichButton) {
    				
    						String value = input.getText().toString();
    				  
    						// The typed text is compared with the stored CRM password, and the
    						// named function gets 'true' or 'false'; its reply is handled by the
    						// nested call.
    						if(Me.getCrmPassword().equals(value)) {

    							invokePreSaveJSON(_invoke+"('true')",contentNew);
    		    			
    						} else {

    							invokePreSaveJSON(_invoke+"('false')",contentNew);
    						}
    						
    					}
    				});

    				alert.setNegativeButton(Me.getMessage("cancel",R.string.Cancel), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    				  
    				  // Canceled.
    				  }
    				});
    		  
    				alert.show();
    		  	}
 
    			
			}catch(Exception exp){
      	  
				Me.appLog("Exception: "+exp.toString());
				exp.printStackTrace();
			}

			return returnresult;
      }
      
      /**
       * Waits for the fieldsOnPreSave or fieldsOnSave reply started at the top of saveNewEntity,
       * gathers the values it names, passes them to onPreSave or onSave, and returns that reply.
       * It returns "true" when no reply comes.
       */
      private String invokeFieldsOnSave(){
    	  
          String returnresult = "true";
    	  
    	  try{
				
    		int i = 0;  
    		// Same bounded spin as in invokePreSaveJSON; a timeout leaves retval empty, which
    		// yields no values.
    		while(!retflag) {                        			
  				i++;
  				if(i == 200000000)
  					retflag = true;
  			}
      				
    		// The reply is a comma list of references such as "Name", "this.Name" or "12.City";
    		// each becomes one quoted argument.
    		STokenizer fieldvalues = new STokenizer(retval,",");
    		String sendvalues="";
    		  
    		while(fieldvalues.hasMoreTokens()) {
    			  
    			String jfield = fieldvalues.nextToken();
    			  
    			if(jfield.indexOf(".") > 0){
    				  
    				String childmid = jfield.substring(0, jfield.indexOf("."));
    				
    				// A prefix other than this, This or the current module id names another
    				// module. Its value is read from the linked record, whose uid is taken from
    				// the reference field that joins the two modules.
    				if(!childmid.equals("this") && !childmid.equals("This") && !childmid.equals(moduleId)){

    					jfield = jfield.substring(jfield.indexOf(".") + 1);
    				  
    					// The joining field is looked up in both directions, first on this module
    					// pointing to the other, then the reverse.
    					String refFieldXml = dbUtils.getRefFieldXml(moduleId, childmid);
    					 
    					if(refFieldXml.equals(""))
    						refFieldXml = dbUtils.getRefFieldXml(childmid, moduleId);
    								     						    				  
    					String childuid = (String)contentNew.get(refFieldXml);
	    				  
	    				HashMap<String, ?> contentNewChild = dbUtils.getModuleDetails(childmid, childuid, false);
	    				
	    				sendvalues += toJsStringLiteral((String)contentNewChild.get(jfield)) + ",";
	    				  
    				}else{
    					
    					jfield = jfield.substring(jfield.indexOf(".") + 1);
      				  
    					sendvalues += toJsStringLiteral((String)contentNew.get(jfield)) + ",";      				  
      			  
    				}
    				  
    			 }else{
    				  
    				 	sendvalues += toJsStringLiteral((String)contentNew.get(jfield)) + ",";
    			  
    			 }
    		 } //End of WHILE
    		  
    		 if(sendvalues.length() > 0)
    			 sendvalues = sendvalues.substring(0, sendvalues.length() - 1);
    		  
    		 retval = "";
    		 retflag = false;
    		
    		 // onPreSave is preferred when both names appear; for example, "Name,12.City" leads to
    		 // onPreSave('<Name>','<City>'), with each value quoted by toJsStringLiteral.
    		 if(onSaveScript.indexOf("onPreSave") > 1){
		    			
		    	 webViewSave.loadUrl("javascript:onPreSave("+sendvalues+");");
		    		
    		 }else if(onSaveScript.indexOf("onSave") > 1){

    			 webViewSave.loadUrl("javascript:onSave("+sendvalues+");");
    		
    		 }
    			
    		 i = 0;
    		 // A second spin waits for the reply to onPreSave or onSave; an empty reply keeps the
    		 // result "true".
    		 while(!retflag) {                        			
    			 i++;
  				if(i == 200000000)
  					retflag = true;
  			 }
    			  	
  			 if(!retval.equals(""))
  				 returnresult = retval;
			    			
  			 retflag = false;
  			 retval = "";
    			         	  
				
    	  }catch(Exception exp){
    		  
    		  Me.appLog("Exception: "+exp.getMessage());
        	  exp.printStackTrace();
          }
    	  
    	  return returnresult;
      }
      
      
      //Quotes a value as a single-quoted JavaScript string literal for use in a javascript: URL
      private static String toJsStringLiteral(String value){
    	  
    	  // A null value becomes the text null inside quotes rather than a JavaScript null.
    	  String s = (value == null) ? "null" : value;
    	  StringBuilder sb = new StringBuilder("'");
    	  for(int k = 0; k < s.length(); k++){
    		  char ch = s.charAt(k);
    		  if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' ')
    			  sb.append(ch);
    		  else
    			  sb.append(String.format("\\u%04x", (int) ch));
    	  }
    	  sb.append("'");
    	  return sb.toString();
      }
      
      /**
       * Bridge object exposed to the page as "meandroid"; its methods run on the WebView's bridge
       * thread, not the UI thread.
       */
      public class MyJS {
		  @JavascriptInterface
		  public void retValue(String s) {
			  
			  // The value is written before the flag, so a loop that sees the flag reads the
			  // matching value.
			  retval = s;
			  retflag = true;
			  // While defaults are being gathered, each reply also advances
			  // performScriptmanipulation.
			  if( invokedJSFun.equals("fieldsOnDefault") || invokedJSFun.equals("getDefaultValueOf")){
	    		  
	    		   performScriptmanipulation();
	    	  	}
		  }
		  
		  @JavascriptInterface
		  public void retAlertValue(final String s) {
			  
			 // Dialogs must be built on the UI thread, so the alert is posted there.
			 runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
			 AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(RecordNew.this);

			 	// A leading "$" marks a message key; the text after it is passed to getMessage
			 	// rather than shown as is.
			 	if(s.startsWith("$")) {
			 		
			 		dlgAlert.setMessage(Me.getMessage(s.substring(1)));
			 	
			 	} else {
			 		
			 		dlgAlert.setMessage(s);
			 	
			 	}
			 	
			    dlgAlert.setTitle(getString(R.string.app_name));
			    dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK),null);
	
			    dlgAlert.setCancelable(true);
			    
			    dlgAlert.create().show();
			 }
			 });
					
		  }
      }
}
