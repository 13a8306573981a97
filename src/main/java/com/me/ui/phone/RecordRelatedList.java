/*
 * Shows the records linked to one parent record as a searchable list, and starts the screens that
 * view, create, edit and remove them. onCreate reads the context id, the parent ids and the menu
 * name from the launching intent, and adds a header view and a footer holding two hidden WebViews.
 * onResume loads rows from DBUtils into records_of_related, binds them to an adapter, and loads
 * any onCreate and onEdit scripts for the context. The options menu, row clicks and the long-press
 * context menu start RecordNew, RecordDetails, RecordEdit, SignaturePad or the attachment flow,
 * and may first ask a script hook whether to go on. Child results set REFRESH_LIST, which decides
 * whether the next onResume reloads, and are passed on to this screen's own caller.
 */
package com.me.ui.phone;

import org.json.JSONObject;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This Activity shows the list of the Records related to a parent record
 */

public class RecordRelatedList extends ListActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Adapter bound to records_of_related; the search watchers and removeRecord call
	 * notifyDataSetChanged on it after changing that list.
	 */
	SimpleAdapter adapter;
	ArrayList<String> headings;
	/**
	 * Rows currently shown, each a map from column name to value. It is cleared and refilled in
	 * place, so the adapter keeps seeing the same list object.
	 */
	List<Map<String, ?>> records_of_related;
	/**
	 * Copy of the rows taken when the list is built. Searching filters from it, so shortening the
	 * text again still sees every row, and removeRecord drops the removed row from it too.
	 */
	List<Map<String, ?>> mUnfilteredData;
	/**
	 * Hidden footer WebView that hosts the context's onCreate script and its onPreCreateJSON hook.
	 */
	WebView webView;
	/**
	 * Second hidden footer WebView for the onEdit script, so the onEdit and onCreate scripts run
	 * in separate pages.
	 */
	WebView webViewEdit;
	ListView lv;
	String contextId;
	DBUtils dbutils = new DBUtils();
	String menuname, parentId, parentUID;
	/**
	 * Index into records_of_related of the last long-pressed row: its list position minus one for
	 * the header view.
	 */
	int rowid = 0;
	/**
	 * True while the next onResume must rebuild the list. It is set in onCreate and from child
	 * results, and cleared at the end of onResume.
	 */
	boolean REFRESH_LIST;
	/**
	 * Space-joined heading values of the long-pressed row. It is used as the context menu title
	 * and passed on as the record title.
	 */
	String rowdetails = "";
	/**
	 * This context's entry from the application's module description map, read for "readonly" and
	 * "module_type".
	 */
	HashMap<String, Object> moduleDetails;
	MeApp Me = new MeApp();
	MeAttachmentUtils attachmentUtils;
	JavaScriptAPI javaScriptAPI;
	/**
	 * Script text stored for the "onCreate" event. It is empty when there is none, and it is
	 * searched for onPreCreateJSON before a record is created.
	 */
	String onPreCreateScript = "";
	/**
	 * Script text for the "onEdit" event, searched for onEditJSON before the edit screen opens.
	 */
	String onEditScript = "";

	@Override
   public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent supplies the list title, the context id that selects which records and
		// scripts apply, and the parent's module id and uid. REFRESH_LIST starts true so the first
		// onResume loads rows.
		setTitle(getIntent().getStringExtra("listname"));
		contextId = getIntent().getStringExtra("context_id");
		parentId = getIntent().getStringExtra("moduleId");
		parentUID = getIntent().getStringExtra("uid");
		menuname = getIntent().getStringExtra("menuname");
		REFRESH_LIST = true;

		lv = getListView();
		// The header takes list position 0, so every data row's position is one higher than its
		// index in records_of_related. onItemLongClick and onContextItemSelected both rely on that
		// offset.
		View v1 = getLayoutInflater().inflate(R.layout.listheader, null);
		lv.addHeaderView(v1);

		LinearLayout footerView = new LinearLayout(this);
		webView = new WebView(this);

		webView.setId(102055);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Deprecated
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				Me.appLog("onConsoleMessage: " + message);
				// Console messages are logged and passed back to the page's onErrorInvoke, if it
				// defines one, as a one-element JSON array. JSONObject.quote escapes the text so
				// it forms a valid string literal inside the javascript: URL.
				String jsonStr = "["
						+ "{\"message\":"
						+ JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN",
								R.string.invalid_json_action_TOKEN) + " - "
						+ message) + "}]";
				webView.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" + jsonStr + ");");
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});

		// WebView that runs the onEdit event handler
		webViewEdit = new WebView(this);
		webViewEdit.setId(102056);
		webViewEdit.getSettings().setJavaScriptEnabled(true);
		webViewEdit.setWebChromeClient(new WebChromeClient());

		// The footer attaches both WebViews to the list's view tree, below the last row.
		footerView.addView(webView);
		footerView.addView(webViewEdit);
		lv.addFooterView(footerView);

		// Registering the list lets a long press open the menu from onCreateContextMenu after
		// onItemLongClick has recorded the row.
		registerForContextMenu(lv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Module descriptions are cached on the application object. When that cache is empty they
		// are read from the database and stored back there, so later screens reuse them.
		HashMap<String, HashMap<String, Object>> completeModuleDescription = ((MobileEdgeApp) MeMain.me
				.getApplicationContext()).getMeModuleDescription();
		if (completeModuleDescription == null) {
			completeModuleDescription = dbutils
					.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext())
					.setMeModuleDescription(completeModuleDescription);
		}

		// moduleDetails is refreshed on every resume, even when the list is not rebuilt, because
		// the options menu handlers read it.
		moduleDetails = completeModuleDescription.get(contextId);

		// Skipped when returning from a child screen that did not report a change, so the rows,
		// search state and scripts stay as they were.
		if (REFRESH_LIST) {

			// Context "102" reads rows through getContextListForActivities with fixed sortfield
			// columns. Every other context builds its columns from its own sort fields.
			if (!contextId.equals("102")) {
				// The sort fields serve as the query columns and, once "icon" is put in front, as
				// the adapter's column keys. They are final so the watcher can reuse them.
				final ArrayList<String> sortfields = dbutils.getEntityContextSortFields(contextId,
						parentId);
				headings = dbutils.getHeadingFields(contextId);

				records_of_related = dbutils.getContextList(parentUID,
						contextId, sortfields);
//				Assigning the first column for displaying Image into List Row

				sortfields.add(0, "icon");
				if (records_of_related.size() > 0) {
					final String[] dispCols = sortfields
							.toArray(new String[sortfields.size()]);
					final int description_res = getDisplayLayoutResource(sortfields);
					// The column keys pair in order with the view ids: dispCols[0] "icon" with
					// R.id.icon, then dispCols[1] onward with caption1 to caption6.
					adapter = new MeSimpleAdapter(this, records_of_related,
							description_res, dispCols, new int[] { R.id.icon,
									R.id.caption1, R.id.caption2, R.id.caption3,
									R.id.caption4, R.id.caption5, R.id.caption6 });

					setListAdapter(adapter);
					lv.setOnItemClickListener(this);
					lv.setOnItemLongClickListener(this);

					// The search field is looked up by id among the activity's views, and its
					// watcher filters the shown rows on every change.
					final EditText searchText = (EditText) findViewById(R.id.findText);

					mUnfilteredData = new LinkedList<Map<String, ?>>();
					mUnfilteredData.addAll(records_of_related);

					searchText.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
							String prefix = s.toString();

							// if there is no valid text entered to search,
							// reload the list.
							if (prefix == null || prefix.length() == 0) {

								// An empty field hides the keyboard and reloads rows from the
								// database rather than from mUnfilteredData.
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										searchText.getWindowToken(), 0);

								// Getting the Entity List
								sortfields.remove("icon");
								// The query runs on the sort fields alone, because "icon" was
								// taken out just above. It is not put back, so later empty
								// searches query the same columns.
								List<Map<String, ?>> list = dbutils
										.getContextList(parentUID, contextId,
												sortfields);
								// Refilling the same list object, rather than replacing it, keeps
								// the adapter bound to it.
								records_of_related.clear();
								records_of_related.addAll(list);
								adapter.notifyDataSetChanged();
								return;
							}

							// Filtering the entity list based on the search
							// query into list for constructing the list for
							// displaying
							String prefixString = prefix.toString()
									.toLowerCase();
							// Rows are matched case-insensitively, by prefix, against the six
							// caption columns dispCols[1] to dispCols[6], and a row is kept as
							// soon as one column matches. Example: typing "al" keeps a row whose
							// caption2 is "Alpha" and drops one whose captions are "Beta" and
							// "Gamma".
							int count = mUnfilteredData.size();
							int len;
							List<Map<String, ?>> mfilteredData = new LinkedList<Map<String, ?>>();
							mfilteredData.clear();

							for (int i = 0; i < count; i++) {
								Map<String, ?> h = mUnfilteredData.get(i);

								if (h != null) {

									len = 6;

									for (int j = 0; j < len; j++) {
										// A missing or non-string value, or a column index beyond
										// dispCols, throws here, and that column is simply not
										// matched.
										try {
											String str = (String) h
													.get(dispCols[j + 1]);
											if (str.toLowerCase().startsWith(
													prefixString)) {
												mfilteredData.add(h);
												break;
											}
										} catch (Exception e) {
										}
									}
								}
							}
							records_of_related.clear();
							records_of_related.addAll(mfilteredData);

							adapter.notifyDataSetChanged();

						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});
				} else {
					// With no rows, the list shows a single line, the "no" message followed by the
					// module name, through a plain ArrayAdapter with no click listeners.
					String mname = dbutils.getModuleName(contextId);
					ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(
							this, R.layout.list_simple, new String[] { Me
									.getMessage("no", R.string.no)
									+ " " + mname });

					setListAdapter(arryAdapter);
				}
			} else { // for Activities related list
				records_of_related = dbutils.getContextListForActivities(
						parentId, parentUID);
				if (records_of_related.size() > 0) {
					// The activities query returns the fixed keys sortfield1 to sortfield6, so the
					// columns and layout are fixed and do not come from getDisplayLayoutResource.
					final String[] actdispCols = { "icon", "sortfield1",
							"sortfield2", "sortfield3", "sortfield4",
							"sortfield5", "sortfield6" };
					adapter = new MeSimpleAdapter(this, records_of_related,
							R.layout.tablet_list_activities, actdispCols,
							new int[] { R.id.icon, R.id.caption1, R.id.caption2,
									R.id.caption3, R.id.caption4, R.id.caption5,
									R.id.caption6 });

					setListAdapter(adapter);
					// Only item clicks are set here, not long clicks, so a long press in this list
					// leaves rowdetails unchanged.
					lv.setOnItemClickListener(this);

					final EditText searchText = (EditText) findViewById(R.id.findText);

					// This local list, not the mUnfilteredData field, is the copy that the watcher
					// below filters from.
					final List<Map<String, ?>> mUnfilteredData = new LinkedList<Map<String, ?>>();
					mUnfilteredData.addAll(records_of_related);

					searchText.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
							String prefix = s.toString();

							// if there is no valid text entered to search,
							// reload the list.
							if (prefix == null || prefix.length() == 0) {

								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										searchText.getWindowToken(), 0);

								// Getting the Entity List
								List<Map<String, ?>> list = dbutils
										.getContextListForActivities(parentId,
												parentUID);
								records_of_related.clear();
								records_of_related.addAll(list);
								adapter.notifyDataSetChanged();
								return;
							}

							// Filtering the entity list based on the search
							// query
							// into list for constructing the list for displaying
							String prefixString = prefix.toString()
									.toLowerCase();
							// Same prefix match as for the other contexts, over actdispCols[1] to
							// actdispCols[6].
							int count = mUnfilteredData.size();
							int len;
							List<Map<String, ?>> mfilteredData = new LinkedList<Map<String, ?>>();
							mfilteredData.clear();

							for (int i = 0; i < count; i++) {
								Map<String, ?> h = mUnfilteredData.get(i);
								if (h != null) {
									len = 6;
									for (int j = 0; j < len; j++) {
										try {
											String str = (String) h
													.get(actdispCols[j + 1]);
											if (str.toLowerCase().startsWith(
													prefixString)) {
												mfilteredData.add(h);
												break;
											}
										} catch (Exception e) {
										}
									}
								}
							}
							records_of_related.clear();
							records_of_related.addAll(mfilteredData);

							adapter.notifyDataSetChanged();

						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});
				} else {
					String mname = dbutils.getModuleName(contextId);
					ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(
							this, R.layout.list_simple, new String[] { Me
									.getMessage("no", R.string.no)
									+ " " + mname });

					setListAdapter(arryAdapter);
				}
			}

			try {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}

				// The JavaScriptAPI interface is exposed to the page under the name meandroid
				// before any script is loaded.
				webView.addJavascriptInterface(
						javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
				onPreCreateScript = dbutils.getJavascript(contextId, "onCreate");

				if (!onPreCreateScript.equals("")) {
					// The base URL points at the JSLibrary folder in the app's files directory, so
					// relative references in the stored HTML resolve to files there.
					webView.loadDataWithBaseURL(
							"file://" + getFilesDir().getAbsolutePath()
									+ "/JSLibrary/", onPreCreateScript,
							"text/html", "UTF-8", null);
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onReceivedError(WebView view,
								int errorCode, String description,
								String failingUrl) {
							Me.appLog("onReceivedError: " + description);
							// Load errors are logged and reported to the page's onErrorInvoke in
							// the same one-element array shape as console messages.
							String jsonStr = "["
									+ "{\"message\":\""
									+ Me.getMessage(
											"invalid.json.action.TOKEN",
											R.string.invalid_json_action_TOKEN)
									+ " - " + description + "\"}]";
							webView.loadUrl("javascript:onErrorInvoke("
									+ jsonStr + ");");
							super.onReceivedError(view, errorCode, description,
									failingUrl);
						}
					});
				}
			} catch (Exception e) {
				Log.v("JAC LOG", e.toString());
			}

			// The onEdit script is loaded into webViewEdit only when it is non-empty. Otherwise
			// that view stays blank and onContextItemSelected skips the hook.
			onEditScript = dbutils.getJavascript(contextId, "onEdit");

			if (onEditScript != null && onEditScript.length() > 0) {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}

				webViewEdit.getSettings().setJavaScriptEnabled(true);
				webViewEdit.setWebChromeClient(new WebChromeClient());

				try {
					webViewEdit.addJavascriptInterface(javaScriptAPI
							.new MeJavaScriptInterface(), "meandroid");
					webViewEdit.loadDataWithBaseURL(
							"file://" + getFilesDir().getAbsolutePath()
									+ "/JSLibrary/", onEditScript, "text/html",
							"UTF-8", null);
				} catch (Exception e) {
					Log.v("JAC LOG", e.toString());
				}
			}
		}
		// Cleared on every resume, so only onActivityResult can request the next reload.
		REFRESH_LIST = false;
	}

	/**
	 * Picks the row layout from which of the placeholder columns "NONE4" and "NONE5" appear in the
	 * sort fields. Neither gives tablet_list_main, only NONE5 gives type2, only NONE4 gives type3,
	 * and both give type4. Example: the fields [icon, name, city, NONE4] give case 3 and
	 * tablet_list_type3.
	 */
	public int getDisplayLayoutResource(ArrayList<String> sortfields) {
		int res = 0;
		int description_type = 0;

		if (sortfields.contains("NONE4") && sortfields.contains("NONE5")) {
			description_type = 4;
		} else if (sortfields.contains("NONE5")) {
			description_type = 2;
		} else if (sortfields.contains("NONE4")) {
			description_type = 3;
		} else {
			description_type = 1;
		}

		switch (description_type) {
		case 1:
			res = R.layout.tablet_list_main;
			break;

		case 2:
			res = R.layout.tablet_list_type2;
			break;

		case 3:
			res = R.layout.tablet_list_type3;
			break;

		case 4:
			res = R.layout.tablet_list_type4;
			break;

		default:
			res = R.layout.tablet_list_main;
		}
		return res;
	}

	/**
	 * Adds one "new" item with id 100 when this context is not "102" and its module's "readonly"
	 * is "0". Otherwise it adds one item for each writable grouped module in cad_menuitems. For
	 * context "102" the short-circuit skips reading moduleDetails.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		String strNew = Me.getMessage("new", R.string.New);
		if (!contextId.equals("102")
				&& ((String) moduleDetails.get("readonly")).equals("0")) {
			menu.add(Menu.NONE, 100, 100, strNew).setIcon(
					android.R.drawable.ic_menu_add);
		} else {
			// Offer a "new" item for every writable grouped module
			String query = "select module_id, menuname, readonly from cad_menuitems where grouped=1";
			ArrayList<HashMap<String, String>> related = dbutils.getValues(
					query, new String[] {});
			for (int i = 0; i < related.size(); i++) {
				HashMap<String, String> relHash = related.get(i);
				// The module id serves as both item id and order, so onOptionsItemSelected can
				// look the module up again from the item id.
				int moduleId = Integer.parseInt(relHash.get("module_id"));
				String menuname = relHash.get("menuname");
				String readonly = relHash.get("readonly");
				if ("0".equals(readonly)) {
					menu.add(Menu.NONE, moduleId, moduleId, strNew + " "
							+ menuname);
				}

			}
		}

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Resolves which module to create and its type, then branches on the type. Type 7 goes to the
	 * attachment flow, type 5 starts SignaturePad, and any other type opens RecordNew for a result
	 * under request code 1002.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		String mid, mtype;
		String mname = menuname;
		String orgModId = contextId;
		if (item.getItemId() == 100) {
			mid = contextId;
			mtype = (String) moduleDetails.get("module_type");
			// A menu name with a suffix in parentheses is cut before the space that precedes "(".
			// For "Contacts (12)", "(" is at index 9, so substring(0, 8) gives "Contacts".
			if (mname.contains("(")) {
				mname = mname.substring(0, mname.indexOf("(") - 1);
			}
		} else {
			// Any other item id is a module id added from cad_menuitems. Its type comes from the
			// cached module descriptions, and its name from the item title, which still begins
			// with the "new" text.
			HashMap<String, HashMap<String, Object>> completeModuleDescription = ((MobileEdgeApp) MeMain.me
					.getApplicationContext()).getMeModuleDescription();

			mid = Integer.toString(item.getItemId());
			mtype = completeModuleDescription.get(mid).get(
					"module_type").toString();
			mname = (String) item.getTitle();

		}
		if (Integer.parseInt(mtype) == 7) {
			
			boolean result = true;
			// The pre-create hook runs only when "onPreCreateJSON" occurs in the script after its
			// first two characters. A false result stops the creation; without the hook, result
			// stays true.
			if (onPreCreateScript.indexOf("onPreCreateJSON") > 1) {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}
				javaScriptAPI.setContext(this);
				javaScriptAPI.setWebView(webView);
				result = javaScriptAPI.invokePreCreateJSON("onPreCreateJSON()",
						parentId, parentUID, onPreCreateScript);
			}
			if (result) {
				if (attachmentUtils == null)
					attachmentUtils = new MeAttachmentUtils();
				// The attachment request carries the target module, the parent keys, the name and
				// the external storage root as the file path.
				HashMap<String, String> dataSet = new HashMap<String, String>();
				dataSet.put("moduleid", mid);
				dataSet.put("moduletype", "7");
				dataSet.put("parentId", parentId);
				dataSet.put("parentUID", parentUID);
				dataSet.put("menuname", mname);
				dataSet.put("filepath", Environment
						.getExternalStorageDirectory().toString());
				attachmentUtils.getAttachment(this, true, dataSet);
			}
		} else if (Integer.parseInt(mtype) == 5) {
			Intent intent = new Intent(RecordRelatedList.this,
					SignaturePad.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("moduleid", mid);
			intent.putExtra("moduletype", "5");
			intent.putExtra("menuname", mname);
			intent.putExtra("parentId", parentId);
			intent.putExtra("parentUID", parentUID);
			RecordRelatedList.this.startActivity(intent);
		} else {
			boolean result = true;
			if (onPreCreateScript.indexOf("onPreCreateJSON") > 1) {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}
				javaScriptAPI.setContext(this);
				javaScriptAPI.setWebView(webView);
				result = javaScriptAPI.invokePreCreateJSON("onPreCreateJSON()",
						parentId, parentUID, onPreCreateScript);
			}
			if (result) {
				Intent intent = new Intent(RecordRelatedList.this, RecordNew.class);
				intent.putExtra("moduleid", mid);
				intent.putExtra("moduletype", mtype);
				intent.putExtra("parentId", parentId);
				intent.putExtra("parentUID", parentUID);
				intent.putExtra("menuname", mname);
				// Request code 1002 routes the result to onActivityResult, whose REFRESH flag
				// decides the next reload.
				RecordRelatedList.this.startActivityForResult(intent, 1002);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For codes 1001 (details), 1002 (new) and 1003 (edit), the child's "REFRESH" extra is
		// kept for the next onResume and also set as this activity's own result. Any other code,
		// or a missing intent, means no reload.
		if (data != null) {
			switch (requestCode) {
			case 1001:
				REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
				Intent detailsIntent = new Intent();
				detailsIntent.putExtra("REFRESH", REFRESH_LIST);
				RecordRelatedList.this.setResult(Activity.RESULT_OK,
						detailsIntent);
				break;
			case 1002:
				REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("REFRESH", REFRESH_LIST);
				RecordRelatedList.this.setResult(Activity.RESULT_OK,
						resultIntent);
				break;
			case 1003:
				REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
				Intent resultIntentt = new Intent();
				resultIntentt.putExtra("REFRESH", REFRESH_LIST);
				RecordRelatedList.this.setResult(Activity.RESULT_OK,
						resultIntentt);
				break;
			default:
				REFRESH_LIST = false;
				break;
			}
		} else
			REFRESH_LIST = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The reported id is cast to int and used as an index into records_of_related. A row
		// without a uid opens nothing.
		Object uidObj = records_of_related.get((int) id).get("uid");
		if (uidObj != null) {
			String uid = uidObj.toString();
			String autonumber = records_of_related.get((int) id).get(
					"auto_number").toString();
			String title = "";
			String module_id = contextId;

			// for Activities related list
			if (module_id.equals("102")) {
				// In context "102" each row names its own module in "moduleId", so details open
				// under that module, titled with that module's heading fields.
				module_id = records_of_related.get((int) id).get("moduleId")
						.toString();
			
				ArrayList<String> headFields = dbutils
						.getHeadingFields(module_id);
				for (int i = 0; i < headFields.size(); i++) {
					title += records_of_related.get((int) id).get(
							headFields.get(i)).toString()
							+ " ";
				}

			} else {
				// Other contexts build the title from the headings loaded in onResume, skipping
				// null values and following each value with a space.
				for (int i = 0; i < headings.size(); i++) {
					Object fldObject = records_of_related.get((int) id).get(
							headings.get(i));
					if (fldObject != null) {
						title += fldObject.toString() + " ";
					}
				}
			}
			Intent intent = new Intent(RecordRelatedList.this,
					RecordDetails.class);
			intent.putExtra("moduleid", module_id);
			intent.putExtra("uid", uid);
			intent.putExtra("parentId", parentId);
			intent.putExtra("parentUID", parentUID);
			intent.putExtra("auto_number", autonumber);
			intent.putExtra("title", title);
			intent.putExtra("IsRemoveFromCrm", "");
			// Code 1001 marks this as a details result in onActivityResult.
			RecordRelatedList.this.startActivityForResult(intent, 1001);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// Position 0 is the header view, so position minus one is the row's index in
		// records_of_related: a press on position 3 gives rowid 2.
		rowid = position - 1;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> listMap = (HashMap<String, Object>) lv
				.getItemAtPosition(position);
		String title = "";
		for (int i = 0; i < headings.size(); i++) {
			Object fldObject = listMap.get(headings.get(i));
			if (fldObject != null) {
				title += (String) fldObject + " ";
			}
		}
		rowdetails = title;
		// Returning false lets the long press go on to open the context menu registered in
		// onCreate, which reads rowdetails.
		return false;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is filled only when the long-pressed row produced a non-blank title. Otherwise
		// nothing is added to it.
		if (rowdetails != null && rowdetails.trim().length() > 0) {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.listview_context_menu, menu);
			if (!dbutils.isDeleteModule(contextId))
				menu.findItem(R.id.remove_item).setVisible(false); // To hide
			// remove
			// menu option
			menu.setHeaderTitle(rowdetails);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// rowid + 1 undoes the header offset, fetching the same row map that was long-pressed.
		HashMap<String, Object> listMap = (HashMap<String, Object>) getListView()
				.getItemAtPosition(rowid + 1);

		String uid = (String) listMap.get("uid");
		String status = (String) listMap.get("istemporary");
		String autoNumber = (String) listMap.get("auto_number");

		switch (item.getItemId()) {
		case R.id.detail_item:
			// Temporary records are looked up by their auto number
			if ("1".equals(status)) {
				uid = dbutils.getMeRecordUIDFromAutoId(contextId, autoNumber);
			}
			// now go to details page
			Intent intent = new Intent(this, RecordDetails.class);
			intent.putExtra("uid", uid);
			intent.putExtra("moduleid", contextId);
			intent.putExtra("auto_number", autoNumber);
			intent.putExtra("title", rowdetails);
			intent.putExtra("IsRemoveFromCrm", "");
			RecordRelatedList.this.startActivityForResult(intent, 1001);
			break;

		case R.id.edit_item:
			// Invoking onEdit event handler
			boolean result = true;
			// The onEdit hook runs in webViewEdit under the same after-the-first-two-characters
			// rule as onPreCreateJSON, and a false result cancels the edit.
			if (onEditScript.indexOf("onEditJSON") > 1) {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}
				javaScriptAPI.setContext(this);
				javaScriptAPI.setWebView(webViewEdit);
				result = javaScriptAPI.invokeEditJSON("onEditJSON()",
						contextId, uid);
			}
			if (result) {
				// A temporary row's uid is replaced only after the hook has run, so the hook
				// receives the row's own uid.
				if ("1".equals(status))
					uid = dbutils.getMeRecordUIDFromAutoId(contextId,
							autoNumber);

				Intent intentt = new Intent(this, RecordEdit.class);
				intentt.putExtra("moduleid", contextId);
				intentt.putExtra("uid", uid);
				intentt.putExtra("auto_number", autoNumber);
				intentt.putExtra("status", status);
				intentt.putExtra("entityTitle", rowdetails);
				RecordRelatedList.this.startActivityForResult(intentt, 1003);
			}
			break;

		case R.id.remove_item:
			final String uuid = uid;
			final String moduleId = contextId;
			final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(getString(R.string.app_name));

			// Both flags come from the module's cad_menuitems row. The query runs once per flag
			// and reads the first result row.
			String query = "select removeFromDevice,isremovable from cad_menuitems where module_id=?";
			final String isRemoveFrmCrm = (String) dbutils.getValues(query,
					new String[] { moduleId }).get(0).get("isremovable");
			final String isremoveFromDevice = (String) dbutils.getValues(query,
					new String[] { moduleId }).get(0).get("removeFromDevice");
			// With both flags "1", both a CRM delete and a remove button are offered. With only
			// the CRM flag set, only the CRM delete is offered. Otherwise only a remove is
			// offered. Remove next to the CRM delete passes "0" (device only); the other buttons
			// pass isRemoveFrmCrm.
			if ("1".equals(isRemoveFrmCrm) && "1".equals(isremoveFromDevice)) {
				dlgAlert.setMessage(Me.getMessage("do.you.want.to.delete.from.crm",R.string.want_delete_crm));
				dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm",R.string.delete_from_crm),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									removeRecord(moduleId, uuid, isRemoveFrmCrm);
								}
							});
				dlgAlert.setPositiveButton(Me.getMessage("alert.remove",R.string.alert_remove),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										removeRecord(moduleId, uuid, "0");
									}
								});
			} else if ("1".equals(isRemoveFrmCrm)&& "0".equals(isremoveFromDevice)) {
				dlgAlert.setMessage(Me.getMessage("alert.delete.from.crm",R.string.alert_delete_from_crm));
				dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm",R.string.delete_from_crm),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									removeRecord(moduleId, uuid, isRemoveFrmCrm);
								}
							});
			} else {
				dlgAlert.setMessage(Me.getMessage("cant.delete.from.crm",R.string.cant_delete_crm));
				dlgAlert.setPositiveButton(Me.getMessage("alert.remove",R.string.alert_remove),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										removeRecord(moduleId, uuid,isRemoveFrmCrm);
									}
								});
			}

			// Every dialog variant also gets a Cancel button that only closes the dialog.
			dlgAlert.setNegativeButton(
					Me.getMessage("cancel", R.string.Cancel), null);

			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
			return true;
		}
		return false;
	}

	/**
	 * Removes the record on a background thread and drops the row from the list at once, without
	 * waiting for that thread.
	 */
	public void removeRecord(final String moduleId, final String uuid,
			final String isRemoveFrmCrm) {

		Thread t = new Thread() {
			public void run() {
				// The heading is read before the delete so it can still describe the record
				// afterwards.
				String details = dbutils.getEntityHeading(contextId, uuid);
				// Children and data relations are removed only when removeEntity does not return
				// -1.
				if (dbutils.removeEntity(contextId, uuid) != -1) {
					dbutils.removeChildren(uuid);
					dbutils.removeDataRelation(uuid); 
				}
				// Outside demo mode, the removal is queued as an XML "Remove" request in
				// me_requestqueue. The record's heading is kept in the "deletecache" preferences
				// under its uid, and sending is started.
				if (!Me.isDemo()) {
					String requestId = "CRIDANDR" + Me.getClientRequestId();
					String xmldata = new XMLUtils().getRemoveRecordRequest(
							contextId, uuid, requestId, isRemoveFrmCrm);
					ContentValues cv = new ContentValues();
					cv.put("uid", uuid);
					cv.put("requestId", requestId);
					cv.put("operation_type", "Remove");
					cv.put("module_id", contextId);
					cv.put("xml_data", xmldata);
					ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
					vc.add(cv);
					dbutils.insert("me_requestqueue", vc);

					SharedPreferences deletePrefs = MeMain.me
							.getSharedPreferences("deletecache", 0);
					SharedPreferences.Editor prefsEditor = deletePrefs.edit();
					prefsEditor.putString(uuid, details);
					prefsEditor.commit();

					Me.sendToServerUsingService();

				} else {
					// In demo mode no request is queued. Instead, an alert row of type 9 records
					// the removal with the current time in milliseconds and the success text.
					ContentValues cv = new ContentValues();
					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));
					String title = Me.getMessage("alert.remove",
							R.string.alert_remove)
							+ " "
							+ dbutils.getModuleMenuName(contextId);
					String statuss = Me.getMessage("success", R.string.Success);

					cv.put("uid", uuid);
					cv.put("alert_type", Integer.valueOf(9));
					cv.put("module_id", contextId);
					cv.put("title", title);
					cv.put("received_date", currentTime);
					cv.put("details", details);
					cv.put("status", statuss);
					cv.put("message", "");
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);
					new DBUtils().insert("me_alertdata", v);

					// moduleId selects only this notification setting; the delete, the request and
					// the alert all use contextId.
					if (dbutils.isNotificationsNeeded(moduleId, "notifremove")) {
						title = statuss + ", " + statuss;
						CommonInstance.commonthreads.meNotification(title,
								"", title, contextId, uuid);
					}
				}
			}
		};
		t.start();
		// records_of_related.remove(rowid) returns the removed map, which is then removed from
		// mUnfilteredData by equality so a later search does not bring it back.
		mUnfilteredData.remove(records_of_related.remove(rowid));
		adapter.notifyDataSetChanged();
	}

}
