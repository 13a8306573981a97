/*
 * Shows the records related to a parent record inside a tablet detail screen, either as a
 * searchable list or, when the database holds an HTML component for the context, as a local HTML
 * page. reload builds the view on each resume: it loads the page, or binds records_of_related to
 * an adapter whose search box filters a saved unfiltered copy. Tapping a row opens
 * TabRecordDetails in a fragment transaction. The add button starts creation of a related record,
 * routed by context id and module type. Before creation, script functions in a WebView may be
 * called; their JSON answers, passed through MyJS into the shared retval and retflag fields,
 * decide whether creation proceeds, chains into another script call, or shows a prompt.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.tablet.popup.ActionItem;
import com.me.ui.tablet.popup.QuickAction;
import com.me.utils.DBUtils;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.MeHTMLInterface;
import com.me.utils.MeRecordutils;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.STokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own item-click, long-click and click listener, so list taps, the add button
 * and the search clear button all come back into onItemClick, onItemLongClick and onClick.
 */
public class TabRecordRelatedList extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Captured in onCreate and null before that; reload and hideViewsForWebHTML dereference it
	 * without checking.
	 */
	Activity activityMain;
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	MeRecordutils meRecordUtils = new MeRecordutils();
	String moduleid = "";
	String moduletype = "";
	/**
	 * retval and retflag are written by MyJS.retValue on the JavaScript bridge thread and read by
	 * the waiting loops in the invoke methods; volatile makes the bridge's writes visible to the
	 * loop.
	 */
	volatile String retval = "";
	volatile boolean retflag = false;
	/**
	 * Runs the context's onCreate script; its console messages and load errors are passed back to
	 * the script's onErrorInvoke.
	 */
	private WebView webView;
	 /**
	  * Shows the HTML component page, with htmlInterface exposed to it as "meandroid".
	  */
	 WebView webViewHtml;
	 /**
	  * Stays "" until reload loads a script, so before that indexOf finds nothing and onClick
	  * calls no script functions.
	  */
	 String onPreCreateScript = "";
	 SimpleAdapter adapter;
	 EditText searchText;
	 boolean isLookupNeed;
	 /**
	  * Set true in onCreate when the system key DeviceSearchUseContains is "Yes"; passed to
	  * getSortedList by both search watchers.
	  */
	 boolean isSearchContains = false;
	 /**
	  * Heading fields of the context, loaded in reload; viewRelatedRecordDetails uses them to
	  * build the detail title for contexts other than "102".
	  */
	 ArrayList<String> headings;
	 Button btnclearSearch;
	 /**
	  * Snapshot of the rows taken the first time the list is bound. Search must filter from this
	  * copy, because records_of_related itself is cleared and refilled with each result. It is
	  * created only while null, so later reloads keep the first snapshot.
	  */
	 List<Map<String,?>> mUnfilteredData;
	 MeAttachmentUtils attachmentUtils;
	 MeHTMLInterface htmlInterface;
	 String uid;
	/**
	 * Leaves contextId null, so onResume skips reload for a fragment built this way.
	 */
	public TabRecordRelatedList(){}

	
	
	/**
	 * The records list is stored by reference, so search filtering later clears and refills that
	 * same list object. contxt_type becomes moduletype, which onClick parses as an integer.
	 */
	public TabRecordRelatedList(String conid, String parid, String contxt_type,
				String parUID, String _title,List<Map<String,?>> records,
				boolean isReadOnly){
		contextId = conid;
		parentId = parid;
		parentUID = parUID;
		title = _title;
		moduletype = contxt_type;
		records_of_related = records;
		onlyReadAccess = isReadOnly;
	}

	/**
	 * Module id of the related list; the value "102" selects a separate path in reload,
	 * onItemClick and onClick.
	 */
	String contextId;
	String parentId;
	String parentUID;
	String title;
	List<Map<String,?>>  records_of_related;
	boolean onlyReadAccess;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // activityMain must be set here before onResume, because reload reads it.
		 activityMain = this.getActivity();
		if(activityMain!=null){
			try{
				// These views belong to the hosting activity, so a lookup may return null. The try
				// block catches the resulting exception, which also skips the steps after it: if
				// segment_edit is missing, the add button never gets its listener.
				LinearLayout newDetail = (LinearLayout) activityMain.findViewById(R.id.segment_new_related);
				newDetail.setVisibility(View.VISIBLE);
				LinearLayout editrecord = (LinearLayout) activityMain.findViewById(R.id.segment_edit);
				editrecord.setVisibility(View.GONE);
				LinearLayout deleterecord = (LinearLayout) activityMain.findViewById(R.id.segment_delete);
				deleterecord.setVisibility(View.GONE);
				LinearLayout customaction = (LinearLayout) activityMain.findViewById(R.id.segment_customaction);
				customaction.setVisibility(View.GONE);
				LinearLayout sortHeader = (LinearLayout) activityMain.findViewById(R.id.recordsheader1);
				sortHeader.setVisibility(View.GONE);	
				//Add button
				ImageButton imgbtn = (ImageButton) activityMain.findViewById(R.id.action_btn_new_related);
				imgbtn.setVisibility(View.VISIBLE);
				// Clicks come back to onClick, which routes them by view id.
				imgbtn.setOnClickListener(this);
				
			}catch(Exception e){
				e.printStackTrace();
			}	
			// Read once per creation; changing the key takes effect only for fragments created
			// afterwards.
			String DeviceSearchUseContains = dbutils.getValueforSystemKey("DeviceSearchUseContains");
			if("Yes".equals(DeviceSearchUseContains)){
				isSearchContains = true;
			}

			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View myFragmentView = inflater.inflate(R.layout.tablet_list_records, container, false);
		
        webView = (WebView) myFragmentView.findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // Each console message is wrapped in a one-element JSON array whose message is the text
        // under key invalid.json.action.TOKEN, then " - ", then the console text. JSONObject.quote
        // escapes quotes, so a console text of bad "x" still yields a valid script literal.
        webView.setWebChromeClient(new WebChromeClient(){
			@SuppressWarnings("deprecation")
			@Override
			   public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Me.appLog("onConsoleMessage: "+message);
				String jsonStr = "[{\"message\":"+JSONObject.quote(Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)+" - "+message)+"}]";
	            // The typeof guard keeps the call from failing when the loaded script defines no
	            // onErrorInvoke.
	            webView.loadUrl("javascript:if(typeof onErrorInvoke=='function')onErrorInvoke(" +jsonStr+ ");");
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});
		
        webViewHtml = (WebView) myFragmentView.findViewById(R.id.webViewHtml);
        webViewHtml.getSettings().setJavaScriptEnabled(true);
        webViewHtml.setWebChromeClient(new WebChromeClient());
        // Kept in a field so reload can push the parent record's values into it before loading the
        // page.
        htmlInterface = new MeHTMLInterface(getActivity(), webViewHtml);
        webViewHtml.addJavascriptInterface(htmlInterface, "meandroid");
        return myFragmentView;
    }  
	 
	/**
	 * Rebuilds the view on every resume. It needs onCreate to have set activityMain and a
	 * constructor to have set contextId.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(activityMain!=null && contextId!=null){
			reload();
		}
	}
	
	/**
	 * Assigned in onActivityCreated, which runs before onResume, so reload can use it.
	 */
	ListView lv;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // The list starts visible and the HTML view starts hidden; reload reverses this only when
		 // an HTML component exists.
		 lv = (ListView)this.getView().findViewById(R.id.listrecords);
		 lv.setVisibility(View.VISIBLE);
		 this.getView().findViewById(R.id.recordsheader1).setVisibility(View.GONE);
		 // This local finds the same view that the webViewHtml field already holds.
		 WebView webViewHtml = (WebView) this.getView().findViewById(R.id.webViewHtml);
		 webViewHtml.setVisibility(View.GONE);
		 this.registerForContextMenu(lv);
		 
	}
	 
	
	/**
	 * Three paths. A context other than "102" that has an HTML component loads the page and
	 * returns early, skipping the visibility logic at the end. Any other such context binds the
	 * constructor's records to the list. Context "102" re-queries its rows from the database.
	 * After either list path, the new-related segment is shown unless the module description marks
	 * it read-only or the fragment was made read-only.
	 */
	public void reload(){
		Context context = this.getActivity().getApplicationContext();
		TextView detTitle = (TextView) activityMain.findViewById(R.id.detailsTitle);
		detTitle.setText(title);
		if(!contextId.equals("102")){
			String context_html = dbutils.getContextHTML(parentId, contextId);
			if(context_html!=null && context_html.length() > 0){
				Me.appLog("\n Loading Conetxt HTML view for module: "+contextId);
				HashMap<String, String> dataHtml = dbutils.getHtmlComponenets(contextId, context_html);
				// The page path joins subfolder and file name. Subfolder "forms" with file_name
				// "a.html" loads <files dir>/HtmlComponents/forms/a.html.
				String htmlpath = dataHtml.get("subfolder") + "/"+dataHtml.get("file_name");
				HashMap<String, String> records_for_html = dbutils.getRecordDetailsForHtml(parentId, parentUID); 
				if(records_for_html != null){
					// Record values are set before loadUrl so they are already in place when the
					// page starts.
					htmlInterface.updateRecordValues(records_for_html);
				}
				webViewHtml.loadUrl("file://"+context.getFilesDir()+ "/HtmlComponents/"+htmlpath);
				webViewHtml.setVisibility(View.VISIBLE);
				// Hides the toolbar, title and list so only the page remains.
				hideViewsForWebHTML();
				return;
 
			}else{
			 ArrayList<String> sortfields = dbutils.getEntityContextSortFields(contextId, parentId);
			 headings = dbutils.getHeadingFields(contextId);
			try{				 
				// A JavaScript interface becomes visible only to pages loaded after it is added,
				// so it is registered before loadDataWithBaseURL.
				webView.addJavascriptInterface(new MyJS(), "meandroid");
				
				this.onPreCreateScript = dbutils.getJavascript(contextId,"onCreate");
				if(!this.onPreCreateScript.equals("")){
					 // The base URL points at the JSLibrary folder, so relative references inside
					 // the onCreate script resolve there.
					 webView.loadDataWithBaseURL("file://"+activityMain.getFilesDir().getAbsolutePath()+"/JSLibrary/", this.onPreCreateScript, "text/html", "UTF-8", null);
					 webView.setWebViewClient(new WebViewClient() {
						
						@SuppressWarnings("deprecation")
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							Me.appLog("onReceivedError: "+description);
							String jsonStr = "[{\"message\":\""+Me.getMessage("invalid.json.action.TOKEN", R.string.invalid_json_action_TOKEN)+" - "+description+"\"}]";
				            webView.loadUrl("javascript:onErrorInvoke(" +jsonStr+ ");");
							super.onReceivedError(view, errorCode, description,failingUrl);							
						}						
					});
				}				
			}catch(Exception e){
				// Script setup failures are only logged; the list is still built below.
				Log.v("JAC LOG", e.toString());
			}
			// "icon" goes first so each column lines up with the target ids. Sort fields [name,
			// city] become [icon, name, city], mapped to icon, caption1 and caption2.
			sortfields.add(0, "icon");
			if(records_of_related.size() > 0){ 
				String[] dispCols =sortfields.toArray(new String[sortfields.size()]);
				// The NONE markers in the sort fields choose one of four row layouts.
				int description_res = getDisplayLayoutResource(sortfields);
				adapter = new MeSimpleAdapter(context,records_of_related ,
						 description_res,dispCols,new int[] {R.id.icon, R.id.caption1, R.id.caption2, R.id.caption3,R.id.caption4, R.id.caption5, R.id.caption6});
			
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(this);
				lv.setOnItemLongClickListener(this);
				
				// This path sets the searchText and btnclearSearch fields, which onClick uses for
				// the clear button.
				searchText =(EditText) this.getView().findViewById(R.id.findText);
				btnclearSearch = (Button) this.getView().findViewById(R.id.findClear);
				btnclearSearch.setOnClickListener(this);
				if(mUnfilteredData == null){
					mUnfilteredData = new LinkedList<Map<String, ?>>();
					mUnfilteredData.addAll(records_of_related);
				}
				searchText.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s) {
						// Typing shows the clear button. Empty text hides both the keyboard and
						// the button, and getSortedList then rebuilds the list from the full
						// snapshot.
						String prefix = s.toString();
						btnclearSearch.setVisibility(View.VISIBLE);
						if(prefix == null || prefix.length() == 0){
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
							btnclearSearch.setVisibility(View.GONE);
						}						
						List<Map<String, ?>> sortedList = meRecordUtils.getSortedList(moduleid, prefix, mUnfilteredData, dispCols, isLookupNeed, isSearchContains);
						// The list is replaced in place because the adapter holds this same list
						// object; notifyDataSetChanged then redraws it.
						records_of_related.clear();
						records_of_related.addAll(sortedList);
						adapter.notifyDataSetChanged();					
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}				
				});

				
				
			}else{
				// With no rows, a single row shows the "no" message followed by the module name.
				String mname = dbutils.getModuleName(contextId);
				ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(context, R.layout.list_simple, new String[]{Me.getMessage("no", R.string.no) + " " +mname});
		    	lv.setAdapter(arryAdapter);
			}

		}
		
	}else{		
		// Unlike the other list path, this one reloads its rows from the database on every reload.
		records_of_related = dbutils.getContextListForActivities(parentId, parentUID);	
		if(records_of_related.size() > 0){ 
			// Rows in this path carry fixed keys sortfield1 to sortfield6 instead of the context's
			// sort fields.
			String[] actdispCols = new String[]{"icon", "sortfield1", "sortfield2", "sortfield3", "sortfield4", "sortfield5", "sortfield6"};
			adapter = new MeSimpleAdapter(context,records_of_related ,
					 R.layout.tablet_list_activities,actdispCols,new int[] {R.id.icon, R.id.caption1, R.id.caption2, R.id.caption3,R.id.caption4, R.id.caption5, R.id.caption6});
		
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			
			// This path keeps its search field and snapshot in locals, makes a fresh snapshot each
			// reload, and registers neither a long-click listener nor a clear-button listener.
			EditText searchText =(EditText) this.getView().findViewById(R.id.findText);
			final List<Map<String,?>> mUnfilteredData = new LinkedList<Map<String,?>>();
			mUnfilteredData.addAll(records_of_related);
			searchText.addTextChangedListener(new TextWatcher(){

			   @Override
			    public void afterTextChanged(Editable s) {
			    	String prefix = s.toString();
			    	if(prefix == null || prefix.length() == 0){
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);						
					}						
			    	List<Map<String, ?>> sortedList = meRecordUtils.getSortedList(moduleid, prefix, mUnfilteredData, actdispCols, isLookupNeed, isSearchContains);
			    	records_of_related.clear();
			    	records_of_related.addAll(sortedList);
			    	adapter.notifyDataSetChanged();					
			    }

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}				
				});
					
		}else{
			String mname = dbutils.getModuleName(contextId);
			ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(context, R.layout.list_simple, new String[]{Me.getMessage("no", R.string.no) + " " +mname});
	    	lv.setAdapter(arryAdapter);
		}
		
	}
		// Sets the current module id on the application object, except for context "102".
		if(!"102".equals(contextId)){
		 ((MobileEdgeApp) this.getActivity().getApplicationContext()).setModuleid(contextId);
		 // Module descriptions are cached on the application object and loaded from the database
		 // the first time they are needed.
		 HashMap<String , HashMap<String , Object>> persistantStore  = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription();
			if(persistantStore == null ){
				persistantStore = dbutils.getModuleDescriptionsForPersistantStore();
				((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
			}
		    HashMap<String, Object> moduleDetails = persistantStore.get(contextId);
		    String isReadOnly = (String) moduleDetails.get("readonly");
		    // Add stays available only when the module's readonly value is not "1" and the
		    // fragment was not built read-only.
		    if(!("1".equals(isReadOnly)) && !onlyReadAccess){
				LinearLayout newDetail = (LinearLayout) activityMain.findViewById(R.id.segment_new_related);
				newDetail.setVisibility(View.VISIBLE);			    	
		    }else{ 
				LinearLayout newDetail = (LinearLayout) activityMain.findViewById(R.id.segment_new_related);
				newDetail.setVisibility(View.GONE);		    	
		    }
		}else{
			// Context "102" always shows the add segment; its add button opens a module chooser.
			LinearLayout newDetail = (LinearLayout) activityMain.findViewById(R.id.segment_new_related);
			newDetail.setVisibility(View.VISIBLE);
		}
			
	}
	
	/**
	 * Hides the activity's toolbar segments and title plus this fragment's list and its
	 * recordsheader, so only the HTML page is visible.
	 */
	private void hideViewsForWebHTML() {
		
		activityMain.findViewById(R.id.segment_back).setVisibility(View.GONE);
		activityMain.findViewById(R.id.segment_customaction).setVisibility(View.GONE);
		activityMain.findViewById(R.id.segment_new_related).setVisibility(View.GONE);
		activityMain.findViewById(R.id.segment_edit).setVisibility(View.GONE); 
		activityMain.findViewById(R.id.segment_delete).setVisibility(View.GONE);
		activityMain.findViewById(R.id.detailsTitle).setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		this.getView().findViewById(R.id.recordsheader).setVisibility(View.GONE);
		
	}


	/**
	 * Choice by marker: NONE4 and NONE5 give tablet_list_type4; NONE5 alone gives type2; NONE4
	 * alone gives type3; neither gives tablet_list_main. For [icon, name, NONE4, NONE5] the result
	 * is tablet_list_type4.
	 */
	public int getDisplayLayoutResource(ArrayList<String> sortfields) {
		int description_res = R.layout.tablet_list_main;
		int description_type = 1;
		if(sortfields.contains("NONE4") && sortfields.contains("NONE5")){
			description_type = 4;
		}else if(sortfields.contains("NONE5")){
			description_type = 2;
		}else if(sortfields.contains("NONE4")){
			description_type = 3;
		}

		switch(description_type){

		case 1: description_res = R.layout.tablet_list_main;
				break;
		case 2: description_res = R.layout.tablet_list_type2;
				break;
		case 3: description_res = R.layout.tablet_list_type3;
				break;
		case 4: description_res =  R.layout.tablet_list_type4;
				break;
		}
	return description_res;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id, not the position, is used as the index into records_of_related.
		viewRelatedRecordDetails(id); 
				
	} 
	
	/**
	 * Rows without a "uid" value are ignored. For context "102" the module comes from the row's
	 * moduleId, and that module's heading fields are looked up for the title.
	 */
	private void viewRelatedRecordDetails(long id) {
		Object uidObj = records_of_related.get((int) id).get("uid");
		if(uidObj != null){
			String uid = uidObj.toString();
			String titletmp = "";
			String module_id = contextId;
			if(module_id.equals("102")){
				module_id  = records_of_related.get((int) id).get("moduleId").toString();
				ArrayList<String> headFields = dbutils.getHeadingFields(module_id);
				for (int i = 0; i < headFields.size(); i++) {
					titletmp = title + records_of_related.get((int) id).get(headFields.get(i)).toString() + " " ;
				}
			}else{
				for (int i = 0; i < headings.size(); i++) {
					titletmp = title + records_of_related.get((int) id).get(headings.get(i)).toString() + " " ;
				} 
			}
			TextView detTitle = (TextView) activityMain.findViewById(R.id.detailsTitle);
			detTitle.setText(titletmp);
			// Replaces the content of the tabRecordDetails container and adds the change to the
			// back stack, so Back returns to this list.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment newFragment = new TabRecordDetails(module_id, uid, true);
			ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
			ft.addToBackStack(null);
			ft.commit();			
		}
	}
	
	@Override
    public void onClick(View v) {
			final int _btnId = v.getId();
			if (_btnId == R.id.action_btn_new_related){
					// Context "102" opens a popup of grouped menu items; the chosen item's tag is
					// taken as the module id of the record to create.
					if("102".equals(contextId.trim())){
					 
				        final QuickAction quickAction = new QuickAction(getActivity(), 3202,"");
				            
				            String query = "select module_id, menuname from cad_menuitems where grouped=1";
				            ArrayList<HashMap<String, String>> related = dbutils.getValues(query, new String[] {});
				            for (int i = 0; i < related.size(); i++) {
								String moduleId = related.get(i).get("module_id");
								String menuname = related.get(i).get("menuname");
								ActionItem nextItem = new ActionItem(2, menuname , moduleId , null);
				                nextItem.setSticky(false);
				                quickAction.addActionItem(nextItem);    
							}
				           
				            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {            
				                    @Override
				                    public void onItemClick(QuickAction source, int pos, int actionId) {              
				                            ActionItem actionItem = quickAction.getActionItem(pos);
				                            String mid = actionItem.getTag();
				                                        		// Opens the new-record screen with moduletype "0"
				                                        		// and the parent ids, expecting a result under
				                                        		// request code 1002.
				                                        		Intent intent = new Intent(getActivity(), TabRecordNew.class);				                                        		
				                                        		intent.putExtra("moduleid", mid);				                                        		
				                                        		intent.putExtra("moduletype","0");	 
				                                        		intent.putExtra("base64String", "");										
				                                        		intent.putExtra("parentId", parentId);
				                                        		intent.putExtra("parentUID", parentUID);
				                                        		intent.putExtra("menuname",dbutils.getModuleMenuName(mid));
				                                        		startActivityForResult(intent, 1002);
				                    }

									@Override
									public void onItemClick(QuickAction source,
											int pos, int actionId,
											ArrayList vec, String lookupstring) {
									}

									@Override
									public void onItemClick(QuickAction source,
											String selectedDate) {
									}
				            });       
				   
				        quickAction.show(v);
					}else{
						// moduletype must be numeric text; Integer.parseInt throws
						// NumberFormatException otherwise.
						if(Integer.parseInt(moduletype)==7){
							boolean result = true;
							// onPreCreateJSON takes precedence over onCreateJSON, and a false
							// result stops creation. A match counts only at index 2 or later in
							// the script text.
							if(this.onPreCreateScript.indexOf("onPreCreateJSON") >1){
								result = invokePreCreateJSON("onPreCreateJSON()");
							}else if(this.onPreCreateScript.indexOf("onCreateJSON") >1){
								result = invokeOnCreateJSON("onCreateJSON()");
							}
							if(result){
								// Created on first use and reused by later clicks.
								if(attachmentUtils == null){
									attachmentUtils = new MeAttachmentUtils();
								}
								HashMap<String, String> dataSet = new HashMap<String, String>();
								dataSet.put("moduleid", contextId);
								dataSet.put("moduletype", "7");
								dataSet.put("parentId", parentId);
								dataSet.put("parentUID", parentUID);
								dataSet.put("menuname",dbutils.getModuleMenuName(contextId));
								dataSet.put("filepath",Environment.getExternalStorageDirectory().toString());
								attachmentUtils.getAttachment(getActivity(), true, dataSet);								
							}
						}else if(Integer.parseInt(moduletype)== 5){
							// Type 5 opens the signature pad without any script check and without
							// waiting for a result.
							Intent intent = new Intent(getActivity(), TabSignaturePad.class);
							intent.putExtra("moduleid", contextId);
							intent.putExtra("moduletype", "5");
							intent.putExtra("menuname",dbutils.getModuleMenuName(contextId));
							intent.putExtra("parentId", parentId);
							intent.putExtra("parentUID", parentUID);
							startActivity(intent);
						}else{							
							boolean result = true;
							if(this.onPreCreateScript.indexOf("onPreCreateJSON") >1){
								result = invokePreCreateJSON("onPreCreateJSON()");
							}else if(this.onPreCreateScript.indexOf("onCreateJSON") >1){
								result = invokeOnCreateJSON("onCreateJSON()");
							}
							if(result){
								Intent intent = new Intent(getActivity(), TabRecordNew.class);
								intent.putExtra("moduleid", contextId);
								intent.putExtra("moduletype", moduletype);	 
								intent.putExtra("base64String", "");										
								intent.putExtra("parentId", parentId);
								intent.putExtra("parentUID", parentUID);
								intent.putExtra("menuname",dbutils.getModuleMenuName(contextId));
								startActivityForResult(intent, 1002);
							}
						}
					}

				
			} 
			else if (_btnId == R.id.findClear) {
				// Setting empty text fires afterTextChanged, which restores the full list from the
				// snapshot and hides the keyboard.
				this.searchText.setText("");				
				btnclearSearch.setVisibility(View.GONE);
			}
	}
	
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	
	/**
	 * Runs a script function in webView, waits for its answer, and reads the first element of the
	 * returned JSON array. "select" builds a JSON of the parent record's fields and calls the
	 * function named in invoke recursively, returning that call's result. "validate" with result
	 * "false" returns false. Any other action, and any exception, returns true.
	 */
	private boolean invokePreCreateJSON(String methodname) {
		boolean returnvalue = true;
		try{
			retflag = false;
			this.retval = "";
			 // A javascript: URL runs the call inside the page that is already loaded.
			 webView.loadUrl("javascript:"+methodname+";");
			 int i = 0;
				// wait for the script to report back through MyJS.retValue, or give up after a fixed number of spins
				while (retflag == false) {
					i++;
					if (i == 200000000) {
						retflag = true;
					}
				}
				// If the wait ends with no answer, retval is still "" and parsing throws; the
				// catch block then leaves the result true.
				JSONArray jsonArray = new JSONArray(retval);
				JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
				String action = arrayElement_0.getString("action");
				if(action.equals("select")){
					String invoke = arrayElement_0.getString("invoke"); 					
					// Without both parent ids the select step is skipped and the result stays
					// true.
					if (parentId != null && parentUID != null) {
						JSONArray FieldsArray =arrayElement_0.getJSONArray("parameters");
						JSONObject fieldobject = FieldsArray.getJSONObject(0);
						JSONArray modulefieldsArray = fieldobject.getJSONArray("modulefields");
						JSONObject fieldobjectn = modulefieldsArray.getJSONObject(0);
						String module = fieldobjectn.getString("module");
						String fields = fieldobjectn.getString("fields");  
  						HashMap<String, ?> record_of_module =  dbutils.getModuleDetails(parentId, parentUID, false);
  						STokenizer fieldvalues = new STokenizer(fields, ",");
  						// Fields "f1,f2" of module "M" with values A1 and B2 build [{"_M":{"f1" :
  						// "A1","f2" : "B2",}}], which is passed as the argument of the invoked
  						// function.
  						String Jsonstring="[{\"_"+module+"\":{";
  						while(fieldvalues.hasMoreTokens()){
 							 String jfield=fieldvalues.nextToken(); 							
 							 // A listed field missing from the parent record makes get return
 							 // null, so toString throws; the catch block leaves the result true.
 							 Jsonstring = Jsonstring + "\""+jfield+"\" : "+JSONObject.quote(record_of_module.get(jfield).toString())+",";
  						}
  						Jsonstring=Jsonstring+"}}]";
						// The follow-up function is called only if its name appears in the loaded
						// script.
						if(this.onPreCreateScript.indexOf(invoke) > 1){
	    					returnvalue = this.invokePreCreateJSON(invoke+"("+ Jsonstring +")");
	    				}
					}
					
				}else if(action.equals("validate")){
					String result = arrayElement_0.getString("result");
					arrayElement_0.getString("action");
					if(result.equals("false") ){
						returnvalue = false;
					}
				}
			
		}catch(Exception e){
			Log.v("JAC LOG invokeJSON", e.toString());
		}
		return returnvalue;
	}
	
	/**
	 * Behaves like invokePreCreateJSON, and also handles "showprompt". That action shows a dialog
	 * when there are fewer than three other buttons and always returns false, so the caller does
	 * not create the record directly. A tapped button calls the invoke function again with that
	 * button's title, and the record is created only if that call returns true.
	 */
	private boolean invokeOnCreateJSON(String methodname) {
		boolean returnvalue = true;
		try{
			retflag = false;
			this.retval = "";
			 webView.loadUrl("javascript:"+methodname+";");
			 int i = 0;
				// wait for the script to report back through MyJS.retValue, or give up after a fixed number of spins
				while (retflag == false) {
					i++;
					if (i == 200000000) {
						retflag = true;
						break;
					}
				}
				JSONArray jsonArray = new JSONArray(retval);
				JSONObject arrayElement_0 = jsonArray.getJSONObject(0);
				String action = arrayElement_0.getString("action");
				if(action.equals("select")){
					String invoke = arrayElement_0.getString("invoke"); 					
					if (parentId != null && parentUID != null) {
						JSONArray FieldsArray =arrayElement_0.getJSONArray("parameters");
						JSONObject fieldobject = FieldsArray.getJSONObject(0);
						JSONArray modulefieldsArray = fieldobject.getJSONArray("modulefields");
						JSONObject fieldobjectn = modulefieldsArray.getJSONObject(0);
						String module = fieldobjectn.getString("module");
						String fields = fieldobjectn.getString("fields");  
  						HashMap<String, ?> record_of_module =  dbutils.getModuleDetails(parentId, parentUID, false);
  						STokenizer fieldvalues = new STokenizer(fields, ",");
  						String Jsonstring="[{\"_"+module+"\":{";
  						while(fieldvalues.hasMoreTokens()){
 							 String jfield=fieldvalues.nextToken(); 							
 							 Jsonstring = Jsonstring + "\""+jfield+"\" : "+JSONObject.quote(record_of_module.get(jfield).toString())+",";
  						}
  						Jsonstring=Jsonstring+"}}]";
						if(this.onPreCreateScript.indexOf(invoke) > 1){
	    					returnvalue = this.invokeOnCreateJSON(invoke+"("+ Jsonstring +")");
	    				}
					}
					
				}else if(action.equals("showprompt")){
					final String invoke = arrayElement_0.getString("invoke");
					String title = arrayElement_0.getString("title");
					String cancelbuttontitle = arrayElement_0.getString("cancelbuttontitle");
					JSONArray FieldsArray =arrayElement_0.getJSONArray("otherbuttontitles");
					int arrlen = FieldsArray.length();
					String[] otherbuttons = new String[arrlen];
					for(int n=0;n < arrlen;n++){
						otherbuttons[n] = FieldsArray.getString(n);
					}

					if(arrlen < 3){ //Only Alert
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
						dlgAlert.setTitle(getString(R.string.app_name));
						// Text containing "$" is looked up as a message: everything after the
						// first character is passed to getMessage. "$save.prompt" looks up
						// "save.prompt".
						if(title.indexOf("$") > -1){
							title = Me.getMessage(title.substring(1));
						}
						dlgAlert.setMessage(title);
						
						if(otherbuttons.length > 0){
							if(otherbuttons[0].indexOf("$") > -1){
								otherbuttons[0] = Me.getMessage(otherbuttons[0].substring(1));
							}
							final String otherbuttontitle = otherbuttons[0];
							dlgAlert.setPositiveButton(otherbuttontitle, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//Positive Button
									if(TabRecordRelatedList.this.onPreCreateScript.indexOf(invoke) > 1){
				    					// The call receives the displayed button title in single
				    					// quotes; a title of Yes gives invoke('Yes').
				    					boolean result = TabRecordRelatedList.this.invokeOnCreateJSON(invoke+"('"+ otherbuttontitle +"')");
				    					if(result){
				    						Intent intent = new Intent(getActivity(), TabRecordNew.class);
				    						intent.putExtra("moduleid", TabRecordRelatedList.this.contextId);
				    						intent.putExtra("moduletype", TabRecordRelatedList.this.moduletype);	 
				    						intent.putExtra("base64String", "");										
				    						intent.putExtra("parentId", TabRecordRelatedList.this.parentId);
				    						intent.putExtra("parentUID", TabRecordRelatedList.this.parentUID);
				    						intent.putExtra("menuname",TabRecordRelatedList.this.dbutils.getModuleMenuName(TabRecordRelatedList.this.contextId));
				    						TabRecordRelatedList.this.startActivityForResult(intent, 1002);
				    					}
									}								
								}
							});
						}
						if(otherbuttons.length > 1){
							if(otherbuttons[1].indexOf("$") > -1){
								otherbuttons[1] = Me.getMessage(otherbuttons[1].substring(1));
							}
							final String otherbuttontitle = otherbuttons[1];
							dlgAlert.setNeutralButton(otherbuttontitle, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//Neutral Button
									if(TabRecordRelatedList.this.onPreCreateScript.indexOf(invoke) > 1){
				    					boolean result = TabRecordRelatedList.this.invokeOnCreateJSON(invoke+"('"+ otherbuttontitle +"')");
				    					if(result){
				    						Intent intent = new Intent(getActivity(), TabRecordNew.class);
				    						intent.putExtra("moduleid", TabRecordRelatedList.this.contextId);
				    						intent.putExtra("moduletype", TabRecordRelatedList.this.moduletype);	 
				    						intent.putExtra("base64String", "");										
				    						intent.putExtra("parentId", TabRecordRelatedList.this.parentId);
				    						intent.putExtra("parentUID", TabRecordRelatedList.this.parentUID);
				    						intent.putExtra("menuname",TabRecordRelatedList.this.dbutils.getModuleMenuName(TabRecordRelatedList.this.contextId));
				    						TabRecordRelatedList.this.startActivityForResult(intent, 1002);
				    					}
									}								
								}
							});
						}
						if(cancelbuttontitle.indexOf("$") > -1){
							cancelbuttontitle = Me.getMessage(cancelbuttontitle.substring(1));
						}
						
						// The null listener makes Cancel simply close the dialog.
						dlgAlert.setNegativeButton(cancelbuttontitle, null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
					}
					// With three or more other buttons no dialog is shown, yet the result is still
					// false.
					returnvalue = false;
					
				}else if(action.equals("validate")){
					String result = arrayElement_0.getString("result");
					if(result.equals("false")){
						returnvalue = false;
					}
				}
			
		}catch(Exception e){
			Log.v("JAC LOG invokeOnCreateJSON", e.toString());
		}
		return returnvalue;
	}
	
	
	/**
	 * Bridge exposed to the script WebView as "meandroid". retValue hands a script's answer to the
	 * waiting invoke methods; retAlertValue shows a message. Bridge calls arrive off the UI
	 * thread, so the dialog is posted with runOnUiThread.
	 */
	public class MyJS {
		@JavascriptInterface
		public void retValue(String string) {
			// retval is written before retflag, so the waiting loop, once it sees the flag, reads
			// the new answer.
			TabRecordRelatedList.this.retval = string;
			TabRecordRelatedList.this.retflag = true;
		}
		@JavascriptInterface
		public void retAlertValue(final String string) {
			getActivity().runOnUiThread(new Runnable() {
			public void run() {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			// A leading "$" marks a message key; the rest of the string is passed to getMessage.
			if(string.startsWith("$")){
				dlgAlert.setMessage(Me.getMessage(string.substring(1)));
			}else{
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
