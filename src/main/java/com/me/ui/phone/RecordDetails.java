/*
 * Shows one stored record as a scrollable list and lets the user edit, remove or download from it.
 * onCreate only reads the intent extras. onResume rebuilds everything while REFRESH_LIST is set:
 * it loads the record through DBUtils, fills a header, groups the field rows into a
 * SeparatedListAdapter, adds an optional related-lists section, and adds two footer WebViews that
 * run the module's onEdit and onDelete scripts. The menu handlers run those scripts before opening
 * RecordEdit or the remove dialog, and the dialog ends in removeRecord. onActivityResult sets
 * REFRESH_LIST, which decides whether the next onResume rebuilds.
 */
package com.me.ui.phone;

import org.json.JSONObject;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.CustomeRelViewAdapter;
import com.me.adapter.DetailViewAdapter;
import com.me.adapter.SeparatedListAdapter;
import com.me.constants.Constants;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeRecordutils;
import com.me.utils.XMLUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This Class displays the Module Details
 */
public class RecordDetails extends Activity implements
		AdapterView.OnItemClickListener, android.view.View.OnClickListener {
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	MeRecordutils meRecordUtils = new MeRecordutils();
	/**
	 * Sections are added in onResume and the whole adapter is replaced on each rebuild.
	 */
	SeparatedListAdapter adapter;
	/**
	 * Once the related-lists branch of onResume has run, this is the list behind the first
	 * section, and onItemClick grows and shrinks it in place, so it must stay the same instance
	 * the DetailViewAdapter was built with.
	 */
	List<Map<String, ?>> record_details;
	/**
	 * Holds one row list per run of consecutive fields that share a group_id. Index 0 is the first
	 * group and is never changed after the build, so a collapse can copy from it.
	 */
	ArrayList<List<Map<String, ?>>> groupList;
	HashMap<String, ?> record_of_module;
	ArrayList<HashMap<String, String>> formfield_labels;

	String uid;
	String moduleId;
	/**
	 * Read from the loaded record; the autonumber field below is the intent extra that is only
	 * used for the lookup.
	 */
	String autoNumber;
	ArrayList<String> fieldLabel;

	WebView webview;
	String onEditScript;

	public static final String ITEM_TITLE = "title";
	public static final String ITEM_VALUE = "caption";
	public static final String ITEM_IMAGE = "image";
	public static final String ITEM_MORE = "more";

	String entityTitle, status;
	String autonumber;

	/**
	 * Starts true in onCreate so the first onResume builds the screen. onActivityResult resets it
	 * from the child's REFRESH extra, so returning without that extra keeps the current list.
	 */
	boolean REFRESH_LIST;
	/**
	 * Holds the onDelete script once onResume loads it; the menu and removeRecord search it for
	 * hook names.
	 */
	String moduleScript = "";
	/**
	 * Related-list rows; viewRelatedList inserts and removes group entries in this list in place.
	 */
	ArrayList<HashMap<String, Object>> contextinfo;
	String[] keyarray;

	/**
	 * Set to "1" when this screen is opened as a parent view from viewRelatedList, which
	 * suppresses the options menu and the related-lists section.
	 */
	String formview;
	String isRemoveFromCrm;

	int relatedListId;
	String relatedmenutitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		entityTitle = getIntent().getStringExtra("title");
		setTitle(entityTitle);

		moduleId = getIntent().getStringExtra("moduleid");
		uid = getIntent().getStringExtra("uid");
		autonumber = getIntent().getStringExtra("auto_number");
		formview = getIntent().getStringExtra("formview");
		isRemoveFromCrm = getIntent().getStringExtra("IsRemoveFromCrm");
		REFRESH_LIST = true;
		formfield_labels = dbutils.getFormFieldLabels(moduleId);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the flag is false, onResume leaves the existing views and adapter as they are.
		if (REFRESH_LIST) {
			Me.appLog("Loading Record Details for module: "+moduleId+"; UID: "+uid);
			// A non-empty auto number from the intent is looked up with the third argument true;
			// otherwise the uid is used with false.
			if (autonumber != null && autonumber.length() > 0) {
				record_of_module = dbutils
						.getModuleDetails(moduleId, autonumber, true);
			} else {
				record_of_module = dbutils
						.getModuleDetails(moduleId, uid, false);
			}
			// A status of "1" makes the edit and remove paths re-resolve uid from autoNumber
			// before they use it.
			status = (String) record_of_module.get("istemporary");
			autoNumber = (String) record_of_module.get("auto_number");
			record_details = new LinkedList<Map<String, ?>>();
			groupList = new ArrayList<List<Map<String, ?>>>();
			// Field definitions keyed by field id are cached on the application object. The first
			// screen that finds the cache empty loads it from the database, and later screens
			// reuse it.
			HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp) MeMain.me
					.getApplicationContext()).getFormFieldStoreWithFieldId();
			if (formFieldStore == null) {
				((MobileEdgeApp) MeMain.me.getApplicationContext())
						.setFormFieldStoreWithFieldId(dbutils
								.dataForFormFieldsStore(false));
				formFieldStore = ((MobileEdgeApp) MeMain.me
						.getApplicationContext()).getFormFieldStoreWithFieldId();
			}

			// These are condition strings paired with icon bytes; they are checked against the
			// field values after the list is shown.
			ArrayList<ArrayList<Object>> conditionalListIcons= dbutils.getConditionalIcons(moduleId, 2);

			ArrayList<HashMap<String, String>> formGroups = dbutils
					.getFormFieldGroups(moduleId);

			View headerView = (View) getLayoutInflater().inflate(
					R.layout.list_details_header, null);
			TextView txtHeading = (TextView) headerView
					.findViewById(R.id.heading);
			TextView txtSubDetails = (TextView) headerView
					.findViewById(R.id.subdetails);
			ImageView imageHeader = (ImageView) headerView
					.findViewById(R.id.headericon);
			TextView txtDownload = (TextView) headerView
					.findViewById(R.id.downloadthis);

			txtHeading.setTextSize(17);
			txtSubDetails.setTextSize(15);
			txtDownload.setTextSize(15);
			Drawable iconDrawable = null;
			int f = 0;
			// For module types other than 7 and 5, getHeadingTexts supplies the header as follows:
			// [0] is the heading, [1] the sub-line, [2] the index of the first form group to list,
			// and [3] a pipe-joined uid and module id for the download link, empty when there is
			// none. For types 7 and 5, f stays 0 and every group is listed.
			int moduleType = dbutils.getTypeOfThisModule(moduleId);
			if (moduleType != 7 && moduleType != 5) {
				String[] headings = meRecordUtils.getHeadingTexts(formGroups,
						formFieldStore, record_of_module);
				txtHeading.setText(headings[0]);
				txtSubDetails.setText(headings[1]);
				if (headings[3].length() > 0) {
					String[] tags = headings[3].split(Pattern.quote("|"));
					// While a download for this key is in progress, the link shows grey text and
					// gets no listener, so it cannot be queued twice.
					boolean isDownloading = Me.isRecordDownloadProgressing(headings[3]);
					if (isDownloading) {
						txtDownload.setText(Me.getMessage("downloading",
								R.string.Downloading));
						txtDownload.setTextColor(Color.GRAY);
					} else {
						txtDownload.setText(Me.getMessage("download",
								R.string.Download)
								+ " "
								+ dbutils.getModuleName(tags[1]));
						// The current module id is appended, so onClick receives
						// "uid|module|current module" and uses the first two pieces.
						txtDownload.setTag(headings[3] + "|" + moduleId);
						txtDownload.setOnClickListener(this);						
					}
					txtDownload.setVisibility(View.VISIBLE);
				}
				f = Integer.parseInt(headings[2]);
			}

			String currentGrpId = null;
			boolean needRemoval =false;
			// Example: group ids A, A, B, each with a value. The A rows collect in record_details,
			// the B row closes that list into groupList and starts a new one, and the final list
			// is added after the loop.
			for (; f < formGroups.size(); f++) {
				HashMap<String, String> dataHash = formGroups.get(f);
				String group_id = dataHash.get("group_id");
				String field_id = dataHash.get("field_id");

				Hashtable<String, String> formFields = formFieldStore
						.get(field_id);
				// A field id missing from formFieldStore, or an xml_tag missing from the record,
				// makes toString throw a NullPointerException and aborts the rebuild.
				String xml_tag = formFields.get("xml_tag").toString();
				String fieldValue = record_of_module.get(xml_tag).toString();
				String fieldType = formFields.get("field_type").toString();
				String field_label = formFields.get("field_label").toString();
				String field_length = formFields.get("field_length").toString();
				String attributes = formFields.get("attributes").toString();
				String other = formFields.get("other").toString();



				// When the second character of other is "2", the field is conditionally hidden and
				// isHideOnCondition decides from the record's values. other must be at least two
				// characters long, or substring throws.
				if("2".equals(other.substring(1, 2))&& dbutils.isHideOnCondition("IsView", field_id, (HashMap<String, String>) record_of_module))continue;
				Map<String, Object> info;
				info = new HashMap<String, Object>();
				// An empty value adds no row and leaves currentGrpId unchanged, so a group whose
				// values are all empty produces no list of its own.
				if (fieldValue.length() > 0) {
					fieldValue = getDisplayValue(fieldValue, fieldType,
							field_length);

					// Both branches add the same row; the first one also closes the previous
					// group's list. The value is stored under ITEM_IMAGE as well as ITEM_VALUE.
					if (currentGrpId != null && !currentGrpId.equals(group_id)) {
						groupList.add(record_details);
						record_details = new LinkedList<Map<String, ?>>();
						info.put(ITEM_TITLE, field_label);
						info.put(ITEM_VALUE, fieldValue);
						info.put(ITEM_IMAGE, fieldValue);
						info.put(ITEM_MORE, "");
						info.put("attributes", attributes);
						info.put("field_type", fieldType);
						record_details.add(info);
					} else {
						info.put(ITEM_TITLE, field_label);
						info.put(ITEM_VALUE, fieldValue);
						info.put(ITEM_IMAGE, fieldValue);
						info.put(ITEM_MORE, "");
						info.put("attributes", attributes);
						info.put("field_type", fieldType);
						record_details.add(info);
					}

					currentGrpId = group_id;
				}
			}
			adapter = new SeparatedListAdapter(this);

			// The last group's list is never closed inside the loop, so it is added here, even
			// when empty. This guarantees that groupList has at least one entry for the get(0)
			// calls below.
			groupList.add(record_details);
			record_details = new LinkedList<Map<String, ?>>();
			// With related lists, only group 0 is shown, plus a toggle row when more groups exist.
			// Without them, each group gets its own section, with titles of one space, two spaces
			// and so on.
			contextinfo = dbutils.getRelatedListInfo(moduleId, uid);
			if (contextinfo.size() > 0) {
				// The rows are copied into a fresh list so that the expand and collapse steps in
				// onItemClick never alter groupList.get(0).
				record_details.addAll(groupList.get(0));
				if (groupList.size() > 1) {
					Map<String, Object> info;
					info = new HashMap<String, Object>();
					info.put(ITEM_TITLE, "");
					info.put(ITEM_VALUE, "");
					info.put(ITEM_IMAGE, "");
					info.put(ITEM_MORE, Me.getMessage("details", R.string.Details)+" ");
					// An attributes value of "-1" marks the "details" toggle row, and onItemClick
					// expands the groups when this row is tapped.
					info.put("attributes", "-1");
					record_details.add(info);
				}
				adapter.addSection("", new DetailViewAdapter(this, null,
						record_details, R.layout.tab_list_details, new String[] {
								ITEM_TITLE, ITEM_VALUE, ITEM_IMAGE, ITEM_MORE },
						new int[] { R.id.list_details_title,
								R.id.list_details_caption,
								R.id.list_details_image, R.id.list_details_more }));

			} else {
				String _title = "";
				for (int i = 0; i < groupList.size(); i++) {
					_title += " ";
					adapter.addSection(_title, new DetailViewAdapter(this, null,
							groupList.get(i), R.layout.tab_list_details,
							new String[] { ITEM_TITLE, ITEM_VALUE, ITEM_IMAGE,
									ITEM_MORE }, new int[] {
									R.id.list_details_title,
									R.id.list_details_caption,
									R.id.list_details_image,
									R.id.list_details_more }));
				}
			}
			// The related-lists section appears only when the screen is not a parent form view.
			if (formview == null) {
				contextinfo = dbutils.getRelatedListInfo(moduleId, uid);
				if (contextinfo.size() > 0) {

					adapter.addSection(Me.getMessage("related.lists",
							R.string.related_lists), new CustomeRelViewAdapter(
							this, contextinfo, R.layout.list_related,
							new String[] { "demotext", "icon", "listname",
									"relcount", "addbtn", "parent" },
							new int[] { R.id.demotext, R.id.icon, R.id.caption,
									R.id.relcount, R.id.addbtn,
									R.id.parentCaption }, this));

				}
			}
			// The header occupies list position 0, so the rows that follow are shifted;
			// onItemClick subtracts for this.
			ListView list = new ListView(this);
			list.addHeaderView(headerView);

			webview = new WebView(this);
			webview.setId(102055);
			list.addFooterView(webview);

			// JavaScript is enabled and the page is loaded only when an onEdit script exists; the
			// edit menu later calls invokeEditJSON against this view.
			onEditScript = dbutils.getJavascript(moduleId, "onEdit");
			if (onEditScript != null && onEditScript.length() > 0) {
				if (javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				webview.getSettings().setJavaScriptEnabled(true);
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					@Deprecated
					public void onConsoleMessage(String message,
							int lineNumber, String sourceID) {
						Me.appLog("onConsoleMessage: "+message);
						// JSONObject.quote escapes the message, so the text passed to the page's
						// onErrorInvoke stays a valid JSON string. The call happens only if that
						// function is defined.
						String jsonStr = "[{\"message\":"
								+ JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN",
										R.string.invalid_json_action_TOKEN)
								+ " - " + message) + "}]";
						webview.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" + jsonStr
								+ ");");
						super.onConsoleMessage(message, lineNumber, sourceID);
					}

				});
				try {
					webview.addJavascriptInterface(
							javaScriptAPI.new MeJavaScriptInterface(),
							"meandroid");
					// The base URL points at the JSLibrary folder in the app's files directory, so
					// the script can load files from there by relative path.
					webview.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath()
							+ "/JSLibrary/", onEditScript, "text/html", "UTF-8",
							null);
					webview.setWebViewClient(new WebViewClient() {

						@Override
						public void onReceivedError(WebView view,
								int errorCode, String description,
								String failingUrl) {
							Me.appLog("onReceivedError: "+description);
							// Reports a page load error to onErrorInvoke as a one-element array
							// with a message.
							String jsonStr = "[{\"message\":\""
									+ Me.getMessage(
											"invalid.json.action.TOKEN",
											R.string.invalid_json_action_TOKEN)
									+ " - " + description + "\"}]";
							webview.loadUrl("javascript:onErrorInvoke("
									+ jsonStr + ");");
							super.onReceivedError(view, errorCode, description,
									failingUrl);
						}

					});
				} catch (Exception e) {
					Log.v("JAC LOG", e.toString());
				}
			}
			// The delete view is always created with JavaScript enabled, but a page is loaded into
			// it only when an onDelete script exists.
			webViewDelete = new WebView(this);
			webViewDelete.setId(102056);
			list.addFooterView(webViewDelete);
			webViewDelete.getSettings().setJavaScriptEnabled(true);
			webViewDelete.setWebChromeClient(new WebChromeClient() {
				@Override
				@Deprecated
				public void onConsoleMessage(String message, int lineNumber,
						String sourceID) {
					Me.appLog("onConsoleMessage: "+message);
					String jsonStr = "[{\"message\":"
							+ JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN",
									R.string.invalid_json_action_TOKEN)
							+ " - " + message) + "}]";
					webview.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" + jsonStr
							+ ");");
					super.onConsoleMessage(message, lineNumber, sourceID);
				}

			});
			try {
				if (javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				webViewDelete.addJavascriptInterface(
						javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
				moduleScript = dbutils.getJavascript(moduleId, "onDelete");
				if (!moduleScript.equals(""))
					webViewDelete.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath()
							+ "/JSLibrary/", moduleScript, "text/html",
							"UTF-8", null);
			} catch (Exception e) {
				Log.v("JAC LOG", e.toString());
			}
			// setContentView replaces the list from any earlier rebuild.
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			setContentView(list);
			
			// Each field is compared against the condition strings that start with its xml_tag. A
			// later field's match overwrites an earlier one, because break only leaves the inner
			// loop. Any exception leaves the default icon in place.
			if(conditionalListIcons!=null && needRemoval==false)
			{
				try
				{
					for (int k = 0; k < formGroups.size(); k++)
					{
						HashMap<String, String> formHash = formGroups.get(k);
						String _field_id = formHash.get("field_id");
						Hashtable<String, String> _formFields = formFieldStore.get(_field_id);
						String _xml_tag = _formFields.get("xml_tag").toString();
						String _fieldValue = record_of_module.get(_xml_tag).toString();
						String _fieldType = _formFields.get("field_type").toString();
						String _field_length = _formFields.get("field_length").toString();
						String keywordidd;
						String strToCompare = _fieldValue;
						int typeee = Integer.parseInt(_fieldType);
						// For type 5, the stored value is a keyword id, so its alias name is
						// compared instead of the raw value.
						if (typeee == 5)
						{
							keywordidd = _field_length;
							strToCompare = dbutils.getAliasNameFromKeywordId(keywordidd, _fieldValue);
						}
						for (int jj = 0; jj < conditionalListIcons.size(); jj++)
						{
							ArrayList<Object> vConditions = conditionalListIcons.get(jj);
							String conditionn = (String) vConditions.get(0);
							byte[] condiconbytes = (byte[]) vConditions.get(1);
							if (conditionn.startsWith(_xml_tag))
							{
								if (dbutils.parseModuleIconRules(conditionn, strToCompare))
								{
									Bitmap bitMap = BitmapFactory.decodeByteArray(condiconbytes, 0, condiconbytes.length);
									// Matching icons are scaled to 48 by 48 pixels before use.
									bitMap = Bitmap.createScaledBitmap(bitMap, 48, 48, true);
									iconDrawable = new BitmapDrawable(bitMap);
									break;
								}
							}
						}
					}
				}catch(Exception e){
				}
			}
			
			if (iconDrawable != null) {
				imageHeader
						.setImageDrawable(iconDrawable);
			} else {
				imageHeader
						.setImageDrawable(Me.getModuleFormIcon(moduleId));
			}

		}

	}

	/**
	 * This Function used to format the values
	 */
	public String getDisplayValue(String fieldValue, String fieldType,
								  String field_length) {
		// fieldType must be numeric. Types 10, 3 and 8 must hold epoch milliseconds, or parseLong
		// throws. The output uses the device time zone; 0 in a UTC zone gives "Jan 01 1970 12:00 AM"
		// for type 10.
		if (Integer.parseInt(fieldType) == 10) {

			// "hh" with "a" gives 12-hour time, so 13:05 is shown as "01:05 PM".
			DateFormat formatter = new SimpleDateFormat("MMM dd yyyy hh:mm a");
			long millis = Long.parseLong(fieldValue);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			fieldValue = formatter.format(calendar.getTime());
		} else if (Integer.parseInt(fieldType) == 3) {
			DateFormat formatter = new SimpleDateFormat("MMM dd yyyy");
			long millis = Long.parseLong(fieldValue);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			fieldValue = formatter.format(calendar.getTime());
		}

		else if (Integer.parseInt(fieldType) == 8) {
			// Has no AM/PM marker, so 13:05:00 and 01:05:00 both show "01:05:00".
			DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
			long millis = Long.parseLong(fieldValue);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			fieldValue = formatter.format(calendar.getTime());
		} else if (Integer.parseInt(fieldType) == 4) {
			// For type 4, field_length holds the module id of the referenced record, and the value
			// is replaced by that record's heading.
			fieldValue = dbutils.getEntityHeading(field_length, fieldValue);
		} else if (Integer.parseInt(fieldType) == 12) {
			// For type 12, the value is "id|module". A value without a second piece is returned
			// unchanged.
			String[] id = fieldValue.split(Pattern.quote("|"));
			if (id.length > 1) {
				fieldValue = dbutils.getEntityHeading(id[1], id[0]);
			}
		}
		return fieldValue;
	}

	private WebView webViewDelete;
	/**
	 * Created lazily by whichever handler needs it first, and reused after that.
	 */
	JavaScriptAPI javaScriptAPI = null;

	// menu click

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 1 is edit and item 2 is remove. Both read fields that onResume fills, so this needs
		// a completed build.
		if (formview == null) {
			if (dbutils.isEditableThisModule(moduleId, record_of_module)) {
				menu.add(0, 1, 1, Me.getMessage("edit", R.string.Edit))
						.setIcon(android.R.drawable.ic_menu_edit);
			}
			if (dbutils.isDeleteModule(moduleId)) {
				menu.add(0, 2, 2, Me.getMessage("alert.remove",
						R.string.alert_remove)).setIcon(
						android.R.drawable.ic_menu_delete);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			boolean result = true;
			// Runs the script's onEditJSON hook only when that name appears after the script's
			// first two characters. A false result cancels opening the editor.
			if (onEditScript.indexOf("onEditJSON") > 1) {
				if (javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				javaScriptAPI.setContext(RecordDetails.this);
				javaScriptAPI.setWebView(webview);
				result = javaScriptAPI.invokeEditJSON("onEditJSON()", moduleId,
						uid);
			}
			if (result) {
				// In landscape, both this screen and the "updatelist" preference for the module
				// are flagged for a refresh.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.REFRESH_LIST = true;
					SharedPreferences listPrefs = MeMain.me
							.getSharedPreferences("updatelist", 0);
					SharedPreferences.Editor prefsEditor = listPrefs.edit();
					prefsEditor.putBoolean(moduleId, true);
					prefsEditor.commit();
				}
				if ("1".equals(status)) {
					uid = dbutils.getMeRecordUIDFromAutoId(moduleId, autoNumber);
				}
				final Intent intent = new Intent(this, RecordEdit.class);
				intent.putExtra("moduleid", moduleId);
				intent.putExtra("uid", uid);
				intent.putExtra("auto_number", autoNumber);
				intent.putExtra("status", status);
				intent.putExtra("entityTitle", entityTitle);
				// The editor uses request code 1003; onActivityResult passes its REFRESH flag on
				// to this screen's caller.
				startActivityForResult(intent, 1003);
			}
		} else if (item.getItemId() == 2) {
			boolean returnvalue;
			String returnresult = "true";
			// fieldsOnDelete runs first and returns a string. onDeleteJSON can then only turn the
			// result to "false". Either hook can block the dialog.
			if (moduleScript.indexOf("fieldsOnDelete") > 1) {
				if (javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				javaScriptAPI.setContext(RecordDetails.this);
				javaScriptAPI.setWebView(webViewDelete);
				returnresult = javaScriptAPI.invokeFieldsOnDelete(moduleId, uid);
			}
			if (moduleScript.indexOf("onDeleteJSON") > 1) {
				if (javaScriptAPI == null)
					javaScriptAPI = new JavaScriptAPI();
				javaScriptAPI.setContext(RecordDetails.this);
				javaScriptAPI.setWebView(webViewDelete);
				returnvalue = javaScriptAPI.invokeOnDeleteJSON(
						"onDeleteJSON()", moduleId, uid);
				if (!returnvalue) {
					returnresult = "false";
				}

			}
			if (returnresult.equals("true")) {
				if ("1".equals(status)) {
					uid = dbutils.getMeRecordUIDFromAutoId(moduleId, autoNumber);
				}
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
				dlgAlert.setTitle(getString(R.string.app_name));

				// The same query is run twice, once for each column, and only the first row is
				// used; a module with no row throws here.
				String query = "select removeFromDevice,isremovable from cad_menuitems where module_id=?";
				final String isRemoveFrmCrm = (String) (dbutils.getValues(query,
						new String[] { moduleId }).get(0)).get("isremovable");
				final String isremoveFromDevice = (String) (dbutils.getValues(
						query, new String[] { moduleId }).get(0))
						.get("removeFromDevice");

				// When both flags are "1", the neutral button passes "1" and the positive button
				// passes "0" to removeRecord.
				if ("1".equals(isRemoveFrmCrm)
						&& "1".equals(isremoveFromDevice)) {
					dlgAlert.setMessage(Me.getMessage(
							"do.you.want.to.delete.from.crm",
							R.string.want_delete_crm));
					dlgAlert.setNeutralButton(
							Me.getMessage("delete.from.crm",
									R.string.delete_from_crm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									removeRecord(moduleId, uid, isRemoveFrmCrm);
								}
							});

					dlgAlert.setPositiveButton(Me.getMessage("alert.remove",
							R.string.alert_remove),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeRecord(moduleId, uid, "0");
								}
							});
				} else if ("1".equals(isRemoveFrmCrm)
						&& "0".equals(isremoveFromDevice)) {

					dlgAlert.setMessage(Me.getMessage(
							"alert.delete.from.crm",
							R.string.alert_delete_from_crm));
					dlgAlert.setNeutralButton(
							Me.getMessage("delete.from.crm",
									R.string.delete_from_crm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									removeRecord(moduleId, uid, isRemoveFrmCrm);
								}
							});

				} else {
					// In every other case, a single remove button passes the isremovable value
					// through as given.
					dlgAlert.setMessage(Me.getMessage("cant.delete.from.crm",
							R.string.cant_delete_crm));
					dlgAlert.setPositiveButton(Me.getMessage("alert.remove",
							R.string.alert_remove),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeRecord(moduleId, uid, isRemoveFrmCrm);
								}
							});
				}
				dlgAlert.setNegativeButton(Me.getMessage("cancel",
						R.string.Cancel), null);
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	/**
	 * Function to delete the value from localDB and also it will invoke sync
	 * 
	 * @param moduleId
	 * @param uid
	 * @param isRemove
	 */

	public void removeRecord(final String moduleId, final String uid,
							 final String isRemove) {
		Me.appLog("Deleting Record with moduleid: "+moduleId+"; uid: "+uid);
		// The heading is read before removeEntity, because it is needed afterwards for the alert
		// and the deletecache entry.
		final String details = dbutils.getEntityHeading(moduleId, uid);
		// A return of -1 skips all cleanup and the server request, but the screen still finishes
		// with REFRESH set.
		if (dbutils.removeEntity(moduleId, uid) != -1) {
			dbutils.removeChildren(uid);
			dbutils.removeDataRelation(uid);

			dbutils.updateDeviceUsageTable("records_deleted", "1");

			if (!Me.isDemo()) {
				final String pin = Me.getUniqueDeviceID();
				// The same request id goes into the XML body and the queue row.
				final String requestId = "CRIDANDR"
						+ Me.getClientRequestId();

				HashMap<String, String> HashMap_towrite;
				ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();

				HashMap_towrite = new HashMap<String, String>();
				HashMap_towrite.put("xml_tag", "Type");
				HashMap_towrite.put("value", moduleId);
				towriteXml.add(HashMap_towrite);

				HashMap_towrite = new HashMap<String, String>();
				HashMap_towrite.put("xml_tag", "UID");
				HashMap_towrite.put("value", uid);
				towriteXml.add(HashMap_towrite);

				HashMap_towrite = new HashMap<String, String>();
				HashMap_towrite.put("xml_tag", "requestId");
				HashMap_towrite.put("value", requestId);
				towriteXml.add(HashMap_towrite);

				HashMap_towrite = new HashMap<String, String>();
				HashMap_towrite.put("xml_tag", "PIN");
				HashMap_towrite.put("value", pin);
				towriteXml.add(HashMap_towrite);

				HashMap_towrite = new HashMap<String, String>();
				HashMap_towrite.put("xml_tag", "IsRemoveFromCrm");
				HashMap_towrite.put("value", isRemove);
				towriteXml.add(HashMap_towrite);

				final XMLUtils myxmlutils = new XMLUtils();
				final String xmldata = myxmlutils.writeXml("Rem", towriteXml);

				// The queue insert and the service trigger run on a background thread, so the
				// dialog callback returns at once.
				Thread t = new Thread() {
					@Override
					public void run() {
						ContentValues cv = new ContentValues();
						cv.put("uid", uid);
						cv.put("requestId", requestId);
						cv.put("operation_type", "Remove");
						cv.put("module_id", moduleId);
						cv.put("xml_data", xmldata);
						ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
						vc.add(cv);
						dbutils.insert("me_requestqueue", vc);
						Me.sendToServerUsingService();

					}

				};
				t.start();
			} else {
				// In demo mode nothing is queued; instead a type-9 alert row records the removal
				// locally.
				ContentValues cv = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime = Long.toString(now.toMillis(false));
				String title = Me.getMessage("alert.remove",
						R.string.alert_remove)
						+ " " + dbutils.getModuleMenuName(moduleId);
				String statuss = Me.getMessage("success", R.string.Success);

				cv.put("uid", uid);
				cv.put("alert_type", Integer.valueOf(9));
				cv.put("module_id", moduleId);
				cv.put("title", title);
				cv.put("received_date", currentTime);
				cv.put("details", details);
				cv.put("status", Me.getMessage("success", R.string.Success));
				cv.put("message", "");

				ArrayList<ContentValues> v = new ArrayList<ContentValues>();
				v.add(cv);
				// inserting the data
				new DBUtils().insert("me_alertdata", v);

				// A notification is shown only when the module enables "notifremove".
				if (dbutils.isNotificationsNeeded(moduleId, "notifremove")) {
					title = statuss + ", " + title;
					CommonInstance.commonthreads.meNotification(title, details,
							title, moduleId, uid);
				}

			}

		}

		if (moduleScript.indexOf("onPostDeleteJSON") > 1) {
			if (javaScriptAPI == null)
				javaScriptAPI = new JavaScriptAPI();
			javaScriptAPI.setContext(RecordDetails.this);
			javaScriptAPI.setWebView(webViewDelete);
			// isRemove must be numeric, or parseInt throws before the result is set.
			javaScriptAPI.invokePostDeleteJSON(Integer.parseInt(isRemove));
			boolean retflag = false;
			int i = 0;
			while (!retflag) {
				i++;
				if (i == 200000000)
					retflag = true;
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("REFRESH", true);
		// finish() does not stop this method, so the deletecache write below still runs. It stores
		// the uid mapped to the heading captured earlier.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		SharedPreferences deletePrefs = MeMain.me.getSharedPreferences(
				"deletecache", 0);
		SharedPreferences.Editor prefsEditor = deletePrefs.edit();
		prefsEditor.putString(uid, details);
		prefsEditor.commit();

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.view_item:
				viewRelatedList(relatedListId);
				break;
			case R.id.new_item:
				// Opens RecordNew for the related module, with this record as parent, under
				// request code 1002.
				HashMap<String, Object> HashMap1 = contextinfo.get(relatedListId);
				String context_id = (String) HashMap1.get("context_id");
				String menuname = (String) HashMap1.get("menuname");
				final Intent intent = new Intent(this, RecordNew.class);
				intent.putExtra("moduleid", context_id);
				intent.putExtra("moduletype", (String) HashMap1.get("module_type"));
				intent.putExtra("menuname", menuname);
				intent.putExtra("parentId", moduleId);
				intent.putExtra("parentUID", uid);
				startActivityForResult(intent, 1002);
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Handles taps on the detail rows (show / hide more details) and on the
	 * related lists
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

		int fieldtype = 0;
		int moduleitemcount = record_details.size()+1;
		try{
		// The row at position minus 2 in record_details is read. Positions outside that list, or
		// rows without numeric attributes, leave fieldtype 0 after printing the stack trace.
		fieldtype = Integer.parseInt((String) ((HashMap) record_details.get(position-2)).get("attributes"));
		}catch(Exception e){e.printStackTrace();}
		// Example: 4 detail rows give moduleitemcount 5, and id 7 then maps to related-list index
		// 7 - 6 = 1.
		if (contextinfo.size() > 0 && id > moduleitemcount) {
			int relatedListid = (int) (id - (moduleitemcount+1));

			viewRelatedList(relatedListid);
		} else {
			// The "details" toggle becomes a "hide" row marked -2, and groups 1 onward are
			// appended after it.
			if (fieldtype == -1) {
				record_details.remove(record_details.size() - 1);
				Map<String, Object> info;
				info = new HashMap<String, Object>();
				info.put(ITEM_TITLE, "");
				info.put(ITEM_VALUE, "");
				info.put(ITEM_IMAGE, "");
				info.put(ITEM_MORE, Me.getMessage("hide", R.string.hide)+" ");
				info.put("attributes", "-2");
				record_details.add(info);

				for (int i = 1; i < groupList.size(); i++) {

					record_details.addAll(groupList.get(i));

				}
				adapter.notifyDataSetChanged();

			} else if (fieldtype == -2) {
				// Collapses back to group 0 followed by a fresh "details" toggle.
				record_details.clear();
				record_details.addAll(groupList.get(0));

				Map<String, Object> info;
				info = new HashMap<String, Object>();
				info.put(ITEM_TITLE, "");
				info.put(ITEM_VALUE, "");
				info.put(ITEM_IMAGE, "");
				info.put(ITEM_MORE, Me.getMessage("details", R.string.Details)+" ");
				info.put("attributes", "-1");
				record_details.add(info);
				adapter.notifyDataSetChanged();
			}

		}

	}

	private void viewRelatedList(int position){
		HashMap<String, Object> HashMap1 = contextinfo.get(position);
		String context_id = (String) HashMap1.get("context_id");
		String listview = (String) HashMap1.get("listview");
		String listname = (String) HashMap1.get("listname");
		String menuname = (String) HashMap1.get("menuname");
		String context_label = (String) HashMap1.get("context_label");

		if (listname.length() <= 0) {
			listname = Me.getMessage("activities", R.string.Activities);
		}
		// listview "1" opens a list of related records. For a context other than "102", exactly
		// one related record opens that record directly unless the system key
		// ShowContextListForOneRecord is "Yes".
		if (listview.equals("1")) {
			boolean loadRelatedList = true;
if(!"102".equals(context_id)){
			String _uid = "";
			String _autonumber = "";
			String _module_id = "";// only for single context object
			String _title = "";
			List<Map<String, ?>> records_of_related = dbutils.getContextList(
					uid, context_id, null);
			int relsize = records_of_related.size();
			if (relsize > 0) {
				String ShowContextListForOneRecord = dbutils.getValueforSystemKey("ShowContextListForOneRecord");
				if (relsize == 1 && !"Yes".equals(ShowContextListForOneRecord)) {
					Object uidObj = records_of_related.get(0).get("uid");
					if (uidObj != null) {
						loadRelatedList = false;
						_uid = uidObj.toString();
						_autonumber = records_of_related.get(0)
								.get("auto_number").toString();
						_module_id = context_id;
						_title = dbutils.getEntityHeading(_module_id, _uid);

						final Intent intent = new Intent(this, RecordDetails.class);
						intent.putExtra("moduleid", _module_id);
						intent.putExtra("uid", _uid);
						intent.putExtra("auto_number", _autonumber);
						intent.putExtra("title", _title);
						intent.putExtra("IsRemoveFromCrm", "");
						startActivityForResult(intent, 1001);
					}
				}
			}
}
			if (loadRelatedList) {

				final Intent intent = new Intent(this, RecordRelatedList.class);
				// Text from the first "  (" onward is dropped, so "Contacts  (3)" becomes
				// "Contacts of " plus the entity title.
				int index = listname.indexOf("  (");
				if (index != -1) {
					listname = listname.substring(0, index);
				}
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("uid", uid);
				intent.putExtra("context_id", context_id);
				intent.putExtra("listname", listname + " of " + entityTitle);
				intent.putExtra("menuname", menuname);
				startActivityForResult(intent, 1004);
			}

		} else if (listview.equals("0")) {
			// listview "0" looks up this record's parent of type context_id and opens it as a
			// read-only form view. This happens only when the parent's heading differs from its
			// uid.
			String query = "select parentid from me_datarelation where childid=? and parenttype=?";
			ArrayList<HashMap<String, String>> par = dbutils.getValues(
					query, new String[] { uid, context_id });
			if (par.size() > 0) {
				String parentUID = par.get(0).get("parentid");
				String parentTitle = dbutils.getEntityHeading(context_id,
						parentUID);
				if (!parentUID.equals(parentTitle)) {
					final Intent intent = new Intent(this, RecordDetails.class);
					intent.putExtra("moduleid", context_id);
					intent.putExtra("uid", parentUID);
					intent.putExtra("formview", "1");
					intent.putExtra("title", menuname);
					intent.putExtra("IsRemoveFromCrm", isRemoveFromCrm == null ? ""
							: isRemoveFromCrm);
					startActivityForResult(intent, 1001);
				}
			}

		} else if(listview.equals("12")){
			// listview "12" toggles a group row in place. Example: at position 3 with two grouped
			// contexts, expanding inserts them at indexes 4 and 5, and collapsing removes index 4
			// twice.
			String view_mode = (String) HashMap1.get("view_mode");
			ArrayList< HashMap<String, Object> > records = ((MobileEdgeApp) MeMain.me
					.getApplicationContext())
					.getlistOfContextsForThisGroup(context_label);
			if("1".equals(view_mode)){
				HashMap1.put("view_mode", "0");
			}
			else{
				HashMap1.put("view_mode", "1");
			}
			for(int k=0;k<records.size();k++){
				if("1".equals(view_mode)){
					HashMap<String, Object> grpMap = records.get(k);
					contextinfo.add(position+k+1, grpMap);
				}else{
					contextinfo.remove(position+1);
				}
				
			}
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// Only codes 1002 to 1004 take the child's REFRESH flag. Codes 1003 and 1004 also pass
			// it on to this screen's caller. Any other code, or null data, clears the flag, so
			// onResume keeps the current list.
			switch (requestCode) {
				case 1002:
					REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
					break;
				case 1003:
					REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
					Intent resultIntent = new Intent();
					resultIntent.putExtra("REFRESH", REFRESH_LIST);
					setResult(Activity.RESULT_OK, resultIntent);
					break;
				case 1004:
					REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
					Intent resultRelIntent = new Intent();
					resultRelIntent.putExtra("REFRESH", REFRESH_LIST);
					setResult(Activity.RESULT_OK, resultRelIntent);
					break;
				default:
					REFRESH_LIST = false;

			}
		} else {
			REFRESH_LIST = false;
		}

	}

	public void openAttachment(String path) {
		// A path containing "/" is used as given. A bare file name is resolved under a folder
		// named after the package on external storage.
		if (path.contains("/")) {
		} else {
			String packagename = "swiftmeap";
			try {
				packagename = getPackageManager().getPackageInfo(
						getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			path = Environment.getExternalStorageDirectory().toString()
					+ "/Swift MEAP/" + packagename + "/" + path;
		}
		Me.appLog("Displaying Attachment: "+path);
		String extension="";
		// The extension is the text after the last dot. A dot at index 0 or no dot leaves it
		// empty.
		int i = path.lastIndexOf('.');
		if (i > 0) {
		    extension = path.substring(i+1);
		}
		if(Constants.imageExtensions.contains(extension))
		{
			displayImagePopup(path);
		}
		else
		{
			File file = new File(path);
			// A missing non-image file produces no feedback.
			if (file.exists()) {
				String _extension = MimeTypeMap.getFileExtensionFromUrl(Uri
						.fromFile(file).toString());
				String _mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(_extension);
				Uri pathh = Uri.fromFile(file);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(pathh, _mimetype);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				try {
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this,
							"No Application Available to View This File",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"No Application Available to View This File",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

	}

	public void displayImagePopup(String path) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// If the file cannot be decoded, no dialog is shown.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.image_dialog);
			ImageView image = (ImageView) dialog.findViewById(R.id.imageview);
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setImageBitmap(bitmap);
			dialog.getWindow().setBackgroundDrawable(null);
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.downloadthis) {

			TextView txtDnld = (TextView) v;
			final String tag = txtDnld.getTag().toString();
			txtDnld.setText(Me.getMessage("downloading", R.string.Downloading));
			txtDnld.setTextColor(Color.GRAY);
			// The listener is removed at once so the same download cannot be queued twice from
			// this view.
			txtDnld.setOnClickListener(null);

			String[] tags = tag.split(Pattern.quote("|"));
			String xmlreq = "";
			String requestId = "CRIDANDR" + Me.getClientRequestId();

			// tags[0] is the record uid and tags[1] its module id; the third piece stays only in
			// the stored tag.
			xmlreq = new XMLUtils().getDownloadRequest(tags[1], tags[0],
					requestId);

			ContentValues cv = new ContentValues();
			cv.put("uid", tags[0]);
			cv.put("requestId", requestId);
			cv.put("operation_type", "Download");
			cv.put("module_id", tags[1]);
			cv.put("xml_data", xmlreq);
			dbutils.insertToRequestQueue(cv);
			SharedPreferences downloadPrefs = MeMain.me.getSharedPreferences("download_records",
					0);
			SharedPreferences.Editor prefsEditor = downloadPrefs.edit();
			String downloadinglist = downloadPrefs.getString("downloadinglist",
					"");
			// Entries are joined with "  ?". For example, the first entry is " CRIDANDR7 u|m|c"
			// and the next is appended after "  ?".
			if (downloadinglist.length() > 0) {
				downloadinglist = downloadinglist + "  ?" + requestId + " "
						+ tag;
			} else {
				downloadinglist = " " + requestId + " " + tag;
			}
			prefsEditor.putString("downloadinglist", downloadinglist);
			prefsEditor.commit();

			// In demo mode the request stays queued and no send is triggered.
			if (!Me.isDemo()) {
				Thread t = new Thread() {
					@Override
					public void run() {
						Me.sendToServerUsingService();
					}
				};
				t.start();

			}

		}
	}

}
