package com.me.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DBUtils {
	MeApp Me = new MeApp();
	NativeUtils nativeUtils = null;
	public boolean isAssociatedModulesExist(String moduleid){
		boolean flag=false;
		 DataBaseHelper dbase = new DataBaseHelper();
		 try{
			 // count() always yields exactly one row, so moveToFirst and getInt(0) need no count
			 // check.
			 String query="select count(module_id) from cad_context where module_id = ?";
			  dbase.openDataBase();
			  SQLiteDatabase db=dbase.getWritableDatabase();
			  Cursor basecursor=db.rawQuery(query,new String[]{moduleid});
			  int count=0;
			  basecursor.moveToFirst();
			  count=basecursor.getInt(0);
			  if(count!=0){
			  flag=true;}
		 }
		 catch(SQLException s){
			 throw s;
		 }
		 finally{
			 dbase.close();
		 }
		 return flag;
	}
	public String getModuleName(String moduleid) {
		String[] returnVal = {""};
		
		// Module "102" is answered from the localized Activities string without opening the
		// database.
		if (moduleid.equals("102"))
		{
			return  Me.getMessage("activities", R.string.Activities);
		}

		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select listname from cad_menuitems where module_id=?";
			Cursor basecursor = db
					.rawQuery(query, new String[] { moduleid });
			if (basecursor.getCount() > 0) {

				basecursor.moveToFirst();
				returnVal[0] = basecursor.getString(0);
			}
		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		return returnVal[0];
	}

	public String getModuleMenuName(String moduleid) {
		String[] returnVal = {""};
		
		// Same "102" shortcut as getModuleName.
		if (moduleid.equals("102"))
		{
			return  Me.getMessage("activities", R.string.Activities);
		}
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select menuname from cad_menuitems where module_id=?";
			Cursor basecursor = db
					.rawQuery(query, new String[] { moduleid });
			
			// Expects a cad_menuitems row for moduleid; reading column 0 of an empty cursor
			// throws.
			basecursor.moveToFirst();
			returnVal[0] = basecursor.getString(0);
		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		return returnVal[0];
	}
	
	

	public HashMap<String,String> getModuleNames() {
		HashMap<String,String> hash = new HashMap<String, String>();
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select module_id, listname from cad_menuitems";
			Cursor basecursor = db.rawQuery(query, null);
			basecursor.moveToFirst();
			while (basecursor.isAfterLast() == false) {
				 hash.put(basecursor.getString(0),basecursor.getString(1));
			basecursor.moveToNext();
			}
			basecursor.close();
		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		return hash;
	}

	public ArrayList<ArrayList<String>> getSortkeysAndlabels(
			HashMap<String, Object> hash) {
		ArrayList<String> sortfields = getEntitySortFields(hash);
		ArrayList<String> field_label = new ArrayList<String>();
		ArrayList<String> xml_tag = new ArrayList<String>();
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			for (int i = 0; i < sortfields.size(); i++) {
				String query = "select field_label, xml_tag from cad_formfields where xml_tag = ?";
				Cursor basecursor = db.rawQuery(query,
						new String[] { sortfields.get(i) });
				basecursor.moveToFirst();
				// A sort field with no cad_formfields row is skipped in both lists, so labels and
				// tags stay index-aligned.
				if (basecursor.getCount() > 0) {
					field_label.add(basecursor.getString(0));
					xml_tag.add(basecursor.getString(1));
				}
				basecursor.close();

			}

		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		ArrayList<ArrayList<String>> vec = new ArrayList<ArrayList<String>>();
		// The result is either empty, when no sort field matched, or exactly two lists: labels at
		// index 0 and xml tags at index 1.
		if (field_label.size() > 0) {
			vec.add(field_label);
			vec.add(xml_tag);
		}
		return vec;
	}

	public HashMap<String, String> getRecordDescriptionFieldAndType(
			ArrayList<String> fields) {
		HashMap<String, String> dataHash = new HashMap<String, String>();
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select xml_tag, field_type, field_length from cad_formfields where";
			String[] args = new String[fields.size()];
			for (int i = 0; i < fields.size(); i++) {

				// Each field adds " xml_tag = ? or". Two fields give "... where xml_tag = ? or
				// xml_tag = ? or" before the trim below. fields must not be empty.
				query = query + " xml_tag = ? or";
				args[i] = String.valueOf(fields.get(i));
			}
			// drop the trailing "or"
			query = query.substring(0, query.length() - 2);
			Cursor basecursor = db.rawQuery(query, args);

			basecursor.moveToFirst();
			while (basecursor.isAfterLast() == false) {
				String xml_tag = basecursor.getString(0);
				dataHash.put(xml_tag, basecursor.getString(1));
				// The type is stored under the tag and the length under "len_" plus the tag. For
				// example, tag "Name" fills "Name" and "len_Name".
				dataHash.put("len_"+xml_tag, basecursor.getString(2));
				basecursor.moveToNext();
			}
			basecursor.close();

		}

		catch (SQLException sqle) {
			throw sqle;
		} finally {
			 dbase.close();
		}

		return dataHash;

	}

	public HashMap<String, String> getPingResponsedata() {
		HashMap<String, String> HashMap1 = new HashMap<String, String>();
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select module_id from cad_menuitems";
			Cursor basecursor = db.rawQuery(query, null);
			basecursor.moveToFirst();
			while (basecursor.isAfterLast() == false) {

				String module_id = basecursor.getString(0);
				// Each module's records live in a table named "medata_" plus its module id.
				Cursor cur = db.rawQuery("select count(*) from medata_"
						+ module_id, null);
				cur.moveToFirst();
				String count = cur.getString(0);
				HashMap1.put(module_id, count);
				cur.close();
				basecursor.moveToNext();

			}
			basecursor.close();
		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		return HashMap1;
	}

	public List<Map<String, ?>> getAllRecordCount() {
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select module_id, listname from cad_menuitems";
			Cursor basecursor = db.rawQuery(query, null);
			basecursor.moveToFirst();
			while (basecursor.isAfterLast() == false) {

				

				String module_id = basecursor.getString(0);
				String module_name = basecursor.getString(1);
				Cursor cur=null;
				try{
				cur = db.rawQuery("select count(*) from medata_"
						+ module_id, null);}
				catch(Exception e){
					
				}
				// skip modules whose data table cannot be queried
				if(cur==null){
					// The module cursor must still advance before continue, or the loop would
					// repeat the same module forever.
					basecursor.moveToNext();
					continue;
				}
				cur.moveToFirst();
				String count = cur.getString(0);
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("module", module_name);
				info.put("count", count);
				cur.close();
				details.add(info);
				basecursor.moveToNext();

			}
			basecursor.close();
		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		return details;
	}

	// clear all device data
	public void clearDeviceData() {

		((MobileEdgeApp)MeMain.me.getApplicationContext()).clearMeModuleRecordStore();
		
		
		// Update updateList preferences file so that datas downloads happen for
		// all modules seperately.
		
		
		

		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select module_id from cad_menuitems";
			Cursor basecursor = db.rawQuery(query, null);
			basecursor.moveToFirst();
			while (basecursor.isAfterLast() == false) {
				String module_id = basecursor.getString(0);
				// Every module's record table is emptied, and its updatelist flag is set to true.
				db.execSQL("delete from medata_" + module_id);
				// reset the updatelist store
				SharedPreferences updatelistPrefs = MeMain.me
						.getSharedPreferences("updatelist", 0);
				android.content.SharedPreferences.Editor updatelistEditor = updatelistPrefs
						.edit();
				updatelistEditor.putBoolean(module_id, true);
				updatelistEditor.commit();
				basecursor.moveToNext();
			}

			db.execSQL("delete from me_lookup");
			db.execSQL("delete from me_lookupresponse");
			db.execSQL("delete from me_alertdata");
			db.execSQL("delete from me_datarelation");
			db.execSQL("delete from me_edited");

			db.execSQL("delete from me_temp");
			db.execSQL("delete from me_requestqueue");
			basecursor.close();
			
			// NativeUtils is created on first use and reused by later calls on this instance.
			if(nativeUtils == null)
				nativeUtils = new NativeUtils();
			nativeUtils.removeAllContactsFromNative();
			nativeUtils.removeAllCalendarEventsFromNative();
			// The address-book uid table is emptied only after the native contact and calendar
			// removal calls have returned.
			db.execSQL("delete from me_addressbookuid");
			Me.clearAttachmentsAndLog();
		}

		catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}

	}

	// clearing lookup request store
	public void clearLookupRequestStore(String uid) {

		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			// delete the records based on uid
			db.delete("me_lookupresponse", "uid=?",
					new String[] { uid });
			// Lookup responses for the uid are deleted first, then the lookup request itself.
			db.delete("me_lookup", "uid=?", new String[]{uid});

		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}

	}

	public String getLoginUsername() {
		String username = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			// If several rows are remembered, the first returned row supplies the username.
			String query = "select userid from me_login where isremember = 1";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {
				basecursor.moveToFirst();
				username = basecursor.getString(0);

				ContentValues values = new ContentValues();
				values.put("isvalid", "0");
				// With a null where clause, this marks every me_login row isvalid 0, not only the
				// remembered one. It runs on each call that finds a remembered user.
				db.update("me_login", values, null, null);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return username;

	}

	public Drawable getImageFromDB(String moduleid,String field) {
		Drawable image = null;
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			// field is concatenated into the SQL as a column name, so it must be a blob column of
			// cad_menuitems.
			String query = "select "+field+" from cad_menuitems where module_id = ?";
			Cursor basecursor = db.rawQuery(query, new String[] { String.valueOf(moduleid) });
			if (basecursor.getCount() > 0) {
				byte[] bb;

				basecursor.moveToFirst();
				if (basecursor.getBlob(0) != null) {
					bb = basecursor.getBlob(0);
					try {
						Bitmap bitMap = Bitmap.createScaledBitmap(
								BitmapFactory.decodeByteArray(bb, 0, bb.length),
								48, 48, true);
						image = new BitmapDrawable(bitMap);
					} catch (Exception e) {
						e.printStackTrace();
						image = null;
					}
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return image;
	}
	
	
	public Drawable getAppLogoFromDB() {
		Drawable image = null;
		
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select AppLogo from cad_options";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {
				
				byte[] bb ;
			
				basecursor.moveToFirst();
				if (basecursor.getBlob(0) != null) {
					try {
						bb = basecursor.getBlob(0);
						// The logo is scaled to 66x66. Undecodable bytes end in the catch, and
						// null is returned.
						Bitmap bitMap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bb, 0, bb.length), 66, 66, true);
						image = new BitmapDrawable(bitMap);
					} catch (Exception e) {
						image = null;
						e.printStackTrace();
					}
				}
			}
		} 
		
		catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return image;
	}
	
	
	public String getFirstGroupid(String moduleid) {
		String groupid = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			// An aggregate without GROUP BY always yields one row. For a module with no groups,
			// min() is NULL, so getString returns null rather than "".
			String query = "select min(group_id) as minid from cad_fieldgroups where module_id = ?";
			Cursor basecursor = db.rawQuery(query, new String[] { String.valueOf(moduleid) });
			if (basecursor.getCount() > 0) {
				basecursor.moveToFirst();
				groupid = basecursor.getString(0);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return groupid;

	}

	public String getEntityHeading(String moduleid, String uid) {
		String entityHeading = "";
		DataBaseHelper dbase = new DataBaseHelper();
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription();
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		String query = null;
		ArrayList<HashMap<String, String>> heading = null;
		String titleFields = moduleDetails.get("title_fields").toString();
		String headingTag="";
		if(titleFields.length()>0){
			HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
			// The tag-keyed form field store is built on first use and kept on the application
			// object for later calls.
			if(formFieldStore == null){
				((MobileEdgeApp)MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(dataForFormFieldsStore(true));
				formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
			}
			heading = new ArrayList<HashMap<String,String>>();
			try{
				// split takes a regex, so "|" is quoted to split on the literal bar. For example,
				// "Name | City" gives "Name" and "City" after trimming.
				String[] titles = titleFields.split(Pattern.quote("|"));
				for (int i =0; i< titles.length; i++){
					String ttle = titles[i].trim();
					// Form field entries are keyed as module id, "-", and field tag. For example,
					// module "7" with title "Name" looks up "7-Name". The catch ends the loop at
					// the first title without an entry, and titles added before it are kept.
					Hashtable<String,String> formV = formFieldStore.get(moduleid +"-"+ ttle);
					heading.add(new HashMap(formV));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
		
		query = "select xml_tag, field_type from cad_formfields a join cad_menuitems b on a.xml_tag = b. headingfield1 or "
				+ " a.xml_tag = b. headingfield2 or " + " a.xml_tag = b. headingfield3"
				+ " where b.module_id = ? and a.module_id = ?";
		// Without title_fields, the heading columns come from up to three headingfield columns of
		// the module's cad_menuitems row.
		heading = getValues(query, new String[] { moduleid, moduleid });
		}
		
		for (int i = 0; i < heading.size(); i++) {
			headingTag = headingTag + heading.get(i).get("xml_tag") + ",";
		}
		if (heading.size() > 0) {
			// Drops the trailing comma: "a,b," becomes "a,b".
			headingTag = headingTag.substring(0, headingTag.length() - 1);
			try {
				dbase.openDataBase();
				SQLiteDatabase db = dbase.getWritableDatabase();
				// The select list is built from heading in list order, so cursor column k belongs
				// to heading.get(k); both must keep the same order.
				query = "select "+headingTag+" from medata_"+moduleid+" where uid = ?";
				Cursor basecursor = db.rawQuery(query, new String[] { uid });
				if (basecursor.getCount() > 0) {
					basecursor.moveToFirst();
					for (int k = 0; k < basecursor.getColumnCount(); k++) {
						String value = basecursor.getString(k);
						// Relies on that column order: the k-th selected column is described by
						// the k-th heading entry.
						HashMap<String,String> fieldDesc = heading.get(k);
						// field_type must hold an integer string, or parseInt throws
						// NumberFormatException.
						int field_type = Integer.parseInt(fieldDesc.get("field_type"));
						if (  value != null && value.trim().length()>0){
						
							// Types 10, 8 and 3 hold epoch milliseconds, rendered in the device
							// time zone as date-time, time or date. "hh" is the 12-hour clock with
							// no am/pm marker.
							if (field_type == 10) {
	
								DateFormat formatter;
								formatter = new SimpleDateFormat("dd MMM yyyy hh:mm");
	
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
	
								value = formatter.format(calendar.getTime());
	
							} else if (field_type == 8) {
	
								DateFormat formatter;
								formatter = new SimpleDateFormat("hh:mm:ss");
	
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
	
								value = formatter.format(calendar.getTime());
	
							} else if (field_type == 3) {
	
								DateFormat formatter;
								formatter = new SimpleDateFormat("dd MMM yyyy");
	
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
	
								value = formatter.format(calendar.getTime());
	
							}
							
							else if (field_type == 4) {
								// lookup field: field_length holds the referenced module id
								if(fieldDesc.containsKey("field_length")){
									String field_length = heading.get(k).get("field_length");
									
									// For a lookup value, the heading of the referenced record is
									// computed recursively, with field_length as the module id and
									// the stored value as its uid. If that record yields nothing,
									// its uid comes back unchanged.
									value = getEntityHeading(field_length, value);
								}
							}
						}
						if(value==null)
							value = "";
						entityHeading = entityHeading + value + " ";
					}
				}
				basecursor.close();

			} catch (SQLException e) {
				throw e;
			} finally {
				 dbase.close();
			}
		}
		// With no title fields, no matching record or only empty values, the uid itself is used as
		// the heading.
		if(entityHeading.length()==0)
			entityHeading = uid;
		
		return entityHeading;
	}

	public HashMap<String, String> getCadOptions() {
		HashMap<String, String> cadoptions = null;
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select * from cad_options";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {
				cadoptions = new HashMap<String, String>();
				// Only the first cad_options row is read. Every column is kept by name, with NULL
				// stored as "". The map stays null when the table is empty.
				basecursor.moveToFirst();
				for (int i = 0; i < basecursor.getColumnCount(); i++) {
					String data ="";
					try {
						if(basecursor.getString(i)==null)
				    		data = "";
						else
							data = basecursor.getString(i);
						cadoptions.put(basecursor.getColumnName(i), data);
					}catch(Exception e)
					{
						// columns that cannot be read as text are skipped
					}
					
				}
				
			}
			basecursor.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return cadoptions;
	}

	public String getCopyContactsToAddressBook() {
		String status = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select copy_contacts from cad_options";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {

				basecursor.moveToFirst();
				String copycont = basecursor.getString(0);
				// A NULL column leaves the result as "".
				if (copycont != null)
					status = copycont;
				basecursor.close();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return status;
	}


	public String getCopyLeadsToAddressBook() {
		String status = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select copy_leads from cad_options";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {

				basecursor.moveToFirst();
				String copycont = basecursor.getString(0);
				if (copycont != null)
					status = copycont;
				basecursor.close();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return status;
	}
	
	
	
	
	
	private String getCopyToCalendar() {
		String status = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select copy_calendar from cad_options";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {

				basecursor.moveToFirst();
				String copycont = basecursor.getString(0);
				if (copycont != null)
					status = copycont;
				basecursor.close();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return status;
	}
	
	
	
	public boolean isDownloadSingleReference(){
		boolean isDownloadSingle=false;
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select IsDownloadSingleReference from cad_options";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {

				basecursor.moveToFirst();
				String downloadsingle = basecursor.getString(0);
				// Only "Y" after trimming counts. " Y " is true, "y" and "N" are false, and NULL
				// is false.
				if (downloadsingle != null && "Y".equals(downloadsingle.trim()))
					isDownloadSingle = true;
				basecursor.close();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return isDownloadSingle;
	}
	
}
