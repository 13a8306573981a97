/*
 * Parses a data-download XML response with SAX and applies it to the local database. startElement
 * opens a Record and its value set. endElement saves header values, sends each field tag to
 * processFieldAndValue and each closing Record to processRecord, which inserts, updates or deletes
 * and, for getupdates, writes alerts and counts. When DataDownLoad closes, buffered records and
 * relation rows are written in one transaction, modules are flagged for reload, the status is
 * saved and an acknowledgement listing the touched modules is posted to the server. The module
 * set, relation rows and new-record flag build up over the whole document and are never reset.
 */
package com.me.streaming;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Time;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.CrmSendData;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.NativeUtils;
import com.me.utils.ReadStream;
import com.me.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataDownloadParser implements StreamInterface {

	static int index = 1;

	/**
	 * Creates the collections that build up over the document; valueSet stays null until the first
	 * Record opens.
	 */
	public DataDownloadParser() {
		dbutils = new DBUtils();
		moduleidSet = new HashSet<String>();
		Me = new MeApp();
		relation_queries = new ArrayList<ContentValues>();
	}
	
	/**
	 * Header values of the response, echoed back by sendDataDownloadResponse; action also decides
	 * whether alerts are written and whether lookup requests are cleared.
	 */
	String action = "";
	String loadId = "";
	String commonResId = "";
	String downloadMode= "";
	String status = "";
	
	/**
	 * Id, module and operation of the open Record, taken from its attributes and reset to empty by
	 * processRecord.
	 */
	String crmId = "";
	String moduleId = "";
	String operation = "";
	/**
	 * Column values of the open Record; null between records, which is how endElement tells a
	 * field tag from a tag outside any record.
	 */
	ContentValues valueSet = null;
	DBUtils dbutils = null;
	/**
	 * Every module id that had a Record, whatever the outcome; being a set, a module appears once
	 * in the response list.
	 */
	Set<String> moduleidSet = null;
	/**
	 * Relation rows gathered across all records; they reach me_datarelation only through
	 * insertAllFromRecordStore.
	 */
	ArrayList<ContentValues> relation_queries;
	CrmSendData crmSendData;
	ReadStream readStream;
	
	MeApp Me=null;
	/**
	 * Set by any New or operation-less record and never cleared; gates the batch insert and the
	 * anynew value sent back.
	 */
	boolean isAnyNewExists = false;
	
	public void startDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Text is collected per element, so the buffer starts empty at each opening tag.
		charStringBuffer.delete(0, charStringBuffer.length());
		if ("Record".equals(localName)) {
			crmId = attributes.getValue("RecordId");
			moduleId = attributes.getValue("ModuleId");
			operation = attributes.getValue("Operation");
			valueSet = new ContentValues();
			valueSet.put("uid", crmId);
			// Downloaded records are marked as not temporary, and uid carries the server record
			// id.
			valueSet.put("istemporary", "0");
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String text = charStringBuffer.toString();
		if ("Action".equals(localName)) {
			action = text;
			// Download counts are emptied when a getupdates Action closes, so processRecord counts
			// only the records after it.
			if ("getupdates".equals(action)) {
				clearDataRecordCount();
			}
		} else if ("LoadId".equals(localName)) {
			loadId = text;
		} else if ("CommonResponseId".equals(localName)) {
			commonResId = text;
		} else if ("DownLoadMode".equals(localName)) {
			downloadMode = text;
		} else if ("Status".equals(localName)) {
			status = text;
		} else if ("Record".equals(localName)) {
			processRecord();
		} else if ("DataDownLoad".equals(localName)) {
			// isAnyNewExists is set by any New Record in the response, whatever the operation of
			// the last Record.
			if(isAnyNewExists)
				insertAllFromRecordStore();//Insert all the records by using one connection
			// Once the records are stored, the module lists reload them from the database, not
			// from their cached rows.
			((MobileEdgeApp) MeMain.me.getApplicationContext()).clearMeModuleRecordStore();
			// Each touched module gets its updatelist flag (mode 0 is private), even when the
			// response was not getupdates.
			for (String mid : moduleidSet)
				MeMain.me.getSharedPreferences("updatelist", 0).edit().putBoolean(mid, true).commit();
			// The status is stored before the acknowledgement is sent.
			setDownloadStatus(status);
			sendDataDownloadResponse();
		} else if (valueSet != null) {
			processFieldAndValue(localName, text);
		}
		charStringBuffer.delete(0, charStringBuffer.length());
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {

		// SAX may deliver one element's text in several calls, so pieces are appended and read
		// whole in endElement.
		String text = new String(ch, start, length);
		charStringBuffer.append(text);
	}

	public void endDocument() throws SAXException {
	}
	
	/**
	 * Converts one field of the open record into a column value using form-field metadata keyed
	 * "moduleId-fieldTag", e.g. module 2 and tag Name give "2-Name". Fields without metadata are
	 * dropped. field_type picks keyword translation, relation rows, an attachment download or the
	 * raw value.
	 */
	private void processFieldAndValue(String fieldTag, String value) {
		HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp) MeMain.me
				.getApplicationContext())
				.getFormFieldStoreWithFieldTag();
		// The metadata is loaded from the database on first use and kept in the application object
		// for later calls.
		if (formFieldStore == null) {
			((MobileEdgeApp) MeMain.me.getApplicationContext())
					.setFormFieldStoreWithFieldTag(dbutils
							.dataForFormFieldsStore(true));// fetching from
															// database
			formFieldStore = ((MobileEdgeApp) MeMain.me
					.getApplicationContext())
					.getFormFieldStoreWithFieldTag();
		}

		Hashtable<String, String> formV = formFieldStore.get(moduleId+"-"+fieldTag);

		
		if (formV != null && formV.size()>0) {
			
			// field_type must be numeric text; for type 4 field_length holds the parent module.
			int field_type = Integer.parseInt(formV.get("field_type"));
			String field_length = formV.get("field_length");
			
			if (field_type == 5) {
				HashMap<String, String> keywordStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getKeyWordStore();
				if (keywordStore == null) {
					((MobileEdgeApp) MeMain.me.getApplicationContext()).setKeyWordStore(dbutils.dataForKeyWordStore());
					keywordStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getKeyWordStore();
				}
				// Keywords are looked up by "fieldTag$value"; a missing entry stores null in the
				// column.
				String val = keywordStore.get(fieldTag+"$"+value);
				valueSet.put(fieldTag, val);
			} else if (field_type == 4) {
				
				// The value is a parent record id; one relation row links it to this record and
				// the raw id is also kept as the column value.
				ContentValues relation_cv = new ContentValues();
				relation_cv.put("parentid", value);
				relation_cv.put("childid", crmId);
				relation_cv.put("parenttype", field_length);
				relation_cv.put("childtype", moduleId);
				relation_queries.add(relation_cv);
				valueSet.put(fieldTag, value);
			} else if (field_type == 12) {// Implicit Modules
				
				String[] impl_uid_moduleid;
				// The value is "parentUid|parentModule", e.g. "A1|6" gives uid A1 and module 6;
				// the pipe is quoted because split takes a regex.
				impl_uid_moduleid = value.split(Pattern.quote("|"));
				String impl_uid = "";
				String impl_moduleid = "";
				// A value without a pipe throws on index 1, and the field is then skipped with no
				// relation and no column.
				try {
					impl_uid = impl_uid_moduleid[0];
					impl_moduleid = impl_uid_moduleid[1];
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				ContentValues relation_cv = new ContentValues();
				relation_cv.put("parentid", impl_uid);
				relation_cv.put("childid", crmId);
				relation_cv.put("parenttype", impl_moduleid);
				relation_cv.put("childtype", moduleId);
				relation_queries.add(relation_cv);

				// Parents already stored for the implicit parent are copied onto this record,
				// linking it to them as well as to its direct parent. The query reads
				// me_datarelation, which does not yet hold the rows gathered in this response.
				String qq = "select * from me_datarelation where childid=?";
				ArrayList<HashMap<String, String>> parentDetails = dbutils.getValues(qq,	new String[] { impl_uid_moduleid[0] });
				for (int id = 0; id < parentDetails.size(); id++) {
					ContentValues relation_cv1 = new ContentValues();
					HashMap<String, String> HashMap1 = parentDetails.get(id);
					relation_cv1.put("parentid", HashMap1.get("parentid"));
					relation_cv1.put("childid", crmId);
					relation_cv1.put("parenttype", HashMap1.get("parenttype"));
					relation_cv1.put("childtype", moduleId);
					relation_queries.add(relation_cv1);
				}
				valueSet.put(fieldTag, value);
				return;
			} else if (field_type == 13) {
				// The attachment is fetched synchronously during parsing; the column keeps the
				// file name whether or not the download worked.
				String downRequest = new XMLUtils().getAttachmentDownloadRequest(value);
				downloadAttachment(value, downRequest);
				valueSet.put(fieldTag, value);
			} else {
				valueSet.put(fieldTag, value);
			}
		}
	}
	
	/**
	 * Applies the finished Record by its operation through DBUtils and, for getupdates, writes an
	 * alert row and may raise a notification. result stays -1 for a failed call or an unknown
	 * operation, which skips the Update and Delete alerts and the download count.
	 */
	private void processRecord() {

		long result = -1;
		// A Record without an Operation attribute is treated as New.
		if (operation == null || "New".equals(operation)) {
			isAnyNewExists =true;
			result = dbutils.insertFromDataDownloadParser(moduleId, crmId, valueSet);
			if ("getupdates".equals(action)) {
				ContentValues cv = new ContentValues();

				// received_date is stored as epoch milliseconds in text form.
				Time now = new Time();
				now.setToNow();
				String currentTime = Long.toString(now.toMillis(false));

				String title = Me.getMessage("alert.crm.new",R.string.Alert_CrmNew)
						+ " "
						+ dbutils.getModuleMenuName(moduleId);
				String details = "";
				
				// details joins the non-empty heading fields with spaces, e.g. "Ann Lee " with the
				// trailing space kept; New alerts are written whatever result is.
				ArrayList<String> heading = dbutils.getHeadingFields(moduleId);
				for (int i = 0; i < heading.size(); i++) {
					String nText = null;
						try {
							nText = valueSet.getAsString(heading.get(i));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (nText != null && nText.length() > 0 ) {
							details += nText+" ";
						}
				}
				
				cv.put("uid", crmId);
				
				// Alert types in this method are 4 for new, 3 for update and 5 for delete.
				cv.put("alert_type", 4);
				cv.put("module_id", moduleId);
				cv.put("title", title);
				cv.put("received_date", currentTime);
				cv.put("details", details);
				cv.put("status", Me.getMessage("success",R.string.Success));
				cv.put("message", "");
				ArrayList<ContentValues> v = new ArrayList<ContentValues>();
				v.add(cv);
				new DBUtils().insert("me_alertdata", v);
				
				if (dbutils.isNotificationsNeeded(moduleId, "notifnew")) {
					CommonInstance.commonthreads.meNotification(title, details, details, moduleId, crmId);
				}

				// Flags the module in updatelist so its list is marked for reload.
				SharedPreferences activationPrefs = MeMain.me
						.getSharedPreferences("updatelist",
								MeMain.me.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = activationPrefs.edit();
				prefsEditor.putBoolean(moduleId, true);
				prefsEditor.commit();
			}
		} else if ("Update".equals(operation)) {

			result = dbutils.updateFromDataDownloadParser(moduleId, crmId, valueSet);
			if ("getupdates".equals(action)) {
				if (result != -1) {
					// uid and istemporary are removed so they are not reported as edited fields.
					valueSet.remove("uid");
					valueSet.remove("istemporary");

					HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
					if (formFieldStore == null) {
						((MobileEdgeApp) MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(dbutils.dataForFormFieldsStore(true));// fetching from database
						formFieldStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
					}

					// Labels of the changed fields that have metadata, each followed by ", ".
					String edited_fields = "";
					Set<Map.Entry<String, Object>> keys = valueSet.valueSet();
					Iterator<Map.Entry<String, Object>> itr = keys.iterator();
					while (itr.hasNext()) {
						Map.Entry<String, Object> me = (Map.Entry<String, Object>) itr.next();

						String key = me.getKey().toString();

						Hashtable<String, String> formV =null;
						try {
							formV  = formFieldStore.get(moduleId +"-"+ key);
						} catch (Exception e) {
							e.printStackTrace();
						}


						if (formV != null) {
						edited_fields += formV.get("field_label") + ", ";
						}
					}
					
					// Drops the final separator, e.g. "Name, Phone, " trims to "Name, Phone," and
					// then becomes "Name, Phone"; an empty list is left as it is.
					if (edited_fields.length() > 2) {
						edited_fields = edited_fields.trim();
						edited_fields = edited_fields.substring(0, edited_fields.length()-1);
					}
					
					ContentValues cv = new ContentValues();

					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));

					String title = Me.getMessage("alert.crm.update",R.string.Alert_CrmUpdate)
							+ " "
							+ dbutils.getModuleMenuName(moduleId);
					// The heading is read after the update, so it shows the new values.
					String details = dbutils.getEntityHeading(moduleId, crmId);
					cv.put("uid", crmId);
					
					cv.put("alert_type", 3);
					cv.put("module_id", moduleId);
					cv.put("title", title);
					cv.put("received_date", currentTime);
					cv.put("details", details);
					cv.put("status", Me.getMessage("success",R.string.Success));
					cv.put("message", "");
					cv.put("edited_fields", edited_fields);
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);
					new DBUtils().insert("me_alertdata", v);
					if (dbutils.isNotificationsNeeded(moduleId, "notifupdate")) {
						// The notification adds the edited list in brackets, e.g. "Ann Lee (Name,
						// Phone)".
						details += " ("+edited_fields+")";
						CommonInstance.commonthreads.meNotification(title, details, "", moduleId, crmId);
					}

					SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", MeMain.me.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = activationPrefs.edit();
					prefsEditor.putBoolean(moduleId, true);
					prefsEditor.commit();
				}
			}
		} else if ("Delete".equals(operation)) {
			// The heading is read before removeEntity so the alert still has the record's text.
			String details = dbutils.getEntityHeading(moduleId, crmId);
			result = dbutils.removeEntity(moduleId, crmId);
			if ("getupdates".equals(action)) {
				if (result != -1) {
					ContentValues cv = new ContentValues();

					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));

					String title = Me.getMessage("alert.crm.delete",R.string.Alert_CrmDelete)
							+ " "
							+ dbutils.getModuleMenuName(moduleId);
					
					cv.put("uid", crmId);
					
					cv.put("alert_type", 5);
					cv.put("module_id", moduleId);
					cv.put("title", title);
					cv.put("received_date", currentTime);
					cv.put("details", details);
					cv.put("status", Me.getMessage("success",R.string.Success));
					cv.put("message", "");
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);
					new DBUtils().insert("me_alertdata", v);
					if (dbutils.isNotificationsNeeded(moduleId, "notifremove")) {
						CommonInstance.commonthreads.meNotification(title, details, details, moduleId, crmId);
					}

					SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", MeMain.me.MODE_PRIVATE);
			    	SharedPreferences.Editor prefsEditor = activationPrefs.edit();
			    	prefsEditor.putBoolean(moduleId, true);
			    	prefsEditor.commit();
				}
			}
		}
		// The module is listed in the response even when its operation failed or was unknown.
		moduleidSet.add(moduleId);
		if (result != -1 ) {
		// Successful records add one to the module's count in download_count, e.g. three for
		// module 2 leave 2 = 3.
		SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", MeMain.me.MODE_PRIVATE);
		SharedPreferences.Editor device_pinPrefEditor = download_countPref.edit();
		device_pinPrefEditor.putInt(moduleId, download_countPref.getInt(moduleId, 0)+1);
		device_pinPrefEditor.commit();
		}
		// Clearing valueSet ends the record, so later tags are not taken as its fields.
		moduleId = "";
		crmId = "";
		valueSet = null;
	}
	
	/**
	 * Writes the entries of the application's record store and all gathered relation rows in one
	 * transaction, copying some modules' rows out through NativeUtils. The store is cleared only
	 * after the transaction is marked successful; an SQLException is swallowed and leaves the
	 * store as it was.
	 */
	private void insertAllFromRecordStore() {
		
		// Get necessary values for deciding the operation
		HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()) .getCopyFieldStore();
		if (copyfieldsStore == null) {
			copyfieldsStore = dbutils.dataForCopyFieldsStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
		}
		
		// The flags are unboxed, so the store must hold each key as a Boolean.
		boolean iscopycontacttoaddrbook = (Boolean) copyfieldsStore.get("iscopycontacttoaddressbook");
		boolean iscopyleadstoaddrbook = (Boolean) copyfieldsStore.get("iscopyleadtoaddressbook");
		boolean iscopytocalendar = (Boolean) copyfieldsStore.get("iscopytocalendar");
		
		
		NativeUtils nativeUtils = new NativeUtils();
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ArrayList<ContentValues> listOfEntries = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getRecordsStore();
			
			// One transaction for all inserts gives one commit instead of one per row.
			db.beginTransaction();
			for (Iterator iterator = listOfEntries.iterator(); iterator.hasNext();) {
				ContentValues entry = (ContentValues) iterator.next();
				// ModuleId picks the target table medata_<id> and is removed so it is not inserted
				// as a column.
				String mid = entry.getAsString("ModuleId");
				entry.remove("ModuleId");

				// Insert the record into its module table
				long rowid = db.insert("medata_"+mid, null, entry);

				// Only module ids 2, 3 and 6 are copied out, each when its flag is set and the
				// insert returned a row id, using the same open db.
				if (mid.equals("2")) {
					if(rowid!=-1 && iscopycontacttoaddrbook){
						nativeUtils.copyContactsToAddressBook(entry,db,false);
					}
				} else if (mid.equals("3")) {
					if(rowid!=-1 && iscopyleadstoaddrbook){
						nativeUtils.copyLeadsToAddressBook(entry,db,false);
					}
				} else if (mid.equals("6")) {
					if(rowid!=-1 && iscopytocalendar){
						nativeUtils.copyToCalenadar(entry,db,false);
					}
				}

			}
			
			// Relation rows go in the same transaction as the records they link.
			for (ContentValues reltn : relation_queries) {
				db.insert("me_datarelation", null, reltn);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).clearRecordStore();
		} catch (SQLException exception) {
		} finally {
			// The helper is closed whether or not the inserts succeeded.
			dbHelper.close();
		}
	}


	/**
	 * Posts the acknowledgement for the parsed response to the server's /CRMRecords and reads the
	 * reply with ReadStream, echoing the header fields, the touched module ids and whether any New
	 * record was seen.
	 */
	private void sendDataDownloadResponse() {
		String moduleIds = "";
		// Joins the ids with "|", e.g. {2, 6} gives "2|6|", then cut to "2|6"; an empty set gives
		// "".
		for(String text:moduleidSet) {
			moduleIds += text+"|";
		}
		
		if(moduleIds.contains("|")) {
			moduleIds = moduleIds.substring(0, moduleIds.lastIndexOf("|"));
		}
		String anynew = "";
		
		if(isAnyNewExists)
			anynew = "Yes";
		else
			anynew = "No";
		
	
		//Create the Message structure for Response
		String xmldata = new XMLUtils().getDataDownloadResponse(action, loadId, commonResId,downloadMode, moduleIds, anynew,status);
		Me.appLog("Sending Data Download Response: "+xmldata);
		if (crmSendData == null){
			crmSendData = new CrmSendData();
		}
		
		// The sender and reader are created on first use and reused by later calls.
		InputStream streamReturn = crmSendData.getStreamForTheRequest(Me.getServerURL() + "/CRMRecords", xmldata);
		if (readStream == null){
			readStream = new ReadStream();
		}
		try {
			readStream.readInputStream(streamReturn);
		} catch (IOException e) {
			e.printStackTrace();
		}
		//Lookup response delete from Local Database
		if("download".equals(action)){
			// For a download action the stored lookup request for this load id is removed.
			dbutils.clearLookupRequestStore(loadId);
		}
	}
	
	/**
	 * Saves the server's reply to xml as filename under external storage in "Swift MEAP/<package
	 * name>", in 1 KB chunks. All exceptions are printed and swallowed, so the caller cannot tell
	 * a failed download from a good one.
	 */
	private void downloadAttachment(String filename, String xml) {
		try {
			Me.appLog("__ Downloading Attachment: "+filename);
			// Used as the folder name only if the package lookup fails.
			String packagename = "swiftmeap";
			try {
				packagename = MeMain.me.getPackageManager().getPackageInfo(MeMain.me.getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			File meDirectory = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Swift MEAP/" + packagename);
			meDirectory.mkdirs();

			File file = new File(meDirectory, filename);
			// A name that resolves outside the folder, such as "../x.txt", is skipped without any
			// request.
			if (!isInsideDirectory(meDirectory, file)) {
				return;
			}

			if (file.createNewFile()) {
				file.createNewFile();
			}
			FileOutputStream fileOutput = new FileOutputStream(file);
			
			if (crmSendData == null) {
				crmSendData = new CrmSendData();
			}
			InputStream inputStream = crmSendData.getStreamForTheRequest(Me.getServerURL() + "/CRMRecords", xml);

			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// read returns -1 at end of stream, which ends the copy.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			fileOutput.close();
			Me.appLog("__ Downloading Attachment: "+filename+" Completed __");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Background form of downloadAttachment: its arguments are xml first, then the file name, the
	 * reverse of downloadAttachment, and it uses its own CrmSendData.
	 */
	class DownloadAttachmentTask extends AsyncTask<String, String, Void> {

		@Override
		protected Void doInBackground(String... urls) {
			String xml = urls[0];
			String filename = urls[1];
			try {
					Me.appLog("__ Downloading Attachment: "+filename);
					String packagename = "swiftmeap";
					try {
						packagename = MeMain.me.getPackageManager().getPackageInfo(MeMain.me.getPackageName(), 0).packageName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					File meDirectory = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/Swift MEAP/" + packagename);
					meDirectory.mkdirs();

					File file = new File(meDirectory, filename);
					if (!isInsideDirectory(meDirectory, file)) {
						return null;
					}

					if (file.createNewFile()) {
						file.createNewFile();
					}
					FileOutputStream fileOutput = new FileOutputStream(file);
					
					CrmSendData crmSendData = new CrmSendData();
					InputStream inputStream = crmSendData.getStreamForTheRequest(Me.getServerURL() + "/CRMRecords", xml);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
					fileOutput.close();
					Me.appLog("__ Downloading Attachment: "+filename+" Completed __");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		
		protected void onPostExecute(String result) {
		
		}
	}
	
	/**
	 * The separator stops a sibling with the same prefix from passing: base "/a/b/" rejects
	 * "/a/bc/f" and accepts "/a/b/f"; the folder itself is rejected.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Removes every key in download_count, the saved download_status included.
	 */
	private void clearDataRecordCount() {
		SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", MeMain.me.MODE_PRIVATE);
		SharedPreferences.Editor device_pinPrefEditor = download_countPref.edit();
		device_pinPrefEditor.clear();
		device_pinPrefEditor.commit();
	}
	
	/**
	 * The status shares the download_count preferences with the per-module counts.
	 */
	private void setDownloadStatus(String status) {
		SharedPreferences download_countPref = MeMain.me.getSharedPreferences("download_count", MeMain.me.MODE_PRIVATE);
		SharedPreferences.Editor device_pinPrefEditor = download_countPref.edit();
		
		device_pinPrefEditor.putString("download_status", status);
		
		device_pinPrefEditor.commit();
	}


	/**
	 * Shared by characters and endElement; emptied at the start and end of each element.
	 */
	private StringBuffer charStringBuffer = new StringBuffer();
}
