package com.me.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import java.util.ArrayList;
import java.util.HashMap;

public class DBUtils {

	MeApp Me = new MeApp();
	NativeUtils nativeUtils = null;

	/**
	 * updateRecordFromQueue - Updates the record matching either the CRM id or the device row id.
	 * 
	 * param moduleid - module id of the record.
	 * param crmid - uid of the record.
	 * param devicerowid - device row id of the record.
	 * param values - values to be written.
	 * return always 0.
	 */
	public long updateRecordFromQueue(String moduleid, String crmid, String devicerowid, ContentValues values) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		long rowId = 0;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			// A row matches if either its uid equals crmid or its devicerowid equals devicerowid.
			// The number of updated rows is discarded, so the method always returns 0.
			db.update("medata_" + moduleid, values, "uid=? or devicerowid = ?", new String[] { crmid, devicerowid });
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return rowId;
	}

	/**
	 * removeEntity - Removes entity from database.
	 * 
	 * param moduleId - module id of entity whose items need to be removed.
	 * param uId - id of entity that need to be removed.
	 * return numbers of rows affected.
	 */
	public long removeEntity(String moduleId, String uId) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		long result;
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			result = db.delete("medata_" + moduleId, "uid=?", new String[] { uId });
			// Native copies exist only for modules 2 and 3 (address book) and 6 (calendar),
			// matching what insertForDownload copies out. They are removed here so the device does
			// not keep a record the database no longer has.
			if ((result != -1) && (moduleId.equals("2") || moduleId.equals("3")))// medata_2
																					// medata_3
			{
				if (nativeUtils == null) {
					nativeUtils = new NativeUtils();
				}
				nativeUtils.removeContactFromNative(uId);
			} else if ((result != -1) && (moduleId.equals("6")))// medata_6
			{
				if (nativeUtils == null) {
					nativeUtils = new NativeUtils();
				}
				nativeUtils.removeCalendarEventFromNative(uId);
			}
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, null);

			SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
			SharedPreferences.Editor prefsEditor = activationPrefs.edit();
			prefsEditor.putBoolean(moduleId, true);
			prefsEditor.commit();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

		return result;
	}

	/**
	 * removeChildren - Removes the child records of a parent from database.
	 * 
	 * param pid - id of the parent whose children need to be removed.
	 * return 0 if any child was found, -1 otherwise.
	 */
	public long removeChildren(String pid) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		long result = -1;
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String child_query = "select childtype, childid from me_datarelation where parentid=?";
			Cursor cur = db.rawQuery(child_query, new String[] { pid });
			if (cur.getCount() > 0) {

				SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
				SharedPreferences.Editor prefsEditor = activationPrefs.edit();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {

					String moduleid = cur.getString(0);
					String childid = cur.getString(1);

					// Only the child record in medata_<childtype> is deleted; me_datarelation is
					// not touched here. The cursor advances before the cache and flag updates, but
					// moduleid has already been read.
					db.delete("medata_" + moduleid, "uid=?", new String[] { childid });
					cur.moveToNext();
					((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, null);
					prefsEditor.putBoolean(moduleid, true);
					// result becomes 0 as soon as one child is processed and stays -1 when the
					// parent has none.
					result = 0;
				}
				cur.close();
				// The flags for all child modules are written in one commit after the loop.
				prefsEditor.commit();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			dbHelper.close();
		}

		return result;
	}

	/**
	 * getEntitySortFields - Gets array of sort fields of an entity.
	 * 
	 * param moduleDetails - description of the module whose sort fields are needed.
	 * return ArrayList of sort fields.
	 */
	public ArrayList<String> getEntitySortFields(HashMap<String, Object> moduleDetails) {
		ArrayList<String> sortfields = new ArrayList<String>();

		// A stored all_sortfields_vec wins. The list returned is the one held in moduleDetails, so
		// changing it changes the module description. Otherwise sortfield1..sortfield6 are
		// collected and null or empty ones are skipped.
		sortfields = (ArrayList<String>) moduleDetails.get("all_sortfields_vec");

		if (sortfields == null || sortfields.isEmpty()) {
			sortfields = new ArrayList<String>();
			for (int sind = 1; sind <= 6; sind++) {
				String sortfield = (String) moduleDetails.get("sortfield" + sind);
				if (sortfield != null && sortfield.length() > 0)
					sortfields.add(sortfield);
			}

			return sortfields;
		}
		return sortfields;
	}

	/**
	 * getEntitySortFieldsAndHeaderFields - Gets array of sort fields and head title fields of an entity.
	 * 
	 * param moduleDetails - description of the module whose fields are needed.
	 * return ArrayList of sort fields followed by header fields.
	 */
	public ArrayList<String> getEntitySortFieldsAndHeaderFields(HashMap<String, Object> moduleDetails) {
		ArrayList<String> sortf = new ArrayList<String>();
		ArrayList<String> headerf = new ArrayList<String>();		

		sortf = (ArrayList<String>) moduleDetails.get("description_fields_vec");
		headerf = (ArrayList<String>) moduleDetails.get("title_fields_vec");

		// The fallback runs only when both vectors are absent. Callers must supply both or
		// neither, because addAll on a null list below throws a NullPointerException.
		if (sortf == null && headerf == null) {
			sortf = new ArrayList<String>();
			String sortfield ="";
			for (int sind = 1; sind <= 6; sind++) {
				sortfield = (String) moduleDetails.get("sortfield" + sind);
				if (sortfield != null && sortfield.length() > 0)
					sortf.add(sortfield);
			}

			headerf = new ArrayList<String>();
			String headingfield ="";
			for (int i=1;i<=3;i++) {
				headingfield = (String) moduleDetails.get("headingfield"+i);
				if(headingfield != null && headingfield.length() > 0) {
					headerf.add(headingfield);
				}
			}

		}
		ArrayList<String> descfields = new ArrayList<String>();
		// Sort fields come first, then header fields. Duplicates are kept.
		descfields.addAll(sortf);
		descfields.addAll(headerf);
		return descfields;
	}

	/**
	 * getEntitySortFieldsWithNONE - Gets array of sort fields of an entity.
	 * 
	 * param moduleId - module id of entity whose sort fields is needed.
	 * return ArrayList of sort fields.
	 */
	public ArrayList<String> getEntitySortFieldsWithNONE(String moduleId) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		ArrayList<String> sortfields = new ArrayList<String>();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select sortfield1,sortfield2,sortfield3,sortfield4,sortfield5,sortfield6 from cad_menuitems where module_id=?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleId });
			cursor.moveToFirst();
			// This always yields six entries, one per sortfield column. Blank slots become 1-based
			// placeholders, so an empty sortfield3 gives "NONE3". A cad_menuitems row must exist
			// for the module, or getString on the empty cursor throws.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String colval = cursor.getString(i);
				if (colval != null && colval.trim().length() > 0) {
					sortfields.add(colval);
				} else {
					sortfields.add("NONE" + (i + 1));
				}
			}
			cursor.close();
			return sortfields;

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * getEntitySortFieldsForActivities - Gets array of sort fields of an entity.
	 * 
	 * @param moduleId - module id of entity whose sort fields is needed.
	 * @return ArrayList of sort fields.
	 */
	public ArrayList<String> getEntitySortFieldsForActivities(String moduleId) {
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
				.getMeModuleDescription();
		if (persistantStore == null) {
			// The module descriptions are built once and cached on the application object for
			// later calls.
			persistantStore = getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		// moduleDetails is null for an unknown moduleId, and the get below would then throw.
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleId);

		ArrayList<String> sortf = new ArrayList<String>();
		sortf = (ArrayList<String>) moduleDetails.get("description_fields_vec_with_blank");
		if (sortf == null) {
			sortf = new ArrayList<String>();
			for (int sind = 1; sind <= 6; sind++) {
				String sortfield = (String) moduleDetails.get("sortfield" + sind);
				if (sortfield != null && sortfield.length() > 0)
					sortf.add(sortfield);
			}

			return sortf;
		}
		return sortf;
	}

	/**
	 * getEntityContextSortFields - Gets array of context sort fields of an entity.
	 * 
	 * param contextId - context id whose sort fields are needed.
	 * param parentId - module id of the parent entity.
	 * return ArrayList of sort fields.
	 */
	public ArrayList<String> getEntityContextSortFields(String contextId, String parentId) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		ArrayList<String> sortfields = new ArrayList<String>();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select sortfield1,sortfield2,sortfield3,sortfield4,sortfield5,sortfield6 from cad_context where module_id=? and context_id=?";
			Cursor cursor = db.rawQuery(query, new String[] { parentId, contextId });
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String colval = cursor.getString(i);
				if (colval != null && colval.trim().length() > 0) {
					sortfields.add(colval);
				} else {
					// Placeholders here are 0-based, unlike getEntitySortFieldsWithNONE. An empty
					// sortfield3 gives "NONE2" here, so keep the two numbering schemes apart.
					sortfields.add("NONE" + i);
				}
			}
			cursor.close();
			return sortfields;

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * 
	 * getMeRecordUniqueId_changed - generates and gives a unique record identification code.
	 * 
	 * @return int: unique identification code.
	 */
	public int getMeRecordUniqueId_changed() {
		int uniqueId = 0;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select * from me_uniqueid", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				uniqueId = (int) cursor.getInt(0);
				// The single me_uniqueid row holds the next id to hand out. This returns the
				// stored value and then stores value+1 (stored 7 returns 7 and leaves 8). An empty
				// table returns 1 and seeds 2. The update has no WHERE clause, so every row in the
				// table is rewritten.
				db.execSQL("update me_uniqueid set uniqueid= " + (uniqueId + 1));
			} else {
				uniqueId = 1;
				db.execSQL("INSERT INTO me_uniqueid(uniqueid) values(2)");
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return uniqueId;
	}

	/**
	 * Gets Unique Id for Notification
	 * 
	 */
	public int getNotificationUniqueId() {
		int lastIndex = 0;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select notificationid from me_uniqueid", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				lastIndex = (int) cursor.getInt(0);
				db.execSQL("update me_uniqueid set notificationid= " + (lastIndex + 1));
			} else {
				// Notification ids start at 120000. This counter shares me_uniqueid with the
				// record id counter, and the seeding insert here sets only the notificationid
				// column.
				lastIndex = 120000;
				db.execSQL("INSERT INTO me_uniqueid(notificationid) values(120000)");
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return lastIndex;
	}

	/**
	 * insert - inserts record into database.
	 * 
	 * @param tablename - table name
	 * @param queries - list of records to be inserted.
	 * @return always 0.
	 */
	public long insert(String tablename, ArrayList<ContentValues> queries) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// SQLiteDatabase.insert returns -1 on a failed row instead of throwing. A bad row is
			// therefore skipped, and the rest of the batch still commits.
			db.beginTransaction();
			for (int i = 0, len = queries.size(); i < len; i++) {
				db.insert(tablename, null, queries.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			throw e;
		} finally {
			dbHelper.close();
		}
		return 0;
	}

	/**
	 * insertToRequestQueue - inserts record into request queue.
	 * 
	 * @param cv - record to be inserted.
	 * @return always 0.
	 */
	public long insertToRequestQueue(ContentValues cv) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		long result = 0;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert("me_requestqueue", null, cv);
		} catch (SQLException e) {
			throw e;
		} finally {
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Insert - inserts downloaded records into their module tables
	 * 
	 * param - list of records
	 * return - number of inserted records
	 */
	public long insertForDownload(ArrayList<ContentValues> queries) {
		long result = 0;
		HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
				.getCopyFieldStore();
		// Unboxing requires all three flags to be present in the copy-field store. A missing key
		// throws a NullPointerException before the database is opened.
		boolean iscopycontacttoaddrbook = (Boolean) copyfieldsStore.get("copycontacttoaddressbook");
		boolean iscopyleadstoaddrbook = (Boolean) copyfieldsStore.get("copyleadtoaddressbook");
		boolean iscopytocalendar = (Boolean) copyfieldsStore.get("copytocalendar");

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			int query_size = queries.size();
			for (int i = 0; i < query_size; i++) {
				ContentValues cv = queries.get(i);
				// Type chooses the target table and SID becomes the uid column, so {Type:"2",
				// SID:"X"} is inserted into medata_2 with uid "X". The caller's ContentValues
				// objects are changed in place. istemporary "0" marks a downloaded record.
				String moduleid = cv.getAsString("Type");
				String uid = cv.getAsString("SID");
				cv.remove("Type");
				cv.remove("SID");
				cv.put("uid", uid);
				cv.put("istemporary", "0");
				long rowid = db.insert("medata_" + moduleid, null, queries.get(i));
				if (rowid != -1) {
					result = result + 1;
				}
				// Native copying happens only after a successful insert. It receives the same db
				// handle, so its database work runs inside this transaction.
				if ((moduleid.equals("2")) && (rowid != -1) && iscopycontacttoaddrbook) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					nativeUtils.copyContactsToAddressBook(cv, db, false);
				} else if ((moduleid.equals("3")) && (rowid != -1) && iscopyleadstoaddrbook) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					nativeUtils.copyLeadsToAddressBook(cv, db, false);
				} else if ((moduleid.equals("6")) && (rowid != -1) && iscopytocalendar) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					nativeUtils.copyToCalenadar(cv, db, false);
				}

				// The module's update flag is committed once per downloaded record, including rows
				// whose insert failed.
				SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist",
						0);
				SharedPreferences.Editor prefsEditor = activationPrefs.edit();
				prefsEditor.putBoolean(moduleid, true);
				prefsEditor.commit();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Updates the in-memory record store and marks the module as updated.
	 * 
	 * @return always 0.
	 */
	public long insertFromDataDownloadParser(String moduleid, String uid, ContentValues values) {
		// The caller's values gain a ModuleId key before they reach the record store.
		values.put("ModuleId", moduleid);
		((MobileEdgeApp) MeMain.me.getApplicationContext()).updateRecordsStore(values);

		SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
		SharedPreferences.Editor prefsEditor = activationPrefs.edit();
		prefsEditor.putBoolean(moduleid, true);
		prefsEditor.commit();

		return 0;
	}

	/**
	 * update - updates record in database.
	 * 
	 * param tablename - table name
	 * param contentValues - values to be written.
	 * param conditionField - field used to determine the update. If null no parameter is used.
	 * param conditionFieldValue - field value used to determine the update.
	 * return number of rows affected.
	 */
	public long update(String tablename, ContentValues contentValues, String conditionField, String conditionFieldValue) {
		long rowId;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// conditionField is concatenated into the WHERE clause; only its value is bound. A
			// null conditionField updates every row of the table.
			if (conditionField != null) {
				rowId = db.update(tablename, contentValues, conditionField + "=?",
						new String[] { conditionFieldValue });
			} else {
				rowId = db.update(tablename, contentValues, null, null);
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return rowId;
	}

	/**
	 * execute - executes queries into database
	 * 
	 * @param query - DDL query
	 */
	public void execute(String query) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(query);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * execute - executes queries into database
	 * 
	 * @param query - DDL query
	 */
	public void execute(SQLiteDatabase db, String query) {
		try {
			db.execSQL(query);
		} catch (SQLException sqle) {
			throw sqle;
		}
	}

	public void updateUserLoginDetails(String user, String isremember, String status, String userid, String username,
			String password, String compVer) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		ContentValues cv;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// me_login keeps a single row: the previous login is deleted before the new one is
			// inserted. The password is not stored in this table.
			db.execSQL("DELETE FROM me_login");
			cv = new ContentValues();
			cv.put("user", user);
			cv.put("isremember", isremember);
			cv.put("isvalid", status);
			cv.put("owner", user);
			cv.put("userid", userid);
			db.insert("me_login", null, cv);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		SharedPreferences deviceRequestPref = MeMain.me.getSharedPreferences("userdet", 0);
		if (compVer == null) {
			compVer = deviceRequestPref.getString("compatibilityVer",
					MeMain.me.getString(R.string.compatibilityVersion));
		}
		// Only the AES-encrypted form of the password is written to preferences.
		String aesEncripted = new MeHash().getAESEncripted(password);

		SharedPreferences.Editor prefsEditor = deviceRequestPref.edit();
		// clear() wipes every key in "userdet", so compatibilityVer has to be read into compVer
		// before this point. Otherwise the stored value would be lost and the resource default
		// used instead.
		prefsEditor.clear();
		prefsEditor.putString("name", username);
		prefsEditor.putString("pwd", aesEncripted);
		prefsEditor.putString("owner", user);
		prefsEditor.putString("compatibilityVer", compVer);
		prefsEditor.commit();
	}

	public String getOwner() {
		String owner = "";
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select owner from me_login", null);
			// A me_login row must exist; on an empty table getString throws.
			cursor.moveToFirst();
			owner = cursor.getString(0);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return owner;
	}

	public boolean isTableExist(String table) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		boolean exist = false;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// This matches any sqlite_master object with that name, including indexes, views and
			// triggers, not only tables.
			String query = "SELECT name FROM sqlite_master WHERE name=?";
			Cursor cursor = db.rawQuery(query, new String[] { table });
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

	public void getAssosiatedModules(String parentid, String moduleid, ArrayList<HashMap<String, String>> associated,
			boolean onlyList) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = null;

			if (onlyList) {
				query = "select a.context_id, b.menuname, a.listview from cad_context a left join cad_menuitems b on a.context_id = b.module_id where a.module_id = ? and a.listview = 1";
			} else {
				query = "select a.context_id, b.menuname, a.listview from cad_context a left join cad_menuitems b on a.context_id = b.module_id where a.module_id = ?";
			}

			Cursor cursor = db.rawQuery(query, new String[] { moduleid });
			cursor.moveToFirst();

			ArrayList<String> reltd = new ArrayList<String>();
			while (!cursor.isAfterLast()) {

				String context_id = cursor.getString(0);
				String menuname = cursor.getString(1);
				String listview = cursor.getString(2);
				boolean associatedExist = false;
				for (int i = 0; i < associated.size(); i++) {

					HashMap<String, String> hash = associated.get(i);

					// Every entry already in associated must carry a context_id, or toString
					// throws.
					if (context_id.equals(hash.get("context_id").toString())) {
						associatedExist = true;
					}
				}
				// Each context id is added at most once and the parent itself is skipped. This
				// also keeps the recursion below finite, because only newly added list-view
				// contexts are expanded.
				if (!associatedExist && !context_id.equals(parentid)) {

					HashMap<String, String> dataHash = new HashMap<String, String>();
					dataHash.put("context_id", context_id);

					// The LEFT JOIN yields a null menuname when the context has no cad_menuitems
					// row. Such entries are labelled with the localized Activities text.
					if (cursor.getString(1) == null) {

						dataHash.put("menuname", Me.getMessage("activities", R.string.Activities));
					} else {
						dataHash.put("menuname", menuname);
					}

					dataHash.put("listview", listview);
					associated.add(dataHash);
					if ("1".equals(listview)) {
						reltd.add(context_id);
					}
				}
				cursor.moveToNext();
			}
			for (int i = 0; i < reltd.size(); i++) {
				// Nested contexts are expanded with onlyList=true, so only listview = 1 contexts
				// are collected below the first level.
				getAssosiatedModules(parentid, reltd.get(i).toString(), associated, true);
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	public ArrayList<HashMap<String, String>> getAssosiatedModulesWithSingleReference(String moduleid) {
		ArrayList<HashMap<String, String>> types = new ArrayList<HashMap<String, String>>();
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select a.context_id, b.menuname, a.listview from cad_context a left join cad_menuitems b on a.context_id = b.module_id where a.module_id = ?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleid });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				HashMap<String, String> dataHash = new HashMap<String, String>();
				dataHash.put("context_id", cursor.getString(0));

				if (cursor.getString(1) == null) {

					dataHash.put("menuname", Me.getMessage("activities", R.string.Activities));
				} else {
					dataHash.put("menuname", cursor.getString(1));
				}
				dataHash.put("listview", cursor.getString(2));
				types.add(dataHash);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return types;
	}

	public ArrayList<String> getGroupedModules() {
		DataBaseHelper dbHelper = new DataBaseHelper();
		ArrayList<String> modules = new ArrayList<String>();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select module_id from cad_menuitems where grouped = 1";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				modules.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return modules;
	}

	public boolean isLookupNeed(String moduleId) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		boolean isNeed = false;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select count(module_id) from cad_lookup where module_id = ?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleId });
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			// Any cad_lookup row for the module means a lookup is needed.
			if (count != 0) {
				isNeed = true;
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return isNeed;
	}

}
