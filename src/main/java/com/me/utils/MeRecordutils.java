/*
 * Prepares record data for list screens. getSortedList filters record maps against a search
 * constraint and falls back to getNoResultsList placeholder rows when nothing matches. The
 * get*fieldsOfModule methods derive lists of field names from a module details map.
 * getHeadingTexts builds heading and subheading strings from the first form group, calling
 * getDisplayValue to turn raw values into text by field type code. getTopLevelFilterCondition
 * turns a JSON filter into a condition string; DBUtils supplies field types, keywords, entity
 * headings and hide rules, and MeApp supplies the tablet flag and messages.
 */
package com.me.utils;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeRecordutils {
	/**
	 * Source of field types, keyword and entity-heading lookups and hide conditions.
	 */
	DBUtils dbutils = new DBUtils(); 
	/**
	 * Supplies the tablet flag and message texts for placeholder rows.
	 */
	MeApp Me = new MeApp();

    /**
     * A null or empty constraint returns the caller's own list, not a copy. Otherwise a non-null
     * record is kept when any of its values under listTextArr[1] to listTextArr[6] contains the
     * constraint (searchQuery true) or starts with it (false), ignoring case. An empty result is
     * replaced by getNoResultsList rows.
     */
    public List<Map<String, ?>> getSortedList(String moduleid, String constraint,List<Map<String,?>> records_of_module,String[] listTextArr,boolean lookupneeded,boolean searchQuery )
    {
                List<Map<String, ?>> mfilteredData;
                if (constraint != null && constraint.length() != 0) {
                        // Lowercasing once here and lowercasing each value below makes the match
                        // case-insensitive: a value "Acme" matches the constraint "AC" as a
                        // prefix.
                        String prefixString = constraint.toString().toLowerCase();
                        int count = records_of_module.size();
                        mfilteredData = new LinkedList<Map<String, ?>>();
                        mfilteredData.clear();
                        Map<String, ?> record;
                        for (int i = 0; i < count; i++) {
                                record = records_of_module.get(i);
                                if (record != null) {
                                        String keywordValObj;
                                        // Only indexes 1 to 6 of listTextArr are read. A null or
                                        // non-String value, or an array shorter than seven
                                        // entries, throws inside the try and that field is skipped
                                        // silently.
                                        for (int j = 0; j < 6; j++) {
                                                try {
                                                        keywordValObj = (String) record.get(listTextArr[j+1]);
                                                        if(searchQuery)
                                                        {
                                                                if (keywordValObj.toLowerCase().contains(prefixString)) {
                                                                        mfilteredData.add(record);
                                                                        // Stopping at the first matching field keeps a
                                                                        // record from being added once per matching field.
                                                                        break;
                                                                }
                                                        }
                                                        else
                                                        {
                                                                if (keywordValObj.toLowerCase().startsWith(prefixString)) {
                                                                        mfilteredData.add(record);
                                                                        break;
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                }
                                        }
                                }
                        }
                        // The list is never empty when a constraint was given: no match yields
                        // placeholder rows rather than zero rows.
                        if (mfilteredData.size() == 0) {
                                List<Map<String, ?>> clearList = getNoResultsList(lookupneeded, listTextArr);
                                mfilteredData.clear();
                                mfilteredData.addAll(clearList);
                        }
                } else {
                        mfilteredData = records_of_module;
                }
        return mfilteredData;
    } 
    
    /**
     * Rows are told apart by their "listType" value, and all have null uid and icon. The list
     * always starts and ends with an "emptyrow" row. A tablet gets one "noresults" row between
     * them, with its text under listTextArr[2]. Otherwise there is an "emptyrow" text row under
     * listTextArr[1], plus a "noresults" lookup row when isLookupIncluded, so there are 3 or 4
     * rows.
     */
    private  List<Map<String, ?>> getNoResultsList(
                    boolean isLookupIncluded, String[] listTextArr) {
            List<Map<String, ?>> clearList = new LinkedList<Map<String, ?>>();
            Map<String, Object> info  = new HashMap<String, Object>();
            info.put("uid", null);
            info.put("listType", "emptyrow");
            info.put("icon", null);
            
            clearList.add(info);
            boolean isTablet = Me.isTablet();
            // Both messages are fetched before branching, even when the lookup text is not used.
            String noResltsStr = Me.getMessage("not.found", R.string.no_results);
            String lookupStr = Me.getMessage("click.to.lookup", R.string.lookup_on_server);
            if(isTablet){
                      Map<String, Object> resultRow = new HashMap<String, Object>();
                      resultRow.put("listType", "noresults");
                      resultRow.put("uid", null);
                      resultRow.put("icon", null);
                      
                      if (isLookupIncluded) {
                          // On a tablet the lookup text shares the single row, e.g. no-results
                          // text + ", " + lookup text.
                          noResltsStr = noResltsStr + ", " + lookupStr;
                      }
                      resultRow.put(listTextArr[2], noResltsStr);
                      
                      clearList.add(resultRow);
            }
            else{
                      Map<String, Object> emptyRow = new HashMap<String, Object>();
                      emptyRow.put("listType", "emptyrow");
                      emptyRow.put("uid", null);
                      emptyRow.put("icon", null);

                      emptyRow.put(listTextArr[1], noResltsStr);
                      
                      clearList.add(emptyRow);
                      if (isLookupIncluded) {
                          Map<String, Object> lookupRow = new HashMap<String, Object>();
                          lookupRow.put("listType", "noresults");
                          lookupRow.put("uid", null);
                          lookupRow.put("icon", null);

                          lookupRow.put(listTextArr[1], lookupStr);
                          clearList.add(lookupRow);
                      }
            }
            Map<String, Object> trailingRow = new HashMap<String, Object>();
            trailingRow.put("uid", null);
            trailingRow.put("listType", "emptyrow");
            trailingRow.put("icon", null);
            
            clearList.add(trailingRow);
            return clearList;
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList<String> getSortfieldsOfModule(HashMap<String, Object> moduleDetails){
        ArrayList<String> sortfields = new ArrayList<String>();
        if(moduleDetails.get("description_fields_vec_with_blank") != null)
            sortfields.addAll((ArrayList<String>) moduleDetails.get("description_fields_vec_with_blank"));
        if(sortfields == null || sortfields.isEmpty()){
            sortfields = new ArrayList<String>();
            for( int i = 1; i <= 6; i++) {		// we look for up to maximum of 6 fields
                String sortfield = (String) moduleDetails.get("sortfield" + i);
                if(sortfield != null && sortfield.length() > 0){
                    sortfields.add(sortfield);
                }
                else
                    sortfields.add("NONE"+i);
            }
            return sortfields;
        } else
            return sortfields;
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList<String> getHeadingfieldsOfModule(HashMap<String, Object> moduleDetails){
        ArrayList<String> headingfields = new ArrayList<String>();
        if(moduleDetails.get("title_fields_vec") != null)
            headingfields.addAll((ArrayList<String>) moduleDetails.get("title_fields_vec"));
        if(headingfields == null || headingfields.isEmpty()){
            headingfields = new ArrayList<String>();
            for( int i = 1; i <= 3; i++) {		// we look for up to maximum of 3 headers
                String headingfield = (String) moduleDetails.get("headingfield" + i);
                if(headingfield.length() > 0)
                    headingfields.add(headingfield);
            }
            return headingfields;
        } else
            return headingfields;
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList<String> getSearchfieldsOfModule(HashMap<String, Object> moduleDetails){
        ArrayList<String> searchfields = new ArrayList<String>();
        if(moduleDetails.get("search_fields_vec") != null)
            searchfields.addAll((ArrayList<String>) moduleDetails.get("search_fields_vec"));
        if(moduleDetails.get("adv_search_fields_vec") != null)
            searchfields.addAll((ArrayList<String>) moduleDetails.get("adv_search_fields_vec"));
        if(searchfields != null && searchfields.isEmpty()){
            searchfields = new ArrayList<String>();
            for( int i = 1; i <= 6; i++) {		// we look for up to maximum of 6 fields
                String searchfield = (String) moduleDetails.get("sortfield" + i);
                if(searchfield != null && searchfield.length() > 0)
                    searchfields.add(searchfield);
            }
            return searchfields;
        } else
            return searchfields;
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList<String> getQuickSearchfieldsOfModule(HashMap<String, Object> moduleDetails){
        ArrayList<String> searchfields = new ArrayList<String>();
        for( int i = 1; i <= 6; i++) {		// we look for up to maximum of 6 fields
            String searchfield = (String) moduleDetails.get("sortfield" + i);
            if(searchfield != null && searchfield.length() > 0)
                searchfields.add(searchfield);
        }
        return searchfields;
        }
     
        
    /**
     * Walks the rows of the first form group in order. For each row it looks up the field details
     * by field_id, reads the record value under the field's xml_tag and may skip the field on a
     * hide condition. Its viewtoken decides how the text is joined into heading or subheading.
     * Returns {heading, subheading, index where the walk stopped, parent-download marker}; the
     * field store and record must hold every referenced field and tag.
     */
    public String[] getHeadingTexts(ArrayList<HashMap<String, String>> formGroups, HashMap<String, Hashtable<String, String>> formFieldStore,HashMap<String, ?> record_of_module)
    {
        String strHeading = "";
        String strSubHeading = "";
        String strDownloadParent = "";
        String field_id, xml_tag, fieldValue, fieldType, other, callthrough, group_id ="";
        int i;
        Hashtable<String, String> fieldDet;
        // strTOKEN marks an open run of fields to be joined by spaces, and cmaTOKEN marks an open
        // run to be joined by commas. Whichever string currently holds a marker receives the next
        // field of that run.
        String viewtoken,strTOKEN="**",cmaTOKEN="*,";
        for( i = 0; i < formGroups.size(); i++ ){
            HashMap<String, String> dataHash = (HashMap<String, String>) formGroups.get(i);
            String group_id_temp = dataHash.get("group_id");
            // group_id starts empty, so the first row sets it; the first row of any other group
            // ends the walk, and later rows are never read.
            if(group_id.length() > 0 && !group_id.equals(group_id_temp))
                break;
            group_id = group_id_temp;
            field_id = dataHash.get("field_id");
            viewtoken = dataHash.get("viewtoken");
            if(viewtoken != null && "*".equals(viewtoken)){
                fieldDet = formFieldStore.get(field_id);
                xml_tag = fieldDet.get("xml_tag").toString();
                fieldValue = record_of_module.get(xml_tag).toString();
                fieldType = fieldDet.get("field_type").toString();
                String field_length = fieldDet.get("field_length").toString();
                other = fieldDet.get("other").toString();
                // The second character of "other" picks the hide check: "2" asks isHideOnCondition
                // for the "IsView" case, and a hidden field is skipped entirely. "other" must
                // therefore be at least two characters long.
                callthrough = other.substring(1, 2);
                if("2".equals(callthrough) && dbutils.isHideOnCondition("IsView",field_id,(HashMap<String, Object>) record_of_module))
                    continue;
                if(!fieldValue.isEmpty()){
                    fieldValue = getDisplayValue(fieldValue,fieldType, field_length);
                    if(strHeading.contains(strTOKEN)){
                        strHeading += fieldValue;
                        strHeading += strTOKEN;
                    } else if(strSubHeading.contains(strTOKEN)){
                        strSubHeading += fieldValue;
                        strSubHeading += strTOKEN;
                    } else {
                        // With no run open, only row 0 can start the heading; any later row opens
                        // its run in the subheading.
                        if(i == 0){
                            strHeading += fieldValue;
                            strHeading += strTOKEN;
                        } else {
                            strSubHeading += fieldValue;
                            strSubHeading += strTOKEN;
                        }
                    }
                   
                }
            } 
            else if(viewtoken != null && ",".equals(viewtoken)){
                    fieldDet = formFieldStore.get(field_id);
                    xml_tag = fieldDet.get("xml_tag").toString();
                    fieldValue = record_of_module.get(xml_tag).toString();
                    fieldType = fieldDet.get("field_type").toString();
                    String field_length = fieldDet.get("field_length").toString();
                    other = fieldDet.get("other").toString();
                    callthrough = other.substring(1, 2);
                    if("2".equals(callthrough) && dbutils.isHideOnCondition("IsView",field_id,(HashMap<String, Object>) record_of_module))
                        continue;
                    if(!fieldValue.isEmpty()){
                        fieldValue = getDisplayValue(fieldValue,fieldType, field_length);
                        if(strHeading.contains(cmaTOKEN)){
                            strHeading += fieldValue;// handling multiple Titlefields
                            strHeading += cmaTOKEN;
                        } else if(strSubHeading.contains(cmaTOKEN)){
                              strSubHeading += fieldValue;
                              strSubHeading += cmaTOKEN;
                        } else {
                            if(i == 0){
                                strHeading += fieldValue;
                                strHeading += cmaTOKEN;
                            } else {
                                strSubHeading += fieldValue;
                                strSubHeading += cmaTOKEN;
                            }
                        }
                   
                    }
                } 
            else if (viewtoken != null && "*/".equals(viewtoken)) {		
                fieldDet = formFieldStore.get(field_id);
                xml_tag = fieldDet.get("xml_tag").toString();
                fieldValue = record_of_module.get(xml_tag).toString();
                fieldType = fieldDet.get("field_type").toString();
                String field_length = fieldDet.get("field_length").toString();
                other = fieldDet.get("other").toString();
                callthrough = other.substring(1, 2);
                if ("2".equals(callthrough) && dbutils.isHideOnCondition("IsView", field_id, (HashMap<String, Object>) record_of_module))
                    continue;
                if (!fieldValue.isEmpty())
                    fieldValue = getDisplayValue(fieldValue, fieldType, field_length);
                if (strHeading.contains(strTOKEN)) {
                    strHeading += fieldValue;// handling multiple Titlefields
                    strHeading += strTOKEN;
                    strHeading = strHeading.replace(strTOKEN," ");
                } else if (strSubHeading.contains(strTOKEN)) {
                    strSubHeading += fieldValue;// handling multiple subTitlefields
                    strSubHeading += strTOKEN;
                    strSubHeading = strSubHeading.replace(strTOKEN," ");
                    strSubHeading +="\n";
                }
            } 
            else if (viewtoken != null && ",/".equals(viewtoken)) {	
                fieldDet = formFieldStore.get(field_id);
                xml_tag = fieldDet.get("xml_tag").toString();
                fieldValue = record_of_module.get(xml_tag).toString();
                fieldType = fieldDet.get("field_type").toString();
                String field_length = fieldDet.get("field_length").toString();
                other = fieldDet.get("other").toString();
                callthrough = other.substring(1, 2);
                if ("2".equals(callthrough) && dbutils.isHideOnCondition("IsView", field_id, (HashMap<String, Object>) record_of_module))
                    continue;
                if (!fieldValue.isEmpty())
                    fieldValue = getDisplayValue(fieldValue, fieldType, field_length);
                // A ",/" row ends a "," run without adding a trailing marker, so "A*," plus "B"
                // becomes "A, B". A subheading run also ends with a newline.
                if (strHeading.contains(cmaTOKEN)) {
                    strHeading += fieldValue;// handling multiple Titlefields
                    strHeading = strHeading.replace(cmaTOKEN,", ");
                } else if (strSubHeading.contains(cmaTOKEN)) {
                    strSubHeading += fieldValue;// handling multiple subTitlefields
                    strSubHeading = strSubHeading.replace(cmaTOKEN,", ");
                    strSubHeading +="\n";
                }
            } 
            else {
                fieldDet = formFieldStore.get(field_id);
                xml_tag = fieldDet.get("xml_tag").toString();
                fieldValue = record_of_module.get(xml_tag).toString();
                fieldType = fieldDet.get("field_type").toString();
                String field_length = fieldDet.get("field_length").toString();
                other = fieldDet.get("other").toString();
                callthrough = other.substring(1, 2);
                if ("2".equals(callthrough) && dbutils.isHideOnCondition("IsView", field_id, (HashMap<String, Object>) record_of_module))
                    continue;
                if (!fieldValue.isEmpty()) {
                    // Only the last unresolved type-4 field is kept, as value + "|" +
                    // field_length, and it is left out of both strings.
                    String val = getDisplayValue(fieldValue, fieldType, field_length);
                    // entity reference whose heading could not be resolved locally
                    if (Integer.parseInt(fieldType) == 4 && fieldValue.equals(val))
                    	strDownloadParent = val + "|" + field_length;
                    else{
	                    if (i == 0) {	
	                        strHeading += val + " ";
	                    } else	
	                        strSubHeading += val + " ";	
		        	}
                }
                // After every plain field, the subheading gets a newline once it has any text,
                // which stacks later fields on separate lines.
                if (strSubHeading.length() > 0) 
                    strSubHeading += "\n";	
            }
          }
        if(strHeading.contains(strTOKEN))
              strHeading = strHeading.replace(strTOKEN," ");
        if(strSubHeading.contains(strTOKEN))
              strSubHeading = strSubHeading.replace(strTOKEN," ");
        if(strHeading.contains(cmaTOKEN))
            strHeading = strHeading.replace(cmaTOKEN,",");
      if(strSubHeading.contains(cmaTOKEN))
            strSubHeading = strSubHeading.replace(cmaTOKEN,",");
        // The third element is the index of the first row of the next group, or formGroups.size()
        // when every row belonged to the first group.
        return new String[] { strHeading, strSubHeading,Integer.toString(i),strDownloadParent};
        }
    
 /**
  * Parses fieldType as an integer, so a non-numeric type throws to the caller. Types 10, 3 and 8
  * treat the value as epoch milliseconds and format it in the device's default zone and locale: 0
  * ms in UTC gives "Jan 01 1970 12:00 AM" for type 10. Type 8 shows a 12-hour time without an
  * AM/PM mark. Type 4 asks dbutils for the referenced entity's heading, passing field_length
  * first. Type 13 shows values longer than 100 characters as "Attachment". Any other type returns
  * the value unchanged.
  */
 public String getDisplayValue(String fieldValue,String fieldType,String field_length)
            {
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
                } else if (Integer.parseInt(fieldType) == 8) {
                    DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
                    long millis = Long.parseLong(fieldValue);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(millis);
                    fieldValue = formatter.format(calendar.getTime());
                } else if (Integer.parseInt(fieldType) == 4) {
                        //To get the heading of the referenced entity
                        fieldValue = dbutils.getEntityHeading(field_length, fieldValue);
                } else if (Integer.parseInt(fieldType) == 13){
	                if(fieldValue.length() > 100)   
	                    fieldValue = "Attachment";
	           }  
                return fieldValue;
            }
    
   	/**
   	 * Clears this module's entry in the application-level record store by setting it to null. The
   	 * application context must be a MobileEdgeApp, or the cast throws.
   	 */
   	public void clearCacheListForModule(String moduleid)
		{
                    ((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, null);
		}
        
    /**
     * arrayIndex is a JSON array whose first element supplies "action" and "filter"; the filter is
     * read only when the action is "getcondition". Any exception, such as bad JSON or a field
     * missing from fieldTypes (parseInt of null), is printed, and returnCondition is returned as
     * it was at that point.
     */
    public String getTopLevelFilterCondition(String moduleid, String arrayIndex)
    {
    	String condition="",returnCondition = "";
    	HashMap<String,String> fieldTypes = dbutils.getFieldTypesOfModule(moduleid);
    	
    	try
		{
    		JSONArray importRecArr =new JSONArray(arrayIndex);
    		JSONObject arrayElement = importRecArr.getJSONObject(0);
    		
    		String action = arrayElement.getString("action");
    		if("getcondition".equals(action))
    			condition = arrayElement.getString("filter");
    		
	    	// Because ">=" and "<=" also contain "=", they are excluded here so they reach the
	    	// comparison branches. The equality branch only takes a bare "=".
	    	if(condition.contains("=") && !condition.contains("!=") && !condition.contains(">=") && !condition.contains("<="))
	    	{
	    		String[] cond=condition.split("=");
	    		String xmltag=cond[0].trim();
	    		// Keeps only the text after the first dot, e.g. "T.name" becomes "name", so it
	    		// matches the keys of fieldTypes.
	    		if(xmltag.contains("."))
	    			xmltag = xmltag.substring(xmltag.indexOf(".")+1, xmltag.length());
	    		
	    		String val=cond[1].trim();
	    		String ftype = fieldTypes.get(xmltag);
	    		// For type-5 fields the value is passed through getKeywordFromId before it is
	    		// written into the condition.
	    		if(Integer.parseInt(ftype) == 5)
	    			val = dbutils.getKeywordFromId(val,xmltag);
	    		// Doubling single quotes keeps the value inside one quoted literal: "T.name =
	    		// O'Neil" becomes "name = 'O''Neil'".
	    		returnCondition = xmltag+" = '"+val.replace("'", "''")+"'";
	    	}
	    	else if(condition.contains("!="))
	    	{
	    		String[] cond=condition.split("!=");
	    		String xmltag=cond[0].trim();
	    		if(xmltag.contains("."))
	    			xmltag = xmltag.substring(xmltag.indexOf(".")+1, xmltag.length());
	    		
	    		String val=cond[1].trim();
	    		String ftype = fieldTypes.get(xmltag);
	    		if(Integer.parseInt(ftype) == 5)
	    			val = dbutils.getKeywordFromId(val,xmltag);
	    		returnCondition = xmltag+" != '"+val.replace("'", "''")+"'";
	    	}
	    	else if(condition.contains(">"))
	    	{
	    		// Testing ">=" first makes the split consume both characters: "T.amount >= 10"
	    		// becomes "amount >= 10". Comparison values are written unquoted, unlike "=" and
	    		// "!=".
	    		String op = condition.contains(">=") ? ">=" : ">";
	    		String[] cond=condition.split(op);
	    		String xmltag=cond[0].trim();
	    		if(xmltag.contains("."))
	    			xmltag = xmltag.substring(xmltag.indexOf(".")+1, xmltag.length());
	    		
	    		String val=cond[1].trim();
	    		String ftype = fieldTypes.get(xmltag);
	    		if(Integer.parseInt(ftype) == 5)
	    			val = dbutils.getKeywordFromId(val,xmltag);
	    		returnCondition = xmltag+" "+op+" "+val;
	    	}
	    	else if(condition.contains("<"))
	    	{
	    		// Same as the ">" branch: "<=" is checked before "<", and the value stays
	    		// unquoted.
	    		String op = condition.contains("<=") ? "<=" : "<";
	    		String[] cond=condition.split(op);
	    		String xmltag=cond[0].trim();
	    		if(xmltag.contains("."))
	    			xmltag = xmltag.substring(xmltag.indexOf(".")+1, xmltag.length());
	    		
	    		String val=cond[1].trim();
	    		String ftype = fieldTypes.get(xmltag);
	    		if(Integer.parseInt(ftype) == 5)
	    			val = dbutils.getKeywordFromId(val,xmltag);
	    		returnCondition = xmltag+" "+op+" "+val;
	    	}
	    }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return returnCondition;
    }

}

// end class
