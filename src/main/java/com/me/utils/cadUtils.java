/*
 * Builds the app's local SQLite configuration and data tables from already-parsed configuration
 * data, and stores related values in SharedPreferences. Most methods follow the same pattern: open
 * a new DataBaseHelper, drop the target table, recreate its schema, insert all rows in one
 * transaction, and close the helper in finally. getFieldnameFromId turns field ids into names from
 * the form-field map; the menu-item and context builders rely on it. Call order matters:
 * createMeDataTables reads cad_menuitems and cad_formfields, so both must be filled first.
 * createIndexForDataTables reads me_sortfields and expects the medata_ tables and me_datarelation
 * to exist. The updateCadContext methods patch rows that createCadContextTable has already
 * inserted.
 */
package com.me.utils;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class cadUtils extends Application {
	/**
	 * Shared helper used here to fetch icon and logo bytes from URLs, read the server URL, write
	 * log lines and load or update notification preferences.
	 */
	MeApp Me = new MeApp();

	/**
	 * Returns entry 6 of the form-field list stored under fieldid, or the empty string when
	 * fieldid is "0" or has no entry. Example: a fieldid of "0" gives "", and an id whose list has
	 * "email" at index 6 gives "email". fieldid must be non-null, because equals is called on it,
	 * and any list found must have at least seven entries.
	 */
	public String getFieldnameFromId(String fieldid,
			HashMap<String, ArrayList<String>> formFields) {
		String s = "";
		if (!fieldid.equals("0")) {
			ArrayList<String> vec = formFields.get(fieldid);
			if (vec != null) {
				s = vec.get(6);
			}
		}
		return s;
	}

	/**
	 * Rebuilds cad_menuitems from positional item lists. Indexes 0 to 9 are plain strings, index
	 * 10 is a HashMap of flags, icon URLs and HTML templates, and indexes 11 to 19 are field ids
	 * for the six sort fields and three heading fields. It also collects default sort rows and
	 * passes them to createMeSortTable.
	 */
	public void createMenuItemTable(ArrayList<ArrayList<Object>> menuitems,
			HashMap<String, ArrayList<String>> formFields) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_menuitems";
			// The drop is wrapped separately so that a failure there is only printed, and the
			// CREATE that follows still runs.
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_menuitems("
					+ "auto_number integer primary key AUTOINCREMENT,"
					+ " module_id integer," + " listname text,"
					+ " menuname text," + " toplevel varchar(1),"
					+ " grouped varchar(1)," + " readonly varchar(1),"
					+ " allowedit varchar(1)," + " recordlimit integer,"+ 
					" module_type integer,"+" deviceType varchar(10),"
					+ " sortfield1 varchar(40),"
					+ " sortfield2 varchar(40)," + " sortfield3 varchar(40),"
					+" sortfield4 varchar(50)," + " sortfield5 varchar(40),"
					+" sortfield6 varchar(40),"+
					" headingfield1 varchar(40)," + 
					" headingfield2 varchar(40),"+
					" headingfield3 varchar(40)," + 
					" isremovable varchar(1),"+
					" removeFromDevice varchar(1),"+
					" ModuleIconUrl BLOB,"+
					" ModuleListIconUrl BLOB,"+
					" ModuleUnselectIconUrl BLOB," +
					" ModuleFormIconUrl BLOB ,"+
					" html_newrecord text," +
					" html_viewedit text," +
					" html_fullscreen text," +
					" html_recordlist text" +
					")";
			db.execSQL(query_create);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
			ArrayList<ContentValues> sortqueries = new ArrayList<ContentValues>();
			// All row values, including any icon byte arrays, are built before the transaction
			// opens, so the image fetches happen outside it.
			for (int i = 0; i < menuitems.size(); i++) {
				ArrayList<Object> item = menuitems.get(i);
				ContentValues cv = new ContentValues();

				// Values are put as strings even for integer columns; SQLite's integer affinity
				// stores numeric text such as "12" as an integer.
				cv.put("module_id", (String) item.get(0));
				cv.put("listname", (String) item.get(1));
				cv.put("menuname", (String) item.get(2));
				cv.put("toplevel", (String) item.get(3));
				cv.put("grouped", (String) item.get(4));
				cv.put("readonly", (String) item.get(5));
				cv.put("allowedit", (String) item.get(6));
				cv.put("recordlimit", (String) item.get(7));
				cv.put("module_type", (String) item.get(8));
				cv.put("deviceType", (String) item.get(9));
				// Sort and heading columns store field names rather than ids, so an id of "0" or
				// an unknown id leaves an empty string in the column.
				cv.put("sortfield1",
						getFieldnameFromId((String) item.get(11), formFields));
				cv.put("sortfield2",
						getFieldnameFromId((String) item.get(12), formFields));
				cv.put("sortfield3",
						getFieldnameFromId((String) item.get(13), formFields));
				cv.put("sortfield4",
						getFieldnameFromId((String) item.get(14), formFields));
				cv.put("sortfield5",
						getFieldnameFromId((String) item.get(15), formFields));
				cv.put("sortfield6",
						getFieldnameFromId((String) item.get(16), formFields));
				cv.put("headingfield1",
						getFieldnameFromId((String) item.get(17), formFields));
				cv.put("headingfield2",
						getFieldnameFromId((String) item.get(18), formFields));
				cv.put("headingfield3",
						getFieldnameFromId((String) item.get(19), formFields));

                // The extras map must be present at index 10; every value below is read from it by
                // key, and a missing key yields null.
                HashMap<String,String > hash = (HashMap<String,String > ) item.get(10);

                // IS_REMOVABLE
                String IsRemoveFromCrm = hash.get("isremovable");

                // ICONS
                String ModuleIconUrl = hash.get("ModuleIconUrl");
                String ModuleListIconUrl = hash.get("ModuleListIconUrl");
                String ModuleUnselectIconUrl = hash.get("ModuleUnselectIconUrl");
                String ModuleFormIconUrl = hash.get("ModuleFormIconUrl");
                
                String html_newrecord = hash.get("html_newrecord");
				String html_viewedit = hash.get("html_viewedit");
				String html_fullscreen = hash.get("html_fullscreen");
				String html_recordlist = hash.get("html_recordlist");
				
				cv.put("isremovable", IsRemoveFromCrm);
				cv.put("html_newrecord", html_newrecord);
				cv.put("html_viewedit", html_viewedit);
				cv.put("html_fullscreen", html_fullscreen);
				cv.put("html_recordlist", html_recordlist);

                String IsRemoveFromDevice = hash.get("removeFromDevice");
                cv.put("removeFromDevice", IsRemoveFromDevice);
                // An icon column is set only when its URL is non-blank after trimming; for
                // example, "  " trims to length 0, so nothing is fetched and the column stays
                // NULL.
                if(ModuleIconUrl.trim().length()>0)
              cv.put("ModuleIconUrl", Me.getImageByteArrayFromURL(ModuleIconUrl));
                if(ModuleListIconUrl.trim().length()>0)
              cv.put("ModuleListIconUrl", Me.getImageByteArrayFromURL(ModuleListIconUrl));
                if(ModuleUnselectIconUrl.trim().length()>0)
              cv.put("ModuleUnselectIconUrl", Me.getImageByteArrayFromURL(ModuleUnselectIconUrl));
                if(ModuleFormIconUrl.trim().length()>0)
              cv.put("ModuleFormIconUrl", Me.getImageByteArrayFromURL(ModuleFormIconUrl));
                
				queries.add(cv);

				// Only items whose grouped flag (index 4) is exactly "0" get a sort row, using
				// their first sort field ascending. For example, item ["7",...,"0",...] with field
				// id "12" at index 11 yields (7, name of field 12, "1").
				if ("0".equals((String) item.get(4))) {
					ContentValues cvsort = new ContentValues();
					cvsort.put("module_id", (String) item.get(0));
					cvsort.put("sortfield",getFieldnameFromId((String) item.get(11), formFields));
					cvsort.put("isascending", "1");
					sortqueries.add(cvsort);

				}
			}

			// Inserts are batched in one transaction so the whole table is written together.
			db.beginTransaction();
			for (int i = 0; i < queries.size(); i++) {
				db.insert("cad_menuitems", null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			// Module 102 always gets a fixed sort row, by createddate descending. module_id is
			// unique in me_sortfields, so if an ungrouped menu item 102 already added a row, this
			// insert is rejected (insert returns -1 rather than throwing) and the earlier row
			// stays.
			ContentValues cvsort = new ContentValues();
			cvsort.put("module_id", "102");
			cvsort.put("sortfield", "createddate");
			cvsort.put("isascending", "0");
			sortqueries.add(cvsort);
			// Runs after this method's transaction has ended; createMeSortTable opens its own
			// helper.
			createMeSortTable(sortqueries);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Rebuilds cad_modulefields with one row per map value; the keys serve only to look the values
	 * up. Each ContentValues must use this table's column names. A null map leaves the table
	 * empty.
	 */
	public void createModuleFieldsTable(HashMap<String, ContentValues> moduleFieldHash) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
  		SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_modulefields";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}
		String query_create = "CREATE TABLE cad_modulefields(auto_number integer primary key,"+
								" module_id text," +
								" title_fields text," +
								" search_fields text," +
								" description_fields text," +
								" businesscard_fields text," +
								" signaturetable_fields text," +
								" advanced_search_fields text," +
								" wrapfirstrow text)";
		db.execSQL(query_create);
        if(moduleFieldHash!=null) {
            db.beginTransaction();
            // Values are fetched by the key's string form, so iteration order decides only the
            // insert order, not which rows are written.
            for(Object o : moduleFieldHash.keySet())
            db.insert("cad_modulefields", null, moduleFieldHash.get(o.toString()));
            db.setTransactionSuccessful();
            db.endTransaction();
        }
		}catch(SQLException sqle){
			throw sqle;
		}finally{
			dbHelper.close();
		}

	} 
	
	
	/**
	 * Rebuilds cad_modulerules from ready-made ContentValues rows; a null or empty list leaves an
	 * empty table and skips the transaction.
	 */
	public void createModuleScriptTable(ArrayList<ContentValues> module_scripts) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_modulerules";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String query_create = "CREATE TABLE cad_modulerules(auto_number integer primary key," +
										" module_id text," +
										"event_type text," +
										" jscript text," +
										" displayname text)";
			
			db.execSQL(query_create);
			if(module_scripts!=null && module_scripts.size()>0)
			{
				db.beginTransaction();
				for (int i = 0; i < module_scripts.size(); i++) {
					db.insert("cad_modulerules", null, module_scripts.get(i));
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}

	/**
	 * Rebuilds me_sortfields. Because module_id is unique, a second row for the same module is
	 * rejected by insert and the first one wins. all_sortfields is not filled by this method.
	 */
	public void createMeSortTable(ArrayList<ContentValues> sortqueries) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS me_sortfields";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE me_sortfields("
					+ "auto_number integer primary key,"
					+ " module_id integer unique,"
					+ " sortfield varchar(40)," 
					+ "isascending varchar(1)," 
					+ "all_sortfields text" 
					+")";
			db.execSQL(query_create);

			// An empty list still yields a created, empty table; the transaction then just commits
			// nothing.
			db.beginTransaction();
			for (int i = 0; i < sortqueries.size(); i++) {
				db.insert("me_sortfields", null, sortqueries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Rebuilds cad_context from positional lists: entry 0 is module_id, 1 is context_id, 2 is
	 * listview, and 3 to 8 are sort field ids that are converted to names. The condition, label,
	 * rule and HTML columns are left NULL here and are filled later by the updateCadContext
	 * methods.
	 */
	public void createCadContextTable(ArrayList<ArrayList<String>> contextItemsList , HashMap<String, ArrayList<String>> formFields) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_context";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_context("
					+ "auto_number integer primary key AUTOINCREMENT,"
					+ " module_id integer," + " context_id integer," + " listview varchar(1),"
					+ " sortfield1 varchar(40)," + " sortfield2 varchar(40)," + " sortfield3 varchar(40),"
					+ " sortfield4 varchar(40)," + " sortfield5 varchar(40)," + " sortfield6 varchar(40),"
					+ "condition text," + " condition_tags text," + " context_delete text," + " context_label text," +
					" condition_readonly text," +
					" context_html text)";
			db.execSQL(query_create);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
			
			 // The column names line up with the list positions, so each inner list may hold at
			 // most nine entries.
			 String[] cols = {"module_id", "context_id", "listview", "sortfield1", "sortfield2",
			 "sortfield3",
			 "sortfield4", "sortfield5", "sortfield6"};

			for (int i = 0; i < contextItemsList.size(); i++) {
				
				ArrayList<String> contexts = contextItemsList.get(i);
				ContentValues cv = new ContentValues();
		
				
				for (int j = 0; j < contexts.size(); j++) {
					String value = contexts.get(j);
					
					// the first three columns are stored as-is, the sort columns are mapped from field ids to names
					if(j>2){
						// Example: ["5","1","Y","12","0"] stores module 5, context 1, listview Y,
						// sortfield1 as the name of field 12, and sortfield2 as "", because id "0"
						// maps to an empty string.
						cv.put(cols[j], getFieldnameFromId(value, formFields));
					}else{
						cv.put(cols[j], value);
					}
				}

				queries.add(cv);
			}

			db.beginTransaction();
			for (int i = 0; i < queries.size(); i++) {
				db.insert("cad_context", null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Rebuilds cad_formfields from positional lists of up to nine strings. Position 6 lands in
	 * xml_tag, which is the same index getFieldnameFromId reads from its map entries. The xml_tag
	 * values later become column names in the medata_ tables.
	 */
	public void createFormFieldsTable(ArrayList<ArrayList<String>> formFields) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_formfields";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_formfields("
					+ "auto_number integer primary key AUTOINCREMENT,"
					+ " module_id integer,"
					+ " field_id integer,"
					+ " field_label text,"
					+ " field_type integer," + " field_length integer," + " default_value text," + " xml_tag varchar(40)," + "attributes integer," + " other varchar(20)" +
					")";
			db.execSQL(query_create);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();

			// The list position decides the column; a shorter list leaves its trailing columns
			// NULL.
			String[] cols = {"module_id", "field_id", "field_label", "field_type", "field_length", "default_value", "xml_tag", "attributes", "other"};

			for (int i = 0; i < formFields.size(); i++) {

				ArrayList<String> fieldvalues = formFields.get(i);
				ContentValues cv = new ContentValues();

				for (int j = 0; j < fieldvalues.size(); j++) {
					String value = fieldvalues.get(j);
					cv.put(cols[j], value);
				}

				queries.add(cv);
			}

			db.beginTransaction();
			for (int i = 0; i < queries.size(); i++) {
				db.insert("cad_formfields", null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Rebuilds cad_fieldgroups from positional lists of module, group, field id, view token and
	 * label.
	 */
	public void createFieldGroupTable(ArrayList<ArrayList<String>> fieldGroupList) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_fieldgroups";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_fieldgroups("
					+ "auto_number integer primary key," +
					" module_id integer," +
					" group_id integer,"
					+ " field_id integer,"
					+ " viewtoken text,"
					+ " grouplabel text)";
			db.execSQL(query_create);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();

			String[] cols = {"module_id", "group_id", "field_id", "viewtoken", "grouplabel"};

			for (int i = 0; i < fieldGroupList.size(); i++) {
				ArrayList<String> fieldvalues = fieldGroupList.get(i);
				ContentValues cv = new ContentValues();
				// auto_number is set explicitly to the 1-based list position, so the third list
				// becomes row 3 whatever SQLite would otherwise assign.
				cv.put("auto_number", i + 1);
				
				for (int j = 0; j < fieldvalues.size(); j++) {
					String value = fieldvalues.get(j);
					cv.put(cols[j], value);
				}

				queries.add(cv);
			}

			db.beginTransaction();
			for (int i = 0; i < queries.size(); i++) {
				db.insert("cad_fieldgroups", null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Rebuilds cad_keyword from ready-made ContentValues rows; the list must be non-null.
	 */
	public void createKeywordItemsTable(ArrayList<ContentValues> keywordItems) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_keyword";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_keyword("
					+ "auto_number integer primary key,"
					+ " keyword_id integer,"
					+ " alias_name text,"
					+ " element_name text,"
					+ " parent_element text)";
			db.execSQL(query_create);

			db.beginTransaction();
			for (int i = 0; i < keywordItems.size(); i++) {
				db.insert("cad_keyword", null, keywordItems.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Rebuilds cad_lookup by flattening the map into one (module_id, field_id) row per listed
	 * field. Example: {"3":["7","9"]} yields rows (3,7) and (3,9). The order of modules follows
	 * HashMap iteration, which is unspecified.
	 */
	public void createLookupTables(HashMap<String, ArrayList<String>> lookupIds) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_lookup";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_lookup("
					+ "auto_number integer primary key,"
					+ " module_id integer,"
					+ " field_id integer)";
			db.execSQL(query_create);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();

			Set<String> keyset = lookupIds.keySet();
			ArrayList<String> list = new ArrayList<String>(keyset);
			for (int i = 0; i < list.size(); i++) {
				String moduleid = list.get(i);

				ArrayList<String> lookupvalues = lookupIds.get(moduleid);

				for (int j = 0; j < lookupvalues.size(); j++) {
					ContentValues cv = new ContentValues();
					cv.put("module_id", moduleid);
					cv.put("field_id", lookupvalues.get(j));
					queries.add(cv);
				}

			}

			db.beginTransaction();
			for (int i = 0; i < queries.size(); i++) {
				db.insert("cad_lookup", null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Writes every server option into the existing cad_options table; this method does not create
	 * that table, and each key must be one of its column names. AppLogo is replaced by the image
	 * bytes fetched from its URL, empty values are stored as NULL, and other values are stored as
	 * text.
	 */
	public void createServerOptionTable(HashMap<String, String> serverOptions) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
			Set<String> keyset = serverOptions.keySet();
			ArrayList<String> list = new ArrayList<String>(keyset);

			for (int i = 0; i < list.size(); i++) {
				String fieldname = list.get(i);
				String fieldvalue = serverOptions.get(fieldname);
				
	            // AppLogo is checked first, so even an empty logo URL goes to the image fetch
	            // instead of becoming NULL.
	            if ("AppLogo".equals(fieldname) ) {
                    cv.put("AppLogo", Me.getImageByteArrayFromURL(fieldvalue));
	            } else if (fieldvalue.length() > 0) {
					cv.put(fieldname, fieldvalue);
				} else {
					cv.putNull(fieldname);
				}
			}
			queries.add(cv);

			db.beginTransaction();
			// A null where clause updates every row of cad_options with the same values.
			db.update("cad_options", cv, null, null);
			db.setTransactionSuccessful();
			db.endTransaction();

		}catch(SQLException sqle){
			throw sqle;
		}finally{
			dbHelper.close();
		}
		// Called after the finally block, so it runs only if the update did not throw, and only
		// once the helper is closed.
		CommonInstance.commonthreads.setServerURL();
	}

	/**
	 * Brings medata_<moduleid> up to date by adding a TEXT column for each xml_tag of the module
	 * in cad_formfields that the table lacks. Existing columns are never dropped or changed.
	 * Example: the table has "name", and the tags are name and phone, so only "ALTER TABLE
	 * "medata_5" ADD COLUMN "phone" TEXT" runs.
	 */
	public void alterMeDataTable(String moduleid) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();	
		try {
			dbHelper.openDataBase();
 			SQLiteDatabase db = dbHelper.getWritableDatabase();
 			
 			String query = "select xml_tag from cad_formfields where module_id=?";
 			
 			Cursor cursor = db.rawQuery(query, new String[]{ moduleid});
 			
 			// Selects the whole table only to read its column names; no rows are used.
 			Cursor dbCursor = db.query(quoteIdentifier("medata_"+moduleid), null, null, null, null, null, null);

 			ArrayList<String>  colnames = new ArrayList<String>(Arrays.asList(dbCursor.getColumnNames()));
 			
 			cursor.moveToFirst();

			ArrayList <String> colstoAdd = new ArrayList <String>();
			
			// On an empty cursor, moveToFirst leaves isAfterLast true, so no columns are queued.
			while (!cursor.isAfterLast()) {

				if (!colnames.contains(cursor.getString(0))) {
					
					colstoAdd.add("ALTER TABLE "+quoteIdentifier("medata_"+moduleid)+" ADD COLUMN "+quoteIdentifier(cursor.getString(0))+" TEXT");
				}
				cursor.moveToNext();
			}
	
			cursor.close();
			
			// The ALTER statements are collected first and run after the cursor is closed, inside
			// one transaction.
			db.beginTransaction();
			for(int i=0;i<colstoAdd.size();i++ ){
				db.execSQL(colstoAdd.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}
	

	/**
	 * Builds the XML from XMLUtils.cadResponseXml and sends it to the server URL with
	 * "/CRMRecords" appended, through CrmSendData.
	 */
	public void sendCadResponse() {

		String url = Me.getServerURL() + "/CRMRecords";
		String xml = new XMLUtils().cadResponseXml();
		new CrmSendData().sendData(url, xml);

	}
	
	
	/**
	 * For each module id in cad_menuitems, it alters medata_<id> if that name already exists, or
	 * creates it otherwise. It then sets a true flag under the module id in the "updatelist"
	 * preferences. The ids are read and the helper is closed before the loop, because each
	 * per-module call opens its own helper.
	 */
	public void createMeDataTables(){
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		ArrayList<String> moduleids = new ArrayList<String>();
		try {
 			dbHelper.openDataBase();
 			SQLiteDatabase db = dbHelper.getWritableDatabase();
 			
 			String query = "select module_id from cad_menuitems";
 			
 			Cursor cursor = db.rawQuery(query, null);
 			// With no menu items the cursor is empty, the loop is skipped and no tables are
 			// touched.
 			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				moduleids.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();	
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
		for(int i=0;i<moduleids.size();i++){

         String moduleid = moduleids.get(i);
         String tablename = "medata_" + moduleid;
         boolean isExist = isTableExist(tablename);
         if(isExist)
         {
           alterMeDataTable(moduleid);
         }
         else
         {
           createNewMeTable(moduleid);
         }
         // commit writes each module's flag synchronously before the next module is handled.
         SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
         SharedPreferences.Editor prefsEditor = activationPrefs.edit();
         prefsEditor.putBoolean(moduleid, true);
         prefsEditor.commit();
		}
	}

	/**
	 * Creates medata_<moduleid> with fixed leading columns, then one text column per xml_tag
	 * ordered by field_id, then displayheading, createddate and modifieddate. Example: tags name
	 * and phone give (auto_number ..., image BLOB, "name" text, "phone" text, displayheading text,
	 * createddate text, modifieddate text).
	 */
	private void createNewMeTable(String moduleid) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			dbHelper.openDataBase();
 			SQLiteDatabase db = dbHelper.getWritableDatabase();
 			// The unique ON CONFLICT IGNORE on uid makes an insert that repeats an existing uid a
 			// silent no-op instead of an error.
 			String create_query = "CREATE TABLE " + quoteIdentifier("medata_" + moduleid) + " (auto_number integer primary key, uid text unique ON CONFLICT IGNORE, " +
 										"istemporary varchar(1), devicerowid text, image BLOB";
 			
 			String query = "select xml_tag from cad_formfields where module_id = ? order by field_id";
 			
 			Cursor cursor = db.rawQuery(query, new String[]{ moduleid});
 			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

 				String fieldname = cursor.getString(0);
 				create_query = create_query + ", " + quoteIdentifier(fieldname) + " text";
				cursor.moveToNext();
			}
			cursor.close();
			
			create_query = create_query+", displayheading text, createddate text, modifieddate text)";
			
			db.execSQL(create_query);
			
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}

	/**
	 * Creates, for each module in me_sortfields, a sort index in the stored direction and a uid
	 * index on its medata_ table, and then an index on me_datarelation. "if not exists" makes
	 * repeated calls harmless, but an existing index is not rebuilt when the sort field changes.
	 */
	public void createIndexForDataTables() {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
 			SQLiteDatabase db = dbHelper.getWritableDatabase();
 			String query = "select module_id, sortfield, isascending from me_sortfields";
 			Cursor cursor = db.rawQuery(query,  null);
 			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {				
				String moduleid = cursor.getString(0);
				
				// Module 102's row is skipped, so the fixed createddate row added by
				// createMenuItemTable gets no index here.
				if ("102".equalsIgnoreCase(moduleid)) {
					cursor.moveToNext();
					continue;
				}
				String sortfield = cursor.getString(1);
				String order;
				// Only "1" gives ASC; any other value, such as "0", gives DESC.
				if (cursor.getString(2).equalsIgnoreCase("1")) {
					order = "ASC";
				} else {
					order = "DESC";
				}
 				// Failures for one module are caught and ignored, and the loop goes on to the next
 				// row.
 				try {
					db.execSQL("CREATE INDEX if not exists "+ quoteIdentifier("indexsortmedata_"+ moduleid) +" on " + quoteIdentifier("medata_" + moduleid) + " (" + quoteIdentifier(sortfield) + " "+ order+")");
					db.execSQL("CREATE INDEX if not exists " + quoteIdentifier("indexuidmedata_" + moduleid) + " on "
							+ quoteIdentifier("medata_" + moduleid) + "(uid)");
				} catch (Exception e) {
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			// Runs outside the per-module catch, so a missing me_datarelation table throws
			// SQLException out of the method.
			db.execSQL("CREATE INDEX if not exists indexRelation on me_datarelation (parenttype, childtype , parentid)");
		}catch(SQLException sqle){
			throw sqle;
		}finally{
			dbHelper.close();
		}
		
	}

	
	/**
	 * Double-quotes a name for SQL and doubles any embedded quote. Example: my"col becomes
	 * "my""col". A null name becomes "null" in quotes, through String.valueOf.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * True when sqlite_master has any object with exactly this name. Because type is not checked,
	 * an index or view of that name also counts.
	 */
	private boolean isTableExist(String table) {

		boolean exist = false;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
 			SQLiteDatabase db = dbHelper.getWritableDatabase();
 			String query = "SELECT name FROM sqlite_master WHERE name=?";
 			Cursor cursor = db.rawQuery(query, new String[]{ table});
			if (cursor.getCount() > 0) {
				exist = true;
			}
			cursor.close();

		} catch (SQLException sqle) {
			throw sqle;
		} finally { 
			dbHelper.close();
		}

		return exist;
	}

	/**
	 * Sets up the app's support tables. me_alertdata, me_datarelation and me_uniqueid are kept if
	 * they exist, while me_addressbookuid, me_calendaruid, me_edited, me_lookup,
	 * me_lookupresponse, me_requestqueue and me_temp are dropped and recreated empty on every
	 * call. me_login, me_deviceusage and me_notificationpref are created only when DBUtils reports
	 * them missing.
	 */
	public void createMeSupportTables() {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
 			SQLiteDatabase db = dbHelper.getWritableDatabase();
 			
 			DBUtils dbutils = new DBUtils();
 			
			db.execSQL("CREATE TABLE IF NOT EXISTS me_alertdata(auto_number integer primary key,uid text,alert_type integer,module_id integer," +
						"title text,received_date text,details text, status text, message text, edited_fields text)");
			
			// The unique constraint with ON CONFLICT IGNORE silently skips a relation that repeats
			// the same parent type, child type, parent id and child id.
			db.execSQL("CREATE TABLE IF NOT EXISTS me_datarelation(parenttype integer,childtype integer,parentid text,childid text,referencetype text, devicerowidparent text, devicerowidchild text, unique (parenttype,childtype,parentid,childid) ON CONFLICT IGNORE)");
			
			db.execSQL("DROP TABLE IF EXISTS me_addressbookuid");
			db.execSQL("CREATE TABLE me_addressbookuid(auto_number integer primary key,meuid text,addressbookid integer)");
			
			
			
			db.execSQL("DROP TABLE IF EXISTS me_calendaruid");
			db.execSQL("CREATE TABLE me_calendaruid(auto_number integer primary key, meuid text, eventid text)");
			
			db.execSQL("DROP TABLE IF EXISTS me_edited");
			db.execSQL("CREATE TABLE me_edited(auto_number integer primary key, uid text, module_id integer,xmltags  text,xmlvalues text, dbvalues text, status integer)");
			
			// The login table is created only when missing, so stored login rows survive this
			// call.
			if (!dbutils.isTableExist("me_login")) {
				db.execSQL("DROP TABLE IF EXISTS me_login");
				db.execSQL("CREATE TABLE me_login(user text,isremember varchar(1),isvalid varchar(1),owner text,userid text," +
							" modified_date text, expiry_minutes integer)");
			}
			
			db.execSQL("DROP TABLE IF EXISTS me_lookup");
 			db.execSQL("CREATE TABLE me_lookup(uid text primary key,module_id integer,request_value text,status integer,count integer,downloadingids text)");
			
			db.execSQL("DROP TABLE IF EXISTS me_lookupresponse");
			db.execSQL("CREATE TABLE me_lookupresponse(uid text,response_id integer,display_value text,xmltags text,xmlvalues text,merecord_id text)");
			
			db.execSQL("DROP TABLE IF EXISTS me_requestqueue");
 			// New queue rows default to a retry interval of 2, send status 0 and retry count 0.
 			db.execSQL("CREATE TABLE me_requestqueue(auto_number integer primary key,uid text, requestid text, operation_type varchar(50),module_id integer,xml_data  text,details text,createdtime TIMESTAMP," +
 							"retryinterval integer default 2, send_status integer default 0, retrycount integer default 0)");
 						
			db.execSQL("DROP TABLE IF EXISTS me_temp");
			db.execSQL("CREATE TABLE me_temp(uid text,content_total integer,content_number integer,xml  text)");
 							
			// The defaults give a new row a uniqueid of 1 and a notificationid of 120000.
			db.execSQL("CREATE TABLE IF NOT EXISTS me_uniqueid (uniqueid integer  PRIMARY KEY DEFAULT 1, notificationid integer DEFAULT 120000)");
			
			// The usage table is seeded with a single row of '0' counters only when it is first
			// created.
			if (!dbutils.isTableExist("me_deviceusage")) {
 				db.execSQL("CREATE TABLE IF NOT EXISTS me_deviceusage(reset_date text, minutes_in_use text, records_deleted text, records_created text, records_edited text)");
 				dbutils.execute("insert into me_deviceusage values('0','0','0','0','0')");
			}
            // A new preference table is filled with loadDataForNotifications; an existing one is
            // passed to updateDataForNotifications instead.
            if (!dbutils.isTableExist("me_notificationpref")) {
                db.execSQL("CREATE TABLE me_notificationpref " +
                            "(module_id integer primary key, notifall integer, notifnew integer, notifupdate integer, notifremove integer)");
                Me.loadDataForNotifications(dbutils);
            } else {
                Me.updateDataForNotifications(dbutils);
            }

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	
	
	/**
	 * Rebuilds cad_implicit_ids. In each list, entry 0 is the implicit id and every later entry is
	 * a module id paired with it. Example: ["4","10","11"] yields rows (4,10) and (4,11). A
	 * one-entry list adds no rows, and each list must be non-empty.
	 */
	public void createImplicitIdsTable(ArrayList<ArrayList<String>> implicitIds) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_implicit_ids";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_implicit_ids(" +
					"implicit_id integer,"
					+ " module_id text)";
			db.execSQL(query_create);

			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();

			for (int i = 0; i < implicitIds.size(); i++) {
				
				// first entry is the implicit id, the remaining entries are module ids
				ArrayList<String> temp = implicitIds.get(i);
				String implictid = temp.get(0);
				for(int j = 1; j < temp.size(); j++){
					ContentValues cv = new ContentValues();
					cv.put("implicit_id", implictid);
					cv.put("module_id", temp.get(j));
					
					queries.add(cv);
				}
			}

			db.beginTransaction();
			for (int i = 0; i < queries.size(); i++) {
				db.insert("cad_implicit_ids", null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}
	
	
	
	/**
	 * Rebuilds cad_field_conditions from ready-made rows; a null or empty list leaves an empty
	 * table.
	 */
	public void createHRConditionTable(ArrayList<ContentValues> hrConditions) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_field_conditions";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String query_create = "CREATE TABLE cad_field_conditions(" +
										"module_id integer," +
										" field_id integer," +
										" condition_type integer," +
										" condition text," +
										" mefield text)";
			
			db.execSQL(query_create);
			if(hrConditions!=null && hrConditions.size()>0)
			{
				db.beginTransaction();
				for (int i = 0; i < hrConditions.size(); i++) {
					db.insert("cad_field_conditions", null, hrConditions.get(i));
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}

	/**
	 * Rebuilds cad_moduleicons from ready-made rows. Unlike the similar builders, it does not
	 * check for null, so the list must be non-null; an empty list gives an empty table.
	 */
	public void createConditionalIconTable(ArrayList<ContentValues> conditionalIcons) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_moduleicons";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String query_create = "CREATE TABLE cad_moduleicons(" +
										"auto_number integer primary key," +
										" module_id integer," +
										" condition text," +
										" icon BLOB," +
										" type integer," +
										" iconpath text,"+
										" condition_tags text)";
			
			db.execSQL(query_create);

			db.beginTransaction();
			for (int i = 0; i < conditionalIcons.size(); i++) {
				db.insert("cad_moduleicons", null, conditionalIcons.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();	 

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}
	
	/**
	 * Replaces the whole "lStringPref" preference file: clear drops every old key, and then each
	 * map entry is written as a string. A null map leaves the file empty after the commit.
	 */
	public void saveLStringToSharedPref(HashMap<String,String> lStringHash) {
		SharedPreferences lStringPrefs = MeMain.me.getSharedPreferences("lStringPref",0);
		SharedPreferences.Editor prefsEditor = lStringPrefs.edit();
		prefsEditor.clear();
        if (lStringHash != null) {
            for(Object key : lStringHash.keySet()) {
			prefsEditor.putString(key.toString(), lStringHash.get(key));
            }
        }
		prefsEditor.commit();
	}

	/**
	 * Rebuilds cad_systemkeys from ready-made key, value and description rows; a null or empty
	 * list leaves an empty table.
	 */
	public void createSystemKeysTable(ArrayList<ContentValues> systemKeys) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_systemkeys";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String query_create = "CREATE TABLE cad_systemkeys(" +
										"auto_number integer primary key," +
										" key text," +
										" value text," +
										" description text)";
			
			db.execSQL(query_create);
			if(systemKeys!=null && systemKeys.size()>0)
			{
				db.beginTransaction();
				for (int i = 0; i < systemKeys.size(); i++) {
					db.insert("cad_systemkeys", null, systemKeys.get(i));
				}
				db.setTransactionSuccessful();
				db.endTransaction();	 
			}

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}
	/**
	 * Creates cad_userrecord with one text column per key in values, then inserts values as its
	 * single row. Example: keys a and b build "CREATE TABLE cad_userrecord(auto_number integer
	 * primary key,"a" text,"b" text)". With null values the trailing comma after the primary key
	 * is stripped, which gives a table with only auto_number.
	 */
	public void createCadUserRecordTable(ContentValues values) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_userrecord";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String query_create = "CREATE TABLE cad_userrecord(" +
										"auto_number integer primary key," +
										"";
					
					// Key order comes from the ContentValues key set; column order does not affect
					// the insert, which matches values by name.
					if(values!=null)
					{
						Set<String> keys = values.keySet();
						Iterator<String> iter = keys.iterator();
						while(iter.hasNext())
						{
							String field = iter.next();
							query_create += quoteIdentifier(field) + " text,";
						}
					}

			// drop the trailing comma before closing the column list
			query_create = query_create.substring(0,query_create.length()-1) + ")";
		
			// The insert is wrapped separately so that a failure is only printed, and the newly
			// created table is kept.
			db.execSQL(query_create);
			if (values != null) {
				try {
					db.insert("cad_userrecord", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	/**
	 * Rebuilds cad_htmlcomponents from ready-made rows; a null or empty list leaves an empty
	 * table.
	 */
	public void createHtmlComponentsTable(ArrayList<ContentValues> htmlComponents)
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query_remove = "DROP TABLE IF EXISTS cad_htmlcomponents";
			try {
				db.execSQL(query_remove);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String query_create = "CREATE TABLE cad_htmlcomponents(auto_number integer primary key," +
																  " module_id text," +
																  " name text," +
																  " title text," +
																  " type text," +
																  " file_name text," +
																  " subfolder text)";
			
			db.execSQL(query_create);
			if(htmlComponents!=null && htmlComponents.size()>0)
			{
				db.beginTransaction();
				for (int i = 0; i < htmlComponents.size(); i++) {
					db.insert("cad_htmlcomponents", null, htmlComponents.get(i));
				}
				db.setTransactionSuccessful();
				db.endTransaction();	 
			}

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * Sets context_html on the cad_context rows that match each entry's module_id and context_id,
	 * running one UPDATE per entry with no transaction. An entry with no matching row changes
	 * nothing, and a failure is logged through Me and then rethrown.
	 */
	public void updateCadContextWithHtmlValues(ArrayList<ContentValues> htmlConfigContext)
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			for(int i=0;i<htmlConfigContext.size();i++)
			{
				ContentValues cvv = htmlConfigContext.get(i);
				String moduleid = cvv.getAsString("module_id");
				String context_id = cvv.getAsString("context_id");
				String context_html = cvv.getAsString("context_html");
				String query_create = "update cad_context set context_html = ? where module_id = ? and context_id = ?";
				db.execSQL(query_create, new Object[]{context_html, moduleid, context_id});
			} 
		} catch (SQLException sqle) {
			Me.appLog("Exception: updateCadContextWithHtmlValues: "+sqle.getMessage());
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}
	
	
	/**
	 * Sets context_label on the cad_context rows that match each map's module_id and context_id.
	 * Missing keys bind as null, so a missing label clears the column, and missing ids match no
	 * row.
	 */
	public void updateCadContextWithContextLabels(ArrayList<HashMap<String, String>> contextGroups) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			for(int i=0;i<contextGroups.size();i++)
			{
				HashMap<String, String> grpMap = contextGroups.get(i);
				
				String moduleid = grpMap.get("module_id");
				String context_id = grpMap.get("context_id");
				String context_label = grpMap.get("context_label");
				
				String query_create = "update cad_context set context_label = ? where module_id = ? and context_id = ?";
				db.execSQL(query_create, new Object[]{context_label, moduleid, context_id});
			}
		} catch (SQLException sqle) {
			Me.appLog("Exception: updateCadContextWithContextLabels: "+sqle.getMessage());
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}

    /**
     * For each map, it writes a single rule into the matching cad_context row. A non-empty hide
     * rule goes into condition; otherwise the read rule, possibly null, goes into
     * condition_readonly. Example: hiderule "" and readrule "x>1" set condition_readonly to "x>1"
     * and leave condition untouched.
     */
    public void updateCadContextWithContextRules(ArrayList<HashMap<String, String>> contextRules) {
        DataBaseHelper dbHelper = new DataBaseHelper();
        try {
            dbHelper.openDataBase();
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            for(int i=0;i<contextRules.size();i++)
            {
                HashMap<String, String> ruleMap = contextRules.get(i);

                String moduleid = ruleMap.get("module_id");
                String context_id = ruleMap.get("context_id");
                String context_hiderule = ruleMap.get("context_hiderule");
                String context_readrule = ruleMap.get("context_readrule");

                // a hide rule takes precedence; otherwise the read-only rule is stored
                String query_create;
                String rule;
                if (context_hiderule != null && context_hiderule.length() > 0) {
                    query_create = "update cad_context set condition = ? where module_id = ? and context_id = ?";
                    rule = context_hiderule;
                } else {
                    query_create = "update cad_context set condition_readonly = ? where module_id = ? and context_id = ?";
                    rule = context_readrule;
				}
                // Only one column is updated per entry, so when both rules are given, the
                // read-only rule is not stored.
                db.execSQL(query_create, new Object[]{rule, moduleid, context_id});
            }
		} catch (SQLException sqle) {
			Me.appLog("Exception: updateCadContextWithContextLabels: "+sqle.getMessage());
			throw sqle;
		} finally {
			dbHelper.close();
		}
		
	}

}
