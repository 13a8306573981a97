/*
 * Application subclass that holds process-wide state shared between screens: module descriptions,
 * per-module record lists, form field maps, owner field names, copy and editing flags, a list of
 * ContentValues and a click counter for demo prompts. Most values are plain fields set and read
 * through getters and setters. The collection stores are created lazily on first add or set, and
 * their clear methods set them back to null, so their getters return null both before first use
 * and after clearing. updateDemoClickCount also launches the demo prompt activity from this
 * application context.
 */
package com.me.main;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import com.me.ui.common.MeDemoPrompt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MobileEdgeApp extends Application{

	HashMap<String, HashMap<String, Object>> meModuleDescription;
	/**
	 * Record lists keyed by module id; null until setMeModuleRecordStore first runs, and null
	 * again after clearMeModuleRecordStore.
	 */
	HashMap<String, List<Map<String,?>>> meModuleRecordStore;
	HashMap<String, Hashtable<String,String>> formFieldStoreWithFieldTag, formFieldStoreWithFieldId;
	HashMap<String, Object> copyFieldStore,headingFieldStore;
	HashMap<String, String> keywordStore,parentHeading;

	String contactOWNERFIELD,leadOWNERFIELD,calendarOWNERFIELD;

	String calendarid,moduleid;
	String attachmentBase64;
	ArrayList<ContentValues> recordsStore;
	int tabbarChangeStatus;
	boolean isCopyContactsToAddressBook,isCopyLeadsToAddressBook,isCopyToCalendar,isEditingRecord,refreshTabBar;

	HashMap<String, ArrayList<HashMap<String, Object>>> contextGroupedRecords;

	// Activation, login and the CAD request are sent from the UI thread, which the target SDK
	// refuses by default.
	@Override
	public void onCreate() {
		super.onCreate();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
	}


	public String getCalendarId() {
		return calendarid;
	}

	public void setCalendarId(String calid) {
		this.calendarid = calid;
	}

	public String getAttachmentBase64() {
		return attachmentBase64;
	}

	public void setAttachmentBase64(String attachmentBase64) {
		this.attachmentBase64 = attachmentBase64;
	}

	public HashMap<String, HashMap<String, Object>> getMeModuleDescription() {
		return meModuleDescription;
	}

	/**
	 * Replaces any list already stored for the id, so use appendMeModuleRecordStore to add to an
	 * existing list.
	 */
	public void setMeModuleRecordStore(String moduleid, List<Map<String, ?>> records_of_module) {
		if(meModuleRecordStore == null) {
			meModuleRecordStore = new HashMap<String, List<Map<String, ?>>> ();
		}
		meModuleRecordStore.put(moduleid, records_of_module);
	}

	/**
	 * Returns null when the store was never created, when it was cleared, and when the id has no
	 * entry.
	 */
	public List<Map<String, ?>> getMeModuleRecordStore(String moduleid) {
		return (meModuleRecordStore != null) && meModuleRecordStore.containsKey(moduleid) ? meModuleRecordStore.get(moduleid) :  null;
	}
	
	/**
	 * Clears before copying, so the cache holds exactly the given groups; the outer map is copied
	 * but the lists inside are shared with the caller.
	 */
	public void setContextGroupedRecordsCache(HashMap<String, ArrayList<HashMap<String, Object>>> records){
		if(contextGroupedRecords==null)
			contextGroupedRecords=new HashMap<String, ArrayList<HashMap<String,Object>>>();//No I18N
		contextGroupedRecords.clear();
		contextGroupedRecords.putAll(records);
	}

	/**
	 * The cache map is only created by setContextGroupedRecordsCache, so that must run first; an
	 * unknown group returns null.
	 */
	public ArrayList<HashMap<String, Object>> getlistOfContextsForThisGroup(String group) {
		return contextGroupedRecords.get(group);
	}
	
	/**
	 * Adds to the stored list in place, so that list must accept additions; for example, 20 stored
	 * records plus 10 given leaves 30. Nothing happens when no list exists yet for the id.
	 */
	public void appendMeModuleRecordStore(String moduleid, List<Map<String, ?>> records_of_module) {
		List<Map<String,?>> records =  getMeModuleRecordStore(moduleid);
		if(records != null) {
			records.addAll(records_of_module);
			meModuleRecordStore.remove(moduleid);
			meModuleRecordStore.put(moduleid, records);
		}
	}

	public void clearMeModuleRecordStore() {
		if(meModuleRecordStore != null) {
			meModuleRecordStore.clear();
		}
		meModuleRecordStore = null;
	}

	public void setMeModuleDescription(HashMap<String, HashMap<String, Object>> meModuleDescription) {
		this.meModuleDescription = meModuleDescription;
	}

	public String getModuleid() {
		return moduleid;
	}

	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}

	public int getTabbarChangeStatus() {
		return tabbarChangeStatus;
	}

	public void setTabbarChangeStatus(int status) {
		this.tabbarChangeStatus = status;
	}

	public HashMap<String, Object> getCopyFieldStore() {
		return copyFieldStore;
	}

	public void setCopyFieldStore(HashMap<String, Object> copyFieldStore) {
		this.copyFieldStore = copyFieldStore;
	}

	public boolean getIsCopyContactsToAddressBook() {
		return this.isCopyContactsToAddressBook;
	}

	public void setCopyContactsToAddressBook(boolean isCopyContactsToAddressBook) {
		this.isCopyContactsToAddressBook = isCopyContactsToAddressBook;
	}


	public boolean getIsCopyLeadsToAddressBook() {
		return this.isCopyLeadsToAddressBook;
	}

	public void setCopyLeadsToAddressBook(boolean isCopyLeadsToAddressBook) {
		this.isCopyLeadsToAddressBook = isCopyLeadsToAddressBook;
	}

	public boolean getIsCopyToCalendar() {
		return isCopyToCalendar;
	}

	public void setCopyToCalendar(boolean isCopyToCalendar) {
		this.isCopyToCalendar = isCopyToCalendar;
	}


	public boolean getIsRefreshTabBar() {
		return refreshTabBar;
	}

	public void setRefreshTabBar(boolean refresh) {
		this.refreshTabBar = refresh;
	}

	public HashMap<String, Hashtable<String, String>> getFormFieldStoreWithFieldTag() {
		return formFieldStoreWithFieldTag;
	}

	public HashMap<String, Hashtable<String, String>> getFormFieldStoreWithFieldId() {
		return formFieldStoreWithFieldId;
	}

	public void setFormFieldStoreWithFieldTag(HashMap<String, Hashtable<String, String>> formFieldStore) {
		this.formFieldStoreWithFieldTag = formFieldStore;
	}

	public void setFormFieldStoreWithFieldId(HashMap<String, Hashtable<String, String>> formFieldStore) {
		this.formFieldStoreWithFieldId = formFieldStore;
	}

	public HashMap<String, String> getKeyWordStore() {
		return keywordStore;
	}

	public void setKeyWordStore(HashMap<String, String> hash) {
		this.keywordStore = hash;
	}

	public HashMap<String, Object> getHeadingFieldStore() {
		return headingFieldStore;
	}

	public void setHeadingFieldStore(HashMap<String, Object> hash) {
		this.headingFieldStore = hash;
	}

	public HashMap<String, String> getParentHeading() {
		return parentHeading;
	}

	/**
	 * The map is created on the first add; a repeated tag replaces its earlier value.
	 */
	public void addToParentHeading(String tag, String value) {
		if (parentHeading == null) {
			parentHeading = new HashMap<String, String>();
		}
		parentHeading.put(tag,value);
	}

	/**
	 * Leaves the map null rather than empty, so getParentHeading returns null until the next add.
	 */
	public void clearParentHeading() {
		if (parentHeading != null) {
			parentHeading.clear();
			parentHeading = null;
		}
	}

	/**
	 * Creates the list on the first call; each call appends one ContentValues, which is kept until
	 * clearRecordStore.
	 */
	public void updateRecordsStore(ContentValues records) {

		if (recordsStore == null)
			recordsStore = new ArrayList<ContentValues>();
		recordsStore.add(records);
	}

	public ArrayList<ContentValues> getRecordsStore() {
		return recordsStore;
	}
	
	public void clearRecordStore() {
		if (recordsStore != null) {
			recordsStore.clear();
		}
		recordsStore = null;
	}

	public boolean isEditingRecord() {
		return isEditingRecord;
	}

	public void setEditingRecord(boolean status) {
		this.isEditingRecord = status;
	}

	/**
	 * Static, so the count lasts for the whole process; -1 means no click has been counted yet and
	 * 1000 means prompts are stopped.
	 */
	static int demoClickCount = -1;

	public void stopDemoClickCheck(){
		demoClickCount = 1000;
	}

	public void resetDemoClick(){
		demoClickCount = -1;
	}

	/**
	 * Each call adds one click and opens the demo prompt at counts 0, 5, 15 and 30, returning true
	 * only then. For example, starting from -1, the 1st call gives 0 and shows "a", the 6th gives
	 * 5 and "b", the 16th gives 15 and "c", and the 31st gives 30 and "d". After that the count is
	 * fixed at 1000 and every later call returns false.
	 */
	public boolean updateDemoClickCount() {
		if(demoClickCount == 1000)
			return false;
		demoClickCount++;
		Log.v("me", "demoClickCount: " + demoClickCount);//No I18N
		String strFileEnd = ""; //No I18N

		switch(demoClickCount){

		case 0 :
			strFileEnd = "a";//No I18N
			break;
		case 5 :
			strFileEnd = "b";//No I18N
			break;
		case 15 :
			strFileEnd = "c";//No I18N
			break;
		case 30 :
			strFileEnd = "d"; //No I18N
			// Set before the extras are added, so the last prompt receives clickcount 1000 rather
			// than 30.
			demoClickCount = 1000;
			break;
		}

		if (strFileEnd.length()>0){
			Intent intnt = new Intent(MobileEdgeApp.this, MeDemoPrompt.class);
			// Needed because the activity is started from the application context, not from an
			// activity.
			intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intnt.putExtra("clickcount", demoClickCount);//No I18N
			intnt.putExtra("fileend", strFileEnd);//No I18N
			startActivity(intnt);
			return true;
		}
		else
			return false;	
	}

	public String getContactOWNERFIELD() {
		return contactOWNERFIELD;
	}

	public void setContactOWNERFIELD(String contactOWNERFIELD) {
		this.contactOWNERFIELD = contactOWNERFIELD;
	}

	public String getLeadOWNERFIELD() {
		return leadOWNERFIELD;
	}

	public void setLeadOWNERFIELD(String leadOWNERFIELD) {
		this.leadOWNERFIELD = leadOWNERFIELD;
	}

	public String getCalendarOWNERFIELD() {
		return calendarOWNERFIELD;
	}

	public void setCalendarOWNERFIELD(String calendarOWNERFIELD) {
		this.calendarOWNERFIELD = calendarOWNERFIELD;
	}

}
