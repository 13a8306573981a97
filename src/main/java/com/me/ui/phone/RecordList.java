/*
 * Shows the records of one module from the local database as a paged list, with quick search,
 * sorting, server lookups and downloads, and per-row details, edit and delete. onResume builds the
 * rows. Module descriptions and records come from the application's caches or the database. The
 * first 50 cached rows go into records_of_module, and LazyLoadAdapter adds 50 more at a time from
 * the cache and then from the database. Typing in the search box is debounced through a Handler
 * into triggerSearch, which swaps the visible rows for a SQL LIKE query result and puts the cached
 * rows back when the box is cleared. onActivityResult only sets the REFRESH_LIST, LOOKUP_EXIST and
 * DOWNLOAD_EXIST flags, and the onResume that Android runs next acts on them and then clears them.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.MeEndlessAdapter;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.MeRecordutils;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.NativeUtils;
import com.me.utils.ReadStream;
import com.me.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Implements OnItemClickListener so taps on record rows reach onItemClick; it is registered as the
 * listener only when a record adapter is installed, not for the no-records label.
 */
public class RecordList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * records_of_module is the list the adapter draws and is always changed in place, because the
	 * wrapped adapter is built over this field; cacheListData holds the module's loaded rows,
	 * which refill the view when a search ends and serve the first pages of lazy loading.
	 */
	List<Map<String, ?>> records_of_module,cacheListData;
	/**
	 * Description map for this module; the code reads keys such as readonly, description_type,
	 * allowedit, isremovable, module_type and menuname from it, and sortListView writes sortfield
	 * and isascending.
	 */
	HashMap<String, Object> moduleDetails;
	/**
	 * Descriptions of all modules, keyed by module id.
	 */
	HashMap<String, HashMap<String, Object>> completeModuleDescription;
	/**
	 * headingfields name the columns joined into a row title; sortfields become the display
	 * columns after onResume inserts "icon" at index 0, so index 1 and 2 are the first two text
	 * columns.
	 */
	ArrayList<String> headingfields, sortfields;
	/**
	 * Index 0 holds the labels shown in the sort dialog and index 1 the matching field tags, in
	 * the same order.
	 */
	ArrayList<ArrayList<String>> sortKeysAndLabels;
	EditText searchText;
	Button btnclearSearch;
	String moduleId;
	ListView listView;
	String[] dispCols;
	MeAttachmentUtils attachmentUtils;
	int display_layout_res = 0;
	/**
	 * Set by onActivityResult and read and reset by the following onResume; REFRESH_LIST starts
	 * true so the first resume loads the list.
	 */
	boolean REFRESH_LIST = true, LOOKUP_EXIST = false, DOWNLOAD_EXIST = false,isReadOnly;
	boolean isLookupNeed;
	SimpleAdapter adapter;
	Thread listLodingThread;
	String lookupstring = "";
	/**
	 * Position, as a string, of the lookup row that started a download; onResume removes the row
	 * at this position.
	 */
	String itemid;
	/**
	 * XML sent to the server: the lookup request from request 1005, or the download request from
	 * request 1006.
	 */
	String lookupxml = "";
	/**
	 * rowid and rowtype are written by the long-click listener and read by the context menu, which
	 * opens after it.
	 */
	int rowid = 0;
	int rowtype=0;
	/**
	 * Offset of the last page appended; pages are 50 rows, and appendCachedData adds 50 before
	 * reading.
	 */
	int startIndex = 0;
	/**
	 * Title of the long-pressed row, built from the heading fields; used as the context menu
	 * header and passed on as the record title.
	 */
	String rowdetails = "";
	String onEditScript;
	JavaScriptAPI javaScriptAPI;
	WebView webview;
	/**
	 * SQL condition from the module's TopLevelFilter script, or empty; it limits every module list
	 * read and is AND-ed with search terms.
	 */
	String topLevelFilter = "";
	List<Map<String, ?>> searchListData;

	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	MeRecordutils meRecordUtils = new MeRecordutils();
	/**
	 * dontSearchNow blocks the text watcher and re-entry into triggerSearch while the box is being
	 * reset or a search is running.
	 */
	boolean isSearching = false, dontSearchNow = false;
	/**
	 * True when the system key asks for "contains" matching instead of prefix matching.
	 */
	boolean isSearchContains = false;
	/**
	 * Polls the download status while a download row is shown.
	 */
	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title and the module come from the launching intent's extras.
		setTitle(getIntent().getStringExtra("EntityName"));
		setContentView(R.layout.list_records);
		moduleId = getIntent().getStringExtra("moduleid");
		isTopLevel = getIntent().getBooleanExtra("istoplevel", true);
		REFRESH_LIST = true;
		LOOKUP_EXIST = false;
		DOWNLOAD_EXIST = false;
		isLookupNeed = dbutils.isLookupNeed(moduleId);

		// Only the exact value "Yes" turns on contains matching; any other value or none keeps
		// prefix matching.
		String DeviceSearchUseContains = dbutils.getValueforSystemKey("DeviceSearchUseContains");
		if ("Yes".equals(DeviceSearchUseContains)) {
			isSearchContains = true;
		}

		listView = (ListView) findViewById(R.id.listrecords);
		// Long press opens the context menu; the long-click listener set in onResume returns false
		// so the menu still appears after it has stored the row.
		registerForContextMenu(listView);
		webview = (WebView) findViewById(R.id.webViewEdit);

		// Keeps the keyboard closed when the screen opens, even though the search box is on it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Outside demo mode the shared polling thread is interrupted when the list opens.
		if (!Me.isDemo()) {
			CommonInstance.commonthreads.interruptPollingthread();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// load list of records in the module to display in Listview
		SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
		// Per-module flag in the "updatelist" preferences; the New menu sets it in landscape, so a
		// record added there reloads the list on return.
		boolean isneedtoupdate = updatePrefs.getBoolean(moduleId, false);
		if (REFRESH_LIST || isneedtoupdate) {

			Me.appLog("\n Loading list for module: " + moduleId);

			// A reload always starts paging from the first page.
			startIndex = 0;
			// Module descriptions are kept on the application object; they are read from the
			// database and stored there only when none are cached yet.
			completeModuleDescription = (HashMap<String, HashMap<String, Object>>) ((MobileEdgeApp) MeMain.me.getApplicationContext())
					.getMeModuleDescription();
			if (completeModuleDescription == null) {
				completeModuleDescription = (HashMap<String, HashMap<String, Object>>) dbutils
						.getModuleDescriptionsForPersistantStore();
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(completeModuleDescription);
			}
			moduleDetails = (HashMap<String, Object>) completeModuleDescription.get(moduleId);
			// A cached map that lacks this module is replaced by a fresh database read before
			// giving up.
			if (moduleDetails == null) {
				((MobileEdgeApp) MeMain.me.getApplicationContext()
					).setMeModuleDescription((HashMap<String, HashMap<String, Object>>) dbutils.
									getModuleDescriptionsForPersistantStore());
				moduleDetails = (HashMap<String, Object>) (((HashMap<String, HashMap<String, Object>>) ((MobileEdgeApp) MeMain.me.getApplicationContext()
						).getMeModuleDescription()).get(moduleId));
			}

			// Still no description: the label is shown without the lookup click, searching stays
			// blocked, and returning here skips the flag reset at the end, so REFRESH_LIST stays
			// true and the next resume tries again.
			if (moduleDetails == null) {
				Me.appLog(" 22 MODULE DETAILS ARE NOT AVAILABLE FOR MODULE ID: "+moduleId);
				showNoRecords(true);
				dontSearchNow = true;
				return;
			}

			// The filter is taken from the script text. Everything from onLoadFilterJSON on is
			// kept, then the text from retValue up to the next semicolon, then the part between
			// the first "[" and the first "]". For "onLoadFilterJSON(){var retValue=[{..}];return
			// retValue;}" that leaves "[{..}]", which has its backslashes removed and is turned
			// into a condition.
			String scriptTopLevelFilter = dbutils.getJavascript(moduleId, "TopLevelFilter");
			topLevelFilter = "";
			if (scriptTopLevelFilter != null && scriptTopLevelFilter.length() > 0 && scriptTopLevelFilter.contains("onLoadFilterJSON")) {
				String script = scriptTopLevelFilter.substring(scriptTopLevelFilter.indexOf("onLoadFilterJSON"), scriptTopLevelFilter.length());
				try {
					script = script.substring(script.indexOf("retValue"), script.indexOf(";"));
					script = script.substring(script.indexOf("["), script.indexOf("]")+1);
					topLevelFilter = meRecordUtils.getTopLevelFilterCondition(moduleId, script.trim().replaceAll("\\\\", ""));
				} catch (Exception e) {
					e.printStackTrace();
					topLevelFilter = "";
				}
			}
			Me.appLog("topLevelFilter: " + topLevelFilter);

			// Any value other than "0" makes the module read-only, which hides New in the options
			// menu.
			isReadOnly = ((String) moduleDetails.get("readonly")).equals("0") ? false : true;
			sortKeysAndLabels = (ArrayList<ArrayList<String>>) dbutils.getSortkeysAndlabels(moduleDetails);
			// The lists are reused and cleared before refilling so repeated resumes do not pile up
			// entries; this matters because "icon" is inserted again below on every reload.
			if (sortfields == null) {
				sortfields = new ArrayList<String>();
			}
			sortfields.clear();
			sortfields.addAll((ArrayList<String>) meRecordUtils.getSortfieldsOfModule(moduleDetails));

			if (headingfields == null) {
				headingfields = new ArrayList<String>();
			}
			headingfields.clear();
			headingfields.addAll((ArrayList<String>) meRecordUtils.getHeadingfieldsOfModule(moduleDetails));

			// Row layout depends on the module's description_type.
			display_layout_res = getDisplayLayoutResource();
			// Fresh lists are made on every reload, and the adapter created below is bound to the
			// new records_of_module.
			cacheListData = new LinkedList<Map<String, ?>>();
			records_of_module = new LinkedList<Map<String, ?>>();

			// The application's record store is used first. Otherwise the first page comes from
			// the database and is stored there for later visits.
			List<Map<String, ?>> cachedRecords = ((MobileEdgeApp) MeMain.me.getApplicationContext()
					).getMeModuleRecordStore(this.moduleId);
			if (cachedRecords != null) {
				cacheListData.clear();
				cacheListData.addAll(cachedRecords);
			} else {
				cacheListData = dbutils.getModuleList(moduleId, startIndex, true, topLevelFilter, "");
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, cacheListData);
			}

			// Only the first 50 rows are shown at once; lazy loading serves the rest from
			// cacheListData.
			if (cacheListData.size() > 50) {
				records_of_module.addAll(cacheListData.subList(0, 50));
			} else {
				records_of_module.addAll(cacheListData);
			}

			// Putting "icon" first lines dispCols up with the view ids R.id.icon, caption1,
			// caption2 and so on, in that order, in LazyLoadAdapter.
			sortfields.add(0, "icon");
			dispCols = new String[sortfields.size()];
			sortfields.toArray(dispCols);

			// The guard stops the setText below from scheduling a search through the watcher,
			// which is already attached on every reload after the first.
			dontSearchNow = true;
			searchText = (EditText) findViewById(R.id.findText);
			searchText.setText("");
			btnclearSearch = (Button) findViewById(R.id.findClear);
			// Clearing the text goes through the watcher, so after the delay triggerSearch sees an
			// empty box and puts back the cached rows.
			btnclearSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchText.setText("");
					btnclearSearch.setVisibility(View.GONE);
					isSearching = false;
				}
			});
			dontSearchNow = false;

			int _listSize = records_of_module.size();
			if (_listSize > 0) {
				// Lazy loading is on only for a list that has records.
				listView.setAdapter(new LazyLoadAdapter(records_of_module, true));
				listView.setOnItemClickListener(this);
				listView.setTextFilterEnabled(true);
				// Stores the pressed row's position, type and title for the context menu. Type 1
				// is a lookup row, 2 a download row and 0 anything else. With heading fields first
				// and last holding "Ann" and "Lee" the title is "Ann Lee " with a trailing space.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
						rowid = position;
						HashMap<String, ?> listMap = (HashMap<String, ?>) listView.getItemAtPosition(position);
						if (listMap != null) {
							String type = listMap.get("listType").toString();
							if ("lookuplist".equals(type))
								rowtype = 1;
							else if ("download".equals(type))
								rowtype = 2;
							else
								rowtype = 0;
						}

						String title = "";
						if (listMap != null && headingfields != null) {
							for (int i = 0; i < headingfields.size(); i++) {
								Object fldObject = listMap.get(headingfields.get(i));
								if (fldObject != null) {
									title += (String) fldObject + " ";
								}
							}
						}
						rowdetails = title;
						return false;
					}
				});

				// The search box is wired up only when there are records to search.
				searchText.addTextChangedListener(searchTextWatcher);

			} else {
				// An empty module shows the "no records" label, and a tap on it can start a
				// lookup.
				showNoRecords(false);
			}

			// onEdit javascript
			onEditScript = dbutils.getJavascript(moduleId, "onEdit");
			if (onEditScript != null && onEditScript.length() > 0) {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}

				webview.getSettings().setJavaScriptEnabled(true);
				webview.setWebChromeClient(new WebChromeClient());
				try {
						webview.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
						webview.loadDataWithBaseURL("file://"+getFilesDir().getAbsolutePath()+"/JSLibrary/",
								onEditScript, "text/html", "UTF-8", null);
				} catch (Exception e) {
					Log.v("JAC LOG", e.toString());
				}
			}
		}

		// Runs after a lookup request returns (request 1005). The hourglass row is shown at once,
		// at the top, unless a list read from the database already has this request's stored row
		// there. When the list was empty, the no-records adapter is replaced, with lazy loading off.
		if (LOOKUP_EXIST) {
			Map<String, Object> info;
			info = new HashMap<String, Object>();
			// The hourglass row stores its text under the first two display columns, so it shows
			// in the first two captions.
			info.put(sortfields.get(1).toString(), Me.getMessage("look.up", R.string.lookup) + ": ");
			info.put(sortfields.get(2).toString(), lookupstring);
			info.put("icon", R.drawable.hourglass);
			info.put("listType", "lookuplist");

			int _listSize = records_of_module.size();
			Map<String, ?> top = _listSize > 0 ? records_of_module.get(0) : null;
			if (top == null || !"lookuplist".equals(top.get("listType")) || !lookupxml.contains(">" + top.get("uid") + "<"))
				records_of_module.add(0, info);
			if (_listSize == 0) {

				String[] disCols = new String[sortfields.size()];
				sortfields.toArray(disCols);

				listView.setAdapter(new LazyLoadAdapter(records_of_module, false));
				listView.setOnItemClickListener(this);
				listView.setTextFilterEnabled(true);
			} else
				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
			// Clearing the lookup preferences first means onPostExecute reads only what this
			// request writes; if nothing is written, the row gets a null uid and count "0", and a
			// tap on it does nothing.
			SharedPreferences lookupPr = MeMain.me.getSharedPreferences("lookupPref", 0);
			SharedPreferences.Editor prefsEditorclear = lookupPr.edit();
			prefsEditorclear.clear();
			prefsEditorclear.commit();

			// The request is sent off the main thread, and the result row replaces the hourglass
			// row in onPostExecute.
			backgroundUpdateListView task = new backgroundUpdateListView();
			task.execute();

			LOOKUP_EXIST = false;
		}

		else if (DOWNLOAD_EXIST) {
			// Removes the lookup row that led to the download, by its position, before the
			// hourglass row is added on top.
			records_of_module.remove(Integer.parseInt(itemid));
			Map<String, Object> info;
			info = new HashMap<String, Object>();
			info.put(sortfields.get(1).toString(), Me.getMessage("download.inprogress", R.string.Downloading) + " ");
			info.put(sortfields.get(2).toString(), lookupstring);
			info.put("icon", R.drawable.hourglass);
			info.put("listType", "download");
			records_of_module.add(0, info);
			((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
			new CrmSendData().sendData(Me.getServerURL() + "/CRMRecords", lookupxml);

			// The download result is reported through "downloadStatus" in these preferences.
			final SharedPreferences lookupPref = MeMain.me.getSharedPreferences("lookupPref", 0);

			// Checks every 5000 ms, starting at once. On "Completed" or "Failed" it starts the
			// reload task and cancels itself, so no more checks run.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if ("Completed".equals(lookupPref.getString("downloadStatus", ""))
							|| "Failed".equals(lookupPref.getString("downloadStatus", ""))) {
						backgroundUpdateListViewForDownload task = new backgroundUpdateListViewForDownload();
						task.execute();
						cancel();
					}
				}
			}, 0, 5000);
			
			DOWNLOAD_EXIST = false;
		}

		// Clearing the flags here means the next resume, such as one after a dialog or a screen
		// switch, keeps the current rows unless something sets a flag again.
		REFRESH_LIST = false;
		SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
		SharedPreferences.Editor prefsEditor = activationPrefs.edit();
		prefsEditor.putBoolean(moduleId, false);
		prefsEditor.commit();

		/*
		 * Set the height of the records header layout to the height of a row
		 * present in the listView
		 */
		try {
			// Row 0 is measured with unspecified size so the header takes the height of a list
			// row. With the no-records ArrayAdapter the cast throws, and the catch skips both this
			// and the keyboard hiding.
			View listItem = ((LazyLoadAdapter) listView.getAdapter()).getView(0, null, listView);
			listItem.measure(0, 0);
			((LinearLayout) findViewById(R.id.recordsheader)).getLayoutParams().height = listItem.getMeasuredHeight();

			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs on the main thread through searchHandler, once typing has paused.
	 */
	private void triggerSearch() {
		if (!dontSearchNow) {
			// Set for the whole run so the list changes below cannot start another search.
			dontSearchNow = true;
			btnclearSearch.setVisibility(View.VISIBLE);
			isSearching = true;
			String prefix = searchText.getText().toString();
			// An empty box ends the search: the keyboard is hidden, paging restarts after the cached
			// rows and the search results are dropped.
			if (prefix == null || prefix.length() == 0) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);

				startIndex = 0;
				isSearching = false;
				searchListData = null;
				btnclearSearch.setVisibility(View.GONE);
			}

			if (isSearching) {
				String _searchCondition = "";
				String _searchtables = "";

				// quotes are doubled so the typed text stays inside the SQL string literal
				String escapedPrefix = prefix.replace("'", "''");
				// Prefix matching gives 'ab%' and contains matching gives '%ab%'. Typing O'Br
				// gives 'O''Br%'.
				String strC = "'" + escapedPrefix + "%'";
				if (isSearchContains)
					strC = "'%" + escapedPrefix + "%'";
				// Fields containing "^" are skipped. Every other field adds one LIKE term per
				// column returned by getSearchTag, joined by OR.
				ArrayList<String> SearchFields = meRecordUtils.getQuickSearchfieldsOfModule(moduleDetails);
				for (int s=0;s<SearchFields.size();s++) {
					String strF = SearchFields.get(s);
					if (strF != null && strF.length() > 0) {
						if (!strF.contains("^")) {
							String tag = getSearchTag(strF);
							if (tag.contains(",")) {
							String[] tags = tag.split(Pattern.quote(","));
								for (int t=0;t<tags.length;t++)
									_searchCondition += " OR " + tags[t] + " LIKE " + strC;
							}
							else {
								_searchCondition += " OR " + tag + " LIKE " + strC;
							}
							// A qualified tag needs its parent table joined. pid is the text
							// before the first dot, so "medata_12.name,medata_12.city" joins
							// medata_12 on the base table's field equal to medata_12.uid. The base
							// table name is written only once, and each such field adds its own
							// join.
							if (tag.contains(".")) {
								String pid = tag.substring(0,tag.indexOf("."));
								if (_searchtables.length() == 0)
									_searchtables += "medata_" + moduleId;
								_searchtables += " LEFT JOIN " + pid + " on " + "medata_" + moduleId + "." + strF + " = " + pid + ".uid";
							}
						}
					}
				}

				// to remove the first OR
				if (_searchCondition.length() > 0)
					_searchCondition = _searchCondition.substring(3, _searchCondition.length());

				// The search terms are bracketed so their ORs stay inside the AND with the
				// top-level filter. With no searchable field the condition is empty and every
				// record matches.
				String condtn = _searchCondition;
				// The earlier substring(3) trims the leading " OR", so " OR name LIKE 'ab%' OR
				// code LIKE 'ab%'" becomes " name LIKE 'ab%' OR code LIKE 'ab%'".
				if (_searchCondition.length() == 0)
					condtn = topLevelFilter;
				else if (topLevelFilter.length() > 0)
					condtn = "(" + _searchCondition + ") AND " + topLevelFilter;
				// The result is read from offset 0 and replaces the visible rows; cacheListData is
				// left as it was so ending the search can restore it.
				searchListData = dbutils.getModuleList(moduleId, 0, false, condtn, _searchtables);
				records_of_module.clear();
				records_of_module.addAll(searchListData);

			} else if (!isSearching) {
				// Reached when the box was emptied above, which set isSearching false.
				searchListData = null;
				records_of_module.clear();
				records_of_module.addAll(cacheListData);
				// The next page follows the restored cached rows.
				startIndex = cacheListData.size() - 50;

				// The adapter is asked to append again only if the database has not yet reported
				// its last page.
				if (!isListLoadedCompletely) {
					((LazyLoadAdapter) listView.getAdapter()).setAppendingTask(true);
				}

			} else {
				List<Map<String, ?>> sortedList = meRecordUtils.getSortedList(moduleId, prefix, searchListData, dispCols, isLookupNeed, isSearchContains);
				records_of_module.clear();
				records_of_module.addAll(sortedList);
			}

			// Any exception from the refresh is ignored.
			try {
				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
			}
			dontSearchNow = false;
		}
	}

	/**
	 * Created with the activity on the main thread, so delayed messages run triggerSearch there.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TRIGGER_SERACH) {
				triggerSearch();
			}
		}
	};
	private final int TRIGGER_SERACH = 1;

	TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Unchecks the checked row before the text changes, unless the change comes from the
			// code itself.
			if (!dontSearchNow)
				listView.setItemChecked(listView.getCheckedItemPosition(),false);
		}

		@Override
		public void afterTextChanged(Editable s) {
			/*
			 * Delay the search until the user has stopped typing
			 */
			if (!dontSearchNow) {
				// Each keystroke cancels the pending message and starts the 1000 ms wait again.
				// With a key every 300 ms, the search runs 1000 ms after the last key.
				searchHandler.removeMessages(TRIGGER_SERACH);
				searchHandler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
			}

		}
	};

	/* The milliseconds to delay the user input for the editText */
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

	/**
	 * Returns the SQL column or columns to search for one quick-search field. Field definitions
	 * are keyed by moduleId + "-" + field tag, and the application's copy is filled from the
	 * database when missing.
	 */
	private String getSearchTag(String xmltag) {
		String searchTag = "";
		HashMap<String, Hashtable<String, String>> formFieldStore = (HashMap<String, Hashtable<String, String>>) ((MobileEdgeApp) MeMain.me.getApplicationContext()
				).getFormFieldStoreWithFieldTag();
		if (formFieldStore == null) {
			((MobileEdgeApp) MeMain.me.getApplicationContext()
					).setFormFieldStoreWithFieldTag((HashMap<String, Hashtable<String, String>>) dbutils
							.dataForFormFieldsStore(true));
			formFieldStore = (HashMap<String, Hashtable<String, String>>) ((MobileEdgeApp) MeMain.me.getApplicationContext()
					).getFormFieldStoreWithFieldTag();
		}
		Hashtable<String, String> formFields = (Hashtable<String, String>) formFieldStore
				.get(moduleId + "-" + xmltag);
		String fieldType = (String) formFields.get("field_type").toString();
		try {

			// Type 4 fields hold a parent module id in field_length, and searching uses the
			// parent's heading columns instead. Parent 12 with headings name and city gives
			// "medata_12.name,medata_12.city". Any other type is searched by its own tag.
			if (Integer.parseInt(fieldType) == 4) {
				String field_length = (String) formFields.get("field_length").toString();
				HashMap<String, Object> moduleDetailsParent = (HashMap<String, Object>) completeModuleDescription
						.get(field_length);
				ArrayList<String> headFields = (ArrayList<String>) meRecordUtils
						.getHeadingfieldsOfModule(moduleDetailsParent);

				for (int i = 0; i < headFields.size(); i++) {

					searchTag += "medata_" + field_length + "." + headFields.get(i) + ",";
				}
				searchTag = searchTag.substring(0, searchTag.length() - 1);
			} else {
				searchTag = xmltag;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchTag;
	}

	/* Displays "No <Module Name>" in Listview if no records exists in the specified module Id */
	private void showNoRecords(boolean isModuleDescrptionIsNull) {

		// The label reads "No" plus the module name.
		String mname = dbutils.getModuleName(moduleId);
		String strLabel = Me.getMessage("no", R.string.no) + " " + mname;
		// The lookup hint is added only when the module allows lookups and its description was
		// found.
		if (this.isLookupNeed) {
			if (!isModuleDescrptionIsNull) {
				strLabel += "\n" + Me.getMessage("click.to.lookup", R.string.lookup_on_server);
			}
		}

		ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(this, R.layout.list_simple,
				new String[] { strLabel });
		listView.setAdapter(arryAdapter);

		// The label is clickable only when the module description exists. Outside demo mode it
		// opens the lookup screen under request 1005, and in demo mode it shows the activation
		// prompt.
		if (!isModuleDescrptionIsNull) {
			final RecordList recordList = this;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					if (!Me.isDemo()) {
						Intent intent = new Intent(recordList, RecordLookup.class);
						intent.putExtra("moduleid", moduleId);
						startActivityForResult(intent, 1005);
					}
					else {
						demoModePromptForActivation();
					}
					
				}
			});
		}
	}

	/*
	 * From the description_type of the module, return the corresponding layout resource that is be
	 * used inside the listview
	 */
	public int getDisplayLayoutResource() {
		// description_type 1 to 4 picks its own layout, and any other number falls back to the
		// main layout; a value that is not a number throws from parseInt.
		int res;
		int description_type;
		description_type = Integer.parseInt((String) moduleDetails.get("description_type"));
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
			break;
		}

		return res;
	}

	/* Context Menu which pops up when a item is long pressed in the listView */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// No menu appears for a row whose heading fields are all absent, since rowdetails is then
		// empty or only spaces.
		if (rowdetails != null && rowdetails.trim().length() > 0) {
			getMenuInflater().inflate(R.menu.listview_context_menu, menu);
			// Lookup rows cannot be edited. Download rows can be neither edited nor opened.
			if (1 == this.rowtype) // 1 means the row is lookup type
				menu.findItem(R.id.edit_item).setVisible(false);
			else if (2 == this.rowtype) {
				menu.findItem(R.id.edit_item).setVisible(false);
				menu.findItem(R.id.detail_item).setVisible(false);
			}
			// The module's allowedit value "0" hides Edit for every row.
			if ("0".equals(moduleDetails.get("allowedit")))
				menu.findItem(R.id.edit_item).setVisible(false);
			
			// Menu entry for delete
			if (!dbutils.isDeleteModule(moduleId)) {
				menu.findItem(R.id.remove_item).setVisible(false);
			}
			menu.setHeaderTitle(rowdetails);
		}
	}

	/* Method for handling context menu entry selection by user */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Uses the position stored by the long-click listener, since the menu item carries no row.
		final HashMap<String, Object> listMap = (HashMap<String, Object>) listView.getItemAtPosition(rowid);
		String listType = (String) listMap.get("listType");

		switch (item.getItemId()) {
		case R.id.detail_item:
			// For temporary rows (istemporary "1") the uid is looked up by auto_number first.
			// Details open under request 1001, whose result decides whether the list reloads.
			if (listType.equals("modulelist")) {
				String status = (String) listMap.get("istemporary");
				String uid = (String) listMap.get("uid");
				String auto_number = (String) listMap.get("auto_number");
				if ("1".equals(status))
					uid = dbutils.getMeRecordUIDFromAutoId(moduleId, auto_number);
				String isRemoveFrmCrm = (String) moduleDetails.get("isremovable");
				Intent intent = new Intent(this, RecordDetails.class);
				intent.putExtra("uid", uid);
				intent.putExtra("moduleid", moduleId);
				intent.putExtra("auto_number", auto_number);
				intent.putExtra("title", rowdetails);
				intent.putExtra("IsRemoveFromCrm", isRemoveFrmCrm);
				startActivityForResult(intent, 1001);


			} else if (listType.equals("lookuplist")) {
				// A lookup row with no uid or a zero match count has nothing to open.
				if (null == listMap.get("uid") || ((String) listMap.get("lookupCount")).equals("0"))
					break;
				String uid = (String) listMap.get("uid");
				String lookupstr = (String) listMap.get("lookupstring");
				Intent intent = new Intent(this, lookupList.class);
				intent.putExtra("lookupId", uid);
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("lookupstring", lookupstr);
				// The position goes along as itemid and comes back with the download request
				// (1006), so onResume can remove this row.
				intent.putExtra("itemid", Long.toString(this.rowid));
				startActivityForResult(intent, 1006);
			}

			break;

		case R.id.edit_item: {
			String uid = (String) listMap.get("uid");
			boolean result = true;
			// The edit script is consulted only when onEditJSON appears after index 1 of its text;
			// a false result from it cancels the edit.
			if (onEditScript != null && onEditScript.indexOf("onEditJSON") > 1) {
				if (javaScriptAPI == null) {
					javaScriptAPI = new JavaScriptAPI();
				}
				javaScriptAPI.setContext(RecordList.this);
				javaScriptAPI.setWebView(webview);
				result = javaScriptAPI.invokeEditJSON("onEditJSON()", moduleId, uid);
			}

			if (result) {
				String status = (String) listMap.get("istemporary");
				String autoNumber = (String) listMap.get("auto_number");
				if ("1".equals(status))
					uid = dbutils.getMeRecordUIDFromAutoId(moduleId, autoNumber);
				Intent intent = new Intent(this, RecordEdit.class);
				intent.putExtra("moduleid", moduleId);
				intent.putExtra("uid", uid);
				intent.putExtra("auto_number", autoNumber);
				intent.putExtra("status", status);
				intent.putExtra("entityTitle", rowdetails);
				// Request 1003 falls to the default case in onActivityResult, so returning from an
				// edit does not reload the list.
				startActivityForResult(intent, 1003);
			}
			break;
		}

		case R.id.remove_item:
				if (listType.equals("modulelist")) {
					final String uid = (String) listMap.get("uid");

					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
					dlgAlert.setTitle(getString(R.string.app_name));

					// The menu item's two flags choose the dialog. When both are "1", Delete from
					// CRM removes it there and Remove keeps it there by passing "0". When only
					// isremovable is "1", only the CRM delete is offered. Otherwise Remove passes
					// the stored isremovable value.
					String query = "select removeFromDevice,isremovable from cad_menuitems where module_id=?";
					final String isRemoveFrmCrm = (String) dbutils.getValues(query,new String[]{moduleId}).get(0).get("isremovable");
					String isremoveFromDevice = (String) dbutils.getValues(query,new String[]{moduleId}).get(0).get("removeFromDevice");
					if ("1".equals(isRemoveFrmCrm) && "1".equals(isremoveFromDevice)) {

						dlgAlert.setMessage(Me.getMessage("do.you.want.to.delete.from.crm", R.string.want_delete_crm));
						dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm", R.string.delete_from_crm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeListRow(listMap);
								removeRecord(moduleId, uid, isRemoveFrmCrm);
							}
						});

						dlgAlert.setPositiveButton(Me.getMessage("alert.remove", R.string.alert_remove), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeListRow(listMap);
								removeRecord(moduleId, uid, "0");
							}
						});


					} else if ("1".equals(isRemoveFrmCrm) && "0".equals(isremoveFromDevice)) {
						dlgAlert.setMessage(Me.getMessage("alert.delete.from.crm", R.string.alert_delete_from_crm));
						dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm", R.string.delete_from_crm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeListRow(listMap);
								removeRecord(moduleId, uid, isRemoveFrmCrm);
							}
						});
					} else {
						dlgAlert.setMessage(Me.getMessage("cant.delete.from.crm", R.string.cant_delete_crm));
						dlgAlert.setPositiveButton(Me.getMessage("alert.remove", R.string.alert_remove), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeListRow(listMap);
								removeRecord(moduleId, uid, isRemoveFrmCrm);
							}
						});
					}

					
					
					dlgAlert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
				}
				else if (listType.equals("lookuplist")) {
					// A lookup row's stored request is deleted along with the row.
					String uid = (String) listMap.get("uid");
					this.dbutils.clearLookupRequestStore(uid);
				}
				// A module row goes once its removal is confirmed; any other row goes now.
				if (!listType.equals("modulelist"))
					removeListRow(listMap);

			// Returns true so the menu selection is treated as handled.
			return true;

		default:
			break;
		}

		return false;
	}

	/* Drops the given row from the visible list and the cached rows */
	private void removeListRow(Map<String, ?> row) {
		// Removing from both lists keeps the row from coming back when a search ends and the
		// cached rows are restored.
		records_of_module.remove(row);
		cacheListData.remove(row);
		((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Does the database work on a new thread, so it is not on the UI thread. The heading is read
	 * before removal because the record is gone afterwards. Children and relations are removed
	 * only when removeEntity does not return -1.
	 */
	public void removeRecord(final String moduleId, final String uid, final String isRemoveFrmCrm) {

		Thread t = new Thread() {
			public void run() {

				String details = dbutils.getEntityHeading(moduleId, uid);

				long result = dbutils.removeEntity(moduleId, uid);
				if (result != -1) {
					dbutils.removeChildren(uid);
					dbutils.removeDataRelation(uid);
				}
				// Outside demo mode a Remove request is queued in me_requestqueue under a new
				// client request id. The heading is kept in the "deletecache" preferences under
				// the uid, and the queue is sent.
				if (!Me.isDemo()) {
					ContentValues cv = new ContentValues();
					String requestId = "CRIDANDR" + Me.getClientRequestId();
					String xmldata = new XMLUtils().getRemoveRecordRequest(moduleId, uid, requestId, isRemoveFrmCrm);
					cv.put("uid", uid);
					cv.put("requestId", requestId);
					cv.put("operation_type", "Remove");
					cv.put("module_id", moduleId);
					cv.put("xml_data", xmldata);
					ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
					vc.add(cv);
					dbutils.insert("me_requestqueue", vc);

					SharedPreferences deletePrefs = MeMain.me.getSharedPreferences("deletecache", 0);
					SharedPreferences.Editor prefsEditor = deletePrefs.edit();
					prefsEditor.putString(uid, details);
					prefsEditor.commit();

					Me.sendToServerUsingService();
				} else {
					// In demo mode nothing is sent; a success alert of type 9 is written with the
					// current time in milliseconds, and a notification follows if the module asks
					// for one on removal.
					ContentValues cv = new ContentValues();

					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));
					String statuss = Me.getMessage("success", R.string.Success);
					String title = Me.getMessage("alert.remove", R.string.alert_remove) +" "+
							dbutils.getModuleMenuName(moduleId);
					cv.put("uid", uid);
					cv.put("alert_type", 9);
					cv.put("module_id", moduleId);
					cv.put("title", title);
					cv.put("received_date", currentTime);
					cv.put("details", details);
					cv.put("status", statuss);
					cv.put("message", "");
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);

					new DBUtils().insert("me_alertdata", v);
					if (dbutils.isNotificationsNeeded(moduleId, "notifremove")) {
						title = statuss + ", " + title;
						CommonInstance.commonthreads.meNotification(title, "",	title, moduleId, uid);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * The chosen index comes from the "sortselected" preferences, which the sort dialog keeps up
	 * to date. It is mapped to a field tag, saved in me_sortfields, mirrored in moduleDetails, and
	 * the first page is read again. An empty result leaves the current rows in place.
	 */
	private void sortListView(String order) {

		int itemindex = MeMain.me.getSharedPreferences("sortselected", 0).getInt("selected", 0);

		String sortby = sortKeysAndLabels.get(1).get(itemindex);
		ContentValues cv = new ContentValues();
		cv.put("module_id", moduleId);
		cv.put("sortfield", sortby);
		cv.put("isascending", order.equals("ASC") ? "1" : "0");
		this.dbutils.update("me_sortfields", cv, "module_id", moduleId);
		this.moduleDetails.put("sortfield", sortby);
		this.moduleDetails.put("isascending", order.equals("ASC") ? "1" : "0");

		this.startIndex = 0;

		// Paging restarts at 0 because the rows are replaced by the first page in the new order.
		List<Map<String, ?>> records = dbutils.getModuleList(moduleId, this.startIndex, true, topLevelFilter, "");
		if (records.size() > 0) {
			this.records_of_module.clear();
			this.records_of_module.addAll(records);
			this.cacheListData.clear();
			this.cacheListData.addAll(records);
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, cacheListData);
			((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/* Creates and add entries to the Menu */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are 1 New, 2 Lookup, 4 Sort, 5 Sync or Contact in demo mode, and 6 Settings.
		// New and Sort need sort keys, and New is also hidden for read-only modules.
		if (moduleDetails != null) {
			if (sortKeysAndLabels.size() > 0) {
				if (!isReadOnly)
					menu.add(0, 1, 1, Me.getMessage("new", R.string.New)).setIcon(android.R.drawable.ic_menu_add);
				menu.add(0, 4, 4, Me.getMessage("menu.sort", R.string.menu_sort)).setIcon(
						android.R.drawable.ic_menu_sort_alphabetically);
			}
			if (isLookupNeed)
				menu.add(0, 2, 2, Me.getMessage("look.up", R.string.lookup)).setIcon(android.R.drawable.ic_menu_view);
		}

		if (!Me.isDemo()) {
			menu.add(0, 5, 5, Me.getMessage("sync", R.string.sync)).setIcon(R.drawable.sync);
		} else {
			menu.add(0, 5, 5, Me.getMessage("contact.me", R.string.contact_me)).setIcon(R.drawable.information_unselected);
		}
		menu.add(0, 6, 6, Me.getMessage("app.settings", R.string.Setting)).setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	/* Listener method for the menu items click events */
	public boolean onOptionsItemSelected(MenuItem item) {

		/* New */
		if (item.getItemId() == 1) {

			// In landscape, the per-module update flag makes the next onResume reload the list.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				SharedPreferences listPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
				SharedPreferences.Editor prefsEditor = listPrefs.edit();
				prefsEditor.putBoolean(moduleId, true);
				prefsEditor.commit();
			}
			// Modules of type 7 add a record through the attachment helper, starting at external
			// storage; the others open the new-record screen under request 1002.
			if (Integer.parseInt(moduleDetails.get("module_type").toString()) == 7) {
				if (null == attachmentUtils)
					attachmentUtils = new MeAttachmentUtils();

				HashMap<String, String> dataSet = new HashMap<String, String>();
				dataSet.put("moduleid", this.moduleId);
				dataSet.put("moduletype", "7");
				dataSet.put("menuname", moduleDetails.get("menuname").toString());
				dataSet.put("filepath", Environment.getExternalStorageDirectory().toString());

				attachmentUtils.getAttachment(this, true, dataSet);

			} else {
				Intent intent = new Intent(this, RecordNew.class);
				intent.putExtra("moduleid", this.moduleId);
				intent.putExtra("menuname", moduleDetails.get("menuname").toString());
				intent.putExtra("moduletype", moduleDetails.get("module_type").toString());
				startActivityForResult(intent, 1002);
			}
		}
		/* Debugging tool: lists the values of all tables */

		if (item.getItemId() == 3) {

			// Item 3 has no menu entry here. It reads every table name from sqlite_master and
			// passes each one to listTableValues.
			DBUtils dbutils = new DBUtils();
			ArrayList<HashMap<String, String>> tblnames = dbutils.getValues(
					"SELECT tbl_name FROM sqlite_master WHERE type='table';", null);
			int i;
			for (i = 0; i < tblnames.size(); i++) {
			}
			for (i = 0; i < tblnames.size(); i++) {
				dbutils.listTableValues(tblnames.get(i).get("tbl_name"));
			}
		}

		/* Lookup/search */
		if (item.getItemId() == 2) {
			// Lookup opens the lookup screen under request 1005. In demo mode it shows the
			// activation prompt instead.
			if (!Me.isDemo()) {
				Intent intent = new Intent(this, RecordLookup.class);
				intent.putExtra("moduleid", this.moduleId);
				startActivityForResult(intent, 1005);
			} else {
				demoModePromptForActivation();
			}
		}

		/* To sort the records of the RecordsList */
		if (item.getItemId() == 4) {

			// The current sort field from me_sortfields preselects its entry. A field not among
			// the tags gives index -1, and the dialog then checks no entry.
			ArrayList<String> sortfields = sortKeysAndLabels.get(0);
			ArrayList<String> sortfieldsTag = sortKeysAndLabels.get(1);
			String query = "select sortfield, isascending from me_sortfields where module_id=?";
			ArrayList<HashMap<String, String>> vecsel = this.dbutils.getValues(query, new String[] { this.moduleId });
			int curSortFieldIndex = 0;
			if (vecsel.size() > 0) {
				// Current sort field of the module
				String curSortField = vecsel.get(0).get("sortfield");
				curSortFieldIndex = sortfieldsTag.indexOf(curSortField);
			}

			// The preselected index is stored so that pressing a button without picking anything
			// sorts by the current field.
			SharedPreferences sortselectedPrefs = MeMain.me.getSharedPreferences("sortselected", 0);
			SharedPreferences.Editor prefsEditor = sortselectedPrefs.edit();
			prefsEditor.clear();
			prefsEditor.putInt("selected", curSortFieldIndex);
			prefsEditor.commit();

			String menuList[] = new String[sortfields.size()];
			sortfields.toArray(menuList);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Me.getMessage("sort.by", R.string.sort_by));

			builder.setPositiveButton(Me.getMessage("ascending", R.string.ascending),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sortListView("ASC");
						}
					});

			builder.setNegativeButton(Me.getMessage("descending", R.string.descending),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sortListView("DESC");
						}
					});

			builder.setSingleChoiceItems(menuList, curSortFieldIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {

					SharedPreferences sortselectedPrefs = MeMain.me.getSharedPreferences("sortselected", 0);
					SharedPreferences.Editor prefsEditor = sortselectedPrefs.edit();
					prefsEditor.clear();
					prefsEditor.putInt("selected", item);
					prefsEditor.commit();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}

		/* To sync with the server */
		if (item.getItemId() == 5) {
			// The sync notification wraps the action. Outside demo mode the polling thread is
			// interrupted. In demo mode the registration screen opens with CLEAR_TOP.
			CommonInstance.commonthreads.startSyncNotificationFromList(this);
			if (!Me.isDemo()) {
				try {
					CommonInstance.commonthreads.interruptPollingthread();
				} catch (Exception tie) {
				}
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ComponentName comp = new ComponentName("com.velbenia.oraclecrmod", "com.me.ui.common.MeRegistration");
				intent.setComponent(comp);
				startActivity(intent);
			}
			CommonInstance.commonthreads.stopSyncNotificationForList(this);
		}

		// Settings opens under request 1013, which the default case treats as needing no reload.
		if (item.getItemId() == 6) {

			Intent intent = new Intent(this, MeOptions.class);
			startActivityForResult(intent, 1013);

		}
		return super.onOptionsItemSelected(item);
	}

	/* Called after an Activity finishes Its task */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android calls this before onResume, so the flags set here decide what that onResume
		// does.
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (requestCode) {
			// Details and new-record screens reload the list only when they return REFRESH true.
			case 1001:
				/* Record Details activity refresh when RecordEdit is invoked */
				REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
				LOOKUP_EXIST = false;
				DOWNLOAD_EXIST = false;
				break;
			case 1002:
				/* Record Edit activity refresh when New record is added */
				REFRESH_LIST = data.getBooleanExtra("REFRESH", false);
				LOOKUP_EXIST = false;
				DOWNLOAD_EXIST = false;
				break;
			// A lookup reloads the list and then adds the hourglass row for the request in
			// lookupxml.
			case 1005:
				/* Lookup activity */
				LOOKUP_EXIST = true;
				REFRESH_LIST = true;
				DOWNLOAD_EXIST = false;
				lookupstring = data.getStringExtra("lookupstring");
				lookupxml = data.getStringExtra("lookupxml");
				break;

			// A download keeps the current rows and replaces the lookup row at itemid.
			case 1006:
				/* download activity */
				LOOKUP_EXIST = false;
				REFRESH_LIST = false;
				DOWNLOAD_EXIST = true;
				lookupstring = data.getStringExtra("lookupstring");
				lookupxml = data.getStringExtra("downloadrequest");
				itemid = data.getStringExtra("itemid");
				break;

			default:
				REFRESH_LIST = false;
				LOOKUP_EXIST = false;
				DOWNLOAD_EXIST = false;
				break;
			}
		} else {
			// Without result data nothing is reloaded on return.
			REFRESH_LIST = false;
			LOOKUP_EXIST = false;
			DOWNLOAD_EXIST = false;
		}
	}

	/**
	 * In demo mode the click counter may show its own prompt, and the click then ends there.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp) getApplicationContext()).updateDemoClickCount();
			if (isPrompted)
				return;
		}
		HashMap<String, Object> listMap = (HashMap<String, Object>) listView.getItemAtPosition(position);
		String listType = (String) listMap.get("listType");

		String title = "";
		for (int i = 0; i < headingfields.size(); i++) {
			Object fldObject = listMap.get(headingfields.get(i));
			if (fldObject != null) {
				title += (String) fldObject + " ";
			}
		}

		if (listType.equals("modulelist")) {
			String status = (String) listMap.get("istemporary");
			String uid = (String) listMap.get("uid");
			String auto_number = (String) listMap.get("auto_number");
			if ("1".equals(status))
				uid = dbutils.getMeRecordUIDFromAutoId(moduleId, auto_number);
			// A record row without an auto_number does not open.
			if (auto_number != null) {
				String isRemoveFrmCrm = (String) moduleDetails.get("isremovable");
				Intent intent = new Intent(this, RecordDetails.class);
				intent.putExtra("uid", uid);
				intent.putExtra("moduleid", moduleId);
				intent.putExtra("auto_number", auto_number);
				intent.putExtra("title", title);
				intent.putExtra("IsRemoveFromCrm", isRemoveFrmCrm);
				startActivityForResult(intent, 1001);
			}
		} else if (listType.equals("lookuplist")) {
			if (null == listMap.get("uid") || ((String) listMap.get("lookupCount")).equals("0"))
				return;
			String uid = (String) listMap.get("uid");
			String lookupstr = (String) listMap.get("lookupstring");
			Intent intent = new Intent(this, lookupList.class);
			intent.putExtra("lookupId", uid);
			intent.putExtra("moduleId", moduleId);
			intent.putExtra("lookupstring", lookupstr);
			intent.putExtra("itemid", Long.toString(position));
			startActivityForResult(intent, 1006);
		} else if (listType.equals("noresults")) {
			if (!Me.isDemo()) {
				Intent intent = new Intent(this, RecordLookup.class);
				intent.putExtra("moduleid", this.moduleId);
				startActivityForResult(intent, 1005);
			} else {
				demoModePromptForActivation();
			}
		}
	}

	/* Java Lazy loading implements with the given SimpleAdapter Class here */
	class LazyLoadAdapter extends MeEndlessAdapter {

		/**
		 * Spinner animation shared by every pending row of this adapter.
		 */
		private RotateAnimation rotate = null;
		/**
		 * Cleared once the database returns a short page.
		 */
		private boolean isMoreRecordExists = true;

		/**
		 * The wrapped adapter reads the records_of_module field, so rows added to that list show
		 * after a notify. dispCols[i] fills the i-th view id, starting with R.id.icon.
		 */
		LazyLoadAdapter(List<Map<String, ?>> list, boolean isLazyLoadNeeded) {
			super(new MeSimpleAdapter(getApplicationContext(), records_of_module, display_layout_res, dispCols,
					new int[] { R.id.icon, R.id.caption1, R.id.caption2, R.id.caption3, R.id.caption4, R.id.caption5,
							R.id.caption6 }), isLazyLoadNeeded);

			// One full turn every 600 ms around the view's centre, repeated without end.
			rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
		}

		/**
		 * Row shown while the next page loads, with the throbber spinning.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.list_loadingrow, null);
			View child = (row.findViewById(android.R.id.text1));
			child = (row.findViewById(R.id.throbber));
			child.setVisibility(View.VISIBLE);
			child.startAnimation(rotate);
			return (row);
		}

		/**
		 * Gives false once the database has no more rows or while search results are shown, so no
		 * page is appended.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {
			return (isMoreRecordExists && !isSearching);
		}

		@Override
		protected void appendCachedData() {

			// During a search appending does nothing, so the search rows are not mixed with module
			// pages.
			if (!isSearching) {
				MeSimpleAdapter simpleAdapter = (MeSimpleAdapter) getWrappedAdapter();
				startIndex += 50;
				try {
					// Serves the next 50 rows from the cache while it has them. When startIndex +
					// 50 runs past the cache end, subList throws, and the catch reads that page
					// from the database and appends its rows beyond the cache to the application
					// record store. With 120
					// cached rows, startIndex 50 takes rows 50 to 99 from the cache. At startIndex
					// 100, subList is asked for 100 to 150 and throws, so the database page at
					// offset 100 is used.
					List<Map<String, ?>> _list = cacheListData.subList(startIndex, startIndex + 50);
					records_of_module.addAll(_list);
				} catch (Exception e) {
					// _cached counts how many rows of this page the cache already holds, so only
					// newer rows go into the application store. With 120 cached rows and
					// startIndex 100, _cached is 20 and rows 20 to 49 of a 50-row page are
					// appended.
					List<Map<String, ?>> listUpdate = dbutils.getModuleList(moduleId, startIndex, true, topLevelFilter, "");
					if (listUpdate != null) {
						records_of_module.addAll(listUpdate);
						int _cached = Math.min(Math.max(cacheListData.size() - startIndex, 0), listUpdate.size());
						((MobileEdgeApp) MeMain.me.getApplicationContext()
								).appendMeModuleRecordStore(moduleId, listUpdate.subList(_cached, listUpdate.size()));
					}
					// An empty or short page means the end, and isListLoadedCompletely keeps
					// triggerSearch from turning appending back on.
					if (listUpdate.size() == 0 || (listUpdate.size() > 0 && listUpdate.size() < 50)) {
						isMoreRecordExists = false;
						isListLoadedCompletely = true;
					} else {
						this.isMoreRecordExists = true;
					}
				}

				simpleAdapter.notifyDataSetChanged();
			}
		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Becomes true once paging has read the module's last page.
	 */
	private boolean isListLoadedCompletely = false;

	/**
	 * Read from the "istoplevel" extra, default true; a top-level list asks before closing on
	 * Back.
	 */
	boolean isTopLevel = true;

	/**
	 * OK wipes the local data through resetApplicationAndExit; Cancel only closes the prompt.
	 */
	private void demoModePromptForActivation() {
		String activate_msg = Me.getMessage("activate.msg1", R.string.activate_msg1) + Me.getMessage("activate.msg2", R.string.activate_msg2);

		AlertDialog.Builder alert = new AlertDialog.Builder(RecordList.this);
		alert.setTitle(getString(R.string.app_name));
		alert.setIcon(R.drawable.icon);
		alert.setMessage(activate_msg);

		alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resetApplicationAndExit();
			}
		});

		alert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();

			}
		});
		alert.show();
	}

	/**
	 * Removes the contacts and calendar events held in the device's native stores, deletes the
	 * database and creates it again, and clears the cached module descriptions and records before
	 * telling the user and finishing. A failed creation ends in an Error after the helper is
	 * closed.
	 */
	private void resetApplicationAndExit() {
		new NativeUtils().removeAllContactsFromNative();
		new NativeUtils().removeAllCalendarEventsFromNative();

		this.deleteDatabase("MobileEdge.sqlite");
		DataBaseHelper myDbHelper = new DataBaseHelper(this);
		try {
			myDbHelper.createDataBase();
		}
		catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		finally {
			myDbHelper.close();
		}

		((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(null);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).clearMeModuleRecordStore();

		AlertDialog.Builder alert = new AlertDialog.Builder(RecordList.this);
		alert.setTitle(getString(R.string.app_name));
		alert.setIcon(R.drawable.icon);
		alert.setMessage(Me.getMessage("demo.start.activation", R.string.demo_start_activation));

		alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				finish();
			}
		});
		alert.show();
	}

	/* Asks for confirmation before leaving the application from the top level list */
	@Override
	public void onBackPressed() {
		if (isTopLevel) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Me.getMessage("exit.application", R.string.exit_application));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(Me.getMessage("msg.want.exit", R.string.msg_want_exit));

			alert.setPositiveButton(Me.getMessage("yes", R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					finish();
				}
			});

			alert.setNegativeButton(Me.getMessage("no", R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sends the lookup request off the main thread and then puts the result row at the top of the
	 * list.
	 */
	private class backgroundUpdateListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... foo) {

			// Servers at compatibility version 2 or above are read as a stream, and older ones as
			// a whole response string; both go to ReadStream, and errors are only printed.
			if (Me.getCompatibilityVerOfServer() >= 2) {
				CrmSendData crmSendData = new CrmSendData();
				InputStream stream = crmSendData.getStreamForTheRequest(Me.getServerURL() + "/CRMRecords", lookupxml);
				try {
					new ReadStream().readInputStream(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				CrmSendData crmSendData = new CrmSendData();
				String response = crmSendData.getResponseForTheRequest(Me.getServerURL() + "/CRMRecords", lookupxml);
				try {
					new ReadStream().readInputStream(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;


		}

		@Override
		protected void onPostExecute(Void result) {
			Map<String, Object> info;

			// Removes whatever is at position 0: the hourglass row, or the stored row for this
			// request when onResume did not add one.
			records_of_module.remove(0);    //removing progress row
			info = new HashMap<String, Object>();

			SharedPreferences lookupPrefs = MeMain.me.getSharedPreferences("lookupPref", 0);
			String lookupId = lookupPrefs.getString("uid", null);
			// The count defaults to "0" when nothing was stored, which makes the row unclickable.
			String lookupCount = lookupPrefs.getString("count", "0");

			//lookup adding
			info.put(sortfields.get(1).toString(), Me.getMessage("look.up", R.string.lookup) + ": ");
			info.put(sortfields.get(2).toString(), lookupstring);
			// Needs at least five display columns, "icon" included, for the match count caption.
			info.put(sortfields.get(4).toString(), Me.getMessage("lookup.found", R.string.lookup_found) + " "	+ lookupCount + " " + Me.getMessage("lookup.matches", R.string.lookup_matches));
			info.put("uid", lookupId);
			info.put("listType", "lookuplist");
			info.put("lookupstring", lookupstring);
			info.put("icon", android.R.drawable.ic_menu_view);
			info.put("lookupCount", lookupCount);

			records_of_module.add(0, info);
			((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();

		}

	}

	/**
	 * Runs only its main-thread part once the timer sees a finished download.
	 */
	private class backgroundUpdateListViewForDownload extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... foo) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Reloads the module's rows without an offset, replacing the visible list;
			// cacheListData is not changed.
			records_of_module.clear();
			List<Map<String, ?>> records = dbutils.getModuleList(moduleId, true, topLevelFilter, "");
			records_of_module.addAll(records);
			try {
				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clears "downloadStatus" and the other lookup values so the next lookup or download
			// starts fresh.
			SharedPreferences lookupPref = MeMain.me.getSharedPreferences("lookupPref", 0);
			SharedPreferences.Editor prefsEditor = lookupPref.edit();
			prefsEditor.clear();
			prefsEditor.commit();
		}

	}
}
