/*
 * Shows the records of one module as a list pane in a tablet screen, and opens the chosen record
 * in the sibling pane R.id.tabRecordDetails. onResume sets up the shared action bar buttons, loads
 * the custom-action filters and calls reload. reload fills cacheListData from the app-level record
 * store or the database, shows it 50 rows at a time through LazyLoadAdapter, and loads the
 * module's onDelete and onEdit scripts into hidden web views. Typed search, the advanced search
 * popup, the lookup popup, the sort popup and the filter spinner all change the query state
 * (search condition, joined tables, topLevelFilter). They then set the module's "updatelist"
 * preference flag before calling reload, because reload does nothing unless that flag is set or
 * the module id changes. Row removal does its database and queue work on a background thread while
 * the shown list is updated at once.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.MeEndlessAdapter;
import com.me.main.CommonInstance;
import com.me.main.InitDownloadService;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.tablet.popup.ActionItem;
import com.me.ui.tablet.popup.QuickAction;
import com.me.utils.DBUtils;
import com.me.utils.JavaScriptAPI;
import com.me.utils.MeHTMLInterface;
import com.me.utils.MeRecordutils;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.STokenizer;
import com.me.utils.XMLUtils;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabRecordList extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Row layout passed to MeSimpleAdapter; reload sets it from getDisplayLayoutResource before
	 * any adapter is built, so it must be ready before LazyLoadAdapter is constructed.
	 */
	int display_layout_res = 0;
	boolean isSearching = false;
	/**
	 * Guard flag. It is raised while this class changes the search box itself, so the TextWatcher
	 * does not schedule a search, and raised inside triggerSearch so a nested reload cannot start
	 * another search.
	 */
	boolean dontSearchNow = false;
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	MeRecordutils	meRecordUtils = new MeRecordutils();
	EditText searchText;
	ListView listView;
	/**
	 * The list the adapter actually shows. It is mostly changed in place (clear, addAll, add at 0,
	 * remove) and then the adapter is notified, because LazyLoadAdapter binds to this field's
	 * current list object.
	 */
	List<Map<String, ?>> records_of_module;
	List<Map<String, ?>> searchListData;
	/**
	 * Full result of the last reload query. The first 50 entries are copied into
	 * records_of_module, and appendCachedData slices later pages out of it.
	 */
	List<Map<String, ?>> cacheListData;
	String[] dispCols;
	/**
	 * Module currently listed. reload compares its argument against this value to decide whether
	 * it needs to rebuild anything.
	 */
	String moduleid = "";
	String lookupstring = "";
	String lookupxml = "";
	String rowdetails = "";
	/**
	 * Position of the row last clicked or long-pressed. The context menu handlers and removeRecord
	 * use it as an index into records_of_module.
	 */
	int rowid = 0;
	/**
	 * Kind of the long-pressed row: 1 for a lookup row, 2 for a download row, 0 for anything else.
	 * onCreateContextMenu hides menu items based on it.
	 */
	int rowtype = 0;
	Activity activityMain;
	/**
	 * Offset of the next page to show. It resets to 0 on each reload and sort, and grows by 50 in
	 * appendCachedData.
	 */
	int startIndex = 0;
	/**
	 * Return channel for script calls. The JavaScript bridges write these on their own thread and
	 * invokeEditJSON polls them, so they are volatile to make the writes visible to the polling
	 * thread.
	 */
	volatile String retval  = "";
	volatile boolean retflag = false;
	String moduleScript = "";
	/**
	 * WHERE text built by the advanced search popup. It is only used while searchtables is
	 * non-empty.
	 */
	String searchcondition = "";
	/**
	 * FROM text for the advanced search: "medata_<module>" plus any LEFT JOINs. When it is empty,
	 * reload uses the plain listing path instead of the search path.
	 */
	String searchtables = "";
	String uid;
	QuickAction quickAction;
	String onEditScript="";
	LinearLayout editSegment;
	Button btnclearSearch;
	/**
	 * SQL condition from the selected custom-action filter. Every list query ANDs it in, and an
	 * empty value means no filter.
	 */
	String topLevelFilter = "";
	JavaScriptAPI javaScriptAPI;
	ArrayList<String> headingfields;
	ArrayList<String> sortfields;
	Spinner spinnerCA;
	/**
	 * Static so the static setNetworkIndicator can use it. onCreate overwrites it, so it always
	 * holds the activity of the most recently created instance.
	 */
	static Context context;
	/**
	 * Custom actions keyed 1..n. Spinner position p maps to key p, because position 0 is the "all
	 * records" entry that configureCustomeActions adds first.
	 */
	HashMap<Integer, HashMap<String,String>> customeActionsHash;
	ArrayList<ArrayList<String>> sortKeysAndLabels;
	boolean isSearchContains = false;
	private static NotificationManager nm;
	private WebView webViewDelete;
	private WebView webViewEdit;
	WebView webViewHtml;
	private WebView webViewTopLevel;
	Thread listLodingThread;
	HashMap<String, Object> moduleDetails;
	SimpleAdapter 	adapter;
	/**
	 * Module descriptions keyed by module id, shared through MobileEdgeApp; reload fills it from
	 * the database if the app holds none.
	 */
	HashMap<String, HashMap<String, Object>>persistantStore;
	boolean isLookupNeed;
	boolean isWithHTMLview = false;


	public TabRecordList()
	{

	}

	/**
	 * Stores the module id before onResume runs. The first reload then sees the same id, so it
	 * only builds the list when the module's "updatelist" flag is true.
	 */
	public TabRecordList(String mid)
	{
		moduleid = mid;
	}

	/**
	 * Same as the one-argument form, but can also ask reload to show the module's HTML record list
	 * instead of the native list.
	 */
	public TabRecordList(String mid, boolean _isWithHTMLview)
	{
		moduleid = mid;
		isWithHTMLview = _isWithHTMLview;
	}

	/**
	 * Keeps the activity in the static context field, which the dialogs, HTML path building and
	 * the notification helper read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}


	/**
	 * Re-applies the list-screen layout of the shared action bar each time the fragment becomes
	 * visible, then loads the list. Other screens change the same segments, which is why this runs
	 * on every resume and not just once.
	 */
	@Override
	public void onResume() {
		super.onResume();

		activityMain = getActivity();
		((LinearLayout)activityMain.findViewById(R.id.call_layout)).setVisibility(View.GONE);
		((LinearLayout)activityMain.findViewById(R.id.layout_group)).setVisibility(View.VISIBLE);
		((TextView)activityMain.findViewById(R.id.actionbarTitle)).setVisibility(View.VISIBLE);
		((LinearLayout)activityMain.findViewById(R.id.segment_search)).setVisibility(View.VISIBLE);
		ImageButton imgbtnSerch = (ImageButton)activityMain.findViewById(R.id.action_btn_search);
		imgbtnSerch.setVisibility(View.VISIBLE);
		imgbtnSerch.setOnClickListener(this);
		((LinearLayout)activityMain.findViewById(R.id.segment_sort)).setVisibility(View.VISIBLE);
		((LinearLayout)activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
		((LinearLayout)activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.GONE);
		((LinearLayout)activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
		editSegment = (LinearLayout)activityMain.findViewById(R.id.segment_edit);
		editSegment.setVisibility(View.GONE);
		((LinearLayout)activityMain.findViewById(R.id.segment_clear)).setVisibility(View.GONE);
		ImageButton imgbtn = (ImageButton)activityMain.findViewById(R.id.action_btn_new);
		imgbtn.setVisibility(View.VISIBLE);
		imgbtn.setOnClickListener(this);

		ImageButton imgbtnLkUp = (ImageButton)activityMain.findViewById(R.id.action_btn_lookup);
		imgbtnLkUp.setVisibility(View.VISIBLE);
		imgbtnLkUp.setOnClickListener(this);


		ImageButton imgbtnSort = (ImageButton)activityMain.findViewById(R.id.action_btn_sort);
		imgbtnSort.setVisibility(View.VISIBLE);
		imgbtnSort.setOnClickListener(this);


		// The guard is raised while the TextWatcher is attached, so wiring up the box cannot
		// schedule a search.
		dontSearchNow = true;
		searchText = (EditText)getView().findViewById(R.id.findText);
		searchText.setHint(Me.getMessage("search",R.string.search));
		searchText.addTextChangedListener(searchTextWatcher);
		btnclearSearch = (Button)getView().findViewById(R.id.findClear);
		btnclearSearch.setOnClickListener(this);

		dontSearchNow = false;


		// A system setting of exactly "Yes" switches quick search from prefix matching to
		// substring matching.
		String DeviceSearchUseContains = dbutils.getValueforSystemKey("DeviceSearchUseContains");
		if("Yes".equals(DeviceSearchUseContains))
			isSearchContains = true;

		spinnerCA = (Spinner) getView().findViewById(R.id.spinnerCA);
		spinnerCA.setOnItemSelectedListener(this);

		// Custom actions are loaded before reload, because a non-null customeActionsHash makes
		// reload bypass the app-level record cache and query the database.
		configureCustomeActions(moduleid);

		// Any failure while loading is swallowed, so the screen stays as it was.
		try{
			reload(moduleid,isWithHTMLview);
		}catch (Exception e) {
		}

	}

	/**
	 * Builds the layout and prepares four JavaScript-enabled web views. The delete and edit views
	 * get their "meandroid" bridges and scripts later in reload. The HTML view gets
	 * MeHTMLInterface here, and the top-level view gets MyJS1.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View myFragmentView = inflater.inflate(R.layout.tablet_list_records, container, false);
		WebChromeClient webChromeClient = new WebChromeClient();

		webViewDelete = (WebView) myFragmentView.findViewById(R.id.webView1);
		webViewDelete.getSettings().setJavaScriptEnabled(true);
		webViewDelete.setWebChromeClient(webChromeClient);

		webViewEdit = (WebView) myFragmentView.findViewById(R.id.webViewEdit);
		webViewEdit.getSettings().setJavaScriptEnabled(true);
		webViewEdit.setWebChromeClient(webChromeClient);

		webViewHtml = (WebView) myFragmentView.findViewById(R.id.webViewHtml);
		webViewHtml.getSettings().setJavaScriptEnabled(true);
		webViewHtml.setWebChromeClient(webChromeClient);
		webViewHtml.addJavascriptInterface(new MeHTMLInterface(getActivity(), webViewHtml),"meandroid");

		webViewTopLevel = (WebView)myFragmentView.findViewById(R.id.webViewToplevel);
		webViewTopLevel.getSettings().setJavaScriptEnabled(true);
		webViewTopLevel.addJavascriptInterface(new MyJS1(), "meandroid");

	return myFragmentView;
	}

	/**
	 * listView can only be looked up once the fragment view exists. Registering it for a context
	 * menu makes a long press call the long-click listener set in reload first (which records
	 * rowid and rowdetails) and then onCreateContextMenu.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    listView = (ListView)getView().findViewById(R.id.listrecords);
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    registerForContextMenu(listView);
	}

	/**
	 * Maps the module's description_type to a row layout: "2", "3" and "4" choose their own
	 * layouts, while "1" and any other number use tablet_list_main; for example "3" gives
	 * tablet_list_type3. Needs moduleDetails to be non-null and the value to parse as an int,
	 * otherwise it throws.
	 */
	public int getDisplayLayoutResource()
	{
		int layout_res = R.layout.tablet_list_main;
		int description_type = Integer.parseInt((String)moduleDetails.get("description_type"));
		switch (description_type)
		{
		case 1:
			layout_res = R.layout.tablet_list_main;
			break;
		case 2:
			layout_res = R.layout.tablet_list_type2;
			break;
		case 3:
			layout_res = R.layout.tablet_list_type3;
			break;
		case 4:
			layout_res = R.layout.tablet_list_type4;
			break;
		default:
			layout_res = R.layout.tablet_list_main;

		}
		return layout_res;
	}


	/**
	 * Rebuilds the list only when the module's "updatelist" flag is true or _moduleId differs from
	 * the listed module; otherwise it only logs. It either loads the module's HTML record list or
	 * queries the records, builds a new LazyLoadAdapter, and clears the flag at the end. Callers
	 * that want a refresh for the same module therefore set the flag first.
	 */
	public void reload(String _moduleId, boolean isHTMLview)
	{
		boolean isneedtoupdate = false;
		SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
		// The flag is read under the module id held before this call, not under _moduleId.
		isneedtoupdate = updatePrefs.getBoolean(moduleid, false);

		if(isneedtoupdate || !moduleid.equals(_moduleId))
		{
		Me.appLog("\n Loading list for module: "+_moduleId);
		((MobileEdgeApp) getActivity().getApplicationContext()).setModuleid(_moduleId);
		moduleid = _moduleId;
		// The description store is shared app-wide; if the app has none, it is loaded from the
		// database once and handed back to the app.
		persistantStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore==null)
		{
		Me.appLog(" 22 PERSISTANT STORE IS NULL ON RECORD LIST ...... UPDATING STORE .....");
		persistantStore = dbutils.getModuleDescriptionsForPersistantStore();
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		moduleDetails = persistantStore.get(moduleid);

		if(isHTMLview)
		{
		Me.appLog("\n Loading HTML view for module: "+_moduleId);

		String html_recordlist = (String)moduleDetails.get("html_recordlist");

		HashMap<String, String> dataHtml = dbutils.getHtmlComponenets(moduleid, html_recordlist);

		String htmlpath = (String)dataHtml.get("subfolder") +"/"+ dataHtml.get("file_name");

		webViewHtml.loadUrl("file://"+context.getFilesDir()+"/HtmlComponents/"+htmlpath);
		webViewHtml.setVisibility(View.VISIBLE);

		hideViewsForWebHTML();

		}

		else
		{
		listView.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.recordsheader).setVisibility(View.VISIBLE);
		Me.appLog("\n Loading recodr list view for module: "+_moduleId);
		startIndex = 0;
		// With no description for the module, the list shows a single "no records" message, the
		// list-level action buttons are hidden, and typed search is blocked by leaving the guard
		// raised.
		if(moduleDetails == null)
		{
			Me.appLog(" 22 MODULE DETAILS ARE NOT AVAILABLE FOR MODULE ID: "+moduleid);
			showNoRecords(true);
			clearRecordListScreen();
			dontSearchNow = true;
		}
		else
		{
			// Clearing the search box here must not count as a new search, so the guard wraps it.
			// Turning focusability off and back on drops the box's focus after the keyboard is
			// hidden.
			dontSearchNow = true;
			searchText.setText("");
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				    searchText.setFocusableInTouchMode(false);
				    searchText.setFocusable(false);
				    searchText.setFocusableInTouchMode(true);
				    searchText.setFocusable(true);
			btnclearSearch.setVisibility(View.GONE);
			dontSearchNow = false;

			// The lookup button is shown only for modules that need lookups; onClick also checks
			// isLookupNeed.
			isLookupNeed = dbutils.isLookupNeed(moduleid);
			String isReadOnly = (String)moduleDetails.get("readonly");

			if(isLookupNeed)
				((LinearLayout)activityMain.findViewById(R.id.segment_lookup)).setVisibility(View.VISIBLE);
			else
				((LinearLayout)activityMain.findViewById(R.id.segment_lookup)).setVisibility(View.GONE);

			if("0".equals(isReadOnly))
				((LinearLayout)activityMain.findViewById(R.id.segment_new)).setVisibility(View.VISIBLE);
			else
				((LinearLayout)activityMain.findViewById(R.id.segment_new)).setVisibility(View.VISIBLE);


			((LinearLayout)activityMain.findViewById(R.id.segment_search)).setVisibility(View.VISIBLE);
			((LinearLayout)activityMain.findViewById(R.id.segment_sort)).setVisibility(View.VISIBLE);


					// Index 0 holds the labels and index 1 the matching sort tags; the sort popup
					// in onClick reads them in that order.
					sortKeysAndLabels = dbutils.getSortkeysAndlabels(moduleDetails);
					
					
					// The same list objects are cleared and refilled rather than replaced. The
					// lookup and download rows read sortfields.get(1) later, and the context menu
					// reads sortfields.get(2).
					if(sortfields==null)
					{
						sortfields = new ArrayList<String>();
					}
					sortfields.clear();
					sortfields.addAll(meRecordUtils.getSortfieldsOfModule(moduleDetails));
					if(headingfields==null){
						headingfields = new ArrayList<String>(); 
					}
					headingfields.clear();
					headingfields.addAll(meRecordUtils.getHeadingfieldsOfModule(moduleDetails));
	
					display_layout_res = getDisplayLayoutResource();
					Me.appLog("topLevelFilter: "+topLevelFilter);
					cacheListData = new LinkedList<Map<String, ?>>();
					records_of_module = new LinkedList<Map<String, ?>>();
					// Without an advanced search, the app-level record cache is reused unless it
					// is missing, a refresh was requested, or custom actions exist (a filter may
					// apply). A fresh query refills that cache. With an advanced search, the saved
					// condition is ANDed with the filter; for example "a='x'" and "b=1" give
					// "(a='x') AND b=1".
					if(searchtables.equals(""))
					{
						
						List<Map<String, ?>> cachedRecords = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleRecordStore(moduleid);
						if(cachedRecords==null|| isneedtoupdate || customeActionsHash !=null)
						{
							cacheListData = dbutils.getModuleList(moduleid, startIndex, true, topLevelFilter ,"");
							((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, cacheListData);
						}
						else
						{
							cacheListData.clear();
							cacheListData.addAll(cachedRecords);
						}
					
					}
					else
					{
						String cstr = searchcondition;
						if(topLevelFilter.length()>0)
							cstr = "("+searchcondition+") AND "+topLevelFilter;
						cacheListData = dbutils.getModuleList(moduleid, startIndex, true, cstr ,searchtables);
					}
					
	
					// show the first page of 50 records
					if(cacheListData.size()>50)
						records_of_module.addAll(cacheListData.subList(0, 50));
					else
						records_of_module.addAll(cacheListData);

						// Putting "icon" first makes dispCols line up with the adapter's view ids:
						// dispCols[0] goes to R.id.icon, and the next entries go to caption1 to
						// caption6. It also shifts the module's own sort fields to index 1 onward.
						sortfields.add(0,"icon");
						dispCols = new String[sortfields.size()];
						sortfields.toArray(dispCols);
						int _listSize = cacheListData.size();
						if(_listSize>0) 
						{
	
						// hasMore is true only when the first query returned exactly 50 rows.
						// LazyLoadAdapter still works out on its own whether more pages exist.
						boolean hasMore = false;
						if(_listSize == 50)
							hasMore = true;
						listView.setAdapter(new LazyLoadAdapter(records_of_module,hasMore));
						listView.setFocusableInTouchMode(true);
						listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						listView.setOnItemClickListener(this);
						// Records which row was long-pressed and builds its menu title from the
						// heading fields; for example, values X and Y give "X Y ". Returning false
						// lets the press fall through to the context menu registered in
						// onActivityCreated.
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {

										rowid = position;
										HashMap<String, Object> listMap = (HashMap<String, Object>)listView.getItemAtPosition(position);
										if(listMap!=null)
										{
											String type = listMap.get("listType").toString();
											if("lookuplist".equals(type))
												rowtype = 1;
											else if("download".equals(type))
												rowtype = 2;
											else
												rowtype= 0;
										}
										String title ="";
										if(listMap!=null&&headingfields!=null)
										{
											for(int i=0;i<headingfields.size();i++)
											{
												Object fldObject =  listMap.get(headingfields.get(i));
												if(fldObject!=null)
												{
													title = title + (String)fldObject+" ";
												}
											}
										}
										rowdetails = title;
										return false;
							}

						});
	
						clearDetailsScreen();
						}
						else
						{
							showNoRecords(false);
						}
	
						// Clearing the flag means the next reload for this module does nothing
						// until a search, filter, lookup or server update sets it again.
						changeRefreshStatusOfModule(moduleid, false);
	
						// The delete and edit scripts are loaded with the JSLibrary folder as base
						// URL, so relative script references inside them resolve against app
						// storage. removeRecordConfirm, removeRecord and the edit paths later look
						// in moduleScript and onEditScript for specific function names before
						// calling them.
						try
						{
							if(javaScriptAPI == null)
								javaScriptAPI = new JavaScriptAPI();
	
							webViewDelete.addJavascriptInterface(javaScriptAPI.new MeJavaScriptInterface(), "meandroid");
							moduleScript = dbutils.getJavascript(moduleid, "onDelete");
							if(!moduleScript.equals(""))
								webViewDelete.loadDataWithBaseURL("file://" + activityMain.getFilesDir().getAbsolutePath() + "/JSLibrary/", moduleScript, "text/html", "UTF-8", null);
	
	
							webViewEdit.addJavascriptInterface(new MyJS(), "meandroid");
							onEditScript = dbutils.getJavascript(moduleid, "onEdit");
							if(!onEditScript.equals(""))
								webViewEdit.loadDataWithBaseURL("file://" + activityMain.getFilesDir().getAbsolutePath() + "/JSLibrary/", onEditScript, "text/html", "UTF-8", null);
	
						}catch (Exception e) {
						Log.v("JAC LOG",e.toString());
						}

						}
		}
		}
		else
		{
			Me.appLog("\n Reloading list with NO CHANGES for module: "+_moduleId);
		}
	}
	
	/**
	 * Runs on the main thread from searchHandler, one second after the last keystroke. Non-empty
	 * text queries every quick-search field of the module with LIKE; empty text leaves search mode
	 * and reloads the full list. The guard is raised for the whole run so the nested reload and
	 * text changes cannot start another search.
	 */
	private void triggerSearch()
	{
		if(!dontSearchNow)
		{
			dontSearchNow = true;
			btnclearSearch.setVisibility(View.VISIBLE);
			isSearching = true;
			String prefix = searchText.getText().toString();
			// An empty box ends search mode. The branch below then sets the refresh flag and
			// reloads the normal list.
			if(prefix==null||prefix.length()==0)
			{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				startIndex = 0;
				isSearching = false;
				searchListData = null;
				btnclearSearch.setVisibility(View.GONE);
			}
			if(isSearching)
			{
				String _searchCondition = "";
				String _searchtables="";
				// quotes are doubled so the text stays inside the SQL literal
				String safePrefix = prefix.replace("'", "''");
				// For example, "ab" becomes 'ab%', or '%ab%' in contains mode, and "it's" becomes
				// 'it''s%'.
				String strC = "'"+safePrefix+"%'";
				if(isSearchContains)
					strC = "'%"+safePrefix+"%'";
				ArrayList<String> SearchFields = meRecordUtils.getQuickSearchfieldsOfModule(moduleDetails);

				for(int s=0;s<SearchFields.size();s++)
				{
					String strF = SearchFields.get(s);
						// Blank fields and fields containing "^" are skipped and never take part
						// in the search.
						if(strF!=null&&strF.length()>0&&!strF.contains("^"))
						{
		               		// A parent-reference field yields a comma-separated list of qualified
		               		// heading columns. Each of them gets its own OR ... LIKE term.
		               		String tag = getSearchTag(strF);
							if(tag.contains(","))
							{
								String[] tags = tag.split((Pattern.quote(",")));
								for(int t=0;t<tags.length;t++)
								{
									_searchCondition += " OR "+tags[t]+" LIKE "+strC;
								}
							}
							else
							{
								_searchCondition = _searchCondition+" OR "+tag+" LIKE "+strC;
							}
							// A dotted tag names a column of another table, so that table is
							// joined on the field's value matching its uid. For example, field
							// "account" with tag "medata_7.name" gives "medata_<module> LEFT JOIN
							// medata_7 on medata_<module>.account = medata_7.uid".
							if(tag.contains("."))
							{
								String pid = tag.substring(0,tag.indexOf("."));
								if(_searchtables.length()==0)
								{
									_searchtables+="medata_"+moduleid;
								}
								_searchtables += " LEFT JOIN "+pid+" on "+"medata_"+moduleid+"."+strF+" = "+pid+".uid";
							}
						}
				}
				// This drops the leading " OR" (three characters) and keeps the space after it. With
				// no qualifying search field the string stays empty and every record matches.
				if(_searchCondition.length()>0)
					_searchCondition = _searchCondition.substring(3, _searchCondition.length());
				String condtn = _searchCondition;
				if(_searchCondition.length()==0)
					condtn = topLevelFilter;
				else if(topLevelFilter.length()>0)
					condtn = "("+_searchCondition+") AND "+topLevelFilter;
				// The search query starts at 0 with paging switched off. The results replace the
				// shown list in place, and while searching LazyLoadAdapter stops loading further
				// pages.
				searchListData = dbutils.getModuleList(moduleid, 0, false, condtn ,_searchtables);
				records_of_module.clear();
				records_of_module.addAll(searchListData);
			}
			else if(!isSearching)
			{
				searchListData = null;
				SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
				SharedPreferences.Editor prefsEditor = updatePrefs.edit();
				prefsEditor.putBoolean(moduleid, true);
				prefsEditor.commit();

				reload(moduleid,isWithHTMLview);
			}
			else
			{
				List<Map<String, ?>> sortedList = meRecordUtils.getSortedList(moduleid, prefix, searchListData, dispCols, isLookupNeed, isSearchContains);
				records_of_module.clear();
				records_of_module.addAll(sortedList);
			}
				// The adapter is notified only while searching; the reload path has already
				// installed a new adapter.
				try {
					if(isSearching)
					((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();

				} catch (Exception e)
				{
				}
			dontSearchNow = false;

		}
	}

	/**
	 * Turns a field's xml tag into the column or columns a quick search should test. Plain fields
	 * return the tag unchanged. A field of type 4 reads the parent module id from field_length and
	 * returns that module's heading columns; for example, parent "7" with heading fields name and
	 * city gives "medata_7.name,medata_7.city". A parse failure or an empty heading list is caught
	 * and yields "".
	 */
	private String getSearchTag(String xmltag)
	{
		String searchTag = "";
		   // Form field definitions are cached app-wide under "<module>-<xmltag>"; they are loaded
		   // from the database the first time they are needed.
		   HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
			if(formFieldStore==null)
			{
				((MobileEdgeApp)MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(dbutils.dataForFormFieldsStore(true));
				formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
			}
			Hashtable<String, String> formFields = formFieldStore.get(moduleid+"-"+xmltag);
			String fieldType = formFields.get("field_type").toString();
			try {
				// field type 4 refers to a parent module; search its heading fields
				if (Integer.parseInt(fieldType) == 4)
				{
					String field_length = formFields.get("field_length").toString();
					HashMap<String, Object> moduleDetailsParent = persistantStore.get(field_length);
					ArrayList<String> headFields =meRecordUtils.getHeadingfieldsOfModule(moduleDetailsParent);
					for(int i =0;i<headFields.size();i++)
					{
						searchTag = searchTag + "medata_"+field_length+"."+headFields.get(i)+",";
					}
					searchTag = searchTag.substring(0,searchTag.length()-1);
					return searchTag;
				} 
				else
				{
					searchTag = xmltag;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return searchTag;
	}

	/**
	 * Debounces typing: each change drops any pending search message and schedules a new one, so a
	 * search runs only after one second with no further change. beforeTextChanged also unchecks
	 * the selected row so a stale highlight does not survive the new result.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
				if(!dontSearchNow)
				{
					searchHandler.removeMessages(TRIGGER_SERACH);
					searchHandler.sendEmptyMessageDelayed(TRIGGER_SERACH,
							SEARCH_TRIGGER_DELAY_IN_MS);
				}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			if(!dontSearchNow)
			{
				listView.setItemChecked(listView.getCheckedItemPosition(),false);
			}
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * Message code and delay used by the debounce; the handler ignores any other message code.
	 */
	private final int TRIGGER_SERACH = 1;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

	// Perform the tasks for searching.
	private Handler searchHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == TRIGGER_SERACH) {
				triggerSearch();
			}
		}
	};

	/**
	 * Replaces the list adapter with three rows: a blank, a "no <module>" label, and a blank. When
	 * the module has a description, tapping any row opens the lookup popup, or the activation
	 * prompt in demo mode. The lookup hint is added to the label only when the module needs
	 * lookups.
	 */
	private void showNoRecords(boolean isModuleDescrptionIsNull)
	{

		String mname = dbutils.getModuleName(moduleid);
		String strLabel = Me.getMessage("no",R.string.no) + " " + mname;
		if(isLookupNeed&&!isModuleDescrptionIsNull)
			strLabel +="\n"+Me.getMessage("click.to.lookup",R.string.lookup_on_server);
		ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),R.layout.list_simple, new String[]{"",strLabel,""}); 
		listView.setAdapter(arryAdapter);
		if(!isModuleDescrptionIsNull)
		{
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		       	if(!Me.isDemo())
					showLookupActionWindow(view);
		       	else
				{
					demoModePromptForActivation();
				}
		    }
		});
		}
	clearDetailsScreen();
	}

	/**
	 * In demo mode each tap is counted, and a tap that triggers the demo prompt goes no further.
	 * Temporary rows (istemporary "1") are resolved to their real uid through auto_number. Module
	 * rows open in the details pane, lookup rows with a non-zero count open their results, and
	 * "noresults" rows open the lookup popup.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(Me.isDemo())
		{
			MobileEdgeApp app = (MobileEdgeApp)getActivity().getApplicationContext();
			boolean isPrompted = app.updateDemoClickCount();

			if(isPrompted)
				return;

		}

		rowid = position;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> hash = (HashMap<String, Object>)records_of_module.get(position);
		String _uid = (String)hash.get("uid");
		String listType = (String)hash.get("listType");
		String status = (String)hash.get("istemporary");
		String auto_number = (String)hash.get("auto_number");
		uid = _uid;
		if("1".equals(status))
		{
			uid = dbutils.getMeRecordUIDFromAutoId(moduleid, auto_number);
		}
		// If the details pane already holds a TabRecordDetails, it is reloaded in place. A missing
		// or different fragment makes the cast or call throw, and the catch then puts a new
		// TabRecordDetails into the pane.
		if(listType.equals("modulelist"))
		{
			try {
				TabRecordDetails viewer = (TabRecordDetails) getActivity()
						.getSupportFragmentManager().findFragmentById(
								R.id.tabRecordDetails);
				String title = "";

				for(int i=0;i<headingfields.size();i++)
				{
					Object fldObject =  hash.get(headingfields.get(i));
					if(fldObject!=null)
					{
						title = title +  (String)fldObject+" ";
					}
				}
				viewer.reload(moduleid,uid, title,false,rowid);

			} catch (Exception e) {
				e.printStackTrace();
				final FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				Fragment newFragment = new TabRecordDetails(moduleid,uid,false,rowid);
				ft.replace(R.id.tabRecordDetails, newFragment,
						"detailFragment");
				ft.commit();
			}
		}else if(listType.equals("lookuplist"))
		{
			if(hash.get("uid")!=null&&!((String)hash.get("lookupCount")).equals("0"))
			{
					final FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Rows with a count come from DBUtils.getLookupDetails, which puts the caption
					// under the module's first sort field.
					String lkString = (String)hash.get(dbutils.getEntitySortFieldsWithNONE(moduleid).get(0));
					// Only the text after the first colon is passed on; for example "Lookup: abc"
					// gives " abc", with its leading space.
					if(lkString.contains(":"))
						lkString = lkString.substring(lkString.indexOf(":")+1,lkString.length());
					Fragment newFragment = new TabLookupList(moduleid,uid, lkString);
					ft.replace(R.id.tabRecordDetails, newFragment);
					ft.addToBackStack("lookup");
					ft.commit();
			}
		}
		else if(listType.equals("noresults"))
		{
				showLookupActionWindow(view);
		}
	}


	/**
	 * Handles the action bar buttons and the clear button. The checked row is always cleared
	 * first, so no stale selection survives the popup or new screen.
	 */
	public void onClick(View v) {

		if(Me.isDemo())
		{
			MobileEdgeApp app = (MobileEdgeApp)getActivity().getApplicationContext();
			boolean isPrompted = app.updateDemoClickCount();

			if(isPrompted)
				return;
		}

		listView.setItemChecked(listView.getCheckedItemPosition(),false);
		int _btnId = v.getId();
		// New record screen, started with request code 1002; onActivityResult does nothing for
		// this code.
		if(_btnId==R.id.action_btn_new)
		{
				Intent intent = new Intent(getActivity(),TabRecordNew.class);
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("menuname", moduleDetails.get("menuname").toString());
				intent.putExtra("moduletype", moduleDetails.get("module_type").toString());
				intent.putExtra("base64String", "");
				startActivityForResult(intent,1002);
		}
		else if (_btnId == R.id.action_btn_lookup)
		{
			if(isLookupNeed)
			{
			   	 	if(!Me.isDemo())
			   	 		showLookupActionWindow(v);
	               	else
	               	{
						demoModePromptForActivation();
					}
			}
		}
		else if(_btnId == R.id.action_btn_sort)
		{
			// Builds a popup of sort fields: picking a field only remembers its tag, while action
			// 3100 or 3101 applies ascending or descending order. sortTerm lives in the listener,
			// so it is null until a field is picked, and sortListView ignores a null tag.
			ArrayList<String> sortfields = sortKeysAndLabels.get(0);
			ArrayList<String> sortfieldsTag = sortKeysAndLabels.get(1);

			QuickAction quickAction = new QuickAction(getActivity(),1);
			for(int i=0;i<sortfields.size();i++)
			{   String field = sortfields.get(i);
				String fieldTag = sortfieldsTag.get(i);
				ActionItem nextItem 	= new ActionItem(2,field, fieldTag,null);
				nextItem.setSticky(true);
				quickAction.addActionItem(nextItem);
			}

			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				String sortTerm = null;
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {

					if(actionId == 3100)
					{
						sortListView(sortTerm,"ASC");
					}
					else if(actionId == 3101)
					{
						sortListView(sortTerm,"DESC");
					}
					else
					{
						ActionItem actionItem = quickAction.getActionItem(pos);
						sortTerm = actionItem.getTag();
					}
				}

				@Override
				public void onItemClick(QuickAction source, int pos,
						int actionId, ArrayList vec,String lookupstring) {

				}

				@Override
				public void onItemClick(QuickAction source,
						String selectedDate) {

				}
			});
		String[] sortattrib = dbutils.getSortAttributes(moduleid);
		quickAction.setSortField(sortattrib);
		quickAction.show(v);
		}
		else if(_btnId==R.id.action_btn_search)
		{

			// Opens the advanced search popup and keeps it in the quickAction field, so
			// setSerchRefValues can later pass reference picks back into it. Action 3104 returns
			// one String[] per filled field and builds searchcondition and searchtables from them.
			ArrayList<String> SearchFields = meRecordUtils.getSearchfieldsOfModule(moduleDetails);

			quickAction = new QuickAction(getActivity(),3203, "");
			ActionItem nextItem = new ActionItem(2,"", "",null);
			nextItem.setSticky(true);

			ArrayList<HashMap<String, Object>> fieldData = dbutils.getFormFieldForSearch(moduleid, SearchFields);

    		quickAction.addActionItemForSearch(nextItem,fieldData,moduleid);

			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {

				}

				@Override
				public void onItemClick(QuickAction source, int pos, int actionId,
							 ArrayList vec,String lookupstring) {

						// Entries are joined with " AND " using the counter i. A field from
						// another module adds that table once with a LEFT JOIN that has no ON
						// clause; the link goes into the WHERE text instead. If the other module
						// holds a reference to this one, this uid equals its reference column;
						// otherwise this module's reference column equals its uid.
						if(actionId == 3104)
						{
							searchcondition = "";
							searchtables = "medata_"+moduleid;
							try {
								int i=0;
								int fieldType ;
								Iterator iterator = vec.iterator();
				                while (iterator.hasNext())
				                {
				                        // {xml tag, value, field type, module id}
				                        String[] aa =(String[])iterator.next();
				                        fieldType = Integer.parseInt(aa[2]);
				                        
				                        if(i>0)
				                        {
				                        	searchcondition +=" AND ";
				                        }
				                        if(fieldType==5)
				                        {
				                        	if(moduleid != aa[3])
				                        	{
				                        		String refFieldXml = dbutils.getRefFieldXml(aa[3], moduleid);
				                        		if(!refFieldXml.equals(""))
				    									{

				                        			
    													// searchtables starts with the base table, so a
    													// match at index 0 is that table; only a match at
    													// index 1 or later, or no match, tells a joined
    													// table apart.
    													if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
    														searchtables += " LEFT JOIN medata_"+aa[3];
                        				
    														searchcondition += "medata_"+moduleid+".uid = medata_"+aa[3]+"."+refFieldXml +" AND ";

				    									}
				    									}
				                        		else
				                        		{
				                        			String refFieldXml1 = dbutils.getRefFieldXml(moduleid, aa[3]);
				    									
				                        			if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
				                        				searchtables += " LEFT JOIN medata_"+aa[3];
				                        				searchcondition += "medata_"+moduleid+"."+refFieldXml1 +" = medata_"+aa[3]+".uid AND ";

				    									}
				                        		}
				    							searchcondition += "medata_"+aa[3]+"."+aa[0]+"='"+aa[1].replace("'", "''")+"'";
				                        	}
				                        	else
				                        		searchcondition += aa[0]+"='"+aa[1].replace("'", "''")+"'";
				                        	i++;
				                        	continue;
				                        }
				                        else if(fieldType==4)
			                        	{
				                        	if(moduleid != aa[3])
				                        	{
				                        		String refFieldXml = dbutils.getRefFieldXml(aa[3], moduleid);
				                        		if(!refFieldXml.equals(""))
				    									{

				                        			
    													if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
    														searchtables += " LEFT JOIN medata_"+aa[3];
                        				
    														searchcondition += "medata_"+moduleid+".uid = medata_"+aa[3]+"."+refFieldXml +" AND ";

				    									}
				    									}
				                        		else
				                        		{
				                        			String refFieldXml1 = dbutils.getRefFieldXml(moduleid, aa[3]);
				    									
				                        			if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
				                        				searchtables += " LEFT JOIN medata_"+aa[3];
				                        				searchcondition += "medata_"+moduleid+"."+refFieldXml1 +" = medata_"+aa[3]+".uid AND ";

				    									}
				                        		}
				    							searchcondition += "medata_"+aa[3]+"."+aa[0]+"='"+aa[1].replace("'", "''")+"'";
				                        	}
				                        	else
				                        		searchcondition += aa[0]+"='"+aa[1].replace("'", "''")+"'";
				                        	i++;
				                        	continue;
				                        }
				                        else if(fieldType==3)
				                        {
				                        	// match the whole selected day
				                        	SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
				                        	long startmillisec = format.parse(aa[1]).getTime();
				                    		// The day is the half-open range [start, start +
				                    		// 86400000) in milliseconds.
				                    		long endmillisec = startmillisec + 86400000;


				                    		if(moduleid != aa[3])
				                        	{
				                        		String refFieldXml = dbutils.getRefFieldXml(aa[3], moduleid);
				                        		if(!refFieldXml.equals(""))
				    									{

				                        			
    													if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
    														searchtables += " LEFT JOIN medata_"+aa[3];
                        				
    														searchcondition += "medata_"+moduleid+".uid = medata_"+aa[3]+"."+refFieldXml +" AND ";

				    									}
				    									}
				                        		else
				                        		{
				                        			String refFieldXml1 = dbutils.getRefFieldXml(moduleid, aa[3]);
				    									
				                        			if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
				                        				searchtables += " LEFT JOIN medata_"+aa[3];
				                        				searchcondition += "medata_"+moduleid+"."+refFieldXml1 +" = medata_"+aa[3]+".uid AND ";

				    									}
				                        		}
				    							
				    							searchcondition += "medata_"+aa[3]+"."+aa[0]+">="+ startmillisec +" AND "+"medata_"+aa[3]+"."+aa[0]+"<"+endmillisec;
				                        	}
				                        	else
				                        	{
				                        		searchcondition += aa[0]+">="+ startmillisec +" AND "+aa[0] +"<"+endmillisec ;
				                        	}
				                        	i++;
				                        	continue;
				                        }
				                        else if(fieldType==10)
				                        {
				                        	// Date-time values are parsed as "MMM dd, yyyy hh:mm
				                        	// a" and matched exactly against the stored
				                        	// millisecond value.
				                        	SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
				                        	long milliseconds = format.parse(aa[1]).getTime();

				                        	if(moduleid != aa[3])
				                        	{
				                        		String refFieldXml = dbutils.getRefFieldXml(aa[3], moduleid);
				                        		if(!refFieldXml.equals(""))
				    									{

				                        			
    													if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
    														searchtables += " LEFT JOIN medata_"+aa[3];
                        				
    														searchcondition += "medata_"+moduleid+".uid = medata_"+aa[3]+"."+refFieldXml +" AND ";

				    									}
				    									}
				                        		else
				                        		{
				                        			String refFieldXml1 = dbutils.getRefFieldXml(moduleid, aa[3]);
				    									
				                        			if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
				                        				searchtables += " LEFT JOIN medata_"+aa[3];
				                        				searchcondition += "medata_"+moduleid+"."+refFieldXml1 +" = medata_"+aa[3]+".uid AND ";

				    									}
				                        		}
				    							
				    								searchcondition += "medata_"+aa[3]+"."+aa[0]+"='"+milliseconds+"'";
				                        	}
				                        	else
				                        	{
				                        		searchcondition += aa[0]+"='"+milliseconds+"'";
				                        	}
				                        	i++;
				                        	continue;
				                        }
				                        // Text fields use LIKE, with "*" standing for "%". For
				                        // example, "ab*" gives 'ab%'. In contains mode, text
				                        // without any "*" is wrapped first, so "ab" gives '%ab%'.
				                        String tp = aa[1];
				                        String DeviceSearchUseContains = dbutils.getValueforSystemKey("DeviceSearchUseContains");
										if("Yes".equals(DeviceSearchUseContains)&&tp.indexOf("*")==-1)
											tp = "*"+tp+"*";
				                        tp = tp.replaceAll("\\*", "%");
				                        tp = tp.replace("'", "''");
				                        if(moduleid != aa[3])
				                    	{
				                    		String refFieldXml = dbutils.getRefFieldXml(aa[3], moduleid);
				                    		if(!refFieldXml.equals(""))
				    									{

				                    			
												if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
													searchtables += " LEFT JOIN medata_"+aa[3];
                    				
													searchcondition += "medata_"+moduleid+".uid = medata_"+aa[3]+"."+refFieldXml +" AND ";

				    									}
				    									}
				                    		else
				                    		{
				                    			String refFieldXml1 = dbutils.getRefFieldXml(moduleid, aa[3]);
				    									
				                    			if(searchtables.indexOf("medata_"+aa[3] )<1)
				    									{
				                    				searchtables += " LEFT JOIN medata_"+aa[3];
				                    				searchcondition += "medata_"+moduleid+"."+refFieldXml1 +" = medata_"+aa[3]+".uid AND ";

				    									}
				                    		}
				    							
				    								searchcondition += "medata_"+aa[3]+"."+aa[0]+" like '"+tp+"'";
				                    	}
				                    	else
				                    		searchcondition += aa[0]+" like '"+tp+"'";
				                        i++;
				                }
				                // Setting the flag makes reload rebuild even though the module is
				                // unchanged; with searchtables now set, it takes the search path.
				                SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
								SharedPreferences.Editor prefsEditor = updatePrefs.edit();
								prefsEditor.putBoolean(moduleid, true);
								prefsEditor.commit();

								reload(moduleid,isWithHTMLview);

							} catch (Exception e) {

							}

						}

				}

				@Override
				public void onItemClick(QuickAction source, String selectedDate) {

				}
			});

		quickAction.show(v);

		}
		else if(_btnId == R.id.findClear)
		{
			// Clears typed search and reloads with the flag set. An advanced search saved in
			// searchcondition and searchtables stays in effect.
			searchText.setText("");
			btnclearSearch.setVisibility(View.GONE);
			isSearching = false;
			searchListData = null;
			SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
			SharedPreferences.Editor prefsEditor = updatePrefs.edit();
			prefsEditor.putBoolean(moduleid, true);
			prefsEditor.commit();
			reload(moduleid,isWithHTMLview);
		}
	}



	/**
	 * Fills the filter spinner with "all records" followed by one entry per custom action. The
	 * names are read from keys 1..size, so the keys must run without gaps, and a missing display
	 * name falls back to a fixed label. With no actions, the spinner header row is hidden.
	 */
	private void configureCustomeActions(String _moduleid) {
		customeActionsHash =  dbutils.getCustomeActions(_moduleid);
		if(customeActionsHash !=null)
		{
			List<String> spinnerArray =  new ArrayList<String>();
			String strAllRecords = Me.getMessage("filter.all",R.string.filter_all);
			spinnerArray.add(strAllRecords);

				for(int c=0;c<customeActionsHash.size();c++)
				{
					String cStr = customeActionsHash.get(c+1).get("displayname");
					if(cStr!=null){
						cStr = Me.getMessage(cStr);
					}else
					{
						cStr = "Custome Action";
					}
					spinnerArray.add(cStr);
				}
			ArrayAdapter<String> adapter =
		        new ArrayAdapter<String>(activityMain ,
					android.R.layout.simple_spinner_item, spinnerArray);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCA.setAdapter(adapter);
			((LinearLayout)getView().findViewById(R.id.recordsheader1)).setVisibility(View.VISIBLE);

		}
		else
			((LinearLayout)getView().findViewById(R.id.recordsheader1)).setVisibility(View.GONE);

	}


	/**
	 * Lists this module's lookup fields from cad_lookup joined with cad_formfields; the module id
	 * is bound as a query parameter. The popup is prefilled with the current search text. On
	 * action 3102 the list is reloaded first and the request sent afterward, so the pending lookup
	 * row is added on top of the freshly loaded list.
	 */
	private void showLookupActionWindow(View v)
	{
		String query = "select a.field_id, b.field_type, b.field_label, b.field_length, b.xml_tag from cad_lookup a join cad_formfields b on a.field_id = b.field_id where a.module_id=? and a.field_id != '0'";
		ArrayList<HashMap<String, String>> lookupFields = dbutils.getValues(query, new String[]{moduleid});
		   EditText searchText = (EditText) getView().findViewById(R.id.findText);
		   String prefix = searchText.getText().toString();
		   QuickAction quickAction = new QuickAction(getActivity(),3201, "");
			   ActionItem nextItem = new ActionItem(2,"", "",null);
			   nextItem.setSticky(true);

			   quickAction.addActionItemForLookup(nextItem,lookupFields,prefix);

				quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {

					}

					@Override
					public void onItemClick(QuickAction source, int pos, int actionId,ArrayList vec,String lookupstring) {
							if(actionId == 3102)
							{
								changeRefreshStatusOfModule(moduleid, true);
								reload(moduleid,isWithHTMLview);
								sendLookupRequestToServer(vec, lookupstring);
							}
					}

					@Override
					public void onItemClick(QuickAction source, String selectedDate) {

					}
				});

			quickAction.show(v);

	}

	/**
	 * Drops any advanced search, so the next reload with the flag set uses the plain listing path,
	 * and rebuilds the filter spinner for the given module.
	 */
	public void setCondition(String _moduleid)
	{
		searchcondition = "";
		searchtables = "";
		configureCustomeActions(_moduleid);
	}
	/**
	 * Does nothing for an empty lookup string. Otherwise it records the request in me_lookup with
	 * status 1 and count 0, adds a pending row at the top of the list, and asks
	 * InitDownloadService to send the XML. The request uid is a new record id, then "C", then the
	 * device id, and it links the table row, the list row and the service call.
	 */
	private void sendLookupRequestToServer(ArrayList<HashMap<String,String>> vec,String lookupstring)
	{
		if(lookupstring.length()>0)
		{
		ArrayList<HashMap<String, String>> toWriteXML = new ArrayList<HashMap<String, String>>();

		String pin = Me.getUniqueDeviceID();
		String UID = Me.getUniqueRecordId()+"C"+pin;
		HashMap<String,String> HashMap1 = new HashMap<String, String>(); //uid
		HashMap1.put("xml_tag","UID");
		HashMap1.put("value",UID);
		toWriteXML.add(HashMap1);

		HashMap<String,String> HashMap2 = new HashMap<String, String>(); //pin
		HashMap2.put("xml_tag","PIN");
		HashMap2.put("value",pin);
		toWriteXML.add(HashMap2);


		HashMap<String,String> HashMap3 = new HashMap<String, String>(); //type
		HashMap3.put("xml_tag","Type");
		HashMap3.put("value",moduleid);
		toWriteXML.add(HashMap3);

		// The XML carries UID, PIN and Type first, followed by the popup's field entries in their
		// given order.
		toWriteXML.addAll(vec);

		ContentValues content = new ContentValues();
		content.put("uid",UID);
		content.put("module_id",moduleid);
		content.put("request_value",lookupstring);
		content.put("status",1);
		content.put("count",0);
		ArrayList<ContentValues> queries = new  ArrayList<ContentValues>();
		queries.add(content);
		dbutils.insert("me_lookup", queries);

				String lookupXml = new XMLUtils().writeXml("Lkup", toWriteXML);

				addLookupListAtTop(lookupstring,UID);
				//need to start a background process.send lookupXml.
				Intent intent = new Intent(context, InitDownloadService.class);
				intent.putExtra("lookupstring", lookupstring);
				intent.putExtra("xml", lookupXml);
				intent.putExtra("action", "lookup");
				intent.putExtra("uid", UID);
				context.startService(intent);

		}
	}

	 /**
	  * Saves the chosen sort field and direction to me_sortfields and to the cached module
	  * description, then queries again from the first page. Only topLevelFilter applies; typed and
	  * advanced search are not part of this query. An empty result leaves the shown list
	  * unchanged.
	  */
	 private void sortListView(String tag,String order)
	 {

		 if(tag!=null)
		 {
			listView.setItemChecked(listView.getCheckedItemPosition(),false);
				 ContentValues cv = new ContentValues();
				 cv.put("module_id", moduleid);
				 cv.put("sortfield", tag);
				 cv.put("isascending",order.equals("ASC")?"1":"0");
				 this.dbutils.update("me_sortfields", cv, "module_id", moduleid);
				 this.moduleDetails.put("sortfield", tag);
				 this.moduleDetails.put("isascending", order.equals("ASC")?"1":"0");

				startIndex = 0;
				List<Map<String, ?>> records = dbutils.getModuleList(moduleid, startIndex, true, topLevelFilter ,"");
				 int _listSize = records.size();
					if(_listSize>0)
					{
						records_of_module.clear();
						records_of_module.addAll(records);

						((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();

					}
		 }


	 }



	 /**
	  * Static, so it acts through the static nm and context fields. false cancels the ongoing
	  * notification with id 1212121; true posts it again under that id with an empty intent,
	  * marked ongoing and not clearable.
	  */
	 public static void setNetworkIndicator(boolean state)
	 {
		 if(state==false)
				nm.cancel(1212121);
			else
			{
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification n  = new Notification(android.R.drawable.stat_notify_sync, null,
						   System.currentTimeMillis());
				n.setLatestEventInfo(context, "SMR7", "Network Communication", contentIntent);
				n.flags |= Notification.FLAG_ONGOING_EVENT;
				n.flags |= Notification.FLAG_NO_CLEAR;

				nm.notify(1212121, n);
			}
	 }


	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	 }

	 /**
	  * The add item opens the new-record screen like the toolbar button. The edit item edits the
	  * last clicked record, or the first listed row if none was clicked. If the edit script
	  * defines onEditJSON, it can veto the edit. Returns true for every item.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	 switch(item.getItemId()) {
		 	case R.id.menu_add:
		 	{

				Intent intent = new Intent(getActivity(),TabRecordNew.class);
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("menuname", moduleDetails.get("menuname").toString());
				intent.putExtra("moduletype", moduleDetails.get("module_type").toString());
				intent.putExtra("base64String", "");
				startActivityForResult(intent,1002);
			 break;
	 	}

		 case R.id.menu_edit:
	 		if(uid==null)
	 			uid = (String)records_of_module.get(0).get("uid");
	 		boolean doEdit = true;
	 		String title = dbutils.getEntityHeading(moduleid, uid);
	 		if(onEditScript.indexOf("onEditJSON")>1)
	 		{
	 			doEdit = invokeEditJSON("onEditJSON()",moduleid,uid);
	 		}
	 		if(doEdit)
	 		{
	 			Intent intentEdit = new Intent(getActivity(),TabRecordEdit.class);
				intentEdit.putExtra("moduleid", moduleid);
				intentEdit.putExtra("uid", uid);
				intentEdit.putExtra("entityTitle", title);
				startActivityForResult(intentEdit,1003);
	 		}

	 			break;

	 }
	 	return true;
	 }

	 /**
	  * The menu is built only when a row was long-pressed with a non-blank heading. Lookup rows
	  * hide edit, download rows hide edit and details, a module with allowedit "0" hides edit, and
	  * module rows hide remove when the module does not allow deletes.
	  */
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	 super.onCreateContextMenu(menu, v, menuInfo);
	 if(rowdetails!=null&&rowdetails.trim().length()>0)
	 {
		 getActivity().getMenuInflater().inflate(R.menu.listview_context_menu, menu);
		 if(1==rowtype)
		 {
			 	menu.findItem(R.id.edit_item).setVisible(false);
		 }
		 else if(2==rowtype)
		 {
			 menu.findItem(R.id.edit_item).setVisible(false);
			 menu.findItem(R.id.detail_item).setVisible(false);

		 }
		 if("0".equals(moduleDetails.get("allowedit")))
		 {
			 menu.findItem(R.id.edit_item).setVisible(false);
		 }
		 if(!dbutils.isDeleteModule(moduleid) && rowtype == 0)
		 {
		 	menu.findItem(R.id.remove_item).setVisible(false);
		 }
		 menu.setHeaderTitle(rowdetails);

	 }
	 }


	   /**
	    * Runs the delete script's fieldsOnDelete and onDeleteJSON hooks if the script text names
	    * them. Either hook can stop the delete, and the dialog appears only while the result is
	    * still "true". The dialog buttons depend on the module's isremovable and removeFromDevice
	    * flags, and each button calls removeRecord with fromCRM "1" or "0".
	    */
	   public void removeRecordConfirm(final String moduleid,final String uid,final int rowid) {
	  	 			String returnresult = "true";
	  	 			// indexOf(...)>1 counts the function name as present only when it appears past
	  	 			// the script's first two characters.
	  	 			if(moduleScript.indexOf("fieldsOnDelete")>1)
	  	 			 {
	  	 				if(javaScriptAPI == null)
	  	 				{
	  	 					javaScriptAPI = new JavaScriptAPI();
	  	 				}
	  	 				javaScriptAPI.setContext(context);
	  	 				javaScriptAPI.setWebView(webViewDelete);
	  	 				returnresult = javaScriptAPI.invokeFieldsOnDelete(moduleid, uid);
	  	 			 }

	  	 			if(moduleScript.indexOf("onDeleteJSON")>1)
		 			 {
			 				if(javaScriptAPI == null)
			 				{
			 					javaScriptAPI = new JavaScriptAPI();
			 				}
			 				javaScriptAPI.setContext(context);
			 				javaScriptAPI.setWebView(webViewDelete);
			 				boolean returnvalue = javaScriptAPI.invokeOnDeleteJSON("onDeleteJSON()", moduleid, uid);
	  	 					if(!returnvalue)
	  	 						returnresult = "false";

		 			 }
	  	 			if(returnresult.equals("true"))
	  	 			{
	  	 					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
	  	 					dlgAlert.setTitle(getString(R.string.app_name));
	  	 					String isRemoveFrmCrm = (String)moduleDetails.get("isremovable");
	  	 					String isremoveFromDevice = (String)moduleDetails.get("removeFromDevice");

							// With both flags "1" the user can choose either removal kind; with
							// removable only, just the "1" removal is offered; in all other cases
							// only the "0" removal is offered. Cancel is always offered.
							if("1".equals(isRemoveFrmCrm)&&"1".equals(isremoveFromDevice))
							{
								dlgAlert.setMessage(Me.getMessage("do.you.want.to.delete.from.crm",R.string.want_delete_crm));
								dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm",R.string.delete_from_crm),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												removeRecord(moduleid,uid,rowid,"1");
											}
										});
								dlgAlert.setPositiveButton(Me.getMessage("alert.remove",R.string.alert_remove),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												removeRecord(moduleid,uid,rowid,"0");
											}
										});
							}
							else if("1".equals(isRemoveFrmCrm)&&"0".equals(isremoveFromDevice))
							{
								dlgAlert.setMessage(Me.getMessage("alert.delete.from.crm",R.string.alert_delete_from_crm));
								dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm",R.string.delete_from_crm),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												removeRecord(moduleid,uid,rowid,"1");
											}
										});

							}
							else
							{
								dlgAlert.setMessage(Me.getMessage("cant.delete.from.crm",R.string.cant_delete_crm));
								dlgAlert.setPositiveButton(Me.getMessage("alert.remove",R.string.alert_remove),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog,int which)
											{
													removeRecord(moduleid,uid,rowid,"0");
											}
										});
							}
	  	 					dlgAlert.setNegativeButton(Me.getMessage("cancel",R.string.Cancel), null);
	  	 					dlgAlert.setCancelable(true);
	  	 					dlgAlert.create().show();
	  	 			}
	  }

	   /**
	    * Deletes the record, its children and its relations on a new thread. Outside demo mode it
	    * queues a Remove request for the server and keeps the record heading under its uid in the
	    * "deletecache" preferences; in demo mode it writes a local success alert instead. The list
	    * update below runs at once on the calling thread, without waiting for that thread.
	    */
	   public void removeRecord(final String _moduleid,final String _uid,final int rowid,final String fromCRM)
	   {
		Thread t = new Thread()
		{
			public void run() {

				String details = dbutils.getEntityHeading(_moduleid, _uid);

				if(dbutils.removeEntity(_moduleid, _uid)!=-1)
	  	 				{
	  	 					dbutils.removeChildren(_uid);
	  	 					dbutils.removeDataRelation(_uid);
	  	 					dbutils.updateDeviceUsageTable("records_deleted","1");

	  	 				}
	  	 				if(!Me.isDemo())
	  	 				{
	  	 					ContentValues cv = new  ContentValues();
	  	 					// The request id is "CRIDANDR" plus the next client request id; the
	  	 					// same id is stored in me_requestqueue and inside the XML.
	  	 					String requestId = "CRIDANDR"+Me.getClientRequestId();
	  	 					String xmldata = new XMLUtils().getRemoveRecordRequest(_moduleid, _uid, requestId, fromCRM);

	  	 					cv.put("uid", _uid);
	  	 					cv.put("requestId",requestId);
	  	 					cv.put("operation_type","Remove");
	  	 					cv.put("module_id",_moduleid);
	  	 					cv.put("xml_data",xmldata);
	  	 					ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
	  	 					vc.add(cv);
	  	 					dbutils.insert("me_requestqueue", vc);

	  	 					//Store Uid and Details in Cache
	  	 					SharedPreferences deletePrefs = MeMain.me.getSharedPreferences("deletecache", 0);
	  	 					SharedPreferences.Editor prefsEditor = deletePrefs.edit();
	  	 					prefsEditor.putString(_uid, details);
	  	 					prefsEditor.commit();
	  	 					Me.sendToServerUsingService();
	  	 				}
	  	 				else {
	  	 					ContentValues cv = new  ContentValues();
	  	 					Time now = new Time();
		  	 				now.setToNow();
	  	 					String currentTime = Long.toString(now.toMillis(false));
	  	 					String title = Me.getMessage("alert.remove",R.string.alert_remove) + " "+dbutils.getModuleMenuName(_moduleid);
	  	 					String statuss = Me.getMessage("success",R.string.Success);
							cv.put("uid", _uid);
							cv.put("alert_type",9);
							cv.put("module_id",_moduleid);
							cv.put("title",title);
							cv.put("received_date",currentTime);
							cv.put("details",details);
							cv.put("status",Me.getMessage("success",R.string.Success));
							cv.put("message", "");
							ArrayList<ContentValues> v = new ArrayList<ContentValues>();
							v.add(cv);
							new DBUtils().insert("me_alertdata", v);
							if(dbutils.isNotificationsNeeded(_moduleid, "notifremove"))
							{
								title = statuss+", "+title;
								CommonInstance.commonthreads.meNotification(title, "",title,_moduleid,_uid);
							}
	  	 				}
			}
		};
		t.start();
		// For the listed module, the row at that index of the shown list is dropped from both the
		// shown list and cacheListData. The app-level record cache is then set to null, so the next load reads
		// the database. For any other module the details pane steps back instead.
		if(moduleid.equals(_moduleid))
		{
	  	 		 try{
					cacheListData.remove(records_of_module.remove(rowid));
						}catch (Exception e) {
				e.printStackTrace();
				}
				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
				clearDetailsScreen();
				listView.setItemChecked(listView.getCheckedItemPosition(),false);
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, null);
		}
		else
		{
			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			TabRecordDetails viewer = (TabRecordDetails) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordDetails);
			viewer.moveScreenBack();
			ft.commit();
		}
		if(moduleScript.indexOf("onPostDeleteJSON")>1)
			 {
						if(javaScriptAPI == null)
		 				{
		 					javaScriptAPI = new JavaScriptAPI();
		 				}
		 				javaScriptAPI.setContext(context);
		 				javaScriptAPI.setWebView(webViewDelete);
		 				javaScriptAPI.invokePostDeleteJSON(Integer.parseInt(fromCRM));
			 }
	   }

	 /**
	  * Works on the row at rowid, set by the last long press. Details opens a fresh details
	  * fragment for module rows or the lookup results for lookup rows; edit follows the same
	  * onEditJSON check as the menu. Remove asks for confirmation on module rows, but lookup and
	  * download rows are cleared from storage and the list at once. Only remove returns true.
	  */
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	 		@SuppressWarnings("unchecked")
			HashMap<String, Object> listMap = (HashMap<String, Object>)records_of_module.get(rowid);
			String listType = (String)listMap.get("listType");

	 		switch(item.getItemId()) {
	 		case R.id.detail_item:

	 			if(listType.equals("modulelist"))
	 			{
	 				String status = (String)listMap.get("istemporary");
		 			String uid = (String)listMap.get("uid");
		 			String auto_number = (String)listMap.get("auto_number");
		 			if("1".equals(status))
		 			{
		 				uid = dbutils.getMeRecordUIDFromAutoId(moduleid, auto_number);
		 			}
	 				final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();

	 				 Fragment newFragment = new TabRecordDetails(moduleid,uid,false,rowid);
	 				 ft.replace(R.id.tabRecordDetails, newFragment,"detailFragment");
	 				 ft.commit();
	 			}
	 			else if(listType.equals("lookuplist"))
	 			{
	 				if(listMap.get("uid")!=null&&!((String)listMap.get("lookupCount")).equals("0"))
	 				{
	 						String uid = (String)listMap.get("uid");
	 						final FragmentTransaction ft = getFragmentManager().beginTransaction();
	 						// sortfields has "icon" at index 0, so index 2 is the module's second
	 						// sort field.
	 						String lkString = (String)listMap.get(sortfields.get(2));
							Fragment newFragment = new TabLookupList(moduleid,uid, lkString);
							ft.setCustomAnimations(android.R.anim.slide_out_right,android.R.anim.slide_in_left);
							ft.replace(R.id.tabRecordDetails, newFragment);
							ft.commit();
	 				}
	 			}

	 		break;
	 		case R.id.edit_item:
	 				String uid = (String)listMap.get("uid");
	 				String status = (String)listMap.get("istemporary");
		 			String autoNumber = (String)listMap.get("auto_number");
		 			if("1".equals(status))
		 			{
		 				uid = dbutils.getMeRecordUIDFromAutoId(moduleid, autoNumber);
		 			}
		 			boolean doEdit = true;
	 				if(onEditScript.indexOf("onEditJSON")>1)
	 		 		{
	 		 			doEdit = invokeEditJSON("onEditJSON()",moduleid,uid);
	 		 		}
	 				if(doEdit)
	 		 		{
	 					Intent intentEdit = new Intent(getActivity(),TabRecordEdit.class);
	 					intentEdit.putExtra("moduleid", moduleid);
	 					intentEdit.putExtra("uid", uid);
	 					intentEdit.putExtra("entityTitle", rowdetails);
	 					startActivityForResult(intentEdit,1003);

	 		 		}

	 			break;
	 		case R.id.remove_item:
	 			if(listType.equals("modulelist"))
	 			{
	 				uid = (String)listMap.get("uid");
					removeRecordConfirm(moduleid, uid, rowid);
	 			}else if(listType.equals("lookuplist")||listType.equals("download"))
	 			{
	 				//Remove lookup details from me_lookup table
	 				 uid = (String)listMap.get("uid");
	 				dbutils.clearLookupRequestStore(uid);
	 				try{
				cacheListData.remove(records_of_module.remove(rowid));
	 				}catch (Exception e) {
			e.printStackTrace();
	 				}
	 			}

	 			((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
	 			return true;
	 	}
	 	return false;
	 }

	 /**
	  * Results from the 1002 and 1003 requests lead to no action here; the switch only has a
	  * default that breaks.
	  */
	 @Override
		public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(data!=null)
			{
				switch (requestCode) {
				default:
					break;
				}
			}
		}




		public String getModuleId()
		{
			return moduleid;
		}

		/**
		 * If a record edit just finished, this only clears that flag and leaves the details pane
		 * alone. Otherwise a stored notification intent URI, if any, opens that record's details
		 * and the URI is then cleared, so it is used only once. With no stored URI, the pane gets
		 * a blank page and the detail action segments become INVISIBLE, which keeps their space in
		 * the bar.
		 */
		private void clearDetailsScreen()
		{
			if(!((MobileEdgeApp) getActivity().getApplicationContext()).isEditingRecord())
			{
				SharedPreferences notify_intent_uri = context.getSharedPreferences("notify_intent_uri", 0);
				String intent_uri = notify_intent_uri.getString("intent_uri", ""); 
				if(intent_uri!=null&&intent_uri.length()>0){
					Intent notify_intent = null;
					try {
						notify_intent = Intent.getIntent(intent_uri);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					if(notify_intent!=null)
					{
	    				String mid = notify_intent.getStringExtra("module_id");
	    				String uid = notify_intent.getStringExtra("uid");
	    				final FragmentTransaction ft = getFragmentManager().beginTransaction();
	    				Fragment newFragment = new TabRecordDetails(mid,uid,false);
	    				  ft.replace(R.id.tabRecordDetails, newFragment,"detailFragment");
	    				ft.commit();

					}
					notify_intent_uri.edit().clear().commit();
    				}
				else
				{

					Me.appLog("Clearing Details Screen...");
					try {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Fragment newFragment = new TabBlankPage();
						ft.replace(R.id.tabRecordDetails, newFragment);
						ft.commit();

					} catch (Exception e) {
					e.printStackTrace();
					}

					((LinearLayout)activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.INVISIBLE);
					((LinearLayout)activityMain.findViewById(R.id.segment_delete)).setVisibility(View.INVISIBLE);
					((LinearLayout)activityMain.findViewById(R.id.segment_edit)).setVisibility(View.INVISIBLE);
					((LinearLayout)activityMain.findViewById(R.id.segment_back)).setVisibility(View.INVISIBLE);
					((TextView)activityMain.findViewById(R.id.detailsTitle)).setText("");
					((LinearLayout)activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				((MobileEdgeApp) getActivity().getApplicationContext()).setEditingRecord(false);

			}

		}
		/**
		 * Hides the list-level action segments; reload uses it when the module has no description.
		 */
		private void clearRecordListScreen()
		{
					((LinearLayout)activityMain.findViewById(R.id.segment_new)).setVisibility(View.GONE);
					((LinearLayout)activityMain.findViewById(R.id.segment_lookup)).setVisibility(View.GONE);
					((LinearLayout)activityMain.findViewById(R.id.segment_sort)).setVisibility(View.GONE);
					((LinearLayout)activityMain.findViewById(R.id.segment_search)).setVisibility(View.GONE);

		}
		/**
		 * Finds the row with the given uid (index stays at the list size when none matches),
		 * clears the module's cached list and runs backgroundUpdateListView. That task's
		 * post-execute step sets the refresh flag and reloads from the database. An empty list
		 * skips all of this.
		 */
		public void updateListView(String uid,String request_value,String count)
		{
			try {
					int listsize = records_of_module.size();
					// index ends at listsize when the uid is not in the list
					int index = listsize;
					if(listsize>0)
					{
						for(int i=0;i<listsize;i++)
						{
							@SuppressWarnings("unchecked")
							String _uid = (String) ((HashMap<String, Object>)records_of_module.get(i)).get("uid");
							if(uid.equals(_uid))
							{
								index = i;
								break;
							}
						}
						meRecordUtils.clearCacheListForModule(moduleid);
						new backgroundUpdateListView().execute(new String[]{""+index,request_value,count,uid});

					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * With an empty list, the list is loaded again from the database and a new adapter is set
		 * on the UI thread. Otherwise a pending lookup row is inserted at index 0. Its caption
		 * goes under sortfields.get(1), the first field after "icon", so it shows in caption1 as
		 * "<lookup label>: <text>", the form onItemClick later splits at the colon.
		 */
		public void addLookupListAtTop(final String lkupString,final String lkuid)
		{
			if(records_of_module.size()<=0)
			{
				getActivity().runOnUiThread(new Runnable(){

	                public void run() {

	                	records_of_module = dbutils.getModuleList(moduleid, startIndex, true, topLevelFilter ,"");

	                	boolean hasMore = false;
	                	if(records_of_module.size()>50)
	    					hasMore = true;

	                	listView.setAdapter(new LazyLoadAdapter(records_of_module, hasMore));
	    				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
	                        }
	                    });
				listView.setFocusableInTouchMode(true);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setSelection(0);
				listView.setOnItemClickListener(this);

			}
			else
			{
				final String _lkuid = lkuid;
				final String _lkupString = lkupString;
				getActivity().runOnUiThread(new Runnable() {

	                    public void run() {

	                    	Map<String, Object> info = new HashMap<String,Object>();
	        				info.put("uid", _lkuid);
	        				info.put(sortfields.get(1).toString(),Me.getMessage("look.up",R.string.lookup)+": "+_lkupString);
	        				info.put("icon", R.drawable.hourglass);
	        				info.put("listType", "lookuplist");
	        				records_of_module.add(0,info);
	        				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
	                    }
	                });

			}
		}

		/**
		 * Any row that already has this uid is dropped first, so a download is listed once. A
		 * "download" row with the text and the search string is then put at the top. Must run on
		 * the UI thread, because it notifies the adapter directly.
		 */
		public void addDownloadListAtTop(String dwnldString,String dwuid)
		{
			int listsize = records_of_module.size();
			int index = listsize;
			if(listsize>0)
			{
				for(int i=0;i<listsize;i++)
				{
					@SuppressWarnings("unchecked")
					String _uid = (String) ((HashMap<String, Object>)records_of_module.get(i)).get("uid");
					if(dwuid.equals(_uid))
					{
						index = i;
						break;
					}
				}
			}
			if(index < listsize)
				records_of_module.remove(index);
			Map<String, Object> info = new HashMap<String,Object>();
			info.put("uid", dwuid);
			info.put(sortfields.get(1).toString(),Me.getMessage("download.inprogress",R.string.Downloading)+" "+dwnldString);
			info.put("icon", R.drawable.hourglass);
			info.put("lookupstring", dwnldString);
			info.put("listType", "download");
			records_of_module.add(0,info);
			((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();
			listView.setItemChecked(listView.getCheckedItemPosition(),false);
		}

		/**
		 * The task does no background work; its post-execute step on the UI thread sets the
		 * refresh flag and reloads the native list.
		 */
		public void refreshListAfterDownload()
		{
			Me.appLog("Refreshing Record List After Server Response....");
			new backgroundUpdateListView().execute();
		}

		private void demoModePromptForActivation()
		{
			String activate_msg = Me.getMessage("demo.warn",R.string.demo_warn);
			AlertDialog.Builder alert  = new AlertDialog.Builder(context);
			alert.setTitle(getString(R.string.app_name));
			alert.setIcon(R.drawable.icon);
			alert.setMessage(activate_msg);
			alert.setPositiveButton(Me.getMessage("ok",R.string.OK),
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                                   dialog.cancel();
                           }
                      });
			alert.show();

		}


		/**
		 * Hides the native list, its header and the list actions while the HTML record list is
		 * shown, and clears the details pane.
		 */
		private void hideViewsForWebHTML(){

			activityMain.findViewById(R.id.segment_search).setVisibility(View.GONE);
			activityMain.findViewById(R.id.segment_new).setVisibility(View.GONE);
			activityMain.findViewById(R.id.segment_lookup).setVisibility(View.GONE);
			activityMain.findViewById(R.id.segment_sort).setVisibility(View.GONE);
			activityMain.findViewById(R.id.actionbarTitle).setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			getView().findViewById(R.id.recordsheader).setVisibility(View.GONE);
			clearDetailsScreen();

		}
		/**
		 * Forwards to the popup kept by the advanced search button, so it can only be called after
		 * that popup has been opened at least once.
		 */
		public void setSerchRefValues(String refernceId,String referenceName,String fieldId)
		{
			quickAction.setSerchRefValues(refernceId,referenceName,fieldId);
		}

		/**
		 * Calls a function in the edit script and waits, up to a fixed count, until the script
		 * answers through MyJS.retValue. For "select", it reads the listed fields of the record,
		 * writes them as a JSON string keyed "_<module>", and calls the named function with it,
		 * recursing on its answer if the script defines that function. For "validate", a result of
		 * "false" returns false. Any other answer or error returns true.
		 */
		private boolean invokeEditJSON(String  methodname,String moduleid,String uid)
		{
			boolean returnvalue = true;
			try {
				retflag = false;
				retval = "";
				webViewEdit.loadUrl("javascript:"+methodname+";");
				// busy-wait until the script calls retValue, or give up after a fixed count
				int i = 0;
				while (!retflag)
				{
	                    i++;
	                    if (i == 200000000)
	                            retflag = true;
				}
				String action;
				JSONArray jsonArray = new JSONArray(retval);
				JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
				action = arrayElement_0.getString("action");
				if(action.equals("select"))
				{
					String invoke = arrayElement_0.getString("invoke");
					JSONArray FieldsArray = arrayElement_0.getJSONArray("parameters") ;
					JSONObject fieldobject = FieldsArray.getJSONObject(0);
					JSONArray modulefieldsArray = fieldobject.getJSONArray("modulefields");
					JSONObject fieldobjectn = modulefieldsArray.getJSONObject(0);
					String module = fieldobjectn.getString("module");
					String fields = fieldobjectn.getString("fields");
					HashMap<String, ?> record_of_module = dbutils.getModuleDetails(moduleid,uid,false);
					STokenizer fieldvalues = new STokenizer(fields,",");
					String Jsonstring = "[{\"_"+module+"\":{";
					while(fieldvalues.hasMoreTokens())
					{

						String jfield = fieldvalues.nextToken();

						// Each field is copied from the record as a quoted string. A field the
						// record lacks throws here, and the outer catch then returns true.
						Jsonstring = Jsonstring + "\""+jfield+"\" : \""+record_of_module.get(jfield).toString()+"\",";
					}
					Jsonstring = Jsonstring+"}}]";
					if(onEditScript.indexOf(invoke)>1)
					{
						returnvalue =  invokeEditJSON(invoke +"("+Jsonstring+")",moduleid,uid);
		 			}
					return returnvalue;
				}
				else if(action.equals("validate"))
				{
					String result = arrayElement_0.getString("result");
					action = arrayElement_0.getString("action");
					if(result.equals("false"))
						return false;

				}
			} catch (Exception e) {
			Log.v("JAC LOG invokeJSON",e.toString());
			}
			return returnvalue;
			}

		/**
		 * Writes the per-module "updatelist" flag that reload checks; true asks the next reload to
		 * rebuild.
		 */
		private void changeRefreshStatusOfModule(String moduleid,boolean status)
		{
			SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
			SharedPreferences.Editor prefsEditor = activationPrefs.edit();
			prefsEditor.putBoolean(moduleid, status);
			prefsEditor.commit();
		}

	 	/**
	 	 * Bridge exposed as "meandroid" to the edit web view. retValue hands a script's answer to
	 	 * invokeEditJSON through the volatile fields. retAlertValue shows a dialog on the UI
	 	 * thread, because bridge calls do not arrive on it; a value starting with "$" is treated
	 	 * as a message key.
	 	 */
	 	public class MyJS {
	 	      @JavascriptInterface
	 	      public void retValue(String value)
	 	      {
	 	    	  retval = value;
                  retflag = true;
	 	      }
	 	      @JavascriptInterface
	 	      public void retAlertValue(final String value)
	 	      {
	 	    	getActivity().runOnUiThread(new Runnable() {
	 	    	public void run() {
	 	    	AlertDialog.Builder  dlgAlert  = new AlertDialog.Builder(getActivity());
			if(value.startsWith("$"))
	    		dlgAlert.setMessage(Me.getMessage(value.substring(1)));
			else
				dlgAlert.setMessage(value);
	    	dlgAlert.setTitle(getString(R.string.app_name));
	    	dlgAlert.setPositiveButton(Me.getMessage("ok",R.string.OK),null);
	    	dlgAlert.setCancelable(true);
	    	dlgAlert.create().show();
	 	    	}
	 	    	});
	 	      }
	 	}

	 	/**
	 	 * Bridge for the top-level web view; it only passes a return value through the same fields
	 	 * that invokeEditJSON polls.
	 	 */
	 	public class MyJS1 {
	 	      @JavascriptInterface
	 	      public void retValue(String value)
	 	      {
	 	    	  retval = value;
                  retflag = true;
	 	      }
	 	}
		/**
		 * Wraps a MeSimpleAdapter that is bound to the records_of_module field, not to the list
		 * argument, so in-place changes to that list appear after a notify. When the user reaches
		 * the end, cacheInBackground decides whether another page is due, and appendCachedData
		 * adds it.
		 */
		class LazyLoadAdapter extends MeEndlessAdapter
		{
			private RotateAnimation rotate=null;
			private boolean isMoreRecordExists = true;

			LazyLoadAdapter( List<Map<String, ?>> list , boolean isLazyLoadNeeded) {
				super(new MeSimpleAdapter(getActivity().getApplicationContext(), records_of_module, display_layout_res, dispCols,
							  new int[]{R.id.icon, R.id.caption1,R.id.caption2,R.id.caption3,R.id.caption4,R.id.caption5,R.id.caption6 }),isLazyLoadNeeded);

				rotate = new RotateAnimation(0, 360,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(600);
				rotate.setRepeatMode(Animation.RESTART);
				rotate.setRepeatCount(Animation.INFINITE);

			}

			/**
			 * The placeholder row shown while a page loads, with its throbber spinning once every
			 * 600 ms for as long as it is visible.
			 */
			protected View getPendingView(ViewGroup parent)
			{
				View row = getActivity().getLayoutInflater().inflate(R.layout.list_loadingrow, null);

				row.findViewById(android.R.id.text1);
				View child=row.findViewById(R.id.throbber);
				child.setVisibility(View.VISIBLE);
				child.startAnimation(rotate);
				return(row);
			}

			/**
			 * Fewer than 50 shown rows means there are no further pages, and once cleared the flag
			 * stays cleared for this adapter. Paging is also off while a search is shown.
			 */
			@Override
			protected boolean cacheInBackground() throws Exception {
				if(records_of_module.size() < 50)
					isMoreRecordExists = false;

				return (isMoreRecordExists && !isSearching);
			}

			/**
			 * Takes the next 50 rows from cacheListData. When the slice runs past the end, subList
			 * throws and the page is queried from the database at startIndex, then appended to the
			 * app-level store. For example, with 120 cached rows, pages start at 0 and 50, and the
			 * page at 100 comes from the database. An empty query ends paging.
			 */
			@Override
			protected void appendCachedData() {
				if(!isSearching)
				{

					MeSimpleAdapter simpleAdapter = (MeSimpleAdapter)getWrappedAdapter();
					startIndex += 50;

					try
					{
						List<Map<String, ?>> _list =
							cacheListData.subList(startIndex, startIndex+50);
						records_of_module.addAll(_list);
					}
					catch (Exception e)
					{
						List<Map<String, ?>> listUpdate = dbutils.getModuleList(moduleid, startIndex, true, topLevelFilter ,"");
						if(listUpdate!=null)
						{
							records_of_module.addAll(listUpdate);
							((MobileEdgeApp) MeMain.me.getApplicationContext()).appendMeModuleRecordStore(moduleid, listUpdate);
						}
						if(listUpdate.size() == 0 ){
							isMoreRecordExists = false;
						}
					}


					simpleAdapter.notifyDataSetChanged();
				}
			}
		}

		  /**
		   * Only onPostExecute does anything: on the UI thread it sets the refresh flag and
		   * reloads the native list, so callers get a full reload after their message queue turns
		   * over.
		   */
		  private class backgroundUpdateListView extends AsyncTask<String, Void, Void> {


			@Override
			protected void onPostExecute(Void result) {
				try
				{

					changeRefreshStatusOfModule(moduleid, true);
					reload(moduleid,false);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(String... params) {
				return null;
			}

		}
		/**
		 * Position 0 removes the filter and reloads. Any other position takes the action's script,
		 * cuts out the array passed to retValue inside onLoadFilterJSON, strips backslashes, and
		 * turns it into an SQL condition before reloading. For example, "onLoadFilterJSON(){
		 * x.retValue('[{\"f\":1}]'); }" gives [{"f":1}]. An action whose script lacks
		 * onLoadFilterJSON clears the filter but does not reload.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(customeActionsHash !=null)
			{
				if(position==0)
				{
					topLevelFilter = "";
					SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
					SharedPreferences.Editor prefsEditor = updatePrefs.edit();
					prefsEditor.putBoolean(moduleid, true);
					prefsEditor.commit();
					reload(moduleid,false);

				}
				else
				{
					String scriptTopLevelFilter = customeActionsHash.get(position).get("jsscript");
					topLevelFilter = "";
					if(scriptTopLevelFilter!=null&&scriptTopLevelFilter.length()>0&&scriptTopLevelFilter.contains("onLoadFilterJSON"))
					{
						String script = scriptTopLevelFilter.substring(scriptTopLevelFilter.indexOf("onLoadFilterJSON"), scriptTopLevelFilter.length());
						try
						{
							// The retValue call is cut up to the first ";", then narrowed from the
							// first "[" to the first "]" inclusive. A failure in this parsing
							// leaves no filter, but the list is still reloaded.
							script = script.substring(script.indexOf("retValue"),script.indexOf(";"));
							script = script.substring(script.indexOf("["),script.indexOf("]")+1);
							topLevelFilter =  meRecordUtils.getTopLevelFilterCondition(moduleid,script.trim().replaceAll("\\\\", ""));

						}
						catch (Exception e)
						{
							e.printStackTrace();
							topLevelFilter = "";
						}
						SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
						SharedPreferences.Editor prefsEditor = updatePrefs.edit();
						prefsEditor.putBoolean(moduleid, true);
						prefsEditor.commit();
						reload(moduleid,false);
					}


				}

			}

		}



		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

}
