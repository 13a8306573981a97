/*
 * Lets the user pick one record of a module as a reference value and returns the record's uid and
 * a display name to the calling activity. onCreate reads the intent extras and loads the field's
 * condition script into a hidden WebView. If that script defines conditionQueryJSON, listing waits
 * until the script calls back through MyJS and invokeFieldCondition supplies a filter. Otherwise
 * records are listed at once. listRecords shows up to 50 cached rows under a leading NONE row, and
 * LazyLoadAdapter pages further rows 50 at a time. Typing in the search box is debounced into
 * triggerSearch, which swaps the same backing list for LIKE-query results, and onItemClick returns
 * the chosen row.
 */
package com.me.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

public class RecordReferenceList extends Activity implements AdapterView.OnItemClickListener {
    
    /**
     * Backing list shared by listRecords, triggerSearch and LazyLoadAdapter; the MeSimpleAdapter
     * is built over this same list, so it is always mutated in place and then followed by
     * notifyDataSetChanged.
     */
    List<Map<String, ?>> records_of_module;
    ListView listView;
    EditText searchText;
    Button btnclearSearch;
    int display_layout_res=0;
    /**
     * While true, paging stops: cacheInBackground returns false and appendCachedData does nothing.
     */
    boolean isSearching = false;
    /**
     * Offset of the last page loaded; appendCachedData advances it by 50 and an empty search
     * resets it to 0.
     */
    int startIndex = 0;
    
    List<Map<String, ?>> searchListData;
    /**
     * Rows from the first getModuleList call; later pages are sliced from it before falling back
     * to the database.
     */
    List<Map<String, ?>> cacheListData;
    HashMap<String, HashMap<String, Object>> persistantStore;
    HashMap<String, Object> moduleDetails;
    ArrayList<String> sortfields;
    ArrayList<String> headingfields;
    SimpleAdapter adapter;
    String[] dispCols;
    String moduleId, moduleName;
    /**
     * Filter produced by the field script; triggerSearch ANDs it with the search terms and
     * appendCachedData reuses it for database paging.
     */
    String fieldCondition;
    boolean isImplicitReference = false;
   
    MeApp Me = new MeApp();
    DBUtils dbutils = new DBUtils();
    MeRecordutils meRecordUtils = new MeRecordutils();
    /**
     * Suppresses searching while the code itself edits the search text, and blocks re-entry while
     * a search is running.
     */
    boolean dontSearchNow = false;
    /**
     * When true, the search term may match anywhere in a field instead of only as a prefix.
     */
    boolean isSearchContains = false;
    private final int TRIGGER_SERACH = 1;
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
    private WebView webView;
    String fieldScript = "", fieldId="";
    /**
     * Field names read by a "select" action; they are returned to the caller with the chosen
     * record.
     */
    ArrayList<String> fieldConditionParents = new ArrayList<String>();
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getStringExtra("moduleid");
        fieldId = getIntent().getStringExtra("fieldid");
        String parentid = getIntent().getStringExtra("parentid");
        moduleName = dbutils.getModuleName(moduleId);
        
        setTitle(Me.getMessage("select",R.string.select) + " " +moduleName);   
         
        setContentView(R.layout.list_records);
        listView = (ListView) findViewById(R.id.listrecords);
        
        webView = (WebView) findViewById(R.id.webViewEdit);
        webView.getSettings().setJavaScriptEnabled(true);
        // Console messages from the script are logged and passed back to the page's onErrorInvoke
        // as a JSON array holding one quoted message.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onConsoleMessage(String description, int lineNumber, String sourceID) {
              Me.appLog("onConsoleMessage: " + description);
              
              String jsonStr = "[{\"message\":" + JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN) + " - "+description)+"}]";
              // The typeof guard keeps pages without an onErrorInvoke handler from raising a
              // further error.
              webView.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke("+jsonStr+");");
              super.onConsoleMessage(description, lineNumber, sourceID);
            }});
        // Exposed under the name meandroid so page script can call MyJS.retValue.
        webView.addJavascriptInterface(new MyJS(), "meandroid");
        
        String fieldScript = dbutils.getFieldCondition(parentid, fieldId, "3");
        if(!fieldScript.equals("")) {
            // The base URL points at the JSLibrary folder in app storage, so relative script
            // references in the page resolve there.
            webView.loadDataWithBaseURL("file://"+getFilesDir().getAbsolutePath()+ "/JSLibrary/", fieldScript, "text/html", "UTF-8", null);
        }
        
        isImplicitReference = getIntent().getBooleanExtra("isImplicitReference", false);
        startIndex = 0;
        // The module descriptions are cached on the application object; when absent they are
        // rebuilt from the database and stored back for later screens.
        persistantStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription();
        if (persistantStore == null) {
            Me.appLog("  PERSISTANT STORE IS NULL ON RECORD LIST ...... UPDATING STORE .....");
            persistantStore = dbutils.getModuleDescriptionsForPersistantStore();
            ((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
        }
        moduleDetails = persistantStore.get(moduleId);
        sortfields = meRecordUtils.getSortfieldsOfModule(moduleDetails);
        headingfields = meRecordUtils.getHeadingfieldsOfModule(moduleDetails);
        // Must run after moduleDetails is set, because getDisplayLayoutResource reads
        // description_type from it.
        display_layout_res = getDisplayLayoutResource();
        // The field script supplies the list condition; records are listed once it calls back
        if(fieldScript.indexOf("conditionQueryJSON")>1) {
            webView.setWebViewClient(new WebViewClient() { 
                @Override 
                public void onPageFinished(WebView view, String url) { 
                    // Runs only after the page has loaded, so the script's functions exist; the
                    // script is expected to reply through retValue with a getcondition action.
                    webView.loadUrl("javascript:conditionQueryJSON();");
                    }
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    
                    Me.appLog("onReceivedError: " + description);
                    // Load errors are logged and reported to the page's onErrorInvoke handler.
                    String jsonStr = "[{\"message\":\"" + Me.getMessage("invalid.json.action.TOKEN",R.string.invalid_json_action_TOKEN) + " - "+description+"\"}]";
                    webView.loadUrl("javascript:onErrorInvoke("+jsonStr+");");
                    super.onReceivedError(view, errorCode, description, failingUrl);
                  }
                });
        } else {
            listRecords("");
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void listRecords(String fieldCondition) {
        cacheListData = dbutils.getModuleList(moduleId,startIndex, false, fieldCondition, "");
        records_of_module = new LinkedList<Map<String, ?>>();
        
        // Only the first 50 rows are shown; the rest of the cache is served page by page by
        // appendCachedData.
        if(cacheListData.size()>50) {
            records_of_module.addAll(cacheListData.subList(0, 50));
        } else {
            records_of_module.addAll(cacheListData);
        }
        
        // Prepending "icon" lines dispCols up with R.id.icon, so dispCols[1] is the first sort
        // field and fills caption1.
        sortfields.add(0, "icon");
        dispCols = new String[sortfields.size()];
        sortfields.toArray(dispCols);

        int _listSize = records_of_module.size();

        if(_listSize > 0) 
        {
            // First row lets the user clear the reference
            Map<String,Object> info = new HashMap<String,Object>();
            // The NONE row is keyed by the first display column so it shows in caption1;
            // onItemClick recognises it through sortfields.get(1), which is the same key.
            info.put(dispCols[1], "NONE");
            records_of_module.add(0, info);
            
            // A full first page suggests more rows exist; for example, 120 cached rows show 50
            // with paging on, while 30 rows show all 30 with paging off.
            boolean hasMore = _listSize == 50;
            listView.setAdapter(new LazyLoadAdapter(records_of_module, hasMore));
            listView.setOnItemClickListener(this);
            listView.setTextFilterEnabled(true);
            
            // Guards the programmatic setText below from scheduling a search.
            dontSearchNow = true;
            searchText = (EditText) findViewById(R.id.findText);
            searchText.setText("");
            btnclearSearch = (Button) findViewById(R.id.findClear);
            btnclearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchText.setText("");
                    btnclearSearch.setVisibility(View.GONE);
                    isSearching = false;
                }
            });
            dontSearchNow = false;
            
            List<Map<String, ?>> mUnfilteredData = new LinkedList<Map<String, ?>>();
            mUnfilteredData.addAll(records_of_module);
            
            searchText.addTextChangedListener(searchTextWatcher);
            
        } else {
            // With no rows, a single message row is shown instead; there is no NONE row and no
            // click listener.
            ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(this, R.layout.list_simple, new String[] {Me.getMessage("no",R.string.no)+ " " + moduleName});
            listView.setAdapter(arryAdapter);
        }
    }
    
    /**
     * Created during activity construction, so messages are handled on the main thread, where the
     * views may be touched.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TRIGGER_SERACH) {
                triggerSearch();
            }
        }
    };
    
    // Debounces typing so the search runs only after input pauses
    TextWatcher searchTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (!dontSearchNow) {
                // Each keystroke cancels the pending search and restarts the 1000 ms timer; for
                // example, typing "ab" quickly runs a single search one second after the "b".
                searchHandler.removeMessages(TRIGGER_SERACH);
                searchHandler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!dontSearchNow) {
                // Clears any checked row before the text changes.
                listView.setItemChecked(listView.getCheckedItemPosition(), false);
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void triggerSearch() {

        if (!dontSearchNow) {
            // Held true for the whole search so that list and text updates made here cannot start
            // another one.
            dontSearchNow = true;
            btnclearSearch.setVisibility(View.VISIBLE);
            isSearching = true;

            String prefix = searchText.getText().toString();

            // An empty box ends searching: the keyboard is hidden, paging is reset to offset 0,
            // and the restore branch below runs.
            if (prefix == null || prefix.length() == 0) {
                InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                startIndex = 0;
                isSearching = false;
                searchListData = null;
                btnclearSearch.setVisibility(View.GONE);
            }

            if (isSearching) {
                
                
                String _searchCondition = "";
                String _searchtables ="";

                // Single quotes are doubled to form an SQL literal; for example, prefix O'Br
                // becomes 'O''Br%', or '%O''Br%' in contains mode.
                String strC = "'"+prefix.replace("'", "''")+"%'";
                if (isSearchContains) {
                        strC = "'%"+prefix.replace("'", "''")+"%'";
                }
                ArrayList<String> SearchFields = meRecordUtils.getQuickSearchfieldsOfModule(moduleDetails);
                for (int s = 0; s < SearchFields.size(); s++) {
                        String strF = SearchFields.get(s);
                        if (strF == null || strF.length() <= 0) {
                                continue;
                        } else {
                                // Fields containing ^ are left out of the quick search.
                                if (strF.contains("^")) { 
                                        continue; 
                                } else {
                                        String tag = getSearchTag(strF);
                                        // Each comma-separated column from getSearchTag adds its
                                        // own clause, so a reference field with headings name and
                                        // city adds "OR medata_12.name LIKE ..." and "OR
                                        // medata_12.city LIKE ...".
                                        for (String tagPart : tag.split(",")) {
                                            _searchCondition = _searchCondition + "OR "+tagPart+" LIKE " + strC + " ";
                                        }
                                        // Qualified columns need their table joined; for tag
                                        // medata_12.name the join is medata_<moduleId> LEFT JOIN
                                        // medata_12 on medata_<moduleId>.<field> = medata_12.uid.
                                        if(tag.contains(".")) {
                                            String pid = tag.substring(0,tag.indexOf("."));
                                            if (_searchtables.length() == 0) {
                                                _searchtables = "medata_"+moduleId;
                                            }
                                            _searchtables = _searchtables + " LEFT JOIN "
                                            +pid+" on medata_"+moduleId+"."+strF+" = "+pid+".uid"; 
                                        }
                                }
                        }
                }
                if (_searchCondition.length() > 0) {
                    // Drops the leading "OR"; for example, "OR a LIKE 'x%' OR b LIKE 'x%' "
                    // becomes " a LIKE 'x%' OR b LIKE 'x%' ".
                    _searchCondition = _searchCondition.substring(2, _searchCondition.length());
                }
                if (fieldCondition != null && fieldCondition.length() > 0) {
                    // The script's filter always applies; with no search columns it is used alone.
                    _searchCondition = _searchCondition.length() > 0 ? "(" + fieldCondition + ") AND (" + _searchCondition + ")" : fieldCondition;
                }

                // Search results are fetched from offset 0 and shown without a NONE row; paging
                // stays off while isSearching is true.
                searchListData = dbutils.getModuleList(moduleId,0, false,
                        _searchCondition, _searchtables);
                records_of_module.clear();
                records_of_module.addAll(searchListData);
            }
            else if (!isSearching)
            {
                searchListData = null;
                records_of_module.clear();
                // Restores the first cached page and the NONE row, the same state listRecords
                // left.
                records_of_module.addAll(cacheListData.size() > 50 ? cacheListData.subList(0, 50) : cacheListData);
                Map<String,Object> noneInfo = new HashMap<String,Object>();
                noneInfo.put(dispCols[1], "NONE");
                records_of_module.add(0, noneInfo);
                LazyLoadAdapter qadpt = (LazyLoadAdapter)listView.getAdapter();
                qadpt.setAppendingTask(true);
            }
            // Any failure while notifying the adapter is ignored, so the guard flag is still
            // released.
            try{
                LazyLoadAdapter qadpt1 = (LazyLoadAdapter)listView.getAdapter();
                qadpt1.notifyDataSetChanged();
            } catch (Exception e) {
            }
           dontSearchNow = false;
        }
    }
    
    /**
     * Returns the column expression to search for a quick-search field. A reference field (type 4)
     * yields the heading columns of the referenced module, whose id is read from field_length; for
     * example, "12" with headings name and city gives "medata_12.name,medata_12.city". Any other
     * type yields the field name itself, and a parse failure yields an empty string.
     */
    private String getSearchTag(String xmltag)
    {
        String searchTag = "";
        // The form field store is loaded into the application object on first use.
        HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
        
        if (formFieldStore == null) {
            
            ((MobileEdgeApp)MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(dbutils.dataForFormFieldsStore(true));
            formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
        }
        
        // Entries are keyed as moduleId-fieldtag.
        Hashtable<String, String> formFields = formFieldStore.get(moduleId +"-"+ xmltag);
        String fieldType = formFields.get("field_type").toString();
        try
        {
            // Reference fields are searched by the heading fields of the referenced module
            if(Integer.parseInt(fieldType)==4)
            {
                String field_length = formFields.get("field_length").toString();
                HashMap<String, Object> moduleDetailsParent = persistantStore.get(field_length);
                ArrayList<String>  headFields = meRecordUtils.getHeadingfieldsOfModule(moduleDetailsParent);
            
                for(int i=0; i<headFields.size();i++ )
                    searchTag = searchTag +"medata_"+field_length+"."+ headFields.get(i)+",";
            
                searchTag = searchTag.substring(0, searchTag.length()-1);
            }
            else
                searchTag = xmltag;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return searchTag;
    }
    /**
     * Endless adapter over the shared backing list; dispCols is bound in order to the icon and
     * caption views, so at most seven columns are shown.
     */
    class LazyLoadAdapter extends MeEndlessAdapter {

        private RotateAnimation rotate=null;
        private boolean isMoreRecordExists = true;

        @SuppressWarnings({ "rawtypes", "unchecked" })
        LazyLoadAdapter(List<Map<String, ?>> list1, boolean isLazyLoadNeeded) {
        	
            super(new MeSimpleAdapter(RecordReferenceList.this.getApplicationContext(), 
            		records_of_module, display_layout_res, dispCols, new int[] {
                    R.id.icon, R.id.caption1, R.id.caption2, R.id.caption3,
                    R.id.caption4, R.id.caption5, R.id.caption6 }), isLazyLoadNeeded);

            // The throbber spins about its own centre, one turn every 600 ms, until the row is
            // replaced.
            rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(600);
            rotate.setRepeatMode(RotateAnimation.RESTART);
            rotate.setRepeatCount(RotateAnimation.INFINITE);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // Loading row shown at the end of the list while the next page is appended.
            View row = getLayoutInflater().inflate(R.layout.list_loadingrow,null);
            View child = row.findViewById(android.R.id.text1);
            child = row.findViewById(R.id.throbber);
            child.setVisibility(View.VISIBLE);
            child.startAnimation(rotate);
        
            return(row);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // Loads nothing itself; it only decides whether appendCachedData should run and
            // whether the loading row stays.
            return isMoreRecordExists && !isSearching;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void appendCachedData() {
            
            if (!isSearching) {
            MeSimpleAdapter simpleAdapter = (MeSimpleAdapter) getWrappedAdapter();
                // subList throws once the cache runs short, which switches to the database. For
                // example, with 120 cached rows, offset 50 slices rows 50 to 100, while offset 100
                // throws and rows from 100 onward are fetched from the database.
                startIndex = startIndex + 50;
                try {
                    records_of_module.addAll(cacheListData.subList(startIndex, startIndex + 50));
                }catch(Exception e) {
                    // Cached page exhausted; load the next page from the database
                    e.printStackTrace();
                    List<Map<String, ?>> listUpdate = dbutils.getModuleList(moduleId, startIndex, true, fieldCondition,"");
                    if (listUpdate != null) { 
                        records_of_module.addAll(listUpdate);
                        ((MobileEdgeApp)MeMain.me.getApplicationContext()).appendMeModuleRecordStore(moduleId, listUpdate);
                    }
                    // A page with fewer than 50 rows, or no page at all, ends paging.
                    if (listUpdate == null || listUpdate.size() == 0 || (listUpdate.size() > 0 && listUpdate.size() < 50)) 
                    {
                        isMoreRecordExists = false;
                    } else {
                        isMoreRecordExists = true;
                    } 
                }
                simpleAdapter.notifyDataSetChanged();
            }
        }
    }
    
    public int getDisplayLayoutResource() {
        
        // description_type is stored as text; values 1 to 4 select a layout, any other number uses
        // the main layout, and non-numeric text throws.
        int description_type = Integer.parseInt((String) moduleDetails.get("description_type"));
        int res;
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
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent resultIntent = new Intent();
        // Positions include the NONE row at index 0.
        HashMap < String, Object >  listMap = (HashMap) listView.getItemAtPosition(position);
        
        // Choosing NONE returns an empty id, which clears the reference.
        if("NONE".equals((String)listMap.get(sortfields.get(1)))) {
            resultIntent.putExtra("refernceId", "");
            resultIntent.putExtra("referenceName","NONE");
            setResult(RESULT_OK, resultIntent);
            finish();
            return;
        }
        String refernceId;
        if(isImplicitReference) {
            // Implicit references carry the module id, for example "abc|7" for uid abc in module
            // 7.
            refernceId = (String)listMap.get("uid")+"|"+moduleId;
        } else {
            refernceId = (String)listMap.get("uid"); 
        }
        String referenceName = "";
        for (int i = 0; i < headingfields.size(); i++) {
            // Heading values are joined, each followed by a space; a missing value appears as
            // "null".
            referenceName = referenceName + listMap.get(headingfields.get(i)) + " ";
        }
        resultIntent.putExtra("refernceId", refernceId);
        resultIntent.putExtra("referenceName",referenceName);
        // Tells the caller which parent fields the condition script used.
        resultIntent.putExtra("fieldConditionParents", fieldConditionParents);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Bridge for page script; WebView calls its methods off the main thread, which is why
     * invokeFieldCondition posts UI work with runOnUiThread.
     */
    public class MyJS {

        public MyJS() {
        }

        @JavascriptInterface
        public void retValue(String retval) {
            invokeFieldCondition(retval);
        }
    }

    /**
     * Parses the script's reply, of which only the first element is used. "select" sends the
     * listed intent extras to a named script function. "getcondition" stores the filter,
     * formatting it unless formatquery is "no", and then lists the records.
     */
    private void invokeFieldCondition(String retval) {
        try {
            if (!retval.equals("")) {
                JSONArray jsonArray   = new JSONArray(retval);
                JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
                String action = arrayElement_0.getString("action");
                if (action.equals("select")) {
                    String invoke     = arrayElement_0.getString("invoke");
                    JSONArray FieldsArray = arrayElement_0.getJSONArray("parameters");
                    JSONObject fieldobject = FieldsArray.getJSONObject(0);
                    JSONObject fieldobjectn = fieldobject.getJSONArray("modulefields").getJSONObject(0);
                    String module = fieldobjectn.getString("module");
                    String fields = fieldobjectn.getString("fields");
                    if(invoke!=null && !invoke.equals("")) {
                        STokenizer fieldvalues = new STokenizer(fields, ",");
                        Bundle bundle = getIntent().getExtras();
                        // Builds the argument object from the intent extras; for example, module
                        // Account, fields "name,city" and only name=Acme present give
                        // [{"_Account":{"name" : "Acme"}}].
                        String Jsonstring ="[{\"_"+module+"\":{";
                            while (fieldvalues.hasMoreTokens()) {
                                String jfield = fieldvalues.nextToken();
                                fieldConditionParents.add(jfield);
                                String strArguement = bundle.getString(jfield)!= null ? bundle.getString(jfield) : "";
                                if (!strArguement.equals("")) {
                                    // Commas go only between entries, so empty or missing extras
                                    // leave no gaps.
                                    if (!Jsonstring.endsWith("{")) {
                                        Jsonstring += ",";
                                    }
                                    Jsonstring +=JSONObject.quote(jfield)+" : "+JSONObject.quote(bundle.getString(jfield));
                                }
                            }
                            Jsonstring += "}}]";
                        final String script = "javascript:"+invoke + "("+Jsonstring+")"+";";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Posted to the main thread because the WebView may only be driven
                                // from there.
                                webView.loadUrl(script);
                            }});
                        return;
                    }
                } else if(action.equals("getcondition")) {
                    String fieldcondition = arrayElement_0.getString("filter");
                    String formatquery = arrayElement_0.has("formatquery")?arrayElement_0.getString("formatquery"):"";
                    if(!formatquery.equals("no")) {
                        JSONUtils jsutil = new JSONUtils();
                        fieldcondition  = jsutil.formatQuery(fieldcondition,moduleId);
                    }
                    final String condition = fieldcondition;
                    // Kept in the field for later searches and paging.
                    fieldCondition = fieldcondition;
                    runOnUiThread(new Runnable() { 
                        public void run() {
                            listRecords(condition);
                        }});
                }
            }
        }catch (Exception e) {
            // Parse errors are only logged; in that case no records are listed.
            Me.appLog("Exception " + e.toString());
        }
    }
}
