/*
 * Parses a download response XML with SAX and stores its records on the device. Each New element
 * becomes one ContentValues record built from its child element texts. Keyword, reference and
 * implicit-reference fields are translated through stores cached on the application object, and
 * reference fields also queue relation rows. When Dwnld_Resp closes, the collected records and
 * relations are inserted, and the result is reported to the server on a background thread or
 * recorded as a failure alert. UID, Status and every record must close before Dwnld_Resp, and each
 * record's Type must precede its other fields.
 */
package com.me.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.common.TransActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DownloadSAXHandler
 * 
 * XML handling class which provides functions to decode download XML
 */
class DownloadSAXHandler extends DefaultHandler {
    /**
     * Local name of the most recently opened element, checked only to decide whether a new record
     * starts.
     */
    String _name = "";
    /**
     * Record being built for the current New element; created in startElement, filled by
     * processFieldAndValue and queued when New closes.
     */
    ContentValues newRecord_cv;
    MeApp Me = new MeApp();
    DBUtils dbutils = new DBUtils();

    /**
     * Set from the UID and Status elements and read in processDownloadResponse, where status "0"
     * selects the success path.
     */
    String request_uid = "";
    String status = "";

    /**
     * True when this response answers a request issued by this device; passed into the response
     * XML sent back.
     */
    boolean isInitLoad = false;

    /**
     * All three collections grow across the whole document and are consumed only once, when
     * Dwnld_Resp closes.
     */
    ArrayList<ContentValues> newRecord_queries = new ArrayList<ContentValues>();
    ArrayList<ContentValues> relation_queries = new ArrayList<ContentValues>();
    /**
     * Distinct module types seen, so each module is flagged once in the updatelist preferences.
     */
    Set<String> moduleidSet = new HashSet<String>();

    // to hold the character data of the current element
    private StringBuffer charStringBuffer = new StringBuffer();

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	_name = localName;
	// Starts each element with an empty buffer so that whitespace or text from earlier siblings is
	// not read as this element's value.
	charStringBuffer.setLength(0);
	if ("New".equals(_name)) {
	    newRecord_cv = new ContentValues();
	}

    }

    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	// Text gathered since the last start or end tag; for a container such as New this is only
	// trailing text, because the buffer is cleared after every child.
	String text = charStringBuffer.toString();

	if ("UID".equals(localName)) {
	    request_uid = text;
	} else if ("Status".equals(localName)) {
	    status = text;
	} else if ("New".equals(localName)) {
	    moduleidSet.add((String) newRecord_cv.get("Type"));

	    String moduleid = (String) newRecord_cv.get("Type");
	    String SID = (String) newRecord_cv.get("SID");

	    HashMap<String, Object> headingFieldStore = ((MobileEdgeApp) MeMain.me
		    .getApplicationContext()).getHeadingFieldStore();
	    // Loaded from the database on first use and cached on the application object for later
	    // records and later downloads.
	    if (headingFieldStore == null) {
		headingFieldStore = dbutils.dataForHeadingFieldsStore();
		((MobileEdgeApp) MeMain.me.getApplicationContext())
			.setHeadingFieldStore(headingFieldStore);
	    }

	    // Heading text joins the record's heading fields in list order, each followed by a space,
	    // skipping absent ones; headings FirstName and LastName with values Ann and Lee give "Ann
	    // Lee ".
	    ArrayList<String> headings = (ArrayList<String>) headingFieldStore
		    .get(moduleid);
	    String val = "";
	    for (int j = 0; j < headings.size(); j++) {
		String str = newRecord_cv.getAsString(headings.get(j));

		if (str != null)
		    val = val + str + " ";
	    }
	    ((MobileEdgeApp) MeMain.me.getApplicationContext()).getParentHeading().put(SID, val);

	    newRecord_queries.add(newRecord_cv);
	    // For module "1", every occurrence of this SID inside CONTREF1 of medata_2 is replaced
	    // with the heading text just built.
	    if (moduleid.equals("1")) {
		try {
		    // single quotes are doubled so they stay inside the SQL literals
		    dbutils.execute(
			    "update medata_2 set CONTREF1 = replace(CONTREF1 ,'"
				    + String.valueOf(SID).replace("'", "''") + "','"
				    + val.replace("'", "''") + "' )");
		} catch (Exception e) {
		    // A failed update is only logged; the record is still queued for insertion.
		    e.printStackTrace();
		}
	    }
	} else if ("Dwnld_Resp".equals(localName)) {
	    processDownloadResponse();
	} else if (!"Dwnld_Resp".equals(localName)) {
	    processFieldAndValue(localName, text);
	}

	charStringBuffer.delete(0, charStringBuffer.length());
    }

    @Override
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	// The parser may deliver one element's text in several chunks, so they are appended rather
	// than assigned.
	String text = new String(ch, start, length);
	charStringBuffer.append(text);
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Extract field value and store to content values
     * 
     * @param fieldTag
     *            Field tag name
     * @param value
     *            Value
     */
    @SuppressWarnings("unchecked")
    private void processFieldAndValue(String fieldTag, String value) {
	// Form field definitions are keyed by "<Type>-<fieldTag>", so type "1" with tag "Name" looks
	// up "1-Name".
	HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp) MeMain.me
		.getApplicationContext()).getFormFieldStoreWithFieldTag();
	if (formFieldStore == null) {
	    ((MobileEdgeApp) MeMain.me.getApplicationContext())
		    .setFormFieldStoreWithFieldTag(dbutils
			    .dataForFormFieldsStore(true));
	    formFieldStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
		    .getFormFieldStoreWithFieldTag();
	}
	Hashtable<String, String> formV = formFieldStore
		.get((String) newRecord_cv.get("Type") + "-" + fieldTag);
	// Fields without a definition are stored with their raw text.
	if (formV != null && formV.size() > 0) {
	    int field_type = Integer.parseInt(formV.get("field_type"));
	    // For reference fields this value holds the parent module id, which becomes the relation's
	    // parent type.
	    String field_length = formV.get("field_length");
	    if (field_type == 5) {
		HashMap<String, String> keywordStore = ((MobileEdgeApp) MeMain.me
			.getApplicationContext()).getKeyWordStore();
		if (keywordStore == null) {
		    ((MobileEdgeApp) MeMain.me.getApplicationContext())
			    .setKeyWordStore(dbutils.dataForKeyWordStore());
		    keywordStore = ((MobileEdgeApp) MeMain.me
			    .getApplicationContext()).getKeyWordStore();
		}

		// Keyword lookup key is tag, "$", raw value, for example "Status$2"; a missing entry
		// stores null for the field.
		String val = (String) keywordStore.get(fieldTag + "$" + value);
		newRecord_cv.put(fieldTag, val);
	    } else if (field_type == 4) { // /REF
		// A null result stores neither the field nor a relation. An empty result falls back to a
		// heading from this download, and if none exists, the raw id is used.
		String val = dbutils.getReferenceFieldValue(field_length, value);
		if (val != null) {
		    if (val.length() == 0) { // if owner is not there in server
			// DB
			val = (String) ((MobileEdgeApp) MeMain.me.getApplicationContext())
				.getParentHeading().get(value);
		    }
		    if (val == null) { // if cannot get owner heading just assign
			// id
			val = value;
		    }
		    newRecord_cv.put(fieldTag, val);
		    // Relation row with the referenced record as parent and the current record's SID as
		    // child.
		    ContentValues relation_cv = new ContentValues();
		    String parentId = value;
		    String childId = (String) newRecord_cv.get("SID");
		    String parentType = field_length;
		    String childType = (String) newRecord_cv.get("Type");

		    relation_cv.put("parentid", parentId);
		    relation_cv.put("childid", childId);
		    relation_cv.put("parenttype", parentType);
		    relation_cv.put("childtype", childType);
		    relation_queries.add(relation_cv);

		}

	    } else if (field_type == 12) { // /implicit references

		// Value has the form "uid|module"; Pattern.quote is needed because split takes a regex and
		// a bare "|" would match the empty string. "ABC|3" gives uid ABC and module 3.
		String[] implicitId = value.split(Pattern.quote("|"));
		String impl_uid;
		String impl_moduleid;
		// A value without a second part throws here, and the field is skipped entirely.
		try {
		    impl_uid = implicitId[0];
		    impl_moduleid = implicitId[1];
		} catch (Exception e) {
		    e.printStackTrace();
		    return;
		}
		String val = dbutils.getReferenceFieldValue(impl_moduleid,
			impl_uid);
		if (val != null) {
		    if (val.length() == 0) { // if child is not there in server
			// DB
			val = (String) ((MobileEdgeApp) MeMain.me.getApplicationContext())
				.getParentHeading().get(impl_uid);
		    }
		    if (val == null) { // if cannot get child heading just assign
			// id
			val = impl_uid;
		    }
		    newRecord_cv.put(fieldTag, val);

		    ContentValues relation_cv = new ContentValues();
		    String parentType = impl_moduleid;
		    String childType = (String) newRecord_cv.get("Type");
		    String parentId = impl_uid;
		    String childId = (String) newRecord_cv.get("SID");

		    relation_cv.put("parentid", parentId);
		    relation_cv.put("childid", childId);
		    relation_cv.put("parenttype", parentType);
		    relation_cv.put("childtype", childType);
		    relation_queries.add(relation_cv);

		    // The referenced record's own parents are also linked to the current record. If X is a
		    // child of A and record R implicitly references X, both X→R and A→R are queued.
		    String qq = "select * from me_datarelation where childid=?";
		    ArrayList<HashMap<String, String>> parentDetails = dbutils
			    .getValues(qq, new String[] { implicitId[0] });
		    for (int id = 0; id < parentDetails.size(); id++) {
			HashMap<String, String> parentDetail = parentDetails
				.get(id);
			ContentValues parent_cv = new ContentValues();
			parent_cv.put("parentid",
				parentDetail.get("parentid"));
			parent_cv.put("childid", childId);
			parent_cv.put("parenttype",
				parentDetail.get("parenttype"));
			parent_cv.put("childtype", childType);

			relation_queries.add(parent_cv);
		    }
		}
	    } else {
		newRecord_cv.put(fieldTag, value);
	    }

	} else {
	    newRecord_cv.put(fieldTag, value);
	}
    }

    /**
     * Store the downloaded records and relations, report the result of the
     * download and record a failure alert when the download failed
     */
    @SuppressWarnings("unchecked")
    private void processDownloadResponse() {
	// Only loaded into the cache here; the store is not read further in this method.
	HashMap copyFieldStore = ((MobileEdgeApp) MeMain.me
		.getApplicationContext()).getCopyFieldStore();
	if (copyFieldStore == null) {
	    ((MobileEdgeApp) MeMain.me.getApplicationContext())
		    .setCopyFieldStore(dbutils.dataForCopyFieldsStore());
	}
	// Prefix before the first "_" is compared with the device id; "DEV1_7" on device DEV1 marks an
	// initial load.
	if ((request_uid.split("_")[0]).equals(Me.getUniqueDeviceID())) {
	    isInitLoad = true;
	    CommonInstance.commonthreads.setInitloadProcessing(true);
	}

	if (status.equals("0")) {
	    // Relations are inserted only when at least one record was inserted.
	    if (dbutils.insertForDownload(newRecord_queries) > 0) {
		if (relation_queries.size() > 0) {
		    dbutils.insert("me_datarelation", relation_queries);
		}

		// Reporting and preference updates run off the parser thread; the thread reads this
		// handler's request_uid, status, isInitLoad and moduleidSet.
		new Thread() {
		    @Override
		    public void run() {
			XMLUtils xmlutils = new XMLUtils();
			String xmldata = xmlutils.getDownloadResponse(
				request_uid, status, isInitLoad);

			CrmSendData sender = new CrmSendData();
			sender.sendData(Me.getServerURL() + "/CRMRecords",
				xmldata);

			SharedPreferences lookupPref = MeMain.me
				.getSharedPreferences("lookupPref", 0);
			SharedPreferences.Editor prefsEditor = lookupPref
				.edit();
			prefsEditor.putString("downloadStatus", "Completed");
			prefsEditor.commit();

			// Each module with downloaded records is flagged true in updatelist, the same flag
			// insertRecord sets.
			for (Iterator<String> module = moduleidSet.iterator(); module
				.hasNext();) {
			    SharedPreferences updatelistPrefs = MeMain.me
				    .getSharedPreferences("updatelist", 0);
			    SharedPreferences.Editor updatelistEditor = updatelistPrefs
				    .edit();
			    updatelistEditor.putBoolean(module.next(), true);
			    updatelistEditor.commit();
			}
		    }
		}.start();
	    } else {
		SharedPreferences lookupPref = MeMain.me
			.getSharedPreferences("lookupPref", 0);
		SharedPreferences.Editor prefsEditor = lookupPref.edit();
		prefsEditor.putString("downloadStatus", "Failed");
		prefsEditor.commit();
	    }

	    // On tablets the default screen is reopened, clearing activities above it.
	    if (Me.isTablet()) { // /for launching default screen after
		// download
		Intent intent = new Intent(MeMain.me, TransActivity.class);
		intent.putExtra("isfromalertscreen", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MeMain.me.startActivity(intent);
	    }
	    // The pending lookup request is cleared on both the success and failure paths.
	    dbutils.clearLookupRequestStore(request_uid);
	} else {
	    // Non-zero status: both preference keys are marked Failed, and an alert row of type 2 for
	    // module "0", timestamped in milliseconds, is stored.
	    SharedPreferences lookupPref = MeMain.me.getSharedPreferences(
		    "lookupPref", 0);
	    SharedPreferences.Editor prefsEditor = lookupPref.edit();
	    prefsEditor.putString("downloadStatus", "Failed");
	    prefsEditor.putString("downloadUID", "Failed");
	    prefsEditor.commit();
	    ContentValues cv = new ContentValues();
	    Time now = new Time();
	    now.setToNow();
	    String currentTime = Long.toString(now.toMillis(false));
	    String title = Me.getMessage("download.failed",
		    R.string.download_failed);
	    cv.put("uid", request_uid);
	    cv.put("alert_type", Integer.valueOf(2));
	    cv.put("module_id", "0");
	    cv.put("title", title);
	    cv.put("received_date", currentTime);
	    cv.put("details", "");
	    cv.put("status", Me.getMessage("failed", R.string.Failed));
	    cv.put("message", "");

	    ArrayList<ContentValues> v = new ArrayList<ContentValues>();
	    v.add(cv);
	    new DBUtils().insert("me_alertdata", v);

	    // A notification is raised only when notifications are enabled for module "0".
	    if (dbutils.isNotificationsNeeded("0", "notifall"))
		CommonInstance.commonthreads.meNotification(title, "", title,
			null, null);
	    dbutils.clearLookupRequestStore(request_uid);
	}
    }
}
