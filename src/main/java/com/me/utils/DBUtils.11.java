package com.me.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.me.main.MeApp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each method opens its own DataBaseHelper and closes it in finally, so no connection outlives a
 * call. me_deviceusage is read as a single row, and its updates have no where clause, so they set
 * every row.
 */
public class DBUtils {

	MeApp Me = new MeApp();
	
	public void updateDeviceUsageTable(String key, String value) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query, update_query;
			// minutes_in_use adds the given value, reset_date stores it as given, and any other
			// key is a counter that goes up by one with value ignored. A null column counts as 0.
			if ("minutes_in_use".equals(key)) {
				
				query = "select "+key+" from me_deviceusage";
				Cursor cursor = db.rawQuery(query, null);
				long val = 0;
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					String strval = cursor.getString(0);
					if (strval==null) { strval = "0"; }
					val = Long.parseLong(strval);
				}
				// Stored "30" plus value "15" stores '45'. A non-numeric value throws
				// NumberFormatException, which the catch below does not handle; finally still
				// closes the helper.
				val += Long.parseLong(value);
				
				cursor.close();
				
				update_query = "update me_deviceusage set "+key+" = '"+val+"'";
				
			} else if ("reset_date".equals(key)) {
				
				update_query = "update me_deviceusage set "+key+" = '"+value+"'";
				
			} else {
				query = "select "+key+" from me_deviceusage";
				Cursor cursor = db.rawQuery(query, null);
				int val = 0;
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					String strval = cursor.getString(0);
					if (strval==null) { strval = "0"; }
					val = Integer.parseInt(strval);
				}
				val += 1;
				
				cursor.close();
				
				update_query = "update me_deviceusage set "+key+" = '"+val+"'";
			}
			
			if (update_query.length()>0) {
				db.execSQL(update_query);
			}
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: " + ex.getMessage());
			
		} finally {
			dbHelper.close();
		}
		
		// The due check runs after every update except minutes_in_use, including reset_date. It
		// runs after this helper is closed because sendDeviceUsageReport opens its own.
		if (!"minutes_in_use".equals(key)) {
			sendDeviceUsageReport(false);
		}
	}
	
	/**
	 * Queues a DeviceUsage request when reset_date has passed or sendImmediately is set, then
	 * starts the next week and zeroes the counters. Null columns are sent as "0".
	 */
	public void sendDeviceUsageReport(boolean sendImmediately) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		HashMap<String, String> usageDetails = null;
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select * from me_deviceusage";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				usageDetails = new HashMap<String, String>();
				for (int i=0; i<cursor.getColumnCount(); i++) {
					
					String strval = cursor.getString(i);
					if (strval==null) { strval = "0"; }
					usageDetails.put(cursor.getColumnName(i), strval);
				}
				
			}
			
			cursor.close();
			
		} catch (SQLException ex) {
			
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		if (usageDetails != null) {
			long resetdate = 0;
			try {
				// A missing or non-numeric reset_date leaves 0, which turns off the time-based
				// send. Only sendImmediately can queue a report then.
				resetdate = Long.parseLong(usageDetails.get("reset_date"));
			} catch(NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			long timemillis = System.currentTimeMillis();
			
			if ((resetdate != 0 && timemillis > resetdate) || sendImmediately) {
				
				String reqid = "CRIDANDR" + Me.getClientRequestId();
				XMLUtils xmlutils = new XMLUtils();
				String xmlreg = xmlutils.getDeviceUsageRequest(reqid, usageDetails);
				
				Me.appLog("Adding DeviceUsage request to QUEUE: " + xmlreg);
				
				ContentValues cvv = new ContentValues();
				cvv.put("uid", "00000");
				cvv.put("requestId", reqid);
				cvv.put("operation_type", "DeviceUsage");
				cvv.put("module_id", 0);
				cvv.put("xml_data", xmlreg);
				
				insertToRequestQueue(cvv);
				
				// An immediate send restarts the week from now. Otherwise the next due time counts
				// from the previous due time: due at T and sent at T+3 days, the next is due at
				// T+7 days, not T+10.
				if (sendImmediately) {
					resetdate = timemillis;
				}
				// next report is due one week later
				resetdate = resetdate + 604800000L;
				
				// Counters are zeroed only after the request is queued, so the sent figures and
				// the reset cover the same period.
				String query = "update me_deviceusage set reset_date = '"+resetdate+"', " +
						"minutes_in_use = '0', " +
						"records_deleted = '0', " +
						"records_created = '0', " +
						"records_edited = '0' ";
				
				execute(query);
				
			}
			
		}
		
	}
	
	/**
	 * Always queues, with no due check and no counter reset. Null columns are passed on as null,
	 * not "0".
	 */
	public void sendDemoDeviceUsageReport() {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		HashMap<String, String> usageDetails = null;
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select * from me_deviceusage";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				usageDetails = new HashMap<String, String>();
				for (int i=0; i<cursor.getColumnCount(); i++) {
					
					usageDetails.put(cursor.getColumnName(i), cursor.getString(i));
				}
				
			}
			
			cursor.close();
			
		} catch (SQLException ex) {
			
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		if (usageDetails != null) {
			
			String reqid = "CRIDANDR" + Me.getClientRequestId();
			XMLUtils xmlutils = new XMLUtils();
			String xmlreg = xmlutils.getDeviceUsageRequest(reqid, usageDetails);
			
			Me.appLog("Adding DeviceUsage request to QUEUE: " + xmlreg);
			
			ContentValues cvv = new ContentValues();
			cvv.put("uid", "00000");
			cvv.put("requestId", reqid);
			cvv.put("operation_type", "DeviceUsage");
			cvv.put("module_id", 0);
			cvv.put("xml_data", xmlreg);
			
			insertToRequestQueue(cvv);
			
		}
		
	}
	
	/**
	 * Returns null, not an empty list, when cad_menuitems has no rows.
	 */
	public ArrayList<String> getModuleIds() {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		ArrayList<String> moduleids = null;
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select module_id from cad_menuitems";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				moduleids = new ArrayList<String>();
				
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String moduleid = cursor.getString(0);
					moduleids.add(moduleid);
				}
			}
			
			cursor.close();
			
		} catch (SQLException ex) {
			
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		return moduleids;
	}
	
	/**
	 * Returns null when nothing matches. The inner join drops preferences whose module_id has no
	 * menu item.
	 */
	public ArrayList<HashMap<String, String>> getNotificationPreferences() {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		ArrayList<HashMap<String, String>> data = null;
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select a.module_id, b.menuname, a.notifall, a.notifnew, a.notifupdate, a.notifremove" +
					" from me_notificationpref a join cad_menuitems b on a.module_id = b.module_id";
			
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				data = new ArrayList<HashMap<String, String>>();
				
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					HashMap<String, String> cvv = new HashMap<String, String>();
					cvv.put("module_id", cursor.getString(0));
					cvv.put("menuname", cursor.getString(1));
					cvv.put("notifall", cursor.getString(2));
					cvv.put("notifnew", cursor.getString(3));
					cvv.put("notifupdate", cursor.getString(4));
					cvv.put("notifremove", cursor.getString(5));
					
					data.add(cvv);
				}
			}
			
			cursor.close();
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: getNotificationPreferences: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		return data;
	}
	
	/**
	 * Reads columns by position from select *, so the table's column order must be module_id,
	 * notifall, notifnew, notifupdate, notifremove. A duplicate module_id keeps the last row.
	 */
	public HashMap<String, ContentValues> getModuleidsInNotifications() {
		
		HashMap<String, ContentValues> data = new HashMap<String, ContentValues>();
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select * from me_notificationpref";
			
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.getCount() > 0) {
				
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					ContentValues cvv = new ContentValues();
					String mid = cursor.getString(0);
					cvv.put("module_id", mid);
					cvv.put("notifall", cursor.getString(1));
					cvv.put("notifnew", cursor.getString(2));
					cvv.put("notifupdate", cursor.getString(3));
					cvv.put("notifremove", cursor.getString(4));
					
					data.put(mid, cvv);
				}
				
			}
			cursor.close();
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: getModuleidsInNotifications: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		return data;
	}
	
	/**
	 * Defaults to true when no row matches. Moduleid "0" checks the first row of the whole table.
	 * Otherwise both notifall and the tag column must be "1" after trimming. tag is used as a
	 * column name.
	 */
	public boolean isNotificationsNeeded(String moduleid, String tag) {
		
		boolean isNeeded = true;
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select notifall, "+tag+" from me_notificationpref";
			Cursor cursor;
			if ("0".equals(moduleid)) {
				cursor = db.rawQuery(query, null);
			} else {
				query += " where module_id = ?";
				cursor = db.rawQuery(query, new String[] {moduleid});
			}
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// A null column makes trim throw NullPointerException, which is not caught here.
				String notifAll = cursor.getString(0).trim();
				String tagVal = cursor.getString(1).trim();
				
				if ("1".equals(notifAll) && "1".equals(tagVal)) {
					isNeeded = true;
				} else {
					isNeeded = false;
				}
			}
			cursor.close();
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: isNotificationsNeeded: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		return isNeeded;
	}
	
	public HashMap<String, String> getFieldTypesOfModule(String moduleid) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select field_type, xml_tag from cad_formfields where module_id = ?";
			
			Cursor cursor = db.rawQuery(query, new String[] {moduleid});
			if(cursor.getCount() > 0) {
				
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					
					// Keyed by xml_tag. A tag listed twice keeps the last field_type.
					data.put(cursor.getString(1), cursor.getString(0));
				}
				
			}
			cursor.close();
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: getFieldTypesOfModule: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		return data;
	}
	
	/**
	 * Only the first operator found is used, checked in the order ==, !=, >, <. A tag absent from
	 * the module's fields makes parseInt(null) throw, and the outer catch returns false.
	 */
	public boolean isConditionSatisfying(String moduleid, String condition, HashMap<String, String> record_details) {
		
		HashMap<String, String> fieldTypes = getFieldTypesOfModule(moduleid);
		
		try {
			
			if (condition.contains("==")) {
				// pattern creteria
				String[] cond = condition.split("==");
				String xmltag = cond[0].trim();
				String val = cond[1].trim();
				
				String ftype = fieldTypes.get(xmltag);
				// For field type 5 the condition value is mapped through getKeywordFromId before
				// comparing.
				if (Integer.parseInt(ftype) == 5) {
					val = getKeywordFromId(val, xmltag);
				}
				
				return val.equals((String)record_details.get(xmltag));
				
			} else if (condition.contains("!=")) {
				// pattern creteria
				String[] cond = condition.split("!=");
				String xmltag = cond[0].trim();
				String val = cond[1].trim();
				
				String ftype = fieldTypes.get(xmltag);
				if (Integer.parseInt(ftype) == 5) {
					val = getKeywordFromId(val, xmltag);
				}
				
				return !val.equals((String)record_details.get(xmltag));
				
			} else if (condition.contains(">")) {
				// pattern creteria
				String[] cond = condition.split(">");
				String xmltag = cond[0].trim();
				String val = cond[1].trim();
				
				String ftype = fieldTypes.get(xmltag);
				if (Integer.parseInt(ftype) == 5) {
					val = getKeywordFromId(val, xmltag);
				}
				
				try {
					// Numeric compare, e.g. "amount > 10" with amount "12" gives true. An
					// unparsable side falls through and returns false.
					int v = Integer.parseInt(val);
					int xmlv = Integer.parseInt((String)record_details.get(xmltag));
					
					return xmlv > v;
				} catch(Exception e) {}
					
			} else if (condition.contains("<")) {
				// pattern creteria
				String[] cond = condition.split("<");
				String xmltag = cond[0].trim();
				
				if (xmltag.contains(".")) {
					// Only this branch strips a prefix: "t.amount" becomes "amount".
					xmltag = xmltag.substring(xmltag.indexOf(".")+1, xmltag.length());
				}
				
				String val = cond[1].trim();
				
				String ftype = fieldTypes.get(xmltag);
				if (Integer.parseInt(ftype) == 5) {
					val = getKeywordFromId(val, xmltag);
				}
				
				try {
					int v = Integer.parseInt(val);
					int xmlv = Integer.parseInt((String)record_details.get(xmltag));
					
					return xmlv < v;
				} catch(Exception e) {}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Rebases demo dates on the current time. Each date becomes the offset stored in its *TXT20
	 * column plus now, e.g. 86400000 puts it one day after now. ORDERTXT05 instead becomes now
	 * minus ORDERTXT06.
	 */
	public void resetDemoDatabase() {
		
		String query1, query2, query3;
		long timeMillis = new Date().getTime();
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// Calendar demo data
			query1 = "UPDATE medata_6 SET CALSTARTDATE = CALTXT20 + "+timeMillis+", CALENDDATE = CALTXT20 + "+timeMillis+", CALTXT01 = CALTXT20 + "+timeMillis;
			// Task demo data
			query2 = "UPDATE medata_8 SET TASKDUEDATE = TASKTXT20 + "+timeMillis+", TASKTXT01 = TASKTXT20 + "+timeMillis+", TASKTXT04 = TASKTXT20 + "+timeMillis;
			// Order demo data
			query3 = "UPDATE medata_9 SET ORDERTXT05 = "+timeMillis+" - ORDERTXT06";
			
			// Execute queries
			db.execSQL(query1);
			db.execSQL(query2);
			db.execSQL(query3);
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: resetDemoDatabase: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		
	}
	
	public String getServerUIDifExists(String moduleid, String clientuid) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		// Falls back to clientuid when no row has that devicerowid. moduleid selects the medata_
		// table.
		String serverUID = clientuid;
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select uid, devicerowid from medata_"+moduleid+" where devicerowid = ?";
			Cursor cursor = db.rawQuery(query, new String[] {clientuid});
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				serverUID = cursor.getString(0);
			}
			
			cursor.close();
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: getServerUIDifExists: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		return serverUID;
	}
	
	/**
	 * All rules are collected and the helper closed before any script is rewritten, so no update
	 * runs while this cursor is open.
	 */
	public void updateModuleRules() {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query = "select auto_number, jscript from cad_modulerules";
			
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.getCount() > 0) {
				
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					
					data.put(cursor.getString(0), cursor.getString(1));
				}
				
			}
			cursor.close();
			
		} catch (SQLException ex) {
			
			Me.appLog("Exception: updateModuleRules: " + ex.getMessage());
			throw ex;
			
		} finally {
			dbHelper.close();
		}
		
		Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        String key = pair.getKey().toString();
	        parseScriptAndUpdate(key, (String)data.get(key));
	    }
		
	}
	
	private void parseScriptAndUpdate(String key, String jscript) {
		
		int index_of_alert = 0;
		int index_of_semicolon = 0;
		boolean isNeedToUpdate=false;
		
		try {
			
			// The search resumes at the last semicolon found.
			while ((index_of_alert = jscript.indexOf("window.location", index_of_semicolon)) != -1) {
				index_of_semicolon = jscript.indexOf(";", index_of_alert);
				// A segment with no following semicolon gives -1 and substring throws.
				// Replacements made before that point are still saved.
				String retstring = jscript.substring(index_of_alert, index_of_semicolon);
				if (retstring.contains("showAlert")) {
					String subString = retstring.substring(retstring.indexOf("//") + 2, retstring.length());
					if (subString.contains("/")) {
						String retnewstring = subString.substring(subString.indexOf("/")+1, subString.length());
						jscript = jscript.replace(retstring, "window.meandroid.retAlertValue(\""+retnewstring+")");
						isNeedToUpdate = true;
					}
				}
		    } // end while

			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// The row is written only if at least one segment was replaced.
		if (isNeedToUpdate) {
			ContentValues cvv = new ContentValues();
			cvv.put("jscript", jscript);
			update("cad_modulerules", cvv, "auto_number", key);
		}
		
	}
}
