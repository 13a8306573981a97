package com.me.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.me.main.MeApp;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class DBUtils {
	MeApp Me = new MeApp();

	/**
	 * Wraps a name in double quotes and doubles any quote inside it, so SQLite reads a module id
	 * or column key as one identifier. For example, a"b becomes "a""b". A null name becomes the
	 * identifier "null".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	/**
	 * Returns true if meuid already has a row in me_addressbookuid. Otherwise it inserts meuid
	 * with index as addressbookid and returns false. The check and the insert do not run inside a
	 * transaction.
	 */
	public boolean checkAndSaveToAddressBookTable(String meuid, int index) {
		boolean isExist = true;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select meuid from me_addressbookuid where meuid = ?";
			Cursor cursor = db.rawQuery(query, new String[] { meuid });
			if (cursor.getCount() == 0) {
				isExist = false;
				query = "insert into me_addressbookuid(meuid, addressbookid) values (?, ?)";
				db.execSQL(query, new Object[] { meuid, index });
			}
			cursor.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return isExist;
	}

	/**
	 * Each key is xml_tag + "$" + alias_name and each value is element_name. A later row with the
	 * same key overwrites an earlier one.
	 */
	public HashMap<String, String> dataForKeyWordStore() {
		HashMap<String, String> hash = new HashMap<String, String>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select a.xml_tag, b.alias_name, b.element_name from cad_keyword b join cad_formfields a on b.keyword_id = a.field_length";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					hash.put(
							cursor.getString(0) + "$" + cursor.getString(1),
							cursor.getString(2));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return hash;
	}

	/**
	 * Builds one map per cad_formfields row, from column name to value. With isWithFieldTag the
	 * key is "module_id-xml_tag", otherwise it is field_id. Rows with the same key keep only the
	 * last one read.
	 */
	public HashMap<String, Hashtable<String, String>> dataForFormFieldsStore(
			boolean isWithFieldTag) {
		HashMap<String, Hashtable<String, String>> hash = new HashMap<String, Hashtable<String, String>>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select * from cad_formfields";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					Hashtable<String, String> fldHash = new Hashtable<String, String>();
					for (int j = 0; j < cursor.getColumnCount(); j++) {
						// Hashtable rejects null values, so a null column is stored as "".
						String s = cursor.getString(j) == null ? "" : cursor
								.getString(j);
						fldHash.put(cursor.getColumnName(j), s);
					}
					if (isWithFieldTag)
						hash.put(
								fldHash.get("module_id") + "-"
										+ fldHash.get("xml_tag"), fldHash);
					else
						hash.put(fldHash.get("field_id"), fldHash);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return hash;
	}

	/**
	 * Maps each module_id to its non-blank headingfield1..3 values, in column order. A module with
	 * none gets an empty list.
	 */
	public HashMap<String, Object> dataForHeadingFieldsStore() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select module_id, headingfield1, headingfield2, headingfield3 from cad_menuitems";
			Cursor cursor = db.rawQuery(query, null);
			// No count check is needed here. On an empty cursor isAfterLast() is already true, so
			// the loop never runs.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				@SuppressWarnings("rawtypes")
				ArrayList<String> vec = new ArrayList();
				String moduleid = cursor.getString(0);
				for (int i = 1; i <= 3; i++) {
					String value = cursor.getString(i);
					if (value != null && value.trim().length() > 0) {
						vec.add(value);
					}
				}
				hash.put(moduleid, vec);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return hash;
	}

	/**
	 * Both "1" and "2" count as enabled. Any other value, including null, counts as disabled. The
	 * raw setting strings are returned alongside the flags.
	 */
	public HashMap<String, Object> dataForCopyFieldsStore() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		String copycontacts = getCopyContactsToAddressBook();
		String copyleads = getCopyLeadsToAddressBook();
		String copycalendar = getCopyToCalendar();
		boolean iscopycontacttoaddrbook = false, iscopyleadstoaddrbook = false, iscopytocalendar = false;
		if ("1".equals(copycontacts) || ("2").equals(copycontacts))
			iscopycontacttoaddrbook = true;
		if ("1".equals(copyleads) || ("2").equals(copyleads))
			iscopyleadstoaddrbook = true;
		if ("1".equals(copycalendar) || ("2").equals(copycalendar))
			iscopytocalendar = true;

		hash.put("iscopycontacttoaddressbook", iscopycontacttoaddrbook);
		hash.put("iscopyleadtoaddressbook", iscopyleadstoaddrbook);
		hash.put("iscopytocalendar", iscopytocalendar);
		hash.put("copycontacttoaddressbook", copycontacts);
		hash.put("copyleadtoaddressbook", copyleads);
		hash.put("copytocalendar", copycalendar);
		return hash;
	}

	/**
	 * Sends queued requests oldest first by auto_number, one per pass, for at most 25 passes. The
	 * head of the queue is re-read on every pass, so rows added while sending are picked up.
	 */
	public void sendFromQueue() {
		String serverurl = Me.getServerURL() + "/CRMRecords";
		int infinitBreaker = 25;
		while(infinitBreaker-- > 0)
		{
			HashMap<String, String> hash = null;
			DataBaseHelper myDbHelper = new DataBaseHelper();
			try {
				myDbHelper.openDataBase();
				SQLiteDatabase db = myDbHelper.getWritableDatabase();
				String query = "select uid, requestid, operation_type, module_id, xml_data from me_requestqueue order by auto_number asc";
				Cursor cursor = db.rawQuery(query, null);
				// Now process the next record that is in the request queue
				// (me_requestqueue)
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					hash = new HashMap<String, String>();
					hash.put("uid", cursor.getString(0));
					hash.put("requestid", cursor.getString(1));
					hash.put("operation_type", cursor.getString(2));
					hash.put("module_id", cursor.getString(3));
					hash.put("xml_data", cursor.getString(4));
				}
				cursor.close();
			} catch (SQLException ex) {
				Me.appLog("Exception: sendFromQueue: " + ex.getMessage());
			} finally {
				myDbHelper.close();
			}
			// hash stays null both when the queue is empty and when the query failed and was
			// logged. Either case ends the loop.
			if(hash == null)
			{
				break;
			}
			String requestid = hash.get("requestid");
			String xml_data = hash.get("xml_data");
			Me.appLog("Sending " + xml_data);
			CrmSendData crmSentData = new CrmSendData();
			InputStream streamm = crmSentData.getStreamForTheRequest(serverurl, xml_data);
			ReadStream readStream = null;
			// Now delete the record from me_requestqueue table
			if (streamm != null) {
				DataBaseHelper delDbHelper = new DataBaseHelper();
				try {
					delDbHelper.openDataBase();
					SQLiteDatabase db = delDbHelper.getWritableDatabase();
					db.execSQL("delete from me_requestqueue where requestid = ?",
							new Object[] { requestid });
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					delDbHelper.close();
				}
				readStream = new ReadStream();
				try {
					readStream.readInputStream(streamm);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// A null stream stops sending and leaves the row in the queue for a later call.
				Me.appLog("Server returned NULL stream");
				break;
			}
		}
	}

	public boolean isRecordsExistInRequestQueue() {
		boolean isExist = false;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select count(*) from me_requestqueue";
			Cursor cursor = db.rawQuery(query, null);
			// count(*) always yields exactly one row, so moveToFirst needs no guard.
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0)
				isExist = true;
			cursor.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return isExist;
	}

	//Update corresponding records with CRM UID
	public void updateUIDandStatus(String moduleid, String uid, String crmid) {
		// Every occurrence of uid as a substring is replaced by crmid in each listed table, not
		// only exact matches.
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("update " + quoteIdentifier("medata_" + moduleid)
					+ " set uid = replace(uid, ?, ?) ", new String[] { uid,
					crmid });
			// This matches on crmid, so it must run after the rename above.
			db.execSQL("update " + quoteIdentifier("medata_" + moduleid) + " set istemporary = '0' where uid = ?",
					new String[] { crmid });
			db.execSQL("update me_datarelation set parentid = replace(parentid, ?, ?)",
					new String[] { uid, crmid });
			db.execSQL("update me_datarelation set childid = replace(childid, ?, ?)",
					new String[] { uid, crmid });
			db.execSQL("update me_requestqueue set uid = replace(uid, ?, ?)", new String[] { uid,
					crmid });
			db.execSQL("update me_calendaruid set meuid = replace(meuid, ?, ?)", new String[] { uid,
					crmid });
			db.execSQL("update me_addressbookuid set meuid = replace(meuid, ?, ?)", new String[] {
					uid, crmid });

			// Matching xml_data is rewritten in memory and written back in one transaction. A
			// failing row is printed and skipped so the others still commit.
			String query = "select auto_number, xml_data from me_requestqueue";
			Cursor cursor = db.rawQuery(query, null);
			ArrayList<String[]> vecq = new ArrayList<String[]>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					String auto_number = cursor.getString(0);
					String xml_data = cursor.getString(1);
					if (xml_data.contains(uid)) {
						xml_data = xml_data.replaceAll(uid, crmid);
						vecq.add(new String[] { xml_data, auto_number });
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.beginTransaction();
			for (int i = 0; i < vecq.size(); i++) {
				try {
					db.execSQL("update me_requestqueue set xml_data = ? where auto_number = ?",
							vecq.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
	}
	
	//Update a record of a module with the values of a mandatory response
	public String updateMandatoryResponse(String moduleid, String uid, HashMap<String, String> mandatoryResponse)
	{
		// Each key of mandatoryResponse is used as a column name, quoted as an identifier, and its
		// value is written to the row with this uid. Returns uid unchanged. An empty map changes
		// nothing.
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Set<String> keys = mandatoryResponse.keySet();
			Iterator<String> iterKeys = keys.iterator();
			while(iterKeys.hasNext())
			{
				String strKey = iterKeys.next();
				String value = mandatoryResponse.get(strKey);
				db.execSQL("update "+quoteIdentifier("medata_"+moduleid)+" set "+quoteIdentifier(strKey)+" = ? where uid = ?", new String[]{value, uid});
			}
			return uid;
			}catch (SQLException ex) {
				Me.appLog("Exception: updateMandatoryResponse: "
					+ ex.getMessage());
			throw ex;
			} finally {
				dbHelper.close();
			}
		}
	
	//Return CRM's record uid from me auto id
	public String getMeRecordUIDFromAutoId(String moduleid, String autoNumber) {
		// Returns null when no row has this auto_number.
		String uid = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select uid from "+quoteIdentifier("medata_"+moduleid)+" where auto_number = ?";
			Cursor cursor = db.rawQuery(query, new String[]{ autoNumber });
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				uid = cursor.getString(0);
			}
			cursor.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return uid;
	}
	
	//Update back the details
	public void rollbackDetails(String uid)
	{
		// With no me_edited row for uid, xmltagss stays "" and nothing is changed. Tags and values
		// are paired by position.
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select module_id, xmltags, xmlvalues from me_edited where uid = ?";
			Cursor cursor = db.rawQuery(query, new String[]{ uid });
			String xmltagss = "", fieldvaluess = "";
			String moduleid = "";
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				moduleid = cursor.getString(0);
				xmltagss = cursor.getString(1);
				fieldvaluess = cursor.getString(2);
			}
			cursor.close();
			if(xmltagss.length() > 0)
			{
				String[] xmlarray = xmltagss.split("^^");
				String[] valuesarray = fieldvaluess.split("^^");
				ContentValues cv = new ContentValues();
				cv.put("uid", uid);
				for(int i = 0; i < xmlarray.length; i++)
					cv.put(xmlarray[i], valuesarray[i]);
				db.update("medata_"+moduleid, cv, "uid=?", new String[]{uid});
				// The saved edit is removed once restored, so it is not applied twice.
				db.delete("me_edited", "uid=?", new String[]{uid});
			}
		}catch(SQLException ex){
			throw ex;
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * Returns null rather than an empty list when the module has no conditions. Type "1" is a hide
	 * condition and "2" a required one. The map key is spelled "condtion".
	 */
	public ArrayList<HashMap<String, String>> parseFieldConditionsNew(String moduleid)
	{
		ArrayList<HashMap<String, String>> fieldConditions = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Each row has exactly one of condition_hide or condition_required set, according to
			// condition_type. UNION also drops duplicate rows.
			String query = "select field_id, condition as condition_hide, NULL as  condition_required  from cad_field_conditions where module_id = ? AND condition_type='1' UNION select field_id,NULL as condition_hide, condition as condition_required  from cad_field_conditions where module_id = ? AND condition_type='2'";
			Cursor cursor = db.rawQuery(query, new String[]{ moduleid, moduleid });			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				fieldConditions = new ArrayList<HashMap<String, String>>();
				while(cursor.isAfterLast() == false)
				{
					String fieldid = cursor.getString(0);
					String condition_hide = cursor.getString(1);
					String condition_required = cursor.getString(2);
					
					if(condition_hide != null){				
						HashMap<String, String> hashm = new HashMap<String, String>();
						hashm.put("condtion", condition_hide);
						hashm.put("fieldid", fieldid);
						hashm.put("type", "1");
						fieldConditions.add(hashm);
					}
					
					if(condition_required != null){				
						HashMap<String, String> hashm = new HashMap<String, String>();
						hashm.put("condtion", condition_required);
						hashm.put("fieldid", fieldid);
						hashm.put("type", "2");
						fieldConditions.add(hashm);
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}catch(SQLException ex){
			Me.appLog("Exception: parseFieldConditions: " + ex.getMessage());
			throw ex;
		} finally {
			dbHelper.close();
		}
		return fieldConditions;
	}
	
	/**
	 * Maps an xml tag to a list of [operator, value, field_id, "hide" or "required"]. Only the
	 * part before the first OR, then before the first AND, is kept. For example, "status == open
	 * AND x != 1" gives key "status" with ["==", "open", fieldid, ...]. Returns null when there
	 * are no conditions.
	 */
	public HashMap<String, ArrayList<ArrayList<String>>> parseFieldConditions(String moduleid)
	{
		HashMap<String, ArrayList<ArrayList<String>>> hash = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select field_id, condition as condition_hide, NULL as  condition_required  from cad_field_conditions where module_id = ? AND condition_type='1' UNION select field_id,NULL as condition_hide, condition as condition_required  from cad_field_conditions where module_id = ? AND condition_type='2'";
			Cursor cursor = db.rawQuery(query, new String[]{ moduleid, moduleid });			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				hash = new HashMap<String, ArrayList<ArrayList<String>>>();
				while(cursor.isAfterLast() == false)
				{
					String fieldid = cursor.getString(0);
					String condition_hide = cursor.getString(1);
					String condition_required = cursor.getString(2);
					
					if(condition_hide != null){
						//We are not considering OR condition first
						condition_hide = condition_hide.split("OR")[0];
						//Now consider AND
						condition_hide = condition_hide.split("AND")[0];
						//Separate the xml tag and its contant
						String[] vartags = condition_hide.split("==");
						String xmltag = "", condValue = "",  operator = "";
						// "==" is tried before "!=". With neither operator, the entry goes under
						// key "" with an empty operator and value.
						if(vartags.length > 1)
						{
							xmltag = vartags[0].trim();
							condValue = vartags[1].trim();
							operator = "==";
						}
						else
						{
							vartags = condition_hide.split("!=");
							if(vartags.length > 1)
							{
								xmltag = vartags[0].trim();
								condValue = vartags[1].trim();
								operator = "!=";
							}
						}
						
						@SuppressWarnings("rawtypes")
						ArrayList<String> vec = new ArrayList();
						vec.add(operator);
						vec.add(condValue);
						vec.add(fieldid);
						vec.add("hide");
						if(hash.containsKey(xmltag))
						{
							ArrayList<ArrayList<String>> vv = hash.get(xmltag);
							vv.add(vec);
							hash.put(xmltag, vv);
						}
						else
						{
							ArrayList<ArrayList<String>> v = new ArrayList<ArrayList<String>>();
							v.add(vec);
							hash.put(xmltag, v);
						}
					} else if(condition_required != null)
					{
						condition_required = condition_required.split("OR")[0];
						//Now consider AND
						condition_required = condition_required.split("AND")[0];
						//Separate the xml tag and its contant
						String[] vartags = condition_required.split("==");
						String xmltag = "", condValue = "",  operator = "";
						if(vartags.length > 1)
						{
							xmltag = vartags[0].trim();
							condValue = vartags[1].trim();
							operator = "==";
						}
						else
						{
							vartags = condition_required.split("!=");
							if(vartags.length > 1)
							{
								xmltag = vartags[0].trim();
								condValue = vartags[1].trim();
								operator = "!=";
							}
						}
						
						@SuppressWarnings("rawtypes")
						ArrayList<String> vec = new ArrayList();
						vec.add(operator);
						vec.add(condValue);
						vec.add(fieldid);
						vec.add("required");
						if(hash.containsKey(xmltag))
						{
							ArrayList<ArrayList<String>> vv = hash.get(xmltag);
							vv.add(vec);
							hash.put(xmltag, vv);
						}
						else
						{
							ArrayList<ArrayList<String>> v = new ArrayList<ArrayList<String>>();
							v.add(vec);
							hash.put(xmltag, v);
						}
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}catch(SQLException ex){
			Me.appLog("Exception: parseFieldConditions: " + ex.getMessage());
			throw ex;
		} finally {
			dbHelper.close();
		}
		return hash;
	}
}
