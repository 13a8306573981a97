/*
 * Connects native record screens to a page loaded in a WebView. Each invoke method runs a named
 * JavaScript function with loadUrl, then loops until the page calls retValue on the inner
 * interface class or a fixed iteration count runs out, and reads the answer from the shared retval
 * field. Most answers are JSON arrays whose first element (every element in invokeOnSaveJSON)
 * carries an action. A select action makes the code query local data through DBUtils and call the
 * page function named in invoke with the results, recursing until some other action comes back;
 * validate yields a result and update writes fields. Call setContext and setWebView before any
 * invoke method.
 */
package com.me.utils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one exchange with the page at a time, because every invoke method clears
 * and then reads the same retval and retflag pair; the nested calls made by select recursion start
 * only after the previous answer has been read, so they do not overlap.
 */
public class JavaScriptAPI {

	/**
	 * Used to build alert dialogs and to read the app name string; set through setContext.
	 */
	Context context;
	/**
	 * Target of every loadUrl call, and the view whose post moves dialog work onto its thread; set
	 * through setWebView.
	 */
	WebView webView;
	MeApp Me = new MeApp();
	/**
	 * Every database call in this class goes through this one DBUtils instance.
	 */
	DBUtils dbutils = new DBUtils();
	/**
	 * Last answer posted by the page through retValue. It is volatile so the polling loops on the
	 * calling thread see a value written from the JavaScript bridge thread; each exchange resets
	 * it to an empty string before loadUrl.
	 */
	volatile String retval = "";
	/**
	 * Set to true by retValue when an answer arrives, and by the polling loops themselves when
	 * their count runs out, so false means an answer is still awaited.
	 */
	volatile boolean retflag = false;
	public void setContext(Context Ctx) {
		context = Ctx;
	}
	public void setWebView(WebView web) {
		webView = web;
	}
	/**
	 * Methods the page calls back into once an instance is exposed to it as a JavaScript
	 * interface; they write into or read from the enclosing JavaScriptAPI's state.
	 */
	public class MeJavaScriptInterface {
		/**
		 * Stores the page's answer first and raises retflag second; the order matters because a
		 * polling loop that sees retflag true reads retval at once, so the value must already be
		 * in place.
		 */
		@JavascriptInterface
		public void retValue (String retSring)
		{
			retval = retSring;
			retflag = true;
		}
		/**
		 * Shows a message from the page in a dialog titled with the app name, with a single button
		 * that only closes it.
		 */
		@JavascriptInterface
		public void retAlertValue (final String retSring)
		{
			// JavascriptInterface methods run on a background thread, so the dialog is built
			// inside a Runnable posted to the WebView, which runs it on the UI thread where
			// dialogs may be shown.
			webView.post(new Runnable() {
			public void run() {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
			// A leading $ marks a message key: for "$saved" the text "saved" is passed to
			// Me.getMessage and its result is shown, while any other text is shown as it is.
			if (retSring.startsWith("$")) {
			dlgAlert.setMessage(Me.getMessage(retSring.substring(1)));
			} else {
				dlgAlert.setMessage(retSring);
			}
			
			dlgAlert.setTitle(context.getString(R.string.app_name));
			dlgAlert.setPositiveButton(Me.getMessage("ok", R.string.OK), null);
			dlgAlert.setCancelable(true);
			dlgAlert.show();
			}
			});
		}
	}
	
	/**
	 * Runs the page's pre-save hook and returns its verdict as a string. A select answer with a
	 * non-empty invoke is served with contentNew as the current record, and the named function is
	 * called with the results, recursing until the page answers validate, whose result field is
	 * returned. Any other action, an empty invoke, or any exception (logged) yields "false".
	 */
	public String invokePreSaveJSON(String methodname,ContentValues contentNew) {

		String returnresult = "false";
		try {
			retflag = false;
			retval = "";
			String Jsonstring = "";
			webView.loadUrl("javascript:"+methodname+";");
			// spin until the page answers through retValue, or give up after a fixed count
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
			// Only the first element of the answer is read; an empty or non-JSON retval, as left
			// when the count runs out with no answer, throws into the catch below.
			JSONArray jsonArray =  new JSONArray(retval);
			JSONObject element = jsonArray.getJSONObject(0);
			String action = element.getString("action");
			if (action.equals("select")) {
				String invoke = element.getString("invoke");
				if (invoke != null && invoke.length() > 0) {
					// Example: invoke "checkDup" with results text [...] makes the next call load
					// javascript:checkDup([...]);, so the recursion goes as deep as the page
					// chains selects.
					Jsonstring = getSelectReturnString(element,contentNew);
					returnresult = invokePreSaveJSON(invoke+"("+Jsonstring+")",contentNew);
				}
				return returnresult;
			} else if (action.equals("validate")) {
				// Parses retval again; it still holds the same text as jsonArray, so
				// validateElement carries the same content as element.
				JSONArray validateArray = new JSONArray(retval);
	        	JSONObject validateElement = validateArray.getJSONObject(0);
				returnresult = validateElement.getString("result");
	        	return returnresult;
			}
		} catch (Exception e) {
			Me.appLog("Exception: "+e.toString());
			e.printStackTrace();
		}
		return returnresult;
		
	}

	/**
	 * Runs a post-create hook whose outcome is written into defaults instead of returned. A select
	 * answer is served without any current record and fed back to the named function; an update
	 * answer puts its first field and value into defaults, but only when toscreen is "yes". Other
	 * actions and exceptions leave defaults unchanged, with exceptions logged.
	 */
	public void invokePostCreateJSON(String methodname,HashMap<String,String> defaults) {
	
		try {
			retflag = false;
			retval = "";
			webView.loadUrl("javascript:"+methodname+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
        	
			JSONArray jsonArray =  new JSONArray(retval);
			JSONObject element = jsonArray.getJSONObject(0);
			String action = element.getString("action");
			String invoke = null;
			if (action.equals("select")) {
				invoke = element.getString("invoke");
				String Jsonstring = getSelectReturnStringWithoutData(element);
				invokePostCreateJSON(invoke+"("+Jsonstring+")",defaults); 
				return;
			} else if (action.equals("update")) {
				// Only index 0 of fields is used; any further entries in the array are ignored.
				JSONObject fieldobject = element.getJSONArray("fields").getJSONObject(0);
				String field = fieldobject.getString("field");
				String value = fieldobject.getString("value");
				String toscreen = element.getString("toscreen");
				if (toscreen.equals("yes")) {
					defaults.put(field, value);
				}
				return;
			}
		} catch (Exception e) {
			Me.appLog("Exception on invokePostCreateJSON: "+e.getMessage());
		}
		return;
	}
	
	/**
	 * Turns a select answer into the argument text for its invoke call. Each entry of parameters
	 * becomes one map from module name to its fields string, plus filter and isfromscreen (empty
	 * when absent). The list of maps and a copy of contentNew go to dbutils.getSelectDataForHtml,
	 * and the rows that come back are serialized by sendSelectDataJsonToHtml. Any exception is
	 * printed and the result is an empty string.
	 */
	public String getSelectReturnString(JSONObject element, ContentValues contentNew) {
		String strReturnSelect = "";
		try
		{
			String invoke = element.getString("invoke");
			JSONArray parameters = element.getJSONArray("parameters");
			ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String, String>>();
			for (int j=0; j < parameters.length(); j++) {
				JSONObject obj = parameters.getJSONObject(j);
				JSONArray modulefields = obj.getJSONArray("modulefields");
				HashMap<String,String> _hash = new HashMap<String,String>();
				for (int k=0; k < modulefields.length(); k++) {
					JSONObject objModule = modulefields.getJSONObject(k);
					String module = objModule.getString("module");
					String fields = objModule.getString("fields");
					// All entries of one parameter share this map, so a module named twice in
					// modulefields keeps only its last fields value, and a module named filter or
					// isfromscreen is overwritten below.
					_hash.put(module, fields);
				}
				//Filter
				String filter = "";
				// org.json getString throws when the key is missing, so the empty catch turns an
				// absent filter into an empty string rather than aborting the whole select.
				try { filter = obj.getString("filter"); } catch (Exception ex) {}
				_hash.put("filter",filter);

				String isfromscreen = "";
				try { isfromscreen = obj.getString("isfromscreen"); } catch (Exception ex) {}
				_hash.put("isfromscreen",isfromscreen);

				
				hashModuleDetails.add(_hash);
			}
			
			HashMap<String, Object> hashNew = new HashMap<String, Object>();
			// ContentValues is copied key by key because getSelectDataForHtml takes a
			// HashMap<String, Object>.
			for (String key : contentNew.keySet()) {
			    String myKey = key;
			    Object myValue = contentNew.get(key);
			    hashNew.put(myKey, myValue);
			}
			
			ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbutils.getSelectDataForHtml(hashModuleDetails, hashNew);
			strReturnSelect =  sendSelectDataJsonToHtml(invoke, hashModuleDetails, moduleData);
			
		} catch(Exception ex) { 
			ex.printStackTrace();
		}
		return strReturnSelect;
	}
	
	/**
	 * Works like getSelectReturnString, except that no current record is passed (an empty map) and
	 * fields may arrive as a JSON array as well as a string.
	 */
	public String getSelectReturnStringWithoutData(JSONObject element) {
		String strReturnSelect = "";
		try
		{
			String invoke = element.getString("invoke");
			JSONArray parameters = element.getJSONArray("parameters");
			ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String, String>>();
			for (int j=0; j < parameters.length(); j++) {
				JSONObject obj = parameters.getJSONObject(j);
				JSONArray modulefields = obj.getJSONArray("modulefields");
				HashMap<String,String> _hash = new HashMap<String,String>();
				for (int k=0; k < modulefields.length(); k++) {
					JSONObject objModule = modulefields.getJSONObject(k);
					String module = objModule.getString("module");
					String fields = "";
					JSONArray fldArray = null;
					try { 
						// When fields is not an array, getJSONArray throws, the trace is printed,
						// and the string form below is used instead.
						fldArray = objModule.getJSONArray("fields"); 
					} catch (Exception ex) { 
						ex.printStackTrace();
					}
					if( fldArray != null ) {
						// Array entries are joined with commas: ["name","city"] gives "name,city"
						// once the last comma is cut. An empty array leaves fields empty, so the
						// cut throws and the outer catch makes the whole result an empty string.
						for(int f=0; f < fldArray.length(); f++) {
							fields += fldArray.getString(f) + ","; 
						}
						fields = fields.substring(0, fields.length()-1);
					} else {
						fields = objModule.getString("fields");	
					}
					_hash.put(module, fields);
				}
				//Filter
				String filter = "";
				try { filter = obj.getString("filter"); } catch (Exception ex) {}
				_hash.put("filter",filter);

				String isfromscreen = "";
				try { isfromscreen = obj.getString("isfromscreen"); } catch (Exception ex) {}
				_hash.put("isfromscreen",isfromscreen);
				
				hashModuleDetails.add(_hash);
			}
			
			HashMap<String, Object> hashNew = new HashMap<String, Object>();
			
			ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbutils.getSelectDataForHtml(hashModuleDetails, hashNew);
			strReturnSelect =  sendSelectDataJsonToHtml(invoke, hashModuleDetails, moduleData);
			
		} catch(Exception ex) { 
			ex.printStackTrace();
		}
		return strReturnSelect;
	}
	
	/**
	 * Serializes query results for the page. Group i of hashModuleDetails pairs with
	 * moduleData.get(i), so both lists must be in the same order and moduleData needs at least as
	 * many entries. Each row becomes one JSON object in which every key of that group's map,
	 * module names as well as filter and isfromscreen, points to the same row object. Groups are
	 * joined by commas so they arrive as separate arguments of the invoke call; invoke itself is
	 * not used here.
	 */
	public String sendSelectDataJsonToHtml(String invoke, ArrayList<HashMap<String, String>> hashModuleDetails, ArrayList<ArrayList<HashMap<String, String>>> moduleData) {
		
		String strJsonToHtml = "";
		
		for(int i=0; i<hashModuleDetails.size(); i++) {
			JSONArray jsonArray = new JSONArray();
			HashMap<String, String> moduleDetails = hashModuleDetails.get(i);
			ArrayList<HashMap<String, String>> data = moduleData.get(i);
			for(int jj=0; jj<data.size(); jj++) {
				HashMap<String, String> hash = data.get(jj);
				JSONObject objJson = new JSONObject();
				JSONObject obj = new JSONObject(hash);
				for(String key : moduleDetails.keySet()) {
					try {
						// Keys accepted by dbutils.isNumeric are written with a leading underscore
						// ("12" would become "_12"), because a JavaScript identifier cannot start
						// with a digit; other keys are used as they are.
						if( dbutils.isNumeric(key) ) {
							objJson.put("_"+key, obj);
						} else {
							objJson.put(key, obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
					
				}
				jsonArray.put(objJson);
			}
			
			strJsonToHtml += jsonArray.toString().replace("%", "\\u0025") + ",";
		}
		// Drops the trailing comma. With no groups the string is empty and substring(0, -1) throws
		// StringIndexOutOfBoundsException, which this method does not catch.
		String _strJsonToHtml = strJsonToHtml.substring(0, strJsonToHtml.length() - 1);
		return _strJsonToHtml;
	}
	
	

	/**
	 * Fills default values into the new record through two rounds with the page. fieldsOnDefault
	 * answers with entries separated by |, each either a field name or name-args, where args is a
	 * comma list of field names. For every entry the matching getDefaultValueOf function is
	 * called, and its answer is written to contentNew, towriteXml and sendTo. Empty entries are
	 * skipped, and an empty first answer does nothing.
	 */
	public void invokeFieldsOnDefault(ContentValues contentNew,ArrayList<HashMap<String, String>> entityDetails,ArrayList<HashMap<String, String>> towriteXml,ArrayList<HashMap<String, String>> sendTo) {
		
		try {
			retflag = false;
			retval = "";
			webView.loadUrl("javascript:fieldsOnDefault();");
			int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	if (retval.length() > 0) {
	        	// Example: "Status|Owner-Account,Region" yields getDefaultValueOfStatus(); and
	        	// getDefaultValueOfOwner(a,r); where a and r are the quoted contentNew values of
	        	// Account and Region; a field missing from contentNew is sent as the string
	        	// "null".
	        	String retv[] = retval.split(Pattern.quote("|"));
	        	for (int r = 0; r < retv.length; r++) {
	        		String splitstr = retv[r].toString();
	        		if (splitstr.length() > 0) {
	        			String[] sub = splitstr.split(Pattern.quote("-"));
	        			String arguments = "";
	        			String methodcall = "";
	        			if (sub.length > 1) {
	        				// Empty names in the list, as in "Owner-Account,,Region", are skipped;
	        				// if every name is empty, arguments stays empty and the cut below
	        				// throws, which ends the whole loop through the outer catch.
	        				String[] argComma = sub[1].split(Pattern.quote(","));
	        				for (int c = 0; c < argComma.length; c++) {
	        					String cStr = argComma[c].toString();
	        					if (cStr.length() > 0) {
	        						arguments += jsString(contentNew.getAsString(cStr))+",";
	        					}
	        				}
	        				arguments = arguments.substring(0, arguments.length() - 1);
	        				methodcall = "getDefaultValueOf"+sub[0]+"("+arguments+");";
	        			} else {
	        				methodcall = "getDefaultValueOf"+splitstr+"();";
	        			}
	        			// The flag and value are reset before each call so the loop below waits
	        			// for this call's answer, not the previous one.
	        			retflag = false;
	        			retval = "";
	        			webView.loadUrl("javascript:"+methodcall);

	        			int j = 0;
	        			while (retflag == false) {
	        				j = j + 1;
	        				if (j == 200000000) {
	        					retflag = true;
	        				}
	        			}
	        			if (retval != null) {
	        			// An answer with a dot, such as "P.name", is read as parent id and field
	        			// tag. getXmlTagOfParent finds the entityDetails field whose field_length
	        			// is P, that field's contentNew value is taken as the parent's UID, and
	        			// the parent record's name value becomes the default. Only the text
	        			// between the first and second dot is used as the tag.
	        			if(retval.contains(".")){
	        				
	        				String[] dotAr = retval.split(Pattern.quote("."));
	        				String pid = dotAr[0];
	        				String pXmlTag = dotAr[1];

	        				String cXmlTag = getXmlTagOfParent(pid, entityDetails);

	        				String pUID = contentNew.getAsString(cXmlTag);
	        				boolean showdeletedrecords = false;
	        				HashMap<String, ?> contentParent =dbutils.getModuleDetails(pid, pUID, showdeletedrecords);

	        				String pValue = (String)contentParent.get(pXmlTag);
	        				
	        				// The value is stored under sub[0], which is the whole entry when it
	        				// had no dash, so the field name is always the part before any dash.
	        				contentNew.put(sub[0], pValue);
	        				updateDataStore(sub[0], pValue,towriteXml,sendTo);
	        				
	        			}else {
		        			// An answer without a dot is stored as it is, including the empty
		        			// string left when the count runs out.
		        			contentNew.put(sub[0], retval);
		        			updateDataStore(sub[0],retval,towriteXml,sendTo);
	        			}
	        			}
	        		}
	        	}
	        	
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Records one changed field in two parallel lists: towriteXml rows hold xml_tag and value, and
	 * sendTo rows hold fieldname, fieldvalue and attributes. The first row with a matching name is
	 * updated in place; otherwise a new row is appended, with attributes "0" in sendTo. towriteXml
	 * must not be null, while a null sendTo is skipped.
	 */
	private void updateDataStore(String xml_tag,String value,ArrayList<HashMap<String, String>> towriteXml,ArrayList<HashMap<String, String>> sendTo) {
		boolean isExistsinXml=false;
		boolean isExistsinSendTo=false;
		for(int t=0;t<towriteXml.size();t++){
			HashMap<String, String>	hmap = towriteXml.get(t);
			String fieldname = hmap.get("xml_tag");
			if(xml_tag.equals(fieldname)){
				hmap.put("value", value);
				isExistsinXml = true;
				break;
			}
		}
		if(!isExistsinXml){
			HashMap<String, String>	hmap = new HashMap<String, String>();
			hmap.put("xml_tag", xml_tag);
			hmap.put("value",value);
			towriteXml.add(hmap);
		}
		
		if(sendTo != null){
			for(int t=0;t<sendTo.size();t++){
				HashMap<String, String>	hmap = sendTo.get(t);
				String fieldname = hmap.get("fieldname");
				if(xml_tag.equals(fieldname)){
					hmap.put("fieldvalue", value);
					isExistsinSendTo = true;
					break;
				}
			}
			if(!isExistsinSendTo ){
				HashMap<String, String> sendEntry = new HashMap<String, String>();
				sendEntry.put("fieldname", xml_tag);
				sendEntry.put("attributes", "0");
				sendEntry.put("fieldvalue", value);
				sendTo.add(sendEntry);
			}
		}
	}
	/**
	 * Returns the trimmed xml_tag of the first entityDetails row whose trimmed field_length equals
	 * the given id, or an empty string when none matches; a row lacking field_length, or a matched
	 * row lacking xml_tag, throws NullPointerException.
	 */
	private String getXmlTagOfParent(String field_length,ArrayList<HashMap<String, String>> entityDetails){
		String xml_tag="";
		int rowCount = entityDetails.size();
		HashMap<String, String> details;
		for (int i = 0 ; i< rowCount;i++ ){
			details = entityDetails.get(i);
			String field_len = details.get("field_length").trim();
			if (field_len.equals(field_length)){
				xml_tag = details.get("xml_tag").trim();
				break;
			}
		}
		return(xml_tag);
	}
	
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Runs the page's on-save hook and applies what it asks for; unlike the other hooks, every
	 * element of the answer array is acted on in order. Select elements are served from contentNew
	 * and fed back to their invoke function by recursion, and update elements are written with
	 * JSONUtils.updateRecord. Nothing is returned, and exceptions are logged and printed.
	 */
	public void invokeOnSaveJSON(String moduleId,String methodname,ContentValues contentNew) {
		try {
			
			retflag = false;
			retval = "";
			
			webView.loadUrl("javascript:"+methodname+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
			
			JSONArray jsonArray =  new JSONArray(retval);
			
			for (int j=0; j < jsonArray.length(); j++) {
			
			JSONObject element = jsonArray.getJSONObject(j);
			String action = element.getString("action");
			String invoke = null;
			String Jsonstring = "";
			if (action.equals("select")) {
				invoke = element.getString("invoke");
				if (invoke != null && !invoke.equals("")) {
					Jsonstring = getSelectReturnString(element,contentNew);
					invokeOnSaveJSON(moduleId,invoke+"("+Jsonstring+")",contentNew); 
				}
			} else if (action.equals("update")) {
				String module = element.getString("module");
				String uid = element.getString("uid");
				// Single quotes are stripped from the uid, so a script that sends '42' and one
				// that sends 42 name the same record.
				uid = uid.replaceAll("'", "");
				String upsync = element.getString("upsync");
				JSONArray FieldsArray = element.getJSONArray("fields");
				
				// When the update targets the module being saved, the contentNew value of each
				// field dbutils lists for moduleId is appended to the fields array as a value and
				// field pair. They are appended, not merged, so a field the page already listed
				// appears twice; a failure while appending is ignored and the update still runs.
				if(moduleId.equals(module)){
					ArrayList<String> mandFields = dbutils.getMantadatoryFields(moduleId);
					if(mandFields != null){
						try{
							for(int m=0; m < mandFields.size(); m++){
								
									String xml_tag = mandFields.get(m);
									String val = contentNew.getAsString(xml_tag);
									
									JSONObject mandObj = new JSONObject();
									mandObj.put("value",val);
									mandObj.put("field",xml_tag);
									FieldsArray.put(mandObj);
							}
							
						}catch(Exception e){
						}
					}
				}
				if (uid.contains(Pattern.quote("'"))) {
					uid.replaceAll(Pattern.quote("'"), "");
				}
				JSONUtils jsUtils = new JSONUtils();
				jsUtils.updateRecord(module, uid, upsync, FieldsArray);
			}
			}
			return;
		} catch (Exception e) {
			Me.appLog("Exception: "+e.getMessage());
			e.printStackTrace();
		}
		return;
		
	}

	/**
	 * Asks the page whether a record may be created under the given parent. Select answers are
	 * served with the parent record as context and fed back by recursion; a validate answer gives
	 * false only for "false"; a showprompt answer shows a dialog and returns false, leaving any
	 * further step to the button. Other actions and any exception give true.
	 */
	public boolean invokePreCreateJSON(String methodname,String parentId,String parentUID,String onPreCreateScript)  {

		boolean returnvalue = true;
		String invoke;
		JSONArray FieldsArray;
		try {
			
			retflag = false;
			retval = "";

			webView.loadUrl("javascript:"+methodname+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
			JSONArray jsonArray =  new JSONArray(retval);
			JSONObject element = jsonArray.getJSONObject(0);
			String action = element.getString("action");
			if (action.equals("select")) {

				invoke = element.getString("invoke");
				FieldsArray = element.getJSONArray("parameters");
				ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String, String>>();
				for (int j=0; j < FieldsArray.length(); j++) {
					JSONObject obj = FieldsArray.getJSONObject(j);
					JSONArray modulefields = obj.getJSONArray("modulefields");
					HashMap<String,String> _hash = new HashMap<String,String>();
					for (int k=0; k < modulefields.length(); k++) {
						JSONObject objModule = modulefields.getJSONObject(k);
						String module = objModule.getString("module");
						String fields = objModule.getString("fields");
						_hash.put(module, fields);
					}
					//Filter
					String filter = "";
					// Unlike getSelectReturnString, isfromscreen is not read here, so the maps
					// carry only module fields and filter.
					try { filter = obj.getString("filter"); } catch (Exception ex) {}
					_hash.put("filter",filter);
					hashModuleDetails.add(_hash);
				}
				
				HashMap<String, ?> record_of_module = dbutils.getModuleDetails(parentId, parentUID, false);
				
				
				// The parent record map is cast and passed straight through as the record the
				// query may draw on.
				ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbutils.getSelectDataForHtml(hashModuleDetails, (HashMap<String, Object>) record_of_module);
				String jsonSelectString = sendSelectDataJsonToHtml(invoke, hashModuleDetails, moduleData);
				returnvalue = invokePreCreateJSON(invoke+"("+jsonSelectString+")",parentId,parentUID,onPreCreateScript);
				return returnvalue;
			} else if(action.equals("showprompt")){
				
				invoke = element.getString("invoke");
				String title = element.getString("title");
				String cancelbuttontitle = element.getString("cancelbuttontitle");
				FieldsArray = element.getJSONArray("otherbuttontitles");
				int arrlen = FieldsArray.length();
				String otherbuttons[] = new String[arrlen];
				for (int n=0; n < arrlen; n++) {
					otherbuttons[n] = FieldsArray.getString(n);
				}
				// The dialog is built only with fewer than three other buttons, and only the first
				// of them is used; with three or more nothing is shown, but false is still
				// returned.
				if (arrlen < 3){
					
					AlertDialog.Builder dlgAlert;
					dlgAlert  = new AlertDialog.Builder(context);
					dlgAlert.setTitle(context.getString(R.string.app_name));
					// Any $ in the text, not only a leading one, makes the code drop the first
					// character and pass the rest to Me.getMessage; "$title" thus sends "title".
					if (title.indexOf("$") > -1) {
						title = Me.getMessage(title.substring(1));
					}
					dlgAlert.setMessage(title);
					if (otherbuttons.length > 0) {
					String otherbuttontitle;
					if (otherbuttons[0].indexOf("$") > -1) {
						otherbuttons[0] = Me.getMessage(otherbuttons[0].substring(1));
					}
					otherbuttontitle = otherbuttons[0]; 
					dlgAlert.setPositiveButton(otherbuttons[0], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clicking the first button calls invoke with that button's title,
							// possibly replaced, but only if onPreCreateScript contains invoke at
							// an index above 1, so a name found at position 0 or 1 is not called.
							if (onPreCreateScript.indexOf(invoke) > 1) {
								webView.loadUrl("javascript:"+invoke+"("+jsString(otherbuttontitle)+");");
							}
						}
					});
					}
					if (cancelbuttontitle.indexOf("$") > -1) {
						cancelbuttontitle = Me.getMessage(cancelbuttontitle.substring(1));
					}
					// A null listener means the cancel button only closes the dialog.
					dlgAlert.setNegativeButton(cancelbuttontitle, null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();	
				}
				return false;
			} else if (action.equals("validate")) {
				String result = element.getString("result");
				if (result.equals("false")) {
					return false;
				} else {
					returnvalue = true;
				}
				return returnvalue;
			}
		
		}catch (Exception e) {
			Log.v("JAC LOG invokeJSON",e.toString());
		}
		
		return returnvalue;
	}

	/**
	 * Runs the same select and validate exchange as invokePreCreateJSON, but for editing: the
	 * record given by moduleid and uid is the query context, there is no prompt action, and
	 * anything other than a validate "false", including exceptions, gives true.
	 */
	public boolean invokeEditJSON(String methodname,String moduleid, String uid)  {
		
		boolean returnvalue = true;
		String invoke;
		JSONArray FieldsArray;
		
		try
		{
			retflag = false;
			retval = "";

			webView.loadUrl("javascript:"+methodname+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
			JSONArray jsonArray =  new JSONArray(retval);
			JSONObject element = jsonArray.getJSONObject(0);
			String action = element.getString("action");
			if (action.equals("select")) {

				invoke = element.getString("invoke");
				FieldsArray = element.getJSONArray("parameters");
				ArrayList<HashMap<String, String>> hashModuleDetails = new ArrayList<HashMap<String, String>>();
				for (int j=0; j < FieldsArray.length(); j++) {
					JSONObject obj = FieldsArray.getJSONObject(j);
					JSONArray modulefields = obj.getJSONArray("modulefields");
					HashMap<String,String> _hash = new HashMap<String,String>();
					for (int k=0; k < modulefields.length(); k++) {
						JSONObject objModule = modulefields.getJSONObject(k);
						String module = objModule.getString("module");
						String fields = objModule.getString("fields");
						_hash.put(module, fields);
					}
					//Filter
					String filter = "";
					try { filter = obj.getString("filter"); } catch (Exception ex) {}
					_hash.put("filter",filter);
					hashModuleDetails.add(_hash);
				}
				
				HashMap<String, ?> record_of_module = dbutils.getModuleDetails(moduleid, uid, false);
				
				ArrayList<ArrayList<HashMap<String, String>>> moduleData = dbutils.getSelectDataForHtml(hashModuleDetails, (HashMap<String, Object>) record_of_module);
				String jsonSelectString = sendSelectDataJsonToHtml(invoke, hashModuleDetails, moduleData);
				
				returnvalue = invokeEditJSON(invoke+"("+jsonSelectString+")", moduleid, uid);
				return returnvalue;
			} else if (action.equals("validate")) {
				String result = element.getString("result");
				if (result.equals("false")) {
					return false;
				} else {
					returnvalue = true;
				}
				return returnvalue;
			}
			
		
		}catch (Exception e) {
			Log.v("JAC LOG invokeJSON",e.toString());
		}
		
		return returnvalue;
	}

	/**
	 * Collects values the page wants before a delete and returns the answer of its onDelete
	 * function. fieldsOnDelete answers with a comma-separated list of field references, each
	 * looked up in the stored record moduleid/uid or in a record it points to. The quoted values
	 * become onDelete's arguments in the same order; the raw answer is returned, or "true" when
	 * any step throws.
	 */
	public String invokeFieldsOnDelete(String moduleid, String uid) {
		
		String returnvalue = "true";
		
		try {
			retflag = false;
			retval = "";
			webView.loadUrl("javascript:fieldsOnDelete();");
			int i = 0;
			while (retflag == false) {
				i = i + 1;
				if (i == 200000000) {
					retflag = true;
				}
			}
			
			STokenizer fieldvalues = new STokenizer(retval, ",");
			String childmid = "";
			String sendvalues = "";
			String childuid = "";
			String refFieldXml = "";
			
			HashMap<String, ?> contentNew = dbutils.getModuleDetails(moduleid, uid, false);
			HashMap<String, ?> contentNewChild;
			while(fieldvalues.hasMoreTokens()) {
				String jfield = fieldvalues.nextToken();
				// The part before a dot names a module: this, This or moduleid read the stored
				// record itself, so "this.name" and "name" give the same value. For any other
				// module, the field named by getRefFieldXml, tried with the module pair in both
				// orders, is read from the stored record and used as the other record's UID.
				if (jfield.indexOf(".") > 0) {
					childmid = jfield.substring(0, jfield.indexOf("."));
					if (childmid.equals("this") || childmid.equals("This") || childmid.equals(moduleid)) {
						jfield = jfield.substring(jfield.indexOf(".") + 1);
						sendvalues += jsString((String)contentNew.get(jfield)) + ",";
					} else {
						jfield = jfield.substring(jfield.indexOf(".") + 1);
						refFieldXml = dbutils.getRefFieldXml(moduleid, childmid);
						if (refFieldXml.equals("")) {
							refFieldXml = dbutils.getRefFieldXml(childmid, moduleid);
						}
						childuid = (String)contentNew.get(refFieldXml);
						contentNewChild = dbutils.getModuleDetails(childmid, childuid, false);
						sendvalues += jsString((String)contentNewChild.get(jfield)) + ",";
					}
				} else {
					sendvalues += jsString((String)contentNew.get(jfield)) + ",";
				}
			}
			// Drops the trailing comma; if no references came back the string is empty, the cut
			// throws, and the method returns "true" without calling onDelete.
			sendvalues = sendvalues.substring(0,sendvalues.length()-1);
			retval = "";
			retflag = false;
			webView.loadUrl("javascript:onDelete("+sendvalues+");");
			i = 0;
			while (retflag == false) {
				i = i + 1;
				if (i == 200000000) {
					retflag = true;
				}
			}
			// retval is returned as received, so when the count runs out without an answer the
			// result is an empty string, not "true".
			returnvalue = retval;
			retflag = false;
			retval = "";
		} catch (Exception e)  {
			e.printStackTrace();
		}
		return returnvalue;
		
	}
	
	/**
	 * Runs the delete-time exchange, with the select served by hand instead of through
	 * getSelectDataForHtml. Only the first parameter and its first modulefields entry count: each
	 * listed field of the stored moduleid/uid record is written as a quoted key and value under
	 * "_" plus the module name. A validate answer of "false" gives false; everything else,
	 * including exceptions, gives true.
	 */
	public boolean invokeOnDeleteJSON(String methodname,String moduleid, String uid) {

		boolean returnvalue = true;
		String invoke;
		JSONArray FieldsArray;
		
		try
		{
			retflag = false;
			retval = "";

			webView.loadUrl("javascript:"+methodname+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
			JSONArray jsonArray =  new JSONArray(retval);
			JSONObject element = jsonArray.getJSONObject(0);
			String action = element.getString("action");
			if (action.equals("select")) {

				invoke = element.getString("invoke");
				FieldsArray = element.getJSONArray("parameters");
				JSONObject fieldobject = FieldsArray.getJSONObject(0);
				JSONArray modulefieldsArray = fieldobject.getJSONArray("modulefields");
				JSONObject fieldobjectn = modulefieldsArray.getJSONObject(0);
				String module = fieldobjectn.getString("module");
				String fields = fieldobjectn.getString("fields");
				HashMap<String, ?> record_of_module = dbutils.getModuleDetails(moduleid,uid, false);
				STokenizer fieldvalues = new STokenizer(fields, ",");
				// Example: module Account with fields "name,city" gives [{"_Account":{"name" :
				// "Acme","city" : "Oslo",}}]. The comma before the closing braces is accepted
				// because the text runs as a JavaScript object literal rather than being parsed as
				// JSON; a field missing from the record makes toString throw, and the method
				// returns true.
				String Jsonstring = "[{\"_"+module+"\":{";
				while (fieldvalues.hasMoreTokens()) {
					String jfield = fieldvalues.nextToken();
					Jsonstring += jsString(jfield)+" : "+jsString(record_of_module.get(jfield).toString())+",";
				}
				Jsonstring += "}}]";

				returnvalue = invokeOnDeleteJSON(invoke+"("+Jsonstring+")", moduleid, uid);
				return returnvalue;
			} else if (action.equals("validate")) {
				String result = element.getString("result");
				action = element.getString("action");
				if (result.equals("false")) {
					return false;
				}
			}
			
		
		}catch (Exception e) {
			Log.v("JAC LOG invokeJSON",e.toString());
		}
		
		return returnvalue;
	}

	
	/**
	 * Tells the page which kind of delete happened, then triggers its post-delete handler: deltype
	 * 0 sends useraction "remove" and any other value sends "delete". The code waits for an answer
	 * through retValue, or for the count to run out, before loading onPostDeleteJSON, whose own
	 * answer is not awaited.
	 */
	public void invokePostDeleteJSON(int deltype) {
		
		try
		{
			retflag = false;
			retval = "";
			String delaction = "delete";
			if (deltype == 0) {
				delaction = "remove";
			}
			String Jsonstring = "({\"useraction\":\""+delaction+"\"})";
			webView.loadUrl("javascript:setUserAction"+Jsonstring+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}

			webView.loadUrl("javascript:onPostDeleteJSON();");
		
		}catch (Exception e) {
			Log.v("JAC LOG invokePostDeleteJSON",e.toString());
		}
	}

	/**
	 * Runs the cancel-time exchange and returns a string verdict. A select answer reads the listed
	 * fields of the unsaved contentNew, builds the same hand-made literal as invokeOnDeleteJSON
	 * and recurses, while a select with an empty invoke ends at once with "true". validate returns
	 * its result text; exceptions are swallowed without logging and give "true".
	 */
	public String invokeCancelJSON(String methodname,ContentValues contentNew) {
		String invoke;
		JSONArray FieldsArray;
		JSONObject fieldobject;
		JSONArray modulefieldsArray;
		JSONObject fieldobjectn;
		String fields;
		String module;
		String returnresult = "true";
		try
		{
			retflag = false;
			retval = "";

			webView.loadUrl("javascript:"+methodname+";");
        	int i = 0;
        	while (retflag == false) {
        		i = i+1;
        		if (i == 200000000) {
        			retflag = true;
        		}
        	}
        	
			JSONArray jsonArray =  new JSONArray(retval);
			JSONObject element = jsonArray.getJSONObject(0);
			String action = element.getString("action");
			if (action.equals("select")) {

				invoke = element.getString("invoke");
				FieldsArray = element.getJSONArray("parameters");
				fieldobject = FieldsArray.getJSONObject(0);
				modulefieldsArray = fieldobject.getJSONArray("modulefields");
				fieldobjectn = modulefieldsArray.getJSONObject(0);
				fields = fieldobjectn.getString("fields");
				module = fieldobjectn.getString("module");
				if (invoke == null || invoke.equals("")) {
					return returnresult;
				}
				STokenizer fieldvalues = new STokenizer(fields, ",");
				String jfield;
				String Jsonstring = "[{\"_"+module+"\":{";
				while (fieldvalues.hasMoreTokens()) {
					jfield = fieldvalues.nextToken();
					// Absent fields are sent as the string "null"; a value that is not a String
					// makes the cast throw and the method return "true".
					Jsonstring += jsString(jfield)+" : "+jsString((String)contentNew.get(jfield))+",";
				}
				Jsonstring += "}}]";

				returnresult= invokeCancelJSON(invoke+"("+Jsonstring+")",contentNew);
				return returnresult;
			} else if (action.equals("validate")) {
				JSONArray validateArray = new JSONArray(retval);
	        	JSONObject validateElement = validateArray.getJSONObject(0);
				returnresult = validateElement.getString("result");
	        	return returnresult;
			}
		}catch (Exception e) {
		}
		return returnresult;
	}

	/**
	 * Builds the argument list for the page's onCancel function from the references fieldsOnCancel
	 * returns, and returns onCancel's raw answer, or "true" on an exception. References work as in
	 * invokeFieldsOnDelete, but values come from the unsaved contentNew, and a name with .count on
	 * the current module sends the number of records under parentUID linked through the reference
	 * field to parentId.
	 */
	public String invokeFieldsOnCancel(String moduleId,String parentId, String parentUID,ContentValues contentNew) {
		
		String returnvalue = "true";
		retflag = false;
		retval = "";
		// This first loadUrl sits outside the try, so a null webView throws to the caller instead
		// of returning "true".
		webView.loadUrl("javascript:fieldsOnCancel();");
		try {
			int i = 0;
			while (retflag == false) {
				i = i + 1;
				if (i == 200000000) {
					retflag = true;
				}
			}
			
			STokenizer fieldvalues = new STokenizer(retval, ",");
			String jfield = "";
			String childmid = "";
			String sendvalues = "";
			String childuid = "";
			String refFieldXml = "";
			HashMap<String, ?> contentNewChild;
			int count = 0;
			while(fieldvalues.hasMoreTokens()) {
				jfield = fieldvalues.nextToken();
				// Any reference containing .count after its first character, such as this.counter,
				// takes this branch.
				if (jfield.indexOf(".count") > 0) {
					childmid = jfield.substring(0, jfield.indexOf("."));
					if (childmid.equals("this") || childmid.equals("This") || childmid.equals(moduleId)) {
						// Without both a parent id and a UID, and for a .count on any other
						// module, nothing is appended, so later arguments move one place left.
						if (parentId != null && parentUID != null) {
							refFieldXml = dbutils.getRefFieldXml(moduleId, parentId);
							count = dbutils.getCountOfChilds(moduleId, parentUID, refFieldXml);
							sendvalues += count+",";
						}
					}
				} else if (jfield.indexOf(".") > 0) {
					childmid = jfield.substring(0, jfield.indexOf("."));
					if (childmid.equals("this") || childmid.equals("This") || childmid.equals(moduleId)) {
						jfield = jfield.substring(jfield.indexOf(".") + 1);
						sendvalues += jsString((String)contentNew.get(jfield)) + ",";
					} else {
						jfield = jfield.substring(jfield.indexOf(".") + 1);
						refFieldXml = dbutils.getRefFieldXml(moduleId, childmid);
						if (refFieldXml.equals("")) {
							refFieldXml = dbutils.getRefFieldXml(childmid, moduleId);
						}
						childuid = (String)contentNew.get(refFieldXml);
						contentNewChild = dbutils.getModuleDetails(childmid, childuid, false);
						sendvalues += jsString((String)contentNewChild.get(jfield)) + ",";
					}
				} else {
					sendvalues += jsString((String)contentNew.get(jfield)) + ",";
				}
			}
			sendvalues = sendvalues.substring(0,sendvalues.length()-1);
			retval = "";
			retflag = false;
			webView.loadUrl("javascript:onCancel("+sendvalues+");");
			i = 0;
			while (retflag == false) {
				i = i + 1;
				if (i == 200000000) {
					retflag = true;
				}
			}
			// As in invokeFieldsOnDelete, an answer that never arrives makes this return an empty
			// string.
			returnvalue = retval;
			retflag = false;
			retval = "";
		} catch(Exception e) {
			Log.v("JAC LOG javascript",e.toString());
		}
		return returnvalue;
	}

	
}
