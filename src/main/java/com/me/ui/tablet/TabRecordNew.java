/*
 * Builds and saves a new record for one module. When the module's description carries an HTML
 * component, a local HTML page in a WebView replaces the form. Otherwise a TableLayout is filled
 * with one row per field from the module's field metadata. Each row's label TextView carries the
 * field type as its id and "Required" as its tag, and the value view sits at child index 1. Module
 * scripts for create, save and cancel run in hidden WebViews and answer through the "meandroid"
 * bridge, which sets retval and retflag; the save helpers spin on these. Saving validates the
 * rows, inserts the local row and its relation rows, and then either queues an XML "New" request
 * or, in demo mode, writes a local alert.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.MeHTMLInterface;
import com.me.utils.STokenizer;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for reference fields of types 4 and 12, so onClick below
 * opens their pickers.
 */
public class TabRecordNew extends Activity implements View.OnClickListener{

	/**
	 * Runs the module's onCancel script so that Cancel can ask it whether to close.
	 */
	private WebView webViewCancel;
	/**
	 * Runs the module's onSave script and always has a MyJS bridge, so every save-time answer
	 * lands in retval.
	 */
	private WebView webViewSave;
	/**
	 * Runs the module's onCreate script; its bridge is MyJS only when the script uses
	 * fieldsOnDefault().
	 */
	private WebView webView;
	/**
	 * One map per form field, from cad_formfields joined with its group row; the position in this
	 * list is the index stored in fieldIndexMap and passed to addNewRow.
	 */
	ArrayList<HashMap<String, String>> entityDetails;
	/**
	 * Rules with the keys "condtion", "fieldid" and "type"; when this is null, checkbox and
	 * spinner changes trigger no conditional refresh.
	 */
	ArrayList<HashMap<String, String>> conditionalFields;
	/**
	 * Maps field_id to its position in entityDetails; the form readers use it to find a row's
	 * xml_tag from the row's tag.
	 */
	HashMap<String, Object> fieldIndexMap;
	/**
	 * Maps xml_tag to a default value that overrides the field's own default; it is filled from
	 * the intent for type 13, from script answers and from the attachment picker.
	 */
	HashMap<String, String> HashMap_defaults;
	JavaScriptAPI javaScriptAPI;
	MeApp Me;
	/**
	 * Maps a parent field's xml_tag to the field ids of rows that depend on it, joined with "|"
	 * when there are several; those rows are cleared whenever the parent changes.
	 */
	HashMap<String, String> parentFields;
	DBUtils dbUtils = new DBUtils();
	/**
	 * The field whose picker or dialog is open; the date and time listeners, the multi-select OK
	 * button and onActivityResult all write into it.
	 */
	EditText referenceField;
	/**
	 * Column values collected by saveNewEntity; getSelectReturnString and invokeFieldsOnSave read
	 * them later while the same save is still running.
	 */
	ContentValues contentNew;
	boolean implicitExist = false;
	String implicitValue = "";
	/**
	 * References found during a save, each holding uid, moduleid and reftype 4 or 12; they become
	 * me_datarelation rows once the record is inserted.
	 */
	ArrayList<HashMap<String, Object>> referenceArrayList = new ArrayList<HashMap<String,Object>>();

	/**
	 * Scratch references to the views of the row being built; every addNewRow call reassigns them.
	 */
	TableRow tableRow = null;
	TextView labelField = null;
	EditText textField = null;
	Spinner selectField = null;
	CheckBox checkBox = null;
	DBUtils dbutils;
	/**
	 * Written by MyJS.retValue on the WebView bridge thread and read by spin loops on the UI
	 * thread; volatile lets each loop see the new value.
	 */
	volatile String retval = "";
	volatile boolean retflag = false;
	String onCreateScript = "";
	String onSaveScript = "";
	String onCancelScript = "";
	String base64String = "";
	TableLayout tableLayout;
	boolean isReload;
	String moduleId;
	String currentGroupId = null;
	String moduleType;
	/**
	 * State for the multi-select dialog: the option names, one checked flag per option, and the
	 * names picked so far in the order they were picked.
	 */
	CharSequence[] _options;
	boolean[] _selections;
	List<String> _optionsSelected;
	protected EditText _optionText;
	/**
	 * Current step of the create-time default chain: "fieldsOnDefault", "getDefaultValueOf" or ""
	 * once the chain is finished.
	 */
	String invokedJSFun ="";
	/**
	 * The xml_tag whose default the pending getDefaultValueOf call is resolving.
	 */
	String jfield= "";
	/**
	 * Set by the password prompt path of invokePreSaveJSON; once both are true, the re-entered
	 * save skips onPreSaveJSON.
	 */
	boolean isPwdPromptexists , isPwdMatches ;
	/**
	 * One single-key map per token of the fieldsOnDefault answer, from method suffix to argument
	 * value, called in list order.
	 */
	ArrayList<HashMap<String,String>> create_Defaults = new ArrayList<HashMap<String,String>>();
	/**
	 * Index of the next create_Defaults entry to call; it starts at 1 because entry 0 is called
	 * directly by the first phase.
	 */
	int oncreatemethcnt = 1;
	String parentId, parentUID;
	HashMap<String, String> parentRecords;
	/**
	 * isSaveButtonClicked blocks a second Save tap until a failure or an alert clears it.
	 */
	boolean isSaveButtonClicked, isHTMLcontent;
	/**
	 * Pixel widths of the label and value columns, computed in onCreate from the display width.
	 */
	int width_Label,width_Data;
	/**
	 * UID of the record being saved, set at the start of saveNewEntity; retCreateNew passes it as
	 * parentUID to a child form.
	 */
	String currentUID ="";
	/**
	 * Every intent extra; a non-empty extra keyed by a field's xml_tag replaces that field's
	 * default, which is how child forms are prefilled.
	 */
	Bundle defaultBundle;
	/**
	 * Ordered xml_tag/value pairs that XMLUtils turns into the queued request body.
	 */
	ArrayList<HashMap<String, String>> towriteXml;
	int currentFieldid;
	ProgressDialog loadingDailog;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MeApp supplies logging, localized messages, device and record ids, and demo-mode checks
		// throughout.
		Me = new MeApp();
		dbutils  = new DBUtils();
		String title = getIntent().getStringExtra("menuname");
		// A menu name that already starts with "New" is used as the title unchanged; any other
		// name gets the localized "new" word in front.
		if(title.startsWith("New")){
			setTitle(title);
		}else{
			setTitle(Me.getMessage("new", R.string.New)+" "+title);
		}

		setContentView(R.layout.tablet_list_new);
		moduleId = getIntent().getStringExtra("moduleid");
		parentId = getIntent().getStringExtra("parentId");
		parentUID =  getIntent().getStringExtra("parentUID");
		moduleType = getIntent().getStringExtra("moduletype");
		Me.appLog("New Record for module: "+moduleId);

		// The module description is cached in the application object; a non-empty html_newrecord
		// switches the whole screen to an HTML component.
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		String html_newrecord = (String) persistantStore.get(moduleId).get("html_newrecord");
		defaultBundle = getIntent().getExtras();
		if(html_newrecord.length() > 0){
			/*execute HTML*/
			isHTMLcontent = true;
			HashMap<String, String> dataHtml = dbutils.getHtmlComponenets(moduleId, html_newrecord);
			String htmlpath =  dataHtml.get("subfolder")+"/"+dataHtml.get("file_name");
			WebView webViewHtml = (WebView) findViewById(R.id.webViewHtml);
			webViewHtml.setWebChromeClient(new WebChromeClient());
			webViewHtml.setWebViewClient(new WebViewClient());
			webViewHtml.getSettings().setJavaScriptEnabled(true);

			// The HTML page receives only the parent uid, under the key "uid", as its record
			// values.
			MeHTMLInterface htmlInterface = new MeHTMLInterface(this, webViewHtml);
			HashMap<String,String> hMap = new HashMap<String, String>();
			hMap.put("uid", parentUID);
			htmlInterface.updateRecordValues(hMap );
			webViewHtml.addJavascriptInterface(htmlInterface, "meandroid");	
			// The page path is subfolder/file_name under the app's HtmlComponents directory.
			webViewHtml.loadUrl("file://" + getFilesDir() + "/HtmlComponents/"+htmlpath);
			findViewById(R.id.shadowview2).setVisibility(View.GONE);
			setTitle("");
		}else{
			//not a html
			HashMap_defaults = new HashMap<String, String>();
			isHTMLcontent = false;
			isReload = true;
			// For module type 13 the picked file's base64 text comes from the application, and the
			// picker's values arrive as the "defaultvalues" extra.
			if(Integer.parseInt(moduleType)==13){
				base64String =((MobileEdgeApp) MeMain.me.getApplicationContext()).getAttachmentBase64();
				HashMap_defaults.putAll((HashMap<String, String>) getIntent().getSerializableExtra("defaultvalues"));

			}

			// An empty script means no create-time scripting; the WebView is still set up but
			// nothing is loaded into it.
			onCreateScript = dbUtils.getJavascript(moduleId,"onCreate");
			try{
				webView = (WebView) findViewById(R.id.webView1); 
				webView.getSettings().setJavaScriptEnabled(true);
				// When the create script calls fieldsOnDefault(), MyJS is the bridge so that its
				// answers drive performScriptmanipulation; otherwise the shared JavaScriptAPI
				// interface is used.
				if(onCreateScript.indexOf("fieldsOnDefault()") > 0){ 
					webView.addJavascriptInterface(new MyJS(), "meandroid");
				}else{
					if(javaScriptAPI == null)
						javaScriptAPI = new JavaScriptAPI();
					webView.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
				}
				// Console messages from the script are logged and forwarded to the page's
				// onErrorInvoke, if the page defines one, as a one-element JSON array.
				webView.setWebChromeClient(new WebChromeClient(){
					@Deprecated
					@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID) {
						Me.appLog("onConsoleMessage: " + message);
						String jsonStr = "[{\"message\":"+toJsString(Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)
								+" - " + message) + "}]";
						webView.loadUrl("javascript:if(typeof onErrorInvoke==='function')onErrorInvoke(" + jsonStr + ");"); 
						super.onConsoleMessage(message, lineNumber, sourceID);
					}				
				});
				if(!onCreateScript.equals(""))
				{
					// The JSLibrary base URL lets the script load library files by relative path.
					webView.loadDataWithBaseURL("file://" + this.getFilesDir().getAbsolutePath() + "/JSLibrary/", onCreateScript, "text/html", "UTF-8", null);
					// When fieldsOnDefault is used, the client set further down replaces this one,
					// so load errors are then not forwarded.
					webView.setWebViewClient(new WebViewClient(){
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							Me.appLog("onReceivedError: "+description);
							String jsonStr = "[{\"message\":\""+Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)
									+" - "+description+"\"}]";
							webView.loadUrl("javascript:onErrorInvoke("+jsonStr+");");
							super.onReceivedError(view, errorCode, description, failingUrl);
						}
					});  

				}
				// The cancel WebView always uses the shared JavaScriptAPI interface, because the
				// cancel helpers receive their answers there.
				webViewCancel = (WebView) findViewById(R.id.webView2); 
				webViewCancel.getSettings().setJavaScriptEnabled(true);
				webViewCancel.setWebChromeClient(new WebChromeClient());
				if(javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				webViewCancel.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
				onCancelScript = dbUtils.getJavascript(moduleId,"onCancel");
				if(!onCancelScript.equals(""))
					webViewCancel.loadDataWithBaseURL("file://" + this.getFilesDir().getAbsolutePath() + "/JSLibrary/", onCancelScript, "text/html", "UTF-8", null);
			}
			catch(Exception e){
				Log.v("JAC LOG", e.toString());
			}
			// The value 0 is the platform's landscape orientation constant.
			setRequestedOrientation(0);
			Display display = getWindowManager().getDefaultDisplay(); 
			Point size = new Point();
			display.getSize(size);
			// The label column takes 40 percent of the width and the value column 60 percent, and
			// each is then scaled by 0.6; on a 1280 px display this gives 307 px and 460 px.
			width_Label = (int)((size.x)*0.40);
			width_Data = (int) ((size.x)*0.60);
			width_Label = (int)(width_Label*0.6);
			width_Data =(int) (width_Data*.6);

			tableLayout = (TableLayout) findViewById(R.id.myTableLayoutTablet);
			tableLayout.setVisibility(View.VISIBLE);

			findViewById(R.id.webViewHtml).setVisibility(View.GONE);

			moduleId = getIntent().getStringExtra("moduleid");
			parentId = getIntent().getStringExtra("parentId");
			parentUID =  getIntent().getStringExtra("parentUID");
			fieldIndexMap = new  HashMap<String, Object>();
			// Rule lists are parsed once here; reload and the change listeners only read them.
			conditionalFields = dbUtils.parseFieldConditionsNew(moduleId);
			// Each field row also carries its group_id, and addNewRow inserts a separator row
			// wherever the group changes between consecutive fields.
			String query = "select a.*, b.group_id  from cad_fieldgroups b join cad_formfields a on b.field_id"+
					" = a.field_id where b.module_id = ?";
			entityDetails = dbUtils.getValues(query, new String[]{moduleId});
			// With a parent record, parentRecords maps module ids to the uids the parent refers
			// to, and type-4 fields whose target module matches are prefilled from it.
			if(parentUID != null ){
				parentRecords = dbUtils.getParentRecords(parentId, parentUID);

			}
			// Setting invokedJSFun makes onResume skip its first build; once the page has loaded,
			// fieldsOnDefault() runs and its answer starts the chain in performScriptmanipulation,
			// which builds the form when the chain ends.
			if(onCreateScript.indexOf("fieldsOnDefault()") > 0){
				invokedJSFun = "fieldsOnDefault";
				webView.setWebViewClient(new WebViewClient(){
					public void onPageFinished(WebView view, String url) {
						webView.loadUrl("javascript:fieldsOnDefault();");	
					}
				});
			}
			// The post-create hook receives the defaults map, which onResume uses when it builds
			// the rows.
			if(onCreateScript.indexOf("onPostCreateJSON") > 1){
				javaScriptAPI.setContext(this);
				javaScriptAPI.setWebView(webView);
				javaScriptAPI.invokePostCreateJSON("onPostCreateJSON()",HashMap_defaults);
			}

			try{
				webViewSave = (WebView) findViewById(R.id.webView3); 
				webViewSave.getSettings().setJavaScriptEnabled(true);
				webViewSave.setWebChromeClient(new WebChromeClient(){
					@Deprecated
					@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID) {
						Me.appLog("onConsoleMessage: "+message);
						String jsonStr = "[{\"message\":"+toJsString(Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)
								+" - "+message)+"}]";
						webViewSave.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke("+jsonStr+");"); 
						super.onConsoleMessage(message, lineNumber, sourceID);
					}				
				});
				// A new MyJS is attached here, so save-time answers arrive in retval exactly as
				// create-time answers do.
				webViewSave.addJavascriptInterface(new MyJS(), "meandroid");
				onSaveScript = dbUtils.getJavascript(moduleId,"onSave");
				if(!onSaveScript.equals("")){
					webViewSave.loadDataWithBaseURL("file://" + this.getFilesDir().getAbsolutePath() + "/JSLibrary/", onSaveScript, "text/html", "UTF-8", null);
					webViewSave.setWebViewClient(new WebViewClient(){
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							Me.appLog("onReceivedError: "+description);
							String jsonStr = "[{\"message\":\""+Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)
									+" - "+description+"\"}]";
							webViewSave.loadUrl("javascript:onErrorInvoke("+jsonStr+");");
							super.onReceivedError(view, errorCode, description, failingUrl);
						}
					}); 
				}
			}
			catch(Exception e){
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// HTML mode has no rows to build.
		if(!isHTMLcontent){
			// The form is built only once; onActivityResult also clears isReload, so coming back
			// from a picker keeps what the user typed.
			if((isReload || moduleType.equals(7)) && invokedJSFun.equals("") ){
				reload();
				isReload = false;
			}

		}

	}
	/**
	 * Rebuilds every row from entityDetails using the current HashMap_defaults, then applies each
	 * checkbox's default value to the conditional rules so that hidden and required states match
	 * the starting values.
	 */
	private void reload() {
		int rowCount = entityDetails.size();
		tableLayout.removeAllViews();
		for(int i=0; i < rowCount ; i++){
			HashMap<String, String> details = entityDetails.get(i);
			addNewRow(i, details, false, HashMap_defaults);		
		}
		if(conditionalFields != null){

			for(int i=0; i < rowCount ; i++){
				HashMap<String, String> details = entityDetails.get(i);				
				int field_type = Integer.parseInt(details.get("field_type"));
				String default_value = details.get("default_value").trim();
				String xml_tag = details.get("xml_tag").trim();
				// Only checkboxes (type 15) are replayed here, and their metadata default is used
				// rather than any override; spinners apply their rules through onItemSelected.
				if(field_type == 15){
					String status ="false";
					if(default_value.equalsIgnoreCase("true")||default_value.equalsIgnoreCase("1"))
						status = "true";
					conditionalFieldRefresh(xml_tag, status);
				}
			}
		}

	}
	/**
	 * Appends one label/value row for a field. The default value is taken from the metadata
	 * default, then from a non-empty intent extra, then from HashMap_defaults, each later source
	 * overriding the one before. A default of the text "null" means there is none.
	 */
	private void addNewRow(int index, HashMap<String, String> details,boolean isConditional,HashMap<String, String> HashMap_defaults ) {

		String field_label = details.get("field_label");
		int field_type = Integer.parseInt(details.get("field_type"));
		int field_length = Integer.parseInt(details.get("field_length"));
		String field_id = details.get("field_id");
		String field_options = details.get("other");
		String default_value = details.get("default_value").trim();
		String xml_tag  = details.get("xml_tag").trim();
		if(defaultBundle != null)
			if(defaultBundle.get(xml_tag)!= null && !defaultBundle.get(xml_tag).equals(""))
				default_value = (String) defaultBundle.get(xml_tag);

		String group_id = details.get("group_id");
		// A null argument, passed when a hidden field is shown again, falls back to the activity's
		// defaults.
		if(HashMap_defaults == null)HashMap_defaults = this.HashMap_defaults;
		boolean isHiddenField = false;
		// The options string is read by position: a '1' at index 0 marks the field required, a '2'
		// at index 1 marks it hidden, and a '1' at index 4 marks it read-only, so it must be at
		// least five characters long.
		isHiddenField = "2".equals( field_options.substring(1, 2));
		if(isHiddenField)
			isHiddenField = dbutils.isHideOnCondition("IsNew",field_id,HashMap_defaults);

		boolean isReadOnlyField = false;
		isReadOnlyField = "1".equals(field_options.substring(4,5));


		if(HashMap_defaults != null){
			if(HashMap_defaults.get(xml_tag)!= null)
				default_value = HashMap_defaults.get(xml_tag);
		}
		boolean isDefaultExists = false;
		if(default_value.equals("null")){
			isDefaultExists = false;
		}else{
			isDefaultExists = true;
		}
		tableRow = new TableRow(this);
		// The row's tag, the field_id, is the key used by findViewWithTag, clearTableRow, the
		// conditional helpers and every form reader.
		tableRow.setId(index+100);
		tableRow.setTag(field_id);
		tableRow.setGravity(Gravity.FILL);
		tableRow.setPadding(0,0,0,10);
		// This map is refilled on each rebuild with the same index for the same field.
		fieldIndexMap.put(field_id, index);
		int attribute = 0;
		// A non-empty attributes value picks the keyboard for text-like types: 1 for numbers, 2
		// for phone, 4 for URI; any other value leaves the default.
		if(!"".equals(details.get("attributes"))) attribute= Integer.parseInt(details.get("attributes").toString());
		labelField = new TextView(this);

		// The readers and the save validation check this "Required" tag, and
		// changeRequiredStateForThisField rewrites it at run time.
		if (field_options.startsWith("1")){
			labelField.setTextColor(Color.RED);
			labelField.setTag("Required");
		}else{
			labelField.setTag("");
		}
		if(isReadOnlyField){	
			labelField.setTextColor(Color.LTGRAY);
		}
		// The label's id is the field type, and the readers use it to decide how to read child 1
		// of the row.
		labelField.setId(field_type);
		labelField.setTextSize(18);
		labelField.setText(field_label);
		labelField.setSingleLine(false);
		labelField.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

			}
		});
		tableRow.addView(labelField,new TableRow.LayoutParams(width_Label,LayoutParams.WRAP_CONTENT));
		// Type 1 is single-line text limited to field_length characters.
		if (field_type == 1) {
			textField = new EditText(this);
			textField.setId(field_type);
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
				textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			textField.setSingleLine(true);
			textField.setEllipsize(TextUtils.TruncateAt.END);
			textField.setFilters(new InputFilter[] { 
					new InputFilter.LengthFilter(field_length) });

			if(isReadOnlyField){
				textField.setEnabled(false);
			}
			if(attribute == 1){
				textField.setInputType(InputType.TYPE_CLASS_NUMBER );
			}
			else if(attribute == 2){
				textField.setInputType(InputType.TYPE_CLASS_PHONE  );
			}else if(attribute == 4){

				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			tableRow.addView(textField);
		} else if (field_type == 2) {
			textField = new EditText(this);
			textField.setId(field_type);
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
				textField.setText("");
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			textField.setHint(field_label);
			if(isReadOnlyField){

				textField.setEnabled(false);
			}
			tableRow.addView(textField);
		} else if (field_type == 3) { 

			textField = new EditText(this);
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
			String time = (String) DateFormat.format("MMM dd, yyyy", longt);
			try{
				if(isDefaultExists){
					String deF = default_value.toString();
					if(!"Empty".equals(deF)){
						// A default starting with "Plus" is now plus the number that follows;
						// "Plus86400000" gives the same time tomorrow. Any other default is parsed
						// as absolute milliseconds. A parse failure leaves the text blank.
						if(deF.indexOf("Plus") != -1)
						{
							longt += Long.parseLong(deF.substring(4));
							textField.setText((String)DateFormat.format("MMM dd, yyyy", longt));
							textField.setTag(longt);
						}
						else
						{
							longt = Long.parseLong(deF);
							textField.setText((String)DateFormat.format("MMM dd, yyyy", longt));
							textField.setTag(longt);
						}
					}

				}else{
					textField.setText(time);
					textField.setTag(longt);
				}  
			} catch (Exception e) {
				e.printStackTrace();
			}			
			textField.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {

					// Dialog 0 is the date picker, and its listener writes the text and the
					// milliseconds tag into referenceField.
					referenceField = (EditText)v;
					showDialog(0);
				}
			});
			tableRow.addView(textField);

		}else if (field_type == 8) { 

			textField = new EditText(this);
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
			String time = (String) DateFormat.format("hh:mm:ss", longt);
			try{
				if(isDefaultExists){
					String deF = default_value.toString();
					if(!"Empty".equals(deF)){
						if(deF.indexOf("Plus") != -1)
						{
							longt += Long.parseLong(deF.substring(4));
							textField.setText((String)DateFormat.format("hh:mm:ss", longt));
							textField.setTag(longt);
						}
						else
						{
							longt = Long.parseLong(deF);
							textField.setText((String)DateFormat.format("hh:mm:ss", longt));
							textField.setTag(longt);
						}
					}

				}else{
					textField.setText(time);
					textField.setTag(longt);
				}  
			} catch (Exception e) {
				e.printStackTrace();
			}			
			textField.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {

					referenceField = (EditText)v;
					showDialog(2);
				}
			});
			tableRow.addView(textField);

		}else if(field_type == 4){
			textField = new EditText(this);
			textField.setTag(R.string.reffieldid,field_id);
			textField.setTag(field_length);
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setText("");
			textField.setWidth(width_Data);

			textField.setHint(field_label);
			textField.setTag(R.string.xmltag,xml_tag);
			// If this field points at the parent's module, the parent record is preselected;
			// otherwise the parent's own references are searched for one in the same target
			// module.
			if(parentId != null && Integer.parseInt(parentId) == field_length){
				textField.setTag(R.string.temptag,parentUID);
				textField.setText(dbUtils.getEntityHeading(parentId, parentUID));
			}else if(parentRecords != null){
				String pid = Integer.toString(field_length);
				String puid = parentRecords.get(pid);
				if(puid != null && puid.length() > 0){
					textField.setTag(R.string.temptag,puid);
					textField.setText(dbUtils.getEntityHeading(pid, puid));

				}
			}

			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			textField.setOnClickListener(this);
			if(isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);

		}else if(field_type == 12){
			textField = new EditText(this);
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			if(parentId != null && parentUID != null){
				textField.setTag(R.string.temptag,parentUID+"|"+parentId);
				textField.setText(dbUtils.getEntityHeading(parentId, parentUID));
			}
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			textField.setOnClickListener(this);
			if(isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);

		}else if (field_type == 5) {

			selectField = new Spinner(this);
			selectField.setTag(Integer.toString(field_length));

			selectField.setPrompt(field_label);
			final String p_element;
			selectField.setTag(R.string.reffieldid,xml_tag);
			if(isReadOnlyField)
				selectField.setEnabled(false);

			ArrayList<String> keywords = dbUtils.getKeywordsForNewAndEdit(field_length);
			// A first entry starting with KWHASPARENT marks a dependent list; the text after those
			// 11 characters is the parent's keyword list id. The list is emptied here and filled
			// on touch from the parent's current choice.
			if (keywords.size()>0 && keywords.get(0).startsWith("KWHASPARENT")) {
				String kid = keywords.get(0);
				p_element = kid.substring(kid.indexOf("KWHASPARENT") + 11, kid.length());
				keywords.clear();
				// This field is registered under the parent's xml_tag so that a change of the
				// parent clears it; a second dependant is prefixed, giving "idB|idA".
				if(parentFields == null)
					parentFields = new HashMap<String, String>();
				try{
					String xml_tag_parent = dbutils.getXmlTagFromKeywordId(p_element);
					if(parentFields.containsKey(xml_tag_parent)){
						String oldstr =  parentFields.get(xml_tag_parent);
						parentFields.put(xml_tag_parent, field_id+"|"+oldstr);
					}else{
						parentFields.put(xml_tag_parent,field_id);
					}
				}catch(Exception e){

				}
			} else 
				p_element = null;
			// Position 0 is always the localized "nil" entry, which the save treats as no value.
			keywords.add(0, Me.getMessage("nil", R.string.nil));			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, 
					keywords);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectField.setAdapter(adapter);
			// The default is a keyword id; it is turned into its display name and selected. If
			// that throws, the raw default is matched against the names instead.
			if(isDefaultExists){
				String keywordname = "";
				try {
					keywordname = dbutils.getKeywordFromId(default_value, xml_tag);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try{
					selectField.setSelection(keywords.indexOf(keywordname));
				}catch(Exception e){
					selectField.setSelection(keywords.indexOf(default_value));
					e.printStackTrace();
				}

			}
			final String _xml_tag = xml_tag;
			final String f_length = Integer.toString(field_length);
			// On every press, a dependent spinner refills its list from the parent's selection
			// before the drop-down opens. Returning false lets the spinner still handle the touch.
			selectField.setOnTouchListener(new View.OnTouchListener() {             
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {                                          


						if(p_element != null){
							ArrayList<String>keywordsNew = getKeywordsConditional(f_length,p_element);
							if(keywordsNew != null) {
								keywords.clear();
								keywords.add(0, Me.getMessage("nil", R.string.nil));
								keywords.addAll(keywordsNew);                    		
								adapter.notifyDataSetChanged();
							}
						}                  
						if(getCurrentFocus() != null) getCurrentFocus().clearFocus();

					}
					return false;
				}
			});


			selectField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// The first selection callback, fired when the spinner is first laid out, skips
				// the focus grab; later selections take focus away from any text field.
				boolean dontFireListener = true;
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

					Spinner spinner = (Spinner) parentView;
					if(!dontFireListener){
						spinner.setFocusableInTouchMode(true);
						spinner.requestFocus();
						spinner.setFocusableInTouchMode(false);
					}
					dontFireListener = false;

					// Rules are matched against the keyword's alias name, not the display text.
					if(conditionalFields!=null)
					{					
						String selectedStr =  (String) keywords.get(position);
						String aliasname = dbutils.getAliasNameFromKeywordId(spinner.getTag().toString(), selectedStr);
						conditionalFieldRefresh(_xml_tag, aliasname);	

					}
					/** clear values from the child dropdown lists **/
					HashMap<String, String> parentFields = TabRecordNew.this.parentFields;
					// Any rows that depend on this spinner are reset to empty, because their
					// choices were filtered by the old value.
					try{		
						if(parentFields != null ){
							String _xmltag = (String) spinner.getTag(R.string.reffieldid);
							String _field_id =  TabRecordNew.this.parentFields.get(_xmltag);
							if(_field_id != null)
							{
								if(_field_id.contains("|")){
									String [] flds = _field_id.split(Pattern.quote("|"));
									for(int i=0 ; i < flds.length ; i++)
										clearTableRow(flds[i]);
								}else{
									clearTableRow(_field_id);
								}					
							}

						}
					}catch(Exception e){

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {

				}
			});			
			tableRow.addView(selectField); 
			// The layout params exist only after addView, so the width is set afterwards.
			selectField.getLayoutParams().width =width_Data;

		}else if (field_type == 6) {

			textField = new EditText(this);
			textField.setId(field_type);
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
			{
				textField.setText(dbUtils.getOwner());
			}
			textField.setEnabled(false);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setWidth(width_Data);
			if(isReadOnlyField)
				textField.setEnabled(false);
			tableRow.addView(textField);
		}else if (field_type == 9) { 

			_optionText = new EditText(this);
			_optionText.setId(field_type);
			_optionText.setText("");
			_optionText.setInputType(InputType.TYPE_NULL);
			_optionText.setHint(field_label);
			_optionText.setWidth(width_Data);
			_optionText.setFocusableInTouchMode(false);
			_optionText.setTag(field_length);
			_optionText.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					EditText etext = (EditText) v;
					// Options are reloaded on every click, and an option starts checked when its
					// name is already in the text; an empty text splits to a single empty piece,
					// which is skipped.
					int flen = Integer.parseInt(etext.getTag().toString());
					ArrayList<String>keywords =  dbUtils.getKeywords(flen);
					_options = keywords.toArray(new CharSequence[keywords.size()]);
					_selections = new boolean[_options.length];
					_optionsSelected = new ArrayList<String>();
					String selText = etext.getText().toString();
					String [] selArray = selText.split(Pattern.quote(","));
					for(int j=0;j<selArray.length;j++)
					{
						if(selArray[j].length()>0)
							_optionsSelected.add(selArray[j]);	
					}			                 
					for(int i=0;i<_options.length;i++)
					{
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
		} else if (field_type == 10) { 

			textField = new EditText(this);
			textField.setTag(field_length);
			textField.setId(field_type);
			textField.setHint(field_label);
			textField.setWidth(width_Data);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			textField.setTag(R.string.temptag,field_label);
			if(isReadOnlyField)
				textField.setEnabled(false);
			Time t = new Time();
			t.setToNow();
			long longt = t.toMillis(true);
			String time = (String) DateFormat.format("MMM dd, yyyy hh:mm a", longt);
			try{
				if(isDefaultExists){
					String deF = default_value.toString();
					if(!"Empty".equals(deF)){
						if(deF.indexOf("Plus") != -1)
						{
							longt += Long.parseLong(deF.substring(4));
							textField.setText((String)DateFormat.format("MMM dd, yyyy hh:mm a", longt));
							textField.setTag(longt);
						}
						else
						{
							longt = Long.parseLong(deF);
							textField.setText((String)DateFormat.format("MMM dd, yyyy hh:mm a", longt));
							textField.setTag(longt);
						}
					}
				}else{
					textField.setText(time);
					textField.setTag(longt);
				}  
			} catch (Exception e) {
				e.printStackTrace();
			}			

			final Context trn = this;
			textField.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {	
					referenceField = (EditText)v;
					Me.showDateTimeDialog(trn, referenceField);
				}
			});
			tableRow.addView(textField);

		}
		else if(field_type == 15){
			checkBox = new CheckBox(this);
			if (isDefaultExists) {
				if (default_value.equalsIgnoreCase("true")||default_value.equalsIgnoreCase("1"))
				{
					checkBox.setChecked(true);

				}
				else
				{
					checkBox.setChecked(false);
				}
			} else {
				checkBox.setChecked(false);
			}

			if (isReadOnlyField) {
				checkBox.setEnabled(false);
			}

			if(conditionalFields!=null)
			{
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						String s ="false";
						if(isChecked)
							s="true";
						conditionalFieldRefresh(xml_tag, s);
					}
				});
			}
			tableRow.addView(checkBox);
		}else if(field_type == 13){

			String displayVal = "";
			if(HashMap_defaults.get("CUSTTXT06")!= null)
				displayVal = HashMap_defaults.get("CUSTTXT06");

			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText(displayVal);
			textField.setTag(HashMap_defaults.get("filepath"));
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			textField.setInputType(InputType.TYPE_NULL);
			textField.setFocusableInTouchMode(false);
			if(isReadOnlyField)
				textField.setEnabled(false);
			textField.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {	
					referenceField = (EditText)v;					
					getAttachment();	
				}
			});
			tableRow.addView(textField);

		}else if(field_type == 14){
			textField = new EditText(this);
			// Type 14 always starts empty and ignores any default.
			textField.setId(index+300);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			if(isReadOnlyField){
				textField.setEnabled(false);	
			}

			if(attribute == 1){
				textField.setInputType(InputType.TYPE_CLASS_NUMBER );
			}
			else if(attribute == 2){
				textField.setInputType(InputType.TYPE_CLASS_PHONE  );
			}else if(attribute == 4){
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			tableRow.addView(textField);
		}else if(field_type == 7 || field_type == 11){
			textField = new EditText(this);
			textField.setId(index+300);
			if(isDefaultExists)
				textField.setText(default_value.toString());
			else
				textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			if(attribute == 1){
				textField.setInputType(InputType.TYPE_CLASS_NUMBER );
			}
			else if(attribute == 2){
				textField.setInputType(InputType.TYPE_CLASS_PHONE  );
			}else if(attribute == 4){
				textField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
			if(isReadOnlyField){
				textField.setEnabled(false);	
			}
			tableRow.addView(textField);
		}else if(field_type == 16){
			textField = new EditText(this);
			textField.setId(field_type);
			textField.setText("");
			textField.setWidth(width_Data);
			textField.setHint(field_label);
			if(isReadOnlyField){
				textField.setEnabled(false);
			}
			tableRow.addView(textField);
		}


		// A hidden row keeps its place and its value but is not shown; conditional hiding instead
		// removes the row.
		if(isHiddenField)
			tableRow.setVisibility(View.GONE);

		// A grey separator row goes between consecutive rows of different groups; because
		// currentGroupId starts null, the first build has no separator at the top.
		if(currentGroupId != null && ! currentGroupId.equals(group_id)){
			tableLayout.addView(getSeperatorTableRow(),new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,50));
		}
		// Rows are appended at the end, so the table follows the order of entityDetails, except
		// for rows added back later by conditional showing.
		tableLayout.addView(tableRow,new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		currentGroupId = group_id;

	}
	/**
	 * Shows the checklist prepared by the type-9 click handler. Checking and unchecking update
	 * _optionsSelected as they happen, and only OK writes the result back to the field.
	 */
	private void showMultiSelectDialog(String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);


		builder.setTitle(title);


		builder.setMultiChoiceItems(_options, _selections,
				multiSelectDialogListener);

		builder.setPositiveButton(Me.getMessage("ok", R.string.OK), new  DialogInterface.OnClickListener() {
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
	 * Names are added or removed by their text; remove deletes the first matching entry.
	 */
	DialogInterface.OnMultiChoiceClickListener  multiSelectDialogListener = new  DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {

			if(isChecked)
				_optionsSelected.add(_options[which].toString());
			else{			
				_optionsSelected.remove(_options[which].toString());
			}
		}
	};  

	/**
	 * Joins the picked names in pick order and removes the trailing comma. Preselected names come
	 * first, in text order, so picking "B" with "A" already present gives "A,B".
	 */
	private void setMultiSelectValues(){

		String selText = "";
		for(int i=0;i< _optionsSelected.size();i++)
		{
			selText+=_optionsSelected.get(i) + ",";

		}
		if(selText.length()>0)
			selText = selText.substring(0,selText.length()-1);
		referenceField.setText(selText);

	}

	/**
	 * Finds the spinner whose keyword list id equals the parent id, and loads this list's keywords
	 * filtered by "parentId|alias" of that spinner's choice, or by null when "nil" is chosen. It
	 * returns null when no such spinner is on screen, so the caller keeps its list.
	 */
	private ArrayList<String> getKeywordsConditional(String  field_length , String parent_element)
	{

		ArrayList<String> keywordsNew = null;
		for (int i = 0; i < tableLayout.getChildCount(); i++)
		{


			// Child 1 is the value view of a row; in separator rows it is a plain TextView, which
			// fails the Spinner class test.
			View vvv = ((TableRow)tableLayout.getChildAt(i)).getChildAt(1);
			@SuppressWarnings("rawtypes")
			Class c = vvv.getClass();
			boolean isSpinnerField = c == Spinner.class;

			if(isSpinnerField)
			{
				Spinner mspinner = (Spinner)vvv;
				if(parent_element.equals(mspinner.getTag()))
				{
					String key_value = (String) mspinner.getSelectedItem();
					if(key_value.equals(Me.getMessage("nil", R.string.nil)))
					{
						key_value = null;
					}
					else
					{
						key_value = dbutils.getAliasNameFromKeywordId(parent_element,key_value);
						key_value = parent_element+"|"+key_value;
					}

					keywordsNew = dbutils.getKeywordsWithCondition(field_length,key_value);

				}
			}
		}
		return keywordsNew;
	}
	/**
	 * The label of a separator row has no tag, so the readers that call getTag().toString() on it
	 * throw and skip the row in their catch blocks; saveNewEntity skips it by its "seperator" tag.
	 */
	private TableRow getSeperatorTableRow() {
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
	 * Opens the attachment picker for this module, then polls on the UI thread, first after 100 ms
	 * and then every 200 ms, until the picker reports completion. If the application then holds
	 * base64 text, the picker's values replace the defaults and the form is rebuilt; if the text
	 * is empty, polling simply stops.
	 */
	private void getAttachment(){
		HashMap<String, String> dataSet = new HashMap<String, String>();
		dataSet.put("moduleid", moduleId);
		dataSet.put("moduletype", "13");
		dataSet.put("parentId", "");
		dataSet.put("parentUID", "");
		dataSet.put("menuname", "");
		dataSet.put("filepath",Environment.getExternalStorageDirectory().toString());
		final MeAttachmentUtils utils = new MeAttachmentUtils();
		utils.getAttachment(this,false,dataSet);
		Handler mHandler  = new Handler();
		// poll until the attachment has been picked, then rebuild the form with its values
		Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				if(utils.isCompleted()){
					if(!"".equals(((MobileEdgeApp) MeMain.me.getApplicationContext()).getAttachmentBase64())) {
						HashMap_defaults = utils.getDefaultValueHash();
						reload();
						mHandler.removeCallbacks(this);
					}
				} else {
					mHandler.postDelayed(this,200);
				}
			}
		};
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);


	}

	/**
	 * Turns a fieldsOnDefault answer such as "Name-Acct,Phone|City" into the calls
	 * getDefaultValueOfName('',''); and getDefaultValueOfCity(); on the create WebView, with one
	 * empty-string argument for each listed argument, and then posts a rebuild of the form.
	 * Nothing waits for the answers to these calls.
	 */
	public void invokeFieldsOnDefaultForOnCreate(){
		try{
			if(invokedJSFun.equals("fieldsOnDefault")){
				if(retval.length() > 0){
					String[] retv = retval.split(Pattern.quote("|"));
					for(int r = 0; r <retv.length; r++){
						String splitstr = retv[r];
						if(splitstr.length() > 0){
							String [] sub = splitstr.split(Pattern.quote("-"));
							String arguments = "";
							String methodcall;
							if(sub.length > 1){
								String[] argComma = sub[1].split(Pattern.quote(","));
								for(int c  = 0; c < argComma.length; c++){
									String cStr = argComma[c];
									if(cStr.length() > 0){
										arguments+="'',";
									}
								}
								// Removes the trailing comma of the argument list, so
								// "'','',"becomes "'',''".
								arguments = arguments.substring(0, arguments.length()-1);
								methodcall="getDefaultValueOf"+sub[0]+"("+arguments+");";
								jfield = sub[0];
							}else {
								methodcall="getDefaultValueOf"+splitstr+"();";
								jfield = splitstr;
							}
							retflag = false;
							retval = "";
							final String jsCall = methodcall;
							runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									webView.loadUrl("javascript:"+jsCall);											
								}
							});

						}
					}
				}
			}else if(invokedJSFun.equals("fieldsOnDefault")){
				if(retval != null){
					HashMap_defaults.put(jfield, retval);						
				}
			}
			runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					reload();
				}
			});

		}catch(Exception e){
			Me.appLog("Exception: "+e.toString());
			e.printStackTrace();
		}
	}



	/**
	 * Runs each time MyJS.retValue delivers an answer while the default chain is active. Phase
	 * "fieldsOnDefault" parses "field-arg|field" tokens into create_Defaults and calls the first
	 * getDefaultValueOf. Phase "getDefaultValueOf" stores each answer under jfield and calls the
	 * next entry, and after the last one it rebuilds the form.
	 */
	private void performScriptmanipulation(){
		try {
			if(invokedJSFun.equals("fieldsOnDefault")){
				STokenizer fieldvalues = new STokenizer(retval, "|");
				while(fieldvalues.hasMoreTokens()){
					HashMap<String,String> method_argument = new HashMap<String,String>();
					String fieldxm = fieldvalues.nextToken();
					// An argument is either an xml_tag looked up in HashMap_defaults or
					// "module.tag" read from the parent record; the second form only works when
					// module is the parentId.
					if(fieldxm.indexOf("-") > 0){
						String fieldXml = fieldxm.substring(fieldxm.indexOf("-")+1);
						String argValue = "";
						fieldxm = fieldxm.substring(0,fieldxm.indexOf("-"));
						if(fieldXml.indexOf(".") > 0){
							String Parentmid = fieldXml.substring(0,fieldXml.indexOf("."));
							fieldXml = fieldXml.substring(fieldXml.indexOf(".")+1);
							if(Parentmid.equals(parentId)){
								HashMap<String,?> contentNewChild = dbutils.getModuleDetails(parentId,parentUID,false);
								argValue = (String) contentNewChild.get(fieldXml);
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
				HashMap<String,String> meth_arg = create_Defaults.get(0);
				// Each map holds exactly one key, the method suffix, and a missing argument
				// becomes "" so that the call is made with no arguments.
				final String method = (String) meth_arg.keySet().toArray()[0];
				final String args = meth_arg.get(method) == null ? "" : meth_arg.get(method);


				jfield = method;
				runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						if(args.equals(""))
							webView.loadUrl("javascript:getDefaultValueOf"+method+"();");
						else
							webView.loadUrl("javascript:getDefaultValueOf"+method+"("+toJsString(args)+");");
					}
				});
				// The phase changes after the call is posted; the answer comes back later through
				// retValue, on the bridge thread.
				invokedJSFun = "getDefaultValueOf";
				return;
			}	

			if(invokedJSFun.equals("getDefaultValueOf")){
				// An answer of the form "module.tag" is copied from the parent record's column,
				// but only when module equals parentId; other answers are stored as given.
				if(retval.indexOf(".") > 0){
					String Parentmid = retval.substring(0,retval.indexOf("."));
					retval = retval.substring(retval.indexOf(".")+1);
					if(Parentmid.equals(parentId)){
						HashMap<String,?> contentNewChild = dbutils.getModuleDetails(parentId,parentUID,false);
						HashMap_defaults.put(jfield, (String) contentNewChild.get(retval));
					}
				}else{
					HashMap_defaults.put(jfield,retval);					
				}

				invokedJSFun = "";
				int alsize = create_Defaults.size();
				// For example, with two entries, the first answer is stored, entry 1 is called and
				// the counter becomes 2; the second answer then finds size equal to the counter
				// and rebuilds the form. With a single entry, the form is rebuilt at once.
				if(alsize > 1 && alsize != oncreatemethcnt){
					HashMap<String,String> meth_arg = create_Defaults.get(oncreatemethcnt);
					jfield = (String) meth_arg.keySet().toArray()[0];
					final String args = meth_arg.get(jfield) == null ? "" : meth_arg.get(jfield);
					oncreatemethcnt++;
					invokedJSFun = "getDefaultValueOf";
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							if(args.equals(""))
								webView.loadUrl("javascript:getDefaultValueOf"+jfield+"();");
							else
								webView.loadUrl("javascript:getDefaultValueOf"+jfield+"("+toJsString(args)+");");
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							reload();
							isReload = false;
						}
					});
				}
			} 

		} catch (Exception e) {

		}
	}

	/**
	 * Bridge object exposed as "meandroid". Its methods run on the WebView's bridge thread, so any
	 * work on views is posted to the UI thread.
	 */
	public class MyJS {
		@JavascriptInterface
		public  void retValue(String string) {
			// Storing retval before setting retflag means a spin loop that sees the flag also sees
			// the value.
			retval = string;
			retflag = true;
			if(invokedJSFun.equals("fieldsOnDefault") || invokedJSFun.equals("getDefaultValueOf")){
				performScriptmanipulation();
			}
		}
		@JavascriptInterface
		public void retAlertValue(final String string) {
			runOnUiThread(new Runnable() {
			public void run() {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(TabRecordNew.this);
			// A message starting with "$" is a message key, and the text after "$" is looked up;
			// any other message is shown as written.
			if(string.startsWith("$")){
				dlgAlert.setMessage(Me.getMessage(string.substring(1)));
			}else{
				dlgAlert.setMessage(string);
			}
			dlgAlert.setTitle(getString(R.string.app_name));
			dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
			// An alert from the script ends the current save attempt, so Save can be tapped again.
			isSaveButtonClicked = false;
			}
			});
		}
		@JavascriptInterface
		public  void retCreateNew(String module) {
			Intent intent = new Intent(TabRecordNew.this,TabRecordNew.class);
			intent.putExtra("moduleid",module);
			intent.putExtra("moduletype",dbutils.getModuleType(module));		
			intent.putExtra("parentId",moduleId);
			intent.putExtra("parentUID",currentUID);
			intent.putExtra("base64String", "");
			intent.putExtra("menuname",dbutils.getModuleMenuName(module));	
			startActivityForResult(intent,1002);		
		}

	}
	/**
	 * Evaluates every rule whose text mentions xml_tag, using only the new value of that field. "
	 * OR " is split first and " AND " inside each part, so AND binds tighter. For example, "Status
	 * == Closed OR Priority == Low" with Status set to "Closed" is true. A true rule of type "1"
	 * removes the target row and a true rule of type "2" makes it required; when false, the row is
	 * shown or made optional again.
	 */
	private void conditionalFieldRefresh(String xml_tag,String selectedStr){
		for(int c=0;c<conditionalFields.size();c++){

			HashMap<String, String> mapConditions = conditionalFields.get(c);
			String condition = mapConditions.get("condtion");
			String fieldid=mapConditions.get("fieldid");
			String type = mapConditions.get("type");

			// This is a substring test, so a tag that is part of a longer tag also selects the
			// rule.
			if(condition.contains(xml_tag)){
				boolean statusAND = false;
				boolean statusOR = false;		
				if(condition.contains(" OR ")){
					String[] condition_OR_Array = condition.split(Pattern.quote(" OR "));
					for(int i=0;i<condition_OR_Array.length;i++){

						String conditionOR = condition_OR_Array[i];
						if(conditionOR.contains(" AND ")){
							String[] condition_AND_Array = conditionOR.split(Pattern.quote(" AND "));
							for(int j=0;j<condition_AND_Array.length;j++){
								String conditionAND = condition_AND_Array[j];
								// A comparison on any other field's tag is false, because
								// getStatusOfEquation requires the tags to match.
								statusAND = getStatusOfEquation(conditionAND, xml_tag, selectedStr);
								if(!statusAND)
									break;
							}
						}else{
							statusOR = getStatusOfEquation(conditionOR, xml_tag, selectedStr);
						}
						if(statusAND || statusOR)
							break;
					}
				}else if(condition.contains(" AND ")){
					String[] condition_AND_Array = condition.split(Pattern.quote(" AND "));
					for(int j=0;j<condition_AND_Array.length;j++){
						String conditionAND = condition_AND_Array[j];
						statusAND = getStatusOfEquation(conditionAND, xml_tag, selectedStr);
						if(!statusAND)
							break;

					}
				}else{
					statusOR = getStatusOfEquation(condition, xml_tag, selectedStr);
				}
				if(statusAND || statusOR) {
					if("1".equals(type)){
						//Hide fields exists form screen.
						changeVisibilityForThisField(fieldid,false);
					}else if("2".equals(type)){
						//Make it as mandatory field.
						changeRequiredStateForThisField(fieldid,true);
					}
				}else {
					if("1".equals(type)){
						//Show fields in form screen.

						changeVisibilityForThisField(fieldid,true);
					}else if("2".equals(type)){
						//Make it as not mandatory field.
						changeRequiredStateForThisField(fieldid,false);
					}
				}

			}
		}

	}
	/**
	 * Handles a single comparison "tag == value" or "tag != value", with both sides trimmed; "=="
	 * is tested first, and an equation with neither operator is false. For example, "Type != Lead"
	 * with Type set to "Lead" gives false.
	 */
	private boolean getStatusOfEquation(String equation,String xmltag,String value){
		boolean status=false;

		if(equation.contains("==")){
			String[] conditionEQUAL = equation.split(Pattern.quote("=="));
			String tag="";
			String val="";
			try{
				// With no right-hand side, the index throws, and the comparison goes on with the
				// tag and an empty value.
				tag = conditionEQUAL[0].trim();
				val = conditionEQUAL[1].trim();
			}catch(Exception e){
				e.printStackTrace();
			}

			if(tag.equals(xmltag)&&val.equals(value))
				status=true;
			else
				status=false;

		}else if(equation.contains("!=")){
			String[] conditionNOTEQUAL = equation.split(Pattern.quote("!="));
			String tag="";
			String val="";
			try{
				tag = conditionNOTEQUAL[0].trim();
				val = conditionNOTEQUAL[1].trim();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(tag.equals(xmltag)&&!val.equals(value))
				status=true;
			else
				status=false;
		}
		return status;
	}
	/**
	 * Hiding removes the first row tagged with the field id, so its entered value is lost; showing
	 * rebuilds the row from its metadata and defaults.
	 */
	private void changeVisibilityForThisField(String fieldid,boolean toVisible){
		if(!toVisible){
			for(int idx = 0;idx<tableLayout.getChildCount();idx++){

				TableRow row = (TableRow) tableLayout.getChildAt(idx);
				if(fieldid.equals(row.getTag())){
					tableLayout.removeView(row);
					break;
				}
			}
		}else if(toVisible){
			// Showing appends the row at the end of the table, so a re-shown field does not return
			// to its old position. It is only added if no view already carries its field_id tag; a
			// row there but hidden by its flag is shown.
			int index = (Integer) fieldIndexMap.get(fieldid);
			// The field id must already be in fieldIndexMap; any field built at least once by
			// reload is.
			HashMap<String, String> details = entityDetails.get(index);
			View vw = tableLayout.findViewWithTag(details.get("field_id"));
			if(vw == null){
				addNewRow(index,details,true,null);
			}else{
				vw.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Changes the label's colour and its "Required" tag, which the save validation reads. Turning
	 * the requirement off sets black, even for a label that was grey because it is read-only.
	 */
	private void changeRequiredStateForThisField(String fieldid,boolean toRequired){
		for(int idx = 0;idx<tableLayout.getChildCount();idx++){
			TableRow row = (TableRow) tableLayout.getChildAt(idx);
			if(fieldid.equals(row.getTag())){
				if(toRequired){
					((TextView)row.getChildAt(0)).setTextColor(Color.RED);
					((TextView)row.getChildAt(0)).setTag("Required");
				}
				else{
					((TextView)row.getChildAt(0)).setTextColor(Color.BLACK);
					((TextView)row.getChildAt(0)).setTag("");
				}
				break;
			}
		}

	}
	/**
	 * Returns the bitmap decode divisor as the smaller of the two rounded ratios, or 1 if the
	 * image already fits; for example, 4000x3000 into 1000x1000 gives a width ratio of 4 and a
	 * height ratio of 3, so 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}


	/**
	 * Handles taps on type-4 and type-12 reference fields. In demo mode the click counter may use
	 * up the tap. The plain tag gives the target module id for type 4 and the implicit id for type
	 * 12.
	 */
	@Override
	public void onClick(View view) {
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return;
			}
		}

		referenceField = (EditText)view;
		String refId =   ((EditText)view).getTag().toString();

		// Type 12 lists every module that shares the implicit id, and the chosen one opens a
		// reference list.
		if(referenceField.getId() == 12){

			String query = "select module_id, menuname from cad_menuitems where module_id in " +
					"(select module_id from cad_implicit_ids where implicit_id=?)";
			ArrayList<HashMap<String, String>>vec =	dbUtils.getValues(query, new String[] {refId});	
			ArrayList<String> moduleidList = new ArrayList<String>();
			ArrayList<String> menunameList = new ArrayList<String>();
			for(int i=0;i<vec.size();i++){
				HashMap<String, String> HashMap1 = vec.get(i);
				moduleidList.add(HashMap1.get("module_id"));
				menunameList.add(HashMap1.get("menuname"));
			}
			final String[] menuList = new String[menunameList.size()];
			menunameList.toArray(menuList);
			final String[] idList = new String[moduleidList.size()];
			moduleidList.toArray(idList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Me.getMessage("select_reference_type", R.string.select_reference_type)); 
			final TabRecordNew trn = TabRecordNew.this;
			builder.setSingleChoiceItems(menuList, -1, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					Intent intent = new Intent(trn,TabRecordReferenceList.class);
					intent.putExtra("moduleid",idList[item]);
					intent.putExtra("EntityName",menuList[item]);	
					intent.putExtra("isImplicitReference",true);
					startActivityForResult(intent,1007);	
				}
			});
			AlertDialog alert = builder.create();
			alert.show();



		}else if(referenceField.getId() == 4){
			Intent intent = new Intent(this,TabRecordReferenceList.class);
			intent.putExtra("moduleid",refId);
			intent.putExtra("EntityName", getIntent().getStringExtra("menuname"));
			intent.putExtra("isImplicitReference",false);
			intent.putExtra("parentid",moduleId);
			intent.putExtra("fieldid",referenceField.getTag(R.string.reffieldid).toString());
			Bundle bundle =  getFormBundlevalues();
			intent.putExtras(bundle);
			startActivityForResult(intent,1007);
			if(parentFields != null ){
				try{		
					String _xmltag = (String) referenceField.getTag(R.string.xmltag);
					String _field_id =  parentFields.get(_xmltag);
					if(_field_id.contains("|")){
						String [] flds = _field_id.split(Pattern.quote("|"));
						for(int i=0 ; i < flds.length ; i++)
							clearTableRow(flds[i]);							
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
	 * Only request 1007, a reference pick, is handled; results with no data are ignored. The
	 * chosen name becomes the text and the uid goes into temptag.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null)
			return;
		String refernceId,referenceName;
		switch(requestCode)
		{
		case 1007:  
			refernceId = data.getStringExtra("refernceId");
			referenceName = data.getStringExtra("referenceName");
			referenceField.setText(referenceName);
			referenceField.setTag(R.string.temptag,refernceId);
			try{
				@SuppressWarnings("unchecked")
				ArrayList<String> fieldConditionParents = (ArrayList<String>) data.getSerializableExtra("fieldConditionParents");
				// Tags returned in fieldConditionParents make this reference field a dependant of
				// those parents, so a change of a parent clears it.
				if (fieldConditionParents != null && fieldConditionParents.size() > 0) {
					if(parentFields == null) {
						parentFields = new HashMap<String, String>();
					}
					for(int p = 0;p < fieldConditionParents.size(); p++) {
						String _tag = fieldConditionParents.get(p);
						if(parentFields.containsKey(_tag)){
							String oldstr =  parentFields.get(_tag);
							parentFields.put(_tag,(String) referenceField.getTag(R.string.reffieldid)+"|"+oldstr);
						}else{
							parentFields.put(_tag,(String) referenceField.getTag(R.string.reffieldid));
						}
					}
				}
			}catch(Exception e){

			}
			// Without this, onResume could rebuild the form and discard the values just chosen.
			isReload = false;

			break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In HTML mode no Save or Cancel items are shown; the menu resource is expected to have
		// Save at index 0 and Cancel at index 1.
		if(!isHTMLcontent){
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.save_menu, menu);
			menu.getItem(0).setTitle(Me.getMessage("save", R.string.Save));
			menu.getItem(1).setTitle(Me.getMessage("cancel", R.string.Cancel));
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return true;
			}
		}
		String returnresult;
		switch (item.getItemId()) {

		case R.id.menu_save:
			// The flag stops double taps; validation failures, script alerts, a cancelled password
			// prompt and a failed insert all reset it.
			if(!isSaveButtonClicked){
				isSaveButtonClicked = true;
				saveNewEntity();
			}
			break;
		case R.id.menu_cancel:
			returnresult = "true";
			// Cancel scripts can keep the form open by returning anything other than "true"; when
			// both hooks are present, the fieldsOnCancel result decides.
			if(onCancelScript.indexOf("onCancelJSON")>1){
				ContentValues contentNew = getformvalues();
				if(javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				javaScriptAPI.setContext(this);
				javaScriptAPI.setWebView(webViewCancel);
				returnresult = javaScriptAPI.invokeCancelJSON("onCancelJSON()",contentNew);
			}
			if(onCancelScript.indexOf("fieldsOnCancel")>1){
				ContentValues contentNew = getformvalues();
				if(javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				javaScriptAPI.setContext(this);
				javaScriptAPI.setWebView(webViewCancel);
				returnresult = javaScriptAPI.invokeFieldsOnCancel(moduleId,parentId,parentUID,contentNew);
			}
			if(returnresult.equals("true")){
				Intent resultIntent = new Intent();				
				resultIntent.putExtra("REFRESH", false);
				setResult(RESULT_CANCELED, resultIntent);
				finish();
			}
			break;
		default:
			break;
		}
		return true;
	}


	/**
	 * Returns xml_tag to value for every field row, as text, to pass as extras to a reference
	 * list. A "nil" spinner gives "" unless the field is required, a reference gives its temptag
	 * uid, and date and time fields give their tag. Empty values are stored as "".
	 */
	public Bundle getFormBundlevalues(){
		Bundle bundle = new Bundle();
		for (int i = 0; i < tableLayout.getChildCount(); i++)
		{
			TableRow row;
			String _value_to_db;
			boolean isRequired;
			int fieldType;
			try{
				row = (TableRow)tableLayout.getChildAt(i);
				TextView labelf = (TextView) row.getChildAt(0);
				if(labelf.getTag().toString().equals("Required")) {
					isRequired = true;
				}else isRequired = false;
				fieldType = labelf.getId();

			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			_value_to_db = "";

			if (fieldType == 5){ 

				Spinner seleSpinner = (Spinner) row.getChildAt(1);
				_value_to_db = (String) seleSpinner.getSelectedItem();

				if ( _value_to_db.equals(Me.getMessage("nil", R.string.nil)) && !isRequired) {
					_value_to_db = "";
				}

			}
			else if(fieldType == 15)
			{
				CheckBox checkB = ( CheckBox ) row.getChildAt(1);				
				if(checkB.isChecked()){
					_value_to_db = "true";			
				}else {
					_value_to_db = "false";
				}			
			}
			else {
				EditText text = (EditText) row.getChildAt(1);
				int fieldTypee = text.getId();
				if(fieldTypee == 4){
					if(text.getTag(R.string.temptag)!= null)
						_value_to_db =  "" + text.getTag(R.string.temptag);

				}
				else if( fieldTypee == 3){
					_value_to_db = text.getTag().toString();
				}
				else if(fieldTypee == 10){
					_value_to_db = text.getTag().toString();
				}else if(fieldTypee == 8){
					_value_to_db = text.getTag().toString();
				}
				else{
					_value_to_db = "" + text.getText();
				}
			}
			String fieldid = (String) row.getTag();
			int indexx = (Integer) fieldIndexMap.get(fieldid);
			HashMap<String, String> details = entityDetails.get(indexx);
			String xmlTag = (String) details.get("xml_tag").toString(); 
			if(_value_to_db.length()>0)
				bundle.putString(xmlTag, (String) _value_to_db);
			else
				bundle.putString(xmlTag, "");

		}
		return bundle;
	}
	/**
	 * Like getFormBundlevalues, but empty values become SQL nulls, and reference fields give their
	 * displayed text rather than a uid, because there is no type-4 branch here.
	 */
	public ContentValues getformvalues(){
		ContentValues contentNew = new ContentValues();
		for (int i = 0; i < tableLayout.getChildCount(); i++)
		{
			TableRow row;
			String _value_to_db;
			boolean isRequired;
			int fieldType;

			try{
				row = (TableRow)tableLayout.getChildAt(i);
				TextView labelf = (TextView) row.getChildAt(0);
				if(labelf.getTag().toString().equals("Required")) {
					isRequired = true;
				}else isRequired = false;
				fieldType = labelf.getId();

			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			if (fieldType == 5){ 

				Spinner seleSpinner = (Spinner) row.getChildAt(1);
				_value_to_db = (String) seleSpinner.getSelectedItem();

				if ( _value_to_db.equals(Me.getMessage("nil", R.string.nil)) && !isRequired) {
					_value_to_db = "";
				}

			}
			else if(fieldType == 15)
			{
				CheckBox checkB = ( CheckBox ) row.getChildAt(1);				
				if(checkB.isChecked()){
					_value_to_db = "true";			
				}else {
					_value_to_db = "false";
				}			
			}
			else{
				EditText text = (EditText) row.getChildAt(1);
				int fieldTypee = text.getId();
				_value_to_db = "" + text.getText();
				if( fieldTypee == 3){
					_value_to_db = text.getTag().toString();
				}
				else if(fieldTypee == 10){
					_value_to_db = text.getTag().toString();
				}
				else if(fieldTypee == 8){
					_value_to_db = text.getTag().toString();
				}
			}
			String fieldid = (String) row.getTag();
			int indexx = (Integer) fieldIndexMap.get(fieldid);
			HashMap<String, String> details = entityDetails.get(indexx);
			String xmlTag = (String) details.get("xml_tag").toString(); 
			if(_value_to_db.length()>0)
				contentNew.put(xmlTag, (String) _value_to_db);
			else
				contentNew.putNull(xmlTag);

		}
		return contentNew;
	}

	/**
	 * Resets the first row tagged with field_id: a spinner goes back to "nil", a checkbox is left
	 * as it is, and any other field has its text emptied.
	 */
	public void clearTableRow(String field_id) {
		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			TableRow row;
			String _rowid;
			int fieldType;

			try{
				row = (TableRow)tableLayout.getChildAt(i);
				_rowid=(String)row.getTag();
				if(_rowid.equals(field_id)) {
					TextView labelf = (TextView) row.getChildAt(0);

					fieldType = labelf.getId();
				}
				else continue;
			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			if (fieldType == 5){ 

				Spinner spn = (Spinner) row.getChildAt(1);
				spn.setSelection(0);
				return;
			}
			else if(fieldType == 15)
			{
				return;
			}
			else {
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

	/**
	 * Reads and checks every row, builds the local column values and the XML pairs, runs the save
	 * hooks, and on success inserts the record, its relations and the request, then closes with
	 * RESULT_OK. If a required field is empty, an alert is shown and the form stays open.
	 */
	public void saveNewEntity() {
		boolean onPreSave = false,readyToSent = true;
		// The pre-save hook is started before the rows are read; its answer arrives in retval, and
		// invokeFieldsOnSave waits for it further down.
		if(onSaveScript.indexOf("fieldsOnPreSave") > 1){
			onPreSave = true;
			webViewSave.loadUrl("javascript:fieldsOnPreSave();");
		}else if(onSaveScript.indexOf("fieldsOnSave") >1){
			onPreSave = true;
			webViewSave.loadUrl("javascript:fieldsOnSave();");
		}
		String returnresult = "true";
		String pin = Me.getUniqueDeviceID();
		int uniqueId = Me.getUniqueRecordId();
		int clientRequestId = Me.getClientRequestId();
		// For example, record id 57 and device id "ab12" give "57CAB12ANDID", and client request 8
		// gives "CRIDANDR8"; the "ANDID" ending is how device-made uids are recognised below.
		String UID = uniqueId + "C" + pin.toUpperCase() + "ANDID";
		String requestId = "CRIDANDR"+clientRequestId;
		currentUID = UID;
		HashMap<String,String> HashMap_towrite = new HashMap<String, String>();
		towriteXml = new ArrayList<HashMap<String,String>>();
		HashMap_towrite.put("xml_tag", "Type");
		HashMap_towrite.put("value", moduleId);
		towriteXml.add(HashMap_towrite);
		HashMap<String,String> HashMap_towrite1 = new HashMap<String, String>();
		HashMap_towrite1.put("xml_tag", "PIN");
		HashMap_towrite1.put("value", pin);
		towriteXml.add(HashMap_towrite1);
		HashMap<String,String> HashMap_towrite2 = new HashMap<String, String>();
		HashMap_towrite2.put("xml_tag", "requestId");
		HashMap_towrite2.put("value", requestId);	
		towriteXml.add(HashMap_towrite2);
		// The row is stored as temporary until the server answers.
		contentNew = new ContentValues();		
		contentNew.put("istemporary","1");
		referenceArrayList.clear();
		contentNew.put("image","");


		for (int i = 0; i < tableLayout.getChildCount(); i++)
		{
			TableRow row;
			String _value_to_db;
			String _value_to_server;
			boolean isRequired;
			TextView labelf;
			int fieldType;

			try{
				row = (TableRow)tableLayout.getChildAt(i);
				String _rowid=(String)row.getTag();
				// Separator rows carry no field and are skipped.
				if("seperator".equals(_rowid)) continue;
				labelf = (TextView) row.getChildAt(0);
				if(labelf.getTag().toString().equals("Required")) {
					isRequired = true;
				}else{ 
					isRequired = false;
				}
				fieldType = labelf.getId();
			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// _value_to_db is what is stored locally and _value_to_server is what goes into the
			// request XML; a blank server value leaves the field out of the XML.
			_value_to_server= "";
			if (fieldType == 5){ 
				Spinner seleSpinner = (Spinner) row.getChildAt(1);
				_value_to_db = (String) seleSpinner.getSelectedItem();

				// Local storage keeps the display name of the keyword, while the server gets its
				// alias, looked up by the keyword list id in the spinner's plain tag.
				if (seleSpinner.getSelectedItemPosition() == 0 || _value_to_db == null){
					if (isRequired) {
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
						dlgAlert.setMessage(Me.getMessage("mandatory.field", R.string.please_enter_value)+" "+labelf.getText()+" !");
						dlgAlert.setTitle(getString(R.string.app_name));
						dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
						readyToSent = false;
						isSaveButtonClicked = false;
						// The first missing required field stops the whole loop, and readyToSent
						// then blocks every later step.
						break;
					} else {
						_value_to_db = "";
					}
					
				}else{

					String keywordid = (String) ((Spinner) row.getChildAt(1)).getTag();
					_value_to_server = dbUtils.getAliasNameFromKeywordId(keywordid, _value_to_db);
				}
			}
			else if(fieldType == 15)
			{
				CheckBox checkB = ( CheckBox ) row.getChildAt(1);				
				if(checkB.isChecked()){
					_value_to_db = "true";			
				}else {
					_value_to_db = "false";
				}	
				_value_to_server = _value_to_db;
			}
			else if(fieldType == 16){
				// Type 16 receives the new record's own UID.
				_value_to_server = UID;
				_value_to_db = UID;
			}
			else{
				EditText text = (EditText) row.getChildAt(1);
				int fieldTypee = text.getId();
				_value_to_db = "" + text.getText();
				if(_value_to_db.trim().length() == 0 && isRequired) {
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
					dlgAlert.setMessage(Me.getMessage("mandatory.field", R.string.please_enter_value)+" "+labelf.getText()+" !");
					dlgAlert.setTitle(getString(R.string.app_name));
					dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
					readyToSent = false;
					isSaveButtonClicked = false;
					break;
				}
				if(fieldTypee == 4){
					if(text.getTag(R.string.temptag)!= null){
						String refuid = "" + text.getTag(R.string.temptag);
						// A uid created on the device is swapped for the server uid once that is
						// known; the relation row is recorded with whichever uid is used.
						if(refuid.endsWith("ANDID"))
							refuid = dbutils.getServerUIDifExists(text.getTag().toString(),refuid);
						_value_to_server =  refuid;
						_value_to_db = refuid;
						HashMap<String, Object> hash = new HashMap<String, Object>();
						hash.put("uid", _value_to_server);
						hash.put("moduleid", text.getTag().toString());
						hash.put("reftype", 4);
						referenceArrayList.add(hash);
					}else
						_value_to_server = "";				
				}
				else if( fieldTypee == 9){
					// The server gets the aliases joined with "~~", so "A,B" becomes
					// "aliasA~~aliasB", while local storage keeps the display names.
					String keywordid = text.getTag().toString();
					String strNames = text.getText().toString();
					String aliasNames = "";
					if(strNames.trim().length() > 0){
						HashMap<String, String>keywordhash = dbutils.getKeywordHashForMultiKeyword(keywordid);
						String[] namesArr = strNames.split(Pattern.quote(","));
						for(int k=0;k< namesArr.length;k++){
							try{
								aliasNames +=keywordhash.get(namesArr[k])+"~~";
							}catch(Exception e){
							}
						}
						if(aliasNames.length() > 0)
							aliasNames = aliasNames.substring(0, aliasNames.length()-2);
					}
					_value_to_server = aliasNames;
					_value_to_db = strNames;
				}
				else if(fieldTypee == 12){
					// The stored "uid|moduleId" value is sent whole, and it is split only to build
					// the relation entry.
					if(text.getTag(R.string.temptag)!= null){
						_value_to_server = "" + text.getTag(R.string.temptag);
						_value_to_db = "" + text.getTag(R.string.temptag);
						String [] id = _value_to_server.split(Pattern.quote("|"));
						HashMap<String, Object> hash = new HashMap<String, Object>();
						hash.put("uid", id[0]);
						hash.put("moduleid", id[1]);
						hash.put("reftype", 12);
						referenceArrayList.add(hash);
					}else
						_value_to_server = "";

				}
				else if( fieldTypee == 3 || fieldTypee == 8 || fieldTypee == 10){	
					// Blank text means no date was chosen, so the tag is ignored even though it
					// holds field_length.
					if(_value_to_db.trim().length() > 0){
						_value_to_db = text.getTag().toString();
						_value_to_server = text.getTag().toString();
					}else{
						_value_to_db = "";
						_value_to_server = "";
					}
				}   else if(fieldTypee == 13){
					// The attachment's base64 text goes to the server, and only its file path is
					// stored locally.
					String base64str = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getAttachmentBase64();
					_value_to_db = text.getTag().toString();
					_value_to_server = base64str;
				}
				else{
					_value_to_server = "" + text.getText();

				}
			}
			String fieldid = (String) row.getTag();
			int indexx = (Integer) fieldIndexMap.get(fieldid);
			HashMap<String, String> details = entityDetails.get(indexx);
			String xmlTag = (String) details.get("xml_tag").toString(); 
			if(_value_to_db.length()>0){
				contentNew.put(xmlTag, (String) _value_to_db);
			}
			else{
				contentNew.putNull(xmlTag);
			}
			if(_value_to_server.trim().length()>0){
				HashMap<String, String> HashMap_towrite3 = new HashMap<String, String>();		
				HashMap_towrite3.put("xml_tag", xmlTag);
				HashMap_towrite3.put("value", (String) _value_to_server);
				// Attachments also send the file name and type from the defaults, and are marked
				// so the XML writer emits the value as CDATA.
				if(fieldType == 13 ){
					HashMap_towrite3.put("FileName", HashMap_defaults.get("CUSTTXT06"));		
					HashMap_towrite3.put("FileType", HashMap_defaults.get("CUSTTXT03"));
					HashMap_towrite3.put("texttype", "cdata");
				}
				towriteXml.add(HashMap_towrite3);
			}
		}
		// Default scripts run at save time write their results into contentNew and into existing
		// XML pairs.
		if(onSaveScript.indexOf("fieldsOnDefault") > 1){
			invokeFieldsOnDefault(contentNew);
		}
		// This is skipped when a password prompt has already succeeded, which happens when
		// invokePreSaveJSON calls this method again.
		if(readyToSent && onSaveScript.indexOf("onPreSaveJSON")>1){
			if(isPwdPromptexists && isPwdMatches){
				returnresult = "true";
			}else{
				returnresult = invokePreSaveJSON("onPreSaveJSON()",contentNew);
			}
		}
		if(readyToSent && onPreSave)
		{
			// This waits for the pre-save answer requested at the top, and its return value
			// decides the save.
			returnresult = invokeFieldsOnSave();
		}
		if(readyToSent &&  returnresult.equals("true")){
			HashMap<String,String> HashMap_towrite3 = new HashMap<String, String>();				
			HashMap_towrite3.put("xml_tag", "UID");
			HashMap_towrite3.put("value", UID);
			// Index 1 puts UID straight after Type, giving the order Type, UID, PIN, requestId,
			// then the fields.
			towriteXml.add(1, HashMap_towrite3);
			contentNew.put("uid", UID);
			contentNew.put("devicerowid",  UID);
			// setEntityValues returns -1 when the local insert fails, and the form then stays open
			// with Save enabled again.
			if(dbUtils.setEntityValues(moduleId, contentNew)  != -1){
				//Map relations here.
				ArrayList<ContentValues> queries = new ArrayList<ContentValues>();						
				for(int i=0;i < referenceArrayList.size();i++){

					HashMap<String, Object> hash = referenceArrayList.get(i);
					int reftype = (Integer) hash.get("reftype");
					// A type-4 reference makes the referenced record the parent. A type-12
					// reference does the same and also copies each of that record's own parents as
					// parents of the new record, one level up only.
					if(reftype == 4){
						ContentValues cv = new ContentValues(); 
						cv.put("parenttype", (String) hash.get("moduleid"));  
						cv.put("childtype", moduleId); 
						cv.put("parentid", (String) hash.get("uid"));  
						cv.put("childid",UID);  
						queries.add(cv);	
					}else if(reftype == 12){
						ContentValues cv = new ContentValues(); 
						cv.put("parenttype", (String) hash.get("moduleid"));  
						cv.put("childtype", moduleId); 
						cv.put("parentid", (String) hash.get("uid"));  
						cv.put("childid",UID);  
						queries.add(cv);

						String qq = "select * from me_datarelation where childid=?";
						ArrayList<HashMap<String, String>> parentDetails = dbUtils.getValues(qq,new String[]{(String)hash.get("uid")});
						for(int id = 0; id < parentDetails.size(); id++){
							HashMap<String, String> hashtt = parentDetails.get(id);						
							ContentValues cv1 = new ContentValues(); 
							cv1.put("parentid", hashtt.get("parentid")); 
							cv1.put("childid" , UID); 
							cv1.put("parenttype" , hashtt.get("parenttype")); 
							cv1.put("childtype" , moduleId); 
							queries.add(cv1);
						}

					}

				}				
				if(queries.size()>0)
					dbUtils.insert("me_datarelation", queries);

				//Queue the new record for the server.
				if(!Me.isDemo()) {
					XMLUtils objXMLUtils = new XMLUtils();
					String xmldata = objXMLUtils.writeXml("New", towriteXml);
					Me.appLog("Adding request to QUEUE(New): "+xmldata);	
					ContentValues cvv = new ContentValues();
					cvv.put("uid", UID);
					cvv.put("requestId", requestId);
					cvv.put("operation_type", "New");					
					cvv.put("module_id",moduleId); 
					cvv.put("xml_data",xmldata); 				
					dbUtils.insertToRequestQueue(cvv);
				} else {
					ContentValues cvn = new ContentValues();		
					Time now = new Time();
					now.setToNow();
					String title = "", details = "";
					String currentTime = Long.toString(now.toMillis(false));
					String statuss = Me.getMessage("success", R.string.Success);
					title = Me.getMessage("new", R.string.New)+" "+dbUtils.getModuleMenuName(moduleId);
					details = dbUtils.getEntityHeading(moduleId, UID);
					cvn.put("uid", UID);
					cvn.put("alert_type", 8);
					cvn.put("module_id",moduleId);
					cvn.put("title",title);
					cvn.put("received_date", currentTime);
					cvn.put("details",details);
					cvn.put("status",Me.getMessage("success", R.string.Success));
					cvn.put("message","");
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cvn);
					dbUtils.insert("me_alertdata", v);
					if(dbutils.isNotificationsNeeded(moduleId, "notifnew")) {	
						title = statuss + ", " + title;
						CommonInstance.commonthreads.meNotification(title, details, title, moduleId, UID);
					}
				}

				//For refreshing new and edit updates for the module
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, null);
				SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
				SharedPreferences.Editor prefsEditor = activationPrefs.edit();
				prefsEditor.putBoolean(moduleId, true);
				prefsEditor.commit();
				
				// The after-save hook sees the stored values including uid; its actions may update
				// or insert other records.
				if(onSaveScript.indexOf("onSaveJSON")>1){
					contentNew.put("uid", UID);
					contentNew.put("devicerowid",  UID);
					invokeOnSaveJSON("onSaveJSON()",contentNew);
				}
				dbutils.updateDeviceUsageTable("records_created", "1");
				if (!Me.isDemo()) {
					// Sending runs on its own thread so that finish is not held up.
					new Thread() {
						public void run() {
							Me.sendToServerUsingService();
						}
					}.start();
				}
			} else {
				Me.appLog("Local insert failed for module: "+moduleId);
				isSaveButtonClicked = false;
				return;
			}
			Intent resultIntent = new Intent();				
			resultIntent.putExtra("REFRESH", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}


	/**
	 * Dialog ids used with showDialog: 0 is a date picker, 1 is a checklist over _options, and 2
	 * is a 12-hour time picker. Activity creates each id once and shows the same dialog again on
	 * later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case 0:
			final Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			dialog = new DatePickerDialog(this,mDateSetListener,mYear, mMonth, mDay);
			break;
		case 1:
			dialog = new AlertDialog.Builder(this)
			.setMultiChoiceItems(_options, _selections,
					new DialogSelectionClickHandler())
					.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogButtonClickHandler())
					.create();
			break;
		case 2: // time	
			Calendar t = Calendar.getInstance();
			int mHour = t.get(Calendar.HOUR_OF_DAY);
			int mMinute = t.get(Calendar.MINUTE);
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);	
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}


	/**
	 * Does nothing on item toggles; onClickOption reads _selections when OK is pressed.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {

		}
	}

	/**
	 * Appends each selected option to the current text of _optionText with ", " between items;
	 * after OK has cleared the field, choosing A and C gives "A" and then "A, C".
	 */
	protected void onClickOption() {
		for(int i = 0; i < _options.length; i++) {

			String str = _optionText.getText().toString();
			if(str.length()>0) str +=", ";
			if (_selections[i])	referenceField.setText(str + _options[i]);
		}
	}

	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) { 
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				referenceField.setText("");
				onClickOption(); 
				break;
			}
		}
	}

	/**
	 * The picked date at local midnight becomes the tag in milliseconds, and the formatted date
	 * becomes the text.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Time t = new Time();
			t.set(dayOfMonth, monthOfYear, year);
			long longt = t.toMillis(true);
			String time = (String) DateFormat.format("MMM dd, yyyy", longt);
			referenceField.setText(time);
			referenceField.setTag(longt);
		}
	};
	/**
	 * Today's date with the picked hour and minute, with seconds zeroed, becomes the tag; the text
	 * is built by hand, so 14:30 shows "2:30 PM" and 9:45 shows "9:45 AM".
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calNow = Calendar.getInstance();
			calNow.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calNow.set(Calendar.MINUTE, minute);
			calNow.set(Calendar.SECOND,0);
			calNow.set(Calendar.MILLISECOND,0);
			long longt = calNow.getTimeInMillis();
			referenceField.setTag(longt);
			if (hourOfDay>12)
				referenceField.setText((hourOfDay-12) + ":"+minute+" PM");
			else
				referenceField.setText(hourOfDay+":"+minute+" AM");
		}
	};

	/**
	 * Save-time version of the default chain. It asks fieldsOnDefault() which fields to fill,
	 * calls getDefaultValueOf<field> with the current values of the listed argument tags, and
	 * writes each answer into c and into the matching XML pair. Each wait spins up to 200,000,000
	 * times for retValue. For example, "Region-Country" with Country "DE" calls
	 * getDefaultValueOfRegion("DE"), and an answer of "EU" sets Region.
	 */
	private void invokeFieldsOnDefault(ContentValues c){
		try{	
			retflag = false;
			retval = "";
			webViewSave.loadUrl("javascript:fieldsOnDefault();");
			// wait for the script to answer through retValue
			int i=0;
			while(retflag == false){
				++i;
				if(i == 200000000){
					retflag = true;
				}
			}
			if(retval.length() > 0){
				String[] retv = retval.split(Pattern.quote("|"));
				for(int r = 0; r <retv.length; r++){
					String splitstr = retv[r];
					if(splitstr.length() > 0){
						String [] sub = splitstr.split(Pattern.quote("-"));
						String arguments = "";
						String methodcall;
						if(sub.length > 1){
							String[] argComma = sub[1].split(Pattern.quote(","));
							for(int c1  = 0; c1 < argComma.length; c1++){
								String cStr = argComma[c1];
								if( cStr.length() > 0){
									// A missing argument value is passed as the text "null",
									// because String.valueOf turns a null into that word.
									arguments+=toJsString(String.valueOf(c.getAsString(cStr)))+",";
								}
							}
							arguments = arguments.substring(0, arguments.length()-1);
							methodcall="getDefaultValueOf"+sub[0]+"("+arguments+");";
						}else methodcall="getDefaultValueOf"+splitstr+"();";

						retflag = false;
						retval = "";
						webViewSave.loadUrl("javascript:"+methodcall);
						int j=0;
						while(!retflag){
							++j;
							if(j == 200000000)
								retflag = true;
						}
						if(retval != null){

							// An answer "module.tag" is read from the record that this form
							// references in that module: getXmlTagOfParent finds the reference
							// field, and its uid is taken from c.
							if(retval.contains(".")){
								String[] dotAr = retval.split(Pattern.quote("."));
								String pid = dotAr[0];
								String pXmlTag = dotAr[1];
								String cXmlTag = getXmlTagOfParent(pid);
								String pUID = c.getAsString(cXmlTag);
								HashMap<String,?> contentParent = dbutils.getModuleDetails(pid,pUID,false);
								String pValue = (String)contentParent.get(pXmlTag);
								c.put(sub[0], pValue);
								updateDataStore(sub[0],pValue);
							}else {
								c.put(sub[0], retval);
								updateDataStore(sub[0],retval);
							}
						}
					}
				}
			}
		}catch(Exception e){
			Me.appLog("Exception: "+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Replaces the value of the first XML pair with this tag. A tag with no pair, which happens
	 * when its server value was blank, is not added.
	 */
	private void updateDataStore(String xml_tag, String value) {
		for(int t = 0; t < towriteXml.size(); t++){
			HashMap<String, String> hmap = towriteXml.get(t);
			if(xml_tag.equals(hmap.get("xml_tag"))){
				hmap.put("value", value);
				break;
			}
		}

	}
	/**
	 * Returns the xml_tag of the field whose field_length equals the given module id, which for
	 * reference fields is the target module, or "" when there is none.
	 */
	private String getXmlTagOfParent(String field_length) {
		String xml_tag = "";
		int rowCount = entityDetails.size();
		for(int i=0; i < rowCount ; i++){
			HashMap<String, String> details = entityDetails.get(i);
			String field_len = details.get("field_length").trim();
			if(field_len.equals(field_length)){
				xml_tag = details.get("xml_tag").trim();
				break;
			}
		}
		return xml_tag;
	}
	/**
	 * Runs one pre-save step and returns "true" or "false". The first element of the JSON answer
	 * picks the action: "select" calls the named function with query data and returns that result,
	 * "validate" returns its "result" field, and "showpasswordprompt" opens a dialog and returns
	 * "false" for now. Unparseable answers also give "false".
	 */
	private String invokePreSaveJSON(String methodname,ContentValues c) {
		String returnresult = "false";
		try
		{
			retflag = false;
			retval = "";

			webViewSave.loadUrl("javascript:"+methodname+";");
			int i=0;
			while(retflag == false)
			{
				++i;
				if(i == 200000000)
				{
					retflag = true;
				}
			}
			JSONArray jsonArray = new JSONArray(retval);
			JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
			String action = arrayElement_0.getString("action");
			if(action.equals("select")){
				String invoke = arrayElement_0.getString("invoke");
				if(invoke!= null && !invoke.equals("")){
					String  Jsonstring = getSelectReturnString(arrayElement_0);
					returnresult = invokePreSaveJSON(invoke+"("+Jsonstring+")",c);
				}
			}else if(action.equals("validate")){
				JSONArray jsonArray2 = new JSONArray(retval);
				JSONObject arrayElement_2 = jsonArray2.getJSONObject(0);
				returnresult = arrayElement_2.getString("result");
				// After a password prompt, a matching validate answer starts the save again from
				// the top, and the isPwd flags then skip this step.
				if(isPwdPromptexists){
					isPwdMatches = returnresult.equals("true");
					if(isPwdMatches ){
						saveNewEntity();
					}else{
						isSaveButtonClicked = false;
					}
				}
			}else if(action.equals("showpasswordprompt")){
				isPwdPromptexists = true;
				final String _invoke = arrayElement_0.getString("invoke");
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(Me.getMessage("me.application.name", R.string.app_name));
				alert.setMessage(Me.getMessage("enter.crm.password", R.string.enter_crm_password));
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				input.setHint(Me.getMessage("login.pass", R.string.password));
				alert.setView(input);
				alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
					String _result = "false";
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						// The typed text is compared with the stored password, and the script's
						// invoke function is called with 'true' or 'false'; that call's validate
						// answer decides whether the save runs.
						if(Me.getCrmPassword().equals(value)){
							invokePreSaveJSON(_invoke+"('true')",c);
						}else{
							invokePreSaveJSON(_invoke+"('false')",c);
						}
					}
				});
				alert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						isSaveButtonClicked = false;
					}
				});
				alert.show();
			}

		}catch(Exception e)
		{
			Me.appLog("Exception: "+e.toString());
			e.printStackTrace();
		}
		return returnresult;
	}

	/**
	 * Each parameter has modulefields entries of module and fields, plus optional filter and
	 * isfromscreen entries that default to "". The current contentNew values are passed so that
	 * queries can refer to screen values.
	 */
	private String getSelectReturnString(JSONObject arrayElement_0) {
		String strReturnSelect="";
		try {
			String invoke = arrayElement_0.getString("invoke");
			JSONArray parameters = arrayElement_0.getJSONArray("parameters");
			ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String,String>>();
			for(int j=0 ; j<parameters.length() ; j++){
				JSONObject obj = parameters.getJSONObject(j);
				JSONArray modulefields = obj.getJSONArray("modulefields");
				HashMap<String, String> _hash = new HashMap<String, String>();
				for(int k=0 ; k<modulefields.length() ; k++){
					JSONObject objModule = modulefields.getJSONObject(k);
					String module = objModule.getString("module");
					String fields = objModule.getString("fields");
					_hash.put(module, fields);
				}
				String  filter = "";
				try {
					filter =obj.getString("filter");
				} catch (Exception e) {

				}
				_hash.put("filter", filter);//filter tag
				String  isfromscreen = "";
				try {
					isfromscreen =obj.getString("isfromscreen");
				} catch (Exception e) {

				}
				_hash.put("isfromscreen", isfromscreen);
				hashModuleDetails.add(_hash);
			}
			HashMap<String,Object> hashNew = new HashMap<String, Object>();
			for(String key : contentNew.keySet().toArray(new String [contentNew.keySet().size()]) ){
				String myKey = key;
				Object myValue = contentNew.get(key);
				hashNew.put(myKey, myValue);
			}
			ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbutils.getSelectDataForHtml(hashModuleDetails, hashNew);

			strReturnSelect =sendSelectDataJsonToHtml(invoke,hashModuleDetails,moduleData);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturnSelect;

	}
	/**
	 * Builds one JSON array per parameter and joins them with commas, so they become separate
	 * arguments of invoke(...); two parameters give "[...],[...]". Each row object maps every key
	 * of its parameter to that row, and numeric keys get a leading "_" so they are valid
	 * JavaScript names.
	 */
	public String sendSelectDataJsonToHtml(String invoke, ArrayList<HashMap<String, String>> hashModuleDetails, ArrayList<ArrayList<HashMap<String, String>>> moduleData) {
		String strJsonToHtml = "";
		for(int i=0;i<hashModuleDetails.size();i++){
			JSONArray jsonArray =new JSONArray();
			HashMap<String, String> moduleDetails = hashModuleDetails.get(i);
			ArrayList<HashMap<String, String>> data = moduleData.get(i);
			for(int jj=0;jj<data.size();jj++){
				HashMap<String, String> hash = data.get(jj);
				JSONObject objJson =new JSONObject();
				JSONObject obj =new JSONObject(hash);
				for(String key: moduleDetails.keySet()){
					try {
						if (dbutils.isNumeric(key))
							objJson.put("_"+key, obj);
						else 
							objJson.put(key, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jsonArray.put(objJson);
			}
			strJsonToHtml+=jsonArray.toString()+",";
		}
		String _strJsonToHtml = strJsonToHtml.substring(0,strJsonToHtml.length()-1);
		return _strJsonToHtml;
	}
	/**
	 * Carries out the after-save actions in order: "select" recurses with query data, "update"
	 * changes another record, and "insert" either opens a prefilled new form when showui is "YES"
	 * or inserts the record directly.
	 */
	private void invokeOnSaveJSON(String methodname,ContentValues c) {
		try
		{
			retflag = false;
			retval = "";
			webViewSave.loadUrl("javascript:"+methodname+";");
			int i=0;
			while(retflag == false)
			{
				++i;
				if(i == 200000000)
				{
					retflag = true;
				}
			}
			JSONArray jsonArray = new JSONArray(retval);
			for(int j=0 ; j<jsonArray.length() ; j++){
				JSONObject arrayElement_0 = jsonArray.getJSONObject(j);
				String action = arrayElement_0.getString("action");
				if(action.equals("select")){
					String invoke = arrayElement_0.getString("invoke");
					if(invoke!= null && !invoke.equals("")){
						String  Jsonstring = getSelectReturnString(arrayElement_0);
						invokeOnSaveJSON(invoke+"("+Jsonstring+")",c);
					}
				} else if(action.equals("update")){
					String module = arrayElement_0.getString("module");
					String uid = arrayElement_0.getString("uid");
					uid = uid.replaceAll("'", "");
					String upsync =arrayElement_0.getString("upsync");
					JSONArray FieldsArray = arrayElement_0.getJSONArray("fields");
					// When this same module is updated, its mandatory fields are appended with the
					// values just saved.
					if(moduleId.equals(module)) {										
						ArrayList<String> mandFields = dbutils.getMantadatoryFields(moduleId);
						if(mandFields != null){							
							try {
								for( int m = 0 ; m < mandFields.size() ; m++){
									String  xml_tag = mandFields.get(m);
									String val = c.getAsString(xml_tag);
									JSONObject mandObj = new JSONObject();
									mandObj.put("value", val);
									mandObj.put("field", xml_tag);
									FieldsArray.put(mandObj) ;
								}
							} catch (Exception e) {}
						}
					}
					if(uid.contains(Pattern.quote("'"))){
						uid.replaceAll(Pattern.quote("'"), "");
					}
					JSONUtils jsUtils = new JSONUtils();
					jsUtils.updateRecord(module,uid,upsync,FieldsArray );
				}
				else if("insert".equals(action)){
					String module = arrayElement_0.getString("module");
					String parentmodule = null,parentuid = null;
					if(arrayElement_0.has("parentmodule"))
						parentmodule = arrayElement_0.getString("parentmodule");
					if(arrayElement_0.has("parentuid"))
						parentuid = arrayElement_0.getString("parentuid");
					String upsync = arrayElement_0.getString("upsync");
					String showui;
					if(arrayElement_0.has("showui")){
						showui = arrayElement_0.getString("showui");
					}else
						showui="";
					// The fields become intent extras, and the child form reads them through
					// defaultBundle as its defaults.
					if(showui.toUpperCase().equals("YES")){
						JSONArray FieldsArray = arrayElement_0.getJSONArray("fields");
						Bundle bundle =  new Bundle();
						for ( int n = 0 ; n < FieldsArray.length() ; n++){
							JSONObject object  = FieldsArray.getJSONObject(n);
							bundle.putString(object.getString("field"),object.getString("value"));
						}
						Intent intent = new Intent(this,TabRecordNew.class);
						intent.putExtra("moduleid",module);
						intent.putExtra("moduletype",dbutils.getModuleType(module));		
						intent.putExtra("base64String", "");
						if(parentmodule!= null)
							intent.putExtra("parentId",parentmodule);
						if(parentuid != null)
							intent.putExtra("parentUID",parentuid);
						intent.putExtra("menuname",dbutils.getModuleMenuName(module));	
						intent.putExtras(bundle);
						startActivityForResult(intent,1002);

					}else{
						ArrayList<HashMap<String,String>> towriteXml = new ArrayList<HashMap<String,String>>();
						ContentValues contentNewcvv = new ContentValues();	
						JSONArray FieldsArray = arrayElement_0.getJSONArray("fields");
						for ( int n = 0 ; n < FieldsArray.length() ; n++){
							JSONObject object  = FieldsArray.getJSONObject(n);
							String xmltag = object.getString("field");
							String value = object.getString("value");
							HashMap<String,String> HashMap_towrite = new HashMap<String, String>();
							HashMap_towrite.put("xml_tag", xmltag);
							HashMap_towrite.put("value", value);
							towriteXml.add(HashMap_towrite);
							contentNewcvv.put(xmltag, value);
						}
						// A direct insert is linked to its parent by filling the reference field
						// that points from the module to the parent module.
						if(parentuid != null && parentmodule != null){
							String pXMLTag = dbutils.getRefFieldXml(module,parentmodule);
							HashMap<String, String> HashMap_towrite = new HashMap<String, String>(); 
							HashMap_towrite.put("xml_tag", pXMLTag);
							HashMap_towrite.put("value", parentuid);
							towriteXml.add(HashMap_towrite);
							contentNewcvv.put(pXMLTag, parentuid);
						}
						JSONUtils jsUtils = new JSONUtils();
						jsUtils.insertRecord(module,upsync,parentuid,parentmodule,contentNewcvv, towriteXml);
					}

				}
			}
		}catch(Exception e)
		{
			Me.appLog("Exception: "+e.getMessage());
			e.printStackTrace();
		}

	}
	/**
	 * Waits for the answer to the fieldsOnPreSave or fieldsOnSave call made at the start of the
	 * save. That answer is a comma list of fields: a plain tag, or one prefixed with "this",
	 * "This" or this module id, reads contentNew; another module prefix reads the record linked
	 * through a reference field. The quoted values are then passed to onPreSave or onSave, and a
	 * non-empty reply becomes the result.
	 */
	private String invokeFieldsOnSave() {
		String returnresult = "true";
		try
		{
			int i=0;
			while(retflag == false)
			{
				++i;
				if(i == 200000000)
				{
					retflag = true;
				}
			}
			String jfield,childmid, childuid, refFieldXml;

			STokenizer fieldvalues = new STokenizer(retval, ",");
			HashMap<String,?> contentNewChild;
			String sendvalues = "";
			while(fieldvalues.hasMoreTokens())
			{
				jfield = fieldvalues.nextToken();
				if(jfield.indexOf(".") > 0 )
				{
					childmid = jfield.substring(0, jfield.indexOf("."));
					if(childmid.equals("this") || childmid.equals("This") || childmid.equals(moduleId)) {
						jfield = jfield.substring(jfield.indexOf(".")+1);
						sendvalues += (toJsString(String.valueOf((String)contentNew.get(jfield)))+",");
					} else {
						jfield = jfield.substring(jfield.indexOf(".")+1);
						// The link is looked for from this module to the other module first, and
						// then the other way round.
						refFieldXml=dbutils.getRefFieldXml(moduleId,childmid);	
						if(refFieldXml.equals(""))
							refFieldXml=dbutils.getRefFieldXml(childmid,moduleId);	
						childuid = (String)contentNew.get(refFieldXml);
						contentNewChild = dbutils.getModuleDetails(childmid,childuid,false);
						sendvalues += (toJsString(String.valueOf((String)contentNewChild.get(jfield)))+",");
					}
				} else {
					sendvalues += (toJsString(String.valueOf((String)contentNew.get(jfield)))+",");
				}
			}

			sendvalues = sendvalues.substring(0, sendvalues.length()-1);
			retval = "";
			retflag = false;
			// onPreSave is preferred when the script defines both functions.
			if(onSaveScript.indexOf("onPreSave") > 1){
				webViewSave.loadUrl("javascript:onPreSave("+sendvalues+");");
			}else if(onSaveScript.indexOf("onSave") > 1){
				webViewSave.loadUrl("javascript:onSave("+sendvalues+");"); 
			}

			i=0;
			while(retflag == false)
			{
				++i;
				if(i == 200000000)
				{
					retflag = true;
				}
			}
			if(!retval.equals(""))
				returnresult = retval;
			retflag = false;
			retval = "";
		}catch(Exception e){}
		return returnresult;
	}

	/**
	 * Makes a double-quoted JavaScript string literal; "%" becomes \x25 because text in
	 * javascript: URLs is percent-decoded, so "50%" becomes "50\x25".
	 */
	private static String toJsString(String value) {
		return JSONObject.quote(value).replace("%", "\\x25");
	}

}
