/*
 * Turns a streamed XML application-definition document into local configuration: SAX callbacks
 * fill in-memory collections, then endDocument writes them to database tables, downloads and
 * rewrites script files, and updates preferences. startElement records attribute state for the
 * element that has just opened, characters buffers its text, and endElement uses that state and
 * text to build one record. Much state is shared between these callbacks (superTag, _Id,
 * hrModuleId, moduleFieldType, the context id and type), so a record depends on the last matching
 * start tag before it. processCadInformation runs only after the whole stream is parsed, so every
 * table is built from complete lists.
 */
package com.me.streaming;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;

import com.velbenia.oraclecrmod.R;
import com.me.main.EntityMain;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.STokenizer;
import com.me.utils.cadUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * SAX-style handler whose fields are filled across many start and end callbacks. Each instance is
 * meant for a single parse, because the collections are never cleared.
 */
public class CadParser implements StreamInterface
{
    /**
     * Rows with key, value and description. The list is created when SecOptions opens, and is
     * filled both by the named option tags and by any unmatched end tag while superTag is
     * SecOptions.
     */
    ArrayList<ContentValues> systemkeys;
    /**
     * Row for the Item being parsed: index 0 is the list id, indexes 1 to 9 are the other Item
     * attributes, index 10 is the icon and HTML settings map, and parseMenuitems then appends sort
     * and heading field ids.
     */
    ArrayList<Object> menuItems;
    /**
     * Row for one context entry: the list id, the context id, its type, and for type "1" its sort
     * ids. Rows are collected in contextItemsList.
     */
    ArrayList<String> contextItems;
    ArrayList<HashMap<String, String>> contextGroups;
    ArrayList<HashMap<String, String>> contextRules;
    ArrayList<String> fieldGroups;
    ArrayList<ContentValues> hrConditions;
    ContentValues userRecord;
    private StringBuffer charStringBuffer = new StringBuffer();
    /**
     * _Id holds the id of the last Form or ModuleType start tag. Fld rows and module field rows
     * are keyed by whichever of those came last.
     */
    private String _Id="", keywordAliasName="", keywordParendId="", lookupid="", grouptype="";
    /**
     * superTag names the enclosing section (SecImplicit, SecOptions, UserRecord, a context tag),
     * so that generic end tags such as Field can be routed by their parent.
     */
    private String vgroup_moduleid = "", vgroup_groupid = "", vgroup_label = "", implicid_id = "", superTag = "";
    /**
     * hrModuleId is set both by each Item start (to the list id) and by ConditionField.
     * Conditional icons and HR conditions therefore take the module id of whichever of these came
     * last.
     */
    private String hrModuleId = "", hrFieldId = "", iconURL = "", lStringkey = "";
    /**
     * Selects the column that processFormFieldTypes writes, such as "title_fields" or
     * "sort_fields". The section start tags set it and ModuleType end tags read it.
     */
    private String moduleFieldType=null, sorttype="";
    ArrayList<ArrayList<Object>> menuItemsList = new ArrayList<ArrayList<Object>>();
    ArrayList<ArrayList<String>> contextItemsList = new ArrayList<ArrayList<String>>();
    HashMap<String, String> serverOptions = new HashMap<String,String>();  
    /**
     * Field rows keyed by their first token, so a repeated field id keeps only the last row.
     * formFieldstoDB keeps every row in document order.
     */
    HashMap<String, ArrayList<String>> formFields = new HashMap<String,ArrayList<String>>();
    ArrayList<ContentValues> keywordItems = new ArrayList<ContentValues>();
    /**
     * Lookup id lists keyed by the ItemUID of the enclosing Lookup start tag.
     */
    HashMap<String, ArrayList<String>> lookupIds = new HashMap<String,ArrayList<String>>();
    ArrayList<ArrayList<String>> fieldGroupList = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> implicitIds = new ArrayList<ArrayList<String>>();
    ArrayList<ContentValues> conditionalIcons = new ArrayList<ContentValues>();
    ArrayList<ArrayList<String>> formFieldstoDB = new ArrayList<ArrayList<String>>();
    HashMap<String, String> lStringHash=null;
    /**
     * Per-module rows keyed by module id, with one column per field type. Created when
     * ModuleFields opens and required by processFormFieldTypes.
     */
    HashMap<String, ContentValues> moduleFieldHash=null;
    ArrayList<ContentValues> moduleFldSortVec=null;
    ArrayList<ContentValues> htmlComponents=null;
    ArrayList<ContentValues> htmlConfigContext=new ArrayList<ContentValues>();
    String strContextId="", strContextType="";
	private String jsmodule_id = "", jsaction = "";
	ArrayList<ContentValues> jscripts = new ArrayList<ContentValues>();
	/**
	 * Maps a server-relative file path to the local folder it is saved under. Filled from JsFile
	 * elements and, in processCadInformation, from HtmlComponent packs. A repeated path keeps the
	 * last folder.
	 */
	HashMap<String, String> EmbedScriptUrls = new HashMap<String, String>();
	String subfolder="";
	private String jsdisplayValue="";
	/**
	 * Helper used here for logging, fetching icon bytes, server URL, credentials and device id.
	 */
	MeApp Me = new MeApp();
    
	public void startDocument() throws SAXException {
	}
	
	/**
	 * Only records state or creates a container for the element that opens. Rows are built later
	 * in endElement, once the element's text is known.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)	throws SAXException {
		
		if(localName.equals("CrmAppDef")) {
			String MeVersion = attributes.getValue("MeVersion");
			String CadVersion = attributes.getValue("CadVersion");
			String LanguageKey = attributes.getValue("LanguageKey");
			// Computed from MeVersion on every root element, but stored only when both CadVersion
			// and LanguageKey are present.
			String serverCompatibility = getServerCompatibility(MeVersion);
			if(CadVersion!=null && LanguageKey!=null) {
				SharedPreferences system_keys = MeMain.me.getSharedPreferences("system_keys", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = system_keys.edit();
				prefsEditor.putString("CadVersion", CadVersion);
				prefsEditor.putString("LanguageKey", LanguageKey);
				prefsEditor.putString("MeVersion", MeVersion);
				prefsEditor.putString("MeServerCompatibility", serverCompatibility);
				prefsEditor.commit();
			}
			
		} else if(localName.equals("Item")) {
			// A fresh row for each Item. endElement adds it to menuItemsList when Item closes, and
			// IValue text appended in between goes into this same row.
			menuItems = new ArrayList<Object>();
	    	String listid = attributes.getValue("id");
	    	String listName = attributes.getValue("ListName");
	    	String menuName = attributes.getValue("MenuName");
			String topLevel = attributes.getValue("TopLevel");
			String grouped = attributes.getValue("Grouped");
			String readOnly = attributes.getValue("ReadOnly");
			String allowEdit = attributes.getValue("AllowEdit");
			String recLimit = attributes.getValue("RecLimit");
			String chart = attributes.getValue("Chart");

			String deviceType = attributes.getValue("DeviceTypeDisplay");
			
			// Makes the list id the current module for conditional icons that follow inside this
			// Item.
			hrModuleId = listid;
			
			menuItems.add(listid);
			menuItems.add(listName);
			menuItems.add(menuName);
			menuItems.add(topLevel);
			menuItems.add(grouped);
			menuItems.add(readOnly);
			menuItems.add(allowEdit);
			menuItems.add(recLimit);
			menuItems.add(chart);
			menuItems.add(deviceType);
			// Each optional attribute defaults to an empty string, so the settings map never holds
			// null values.
			String ModuleIconUrl = "";
			if(attributes.getValue("ModuleIconUrl")!=null) {
				ModuleIconUrl = attributes.getValue("ModuleIconUrl");
			}
			
			String ModuleListIconUrl = "";
			if(attributes.getValue("ModuleListIconUrl")!=null) {
				ModuleListIconUrl = attributes.getValue("ModuleListIconUrl");
			}
			
			String ModuleUnselectIconUrl = "";
			if(attributes.getValue("ModuleUnselectIconUrl")!=null) {
				ModuleUnselectIconUrl = attributes.getValue("ModuleUnselectIconUrl");
			}
			
			String ModuleFormIconUrl = "";
			if(attributes.getValue("ModuleFormIconUrl")!=null) {
				ModuleFormIconUrl = attributes.getValue("ModuleFormIconUrl");
			}
			
			String IsRemoveFromCrm = "";
			if(attributes.getValue("IsRemoveFromCrm")!=null) {
				IsRemoveFromCrm = attributes.getValue("IsRemoveFromCrm");
			}
			
			String IsRemoveFromDevice = "";
			if(attributes.getValue("AllowRemoveFromDevice")!=null) {
				IsRemoveFromDevice = attributes.getValue("AllowRemoveFromDevice");
			}

			String html_newrecord = "";
			if(attributes.getValue("HtmlConfigNewRecord")!=null) {
				html_newrecord = attributes.getValue("HtmlConfigNewRecord");
			}

			String html_viewedit = "";
			if(attributes.getValue("HtmlConfigViewEditRecord")!=null) {
				html_viewedit = attributes.getValue("HtmlConfigViewEditRecord");
			}

			String html_fullscreen = "";
			if(attributes.getValue("HtmlConfigViewFullScreen")!=null) {
				html_fullscreen = attributes.getValue("HtmlConfigViewFullScreen");
			}

			String html_recordlist = "";
			if(attributes.getValue("HtmlConfigViewList")!=null) {
				html_recordlist = attributes.getValue("HtmlConfigViewList");
			}

			HashMap<String, String> hash = new HashMap<String,String>();
			hash.put("ModuleIconUrl", ModuleIconUrl);
			hash.put("ModuleListIconUrl", ModuleListIconUrl);
			hash.put("ModuleUnselectIconUrl", ModuleUnselectIconUrl);
			hash.put("ModuleFormIconUrl", ModuleFormIconUrl);
			hash.put("isremovable", IsRemoveFromCrm);
			hash.put("removeFromDevice", IsRemoveFromDevice);
			hash.put("html_newrecord", html_newrecord);
			hash.put("html_viewedit", html_viewedit);
			hash.put("html_fullscreen", html_fullscreen);
			hash.put("html_recordlist", html_recordlist);
			// The map sits at index 10, ahead of any sort and heading fields that parseMenuitems
			// appends later.
			menuItems.add(hash);
			
        } else if(localName.equals("Form")){
        	_Id = attributes.getValue("id");
        } else if(localName.equals("Key")){
        	// With no attributes, alias and parent become null, and processKeyWord stores them as
        	// null columns.
        	if(attributes!=null && attributes.getLength()>0) {
        		keywordAliasName = attributes.getValue("AliasName");
        		keywordParendId = attributes.getValue("ParentId");        		
        	} else {
        		keywordAliasName = null;
        		keywordParendId = null;
        	}
        	
        } else if(localName.equals("Lookup")){
        	lookupid = attributes.getValue("ItemUID");
        } else if(localName.equals("ViewGrp")){
        	grouptype = localName;
        } else if(localName.equals("VGroup")) {
        	vgroup_groupid = attributes.getValue("id");
        	vgroup_moduleid = attributes.getValue("Module");
        	vgroup_label = attributes.getValue("GroupHeading");
        } else if(localName.equals("SecImplicit")){
        	superTag = localName;
		} else if(superTag.equals("SecImplicit") && localName.equals("Field")){
			implicid_id = attributes.getValue("id");
		} else if(localName.equals("HRConditions")) {
			hrConditions = new ArrayList<ContentValues>();
		}
		else if(localName.equals("ConditionField")) {
			hrFieldId = attributes.getValue("FieldId");
			hrModuleId = attributes.getValue("ModuleId");
		}
        else if(localName.equals("ConditionalListIcon") || localName.equals("ConditionalFormIcon")) {
        	iconURL = attributes.getValue("IconUrl");
        }
		else if(localName.equals("JSFunction")) {
			jsmodule_id = attributes.getValue("moduleid");
			jsaction = attributes.getValue("action");
			jsdisplayValue = attributes.getValue("displayValue");
			// For top-level filters the display value comes from the name attribute instead of
			// displayValue.
			if("TopLevelFilter".equals(jsaction))
				jsdisplayValue = attributes.getValue("name");
		}
		else if(localName.equals("LocalizedStrings")) {
			lStringHash = new HashMap<String, String>();
		} else if(localName.equals("LString")) {
			lStringkey = attributes.getValue("key");
			
        } else if(localName.equals("ModuleFields")){
        	moduleFieldType="";
        	// A new map for each ModuleFields section. Rows from an earlier section are discarded.
        	moduleFieldHash = new HashMap<String, ContentValues>();
        } else if(localName.equals("BusinessCard")){
        	moduleFieldType="businesscard_fields";
        } else if(localName.equals("ModuleTitleFields")){
        	moduleFieldType="title_fields";
        } else if(localName.equals("ModuleFindFields")){
        	moduleFieldType="search_fields";
        } else if(localName.equals("ModuleAdvSearchFields")){
        	moduleFieldType="advanced_search_fields";
        } else if(localName.equals("ModuleDesriptionFields")){
        	moduleFieldType="description_fields";
        } else if(localName.equals("SignatureTableFields")){
        	moduleFieldType="signature_fields";
        }
        else if(localName.equals("ModuleSortFields")){
        	moduleFieldType="sort_fields";
        	// Sort rows are kept in their own list instead of moduleFieldHash; endElement builds
        	// one row per ModuleType.
        	moduleFldSortVec=new ArrayList<ContentValues>();
        }
        else if(localName.equals("ModuleType")){
        	_Id = attributes.getValue("Id");
        	// SortType is read only inside a sort section, so other module types leave the last
        	// sort type unchanged.
        	if("sort_fields".equals(moduleFieldType))
        		sorttype = attributes.getValue("SortType");
        		
        }
        else if(localName.equals("SubFolder"))
        {
        	subfolder = attributes.getValue("name");
        }
        else if(localName.equals("SecOptions"))
        {
        	superTag = localName;
        	systemkeys = new ArrayList<ContentValues>();
        }
        else if(localName.equals("HtmlComponents"))
        {
        	htmlComponents = new ArrayList<ContentValues>();
        }
        else if(localName.equals("HtmlComponent"))
        {
        	ContentValues contHtml = new ContentValues();
        	
        	String compPack = attributes.getValue("ComponentPack");
        	String HomePage = attributes.getValue("HomePage");
        	// With no HomePage, the page name defaults to Name plus ".html". For example, Name
        	// "Chart" gives "Chart.html".
        	if (HomePage==null || HomePage.length()==0) {
        		// ComponentPack is kept here only until processCadInformation copies it into
        		// EmbedScriptUrls and removes it from the row.
        		HomePage = attributes.getValue("Name") + ".html";
        	}
        	contHtml.put("ComponentPack", compPack);
        	contHtml.put("module_id", attributes.getValue("ModuleId"));
            contHtml.put("name", attributes.getValue("Name"));
            contHtml.put("title", attributes.getValue("Title"));
            contHtml.put("type", attributes.getValue("Type"));
            contHtml.put("file_name", HomePage);
            contHtml.put("subfolder", attributes.getValue("SubFolder"));
            htmlComponents.add(contHtml);
        }
        else if(localName.equals("HtmlConfigContext")){
        	strContextId = attributes.getValue("ContextID");
        	strContextType = attributes.getValue("ContextType");
        }
        else if(localName.equals("UserRecord"))
        {
        	superTag = localName;
        	userRecord = new ContentValues();
        	userRecord.put("ModuleId", attributes.getValue("ModuleId"));
        	userRecord.put("RecordId", attributes.getValue("RecordId"));
        }
        else if(localName.equals("ContextGroupName")){
        	superTag = localName;
        	// Created on first use, so processCadInformation sees null when no context labels
        	// appear.
        	if(contextGroups==null) {
        		contextGroups = new ArrayList<HashMap<String, String>>();
        	} 
        	strContextId = attributes.getValue("ContextID");
        	strContextType = attributes.getValue("ContextType");
        }
        else if(localName.equals("ContextRule") || localName.equals("ContextReadRule")){
        	superTag = localName;
        	if(contextRules==null) {
        		contextRules = new ArrayList<HashMap<String, String>>();
        	} 
			strContextId = attributes.getValue("ContextID");
        	strContextType = attributes.getValue("ContextType");
        }
	}
	
	/**
	 * The buffered text includes everything read since the previous end tag, including whitespace
	 * before a child's start tag. Branch order matters, because only the first matching branch
	 * runs, and the superTag fallbacks come last.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// A SAX parser may deliver an element's text in several characters calls. The buffer
		// collects those pieces and is cleared at the end of this method.
		String text = charStringBuffer.toString();
        
        if(localName.equals("SecOptions")) {
		} else if(localName.equals("SecForms")){
			superTag = "none";
		} else if(localName.equals("SecKeywords")){
		} else if(localName.equals("SecLookup")){
        } else if(localName.equals("ViewGrp")){
        	grouptype = "";
        } else if(localName.equals("Item")){
        	// menuItems is null only before the first Item start, so an Item row is never added
        	// twice.
        	if(menuItems!=null) {
        		menuItemsList.add(menuItems);
			}
        } else if(localName.equals("SecMItems")){
		} else if(localName.equals("SecImplicit")){
			superTag = "";
		}
        else if(localName.equals("Key") && text.length()!=0){
        	// The alias and parent were captured at the Key start tag. Empty Key text produces no
        	// keyword row.
        	processKeyWord(text, keywordAliasName, keywordParendId);
        } else if(localName.equals("IValue") && text.length()!=0){
        	if(menuItems!=null) {
        		// Only when an Item row exists, since parseMenuitems appends to menuItems and
        		// reads its list id at index 0.
        		parseMenuitems(text);
        	}
        } else if(localName.equals("ConditionalListIcon") && text.length()!=0){
        	ContentValues cv = new ContentValues();
        	cv.put("module_id", hrModuleId);
        	cv.put("condition", text);
        	// The icon is stored as bytes fetched from the URL of the matching start tag. Type "1"
        	// marks list icons and "2" marks form icons.
        	cv.put("icon", Me.getImageByteArrayFromURL(iconURL));
        	cv.put("type", "1");
        	conditionalIcons.add(cv);
        }
        else if(localName.equals("ConditionalFormIcon") && text.length()!=0){
        	ContentValues cv = new ContentValues();
        	cv.put("module_id", hrModuleId);
        	cv.put("condition", text);
        	cv.put("icon", Me.getImageByteArrayFromURL(iconURL));
        	cv.put("type", "2");
        	conditionalIcons.add(cv);
        }
        else if(localName.equals("DevicePollIntervel") || localName.equals("IsGpsOn") || localName.equals("GpsPollIntervel") || localName.equals("IsHideShowPassword") || localName.equals("IsHideAlertScreen") || localName.equals("IsDownloadSingleReference") || localName.equals("AppLogo") || localName.equals("RememberClientLogin")){	
        	// These options go both to serverOptions, for the server option table, and to
        	// systemkeys. Missing text is stored as an empty string after trimming.
        	serverOptions.put(localName, (text==null?"":text.trim()));
        	ContentValues cv = new ContentValues();
        	cv.put("key", localName);
        	cv.put("value", (text==null?"":text.trim()));
        	cv.put("description", "");
        	systemkeys.add(cv);
        }
        else if(localName.equals("CopyContactsToAddrBook")) {
        	// The address book and calendar flags are renamed to shorter keys and go only to
        	// serverOptions, not to systemkeys.
        	serverOptions.put("copy_contacts", (text==null?"":text.trim()));
        }
        else if(localName.equals("CopyLeadsToAddrBook")) {
        	serverOptions.put("copy_leads", (text==null?"":text.trim()));
        }
        else if(localName.equals("CopyToCalendar")) {
        	serverOptions.put("copy_calendar", (text==null?"":text.trim()));
        }
        else if(localName.equals("CopyToTask")) {
        	serverOptions.put("copy_task", (text==null?"":text.trim()));
        }
        else if(localName.equals("Fld")){
        	processFieldElements(text);
        }else if(localName.equals("Lookup") && text.length()!=0){
        	// Splits the comma-separated ids. For example, "12,15,20" becomes [12, 15, 20] under
        	// the current ItemUID.
        	ArrayList<String> ids = processLookupIds(text);
        	lookupIds.put(lookupid, ids);
        }else if(localName.equals("GValue")){
            try {
                // Group values are handled only inside a ViewGrp, which grouptype marks until
                // ViewGrp closes. Any exception from processGroup is ignored, so a malformed group
                // adds no rows.
                if (grouptype.equals("ViewGrp")) {
                    processGroup(text);
                }
            }catch(Exception e){
                
            }
		}  else if(superTag.equals("SecImplicit") && localName.equals("Field")){
			processImplicitIds(text);
		} else if(localName.equals("HRField")) {
			ContentValues cv = new ContentValues();
			cv.put("field_id", hrFieldId);
			cv.put("module_id", hrModuleId);
			// The condition types are 1 for HRField, 2 for RQField and 3 for FieldCondition, and
			// all share the field and module of the last ConditionField.
			cv.put("condition_type", 1);
			cv.put("condition", text);
			hrConditions.add(cv);
		} else if(localName.equals("RQField")) {
			ContentValues cv = new ContentValues();
			cv.put("field_id", hrFieldId);
			cv.put("module_id", hrModuleId);
			cv.put("condition_type", 2);
			cv.put("condition", text);
			hrConditions.add(cv);
		}else if(localName.equals("FieldCondition")){
			// Field conditions are script text, so their return statements and window.location
			// calls are rewritten before they are stored.
			String jtext = processScripts(text);
			ContentValues cv = new ContentValues();
			cv.put("field_id", hrFieldId);
			cv.put("module_id", hrModuleId);
			cv.put("condition_type", 3);
			cv.put("condition", jtext);
			hrConditions.add(cv);
		} else if(localName.equals("JSFunction")){
			String jtext = processScripts(text);
			ContentValues cv = new ContentValues();
			cv.put("module_id", jsmodule_id);
			cv.put("event_type", jsaction);
			cv.put("jscript", jtext);
			cv.put("displayname", jsdisplayValue);
			jscripts.add(cv);
		}
		else if(localName.equals("LString")){
			// Localized strings are keyed by the key attribute of the LString start tag and saved
			// to shared preferences later.
			lStringHash.put(lStringkey, text);
		}
        else if(localName.equals("ModuleType")){
        	// Inside a sort section the text looks like "email*|tag_id*|". The primary sort field
        	// is the part before the first "|", here "email*". The full text is also kept.
        	if("sort_fields".equals(moduleFieldType)) {
        		//<Sort><ModuleType Id="112" SortType="ASC">email*|tag_id*|</ModuleType></Sort>
        		String sortFld;
        		ContentValues contvSort = new ContentValues();
        		try {
        			// With no "|", indexOf returns -1 and substring throws, so the catch uses the
        			// whole text as the sort field.
        			sortFld = text.substring(0, text.indexOf("|"));
        		} catch(Exception e) {
        			sortFld = text;
        		}
        		contvSort.put("module_id", _Id);
        		contvSort.put("sortfield", sortFld);
        		// Only "ASC" gives "1". Any other or missing SortType stores "0".
        		contvSort.put("isascending", "ASC".equals(sorttype)?"1":"0");
        		contvSort.put("all_sortfields", text);
        		moduleFldSortVec.add(contvSort);        		
        	} else if("signature_fields".equals(moduleFieldType)) {
        	} else
        		processFormFieldTypes(_Id, text);
        }
        else if(localName.equals("ModuleFields")){
       		// Clears the module id and sort type when ModuleFields closes, so they do not carry
       		// into the next section.
       		_Id = "";
       		sorttype = "";
        }
        else if(localName.equals("JsFile")){
        	// The text is the server path of a script file. It is saved under JSLibrary in the
        	// last SubFolder name, and the name is cleared so it does not carry into the next
        	// file.
        	EmbedScriptUrls.put(text, "/JSLibrary/"+subfolder);
        	subfolder = "";
        }
        else if(localName.equals("SecOptions"))
        {
        	superTag = "";
        }
        else if(localName.equals("UserRecord"))
        {
        	superTag = "";
        }
        else if(localName.equals("HtmlConfigContext"))
        {	
            // Context HTML is kept only when non-empty. The ContextType attribute is stored as the
            // module id.
            if(text!=null && text.length()>0){
				ContentValues contctx = new ContentValues();
				contctx.put("context_id", strContextId);
				contctx.put("module_id", strContextType);
				contctx.put("context_html", text);
				htmlConfigContext.add(contctx);
			}
        }
        else if(localName.equals("ContextGroupName")){
			// One label row per ContextGroupName, using the context id and type from its start
			// tag.
			HashMap<String, String> grMap = new HashMap<String, String>();
			grMap.put("context_id", strContextId);
			grMap.put("module_id", strContextType);
			grMap.put("context_label", text);
			contextGroups.add(grMap);

        }
        else if(localName.equals("ContextRule")){
			// Hide rules and read rules share a row shape, and the column not used by the rule
			// gets an empty string.
			HashMap<String, String> ruleMap = new HashMap<String, String>();
			ruleMap.put("context_id", strContextId);
			ruleMap.put("module_id", strContextType);
			ruleMap.put("context_hiderule", text);
			ruleMap.put("context_readrule", "");
			contextRules.add(ruleMap);
        }
        else if(localName.equals("ContextReadRule")){
			HashMap<String, String> ruleMap = new HashMap<String, String>();
			ruleMap.put("context_id", strContextId);
			ruleMap.put("module_id", strContextType);
			ruleMap.put("context_readrule", text);
			ruleMap.put("context_hiderule", "");
			contextRules.add(ruleMap);
        }
        else if(superTag.equals("SecOptions"))
        {
	    	// Fallback inside SecOptions: any option tag not named above is stored as a trimmed
	    	// key/value system key.
	    	ContentValues cv = new ContentValues();
	    	cv.put("key", localName);
	    	cv.put("value", (text==null?"":text.trim()));
	    	cv.put("description", "");
        	systemkeys.add(cv);
        }
        else if(superTag.equals("UserRecord"))
        {
        	// Fallback inside UserRecord: each child element becomes a column named after its tag,
        	// with its untrimmed text.
        	userRecord.put(localName, (text==null?"":text));
        	
        }
		// Clears the buffer so that the next element starts with empty text.
		charStringBuffer.delete(0, charStringBuffer.length());
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A single element's text can arrive split over several calls, so this only appends and
		// never processes the text.
		String text = new String(ch, start, length);
		charStringBuffer.append(text);
	}
	
	/**
	 * Runs once, after the last end tag, so every collection is complete before anything is
	 * stored.
	 */
	@Override
	public void endDocument() throws SAXException {		
		// Save all data and send response here...
	    processCadInformation();
	}

	/**
	 * Writes all parsed data to tables, downloads the scripts, updates preferences, and may open
	 * the entity screen. The table steps run in a fixed order, and createMeDataTables and the
	 * index step follow the definition tables they rely on.
	 */
	private void processCadInformation()
	{
		DBUtils dbutils=new DBUtils();
	    // Checked before any table is created, so it tells whether the device already had a
	    // definition before this parse. It decides the screen launch near the end.
	    boolean isCadAllreadyExists=dbutils.isTableExist("me_login") ;//Check if me_login table exist
	    cadUtils cadutils=new cadUtils();
	    // serverOptions, menuItemsList and formFields are always non-null. moduleFieldHash,
	    // hrConditions, lStringHash, systemkeys and userRecord stay null when their sections are
	    // missing.
	    cadutils.createServerOptionTable(serverOptions); //Server Options Table
	    cadutils.createMenuItemTable(menuItemsList,formFields); //Menu Items Table
	    cadutils.createModuleFieldsTable(moduleFieldHash);
	    if(moduleFldSortVec!=null)
	    	cadutils.createMeSortTable(moduleFldSortVec);
	    cadutils.createCadContextTable(contextItemsList, formFields); //Context Menu Items Table & its items Table.
		cadutils.createFormFieldsTable(formFieldstoDB);
		cadutils.createFieldGroupTable(fieldGroupList);
		cadutils.createKeywordItemsTable(keywordItems);
		cadutils.createLookupTables(lookupIds);
		cadutils.createImplicitIdsTable(implicitIds);
		cadutils.createHRConditionTable(hrConditions);
		cadutils.createConditionalIconTable(conditionalIcons);
			
		cadutils.saveLStringToSharedPref(lStringHash);
		
		cadutils.createModuleScriptTable(jscripts);
		cadutils.createSystemKeysTable(systemkeys);
		cadutils.createCadUserRecordTable(userRecord);
		cadutils.createMeDataTables();
		cadutils.createMeSupportTables();
		cadutils.createIndexForDataTables();
		cadutils.updateCadContextWithHtmlValues(htmlConfigContext);
		// The label and rule updates run only when at least one entry was parsed.
		if(contextGroups!=null && contextGroups.size()>0)
			cadutils.updateCadContextWithContextLabels(contextGroups);
		if(contextRules!=null && contextRules.size()>0)
			cadutils.updateCadContextWithContextRules(contextRules);
		if(htmlComponents!=null)
		{
			for (int k=0; k<htmlComponents.size(); k++)
			{
				// Each component pack is added to the download map with the folder
				// "HtmlComponents/<subfolder>/". ComponentPack is then removed, so the table row
				// keeps only the columns it stores.
				ContentValues cvvv = htmlComponents.get(k);
				String ComponentPack = cvvv.getAsString("ComponentPack");
				String subFolder = cvvv.getAsString("subfolder");
				
				EmbedScriptUrls.put(ComponentPack, "HtmlComponents/" + subFolder + "/");
				
				htmlComponents.get(k).remove("ComponentPack");
				
			}
			
			cadutils.createHtmlComponentsTable(htmlComponents);
		}
		// Runs after every table is written, so a failed download never stops the data from being
		// saved.
		downloadScripts((MobileEdgeApp) MeMain.me.getApplicationContext(), EmbedScriptUrls);
		// ************* UPDATING preferences after saving all information properly... ************************
		SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("activation_information", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = activationPrefs.edit();
		prefsEditor.putBoolean("isCadProcessing", false);
		// Status is read from the same preferences before the commit. The commit changes only
		// isCadProcessing.
		String Status = activationPrefs.getString("Status", null);
		prefsEditor.commit();
		
		Me.appLog("  UPDATING PERSISTANT STORE AFTER CAD RECEIVED ............");
		((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(dbutils.getModuleDescriptionsForPersistantStore());
		Me.appLog("  PERSISTANT STORE UPDATED SUCCESFULLY ............");
		
		// A non-empty ReportResetDay system key resets the stored device usage details.
		String ReportResetDay = dbutils.getValueforSystemKey("ReportResetDay");
		
		if(ReportResetDay.length()>0)
	        Me.resetDeviceUsageDetails(ReportResetDay);
		
		// The entity screen opens only when no activation Status exists and me_login did not exist
		// before this parse, which is the first definition on the device.
		if(Status==null)
		{
			if(!isCadAllreadyExists)
			{
				Intent i = new Intent(MeMain.me, EntityMain.class);
            	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MeMain.me.startActivity(i); // start entity activity			
			}
		}
		// The response is sent last, after tables, scripts and preferences have all been updated.
		cadutils.sendCadResponse();
		
	} // End of processCadInformation
	
	/**
	 * Splits an IValue into sort and heading fields for the current menu row and into context
	 * rows. For "f1,f2|h1|C1*1|s1,s2|C2", menuItems gains f1, f2 and h1, and the context rows are
	 * [M,C1,1,s1,s2] and [M,C2,...], where M is the list id. Any exception ends parsing silently
	 * and keeps the rows already added.
	 */
	private void parseMenuitems(String ivalue)
	{
		// Appends "*" so that the value ends with a segment separator.
		String s = ivalue.concat("*");
		STokenizer maintoken = new STokenizer(s,"*");
		
		String s1 = maintoken.nextToken();
		STokenizer stoken1 = new STokenizer(s1,"|");
		
		// The first "|" part of the first segment is the comma list of sort fields, and the second
		// part is the comma list of heading fields.
		String s11 = stoken1.nextToken();
		STokenizer list = new STokenizer(s11,",");
		while(list.hasMoreTokens()){
			String sortfield = list.nextToken();
			menuItems.add(sortfield);
		}
		String s2 = stoken1.nextToken();
		list = new STokenizer(s2,",");
		while(list.hasMoreTokens()){
			String headingfield = list.nextToken();
			menuItems.add(headingfield);
		}
		try{
		do{
		// Every context row starts with the list id from index 0 of menuItems.
		contextItems = new ArrayList<String>();
		contextItems.add((String)menuItems.get(0));
		
		String s3 = stoken1.nextToken();
		// A "Grp" marker adds its own row [listId,"102","1"] before the context id that follows
		// it.
		if("Grp".equals(s3))
		{
			contextItems.add("102");
			contextItems.add("1");
			contextItemsList.add(contextItems);
			contextItems = new ArrayList<String>();
			contextItems.add((String)menuItems.get(0));
			s3 = stoken1.nextToken();
		}
		// The token after the heading fields, or after the previous segment's list, is this row's
		// context id.
		contextItems.add(s3);

		s1 = maintoken.nextToken();
		stoken1 = new STokenizer(s1,"|");
		
		// The next "*" segment begins with the row's type. Only type "1" is followed by a comma
		// list of sort ids.
		String type = stoken1.nextToken();
		contextItems.add(type);
		if("1".equals(type))
		{
			s11 = stoken1.nextToken();
			list = new STokenizer(s11,",");
			while(list.hasMoreTokens()){
				String listsortids = list.nextToken();
				contextItems.add(listsortids);
			}
		}
		// The loop runs once per "*" segment. Each pass takes the next context id from the "|"
		// tokens of the segment before it.
		contextItemsList.add(contextItems);
		}while(maintoken.hasMoreTokens());
		// A trailing "Grp" after the last segment adds one more group row.
		String s3 = stoken1.nextToken();
		if("Grp".equals(s3))
		{
			contextItems = new ArrayList<String>();
			contextItems.add((String)menuItems.get(0));
			contextItems.add("102");
			contextItems.add("1");
			contextItemsList.add(contextItems);
		}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Builds one field row: the current form or module id, followed by the "|" tokens. For
	 * example, with _Id "7" and text "name|Text|1", the row is [7, name, Text, 1], keyed by
	 * "name".
	 */
	private void processFieldElements(String text) {
		String so;
		STokenizer xtoken = new STokenizer(text,"|");
		
		ArrayList<String> temp = new ArrayList<String>();
		// The owning id goes first, so index 1 is the first token of the text, which is used as
		// the map key.
		temp.add(_Id);
		
		while(xtoken.hasMoreTokens()) {
			so = xtoken.nextToken();
	    	temp.add(so);
		}
		formFields.put(temp.get(1).toString(), temp);
		formFieldstoDB.add(temp);
	}
	
	/**
	 * Expects text of the form "keywordId|elementName". Empty text never reaches here, because
	 * endElement checks the length first.
	 */
	private void processKeyWord(String text, String keywordAlias, String keywordParent) {
		STokenizer xtoken = new STokenizer(text,"|");
		ContentValues cv = new ContentValues();
		cv.put("alias_name", keywordAlias);
		cv.put("parent_element", keywordParent);
		if (xtoken.hasMoreTokens()) {
			String keyword_id = xtoken.nextToken();
			String elmntname = xtoken.nextToken();
			cv.put("keyword_id", keyword_id);
			cv.put("element_name", elmntname);
		}
		
		keywordItems.add(cv);
	}
	
	/**
	 * Comma-separated ids in order. Duplicates are kept.
	 */
	private ArrayList<String> processLookupIds(String text)
	{
		STokenizer xtoken = new STokenizer(text,",");
		
		String so;
		ArrayList<String> temp = new ArrayList<String>();
		while(xtoken.hasMoreTokens()) {
			so = xtoken.nextToken();
			temp.add(so);
		}
		return temp;
	}
	
	private void processGroup(String text) {
		String str;
		String[] ids;

		STokenizer lists1 = new STokenizer(text,"|");

		while(lists1.hasMoreTokens())
		{
			str = lists1.nextToken();
			// The "*" check comes first, so a token holding both "*" and "," is split on "*" only.
			if(str.contains("*")) {
				ids = str.split(Pattern.quote("*"));
				String token = "*";
				for(int i=0;i<ids.length;i++)
				{
					if(i==ids.length-1)
						token = "*/";
					fieldGroups = new ArrayList<String>();
					fieldGroups.add(vgroup_moduleid);
					fieldGroups.add(vgroup_groupid);
					fieldGroups.add(ids[i]);
					fieldGroups.add(token);
					fieldGroups.add(vgroup_label);
					fieldGroupList.add(fieldGroups);
				}
			} else if(str.contains(",")) {
				ids = str.split(Pattern.quote(","));
				String token = ",";
				for(int i=0;i<ids.length;i++)
				{
					if(i==ids.length-1)
						token = ",/";
					fieldGroups = new ArrayList<String>();
					fieldGroups.add(vgroup_moduleid);
					fieldGroups.add(vgroup_groupid);
					fieldGroups.add(ids[i]);
					fieldGroups.add(token);
					fieldGroups.add(vgroup_label);
					fieldGroupList.add(fieldGroups);
				}
			}
			else {
				// A field without separators gets a null marker.
				fieldGroups = new ArrayList<String>();
				fieldGroups.add(vgroup_moduleid);
				fieldGroups.add(vgroup_groupid);
				fieldGroups.add(str);
				fieldGroups.add(null);
				fieldGroups.add(vgroup_label);
				fieldGroupList.add(fieldGroups);
			}
		}
	}

	/**
	 * Builds a row of the current implicit Field id followed by the "|" tokens of its text.
	 */
	private void processImplicitIds(String text) {
		String so;
		STokenizer xtoken = new STokenizer(text,"|");
		
		ArrayList<String> temp = new ArrayList<String>();		
		temp.add(implicid_id);
		
		while(xtoken.hasMoreTokens()) {
			so = xtoken.nextToken();
		    temp.add(so);
		}
		implicitIds.add(temp);
	}
	

	/**
	 * Merges one field list into the module's row under the column named by moduleFieldType. For
	 * example, a title section with Id "112" and text " f1|f2 " sets title_fields to "f1|f2" on
	 * row 112, and creates the row when it is missing.
	 */
	private void processFormFieldTypes(String typeId, String fields)
	{
		if(moduleFieldHash.containsKey(typeId))
		{
			ContentValues contVall = moduleFieldHash.get(typeId);
			contVall.put(moduleFieldType, fields.trim());
		}
		else
		{
			ContentValues contVall = new ContentValues();
			contVall.put("module_id", typeId);
			contVall.put(moduleFieldType, fields.trim());
			moduleFieldHash.put(typeId, contVall);
		}
	}
	
	/**
	 * Replace the script statements with Wrapper class available with our application.
	 */
	private String processScripts(String customHtml) {
		// Rewrites script text for the app bridge. A statement "return x>1;" becomes
		// "window.meandroid.retValue( x>1);". In a window.location statement,
		// "...//showAlert/Hi\"" becomes "window.meandroid.retAlertValue(\"Hi\")", and createNew is
		// handled the same way. If a statement has no ";", substring throws, and the text
		// converted so far is returned.
		boolean isV2script = false;
		String retnewstring,subString;
		int index_of_return = 0,index_of_semicolon = 0,index_of_alert = 0;
		try {
			// Each search resumes at the last semicolon found. String.replace rewrites every copy
			// of an identical statement at once.
			while((index_of_return = customHtml.indexOf("return",index_of_semicolon)) != -1) {
				index_of_semicolon = customHtml.indexOf(";",index_of_return);
				String retstring = customHtml.substring(index_of_return, index_of_semicolon);
				retnewstring = retstring.replace("return", "");
				customHtml = customHtml.replace(retstring,"window.meandroid.retValue("+retnewstring+")");
			}
			
			index_of_semicolon = 0;
		
			while((index_of_alert = customHtml.indexOf("window.location",index_of_semicolon)) != -1) {
				index_of_semicolon = customHtml.indexOf(";",index_of_alert);
				String retstring = customHtml.substring(index_of_alert, index_of_semicolon);
				// Takes everything after "//". Text before the first "/" or ":" names the action,
				// and the rest is the argument. The argument keeps the closing quote of the
				// original string, which closes the new literal.
				subString = retstring.substring(retstring.indexOf("//")+2, retstring.length());
				if(subString.contains("/")){
					isV2script = true;
					retnewstring = subString.substring(subString.indexOf("/")+1, subString.length());
					if(retstring.indexOf("://showAlert")>0)
						customHtml = customHtml.replace(retstring,"window.meandroid.retAlertValue(\""+retnewstring+")");
					else if(retstring.indexOf("://createNew")>0)
						customHtml = customHtml.replace(retstring,"window.meandroid.retCreateNew(\""+retnewstring+")");
				}else{
					if(isV2script){
						customHtml = customHtml.replace(retstring,"");
						index_of_semicolon = 0;
					}
					else{
						// Colon form, used when no slash form has been seen: "showAlert:Hi\""
						// gives the argument "Hi\"".
						retnewstring = subString.substring(subString.indexOf(":")+1, subString.length());
						if(retstring.indexOf("://showAlert")>0)
							customHtml = customHtml.replace(retstring,"window.meandroid.retAlertValue(\""+retnewstring+")");
						else if(retstring.indexOf("://createNew")>0)
							customHtml = customHtml.replace(retstring,"window.meandroid.retCreateNew(\""+retnewstring+")");
					}
				}
			}
		} catch (Exception e) {
			Me.appLog("JAC  "+e.toString());
		}
		return customHtml;
	}
	
	/**
	 * Rewrites downloaded .js files and app.js entries. Each window.location statement with
	 * executeFunction becomes window.meandroid.execute("executeFunction(...)"), keeping the text
	 * up to its last ")". Each statement with showAlert becomes retAlertValue, as in
	 * processScripts. Other window.location statements are left as they are.
	 */
	private String processjsScripts(String customHtml) {
		boolean isV2script = false;
		String retnewstring,subString,executeStmt,retstring;
		int index_of_alert = 0,index_of_semicolon = 0;
		try{
			while((index_of_alert = customHtml.indexOf("window.location",index_of_semicolon)) != -1) {
				index_of_semicolon = customHtml.indexOf(";",index_of_alert);
				retstring = customHtml.substring(index_of_alert, index_of_semicolon);
				// executeFunction is checked before showAlert, so a statement containing both is
				// treated as an execute call.
				if(retstring.contains("executeFunction")){
					executeStmt = retstring.substring(retstring.indexOf("executeFunction"),retstring.lastIndexOf(")")+1);
					// A "/" inside the call marks the slash form. After one is seen, calls without
					// "/" are deleted, and the search restarts at 0.
					if(executeStmt.contains("/")){
						isV2script = true;
						customHtml = customHtml.replace(retstring,"window.meandroid.execute(\""+executeStmt+"\")");
					}
					else{
						if(isV2script){
							customHtml = customHtml.replace(retstring,"");
							index_of_semicolon = 0;
						}
						else
							customHtml = customHtml.replace(retstring,"window.meandroid.execute(\""+executeStmt+"\")");
					}
				}else if(retstring.contains("showAlert")){
					// The argument starts after "//", as in processScripts, and the slash or colon
					// form is chosen in the same way.
					subString = retstring.substring(retstring.indexOf("//")+2, retstring.length());
					if(subString.contains("/")){
						isV2script = true;
						retnewstring = subString.substring(subString.indexOf("/")+1, subString.length());
						customHtml = customHtml.replace(retstring,"window.meandroid.retAlertValue(\""+retnewstring+")");
					}else{
						if(isV2script){
							customHtml = customHtml.replace(retstring,"");
							index_of_semicolon = 0;	
						}
						else{
							retnewstring = subString.substring(subString.indexOf(":")+1, subString.length());
							customHtml = customHtml.replace(retstring,"window.meandroid.retAlertValue(\""+retnewstring+")");
						}
					}
				}
			}
		}catch (Exception e) {
			Me.appLog("JAC  "+e.toString());
		}
		return customHtml;
	}
	
	/**
	 * Rewrites HTML from components and downloads. window.location statements become
	 * window.meandroid.execute calls. Then "return \"...\"" statements are wrapped in retValue,
	 * and so are other returns that contain "JSON." or "quote". All three passes share one try, so
	 * an exception stops the remaining rewrites.
	 */
	private String processHtmlComponents(String customHtml) {
		boolean isV2script = false;
		String retnewstring,executeStmt;
		int index_of_return = 0,index_of_semicolon = 0,index_of_alert = 0;
		try{
		while((index_of_alert = customHtml.indexOf("window.location",index_of_semicolon)) != -1) {
			index_of_semicolon = customHtml.indexOf(";",index_of_alert);
			String retstring = customHtml.substring(index_of_alert, index_of_semicolon);
			
			// Same executeFunction handling as processjsScripts, including deletion of calls
			// without "/" once a slash form has been seen.
			if(retstring.contains("executeFunction")){
				executeStmt = retstring.substring(retstring.indexOf("executeFunction"),retstring.lastIndexOf(")")+1);
				if(executeStmt.contains("/")){
					isV2script = true;
					customHtml = customHtml.replace(retstring,"window.meandroid.execute(\""+executeStmt+"\")");
				}
				else{
					if(isV2script){
						customHtml = customHtml.replace(retstring,"");
						index_of_semicolon = 0;
					}
					else
						customHtml = customHtml.replace(retstring,"window.meandroid.execute(\""+executeStmt+"\")");
				}
			}else if(retstring.contains("showAlert")){
				// Keeps the text from "showAlert" onward, and the slash form is changed to the
				// colon form. For example, "showAlert/Hi\"" becomes execute("showAlert:Hi\"").
				executeStmt = retstring.substring(retstring.indexOf("showAlert"), retstring.length());
				if(executeStmt.contains("/")){
					isV2script = true;
					executeStmt = executeStmt.replace("showAlert/", "showAlert:");
					customHtml = customHtml.replace(retstring,"window.meandroid.execute(\""+executeStmt+")");
				}else{
					if(isV2script){
						customHtml = customHtml.replace(retstring,"");
						index_of_semicolon = 0;	
					}
					else
						customHtml = customHtml.replace(retstring,"window.meandroid.execute(\""+executeStmt+")");
				}
			}else{
				// Any other window.location statement is passed to execute from its first double
				// quote on. With no quote in it, indexOf gives -1 and substring throws.
				executeStmt = retstring.substring(retstring.indexOf("\""));
				customHtml = customHtml.replace(retstring,"window.meandroid.execute("+executeStmt+")");
			}
			
		}
		
		// The return passes start again from the beginning, because the window.location pass has
		// moved index_of_semicolon.
		index_of_semicolon = 0;
		while((index_of_return = customHtml.indexOf("return \"",index_of_semicolon)) != -1) {
			index_of_semicolon = customHtml.indexOf(";",index_of_return);
			// The substring starts one character before "return", and that character is carried
			// into the wrapped text.
			String retstring = customHtml.substring(index_of_return-1, index_of_semicolon);
			retnewstring = retstring.replace("return", "");
			customHtml = customHtml.replace(retstring,"window.meandroid.retValue("+retnewstring+")");
		}
		
		index_of_semicolon = 0;
		while((index_of_return = customHtml.indexOf("return ",index_of_semicolon)) != -1) {
			index_of_semicolon = customHtml.indexOf(";",index_of_return);
			String retstring = customHtml.substring(index_of_return-1, index_of_semicolon);
			// Of the remaining returns, only those containing "JSON." or "quote" are wrapped.
			// Other returns are left as they are.
			if(retstring.contains("JSON.") || retstring.contains("quote")){
				retnewstring = retstring.replace("return", "");
				customHtml = customHtml.replace(retstring,"window.meandroid.retValue("+retnewstring+")");
			}
		}
		}catch (Exception e) {
			Me.appLog("Exception  "+e.toString());
		}
		return customHtml;
	}
	 
	 /**
	  * Clears the HtmlComponents and JSLibrary folders, then downloads each path in the map into
	  * the files directory under its mapped folder. Zip files are extracted and other files are
	  * saved directly, with HTML and JS rewritten for the bridge along the way. One try wraps the
	  * whole loop, so an exception from any file ends the loop, and later files are not fetched.
	  */
	 public void downloadScripts(Context context, HashMap<String, String> EmbedScriptUrls){
		 	String clientrequest="";
			try {
			 	// Removes the files left from the previous definition first, so only files named
			 	// in this definition remain.
			 	deleteFolder(new File(context.getFilesDir().getAbsolutePath()+"/"+"HtmlComponents"));
			 	deleteFolder(new File(context.getFilesDir().getAbsolutePath()+"/"+"JSLibrary"));
				FileOutputStream fos;
				Set<String> keySet = EmbedScriptUrls.keySet();
				for(Iterator<String> i = keySet.iterator(); i.hasNext();){
					String jsurl = i.next();
					String folder = EmbedScriptUrls.get(jsurl);
					// The local file name is the last path segment. For example, "lib/x/app.zip"
					// gives "app.zip".
					String jsfile = jsurl.substring(jsurl.lastIndexOf('/') + 1);
					
					String serverUrl = Me.getServerURL()+"/"+jsurl;
					// Every request is a small XML document holding the user name, password,
					// device id, the DownloadJSFile action and the server path of the file.
					XmlSerializer serializer = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					try {
					    serializer.setOutput(writer);
					    serializer.startDocument("UTF-8", true);
					    serializer.startTag("", "ClientRequest");
					    serializer.startTag("", "Name");
					    serializer.text(Me.getCrmUserName());
					    serializer.endTag("", "Name");
					    
					    serializer.startTag("", "Pwd");
					    serializer.text(Me.getCrmPassword());
					    serializer.endTag("", "Pwd");
					    
					    serializer.startTag("", "PIN");
					    serializer.text(Me.getUniqueDeviceID());
					    serializer.endTag("", "PIN");
					    
					    serializer.startTag("", "Action");
					    serializer.text("DownloadJSFile");
					    serializer.endTag("", "Action");
					    
					    serializer.startTag("", "FileName");
					    serializer.text(jsurl);
					    serializer.endTag("", "FileName");
					    
					    serializer.endTag("", "ClientRequest");
					    serializer.endDocument();
					} catch (Exception e) {
					    // A serializer failure is rethrown unchecked, so the outer catch ends the
					    // whole loop.
					    throw new RuntimeException(e);
					}
					clientrequest = writer.toString();
					
					// The target folder is created when it is missing, because FileOutputStream
					// does not create parent folders.
					File direct = new File(context.getFilesDir().getAbsolutePath()+"/"+folder);
					if(!direct.exists())				
						direct.mkdirs();
					File newfile = new File (direct, jsfile);
					newfile.setReadable(true, false);
					newfile.setExecutable(true, false);
					newfile.setWritable(true, false);
					
					Me.appLog("__ Downloading Script File: "+ jsfile);

					// The request always goes to the CRMRecords endpoint. The file to return is
					// named by FileName inside the request.
					InputStream input = new CrmSendData().getStreamForTheRequest(Me.getServerURL()+"/CRMRecords", clientrequest);
					
					Me.appLog("__ Downloading Script File: "+ jsfile +" Completed __");
					// Unzip and store files
					if(jsfile.endsWith("zip"))
					{
						byte[] buffer = new byte[1024];
						ZipInputStream stream = new ZipInputStream(input);
						try {
							// Each entry is read to its end from the same ZipInputStream before
							// getNextEntry moves on to the next one.
							for (ZipEntry entry; (entry = stream.getNextEntry()) != null; )
							{
								String filename = entry.getName();
								// Entries whose canonical path falls outside the target folder are
								// skipped without being written.
								if (!isInsideFolder(direct, new File(direct.getAbsolutePath()+"/"+filename)))
									continue;
							    // HTML entries are fully buffered, rewritten with
							    // processHtmlComponents, and written. The check comes before the
							    // directory check, so only file names ending in "html" reach it.
							    if (filename.endsWith("html"))
							    {
							    	// Read original html...
							    	FileOutputStream output = null;
							    	ByteArrayOutputStream baum=new ByteArrayOutputStream();
							    	try {
										output = new FileOutputStream(direct.getAbsolutePath()+"/"+filename);
										// Reads until the current entry is exhausted, when read
										// returns -1 and the loop stops.
										for (int len=0; (len = stream.read(buffer)) > 0; ) {
											baum.write(buffer, 0, len);
										}
										byte[] byteData = baum.toByteArray();
										String jsstring=new String(byteData);
										// The bytes are decoded and then encoded again with the
										// platform default charset.
										output.write(processHtmlComponents(jsstring).getBytes());
										output.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
									finally {
										if (output != null)
											output.close();
									}
							    }
							    else if (entry.isDirectory())
							    {
							    	// Create directories....
							    	File entryFile=new File(direct.getAbsolutePath()+"/"+filename);
							    	if(!entryFile.exists())
							    		entryFile.mkdirs();
							    }
							    else if (filename.endsWith("app.js"))
							    {
							    	FileOutputStream output = null;
							    	// Only app.js entries are rewritten, with processjsScripts.
							    	// Other .js entries fall through to the plain copy below.
							    	ByteArrayOutputStream baum=new ByteArrayOutputStream();
							    	try {
										output = new FileOutputStream(direct.getAbsolutePath()+"/"+filename);
										for (int len=0; (len = stream.read(buffer)) > 0; ) {
											baum.write(buffer, 0, len);
										}
										byte[] byteData = baum.toByteArray();
										String jsstring=new String(byteData);
										String formattedstring = jsstring;
										if (filename.endsWith("js"))
											formattedstring = processjsScripts(jsstring);
										output.write(formattedstring.getBytes());
										output.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
									finally {
										if (output != null)
											output.close();
									}
							    }
							    else
							    {
							        FileOutputStream output = null;
							        try {
										output = new FileOutputStream(direct.getAbsolutePath()+"/"+filename);
										int len = 0;
										// Other entries are copied byte for byte without any
										// rewriting.
										while ((len = stream.read(buffer)) > 0)
											output.write(buffer, 0, len);
									} catch (Exception e) {
										e.printStackTrace();
									}
									finally {
										if (output != null)
											output.close();
									}
							    }
							}
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						finally {
							if(stream != null)
							    stream.close();
						}
					}
					else
					{
						// A single file is buffered whole, because the rewrite works on the
						// complete text.
						fos = new FileOutputStream(newfile);
						ByteArrayOutputStream baum=new ByteArrayOutputStream();
						byte[] data = new byte[1024];
						int bufferLength = 0;
						while ((bufferLength = input.read(data)) != -1)
						{
							baum.write(data, 0, bufferLength);
						}
						byte[] byteData = baum.toByteArray();
						String jsstring=new String(byteData);
						String formattedstring;
						// The file extension selects the rewrite: "html" uses
						// processHtmlComponents, "js" uses processjsScripts, and any other file
						// uses processScripts.
						if (jsfile.endsWith("html"))
							formattedstring = processHtmlComponents(jsstring);
						else if (jsfile.endsWith("js"))
							formattedstring = processjsScripts(jsstring);
						else
							formattedstring = processScripts(jsstring);

						fos.write(formattedstring.getBytes());
						fos.flush();
						fos.close();
						input.close(); 
						
						// Only files saved directly get this pass. Files extracted from a zip keep
						// the default permissions.
						changePermissionOfFile(direct.getAbsolutePath()+"/"+jsfile);
					}

				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
	 }
	 
	 /**
	  * Returns true when target is the folder itself or lies inside it, after both paths are
	  * resolved to canonical form. Appending the separator means a sibling such as "/a/bc" does
	  * not count as inside "/a/b".
	  */
	 private static boolean isInsideFolder(File folder, File target) throws IOException
	 {
		 String base = folder.getCanonicalPath();
		 String path = target.getCanonicalPath();
		 return path.equals(base) || path.startsWith(base + File.separator);
	 }
	 
	 /**
	  * Reads the whole file into memory, makes it readable, writable and executable for all users,
	  * then writes the same bytes back.
	  */
	 private void changePermissionOfFile(String path)
	 {
		 	File file = new File(path);
	        // The length is cast to int, and the whole file is loaded into one array.
	        int size = (int) file.length();
	        byte[] bytes = new byte[size];
	        try {
	            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
	            buf.read(bytes, 0, bytes.length);
	            buf.close();
	        } catch (FileNotFoundException e1) {
	            e1.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // The owner-only flag is false, so each permission applies to all users.
	        file.setReadable(true, false);
			file.setExecutable(true, false);
			file.setWritable(true, false);
	        try {
	            FileOutputStream fos = new FileOutputStream(file);
	            fos.write(bytes);
	            fos.flush();
	            fos.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	 }
	 
	 /**
	  * Compares the server version with the first compatible version in the app resources and
	  * returns "1" or "0". "(" and ")" become "." before splitting, so "5.3(1)" gives [5,3,1], and
	  * the last component is not compared. Parse failures, including a null version, leave "1".
	  */
	 private String getServerCompatibility(String currentVersion)
	 {
	    	String compatibiity = "1";
	    	String firstComaptibleVersion = MeMain.me.getString(R.string.firstServerComaptibilityVer);
	    	try{
	    		firstComaptibleVersion = firstComaptibleVersion.replaceAll(Pattern.quote("("), ".");	    		
	    		firstComaptibleVersion = firstComaptibleVersion.replaceAll(Pattern.quote(")"), ".");
	    		String[] firstCompVer = firstComaptibleVersion.split(Pattern.quote("."));
	    		String[] currentVer = currentVersion.replaceAll(Pattern.quote("("), ".").replaceAll(Pattern.quote(")"), ".").split(Pattern.quote("."));
	    		
	    		// Each compared component is checked on its own, and the first lower one gives
	    		// "0". For example, current [5,3,1] against [5,2,4] compares 5 to 5 and 3 to 2,
	    		// and returns "1".
	    		for(int i=0; i<currentVer.length-1; i++)
	    		{
	    			if(Integer.parseInt(currentVer[i]) < Integer.parseInt(firstCompVer[i]))
	    			{
	    				compatibiity = "0";
	    				break;
	    			}
	    		}
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	return compatibiity;
	    }
	 
	 /**
	  * Deletes a folder tree depth-first. Children are removed first, so each directory is empty
	  * when it is deleted. For a plain file, listFiles returns null, and only the file itself is
	  * deleted.
	  */
	 public static void deleteFolder(File folder) {
		    File[] files = folder.listFiles();
		    if(files!=null) { // null when the folder does not exist or cannot be listed
		        for(File f: files) {
		            if(f.isDirectory()) {
		                deleteFolder(f);
		            } else {
		                f.delete();
		            }
		        }
		    }
		    folder.delete();
		}
}
