/*
 * Shows one module record on the tablet details pane, either as an HTML component in a WebView or
 * as a grouped field list with a header, a download link, a conditional icon and related-list
 * sections. onResume turns on the toolbar buttons and calls reload, which reads the record through
 * DBUtils, builds groupList and the SeparatedListAdapter, and loads the module's onEdit script
 * into a hidden WebView. Row taps go through onItemClick and viewRelatedList, which put other
 * fragments into the tabRecordDetails container; toolbar taps go through onClick. Scripts answer
 * through MyJS.retValue, which sends the returned JSON to executeScript or invokeCustomJSON
 * depending on invokedJSFun.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.CustomeRelViewAdapter;
import com.me.adapter.DetailViewAdapter;
import com.me.adapter.SeparatedListAdapter;
import com.me.constants.Constants;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.tablet.popup.QuickAction;
import com.me.utils.DBUtils;
import com.me.utils.JSONUtils;
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeHTMLInterface;
import com.me.utils.MeRecordutils;
import com.me.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description This Class displays the Record Details.
 * 
 */

public class TabRecordDetails extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Identify the record on screen; reload overwrites both and turns a null uid into "".
	 */
	String moduleId = "";
	String uid = "";
	/**
	 * Rows of the first list section, rebuilt by reload and then changed in place by onItemClick
	 * to expand or collapse groups; each row map carries title, caption, image, more, attributes
	 * and field_type, with attributes "-1" for the details toggle row and "-2" for the hide row.
	 */
	List<Map<String, ?>> record_details;
	/**
	 * One row list per consecutive run of fields sharing a group_id, in form order; index 0 is the
	 * group shown first when related lists exist.
	 */
	ArrayList<List<Map<String, ?>>> groupList;
	ListView listview;
	/**
	 * Forces reload to rebuild even when the uid has not changed; onResume sets it and reload
	 * clears it on both of its paths.
	 */
	boolean REFRESH_LIST = false;
	/**
	 * Row id of the record in the list pane, handed on unchanged to removeRecordConfirm and
	 * removeRecord.
	 */
	int _rowid = 0;

	FragmentManager fm;
	Activity activityMain;
	ImageButton imgbtn, imgbtn1, imgbtn2;

	String status;
	String autoNumber;
	int relatedListId; // The variable stores the position of related list
	/**
	 * Related-list rows from getRelatedListInfo; the same list is handed to the related-list
	 * adapter, and onItemClick maps clicked ids to indexes in it.
	 */
	ArrayList<HashMap<String, Object>> contextinfo;

	/**
	 * Custom action ids (as strings that must parse as int) mapped to the labels shown in the
	 * QuickAction popup.
	 */
	HashMap<String, String> customactions;

	DBUtils dbutils;
	MeRecordutils meRecordUtils;
	boolean SHOW_CONTEXTMENU;

	public static final String ITEM_TITLE = "title";

	public static final String ITEM_VALUE = "caption";

	public static final String ITEM_IMAGE = "image";
	public static final String ITEM_MORE = "more";

	MeHTMLInterface htmlInterface;
	private WebView webViewEdit, webViewCustom;
	WebView webViewHtml;

	/**
	 * onEditScript is the HTML page loaded into webViewEdit; retval holds the last string a script
	 * passed to MyJS.retValue.
	 */
	String onEditScript = "", retval = "";
	/**
	 * Written by MyJS.retValue on the JavaScript bridge thread and read in invokeEditJSON's loop,
	 * so it is volatile to make the write visible to the waiting thread.
	 */
	volatile boolean retflag = false;
	String entityTitle;
	boolean isBackNeeded;
	String autonumber, isRemoveFromCrm;
	String relatedmenutitle;
	String formview, customScript = "";
	View topHeaderView;
	/**
	 * "onActionJSON" or "onActionMethod" makes retValue send the result to invokeCustomJSON; any
	 * other value sends it to executeScript.
	 */
	String invokedJSFun = "";
	/**
	 * Size of the JSON array returned by onActionJSON and the index of the element being
	 * processed; together they drive repeated onActionJSON calls after each successful validate.
	 */
	int arrayElemetSize = 0;
	int arrayElemetcount = 0;

	/**
	 * Created lazily in reload, so click handlers that use it assume reload has run at least once.
	 */
	MeApp Me;
	SeparatedListAdapter adapter;

	public TabRecordDetails() {

	}

	public TabRecordDetails(String mid, String uuid, boolean isBackNeededd) {
		this.moduleId = mid;
		this.uid = uuid;
		this.isBackNeeded = isBackNeededd;
	}

	/**
	 * The row id variant lets a delete from this pane identify the row in the record list.
	 */
	public TabRecordDetails(String mid, String uuid, boolean isBackNeededd, int rowid) {
		this.moduleId = mid;
		this.uid = uuid;
		this.isBackNeeded = isBackNeededd;
		this._rowid = rowid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		activityMain = getActivity();

		((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.VISIBLE);
		((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.VISIBLE);
		imgbtn2 = (ImageButton) activityMain.findViewById(R.id.action_customaction);
		imgbtn2.setVisibility(View.VISIBLE);
		imgbtn2.setOnClickListener(this);
		((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.VISIBLE);

		imgbtn1 = (ImageButton) activityMain.findViewById(R.id.action_delete);
		imgbtn1.setVisibility(View.VISIBLE);
		imgbtn1.setOnClickListener(this);
		((LinearLayout) activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.GONE);
		imgbtn = (ImageButton) activityMain.findViewById(R.id.action_btn_edit);
		imgbtn.setVisibility(View.VISIBLE);
		imgbtn.setOnClickListener(this);

		// Both ids start as "" rather than null, so this is normally true and every resume
		// rebuilds the screen; an exception is only printed and the old content stays.
		if (moduleId != null && uid != null) {
			REFRESH_LIST = true;
			if (dbutils == null) {
				dbutils = new DBUtils();
			}
			try {
				// The header title comes from getEntityHeading for the current module and uid.
				reload(moduleId, uid, dbutils.getEntityHeading(moduleId, uid), isBackNeeded, _rowid);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.tab_details_page, container, false);

		return myFragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// fm is used later by the back handling to pop the fragment back stack.
		fm = getActivity().getSupportFragmentManager();
		listview = (ListView) getView().findViewById(R.id.listdetails);
		webViewHtml = (WebView) getView().findViewById(R.id.webViewHtml);
		webViewHtml.getSettings().setJavaScriptEnabled(true);
		webViewHtml.setWebChromeClient(new WebChromeClient());
		// The HTML view branch of reload calls htmlInterface, which exists only after this method,
		// and the lifecycle runs onActivityCreated before onResume calls reload.
		htmlInterface = new MeHTMLInterface(getActivity(), webViewHtml);
		webViewHtml.addJavascriptInterface(htmlInterface, "meandroid");
	}

	/**
	 * Rebuilds only when REFRESH_LIST is set, uid is null or _uid differs from the current uid;
	 * otherwise just _rowid is updated and the screen is kept.
	 */
	public void reload(String _moduleid, String _uid, String title, boolean isNeedBackButton, int rowid) {
		/* reload the Details Page when list item in clicked */
		this._rowid = rowid;
		if (REFRESH_LIST || uid == null || !uid.equals(_uid)) {
			REFRESH_LIST = false;
			moduleId = _moduleid;
			if (meRecordUtils == null) {
				meRecordUtils = new MeRecordutils();
			}
			if (dbutils == null) {
				dbutils = new DBUtils();
			}
			if (Me == null) {
				Me = new MeApp();
			}
			Me.appLog("Loading Record Details for module: " + _moduleid + "; UID: " + _uid);
			uid = _uid;
			if (uid == null) {
				uid = "";
			}
			// Map from xml tag to value for the record; an empty map is treated as no record and
			// blanks the toolbar and title.
			HashMap<String, ?> record_of_module = dbutils.getModuleDetails(moduleId, uid, false);

			((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.GONE); // for cusomActionDisable
			if (dbutils.isEditableThisModule(moduleId, record_of_module)) // Make Edit button visible for
			// only Editable Modules
			{
				((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.VISIBLE);

			} else {
				((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
			}
			if (dbutils.isDeleteModule(moduleId)) // Make Delete button visible
			// for only deletable
			// Modules
			{
				((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.VISIBLE);

			} else {
				((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
			}

			// The edit image button stays visible; what shows or hides the edit action is its
			// enclosing segment set just above.
			imgbtn.setVisibility(View.VISIBLE);
			TextView detTitle = (TextView) activityMain.findViewById(R.id.detailsTitle);
			detTitle.setText(title);
			entityTitle = title;
			if (record_of_module.size() <= 0) {
				((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.INVISIBLE);
				((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.INVISIBLE);
				((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.INVISIBLE);
				((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.INVISIBLE);
				detTitle.setText("");
			} else {
				// A non-empty HTML detail view replaces the field list entirely and hides every
				// toolbar segment, leaving the page to show the record through htmlInterface.
				String htmlView = dbutils.getHTMLDetailView(moduleId);
				if (htmlView != null && htmlView.length() > 0) { // Display HTML Components here
					htmlInterface.updateRecordValues(record_of_module);
					listview.setVisibility(View.GONE);
					((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
					((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
					((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.GONE);
					((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
					detTitle.setText("");
					((WebView) getView().findViewById(R.id.webViewNewIcon)).setVisibility(View.GONE);
					HashMap<String, String> dataHtml = dbutils.getHtmlComponenets(moduleId, htmlView);
					// Builds "subfolder/file_name"; demo mode reads it from the assets folder,
					// otherwise from HtmlComponents under the app files dir, and a missing file
					// leaves the WebView without a new page.
					String htmlpath = dataHtml.get("subfolder") + "/" + dataHtml.get("file_name");
					webViewHtml.setInitialScale(100);
					if (Me.isDemo()) {
						webViewHtml.loadUrl("file:///android_asset/" + "HTMLComponents/" + htmlpath);
					} else {
						File f2 = new File(activityMain.getFilesDir().getAbsolutePath() + "/HtmlComponents/" + htmlpath);
						if (f2.exists()) {
							webViewHtml.loadUrl("file://" + activityMain.getFilesDir() + "/HtmlComponents/" + htmlpath);
						}
					}
					webViewHtml.setVisibility(View.VISIBLE);
				} else {
					{
						listview.setVisibility(View.VISIBLE);
						webViewHtml.setVisibility(View.GONE);
						// The custom action segment hidden at the top of reload comes back only
						// when the module has at least one action.
						customactions = dbutils.getCustomActions(moduleId);
						if (customactions != null && customactions.size() > 0) {
							(activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.VISIBLE);
						}
						status = (String) record_of_module.get("istemporary");
						autoNumber = (String) record_of_module.get("auto_number");
						record_details = new LinkedList<Map<String, ?>>(); // Here we store the data into list for app record details page
						groupList = new ArrayList<List<Map<String, ?>>>();

						// The form field store is cached on the application object; when empty it
						// is built once with dataForFormFieldsStore(false) and read back.
						HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
								.getFormFieldStoreWithFieldId();

						if (formFieldStore == null) {
							((MobileEdgeApp) MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldId(dbutils.dataForFormFieldsStore(false));
							formFieldStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldId();
						}
						// Each entry is a list whose element 0 is a condition string and element 1
						// the icon image bytes, as read in the icon loop below.
						ArrayList<ArrayList<Object>> conditionalListIcons = dbutils.getConditionalIcons(moduleId, 2);

						ArrayList<HashMap<String, String>> formGroups = dbutils.getFormFieldGroups(moduleId);
						View headerView = getActivity().getLayoutInflater().inflate(R.layout.list_details_header, null);
						TextView txtHeading = (TextView) headerView.findViewById(R.id.heading);
						TextView txtSubDetails = (TextView) headerView.findViewById(R.id.subdetails);
						ImageView imageHeader = (ImageView) headerView.findViewById(R.id.headericon);
						TextView txtDownload = ((TextView) headerView.findViewById(R.id.downloadthis));

						txtHeading.setTextSize(17);
						txtSubDetails.setTextSize(15);
						txtDownload.setTextSize(15);
						boolean _conditionalIconFound = false;
						Drawable iconDrawable = null;
						int f = 0;
						// For module types 7 and 5 the header text is skipped and f stays 0, so
						// every form field goes to the list.
						int moduleType = dbutils.getTypeOfThisModule(moduleId);
						if (moduleType != 7 && moduleType != 5) {
							// headings[0] and [1] fill the header lines, [2] is the index of the
							// first form field to list, and [3] is either empty or a
							// "uid|moduleId" pair for a record that can be downloaded.
							String[] headings = meRecordUtils.getHeadingTexts(formGroups, formFieldStore, record_of_module);
							txtHeading.setText(headings[0].trim());
							txtSubDetails.setText(headings[1].trim());
							if (headings[3].length() > 0) {
								// tags[1] names the module used in the link label; the click tag
								// gets the current moduleId appended, and onClick only reads the
								// first two parts.
								String[] tags = headings[3].split(Pattern.quote("|"));
								if (Me.isRecordDownloadProgressing(headings[3])) {
									txtDownload.setText(Me.getMessage("downloading", R.string.Downloading));
									txtDownload.setTextColor(Color.GRAY);
								} else {
									txtDownload.setText(Me.getMessage("download", R.string.Download) + " " + dbutils.getModuleMenuName(tags[1]));
									txtDownload.setTag(headings[3] + "|" + moduleId);
									txtDownload.setOnClickListener(this);
								}
								txtDownload.setVisibility(View.VISIBLE);
							}
							// Fields before index f are not listed; for example headings[2] = "2"
							// starts the loop at the third form field.
							f = Integer.parseInt(headings[2]);
						}

						String currentGrpId = null;

						for (; f < formGroups.size(); f++) {
							HashMap<String, String> dataHash = formGroups.get(f);

							String group_id = dataHash.get("group_id");
							String field_id = dataHash.get("field_id");
							// A field missing from the form field store or from the record map
							// throws here, which aborts reload into onResume's catch.
							Hashtable<String, String> formFields = formFieldStore.get(field_id);
							String xml_tag = formFields.get("xml_tag").toString();
							String fieldValue = record_of_module.get(xml_tag).toString();
							String fieldType = formFields.get("field_type").toString();
							String field_label = formFields.get("field_label").toString();
							String field_length = formFields.get("field_length").toString();
							String attributes = formFields.get("attributes").toString();
							String other = formFields.get("other").toString();
							// A "2" as the second character of other marks a field that the IsView
							// rule can hide for this record.
							if ("2".equals(other.substring(1, 2))) {
								if (dbutils.isHideOnCondition("IsView", field_id, (HashMap) record_of_module)) {
									continue;
								}
							}
							Map<String, Object> info = new HashMap<String, Object>();

							// Empty values add no row and leave currentGrpId unchanged, so a group
							// whose values are all empty produces no list.
							if (fieldValue.length() > 0) {
								String fVal = fieldValue;
								fieldValue = getDisplayValue(fieldValue, fieldType, field_length);

								// When a reference field (type 4) has no heading and its display
								// value equals the raw value, it becomes type 51 with value
								// "value|field_length|moduleId", e.g. "X12" in a field of length
								// "9" on module "3" gives "X12|9|3".
								if (Integer.parseInt(fieldType) == 4 && fieldValue.equals(fVal)) {
									fieldType = Integer.toString(51);
									fieldValue = fieldValue + "|" + field_length + "|" + moduleId;
								}

								// A change of group_id closes the current list: ids A, A, B give
								// groupList [[a1, a2]] with record_details [b1] still open until
								// after the loop.
								if (currentGrpId != null) {
									if (!currentGrpId.equals(group_id)) {
										groupList.add(record_details);
										record_details = new LinkedList<Map<String, ?>>();
										info.put(ITEM_TITLE, field_label);
										info.put(ITEM_VALUE, fieldValue);
										info.put(ITEM_IMAGE, fieldValue);

										info.put(ITEM_MORE, "");
										info.put("attributes", attributes);
										info.put("field_type", fieldType);
										record_details.add((Map<String, ?>) info);

									} else {
										info.put(ITEM_TITLE, field_label);
										info.put(ITEM_VALUE, fieldValue);
										info.put(ITEM_IMAGE, fieldValue);

										info.put(ITEM_MORE, "");
										info.put("attributes", attributes);
										info.put("field_type", fieldType);

										record_details.add((Map<String, ?>) info);

									}
								} else {
									info.put(ITEM_TITLE, field_label);
									info.put(ITEM_VALUE, fieldValue);
									info.put(ITEM_IMAGE, fieldValue);

									info.put(ITEM_MORE, "");
									info.put("attributes", attributes);
									info.put("field_type", fieldType);

									record_details.add((Map<String, ?>) info);

								}

								currentGrpId = group_id;
							}
						}
						// The last open group is closed here, and record_details is emptied so it
						// can become the first section in the related-list layout.
						groupList.add(record_details);
						record_details = new LinkedList<Map<String, ?>>();
						contextinfo = dbutils.getRelatedListInfo(moduleId, uid); // get related list details

						Context context = getActivity().getApplicationContext();
						adapter = new SeparatedListAdapter(context);

						// With related lists present only group 0 is shown in one untitled
						// section, followed by a toggle row when more groups exist; the other
						// groups are added on demand by onItemClick.
						if (contextinfo.size() > 0) {
							record_details.addAll(groupList.get(0));
							if (groupList.size() > 1) // put a details line
							{
								Map<String, Object> info1 = new HashMap<String, Object>();
								info1.put(ITEM_TITLE, "");
								info1.put(ITEM_VALUE, "");
								info1.put(ITEM_IMAGE, "");
								info1.put(ITEM_MORE, Me.getMessage("details", R.string.Details));
								info1.put("attributes", "-1");
								record_details.add((Map<String, ?>) info1);
							}
							adapter.addSection("",
									new DetailViewAdapter(context, this, (List<Map<String, ?>>) record_details, R.layout.tab_list_details, new String[] {
											ITEM_TITLE, ITEM_VALUE, ITEM_IMAGE, ITEM_MORE }, new int[] { R.id.list_details_title,
											R.id.list_details_caption, R.id.list_details_image, R.id.list_details_more }));

						} else {
							// Without related lists every group gets its own section; each title
							// is one space longer than the last (" ", "  ", ...), so the headers
							// look blank but differ.
							String _title = "";
							for (int i = 0; i < groupList.size(); i++) {
								_title = _title + " ";
								adapter.addSection(_title, new DetailViewAdapter(context, this, (List<Map<String, ?>>) groupList.get(i),
										R.layout.tab_list_details, new String[] { ITEM_TITLE, ITEM_VALUE, ITEM_IMAGE, ITEM_MORE }, new int[] {
												R.id.list_details_title, R.id.list_details_caption, R.id.list_details_image, R.id.list_details_more }));
							}

						}

						// add related list if formview is null
						if (formview == null && contextinfo.size() > 0) {
							// Display Related Lists title only if related lists exists
							adapter.addSection(Me.getMessage("related.lists", R.string.related_lists), new CustomeRelViewAdapter(context,
									contextinfo, R.layout.tablet_list_related, new String[] { "demotext", "icon", "listname", "relcount", "addbtn",
											"parent" }, new int[] { R.id.demotext, R.id.icon, R.id.caption, R.id.relcount, R.id.addbtn,
											R.id.parentCaption }, getActivity()));
						}

						// The edit script WebView sits inside the header view, so each rebuild
						// creates a new one and drops the old one with the old header.
						webViewEdit = (WebView) headerView.findViewById(R.id.webViewEdit);
						webViewEdit.getSettings().setJavaScriptEnabled(true);
						webViewEdit.setWebChromeClient(new WebChromeClient() {
							public void onConsoleMessage(String message, int lineNumber, String sourceID) {
								Me.appLog("onConsoleMessage: " + message);
								String jsonStr;
								// JavaScript console output is treated as an error and passed as
								// [{"message": ...}] to the page's onErrorInvoke when the page
								// defines it; JSONObject.quote escapes the text.
								jsonStr = "[{\"message\":" + JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN) + " - " + message) + "}]";
								webViewEdit.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" + jsonStr + ");");
								super.onConsoleMessage(message, lineNumber, sourceID);
							}
						});
						try {
							webViewEdit.addJavascriptInterface(new MyJS(), "meandroid");
							// The onEdit script is loaded with the JSLibrary directory as its base
							// URL, so relative script references inside it resolve to that
							// directory.
							onEditScript = dbutils.getJavascript(moduleId, "onEdit");
							if (!onEditScript.equals("")) {
								webViewEdit.loadDataWithBaseURL("file://" + activityMain.getFilesDir().getAbsolutePath() + "/JSLibrary/",
										onEditScript, "text/html", "UTF-8", null);
								webViewEdit.setWebViewClient(new WebViewClient() {
									public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
										Me.appLog("onReceivedError: " + description);
										String jsonStr;
										jsonStr = "[{\"message\":\"" + Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)
												+ " - " + description + "\"}]";
										webViewEdit.loadUrl("javascript:onErrorInvoke(" + jsonStr + ");");
										super.onReceivedError(view, errorCode, description, failingUrl);
									}
								});
							}
						} catch (Exception e) {
							Log.v("JAC LOG", e.toString());
						}

						// The previous header is removed first; otherwise each reload would stack
						// another header above the list.
						if (topHeaderView != null) {
							listview.removeHeaderView(topHeaderView);
						}
						// Headers are added while no adapter is set, because older platform
						// versions reject addHeaderView after setAdapter.
						listview.setAdapter(null);
						listview.addHeaderView(headerView);
						topHeaderView = headerView;
						listview.setAdapter(adapter);
						// Row clicks are only handled when related lists exist, which is also the
						// only layout that has the details toggle row.
						if (moduleType != 7 && moduleType != 5 && contextinfo.size() > 0) {
							listview.setOnItemClickListener(this);
						}

						if (conditionalListIcons != null && !_conditionalIconFound) {

							try {
								// Every form field is checked; the break below only leaves the
								// condition loop, so a later field that matches replaces the icon
								// and the last matching field decides.
								for (int k = 0; k < formGroups.size(); k++) {
									HashMap<String, String> formHash = formGroups.get(k);

									String _field_id = formHash.get("field_id");
									Hashtable<String, String> _formFields = formFieldStore.get(_field_id);
									String _xml_tag = _formFields.get("xml_tag").toString();
									String _fieldValue = record_of_module.get(_xml_tag).toString();
									String _fieldType = _formFields.get("field_type").toString();
									String _field_length = _formFields.get("field_length").toString();

									String strToCompare = _fieldValue;
									int typeee = Integer.parseInt(_fieldType);
									// For type 5 the stored keyword id is turned into its alias
									// through the keyword table named by field_length before
									// matching.
									if (typeee == 5) {
										String keywordidd = _field_length;
										strToCompare = dbutils.getAliasNameFromKeywordId(keywordidd, _fieldValue);
									}

									for (int jj = 0; jj < conditionalListIcons.size(); jj++) {
										ArrayList<Object> vConditions = conditionalListIcons.get(jj);
										String conditionn = (String) vConditions.get(0);
										byte[] condiconbytes = (byte[]) vConditions.get(1);

										// A condition is only tested against the field whose xml
										// tag starts the condition string.
										if (conditionn.startsWith(_xml_tag)) {
											if (dbutils.parseModuleIconRules(conditionn, strToCompare)) {

												// The matching icon bytes are decoded and scaled to
												// 48 by 48 pixels; any exception in this block is
												// swallowed and the module icon is used instead.
												Bitmap bitMap = BitmapFactory.decodeByteArray(condiconbytes, 0, condiconbytes.length);
												bitMap = Bitmap.createScaledBitmap(bitMap, (int) 48, (int) 48, true);
												iconDrawable = new BitmapDrawable(bitMap);
												_conditionalIconFound = true;

												break;
											}
										}
									}

								}
							} catch (Exception e) {
							}

						}
						if (iconDrawable != null) {
							imageHeader.setImageDrawable(iconDrawable);
						} else {
							imageHeader.setImageDrawable(Me.getModuleFormIcon(moduleId));
						}
						setBackButton(isNeedBackButton);
					}
				}
			}
		} else {
			REFRESH_LIST = false;
		}
	}

	/**
	 * Types 10, 3 and 8 hold epoch milliseconds as text and are formatted in the device time zone.
	 * hh is a 12-hour field with an AM/PM marker, so in UTC 0 shows as "Jan 01 1970 12:00 AM" for
	 * type 10. A non-numeric value throws NumberFormatException.
	 */
	public String getDisplayValue(String fieldValue, String fieldType, String field_length) {
		if (Integer.parseInt(fieldType) == 10) {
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
		} else if (Integer.parseInt(fieldType) == 8) // For Time type
		{
			DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
			long millis = Long.parseLong(fieldValue);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			fieldValue = formatter.format(calendar.getTime());
		} else if (Integer.parseInt(fieldType) == 4) {
			// For type 4, field_length holds the module id of the referenced record and the stored
			// value is its uid, so the record heading is shown instead.
			fieldValue = dbutils.getEntityHeading(field_length, fieldValue);
		} else if (Integer.parseInt(fieldType) == 12) {
			// uid|module_id
			String[] id = fieldValue.split(Pattern.quote("|"));
			// A value without a "|" is shown unchanged; "abc|7" shows the heading of uid "abc" in
			// module "7".
			if (id.length > 1) {
				fieldValue = dbutils.getEntityHeading(id[1], id[0]);
			}
		}

		return fieldValue;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// In demo mode each click is counted, and a click that triggers the demo prompt does
		// nothing else.
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getActivity().getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return;
			}
		}

		/* Method to handle Items in Details Page List */
		int fieldtype = 0;
		// Rows of the first section plus one; ids above this count belong to the related-list
		// section.
		int moduleitemcount = record_details.size() + 1;
		try {
			// Two rows are assumed to come before the first detail row; a position outside
			// record_details leaves fieldtype 0, so such a row is ignored unless its id falls in
			// the related range.
			fieldtype = Integer.parseInt((String) ((HashMap) record_details.get(position - 2)).get("attributes"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (id > moduleitemcount) {
			// If user selects related list then move to related list
			int relatedListid = (int) (id - (moduleitemcount + 1));

			viewRelatedList(relatedListid);
		} else {

			if (fieldtype == -1) {/*
								 * if the details line is clicked, replace it with a "hide" line and add the remaining groups after it.
								 */
				record_details.remove(record_details.size() - 1);
				Map<String, Object> info1 = new HashMap<String, Object>();
				info1.put(ITEM_TITLE, "");
				info1.put(ITEM_VALUE, "");
				info1.put(ITEM_IMAGE, "");
				info1.put(ITEM_MORE, Me.getMessage("hide", R.string.hide));
				info1.put("attributes", "-2");
				record_details.add((Map<String, ?>) info1);

				// Groups 1 to n are appended after the hide row in form order; with three groups,
				// groups 1 and 2 follow the hide row.
				for (int i = 1; i < groupList.size(); i++) {
					record_details.addAll(groupList.get(i));
				}
				adapter.notifyDataSetChanged();
			} else if (fieldtype == -2) // if the "hide" option is clicked
			{
				// Collapsing rebuilds the section from group 0 plus the details row, undoing the
				// expansion above.
				record_details.clear();
				record_details.addAll(groupList.get(0));
				Map<String, Object> info1 = new HashMap<String, Object>();
				info1.put(ITEM_TITLE, "");
				info1.put(ITEM_VALUE, "");
				info1.put(ITEM_IMAGE, "");
				info1.put(ITEM_MORE, Me.getMessage("details", R.string.Details));
				info1.put("attributes", "-1");
				record_details.add((Map<String, ?>) info1);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Acts on contextinfo.get(position) according to its listview value: "1" opens related
	 * records, "12" expands or collapses a group of related lists, and anything else opens the
	 * parent record.
	 */
	private void viewRelatedList(int position) {
		HashMap<String, Object> contextItem = contextinfo.get(position);
		String context_id = (String) contextItem.get("context_id");
		String listview = (String) contextItem.get("listview");
		String listname = (String) contextItem.get("listname");
		String module_type = (String) contextItem.get("module_type");
		String context_label = (String) contextItem.get("context_label");
		String condition_readonly = (String) contextItem.get("condition_readonly");

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		if (listview.equals("1")) {
			// Strips a trailing code, so "Contacts  (C1)" becomes "Contacts".
			int index = listname.indexOf("  (");
			if (index != -1) {// Making "Relationship name (Code)" changes to "Relation Name"
				listname = listname.substring(0, index);
			}
			boolean loadRelatedList = true;
			List<Map<String, ?>> records_of_related = null;
			// Context "102" skips the lookup and always opens the related list fragment with null
			// records.
			if (!"102".equals(context_id)) {
				records_of_related = dbutils.getContextList(uid, context_id, null);
				int relsize = records_of_related.size();
				if (relsize > 0) {
					String ShowContextListForOneRecord = dbutils.getValueforSystemKey("ShowContextListForOneRecord");
					// A single related record opens straight into its own details unless the
					// system key ShowContextListForOneRecord is "Yes"; a row without a uid still
					// gets the list.
					if (relsize == 1 && !"Yes".equals(ShowContextListForOneRecord)) {
						Object uidObj = records_of_related.get(0).get("uid");
						if (uidObj != null) {
							loadRelatedList = false;
							String _uid = uidObj.toString();
							Fragment newFragment = new TabRecordDetails(context_id, _uid, true);
							ft.replace(R.id.tabRecordDetails, newFragment);
							ft.addToBackStack(null);
							ft.commit();
						}
					}
				}
			}
			if (loadRelatedList) {
				boolean isReadOnly = false;
				if (condition_readonly.length() > 0) {
					isReadOnly = true;
				}
				// The list title reads as "<list name> of <record title>", and any non-empty
				// condition_readonly makes the list read-only.
				Fragment newFragment = new TabRecordRelatedList(context_id, moduleId, module_type, uid, listname + " " + Me.getMessage("dataload.index.of", R.string.of) + " " + entityTitle, records_of_related, isReadOnly);
				ft.replace(R.id.tabRecordDetails, newFragment);
				ft.addToBackStack(null);
				ft.commit();
			}
			setBackButton(true);
		} else if (listview.equals("12")) {
			String view_mode = (String) contextItem.get("view_mode");
			// view_mode "1" means collapsed: the entry is flipped, and the loop then uses the old
			// value to either insert or remove the group's rows.
			ArrayList<HashMap<String, Object>> records = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getlistOfContextsForThisGroup(context_label);

			if ("1".equals(view_mode)) {
				contextItem.put("view_mode", "0");
			} else {
				contextItem.put("view_mode", "1");
			}

			// For position 2 with three grouped contexts, expanding inserts them at indexes 3, 4
			// and 5, and collapsing removes index 3 three times.
			for (int k = 0; k < records.size(); k++) {
				if ("1".equals(view_mode)) {
					HashMap<String, Object> grpMap = records.get(k);
					contextinfo.add(position + k + 1, grpMap);
				} else {
					contextinfo.remove(position + 1);
				}

			}

			adapter.notifyDataSetChanged();
		} else {

			// Parent module: open the details of the parent record

			String query = "select parentid from me_datarelation where childid=? and parenttype=?"; // get the details from the datarelation table
			// Finds the parent uid of this record for the parent type given by context_id; with no
			// relation row nothing happens.
			ArrayList<HashMap<String, String>> par = dbutils.getValues(query, new String[] { uid, context_id });
			if (par.size() > 0) {
				String parentUID = par.get(0).get("parentid");
				String parentTitle = dbutils.getEntityHeading(context_id, parentUID);
				// getEntityHeading is expected to return the uid itself when there is no heading,
				// so equality means no parent screen is opened.
				if (!parentUID.equals(parentTitle)) { // a parent without a heading is not shown
					Fragment newFragment = new TabRecordDetails(context_id, parentUID, true);
					ft.setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
					ft.replace(R.id.tabRecordDetails, newFragment);
					ft.addToBackStack(null);
					ft.commit();
					setBackButton(true);
				}
			}

		}

	}

	@Override
	public void onClick(View v) {
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getActivity().getApplicationContext()).updateDemoClickCount();
			if (isPrompted) {
				return;
			}
		}
		int _btnId = v.getId();
		if (_btnId == R.id.action_btn_edit) {
			if (uid == null) {
				// Falls back to a uid stored in the first detail row; reload sets uid to "" rather
				// than null, so this path runs only when uid was cleared elsewhere.
				uid = (String) record_details.get(0).get("uid");
			}
			String title = dbutils.getEntityHeading(moduleId, uid);
			// When the onEdit script has an onEditJSON function the script decides: it answers
			// through MyJS.retValue, and executeScript opens the editor on a validate result of
			// "true".
			if (onEditScript.indexOf("onEditJSON") > 1) {
				invokeEditJSON("onEditJSON()", moduleId, uid);
			} else {
				try {
					Intent intentEdit = new Intent(getActivity(), TabRecordEdit.class);
					intentEdit.putExtra("moduleid", moduleId);
					intentEdit.putExtra("uid", uid);
					intentEdit.putExtra("entityTitle", title);
					// Opens the edit screen with request code 1003.
					startActivityForResult(intentEdit, 1003);
				} catch (Exception e) {
				}

			}

		} else if (_btnId == R.id.action_delete) {

			try {
				FragmentTransaction ft = getFragmentManager().beginTransaction();

				// The list pane is tried as a TabRecordList; if that cast or call throws, the same
				// request is sent to it as a TabCallList.
				TabRecordList viewer = (TabRecordList) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
				viewer.removeRecordConfirm(moduleId, uid, _rowid);

				ft.commit();
			} catch (Exception e) {

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				TabCallList viewer = (TabCallList) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
				viewer.removeRecordConfirm(moduleId, uid, _rowid);

				ft.commit();

			}
		} else if (_btnId == R.id.action_btn_back) {
			((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.GONE);
			((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
			((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
			((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");

			// Clears the toolbar state of this screen before popping; the back button is hidden
			// once at most one back stack entry is counted.
			fm.popBackStack();

			if (fm.getBackStackEntryCount() <= 1) {
				setBackButton(false);
			}

		} else if (_btnId == R.id.action_customaction) {

			QuickAction quickAction = new QuickAction(getActivity(), 3204, null);
			if (customactions != null) {

				Iterator<String> keySetIterator = customactions.keySet().iterator();
				while (keySetIterator.hasNext()) {
					String key = keySetIterator.next().toString();
					// Each key becomes the action id of its button, so a key that is not an
					// integer throws NumberFormatException here.
					quickAction.addActionButton(customactions.get(key).toString(), Integer.parseInt(key));
				}

			}
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					// The script is fetched by the chosen action id and loaded into the shared
					// webViewCustom with the same JSLibrary base URL as the edit script.
					customScript = dbutils.getJavascript(String.valueOf(actionId));

					webViewCustom = (WebView) activityMain.findViewById(R.id.webViewCustom);
					webViewCustom.getSettings().setJavaScriptEnabled(true);
					webViewCustom.setWebChromeClient(new WebChromeClient());
					try {
						webViewCustom.addJavascriptInterface(new MyJS(), "meandroid");
						if (!customScript.equals("")) {
							webViewCustom.loadDataWithBaseURL("file://" + activityMain.getFilesDir().getAbsolutePath() + "/JSLibrary/",
									customScript, "text/html", "UTF-8", null);
							webViewCustom.setWebViewClient(new WebViewClient() {
								public void onPageFinished(WebView view, String url) {
									// Once the page has loaded, onActionJSON is run when present;
									// invokedJSFun and a zero arrayElemetcount make its answer go
									// to invokeCustomJSON starting at array element 0.
									if (customScript.indexOf("onActionJSON") > 1) {
										webViewCustom.loadUrl("javascript:onActionJSON();");
										invokedJSFun = "onActionJSON";
										arrayElemetcount = 0;
									}

								}
							});

						}
					} catch (Exception e) {
						Log.v("JAC LOG", e.toString());
					}
				}

				@Override
				public void onItemClick(QuickAction source, String selectedDate) {

				}

				@Override
				public void onItemClick(QuickAction source, int pos, int actionId, ArrayList vec, String lookupstring) {

				}
			});
			quickAction.show(v);

		} else if (_btnId == R.id.downloadthis) {
			TextView txtDnld = ((TextView) v);
			// The tag is "uid|moduleId|currentModuleId" as set in reload; the link is greyed and
			// disabled at once so it cannot be queued twice.
			String tag = txtDnld.getTag().toString();

			txtDnld.setText(Me.getMessage("downloading", R.string.Downloading));
			txtDnld.setTextColor(Color.GRAY);
			txtDnld.setOnClickListener(null);

			String[] tags = tag.split(Pattern.quote("|")); // Here tags[0] - UID, tags[1] - Module ID of the record
			// The request id is the "CRIDANDR" prefix plus the client request id, and it is stored
			// both in the request queue row and in the download list below.
			String requestId = "CRIDANDR" + Me.getClientRequestId();
			XMLUtils xmlutils = new XMLUtils();
			String xmlreq = xmlutils.getDownloadRequest(tags[1], tags[0], requestId);
			Me.appLog("Record Download Request: " + xmlreq);
			ContentValues cv = new ContentValues();
			cv.put("uid", tags[0]);
			cv.put("requestId", requestId);
			cv.put("operation_type", "Download");
			cv.put("module_id", tags[1]);
			cv.put("xml_data", xmlreq);
			dbutils.insertToRequestQueue(cv);

			SharedPreferences downloadPrefs = MeMain.me.getSharedPreferences("download_records", 0);
			SharedPreferences.Editor prefsEditor = downloadPrefs.edit();
			String downloadinglist = downloadPrefs.getString("downloadinglist", "");

			// Entries look like " requestId uid|module|currentModule"; the first one starts with a
			// space and later ones are joined with "  ?".
			if (downloadinglist.length() > 0) {
				downloadinglist = downloadinglist + "  ?" + requestId + " " + tag;
			} else {
				downloadinglist = " " + requestId + " " + tag;
			}
			prefsEditor.putString("downloadinglist", downloadinglist);
			prefsEditor.commit();

			if (!Me.isDemo()) {
				// Outside demo mode the queue is sent on a background thread so the network work
				// stays off the UI thread.
				Thread sendThread = new Thread() {
					public void run() {
						Me.sendToServerUsingService(); // direct syncing
					}
				};
				sendThread.start();
			}

		}
	}

	/**
	 * Does the same as the back button in onClick, for callers that need to leave this screen.
	 */
	public void moveScreenBack() {

		((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
		((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");

		fm.popBackStack();

		if (fm.getBackStackEntryCount() <= 1) {
			setBackButton(false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.view_item:
			viewRelatedList(relatedListId);
			break;
		case R.id.new_item:

			// open a new record of the related module under this record
			HashMap<String, Object> contextItem = contextinfo.get(relatedListId);
			String context_id = (String) contextItem.get("context_id");
			String menuname = (String) contextItem.get("menuname");
			String module_type = (String) contextItem.get("module_type");

			Intent intent = new Intent(getActivity(), TabRecordNew.class);
			intent.putExtra("moduleid", context_id);
			intent.putExtra("moduletype", module_type);
			intent.putExtra("base64String", "");
			intent.putExtra("menuname", menuname);
			intent.putExtra("parentId", moduleId);
			intent.putExtra("parentUID", uid);

			startActivityForResult(intent, 1002);
			break;
		}
		// Always false, whichever item was handled.
		return false;
	}

	/**
	 * Showing the back segment also registers this fragment as its click listener, so onClick
	 * handles action_btn_back.
	 */
	private void setBackButton(boolean isSet) {
		if (isSet) {
			((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.VISIBLE);
			ImageButton imgbtnBack = (ImageButton) activityMain.findViewById(R.id.action_btn_back);
			imgbtnBack.setVisibility(View.VISIBLE);
			imgbtnBack.setOnClickListener(this);
		} else {
			((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
		}
	}

	/**
	 * Resets retflag and retval, runs the named function in webViewEdit, then spins until
	 * MyJS.retValue sets retflag or the counter reaches 200000000; the result is always true.
	 */
	private boolean invokeEditJSON(String methodname, String moduleid, String uid) {
		boolean returnvalue = true;
		try {
			retflag = false;
			retval = "";
			webViewEdit.loadUrl("javascript:" + methodname + ";");
			int i = 0;
			// busy-wait until the script returns a value or the counter runs out
			while (retflag != true) {
				if (++i == 200000000) {
					retflag = true;
				}
			}
		} catch (Exception e) {
			Log.v("JAC LOG invokeJSON", e.toString());
		}
		return returnvalue;
	}

	/**
	 * Reads only the first element of the JSON array: "select" sends lookup data back to the
	 * script's invoke function, and "validate" with result "true" opens the edit screen; parse
	 * errors are printed and ignored.
	 */
	private void executeScript(String script) { // runs the action returned by the onEdit script
		String title;
		try {
			JSONArray jsonArray = new JSONArray(script);
			JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
			String action = arrayElement_0.getString("action");
			if (action.equals("select")) {
				String invoke = arrayElement_0.getString("invoke");
				JSONArray parameters = arrayElement_0.getJSONArray("parameters");
				ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String, String>>();
				for (int j = 0; j < parameters.length(); j++) {
					JSONObject obj = parameters.getJSONObject(j);
					// Each parameter object lists modules with their fields, kept as a module to
					// fields map.
					JSONArray modulefields = obj.getJSONArray("modulefields");
					HashMap<String, String> _hash = new HashMap<String, String>();
					for (int k = 0; k < modulefields.length(); k++) {
						JSONObject objModule = modulefields.getJSONObject(k);
						String module = objModule.getString("module");
						String fields = objModule.getString("fields");
						_hash.put(module, fields);
					}
					// A parameter without a filter gets "" so every map has a filter entry.
					String filter = "";
					try {
						filter = obj.getString("filter");
					} catch (Exception e) {
					}
					_hash.put("filter", filter);
					hashModuleDetails.add(_hash);

				}
				// The select data is filtered with the current record's values.
				HashMap<String, ?> record_of_module = dbutils.getModuleDetails(moduleId, uid, false);
				ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbutils.getSelectDataForHtml(hashModuleDetails,
						(HashMap<String, Object>) record_of_module);
				sendSelectDataJsonToHtml(webViewEdit, invoke, hashModuleDetails, moduleData);
			}

			if (action.equals("validate")) {
				String result = arrayElement_0.getString("result");
				if (result.equals("true")) // if result is true
				{
					title = dbutils.getEntityHeading(moduleId, uid);
					try {
						Intent intentEdit = new Intent(getActivity(), TabRecordEdit.class);
						intentEdit.putExtra("moduleid", moduleId);
						intentEdit.putExtra("uid", uid);
						intentEdit.putExtra("entityTitle", title);
						startActivityForResult(intentEdit, 1003);
					} catch (Exception e) {
					}
				}

			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void invokeCustomJSON() { // runs the action returned by the custom action script
		try {
			// Parses the latest script answer; for onActionJSON the element at arrayElemetcount is
			// used, otherwise element 0.
			JSONArray jsonArray = new JSONArray(retval);
			int arrayEleCnt = 0;
			if (invokedJSFun.equals("onActionJSON")) {
				arrayElemetSize = jsonArray.length();
				arrayEleCnt = arrayElemetcount;
			}

			JSONObject arrayElement_0 = jsonArray.getJSONObject(arrayEleCnt); // try to get invoke action
			String action = arrayElement_0.getString("action");
			if (action.equals("select")) {
				String invokeMethod = arrayElement_0.getString("invoke");

				ContentValues cvvv = dbutils.getTableDataForScript(moduleId, "");
				JavaScriptAPI apiFn = new JavaScriptAPI();
				String Jsonstring = apiFn.getSelectReturnString(arrayElement_0, cvvv);
				// The select result is passed to the named function only when that name appears in
				// the custom script, and later answers are then treated as onActionMethod results.
				if (customScript.indexOf(invokeMethod) > 1) {
					webViewCustom.loadUrl("javascript:" + invokeMethod + "(" + Jsonstring + ");");
					invokedJSFun = "onActionMethod";
				}
			} else if (action.equals("delete")) {
				// The script may name a different uid, which replaces this screen's uid before the
				// record list removes it; upsync "YES" (any case) passes "1", anything else "0".
				uid = arrayElement_0.getString("uid");
				String upsync = arrayElement_0.getString("upsync");

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				TabRecordList viewer = (TabRecordList) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
				if (upsync.toUpperCase().equals("YES")) {

					viewer.removeRecord(moduleId, uid, _rowid, "1");
				} else {
					viewer.removeRecord(moduleId, uid, _rowid, "0");
				}

				ft.commit();

			} else if (action.equals("insert")) {
				String module = arrayElement_0.getString("module");
				String parentmodule = moduleId;
				String parentuid = uid;
				String upsync = arrayElement_0.getString("upsync");
				String showui;
				if (arrayElement_0.has("showui")) {
					showui = arrayElement_0.getString("showui");
				} else {
					showui = "";
				}
				// With showui "YES" each field/value pair becomes a string extra for the new
				// record form; otherwise the record is inserted directly.
				if (showui.toUpperCase().equals("YES")) {
					JSONArray FieldsArray = arrayElement_0.getJSONArray("fields");
					Bundle bundle = new Bundle();
					for (int n = 0; n < FieldsArray.length(); n++) {
						JSONObject object = FieldsArray.getJSONObject(n);
						bundle.putString(object.getString("field"), object.getString("value"));
					}
					Intent intent = new Intent(getActivity(), TabRecordNew.class);
					intent.putExtra("moduleid", module);
					intent.putExtra("moduletype", dbutils.getModuleType(module));
					intent.putExtra("base64String", "");
					intent.putExtra("parentId", parentmodule);
					intent.putExtra("parentUID", parentuid);
					intent.putExtra("menuname", dbutils.getModuleMenuName(module));
					intent.putExtras(bundle);
					startActivityForResult(intent, 1002);
				} else {
					ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();
					ContentValues _contentNew = new ContentValues();
					JSONArray FieldsArray = arrayElement_0.getJSONArray("fields");
					for (int n = 0; n < FieldsArray.length(); n++) {
						JSONObject object = FieldsArray.getJSONObject(n);
						String xmltag = object.getString("field");
						String value = object.getString("value");
						HashMap<String, String> HashMap_towrite = new HashMap<String, String>();
						HashMap_towrite.put("xml_tag", xmltag);
						HashMap_towrite.put("value", value);
						towriteXml.add(HashMap_towrite);
						_contentNew.put(xmltag, value);
					}
					// The child record gets the parent's uid in the reference field that links the
					// module to the current module, in both the content values and the XML field
					// list.
					if (parentuid != null && parentmodule != null) {
						String pXMLTag = dbutils.getRefFieldXml(module, parentmodule);
						HashMap<String, String> HashMap_towrite = new HashMap<String, String>();
						HashMap_towrite.put("xml_tag", pXMLTag);
						HashMap_towrite.put("value", parentuid);
						towriteXml.add(HashMap_towrite);
						_contentNew.put(pXMLTag, parentuid);
					}

					JSONUtils jsonutils = new JSONUtils();
					jsonutils.insertRecord(module, upsync, parentuid, parentmodule, _contentNew, towriteXml);
				}
			} else if (action.equals("validate")) {
				String result = arrayElement_0.getString("result");
				if (result.equals("true")) // if result is true
				{
					// After a successful validate the next element is processed by running
					// onActionJSON again: a 3-element answer is handled at indexes 0, 1 and 2 and
					// stops when 3 > 3 fails.
					if (arrayElemetSize > arrayElemetcount + 1) {
						invokedJSFun = "onActionJSON";
						webViewCustom.loadUrl("javascript:onActionJSON();");
						arrayElemetcount++;
					}
				}
			} else if (action.equals("devicemessage")) {
				// Returns [{key: message, ...}] for the requested message keys to the invoke
				// function; a key that fails is skipped.
				String deviceMsginvoke = arrayElement_0.getString("invoke");
				JSONArray keys = arrayElement_0.getJSONArray("keys");
				JSONArray retMsg = new JSONArray();
				JSONObject ob = new JSONObject();
				for (int i = 0; i < keys.length(); i++) {
					try {
						String key = keys.getString(i);
						ob.put(key, Me.getMessage(key));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				retMsg.put(ob);
				String _strJsonToHtml = retMsg.toString();
				webViewCustom.loadUrl("javascript:" + deviceMsginvoke + "(" + _strJsonToHtml + ");");
				invokedJSFun = "onActionMethod";
			}

		} catch (Exception e) {
			try {
				// Errors are passed to the script's onErrorInvoke only when the custom script
				// contains that name.
				if (customScript.indexOf("onErrorInvoke") > 1) {
					webViewCustom.loadUrl("javascript:onErrorInvoke([{\"message\" : \"" + e.toString() + "\"}])");
				}
			} catch (Exception e1) {
				Log.v("JAC LOG ErrorJSON", e1.toString());
			}

			Log.v("JAC LOG invokeJSON", e.toString());
		}
	}

	/**
	 * Turns each parameter's rows into a JSON array and passes the arrays as separate arguments,
	 * e.g. two parameters call invoke([...], [...]).
	 */
	public void sendSelectDataJsonToHtml(final WebView webview, final String invoke, ArrayList<HashMap<String, String>> hashModuleDetails,
			ArrayList<ArrayList<HashMap<String, String>>> moduleData) {
		String strJsonToHtml = "";

		for (int i = 0; i < hashModuleDetails.size(); i++) {

			JSONArray jsonArray = new JSONArray();

			HashMap<String, String> moduleDetails = hashModuleDetails.get(i);
			ArrayList<HashMap<String, String>> data = moduleData.get(i);
			for (int jj = 0; jj < data.size(); jj++) {
				HashMap<String, String> hash = data.get(jj);
				JSONObject objJson = new JSONObject();
				JSONObject obj = new JSONObject(hash);
				// Every row object is placed under each key of the parameter map, filter included;
				// numeric keys get a leading underscore, so module "12" becomes "_12".
				for (String key : moduleDetails.keySet()) { // This code is added to handle integer modules name
					try {
						if (dbutils.isNumeric(key)) {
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
		// Drops the trailing comma; an empty parameter list leaves "" here and the substring
		// throws StringIndexOutOfBoundsException.
		final String _strJsonToHtml = strJsonToHtml.substring(0, strJsonToHtml.length() - 1);
		// JavaScript bridge callbacks arrive off the UI thread, while WebView calls must be made
		// on it.
		activityMain.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl("javascript:" + invoke + "(" + _strJsonToHtml + ");");
			}
		});
	}

	/**
	 * Resolves a stored attachment value to a file, then shows images in a dialog and other files
	 * through an ACTION_VIEW intent typed by the extension's MIME type.
	 */
	public void openAttachment(String path) {
		// Default folder name used if the package lookup fails.
		String packagename = "swiftmeap";
		try {
			packagename = activityMain.getPackageManager().getPackageInfo(activityMain.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appDIR = Environment.getExternalStorageDirectory().toString() + "/Swift MEAP/" + packagename;
		// Values over 100 characters are taken as Base64 image data and saved once as "<uid>.png"
		// in the app folder, which is then opened.
		if (path.length() > 100) // For Binary String
		{
			String imgPath = appDIR + "/" + uid + ".png";
			File fImg = new File(imgPath);
			if (!fImg.exists()) {
				saveImageFromBase64(path);
			}
			path = imgPath;
		}

		// A bare file name is placed in the app folder; a value with any slash is used as given.
		if (!path.contains("/")) {
			path = appDIR + "/" + path;
		}

		Me.appLog("Displaying Attachment: " + path);
		String extension = "";
		// The extension is the text after the last dot, so "a.b.pdf" gives "pdf", and a name
		// without a dot gives "".
		int i = path.lastIndexOf('.');
		if (i > 0) {
			extension = path.substring(i + 1);
		}

		if (Constants.imageExtensions.contains(extension)) {
			// Display Image
			displayImagePopup(path);
		} else {

			File file = new File(path);
			if (file.exists()) {
				String _extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String _mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(_extension);
				Uri pathh = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(pathh, _mimetype);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				try {
					getActivity().startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					// A missing viewer app only produces a toast.
					Toast.makeText(getActivity(), "No Application Available to View This File", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "No Application Available to View This File", Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Decodes Base64 with default flags and appends the bytes to "<uid>.png" in the app folder;
	 * null data writes nothing and errors are only logged.
	 */
	private void saveImageFromBase64(String base64ImageData) {
		FileOutputStream fos = null;
		String packagename = "swiftmeap";
		try {
			packagename = activityMain.getPackageManager().getPackageInfo(activityMain.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String path = Environment.getExternalStorageDirectory().toString() + "/Swift MEAP/" + packagename + "/" + uid + ".png";
		if (base64ImageData != null) {
			try {
				byte[] pdfAsBytes = Base64.decode(base64ImageData.toString(), 0);
				File filePath = new File(path);
				fos = new FileOutputStream(filePath, true);
				fos.write(pdfAsBytes);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Me.appLog("Exception: " + e.getMessage());
			}
		}

	}

	public void displayImagePopup(String path) {

		// get screen height and width
		Display display = activityMain.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// A path that does not decode to a bitmap shows no dialog.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			final Dialog dialog = new Dialog(activityMain);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.image_dialog);
			ImageView image = (ImageView) dialog.findViewById(R.id.imageview);
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setImageBitmap(bitmap);

			dialog.show();
		}
	}

	/**
	 * Half the display width times 100, with the halving done in integer math: a width of 1280
	 * gives 640 and then 64000.
	 */
	private int getScale() {
		Display display = activityMain.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		Double val = new Double(width / 2);
		val = val * 100d;
		return val.intValue();
	}

	/**
	 * Bridge object registered as "meandroid" in both script WebViews; its methods are called from
	 * page JavaScript.
	 */
	public class MyJS {

		@JavascriptInterface
		public void retValue(String string) {
			// Setting retflag ends invokeEditJSON's wait, and the answer is then routed by
			// invokedJSFun.
			retval = string;
			retflag = true;
			if (invokedJSFun.equals("onActionJSON") || invokedJSFun.equals("onActionMethod")) { // for custom action scripts
				invokeCustomJSON();
			} else {
				executeScript(string);
			}

		}

		@JavascriptInterface
		public void retAlertValue(final String string) {
			getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
				// A leading "$" marks a message key, so "$ok" shows Me.getMessage("ok"); any other
				// text is shown as given.
				if (string.startsWith("$")) {
					String subs = string.substring(1);
					dlgAlert.setMessage(Me.getMessage(subs));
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

	}

}
