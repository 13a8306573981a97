/*
 * Rewrites filter expressions into SQL-style conditions, and saves records locally while queuing
 * them for upload. formatQuery splits the filter on OR, then AND, and then splits each term on
 * "=". It strips "table." prefixes, quotes literal values and replaces "$...uid" operands with the
 * uid passed in. That uid is kept in a field, so formatQuery must run before the helpers rely on
 * it. updateRecord and insertRecord write the record through DBUtils and build the tag/value list
 * for XML, and when upsync is "YES" they add a request to me_requestqueue.
 */
package com.me.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Log;

import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONUtils
 * 
 * Json handling class which includes functions for JSON operations is
 * implemented
 */
public class JSONUtils {
    /**
     * Set by formatQuery and read by formatdot and formatDotAndValue.
     */
    String uid = "";
    MeApp Me = new MeApp();

    public String formatQuery(String fquery, String uid) {
	String result = "";
	this.uid = uid;
	String s = fquery;
	// Only lowercase connectors surrounded by single spaces are normalised; " Or " is left
	// unsplit.
	s = s.replaceAll(" or ", " OR ");
	s = s.replaceAll(" and ", " AND ");
	// With uid "U1", "t.name=Bob and t.age=3 or t.id=$User.uid" yields "name='Bob' AND age='3' OR
	// id='U1'". Skipping three characters keeps a leading space on the rest, which the later trim
	// removes.
	do {
	    int indexor = s.indexOf(" OR ");
	    if (indexor == -1) {
		result = result + splitAnd(s);
		break;
	    } else {
		result = result + splitAnd(s.substring(0, indexor)) + " OR ";
	    }
	    s = s.substring(indexor + 3);
	} while (true);
	return result;
    }

    public String splitAnd(String andfilter) {
	String result = "";
	do {
	    int indexand = andfilter.indexOf(" AND ");
	    if (indexand == -1) {
		result = result + splitOperator(andfilter);
		break;
	    } else {
		result = result + splitOperator(andfilter.substring(0, indexand))
			+ " AND ";
	    }
	    andfilter = andfilter.substring(indexand + 4);
	} while (true);
	return result;
    }

    public String splitOperator(String opstring) {
	String result = "";
	// Terms without "=" or starting with "=" become empty strings, while their connectors are
	// still emitted.
	if (opstring.indexOf("=") > 0) {
	    result = formatdot(opstring.substring(0, opstring.indexOf("=")))
		    + "=";
	    result = result
		    + formatDotAndValue(opstring.substring(opstring
			    .indexOf("=") + 1));
	}
	return result;
    }

    public String formatdot(String dotstring) {
	String s = dotstring;
	s = s.trim();
	// With "$", text up to the first dot is dropped even when the dot comes first. Without "$", it
	// is dropped only when the dot comes after the first character.
	if (s.indexOf("$") > -1) {
	    if (s.indexOf(".") > -1) {
		s = s.substring(s.indexOf(".") + 1);
	    }
	    if (s.equals("uid")) {
		s = "'" + uid + "'";
	    }
	} else {
	    if (s.indexOf(".") > 0) {
		s = s.substring(s.indexOf(".") + 1);
	    }
	}
	return s;
    }

    public String formatDotAndValue(String dotstring) {
	String s = dotstring;
	s = s.trim();
	if (s.indexOf("$") > -1) {
	    if (s.indexOf(".") > -1) {
		s = s.substring(s.indexOf(".") + 1);
	    }
	    if (s.equals("uid")) {
		s = "'" + uid + "'";
	    }
	} else if (s.matches("\\w+\\.[A-Za-z_]\\w*")) {
	    s = s.substring(s.indexOf(".") + 1);
	} else {
	    // Values already containing a quote are left unchanged.
	    if (s.indexOf("'") == -1) {
		s = "'" + s + "'";
	    }
	}
	return s;
    }

    public void updateRecord(String moduleid, String UID, String upsync,
	    JSONArray FieldsArray) {

	String pin = Me.getUniqueDeviceID();
	DBUtils dbUtils = new DBUtils();
	final String uid = UID;
	final String module = moduleid;
	// Request id is "CRIDANDR" followed by the next client request id.
	final String requestId = "CRIDANDR" + Me.getClientRequestId();

	HashMap<String, String> typeEntry = new HashMap<String, String>();
	// XML entries are ordered Type, UID, requestId, PIN and then the fields in array order.
	final ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();
	typeEntry.put("xml_tag", "Type");
	typeEntry.put("value", module);
	towriteXml.add(typeEntry);

	HashMap<String, String> uidEntry = new HashMap<String, String>();
	uidEntry.put("xml_tag", "UID");
	uidEntry.put("value", uid);
	towriteXml.add(uidEntry);

	HashMap<String, String> requestIdEntry = new HashMap<String, String>();
	requestIdEntry.put("xml_tag", "requestId");
	requestIdEntry.put("value", requestId);
	towriteXml.add(requestIdEntry);

	HashMap<String, String> pinEntry = new HashMap<String, String>();
	pinEntry.put("xml_tag", "PIN");
	pinEntry.put("value", pin);
	towriteXml.add(pinEntry);

	String _edit_xmltag = "";
	String _edit_fieldvalue = "";
	ArrayList<HashMap<String, String>> sendTo = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> sendEntry = new HashMap<String, String>();
	try {
	    // Each element is expected to hold "field" and "value". A missing key is logged, and the
	    // entry is still added with whatever was read, defaulting to empty strings.
	    for (int n = 0; n < FieldsArray.length(); n++) {
		JSONObject object = FieldsArray.getJSONObject(n);
		// gets the JSONObject

		String field = "";
		// retrieves the string labeled "field"
		String value = "";
		// retrieves the value labeled "value"

		try {
		    field = object.getString("field");
		    value = object.getString("value");
		} catch (Exception e) {
		    e.printStackTrace();
		}
		HashMap<String, String> fieldEntry = new HashMap<String, String>();
		fieldEntry.put("xml_tag", field);
		fieldEntry.put("value", value);
		towriteXml.add(fieldEntry);

		sendEntry = new HashMap<String, String>();
		sendEntry.put("fieldname", field);
		sendEntry.put("attributes", "0");
		sendEntry.put("fieldvalue", value);

		// Joined with a trailing "^^"; fields Name and City give "Name^^City^^".
		_edit_xmltag = _edit_xmltag + field + "^^";
		_edit_fieldvalue = _edit_fieldvalue + value + "^^";
		sendTo.add(sendEntry);
	    }

	    if (sendTo.size() > 0) {
		// The local update happens first. Only -1 prevents queuing, and "YES" is matched
		// case-insensitively.
		long v = dbUtils.updateEntityValues(module, uid, sendTo);

		if (v != -1) {
		    if ("YES".equals(upsync.toUpperCase())) {
			XMLUtils xmlutils = new XMLUtils();
			String xmldata = xmlutils.writeXml("Update", towriteXml);

			Me.appLog("Adding Request To QUEUE(Update): "
				+ xmldata);
			final String edittags = _edit_xmltag;
			final String editval = _edit_fieldvalue;

			ContentValues edcv = new ContentValues();
			edcv.put("uid", uid);
			edcv.put("module_id", module);
			edcv.put("xmltags", edittags);
			edcv.put("xmlvalues", editval);
			ArrayList<ContentValues> edited = new ArrayList<ContentValues>();
			edited.add(edcv);
			dbUtils.insert("me_edited", edited);

			ContentValues cv = new ContentValues();
			cv.put("uid", uid);
			cv.put("requestId", requestId);
			cv.put("operation_type", "Update");
			cv.put("module_id", module);
			cv.put("xml_data", xmldata);
			ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
			vc.add(cv);

			dbUtils.insert("me_requestqueue", vc);
		    }
		}
	    }
	} catch (Exception e) {
	    Log.v("JAC LOG updateRecord", e.toString());
	}

    }

    public void insertRecord(String moduleId, String upsync,
	    String parentuid, String parentmodule, ContentValues contentNew,
	    ArrayList<HashMap<String, String>> towriteXml) {

	DBUtils dbUtils = new DBUtils();
	// Only one reference, to the given parent with reftype 4, is built here, so only the reftype 4
	// branch below runs for this list.
	ArrayList<HashMap<String, Object>> referenceArrayList = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> hashref = new HashMap<String, Object>();
	hashref.put("uid", parentuid);
	hashref.put("moduleid", parentmodule);
	hashref.put("reftype", 4);
	referenceArrayList.add(hashref);

	String pin = Me.getUniqueDeviceID();
	int uniqueId = Me.getUniqueRecordId();

	// Id 42 with device id "ab1" gives UID "42CAB1".
	final String UID = uniqueId + "C" + pin.toUpperCase();
	final String requestId = "CRIDANDR" + Me.getClientRequestId();

	HashMap<String, String> typeEntry = new HashMap<String, String>();

	typeEntry.put("xml_tag", "Type");
	typeEntry.put("value", moduleId);
	// Entries are added to the caller's list in place. UID is inserted at index 1, so an initially
	// empty list ends up as Type, UID, PIN, requestId.
	towriteXml.add(typeEntry);

	HashMap<String, String> pinEntry = new HashMap<String, String>();
	pinEntry.put("xml_tag", "PIN");
	pinEntry.put("value", pin);
	towriteXml.add(pinEntry);

	// Marks the row as created on this device and gives it an empty image.
	contentNew.put("istemporary", "1");
	contentNew.put("image", "");

	HashMap<String, String> uidEntry = new HashMap<String, String>();
	uidEntry.put("xml_tag", "UID");
	uidEntry.put("value", UID);
	towriteXml.add(1, uidEntry);

	HashMap<String, String> requestIdEntry = new HashMap<String, String>();
	requestIdEntry.put("xml_tag", "requestId");
	requestIdEntry.put("value", requestId);
	towriteXml.add(requestIdEntry);
	contentNew.put("uid", UID);

	// -1 means the local insert failed, and then nothing further is done.
	long v = dbUtils.setEntityValues(moduleId, contentNew);

	if (v != -1) {

	    ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
	    for (int i = 0; i < referenceArrayList.size(); i++) {
		HashMap<String, Object> hash = referenceArrayList.get(i);

		int reftype = (Integer) hash.get("reftype");

		if (reftype == 4) { // /REF
		    ContentValues cv = new ContentValues();
		    cv.put("parenttype", (String) hash.get("moduleid"));
		    cv.put("childtype", moduleId);
		    cv.put("parentid", (String) hash.get("uid"));
		    cv.put("childid", UID);

		    queries.add(cv);
		} else if (reftype == 12) { // /implicit references
		    ContentValues cv = new ContentValues();
		    cv.put("parenttype", (String) hash.get("moduleid"));
		    cv.put("childtype", moduleId);
		    cv.put("parentid", (String) hash.get("uid"));
		    cv.put("childid", UID);

		    queries.add(cv);

		    String qq = "select * from me_datarelation where childid=?";
		    ArrayList<HashMap<String, String>> parentDetails = dbUtils
			    .getValues(qq, new String[] { (String) hash
				    .get("uid") });
		    for (int id = 0; id < parentDetails.size(); id++) {
			HashMap<String, String> hashtt = parentDetails.get(id);
			ContentValues cv1 = new ContentValues();
			cv1.put("parentid", hashtt.get("parentid"));
			cv1.put("childid", UID);
			cv1.put("parenttype", hashtt.get("parenttype"));
			cv1.put("childtype", moduleId);
			queries.add(cv1);
		    }
		}
	    }
	    if (queries.size() > 0) {
		dbUtils.insert("me_datarelation", queries);
	    }

	    // XML is built on the calling thread; the queue insert and the service call run on a new
	    // thread.
	    if (("YES").equals(upsync.toUpperCase())) {

		XMLUtils xmlutils = new XMLUtils();
		final String xmldata = xmlutils.writeXml("New", towriteXml);
		Me.appLog("Adding request to Queue(New): " + xmldata);
		
		Thread t = new Thread() {
			    public void run() {
				
				ContentValues cv = new ContentValues();
				cv.put("uid", UID);
				cv.put("requestId", requestId);
				cv.put("operation_type", "New");
				cv.put("module_id", moduleId);
				cv.put("xml_data", xmldata);
				ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
				vc.add(cv);
				dbUtils.insert("me_requestqueue", vc);
				Me.sendToServerUsingService();
			    }
			};
		t.start();

		
	    }
	    ((MobileEdgeApp) MeMain.me.getApplicationContext())
		    .setMeModuleRecordStore(moduleId, null);
	    SharedPreferences activationPrefs = MeMain.me
		    .getSharedPreferences("updatelist", 0);
	    SharedPreferences.Editor prefsEditor = activationPrefs.edit();
	    prefsEditor.putBoolean(moduleId, true);
	    prefsEditor.commit();
	}
    }
}
