/*
 * Turns server XML messages into device actions through SAX callbacks. Text of every child element
 * is collected into one map per envelope kind (Server_Resp, ServerRequest, ActivationResponse,
 * Login_Resp, CRMUpdate, Ping, DataLoad), and the matching process method reads that map when the
 * envelope element closes. The fields _name, _response and _collecting tie each characters call to
 * the element being read, so the parser's start, characters and end order is what fills the maps
 * before they are used. The process methods write shared preferences and SQLite tables, add rows
 * to me_alertdata, raise notifications, start activities and post XML replies to the server URL
 * plus "/CRMRecords". Session-ending status codes all pass through processStatus.
 */
package com.me.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.EntityMain;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.InitloadTransView;
import com.me.ui.common.TransActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to read the xml content in normal format and assign values to hash table
 *
 */

class SAXHandler extends DefaultHandler {

	/**
	 * Local name of the most recently started element; keepText uses it as the map key for
	 * incoming text.
	 */
	String _name="";
	/**
	 * Not read or written by any method in this class.
	 */
	String lookupCount="";
	/**
	 * True only while the current element's first text chunk has been stored, so that further
	 * chunks of that same text are appended; start and end of any element reset it.
	 */
	boolean _collecting = false;

	/**
	 * Last recognised envelope tag. characters uses it to pick the target map, and it is never
	 * reset, so text of any later element goes to that envelope's map until another envelope
	 * starts.
	 */
	String _response = "";

	/**
	 * Per-envelope maps from child tag name to text. Each is created on the first matching start
	 * tag and then reused, and existing keys keep their first value.
	 */
	HashMap<String, String> response = null;
	HashMap<String, String> activationResponse = null;
	HashMap<String, String> loginResponse = null;
	HashMap<String, String> crmUpdate = null;
	HashMap<String, String> pingRequest = null;
	HashMap<String, String> dataLoad = null;
	HashMap<String, String> serverRequest = null;
	/**
	 * Gives localized messages through getMessage with a resource fallback, and the server URL
	 * used for every reply.
	 */
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();

	public void startDocument() throws SAXException {
	}

	// called to parse each start element
	public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException {

		// store the element name
		_name=localName;
		// Cleared so that the first text chunk of this element is stored fresh and not added to
		// the previous element's text.
		_collecting = false;

		// Only envelope tags switch _response and create their map. Child tags just update _name.
		if("Server_Resp".equals(_name)) {
			_response = _name;
			if(response == null) {
				response = new HashMap<String, String>();
			}
		}
		else if("ServerRequest".equals(_name)) {
			_response = _name;
			if(serverRequest == null) {
				serverRequest = new HashMap<String, String>();
			}
		}
		else if("ActivationResponse".equals(_name)) {
			_response = _name;
			if(activationResponse == null) {
				activationResponse = new HashMap<String, String>();
			}
		}
		else if("Login_Resp".equals(_name)) {
			_response = _name;
			if(loginResponse == null) {
				loginResponse = new HashMap<String, String>();
			}
		}
		else if("CRMUpdate".equals(_name)) {
			_response = _name;
			if(crmUpdate == null) {
				crmUpdate = new HashMap<String, String>();
			}
		}
		else if("Ping".equals(_name)) {
			_response = _name;
			if(pingRequest == null) {
				pingRequest = new HashMap<String, String>();
			}
		}
		else if("DataLoad".equals(_name)) {
			_response = _name;
			if(dataLoad == null) {
				dataLoad = new HashMap<String, String>();
			}
		}
	}

	// called at the end of each element
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Stops appending, so whitespace between sibling elements, which arrives while _name still
		// names the closed element, is ignored by keepText.
		_collecting = false;

		// Processing runs on the closing tag, after all child text has been gathered into the map.
		if("Server_Resp".equals(localName)) {
			processServerResp(response);
		}
		//for server requests
		else if("ServerRequest".equals(localName)) {
			processServerRequest();	
		}
		//for activation response
		else if("ActivationResponse".equals(localName)) {
			processActivationServerResp();
		}
		//for login response
		else if("Login_Resp".equals(localName)) {
			processLoginServerResp();
		}
		//for checking the changes in server data
		else if("CRMUpdate".equals(localName)) {
			processCRMUpdate();
		}
		//for ping requests from the server
		else if("Ping".equals(localName)) {
			processPingrequest();
		}
		//for clearing data
		else if("ClearDevice".equals(localName)) {
			// These two tags act at once on their closing tag and use no map.
			processClearRequest("ClearDevice");
		}
		//for clearing data and application
		else if("ClearCadAndData".equals(localName)) {
			processClearCadAndDataRequest();
		}
		else if("DataLoad".equals(localName)) {
			processDataLoad();
		}
	}

	// called on each reading on character
	public void characters(char[] ch, int start, int length)throws SAXException {

		// SAX may deliver one element's text in several calls. keepText joins them while
		// _collecting stays true.
		String text=new String(ch, start, length);

		if(_response.equals("Server_Resp")) {
			keepText(response, text);
		}
		else if(_response.equals("ServerRequest")) {
			keepText(serverRequest, text);
		}
		else if(_response.equals("ActivationResponse")) {
			keepText(activationResponse, text);
		}
		else if(_response.equals("Login_Resp")) {
			keepText(loginResponse, text);
		}
		else if(_response.equals("CRMUpdate")) {
			keepText(crmUpdate, text);
		}
		else if(_response.equals("Ping")) {
			keepText(pingRequest, text);
		}
		else if(_response.equals("DataLoad")) {
			keepText(dataLoad, text);
		}
	}

	// Only the first element seen for a tag name is kept. A repeated tag is ignored, while later
	// chunks of the same element's text are appended.
	private void keepText(HashMap<String, String> map, String text) {
		// First chunk for a new key: store it and allow appending. Example: "Acc" then "ount" for
		// one element gives "Account", but a second element with the same tag keeps the first
		// element's value.
		if(!map.containsKey(_name)) {
			map.put(_name, text);
			_collecting = true;
		}
		else if(_collecting) {
			map.put(_name, map.get(_name) + text);
		}
	}

	public void endDocument() throws SAXException {
	}

	/**
	 * Dispatches on the Action child. ReloadDevice runs the same clear as ClearDevice but reports
	 * "ReloadDevice" in the reply. An unknown or missing Action does nothing.
	 */
	public void processServerRequest() {

		String action = (String)serverRequest.get("Action");
		if("ClearDevice".equals(action)) {
			processClearRequest("ClearDevice");
		}
		else if("ClearCadAndData".equals(action)) {
			processClearCadAndDataRequest();
		}
		else if("Ping".equals(action)) {
			processPingrequest();
		}
		else if("ReloadDevice".equals(action)) {
			processClearRequest("ReloadDevice");
		}
		else if("DataLoad".equals(action)) {
			processDataLoad();
		}
		
	}

	/**
	 * Branches on the Oper child. Every branch except DeviceRequest, Dnload_Resp, New, Update,
	 * Rem, PollingRequest, Init_Resp and login is ignored.
	 */
	public void processServerResp(HashMap<String, String> response) {
		// Status must be numeric for every operation that reaches processStatus, since it is
		// passed to Integer.parseInt there. Only Init_Resp may leave it out, which counts as "0".
		String status = (String)response.get("Status");
		
		String operation = (String)response.get("Oper");
		String moduleid = (String)response.get("Type");
		
		// Writes into activation_information without clearing it, so values stored there by an
		// earlier activation stay alongside these.
		if("DeviceRequest".equals(operation)) {
			String UserHostCrmId= (String)response.get("UserHostCrmId");
			String UserId= (String)response.get("UserId");
			String CompatibilityVersion= (String)response.get("CompatibilityVersion");
			SharedPreferences deviceRequestPref = MeMain.me.getSharedPreferences("activation_information",0);
			SharedPreferences.Editor prefsEditor = deviceRequestPref.edit();
			prefsEditor.putString("DeviceRequestStatus",status);
			prefsEditor.putString("UserHostCrmId",UserHostCrmId);
			prefsEditor.putString("UserId",UserId);
			prefsEditor.putString("CompatibilityVersion", CompatibilityVersion);
			prefsEditor.commit();
		}
		else if("Init_Resp".equals(operation)) {
			// IsCompleted must be present, since equals is called on it. The preference file is
			// cleared first, so "status" is its only entry.
			String isCompleted = (String)response.get("IsCompleted");
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus",0);
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.clear();
			prefsEditor.putString("status",isCompleted);
			prefsEditor.commit();

			// The default title is the plain initial-download message, and DownloadMode must parse
			// as an integer here. Example: mode 801 with Status "1" uses the reload error text,
			// mode 801 with Status "0" uses reload completed, and mode 800 with Status "0" keeps
			// the default. Modes outside 800 to 805 keep the default as well.
			if(isCompleted.equals("Yes")) {
				String title = Me.getMessage("initload.completed", R.string.initialdownload_completed);
				String downloadMode=(String)response.get("DownloadMode");
				String Status = "0";
				if(response.get("Status")!=null) {
					Status = (String)response.get("Status");
				}
				int respStatus=Integer.parseInt(Status);
				if(800==Integer.parseInt(downloadMode)) {
					if(respStatus==1) {
						title = Me.getMessage("initload.completed.error", R.string.initload_completed_error);
					}
				}
				else if(801==Integer.parseInt(downloadMode)) {
					if(respStatus==1) {
						title = Me.getMessage("reload.completed.error", R.string.reload_completed_error);
					}
					else {
						title = Me.getMessage("reload.completed", R.string.reload_completed);
					}
				}
				else if(802==Integer.parseInt(downloadMode)) {
					title = Me.getMessage("replaceload.completed", R.string.replaceload_completed);
				}
				else if(803==Integer.parseInt(downloadMode)) {
					title = Me.getMessage("updatesload.completed", R.string.updatesload_completed);
				}
				else if(804==Integer.parseInt(downloadMode)) {
					title = Me.getMessage("reload.completed", R.string.reload_completed);
				}
				else if(805==Integer.parseInt(downloadMode)) {
					title = Me.getMessage("recentload.completed", R.string.recentload_completed);
				}
				ContentValues cv = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime=Long.toString(now.toMillis(false));
				cv.put("uid","initloadcompleted");
				cv.put("alert_type",1);
				cv.put("module_id","0");
				cv.put("title",title);
				cv.put("received_date",currentTime);
				cv.put("details","");
				cv.put("status",Me.getMessage("success",R.string.Success));
				cv.put("message","");
				ArrayList<ContentValues> v = new ArrayList<ContentValues>();
				v.add(cv);
				new DBUtils().insert("me_alertdata",v);
				if(dbutils.isNotificationsNeeded("0", "notifall")) {
					CommonInstance.commonthreads.meNotification(title, "", title, null, null);
				}
				// Clears the initial-load flag only when IsCompleted is "Yes". The status check
				// below runs in both cases.
				CommonInstance.commonthreads.setInitloadProcessing(false);
			}
			processStatus(status != null ? status : "0");
		}
		else if("Dnload_Resp".equals(operation)) {
			String Status = (String)response.get("Status");
			String UID = (String)response.get("UID");
			
			String downloadStatus = Me.getMessage("download.completed", R.string.download_completed);
			// A non-zero Status gives the failed title and skips processStatus, so a
			// session-ending code such as 401 in a download response does not log the user out.
			// The alert row is still written either way.
			if(Integer.parseInt(Status)!=0) {
				downloadStatus = Me.getMessage("download.failed", R.string.download_failed);
			}
			else {
				processStatus(status);
			}				

			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime=Long.toString(now.toMillis(false));
			cv.put("uid",UID);
			cv.put("alert_type","1");
			cv.put("module_id","0");
			cv.put("title",downloadStatus);
			cv.put("received_date",currentTime);
			cv.put("details","");
			cv.put("status",Me.getMessage("success",R.string.Success));
			cv.put("message","");
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata",v);
			if(dbutils.isNotificationsNeeded("0", "notifall")) {
				CommonInstance.commonthreads.meNotification(downloadStatus, "", downloadStatus, null, null);
			}
		}
		else if("New".equals(operation)) {			
			String UID = (String)response.get("UID");
			String crmId = (String)response.get("CrmId");
			String mode = (String)response.get("Mode");

			String details = null;
			// A discarded create removes the local record and its relations. The heading is read
			// before removal, because it cannot be looked up afterwards, and the alert then refers
			// to the local UID.
			if(mode != null && "discarded".equals(mode)) {
				details = dbutils.getEntityHeading(moduleid,UID);
				dbutils.removeEntity(moduleid,UID);
				dbutils.removeDataRelation(UID);
				crmId = UID;
			}
			else { 
				// When the server returns a CrmId, the local row is switched to that id, and the
				// heading below is looked up by the new id. Without one, the local UID is kept.
				if(crmId != null) {
					dbutils.updateUIDandStatus(moduleid, UID, crmId);
				}
				else {
					crmId = UID;
				}
			}

			processStatus(status);
			
			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime=Long.toString(now.toMillis(false));
			String title = operation+" "+ dbutils.getModuleMenuName(moduleid);
			if(details == null) {
				details = dbutils.getEntityHeading(moduleid,crmId);
			}
			cv.put("uid",crmId);
			cv.put("alert_type",8);
			cv.put("module_id",moduleid);
			cv.put("title",title);
			cv.put("received_date",currentTime);
			cv.put("details",details);
			// Status "0", compared without case, counts as success. Any other value, including a
			// missing one, is recorded as failed.
			cv.put("status","0".equalsIgnoreCase(status)?Me.getMessage("success",R.string.Success):Me.getMessage("failed", R.string.Failed));
			cv.put("message","");
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata",v);

			// After a discard the entity screen is reopened, since the record just removed may be
			// the one on screen.
			if(mode != null && "discarded".equals(mode)) {
				Context context = MeMain.me;		
				Intent intentact = new Intent(context,EntityMain.class);
				intentact.setFlags(67108864);
				context.startActivity(intentact);
			}
			if(dbutils.isNotificationsNeeded(moduleid, "notifnew")) {
				CommonInstance.commonthreads.meNotification(title,details,title,moduleid,crmId);
			}
		}
		else if("Update".equals(operation)) { //response for Update
			processStatus(status);
			
			// Unlike New, a discarded update rolls the local changes back instead of removing the
			// record.
			String UID = (String)response.get("UID");
			String mode = (String)response.get("Mode");
			
			if(mode != null && "discarded".equals(mode)) {
				dbutils.rollbackDetails(UID);
			}
			
			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime=Long.toString(now.toMillis(false));
			String title = operation+" "+ dbutils.getModuleMenuName(moduleid);
			String message = null; 						
			if("0".equalsIgnoreCase(status)) {
				message = Me.getMessage("success",R.string.Success);
			}
			else {
				message = Me.getMessage("failed", R.string.Failed);
			}
			String details = dbutils.getEntityHeading(moduleid,UID);
			cv.put("uid",UID);
			cv.put("alert_type",7);
			cv.put("module_id",moduleid);
			cv.put("title",title);
			cv.put("received_date",currentTime);
			cv.put("details",details);
			cv.put("status", message);
			cv.put("message","");
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata",v);
			if(dbutils.isNotificationsNeeded(moduleid, "notifupdate")) {
				title = message +", "+title;
				CommonInstance.commonthreads.meNotification(title, "", title, moduleid, UID);
			}
		}
		else if("Rem".equals(operation)) {
			processStatus(status);
			
			String UID = (String)response.get("UID");
			ContentValues cv = new ContentValues();
			Time now = new Time();
			now.setToNow();
			String currentTime=Long.toString(now.toMillis(false));
			String title = Me.getMessage("alert.remove", R.string.alert_remove)+" "+ dbutils.getModuleMenuName(moduleid);
			cv.put("uid",UID);
			cv.put("alert_type",9);
			cv.put("module_id",moduleid);
			cv.put("title",title);
			cv.put("received_date",currentTime);

			SharedPreferences deletePrefs = MeMain.me.getSharedPreferences("deletecache",0);
			// The heading for a removed record is taken from the deletecache preferences keyed by
			// UID, because the record itself is no longer available. An empty detail is used when
			// no entry exists.
			String details = deletePrefs.getString(UID,null);

			if(details != null) {
				cv.put("details",details);
			}
			else {
				cv.put("details","");
			}
			cv.put("status","0".equalsIgnoreCase(status)?Me.getMessage("success",R.string.Success):Me.getMessage("failed", R.string.Failed));
			cv.put("message","");
			//remove the cached entry
			SharedPreferences.Editor prefsEditor = deletePrefs.edit();
			// The cache entry is dropped once it has been read, so each removal alert uses it only
			// once.
			prefsEditor.remove(UID);
			prefsEditor.commit();
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			new DBUtils().insert("me_alertdata",v);
			if(dbutils.isNotificationsNeeded(moduleid, "notifremove")) {
				CommonInstance.commonthreads.meNotification(title, "", title, moduleid, UID);
			}
		}
		else if("PollingRequest".equals(operation)) {
			processStatus(status);
		}
		else if("login".equals(operation)) {
			// Stores the Status value alone in login_information, after removing every other entry
			// there.
			SharedPreferences loginPref = MeMain.me.getSharedPreferences("login_information",0);
			SharedPreferences.Editor prefsEditor = loginPref.edit();
			prefsEditor.clear();
			prefsEditor.putString("Status",(String)response.get("Status"));
			prefsEditor.commit();
		}
	}
	
	/**
	 * status must be a numeric string. A null or non-numeric value makes parseInt throw
	 * NumberFormatException. Any code outside the listed set returns without effect.
	 */
	private void processStatus(String status) {
		int respStatus=Integer.parseInt(status);
		// these statuses end the session and send the user back to login
		if(401==respStatus || 402==respStatus 
				|| 403==respStatus || 407==respStatus 
				|| 430==respStatus  || 431==respStatus
				|| 432==respStatus || 433==respStatus) {
			// Polling is stopped first, then the stored login rows and the userdet preferences are
			// wiped, and only then is the login screen opened with action "loginfailed".
			CommonInstance.commonthreads.stopPollingthread();
			dbutils.execute("DELETE FROM me_login");
			SharedPreferences deviceRequestPref = MeMain.me.getSharedPreferences("userdet",0);
			SharedPreferences.Editor prefsEditor = deviceRequestPref.edit();
			prefsEditor.clear();
			prefsEditor.commit();

			Context context = MeMain.me;
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setComponent(new ComponentName("com.velbenia.oraclecrmod","com.me.ui.common.MeLogin"));
			intent.putExtra("action", "loginfailed");
			context.startActivity(intent);
		}
	}

	/**
	 * Method to set Activation Response
	 * 
	 */

	private void processActivationServerResp() {
		// Clearing this file also removes any values saved from an earlier DeviceRequest response,
		// since both write to activation_information.
		SharedPreferences preference = MeMain.me.getSharedPreferences("activation_information", 0);
		SharedPreferences.Editor prefsEditor = preference.edit();
		prefsEditor.clear();
		String status = (String)activationResponse.get("Status");
		String Protocol = (String)activationResponse.get("Protocol");
		String ServerName = (String)activationResponse.get("ServerName");
		String Port = (String)activationResponse.get("Port");
		String Context = (String)activationResponse.get("Context");
		prefsEditor.putString("Status", status);
		prefsEditor.putString("Description",(String)activationResponse.get("Description"));
		// Status must be present, since equals is called on it. The URL and connection settings
		// are stored only when Status is "0".
		if(status.equals("0")) {
			String serverURL = "";
			if(Protocol == null) {
				 Protocol = "http";
			}
			serverURL = serverURL+ Protocol+"://"+ServerName;

			if(Port != null && Port.trim().length() > 0) {
				serverURL = serverURL+":"+Port;
			}
			
			serverURL = serverURL +"/"+Context;
			
			prefsEditor.putString("serverURL", serverURL);
			prefsEditor.putString("ConnectionMode",(String)activationResponse.get("ConnectionMode"));
			prefsEditor.putString("RegistrationURL",(String)activationResponse.get("RegistrationURL"));
		}
		prefsEditor.commit();

		// Runs whatever the status. When Status is not "0" the protocol is not defaulted, so a
		// missing part reaches the table as null.
		createCadOptionTableAndUpdateURL(Protocol,ServerName,Port,Context);
	}

	/**
	 * Recreates the cad_options table and stores the server address parts in it
	 */
	private void createCadOptionTableAndUpdateURL(String Protocol, String ServerName, String Port,	String context) {
		// The single row keeps only the four address columns. All other cad_options columns are
		// left null.
		DataBaseHelper dbHelper = new DataBaseHelper();

		try {
			//open the database
			dbHelper.openDataBase();

			//Get the database reference, to run queries.
			SQLiteDatabase db = dbHelper.getWritableDatabase(); 
			String query_remove = "DROP TABLE IF EXISTS cad_options"; 
			try {
				// A failed drop is only logged, and the create below still runs.
				db.execSQL(query_remove);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			String query_create = "CREATE TABLE cad_options(protocol varchar(30), server_name text, server_port varchar(30), server_context varchar(30), UniqueID varchar(30), " +
			"copy_contacts varchar(1), copy_leads varchar(1), copy_calendar varchar(1), copy_task varchar(1), isdownloadonelevel varchar(5), DevicePollIntervel varchar(10)," +
			" IsGpsOn varchar(1), GpsPollIntervel varchar(10), IsHideShowPassword varchar(1), IsHideAlertScreen varchar(10), IsDownloadSingleReference varchar(10), " +
			"AppLogo varchar(50), RememberClientLogin varchar(1), CompatibilityVersion varchar(10))";
	
			db.execSQL(query_create);
	
			String insertquery = "insert into cad_options (protocol, server_name, server_port, server_context) values " +
					"(?,?,?,?)";
	
			// String.valueOf turns any null part into the text "null" in the stored row.
			db.execSQL(insertquery, new Object[] {String.valueOf(Protocol), String.valueOf(ServerName), String.valueOf(Port), String.valueOf(context)});
			
		} catch (SQLException sqle) {
			// An SQLException is passed on to the caller after the finally block closes the
			// helper.
			throw sqle;
		} finally {
			//close the database
			dbHelper.close();
		}
	}

	/**
	 * Replaces the whole login_information file with the login result and the user ids from the
	 * response.
	 */
	private void processLoginServerResp() {
		SharedPreferences loginPref = MeMain.me.getSharedPreferences("login_information",0);
		SharedPreferences.Editor prefsEditor = loginPref.edit();
		prefsEditor.clear();
		prefsEditor.putString("Status",(String)loginResponse.get("Status"));
		prefsEditor.putString("User",(String)loginResponse.get("UserHostCrmId"));
		prefsEditor.putString("Userid",(String)loginResponse.get("UserId"));
		prefsEditor.commit();
	}

	/**
	 * Opt, Type and UID come from the message. Opt must be present, since equals is called on it.
	 * RowIndex is only echoed back in the acknowledgement.
	 */
	private void processCRMUpdate() {
		String operation = (String)crmUpdate.get("Opt");
		String moduleid = (String)crmUpdate.get("Type");
		String uid = (String)crmUpdate.get("UID");
		String RowIndex =  (String)crmUpdate.get("RowIndex");
		
		ArrayList<ContentValues> relation_queries = new ArrayList<ContentValues>();
		ContentValues cv = new ContentValues();
		cv.put("uid",uid);
		
		// Only keys that match an xml_tag in cad_formfields become columns. Other keys, such as
		// Opt, Type or the envelope's own key, are skipped unless a form field uses that tag.
		for(Object k : crmUpdate.keySet()) {
			String key = k.toString();
			String value = (String)crmUpdate.get(key);
			
			String query = "select field_type, field_length from cad_formfields where xml_tag = ?";
			ArrayList<HashMap<String, String>> v = dbutils.getValues(query, new String[] {key});
			
			if(v.size() > 0) {
				int field_type = Integer.parseInt(v.get(0).get("field_type"));
				String field_length = v.get(0).get("field_length");
				
				// Type 5 stores the keyword text for a received id. Type 4 stores a reference
				// value and records a parent relation, with field_length holding the parent module
				// id.
				if(field_type == 5) {
					String val = dbutils.getKeywordFromId(value, key);
					cv.put(key, val);
				}
				else if(field_type == 4) {
					String val = dbutils.getReferenceFieldValue(field_length, value);
					cv.put(key, val);
					
					ContentValues relation_cv = new ContentValues();
					relation_cv.put("parentid", value);
					relation_cv.put("childid", (String)crmUpdate.get("UID"));
					relation_cv.put("parenttype", field_length);
					relation_cv.put("childtype", (String)crmUpdate.get("Type"));
					relation_queries.add(relation_cv);
				}
				else if(field_type == 12) {
					//Insert parent's data relation into the me_datarelation table
					String[] implicitId = value.split(Pattern.quote("|"));
					String impl_uid = implicitId[0];
					String impl_moduleid = implicitId[1];
					String val = dbutils.getReferenceFieldValue(impl_moduleid, impl_uid);
					cv.put(key, val);
					
					String parentType = impl_moduleid, childType = (String)crmUpdate.get("Type");
					String parentId = impl_uid, childId = (String)crmUpdate.get("UID");

					ContentValues relation_cv = new ContentValues();
					relation_cv.put("parentid", parentId);
					relation_cv.put("childid", childId);
					relation_cv.put("parenttype", parentType);
					relation_cv.put("childtype", childType);
					relation_queries.add(relation_cv);
					
					//Insert all the ancestors data relation into the me_datarelation table
					String qq = "select * from me_datarelation where childid=?";
					ArrayList<HashMap<String, String>> parentDetails = dbutils.getValues(qq, new String[] {implicitId[0]});
					for(int id = 0; id < parentDetails.size(); id++) {
						HashMap<String, String> HashMap = (HashMap<String, String>)parentDetails.get(id);
						
						ContentValues relation_cv1 = new ContentValues();
						relation_cv1.put("parentid", (String)HashMap.get("parentid"));
						relation_cv1.put("childid", childId);
						relation_cv1.put("parenttype", (String)HashMap.get("parenttype"));
						relation_cv1.put("childtype", childType);
						relation_queries.add(relation_cv1);
					}
				}
				else {
					cv.put(key, value);
				}
			}
		}
		if(operation.equals("new")) {
			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			// The insert only happens when a medata_<Type> table exists. Relation rows are written
			// only after the record insert succeeds, and the acknowledgement is sent only then.
			if(isModuleTable(moduleid) && dbutils.insert("medata_"+moduleid,v) != -1) {
				if(relation_queries.size() > 0) {
					dbutils.insert("me_datarelation",relation_queries);
				}

				ContentValues cval = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime=Long.toString(now.toMillis(false));
				String title = Me.getMessage("alert.crm.new", R.string.Alert_CrmNew)+" "+ dbutils.getModuleMenuName(moduleid);
				String details = dbutils.getEntityHeading(moduleid,uid);

				cval.put("uid",uid);
				cval.put("alert_type",4);
				cval.put("module_id",moduleid);
				cval.put("title",title);
				cval.put("received_date",currentTime);
				cval.put("details",details);
				cval.put("status",Me.getMessage("success",R.string.Success));
				cval.put("message","");
				ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
				vec.add(cval);
				new DBUtils().insert("me_alertdata",vec);
				if(dbutils.isNotificationsNeeded(moduleid, "notifnew")) {
					CommonInstance.commonthreads.meNotification(title, "", title, moduleid, uid);
				}
				sendCRMUpdateResponse("New",moduleid,uid,RowIndex);
			}
		}
		else if(operation.equals("update")) {

			ArrayList<ContentValues> v = new ArrayList<ContentValues>();
			v.add(cv);
			// Updates the row whose uid matches. The alert with alert_type 3 and the "Upd"
			// acknowledgement follow only when the update does not return -1.
			if(isModuleTable(moduleid) && dbutils.update("medata_"+moduleid,cv,"uid",uid) != -1) {
				ContentValues cval = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime=Long.toString(now.toMillis(false));
				String title = Me.getMessage("alert.crm.update", R.string.Alert_CrmUpdate)+" "+ dbutils.getModuleMenuName(moduleid);
				String details = dbutils.getEntityHeading(moduleid,uid);
				cval.put("uid",uid);
				cval.put("alert_type",3);
				cval.put("module_id",moduleid);
				cval.put("title",title);
				cval.put("received_date",currentTime);
				cval.put("details",details);
				cval.put("status",Me.getMessage("success",R.string.Success));
				cval.put("message","");
				ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
				vec.add(cval);
				new DBUtils().insert("me_alertdata",vec);
				if(dbutils.isNotificationsNeeded(moduleid, "notifupdate")) {
					CommonInstance.commonthreads.meNotification(title, "", title, moduleid, uid);
				}
				sendCRMUpdateResponse("Upd",moduleid, uid, RowIndex);
			}
		}
		else if(operation.equals("Delete")) {
			// The heading is read before removal, because it cannot be found afterwards.
			String details = dbutils.getEntityHeading(moduleid,uid);
			if(dbutils.removeEntity(moduleid,uid) != -1) {
				ContentValues cval = new ContentValues();
				Time now = new Time();
				now.setToNow();
				String currentTime=Long.toString(now.toMillis(false));
				String title = Me.getMessage("alert.crm.delete", R.string.Alert_CrmDelete)+" "+ dbutils.getModuleMenuName(moduleid);
				cval.put("uid",uid);
				cval.put("alert_type",5);
				cval.put("module_id",moduleid);
				cval.put("title",title);
				cval.put("received_date",currentTime);
				cval.put("details",details);
				cval.put("status",Me.getMessage("success",R.string.Success));
				cval.put("message","");
				ArrayList<ContentValues> vec = new ArrayList<ContentValues>();
				vec.add(cval);
				new DBUtils().insert("me_alertdata",vec);
				if(dbutils.isNotificationsNeeded(moduleid, "notifremove")) {
					CommonInstance.commonthreads.meNotification(title, "", title, moduleid, uid);
				}
				sendCRMUpdateResponse("Rem",moduleid, uid, RowIndex);
			}
		}
		//set the private record store to null, so the notify for that record will be get refreshed
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, null); 


		//set the shared preferences
		SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist",0);
		SharedPreferences.Editor prefsEditor = activationPrefs.edit();
		prefsEditor.putBoolean(moduleid,true);
		prefsEditor.commit();
	}

	/**
	 * Returns false for a null module id. Otherwise it checks sqlite_master for medata_<moduleid>,
	 * ignoring case.
	 */
	private boolean isModuleTable(String moduleid) {
		if(moduleid == null) {
			return false;
		}
		String query = "select name from sqlite_master where type = 'table' and name = ? COLLATE NOCASE";
		ArrayList<HashMap<String, String>> v = dbutils.getValues(query, new String[] {"medata_"+moduleid});
		return v != null && v.size() > 0;
	}

	/**
	 * The XML is built on the calling thread, but the send runs on a new thread so that parsing
	 * continues without waiting. The other reply methods send on the calling thread.
	 */
	public void sendCRMUpdateResponse(final String option, final String moduleid, final String uid, final String RowIndex) {
		final String xmldata = new XMLUtils().getCRMUpdateResponse(option,moduleid,uid,RowIndex);
		Thread t = new Thread() {
			public void run() {
				new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords",xmldata);
			}
		};
		t.start();
	}

	/**
	 * Replies with device data from getPingResponsedata and this build's compatibilityVersion
	 * resource.
	 */
	private void processPingrequest() {
		HashMap<String, String> hash = dbutils.getPingResponsedata();
		String xml = new XMLUtils().getPingResponse(hash, MeMain.me.getString(R.string.compatibilityVersion));
		new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords",xml);
	}

	/**
	 * The order is: wipe the device data, send the reply naming the action, record an alert with
	 * alert_type 6, mark the tab bar for refresh, open TransActivity clearing the stack above it,
	 * and finally notify if all-notifications are enabled.
	 */
	private void processClearRequest(String action) {
		dbutils.clearDeviceData();
		String xml = new XMLUtils().getClearDeviceDataResponse(action);
		new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords",xml);
		ContentValues cv = new ContentValues();
		Time now = new Time();
		now.setToNow();
		String currentTime=Long.toString(now.toMillis(false));
		String title = Me.getMessage("alert.clear", R.string.Alert_clear);
		cv.put("uid","");
		cv.put("alert_type",6);
		cv.put("module_id","0");
		cv.put("title",title);
		cv.put("received_date",currentTime);
		cv.put("details","");
		cv.put("status",Me.getMessage("success",R.string.Success));
		cv.put("message","");
		ArrayList<ContentValues> v = new ArrayList<ContentValues>();
		v.add(cv);
		new DBUtils().insert("me_alertdata",v);

		Context context = MeMain.me;

		//mark the tab bar for refresh
		((MobileEdgeApp)MeMain.me.getApplicationContext()).setRefreshTabBar(true); 

		Intent intent = new Intent(context, TransActivity.class);
		intent.putExtra("isfromalertscreen", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);

		// notifications
		if(dbutils.isNotificationsNeeded("0", "notifall")) {
			CommonInstance.commonthreads.meNotification(title, "", title, null, null);
		}
	}
	
	private void processClearCadAndDataRequest() {
		// The server URL is read before resetApplication, so the reply goes to the address held
		// before the reset. The reply always names "ClearDevice".
		String serverurl = Me.getServerURL();
		Me.resetApplication();
		String xml = new XMLUtils().getClearDeviceDataResponse("ClearDevice");
		new CrmSendData().sendData(serverurl+"/CRMRecords",xml);
	}

	private void processDataLoad() {
		// The reply is sent first. The Status read below comes from the serverRequest map, not
		// from the dataLoad map.
		String xml = new XMLUtils().getDataLoadResponse();
		new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords",xml);

		String status = serverRequest.get("Status");
		// Status "1" starts a load. The "starting" check keeps a repeated request from opening
		// InitloadTransView a second time.
		if("1".equals(status)) {
			CommonInstance.commonthreads.setInitloadProcessing(false);
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			String init_status = pref.getString("status", "");
			if(!"starting".equals(init_status)){
				SharedPreferences.Editor prefsEditor = pref.edit();
				prefsEditor.clear();
				prefsEditor.putString("status","starting");
				prefsEditor.commit();
				
				Context context = MeMain.me;		
				Intent intnt = new Intent(context,InitloadTransView.class);
				context.startActivity(intnt);
			}
		}
		else if("2".equals(status)) {
			SharedPreferences pref = MeMain.me.getSharedPreferences("initloadstatus", 0);
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.clear();
			prefsEditor.putString("status", "Yes");
			prefsEditor.commit();
			
			CommonInstance.commonthreads.setInitloadProcessing(false);
		}
	}
}
