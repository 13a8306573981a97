/*
 * Parses a streamed lookup response and saves it to local storage. The callbacks collect three
 * document-level values (UID, Type, Count) into lookuptable. They also build one record per
 * LkupRespUID element, holding the UID current at that moment, the element's first attribute, its
 * Id, and a map of every other child tag to its text. endDocument writes the UID and count to the
 * lookupPref preferences and marks the download as not started. It then calls saveLookupResponse,
 * which inserts one row per record and updates the me_lookup row for the UID.
 */
package com.me.streaming;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LookupParser  implements StreamInterface{
	String _name = "";
	StringBuilder _text = new StringBuilder();
	String UID = "";
	/**
	 * Document-level values keyed UID, moduleid and count, filled from the UID, Type and Count
	 * tags.
	 */
	HashMap<String,String> lookuptable = new HashMap<String,String>();
	/**
	 * Finished per-response records, in document order; each is added when its LkupRespUID element
	 * closes.
	 */
	ArrayList<HashMap<String,Object>> lookupData = new ArrayList<HashMap<String,Object>>();
	/**
	 * Record under construction; it is created only at a LkupRespUID start tag, so Id tags are
	 * expected inside that element.
	 */
	HashMap<String,Object> lookupResponsetable ;
	HashMap<String,String> dataHash;
	
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();

  @Override
  public void startDocument() throws SAXException {
  }
  
  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
	  // _name keeps the latest start tag and is cleared in endElement, so text that follows a
	  // closing tag is ignored.
	  _name = localName; 
	  _text.setLength(0);
	 
	  if("LkupRespUID".equals(_name)) {
		  // The UID is copied in now, so the UID tag must come before the response elements for
		  // records to carry it.
		  lookupResponsetable = new HashMap<String,Object>();
		  dataHash = new HashMap<String,String>();
		  lookupResponsetable.put("UID", UID);
		 
    	    // The record id is taken from the first attribute by position, whatever its name;
    	    // without attributes it is an empty string.
    	    if(attributes.getLength() > 0 ){
    	    	lookupResponsetable.put("merecordid",attributes.getValue(0));
    	    } else {
    	    	lookupResponsetable.put("merecordid","");
    	    }
     }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
	  if("LkupRespUID".equals(localName)) {	 
		  // The child-tag map is stored under the key "HashMap", which saveLookupResponse reads
		  // back.
		  lookupResponsetable.put("HashMap", dataHash);
		  lookupData.add(lookupResponsetable);
	  }
	  _name = "";
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
	  // Each call appends to the text of the current tag and stores the whole value so far.
	  if("".equals(_name)) {
		  return;
	  }
	  _text.append(ch, start, length);
	  String text = _text.toString();
	  if("UID".equals(_name)) {
		  UID = text;
		  lookuptable.put("UID", UID);
	  } else if("Type".equals(_name)) {		  
		  lookuptable.put("moduleid", text);
	  } else if("Count".equals(_name)) {		  
		  lookuptable.put("count", text);
	  } else if("Id".equals(_name)) {
		  lookupResponsetable.put("responseid", text);
	  } else if("Lkup_Resp".equals(_name)) {
		  
	  } else if("LkupRespUID".equals(_name)) {
		  
	  } else {
		  // Any other tag goes into the current record's map and overwrites an earlier tag of the
		  // same name; the map exists only inside a LkupRespUID element.
		  dataHash.put(_name, text);	  
	  }
	
  }
  
  @Override
  public void endDocument() throws SAXException {
  	// The local UID inside the loop below shadows the field, but the final update after the loop
  	// uses the field, which holds the last parsed UID.
  	SharedPreferences lookupPref = MeMain.me.getSharedPreferences("lookupPref", 0);
  	SharedPreferences.Editor prefsEditor = lookupPref.edit();
  	prefsEditor.putString("uid", lookuptable.get("UID"));
  	prefsEditor.putString("count", lookuptable.get("count"));
  	prefsEditor.putString("downloadStatus", "not started");
  	prefsEditor.commit();
  	
      	saveLookupResponse();

  }
  
  public void saveLookupResponse(){
  	ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
  	for(int i=0;i<lookupData.size();i++){

  		HashMap<String,Object> lookup = lookupData.get(i);
  		String UID = (String) lookup.get("UID");
  		String responseid = (String) lookup.get("responseid");
  		String merecordid = (String) lookup.get("merecordid");
  		HashMap<String,String> _localMap = (HashMap<String, String>) lookup.get("HashMap");

  		Set<String> set = _localMap.keySet();
  		ArrayList<String> list = new ArrayList<String>(set);

  		String xmltags = "";
  		String xmlvalues = "";
  		String displayvalues = "";
  		String seperator = "#sep#";

  		// Tags and values are joined in key-set order, each followed by the separator. For
  		// example, {Name:"A"} gives xmltags "Name#sep#" and xmlvalues "A#sep#". An empty map gives
  		// empty strings.
  		for (int j = 0 ; j < list.size(); j++) {
  			String xmlTag = list.get(j);
  			String xmlVal = _localMap.get((String)list.get(j));
			// The display value is the raw value, so display_value always equals xmlvalues.
			String dispVal = xmlVal;
			xmltags += xmlTag + seperator;
			xmlvalues += xmlVal + seperator;
			displayvalues += dispVal + seperator;
		
  		}
  		ContentValues content = new ContentValues();
    	content.put("uid",UID);
    	content.put("response_id",responseid);
    	content.put("xmltags", xmltags);
    	content.put("xmlvalues", xmlvalues);
    	content.put("merecord_id", merecordid);
    	content.put("display_value",displayvalues);
    	queries.add(content);
  	
  	}
    dbutils.insert("me_lookupresponse",queries);

    
    ContentValues content = new ContentValues();
    // All rows are inserted in one call before the parent lookup row is set to status 2 with the
    // parsed count.
    content.put("status", 2);
    content.put("count", lookuptable.get("count"));
 	dbutils.update("me_lookup", content, "uid", UID);
  }
}
