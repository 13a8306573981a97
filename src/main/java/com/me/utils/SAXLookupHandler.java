/*
 * Collects a lookup response as SAX events arrive and stores it when the document ends. The header
 * elements UID, Type and Count fill lookuptable. Each LkupRespUID element opens a record holding
 * the current UID, its first attribute as merecordid, an Id as responseid, and every other child's
 * text in a field map. endDocument writes the UID and count to the lookupPref preferences, then
 * saveLookupResponse inserts all records into me_lookupresponse and sets status 2 on the me_lookup
 * row.
 */
package com.me.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SAXLookupHandler extends DefaultHandler 
{
	String _name = "";
	
	/**
	 * Cleared at each start tag and appended to on every characters call, so text split across
	 * several callbacks is stored whole. Each call overwrites the stored value with the text so
	 * far.
	 */
	StringBuilder _text = new StringBuilder();
	/** The UID. */
	String UID="";
	
	String moduleid="";
	
	HashMap<String, String> lookuptable = new HashMap<String, String>();
	
	HashMap<String, String> _dataHash;
	
	HashMap<String, Object> lookupResponsetable;
	
	ArrayList<HashMap<String, Object>> lookupData = new ArrayList<HashMap<String, Object>>();
		
	MeApp Me = new MeApp();
	
	DBUtils dbutils = new DBUtils();
		
	@Override
	public void startDocument() throws SAXException 
	{
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	Attributes attributes) throws SAXException 
	{
		_name = localName;
		_text.setLength(0);
	
		if("LkupRespUID".equals(_name))
		{
			// A new record and field map are made for each LkupRespUID. merecordid is the first
			// attribute's value whatever its name, or empty when there are no attributes.
			lookupResponsetable = new HashMap<String, Object>(); 
 			_dataHash = new HashMap<String, String>();
 			
 			lookupResponsetable.put("UID", UID);
 			if(attributes.getLength() > 0)
 				lookupResponsetable.put("merecordid", attributes.getValue(0));
 			else
 				lookupResponsetable.put("merecordid", "");
 		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if ("LkupRespUID".equals(localName)) 
		{
			lookupResponsetable.put("HashMap", _dataHash);
			lookupData.add(lookupResponsetable);
		}
		// Clearing the name makes characters ignore the whitespace that follows an end tag.
		_name = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException 
	{	
		if("".equals(_name))
			return;
		_text.append(ch, start, length);
		String text = _text.toString();
		// An Id seen before any LkupRespUID would hit a null lookupResponsetable; any other child
		// name goes into _dataHash of the open record.
		if("UID".equals(_name))
		{
			UID = text;
			lookuptable.put("UID", UID);
		}
		else if("Type".equals(_name))
		{
			moduleid = text;
			lookuptable.put("moduleid", text);
		}
		else if("Count".equals(_name))
			lookuptable.put("count", text);
		else if("Id".equals(_name))
			lookupResponsetable.put("responseid", text);
		else if(!("Lkup_Resp".equals(_name)) && !("LkupRespUID".equals(_name)))
			_dataHash.put(_name, text);
	}

	@Override
	public void endDocument() throws SAXException 
	{
		//checking for the lookups received, whether they are current or not.
		SharedPreferences lookupPref = MeMain.me.getSharedPreferences("lookupPref", 0);
		SharedPreferences.Editor prefsEditor = lookupPref.edit();
		
		prefsEditor.putString("uid", lookuptable.get("UID"));
		prefsEditor.putString("count", lookuptable.get("count"));
		prefsEditor.putString("downloadStatus", "not started");
		
		prefsEditor.commit();
		
		saveLookupResponse();
		
		try 
		{
			String currModuleid = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getModuleid();
			String lkupModuleid = lookuptable.get("moduleid");
			
			lkupModuleid.equals(currModuleid);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}
	
	
	public void saveLookupResponse()
	{
		ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
		for(int i = 0; i < lookupData.size(); i ++)
		{
			 HashMap<String, Object> lookup = lookupData.get(i);
			 String UID = (String)lookup.get("UID");
			 String responseid = (String)lookup.get("responseid");
			 String merecordid = (String)lookup.get("merecordid");
			 HashMap<String, Object> entries = (HashMap<String, Object>)lookup.get("HashMap");
			 
		     Set<String> set = entries.keySet();
		     ArrayList<String> list = new ArrayList<String>(set);
		     
		     // Field types come from the module of the last Type element seen; a field absent from
		     // that map makes Integer.parseInt throw on null.
		     HashMap<String, String> fieldTypes = dbutils.getFieldTypesOfModule(moduleid);
		     
		     String xmltags = "", xmlvalues = "", displayvalues = "";
		     
		     String seperator = "#sep#";
		     
		     // Tags, values and display values are built in one pass, so their positions line up
		     // even though HashMap key order is unspecified, and each item ends with "#sep#".
		     // Example, in whichever key order: Name=A and a type-5 Stage=3 give xmltags
		     // "Name#sep#Stage#sep#", xmlvalues "A#sep#3#sep#", and displayvalues "A#sep#"
		     // followed by the keyword for 3.
		     for(int j = 0; j < list.size(); j ++)
		     {
		    	 String xmlTag = list.get(j);
		    	 String xmlVal = (String)entries.get(list.get(j));
		    	 
		    	 String dispVal = xmlVal;
		    	 
		    	 // field type 5 holds an id whose keyword is shown instead
		    	 if(5 == Integer.parseInt(fieldTypes.get(xmlTag)))
		    	 {
		    		 dispVal = dbutils.getKeywordFromId(dispVal, xmlTag);
		    	 }
		    	 
		    	 xmltags += xmlTag + seperator;
		    	 xmlvalues += xmlVal + seperator;
		    	 displayvalues += dispVal + seperator;
		     }

		     ContentValues content = new ContentValues();
			 
			 content.put("uid", UID);
			 content.put("response_id", responseid);
			 content.put("xmltags", xmltags);
			 content.put("xmlvalues", xmlvalues);
			 content.put("merecord_id", merecordid);
			 content.put("display_value", displayvalues);
			 
			 queries.add(content);
		}
		
		dbutils.insert("me_lookupresponse", queries);
		
		// One update covers the whole response and is matched on the last UID read.
		ContentValues content = new ContentValues();
		 
		content.put("status", 2);
		content.put("count", lookuptable.get("count"));
		dbutils.update("me_lookup", content, "uid", UID);
		
	}
	
	public interface OnLookupStatusChangeListener
	{
		void onLookupStatusChanged(String text);
	}
}
