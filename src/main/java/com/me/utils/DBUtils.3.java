package com.me.utils;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DBUtils {
	MeApp Me = new MeApp();
	
	public ArrayList<Map<String, ?>> getContextList(String parentUID, String contextId, ArrayList<String> displayFields)
	    {
		ArrayList<Map<String, ?>> returnvalues = new ArrayList<Map<String, ?>>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String orderBy = "";
		String qry = "select * from me_sortfields where module_id = ?";
		ArrayList<HashMap<String, String>> sortv = getValues(qry, new String[]{contextId});
		if(sortv.size()>0)
		{
			String sortBy = sortv.get(0).get("sortfield");
			String order = sortv.get(0).get("isascending");
			if("1".equals(order))
				order = "ASC";
			else
				order = "DESC";
			if(sortBy.length()>0)
				orderBy = " order by " + sortBy + " COLLATE NOCASE " + order;
		}
		Drawable moduleListIcon = Me.getModuleListIcon(contextId);
		ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(contextId,1);
		HashMap<String,String> fieldTypes = new HashMap<String, String>();
		fieldTypes = getTypesOfFields(contextId);
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select b.* from me_datarelation a left outer join medata_" + contextId + " b on a.childid=b.uid where a.parentid=? and a.childtype=? " + orderBy;
			android.database.Cursor cursor = db.rawQuery(query , new String[] {parentUID, contextId});
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				String value = "";
				Drawable iconDrawable = null;
				HashMap<String, Object> dataHash = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					if (cursor.getString(i) == null)
						value = "";
					else
						value = cursor.getString(i);
					String columnname = cursor.getColumnName(i);
					String fType  = fieldTypes.get(columnname);
					if (fType!=null && value.length()>0) {
						// field types: 10 date-time, 8 time, 3 date, 4 reference
						int field_type = Integer.parseInt(fType);
						if (field_type == 10) {
							SimpleDateFormat formatter = new SimpleDateFormat(
									"dd MMM yyyy hh:mm");
							long millis = Long.parseLong(value);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(millis);
							value = formatter.format(calendar.getTime());

						} else if (field_type == 8) {
							SimpleDateFormat formatter = new SimpleDateFormat(
									"hh:mm:ss");
							long millis = Long.parseLong(value);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(millis);
							value = formatter.format(calendar.getTime());
						} else if (field_type == 3) {
							SimpleDateFormat formatter = new SimpleDateFormat(
									"dd MMM yyyy");
							long millis = Long.parseLong(value);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(millis);
							value = formatter.format(calendar.getTime());
						} 
						else if (field_type == 4) {

							// the field length holds the referenced module id
							String field_length = fieldTypes.get("len_"+columnname);
							value = getReferenceFieldValue(field_length, value);
						} 
					}
					dataHash.put(cursor.getColumnName(i), value);
					if(conditionalListIcons!=null && iconDrawable==null)
					{
						try
						{
							String strToCompare = value;
							int typeee = Integer.parseInt(fType);
							// keyword fields are compared by their alias name
							if(typeee == 5)
							{
								String keywordidd = fieldTypes.get("len_"+columnname);
								strToCompare = getAliasNameFromKeywordId(keywordidd,value);
							}
							for(int jj =0;jj<conditionalListIcons.size();jj++)
							{
								ArrayList<Object> vConditions = conditionalListIcons.get(jj);
								String conditionn = (String)vConditions.get(0);
								byte[] condiconbytes = (byte[])vConditions.get(1);
								if(conditionn.startsWith(columnname))
								{
									if(parseModuleIconRules(conditionn,strToCompare))
									{
										Bitmap bitMap =  BitmapFactory.decodeByteArray(condiconbytes, 0, condiconbytes.length);
										bitMap = Bitmap.createScaledBitmap(bitMap, 48, 48, true);
										iconDrawable =new BitmapDrawable(bitMap);
										break;
									}
								}
							}
						}catch(Exception ee){}
					}
				}
				dataHash.put("NONE", "");
				if(iconDrawable!=null) dataHash.put("icon", iconDrawable);
				else dataHash.put("icon",moduleListIcon);
				returnvalues.add(dataHash);
				cursor.moveToNext();
			}
			cursor.close();
		} 
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	
		return returnvalues;
	}
	
	public HashMap<String,String> getTypesOfFields(String moduleid)
	{
		HashMap<String,String> hash = new HashMap<String, String>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select xml_tag, field_type, field_length from cad_formfields where module_id = ?";
			android.database.Cursor cursor = db.rawQuery(query,new String[]{moduleid});
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					hash.put(cursor.getString(0), cursor.getString(1));
					hash.put("len_"+cursor.getString(0), cursor.getString(2));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return hash;
	}
	
	public ArrayList<Map<String, ?>> getContextListForActivities(String parentType, String parentId)
	{
		ArrayList<HashMap<String, String>> contextArrayList = new ArrayList<HashMap<String, String>>();
		ArrayList<Map<String, ?>> contextList = new ArrayList<Map<String, ?>>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select childtype, childid from me_datarelation where parenttype = ?"
				+ " and parentid = ?" +
				" and childtype in (select module_id from cad_menuitems where grouped = 1)";
			android.database.Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(parentType), String.valueOf(parentId)});
			cursor.moveToFirst();
	
			while (cursor.isAfterLast() == false) {
				HashMap<String, String> dataHash = new HashMap<String, String>();
				dataHash.put("childtype", cursor.getString(0));
				dataHash.put("childid", cursor.getString(1));
				contextArrayList.add(dataHash);
				cursor.moveToNext();
			}
			
			cursor.close();
			if(contextArrayList.size() > 0) {
			     for(int i=0; i < contextArrayList.size(); i++) 
			     {
					String childType = contextArrayList.get(i).get("childtype");
					String childid = contextArrayList.get(i).get("childid");
					HashMap<String, Object> dataHash = getActivityContextList(parentType, childType, childid);
					dataHash.size();
					contextList.add(dataHash);
				 }
			}
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		
		return contextList;
	}
	
	public HashMap<String, Object> getActivityContextList(String parentID, String contextId,String  parentUID)
	{
		ArrayList<String> sortfields = getEntitySortFieldsForActivities(contextId);
		ArrayList<String> headingfields = getHeadingFields(contextId);
	    HashMap<String, Object> dataHash = new HashMap<String, Object>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select * from medata_" + contextId + " where uid = ? order by createddate desc";
			android.database.Cursor cursor = db.rawQuery(query, new String[] {parentUID});

			if(cursor.getCount()>0)
			{
				HashMap<String,String> fieldTypes = getTypesOfFields(contextId);
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					for(int i=0;i<sortfields.size();i++)
					{
						String value="";
						String sort_field = sortfields.get(i);
						if(!sort_field.startsWith("NONE")) {
							value = cursor.getString(cursor.getColumnIndex(sort_field));
							if (value == null)
								value = "";
						}
						else
							value = "";
						
						String fType = fieldTypes.get(sort_field);
					
						if (fType!=null && value.length()>0) {
							// field types: 10 date-time, 8 time, 3 date, 4 reference, 12 "uid|module" reference
							int field_type = Integer.parseInt(fType);
							if (field_type == 10) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"dd MMM yyyy hh:mm");
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
								value = formatter.format(calendar.getTime());
							} else if (field_type == 8) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"hh:mm:ss");
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
								value = formatter.format(calendar.getTime());
							} else if (field_type == 3) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"dd MMM yyyy");
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
								value = formatter.format(calendar.getTime());
							} 
							else if (field_type == 4) {
								value = getEntityHeading(parentID, value);
							} 
							else if (field_type == 12)
							{
									String []id = value.split(Pattern.quote("|"));
									if(id.length>1){
										value = getEntityHeading(id[1], id[0]);
									}
							}
							
						}
						dataHash.put("sortfield"+(i+1), value);
					}
					for(int i=0;i<headingfields.size();i++)
					{
						String value="";
						String heading = headingfields.get(i);
						value = cursor.getString(cursor.getColumnIndex(heading));
						if(value==null || value.length()==0) continue;
						String fType  = fieldTypes.get(heading);
						if (fType!=null && value.length()>0) {
							int field_type = Integer.parseInt(fType);
							if (field_type == 10) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"dd MMM yyyy hh:mm");
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
								value = formatter.format(calendar.getTime());

							} else if (field_type == 8) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"hh:mm:ss");
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
								value = formatter.format(calendar.getTime());
							} else if (field_type == 3) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"dd MMM yyyy");
								long millis = Long.parseLong(value);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(millis);
								value = formatter.format(calendar.getTime());
							} 
							else if (field_type == 4) {
								value = getEntityHeading(parentID, value);
							} 
							else if (field_type == 12)
							{						
									String []id = value.split(Pattern.quote("|"));
									if(id.length>1){
										value = getEntityHeading(id[1], id[0]);
									}
							}
						}
						dataHash.put(heading, value);
					}
					dataHash.put("icon",Me.getModuleListIcon(contextId));
					dataHash.put("uid",cursor.getString(cursor.getColumnIndex("uid")));
					dataHash.put("auto_number",cursor.getString(cursor.getColumnIndex("auto_number")));
					dataHash.put("moduleId",contextId);
					
					cursor.moveToNext();
				}
			}
			cursor.close();

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
			
		return dataHash;
	}
	public HashMap<String, List<Map<String, Object>>> getAlertList() 
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		List<Map<String, Object>> details = new LinkedList<Map<String, Object>>();
		HashMap<String,List<Map<String, Object>>> hash;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select * from me_alertdata order by received_date desc limit 30";
			android.database.Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			hash = new HashMap<String,List<Map<String, Object>>>();
			Set<String> dateSets = new HashSet<String>();
			String dateString = "";
			while (cursor.isAfterLast() == false) {
				Map<String, Object> info = new HashMap<String, Object>();
				String uid = cursor.getString(1);
				String alert_type = cursor.getString(2);
				String module_id = cursor.getString(3);
				String title = cursor.getString(4);
				String received_date = cursor.getString(5);
				String detailss = cursor.getString(6);
				String status = cursor.getString(7);
				String message = cursor.getString(8);
				String edited_fields = cursor.getString(9);
				if(status==null) status = "";
				if(message==null) message = "";
				if(edited_fields==null) edited_fields = "";
				String process = title;
				int alrttype = Integer.parseInt(alert_type);
				// for alert types 8, 9 and 7 the status is shown in the title
				if((alrttype==8 || alrttype==9 
					|| alrttype == 7) && status.length()>0)
				{
					process = title + " - " + Me.getMessage("alert.send", R.string.alert_sent);
					title = status  + ", " + title;
				}
				SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
				long millis = Long.parseLong(received_date);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(millis);
				String dateofAlert = formatter.format(calendar.getTime());
				
				formatter = new SimpleDateFormat("hh:mm aaa");
				String timeofAlert = formatter.format(calendar.getTime());
				
				info.put("uid", uid);
				info.put("alert_type", alert_type);
				info.put("module_id", module_id);
				info.put("title", title);
				info.put("process",process);
				info.put("received_date", dateofAlert);
				info.put("received_time", timeofAlert);
				info.put("received", received_date);
				info.put("details", detailss);
				info.put("status", status);
				info.put("message", message);
				info.put("edited_fields",edited_fields);
				info.put("icon", Me.getModuleListIconForAlerts(module_id));
				
				// group the alerts by the day they were received
				if(cursor.getCount() == 1)
				{
					details.add(info);
					hash.put(dateofAlert,details);
				}
				else if(dateSets.size() == 0)
				{
					dateSets.add(dateofAlert);
					details.add(info);
					dateString=dateofAlert;
				}
				else if(cursor.isLast())
				{
					details.add(info);
					hash.put(dateString,details);
				}
				else if(dateSets.contains(dateofAlert))
				{
					details.add(info);
				}else
				{
					hash.put(dateString,details);
					dateSets.add(dateofAlert);
					details = new LinkedList<Map<String, Object>>(); 
					details.add(info);
					dateString=dateofAlert;
				}
				cursor.moveToNext();
			}
			cursor.close();
			return hash;
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}		
	}
	
	public String getReferenceFieldValue(String moduleid,String uid)
	{
		HashMap<String,Object> headingFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getHeadingFieldStore();     
		if(headingFieldStore==null)
		{
			((MobileEdgeApp)MeMain.me.getApplicationContext()).setHeadingFieldStore(dataForHeadingFieldsStore());
			headingFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getHeadingFieldStore();
		}     
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String fieldvalue = "";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			ArrayList<String> headings = (ArrayList<String>) headingFieldStore.get(moduleid);
			if(headings==null)
				return null;
			String []headingsArray = new String[headings.size()];
			headings.toArray(headingsArray);
			android.database.Cursor cursor = db.query("medata_" + moduleid, headingsArray, "uid=?", new String[]{uid}, null, null, null);
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
						String val = cursor.getString(i);
						if(val!=null && val.length()>0)
							fieldvalue = fieldvalue + val + " ";
				}
			}
			else fieldvalue = uid; 
			cursor.close();
			

		}
		catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		((MobileEdgeApp)MeMain.me.getApplicationContext()).addToParentHeading(uid, fieldvalue);		
		return fieldvalue;
	}
	public HashMap<String, ?> getModuleDetails(String moduleId, String filter) 
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		HashMap<String, String> details = new HashMap<String, String>();
		String value = "";
		String query = "select * from medata_" + moduleId;
		if (filter != null && filter.length() > 0)
			query += " where " + filter;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			android.database.Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					try {
						if (cursor.getString(i) == null)
							value = "";
						else
							value = cursor.getString(i);
					} 					catch (Exception e) {
						value = "";
					}
					details.put(cursor.getColumnName(i), value);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} 
catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}

		return details;
	}
	
	public HashMap<String, ?> getModuleDetails(String moduleId, String uid, boolean isWithAutoNumber) 
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		HashMap<String, String> details = new HashMap<String, String>();
		String value = "";
		if (uid == null)
			uid = "";
		
		String query = "";
		String[] args;
		if (isWithAutoNumber) {
			query = "select * from medata_" + moduleId + " where auto_number = ?";
			args = new String[] {uid};
		}
		else {
			query = "select * from medata_" + moduleId + " where uid = ? or devicerowid = ?";
			args = new String[] {uid, uid};
		}
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			android.database.Cursor cursor = db.rawQuery(query, args);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					try {
						if (cursor.getString(i) == null)
							value = "";
						else
							value = cursor.getString(i);
					} 
					catch (Exception e) {
						value = "";
					}
					details.put(cursor.getColumnName(i), value);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} 
		catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}

		return details;
	}

}
