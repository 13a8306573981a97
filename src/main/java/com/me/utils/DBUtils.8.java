package com.me.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DBUtils {

	MeApp Me = new MeApp();

	public List<Map<String, ?>> getTopLevelModules() {
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();

		// Every method opens its own helper and closes it in finally, including when a
		// SQLException is rethrown.
		DataBaseHelper dbHelper = new DataBaseHelper();
		boolean isTablet = Me.isTablet();
		// "2" selects tablet entries and "1" phone entries. deviceType is matched with contains,
		// so a value holding both keys shows on both kinds of device. A null deviceType shows
		// everywhere.
		String deviceKey = isTablet ? "2" : "1";

		try {

			dbHelper.openDataBase();

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select module_id, listname, menuname, deviceType,"
					+ " html_fullscreen, html_recordlist"
					+ " from cad_menuitems where toplevel = 1";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String deviceType = cursor.getString(3);
					if (deviceType != null && !deviceType.contains(deviceKey)) {
						cursor.moveToNext();
						continue;
					}
					String moduleid = cursor.getString(0);
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("module_id", moduleid);
					info.put("listname", cursor.getString(1));
					info.put("menuname", cursor.getString(2));
					info.put("html_fullscreen", cursor.getString(4));
					info.put("html_recordlist", cursor.getString(5));

					// Only the query's first row starts with its selected icon. Both variants are
					// stored so the caller can switch them later.
					if (cursor.isFirst()) {
						info.put("icon", Me.getModuleListIconSelected(moduleid));
					} else {
						info.put("icon", Me.getModuleListIconUnselected(moduleid));
					}
					info.put("selected", Me.getModuleListIconSelected(moduleid));
					info.put("unselected", Me.getModuleListIconUnselected(moduleid));

					details.add(info);
					cursor.moveToNext();
				}

			}
			cursor.close();

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return details;

	}

	
	public String getServerURL() {

		String query = "select protocol,server_name,server_port,server_context from cad_options";
		// Only the first row of cad_options is read.
		HashMap<String, String> row = getValues(query,null).get(0);

		Object pObj = row.get("protocol");
		String protocol = "http";
		if (pObj != null && pObj.toString().trim().length() > 0) {
			protocol = pObj.toString();
		}
		return (protocol + "://" + row.get("server_name") + ":"
				+ row.get("server_port") + "/" + row.get("server_context"));
	}

	public ArrayList<ArrayList<Object>> getConditionalIcons(	String moduleid, int type) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select condition, icon from cad_moduleicons where module_id = ? and type = "+type;
			Cursor cursor = db.rawQuery(query, new String[] { moduleid });
			// Stays null when no icon row matches, so callers must handle null rather than an
			// empty list. Each entry is [condition String, icon byte[]].
			ArrayList<ArrayList<Object>> condList = null;

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				condList = new ArrayList<ArrayList<Object>>();
				while (!cursor.isAfterLast()) {
					String fldCondition = cursor.getString(0);
					byte[] iconBytes = cursor.getBlob(1);
					ArrayList<Object> vec = new ArrayList<Object>();
					vec.add(fldCondition);
					vec.add(iconBytes);
					condList.add(vec);
					cursor.moveToNext();
				}
			}
			cursor.close();

			return condList;

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

	}

	public String getJavascript(String scriptid) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String jscript = "";
		try {

			myDbHelper.openDataBase();

			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select jscript from cad_modulerules where auto_number=?";
			Cursor cursor = db.rawQuery(query, new String[] { scriptid });
			// Only the first matching script is returned. The result is "" when none matches.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				jscript = cursor.getString(0);
			} else {
				jscript = "";
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}

		return jscript;
	}

	public String getJavascript(String jsmoduleid, String jsaction) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String jscript = "";
		try {

			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select jscript  from cad_modulerules  where module_id =? AND event_type=?";
			Cursor cursor = db.rawQuery(query, new String[] { jsmoduleid,
					jsaction });
			// Only the first script for this module and event is returned. The result is "" when
			// none matches.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				jscript = cursor.getString(0);
			} else {
				jscript = "";
			}
			cursor.close();
		} catch (SQLException sqle) {
			Me.appLog("Exception: getJavascript: " + sqle.getMessage());
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return jscript;

	}

	public HashMap<Integer, HashMap<String, String>> getCustomeActions(String jsmoduleid) {
		HashMap<Integer, HashMap<String, String>> customeHash = null;

		DataBaseHelper myDbHelper = new DataBaseHelper();

		try {

			myDbHelper.openDataBase();

			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select jscript, displayname from cad_modulerules  where module_id =? AND event_type= 'TopLevelFilter'";
			Cursor cursor = db.rawQuery(query,
					new String[] { jsmoduleid });

			if (cursor.getCount() > 0) {
				customeHash = new HashMap<Integer, HashMap<String, String>>();
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					HashMap<String, String> cHash = new HashMap<String, String>();
					cHash.put("jsscript", cursor.getString(0));
					cHash.put("displayname", cursor.getString(1));
					// Keys are 1-based row positions, so the third matching row is stored under
					// key 3. The map is null when nothing matches.
					customeHash.put(cursor.getPosition() + 1, cHash);
					cursor.moveToNext();

				}
			}

			cursor.close();

		} catch (SQLException sqle) {
			Me.appLog("Exception: getCustomeActions: " + sqle.getMessage());
			throw sqle;
		} finally {
			myDbHelper.close();
		}

		return customeHash;
	}

	public String getSampleScript22(Context context) {

		InputStream inputStream = context.getResources().openRawResource(
				R.raw.script);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			// Each line, including the last, is followed by '\n'. A read error returns null rather
			// than partial text.
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();

	}

	public String getFieldCondition(String moduleId, String fieldId,String condition_type) {

		String jscript = "";
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {

			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select condition from cad_field_conditions where module_id =? AND field_id=? AND condition_type=?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleId,
					fieldId, condition_type });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					// All matching conditions are joined in cursor order with no separator. The
					// result is "" when none match.
					jscript += cursor.getString(0);
					cursor.moveToNext();
				}

			} else {
				jscript = "";
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}

		return jscript;
	}

	public HashMap<String, HashMap<String, Object>> getModuleDescriptionsForPersistantStore() {

		// Stays null when no rows are found.
		HashMap<String, HashMap<String, Object>> hash = null;
		DataBaseHelper dbHelper = new DataBaseHelper();

		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// SELECT * over three tables repeats column names such as module_id. recMap is keyed
			// by column name, so a later column with the same name replaces an earlier one. A
			// module with several joined rows is put into hash once per row, and the last row
			// wins.
			String query = "SELECT * FROM cad_menuitems a left join cad_modulefields b on a.module_id = b.module_id left join me_sortfields c on a.module_id = c.module_id";
			Cursor cursor = db.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				hash = new HashMap<String, HashMap<String, Object>>();
				while (!cursor.isAfterLast()) {

					// In demo mode, rows whose second column equals "25" are left out of the
					// result.
					if (Me.isDemo()
							&& "25".equals(cursor.getString(1))) {
						cursor.moveToNext();
						continue;
					}
					HashMap<String, Object> recMap = new HashMap<String, Object>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						try {
							String column_name = cursor.getColumnName(i);
							String value = "";
							// an unreadable column is stored as an empty value
							try {
								// Null columns, including those from unmatched left joins, are
								// stored as "", so recMap never holds null values.
								if (cursor.getString(i) == null) {
									value = "";
								} else {
									value = cursor.getString(i);
								}
							} catch (Exception ex) {

							}

							recMap.put(column_name, value);
							if ("description_fields".equals(column_name)) {	
								STokenizer xtoken = new STokenizer(value, "|");
								ArrayList<String> vecDescBlank = new ArrayList<String>();
								ArrayList<String> vecDesc = new ArrayList<String>();
								int cc = 0;
								while (xtoken.hasMoreTokens()) {
									String so = xtoken.nextToken().trim();
									if ("BLANK".equals(so)) {
										// A BLANK token keeps its slot in the padded list as
										// "NONE" plus its position, but it is left out of vecDesc.
										so = "NONE" + cc;
									} else {
										vecDesc.add(so);
									}
									vecDescBlank.add(so);
									cc++;
								}
								// Padding to six slots lets the checks below test the fifth and
								// sixth slots by name. For example, "A|BLANK|C" gives [A, NONE1,
								// C, NONE3, NONE4, NONE5] with blanks and [A, C] without, so
								// description_type is "4". With more than six tokens nothing is
								// padded.
								for (int ii = vecDescBlank.size(); ii < 6; ii++) {
									vecDescBlank.add("NONE" + ii);
								}

								String description_type;
								// Type 4 means both the fifth and sixth slots are empty, 2 only
								// the sixth, 3 only the fifth, and 1 neither. A BLANK placeholder
								// carries its own position, so "NONE4" always refers to the fifth
								// slot.
								if (vecDescBlank.contains("NONE4")
										&& vecDescBlank.contains("NONE5")) {
									description_type = "4";
								} else if (vecDescBlank.contains("NONE5")) {
									description_type = "2";
								} else if (vecDescBlank.contains("NONE4")) {
									description_type = "3";
								} else {
									description_type = "1";
								}
								recMap.put("description_fields_vec", vecDesc);
								recMap.put("description_fields_vec_with_blank",
										vecDescBlank);
								recMap.put("description_type",
										description_type);

							} else if ("title_fields".equals(column_name)) {
								
								ArrayList<String> vecTitle = new ArrayList<String>();
								STokenizer xtoken = new STokenizer(value, "|");
								while (xtoken.hasMoreTokens()) {
									String so = xtoken.nextToken().trim();
									if (!"BLANK".equals(so))
										vecTitle.add(so);
								}

								recMap.put("title_fields_vec", vecTitle);

							} else if ("all_sortfields".equals(column_name)) {
								
								ArrayList<String> vecSort = new ArrayList<String>();
								STokenizer xtoken = new STokenizer(value, "|");
								while (xtoken.hasMoreTokens()) {
									String so = xtoken.nextToken().trim();
									if (!"BLANK".equals(so))
										vecSort.add(so);
								}
								recMap.put("all_sortfields_vec", vecSort);

							} else if ("search_fields".equals(column_name)) {

								ArrayList<String> vecSearch = new ArrayList<String>();
								STokenizer xtoken = new STokenizer(value, "|");
								while (xtoken.hasMoreTokens()) {
									String so = xtoken.nextToken().trim();
									if (!"BLANK".equals(so))
										vecSearch.add(so);
								}
								recMap.put("search_fields_vec", vecSearch);

							}
							else if ("advanced_search_fields".equals(column_name)) {
								ArrayList<String> vecSearch = new ArrayList<String>();
								STokenizer xtoken = new STokenizer(value, "|");
								while (xtoken.hasMoreTokens()) {
									String so = xtoken.nextToken().trim();
									if (!"BLANK".equals(so))
										vecSearch.add(so);
								}
								recMap.put("adv_search_fields_vec", vecSearch);

							}

						} catch (Exception ex) {

						}

					}
											
					
					// The map key is column 1 when the first column is auto_number, otherwise
					// column 0.
					int _indexModuleid =0;
					if (cursor.getColumnName(0).equalsIgnoreCase("auto_number")){  
						_indexModuleid =1;
					}
					hash.put(cursor.getString(_indexModuleid), recMap);
					cursor.moveToNext();
				}
				cursor.close();

			} else {
				query = "select * from cad_menuitems left join me_sortfields on cad_menuitems.module_id = me_sortfields.module_id";
				cursor = db.rawQuery(query, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					hash = new HashMap<String, HashMap<String, Object>>();
					while (!cursor.isAfterLast()) {

						HashMap<String, Object> recMap = new HashMap<String, Object>();

						for (int i = 0; i < cursor.getColumnCount(); i++) {
							try {
								String column_name = cursor.getColumnName(i);
								String value = "";
								if (cursor.getString(i) == null) {
									value = "";
								} else {
									value = cursor.getString(i);
								}

								recMap.put(column_name, value);

							} catch (Exception ex) {

							}

						}
						hash.put(cursor.getString(1), recMap);
						cursor.moveToNext();

					}

				}

			}

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}

		return hash;
	}

	public String[] getSortAttributes(String moduleId) {

		String[] sortattrib = new String[2];
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {

			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select sortfield, isascending from me_sortfields where module_id = ?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleId });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The last matching row wins. Both entries stay null when the module has no sort
				// row.
				while (!cursor.isAfterLast()) {
					sortattrib[0] = cursor.getString(0);
					sortattrib[1] = cursor.getString(1);
					cursor.moveToNext();
				}

			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}

		return sortattrib;

	}

	/**
	 * The order is fixed: device data is cleared first, then the clear alert is recorded, the tab
	 * bar is flagged for refresh, and finally ClearAndLoad is sent. Sending goes to the server URL
	 * plus "/CRMRecords".
	 */
	public void cleanAndSend() {
		clearDeviceData();
		ContentValues cv = new ContentValues();
		Time now = new Time();
		now.setToNow();
		// received_date is stored as epoch milliseconds in text form.
		String currentTime = Long.toString(now.toMillis(false));

		String title = MeMain.me.getString(R.string.Alert_clear);
		cv.put("uid", "");
		// The alert is stored with type 6 and module "0".
		cv.put("alert_type", Integer.valueOf(6));
		cv.put("module_id", "0");
		cv.put("title", title);
		cv.put("received_date", currentTime);
		cv.put("details", "");
		cv.put("status", Me.getMessage("success", R.string.Success));
		cv.put("message", "");

		ArrayList<ContentValues> v = new ArrayList<ContentValues>();
		v.add(cv);
		new DBUtils().insert("me_alertdata", v);
		((MobileEdgeApp) MeMain.me.getApplicationContext())
				.setRefreshTabBar(true);
		// A notification is shown only when notifications for module "0" are enabled under
		// notifall.
		if (isNotificationsNeeded("0", "notifall")) {
			CommonInstance.commonthreads.meNotification(title, "", title, null,
					null);

		}

		String xmldata = new XMLUtils().getClientResponse("ClearAndLoad", "0");

		new CrmSendData().sendData(Me.getServerURL() + "/CRMRecords", xmldata);

	}

	public String getRefFieldXml(String childid, String parentId) {
		String refFieldXml = "";
		DataBaseHelper myDbHelper = new DataBaseHelper();

		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			// For a reference field, field_type is 4 and field_length is matched against the
			// parent module id.
			String query1 = "select xml_tag from cad_formfields where module_id = ? and field_type=? and field_length=? ";
			Cursor cursor = db.rawQuery(query1, new String[] { childid,
					String.valueOf(4), parentId });

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				refFieldXml = cursor.getString(0);
			} else {
				refFieldXml = "";
			}
			cursor.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return refFieldXml;
	}

	

	public ArrayList<HashMap<String, Object>> getFormFieldForSearch(String moduleId,
			ArrayList<String> Searchfields) {
		DataBaseHelper myDbHelper = new DataBaseHelper();

		ArrayList<HashMap<String, Object>> fieldData = new  ArrayList<HashMap<String, Object>>(); 
		try {

			myDbHelper.openDataBase();

			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			for (int i = 0; i < Searchfields.size(); i++) {
				String query = "select xml_tag, field_label, field_type,field_length,field_id, attributes from cad_formfields where module_id = ? and xml_tag =?";
				String xml_tag = Searchfields.get(i);
				// A "module^tag" entry looks the tag up in another module, so "12^name" queries
				// module "12" for tag "name". The check is idx > 0, so a leading "^" is not
				// treated as a prefix and the whole string is used as the tag.
				int idx = xml_tag.indexOf("^"); 
				String moduleid;
				if (idx > 0) { 
					moduleid = xml_tag.substring(0, idx); 
					xml_tag = xml_tag.substring(idx + 1);
				} else { 
					moduleid = moduleId;
				}
				Cursor cursor = db.rawQuery(query, new String[] { moduleid, xml_tag });
				// On an empty cursor isAfterLast() is already true, so the loop adds nothing for
				// that field.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					HashMap<String, Object> details = new HashMap<String, Object>();
					details.put("xml_tag", cursor.getString(0));
					details.put("field_label", cursor.getString(1));
					details.put("field_type", cursor.getInt(2));
					details.put("field_length", cursor.getInt(3));
					details.put("field_id", cursor.getString(4));
					details.put("attributes", cursor.getString(5));
					details.put("module_id", moduleid);
					fieldData.add(details);
					cursor.moveToNext();
				}
				cursor.close();
			}
			return fieldData; 
		} catch (SQLException sqle) {
			Me.appLog("Exception: getFormFieldLabels: " + sqle.getMessage());
			throw sqle;
		} finally {
			myDbHelper.close();
		}
	}

	public String getFirstModuleId() {
		String moduleid = "";
		String[] columns = { "module_id" };
		String[] selectionArgs = { "1" };
		String LIMIT = String.valueOf(1);

		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {

			myDbHelper.openDataBase();

			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			// This selects the row whose rowid is 1, which is not always the first row still in
			// the table. The result is "" when no such row exists.
			Cursor cursor = db.query(true, "cad_menuitems", columns, "rowid = ?",
					selectionArgs, null, null, null, LIMIT);
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				moduleid = cursor.getString(0);
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return moduleid;
	}

	

};
