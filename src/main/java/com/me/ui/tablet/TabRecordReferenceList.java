/*
 * Shows a half-width, searchable list of one module's records so the user can pick a value for a
 * reference field, and returns the chosen record's id and heading text to the caller as the
 * activity result. Records come from DBUtils through listRecords in pages of 50, and the
 * LazyLoadAdapter appends further pages while the user scrolls. If the field has a "3" condition
 * script, it runs in a WebView, and the script calls back through the meandroid bridge with JSON.
 * That JSON either supplies a SQL filter for listRecords or asks for parent field values. Typing
 * in the search box waits one second after the last change and then replaces the list with
 * LIKE-query results; clearing the search reloads the filtered list.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.MeEndlessAdapter;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;
import com.me.utils.JSONUtils;
import com.me.utils.MeRecordutils;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.STokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabRecordReferenceList extends Activity implements AdapterView.OnItemClickListener
{
	ListView listView;
	ArrayList<String> sortfields;
	ArrayList<String> headingfields;
	String[] dispCols;
	SimpleAdapter adapter;
	String moduleId, moduleName;
	HashMap<String, Object> moduleDetails;
	int display_layout_res = 0;
	/**
	 * When true, the returned reference id carries the module id after a pipe.
	 */
	boolean isImplicitReference = false;
	boolean isSearching = false;
	String fieldScript = "";
	EditText searchText;
	Button btnclearSearch;
	int startIndex = 0;
	/**
	 * Module descriptions keyed by module id, shared through the application object so every
	 * screen reuses one copy.
	 */
	HashMap<String, HashMap<String, Object>> persistantStore;
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();

	MeRecordutils meRecordUtils = new MeRecordutils();

	String fieldId = "";
	/**
	 * Filter set by the condition script's "getcondition" action; reload and search both reuse it.
	 */
	String fieldCondition;
	/**
	 * Field names the script asked for, returned to the caller with the selection.
	 */
	ArrayList<String> fieldConditionParents = new ArrayList<String>();

	List<Map<String, ?>> records_of_module;

	private final int TRIGGER_SERACH = 1;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

	private WebView webView;

	/**
	 * cacheListData holds the rows from the last listRecords query and is the source that lazy
	 * loading slices further pages from.
	 */
	List<Map<String, ?>> searchListData, cacheListData;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_ref_list);

		moduleId = this.getIntent().getStringExtra("moduleid");
		moduleName = dbutils.getModuleName(moduleId);

		fieldId = this.getIntent().getStringExtra("fieldid");
		String parentid = this.getIntent().getStringExtra("parentid");

		webView = (WebView) findViewById(R.id.mewebView);
		webView.getSettings().setJavaScriptEnabled(true);

        // Every console message from the condition script is also passed to the page's
        // onErrorInvoke, when it defines one, as an invalid-action error; JSONObject.quote keeps
        // the text valid inside the JSON literal.
        webView.setWebChromeClient(new WebChromeClient() {
            @Deprecated
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Me.appLog("onConsoleMessage: "+message);
                String msg = Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN);
                String jsonStr="[{\"message\":"+JSONObject.quote(msg+" - "+message)+"}]";
                webView.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke("+jsonStr+");");
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });
        webView.addJavascriptInterface(new MyJS(), "meandroid");
		// This local shadows the fieldScript field, so the field itself stays empty.
		String fieldScript = dbutils.getFieldCondition(parentid, fieldId,"3");
		if (!fieldScript.equals(""))
		{

			webView.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath() + "/JSLibrary/", fieldScript, "text/html", "UTF-8", null);

		}

		this.setTitle(Me.getMessage("select", R.string.select) + " " + moduleName);

		listView = (ListView) findViewById(R.id.listrefs);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		LinearLayout refLayout = (LinearLayout) findViewById(R.id.refview);
		// The reference panel takes half the screen width.
		refLayout.getLayoutParams().width = size.x / 2;
		refLayout.requestLayout();

		isImplicitReference = this.getIntent().getBooleanExtra("isImplicitReference", false);

		startIndex = 0;
		persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		// The store is built from the database on first use and put back into the application so
		// later screens find it.
		if (persistantStore == null)
		{
			Me.appLog("  PERSISTANT STORE IS NULL ON RECORD LIST ...... UPDATING STORE .....");
			persistantStore = dbutils.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		moduleDetails = persistantStore.get(moduleId);
		sortfields = meRecordUtils.getSortfieldsOfModule(moduleDetails);
		headingfields = meRecordUtils.getHeadingfieldsOfModule(moduleDetails);

		display_layout_res = getDisplayLayoutResource();
		// "icon" is put first so that dispCols line up with the icon view followed by the caption
		// views; dispCols[1] is then the first real sort field.
		sortfields.add(0, "icon");
		dispCols = new String[sortfields.size()];
		sortfields.toArray(dispCols);


		// When the script references conditionQueryJSON, the list waits until the page has loaded
		// and the script has answered through retValue; otherwise it lists at once with no filter.
		if (fieldScript.indexOf("conditionQueryJSON") >1)
		{
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url)
				{
					webView.loadUrl("javascript:conditionQueryJSON();");
				}
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Me.appLog("onReceivedError: "+description);
					String msg = Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN);
					String jsonStr="[{\"message\":\""+msg+" - "+description+"\"}]";
					webView.loadUrl("javascript:onErrorInvoke("+jsonStr+");");
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
		}
		else
		{
			listRecords("");
		}

	}

	/**
	 * Queries from startIndex with the given filter but shows at most the first 50 rows; the rest
	 * stay in cacheListData for appendCachedData. Search and clear listeners are attached only
	 * when rows exist, otherwise a single "No <module>" row is shown.
	 */
	public void listRecords(String fieldCondition)
	{

		cacheListData= dbutils.getModuleList(moduleId, startIndex, false,fieldCondition,"");
		records_of_module = new LinkedList<Map<String, ?>>();
		if(cacheListData.size()>50)
		{
		records_of_module.addAll(cacheListData.subList(0, 50));
		}
		else
		{
			records_of_module.addAll(cacheListData);
		}
		int _listSize = records_of_module.size();
		if (_listSize > 0)
		{
			// first row lets the user clear the reference
			Map<String, Object> info = new HashMap<String, Object>();
			// The NONE row is keyed by dispCols[1], which equals sortfields.get(1), the key
			// onItemClick tests.
			info.put(dispCols[1], "NONE");
			records_of_module.add(0, info);

			// fill in the grid_item layout
			boolean isLazyLoadNeeded = (_listSize == 50) ? true : false;
			
			listView.setAdapter(new LazyLoadAdapter(records_of_module, isLazyLoadNeeded));
			listView.setOnItemClickListener(this);
			listView.setTextFilterEnabled(true);

			searchText = (EditText) findViewById(R.id.findText);
			btnclearSearch = (Button) findViewById(R.id.findClear);
			btnclearSearch.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					searchText.setText("");
					btnclearSearch.setVisibility(View.GONE);
					isSearching = false;
					reload();
				}
			});

			searchText.addTextChangedListener(searchTextWatcher);
		}
		else
		{
			setEmptyList();
		}
	}

	/**
	 * With an empty box it ends searching, hides the keyboard, marks this module in the
	 * "updatelist" preferences and reloads. Otherwise it builds an OR of LIKE tests over the
	 * module's quick-search fields, ANDs it with fieldCondition, and puts the results in place of
	 * the shown rows.
	 */
	private void triggerSearch()
	{
		isSearching = true;
		btnclearSearch.setVisibility(View.VISIBLE);
		String prefix = searchText.getText().toString();
		if (prefix == null || prefix.length() == 0)
		{
			startIndex = 0;
			isSearching = false;
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			btnclearSearch.setVisibility(View.GONE);
		}
		if (isSearching)
		{
			String _searchCondition = "";
			String _searchtables = "";
			// Quotes are doubled for SQL, e.g. O'Neil becomes '%O''Neil%'.
			String strC = "'%" + prefix.replace("'", "''") + "%'";
			ArrayList<String> SearchFields = meRecordUtils.getQuickSearchfieldsOfModule(moduleDetails);
			for (int s = 0; s < SearchFields.size(); s++)
			{
				String strF = SearchFields.get(s);
				if (strF != null && strF.length() > 0)
				{
					// Fields containing ^ are left out of the search.
					if (!strF.contains("^"))
					{
						String tag= getSearchTag(strF);
						for (String col : tag.split(","))
							_searchCondition += "OR " + col + " LIKE " + strC;
						// A tag with a dot names a referenced module's table, so that table is
						// left-joined on this record's field = its uid, which makes its heading
						// columns searchable.
						if(tag.contains("."))
						{
							String pid=tag.substring(0,tag.indexOf("."));
							if (_searchtables.length() == 0)
								_searchtables = "medata_"+moduleId;
							_searchtables+=" LEFT JOIN "+pid+" on medata_"+moduleId+"."+strF+" = "+pid+".uid";
						}

					}
				}
			}
			if (_searchCondition.length() > 0)
				_searchCondition = _searchCondition.substring(2, _searchCondition.length());
			if (fieldCondition != null && fieldCondition.length() > 0)
			{
				if (_searchCondition.length() > 0)
				{
					_searchCondition = "(" + _searchCondition + ") and " + fieldCondition;

				}
				else
				{
					_searchCondition = fieldCondition;

				}
			}

			searchListData = dbutils.getModuleList(moduleId, 0, false, _searchCondition,_searchtables);
			records_of_module.clear();
			records_of_module.addAll(searchListData);
		}
		else if (!isSearching)
		{
			searchListData = null;
			SharedPreferences updatePrefs = MeMain.me.getSharedPreferences("updatelist", 0);
			SharedPreferences.Editor prefsEditor = updatePrefs.edit();
			prefsEditor.putBoolean(moduleId, true);
			prefsEditor.commit();
			reload();
		}
		try
		{
			// When setEmptyList has installed an ArrayAdapter the cast fails, and the catch keeps
			// that from propagating.
			if (isSearching)
			{
				((LazyLoadAdapter) listView.getAdapter()).notifyDataSetChanged();

			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * For a type 4 (reference) field, field_length holds the referenced module id, and the tag
	 * becomes that module's heading columns, e.g. "medata_7.name,medata_7.city". Any other type
	 * returns the field name itself. Parsing errors are printed and give "".
	 */
	private String getSearchTag(String xmltag)
	{
		String searchTag = "";
		HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp) MeMain.me
				.getApplicationContext()).getFormFieldStoreWithFieldTag();
		if (formFieldStore == null)
		{
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(dbutils
					.dataForFormFieldsStore(true));
			formFieldStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
		}
		Hashtable<String, String> formFields = formFieldStore.get(moduleId + "-" + xmltag);
		String fieldType = formFields.get("field_type").toString();
		try
		{
			// reference fields are searched through the heading fields of the referenced module
			if (Integer.parseInt(fieldType) == 4)
			{
				String field_length = formFields.get("field_length").toString();
				HashMap<String, Object> moduleDetailsParent = persistantStore.get(field_length);
				ArrayList<String> headFields = meRecordUtils.getHeadingfieldsOfModule(moduleDetailsParent);

				for (int i = 0; i < headFields.size(); i++)
				{
					searchTag += "medata_"+field_length+"."+headFields.get(i) + ",";
				}
				searchTag = searchTag.substring(0, searchTag.length() - 1);
				return searchTag;
			}
			else
			{
				searchTag = xmltag;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return searchTag;
	}


	/**
	 * Maps description_type 1 to 4 to its tablet row layout, and any other number to the main
	 * layout; a non-numeric value throws.
	 */
	public int getDisplayLayoutResource()
	{
		int res = 0;
		int description_type = Integer.parseInt((String) moduleDetails.get("description_type"));
		switch (description_type)
		{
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

	private void reload()
	{
		listRecords(fieldCondition);
	}

	private void setEmptyList()
	{
		ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(this, R.layout.list_simple, new String[] { Me.getMessage("no", R.string.no) + " " + moduleName });
		listView.setAdapter(arryAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent resultIntent = new Intent();
		// The NONE row returns an empty id and the name "NONE" without the field id.
		HashMap<String, Object> listMap = (HashMap) listView.getItemAtPosition(position);
		if ("NONE".equals((String) listMap.get(sortfields.get(1))))
		{
			resultIntent.putExtra("refernceId", "");
			resultIntent.putExtra("referenceName", "NONE");
			this.setResult(RESULT_OK, resultIntent);
			finish();
			return;
		}
		String refernceId;
		if (isImplicitReference)
		{
			refernceId = (String) listMap.get("uid") + "|" + moduleId;
		}
		else
		{
			refernceId = (String) listMap.get("uid");
		}

		String referenceName = "";
		for (int i = 0; i < headingfields.size(); i++)
		{
			// Heading values are joined with a trailing space each, e.g. "Acme Ltd ".
			referenceName += listMap.get(headingfields.get(i)) + " ";
		}

		resultIntent.putExtra("fieldId", fieldId);
		resultIntent.putExtra("refernceId", refernceId);
		resultIntent.putExtra("referenceName", referenceName);
		resultIntent.putExtra("fieldConditionParents", fieldConditionParents);
		this.setResult(RESULT_OK, resultIntent);
		finish();
	}

	class LazyLoadAdapter extends MeEndlessAdapter
	{

		private RotateAnimation rotate = null;
		private boolean isMoreRecordExists = true;

		LazyLoadAdapter(List<Map<String, ?>> list, boolean isLazyLoadNeeded)
		{

			// Rows bind dispCols in order onto the icon and caption views.
			super(new MeSimpleAdapter(getApplicationContext(), records_of_module, display_layout_res, dispCols, new int[] { R.id.icon, R.id.caption1, R.id.caption2, R.id.caption3,
					R.id.caption4, R.id.caption5, R.id.caption6 }), isLazyLoadNeeded );

			// The loading row's throbber spins about its centre, one turn per 600 ms, without end.
			rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(RotateAnimation.RESTART);
			rotate.setRepeatCount(RotateAnimation.INFINITE);
		}

		@Override
		protected View getPendingView(ViewGroup parent)
		{
			View row = getLayoutInflater().inflate(R.layout.list_loadingrow, null);
			View child = row.findViewById(android.R.id.text1);
			child = row.findViewById(R.id.throbber);
			child.setVisibility(View.VISIBLE);
			child.startAnimation(rotate);
			return (row);
		}

		@Override
		protected boolean cacheInBackground() throws Exception
		{

			// Reports whether more rows can be appended: false while search results are shown or
			// after the end has been reached.
			if (isMoreRecordExists == false || isSearching == true)
				return false;
			else
				return true;
		}

		@Override
		protected void appendCachedData()
		{
			// A first query under 50 rows means everything is already shown.
			if(cacheListData.size() < 50)
			{
				isMoreRecordExists = false;
			}
			else
			{
			if (isMoreRecordExists == false || isSearching == true)
				return;

			MeSimpleAdapter wrappedAdapter = (MeSimpleAdapter) getWrappedAdapter();
			// Example with 120 cached rows: the next call copies rows 50 to 99, and the call after
			// it throws on subList(100,150), so that page is read from the database instead.
			startIndex = startIndex + 50;
			try
			{
				records_of_module.addAll(cacheListData.subList(startIndex, startIndex + 50));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				List<Map<String, ?>> listUpdate = dbutils.getModuleList(moduleId, startIndex, true,fieldCondition,"");

				if (listUpdate != null)
				{
					records_of_module.addAll(listUpdate);
				}
				// An empty page from the database marks the end of the list.
				if(listUpdate.size()==0)
					isMoreRecordExists = false;
			}
			wrappedAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs the debounced search on the UI thread.
	 */
	private Handler searchHandler = new Handler()
	{
		/*
		 * handle messages in the queue
		 */
		public void handleMessage(Message msg)
		{

			if (msg.what == TRIGGER_SERACH)
			{
				triggerSearch();
			}

		}
	};

	TextWatcher searchTextWatcher = new TextWatcher()
	{

		@Override
		public void afterTextChanged(Editable s)
		{
			// Each edit cancels the pending search and reschedules it, so it fires one second
			// after the last keystroke.
			searchHandler.removeMessages(TRIGGER_SERACH);
			searchHandler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	};

	/**
	 * Expects a JSON array whose first object has an action. For "select", it collects the values
	 * of the listed fields from this activity's extras, skipping empty ones, and calls the named
	 * script function with [{"_module": {...}}]. For "getcondition", it stores the filter,
	 * formatted unless formatquery is "no", and relists on the UI thread. Any error is only
	 * logged.
	 */
	private void invokeFieldCondition(String retval)
	{
		try
		{
			if (!retval.equals(""))
			{
				JSONArray jsonArray = new JSONArray(retval);
				JSONObject arrayElement_0 = jsonArray.getJSONObject(0);

				String action = arrayElement_0.getString("action");
				if(action.equals("select"))
				{
				String invoke = arrayElement_0.getString("invoke");
				JSONArray FieldsArray = arrayElement_0.getJSONArray("parameters");
				JSONObject fieldobject = FieldsArray.getJSONObject(0);
				JSONArray fieldobjecta = fieldobject.getJSONArray("modulefields");
				JSONObject fieldobjectn = fieldobjecta.getJSONObject(0);
				String module = fieldobjectn.getString("module");
				String fields = fieldobjectn.getString("fields");
				if (!(invoke == null || invoke.equals("")))
				{
					STokenizer fieldvalues = new STokenizer(fields, ",");

					Bundle bundle = this.getIntent().getExtras();
					JSONObject fieldValuesJson = new JSONObject();
					String jvalue = "";
					while (fieldvalues.hasMoreTokens())
					{
						String jfield = fieldvalues.nextToken();
						fieldConditionParents.add(jfield);

						jvalue = bundle.getString(jfield);
						jvalue = (jvalue != null ? jvalue : "");
						if (!jvalue.equals(""))
						{
							fieldValuesJson.put(jfield, jvalue);
						}
					}
					JSONObject moduleJson = new JSONObject();
					moduleJson.put("_" + module, fieldValuesJson);
					// Percent signs are escaped so that loadUrl does not read them as URL escapes.
					String Jsonstring = new JSONArray().put(moduleJson).toString().replace("%", "\\u0025");
					webView.loadUrl("javascript:" + invoke + "(" + Jsonstring + ")" + ";");
				}
				}
				else if(action.equals("getcondition"))
				{
					String fieldcondition = arrayElement_0.getString("filter");
					String formatQuery = arrayElement_0.has("formatquery") ? arrayElement_0.getString("formatquery") : "";
					if (!formatQuery.equals("no"))
					{
						JSONUtils jsutil = new JSONUtils();
						fieldcondition = jsutil.formatQuery(fieldcondition, moduleId);
					}
					final String condition = fieldcondition;
					fieldCondition = fieldcondition;
					// Bridge calls arrive off the UI thread, so the list is rebuilt on the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listRecords(condition);
						}
					});

				}
			}
		}
		catch (Exception e)
		{
			Me.appLog("JAC invokeFieldCondition Exception " + e.toString());
		}
	}
	/**
	 * Exposed to the page as "meandroid"; the script returns its JSON answers through
	 * meandroid.retValue.
	 */
	public class MyJS
	{
		@JavascriptInterface
		public void retValue(String retval)
		{
			invokeFieldCondition(retval);
		}
	}
}
