package com.me.utils;

import android.content.ContentValues;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DBUtils {

	MeApp Me = new MeApp();

	public int getCountOfChilds(String contextid, String parentUID,
			String RefFieldXml) {
		int count = 0;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select count(*) from medata_"+contextid+" where "+RefFieldXml+"=?";
			Cursor cursor = db.rawQuery(query, new String[] { parentUID });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return count;
	}

	public String getModuleType(String moduleId) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		String moduleType;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select module_type from cad_menuitems where module_id=?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleId });
			cursor.moveToFirst();
			moduleType = cursor.getString(0);
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return moduleType;
	}

	public HashMap<String, ?> getTableDetails(String Tablename, String filter) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		HashMap<String, String> details = new HashMap<String, String>();
		String query = "select * from " + Tablename;
		if (filter != null && filter.length() > 0) {
			query += " where " + filter;
		}
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					String value = "";
					try{
					if (c.getString(i) == null)
						value = "";
					else
						value = c.getString(i);
					}catch(Exception x){
						value="";
					}
					details.put(c.getColumnName(i), value);
				}
				c.moveToNext();
			}

			c.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return details;
	}

	public ContentValues getTableDataForScript(String Tablename, String filter) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		ContentValues retCV = new ContentValues();
		String query = "select * from " + Tablename;
		// numeric table names refer to module data tables
		if (isNumeric(Tablename)) {
			query = "select * from " + "medata_" + Tablename;
		} else {
			query = "select * from " + Tablename;
		}
		if (filter != null && filter.length() > 0) {
			query += " where " + filter;
		}
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					String value = "";
					try{
						if (c.getString(i) == null)
							value = "";
						else
							value = c.getString(i);
						}catch(Exception x){
							value="";
						}
					retCV.put(c.getColumnName(i), value);
				}
				c.moveToNext();
			}

			c.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return retCV;
	}

	public int getRecordCount(String tablename, String countstr, String filter) {
		int count;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select " + countstr + " from " + tablename
					+ " where " + filter;
			Cursor cursor = db.rawQuery(query, new String[] {});
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return count;
	}

	public HashMap<String, String> getParentRecords(String moduleid, String uid)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		HashMap<String, String> details = null;
		String query = "select parenttype, parentid from me_datarelation where childtype = ? and childid = ?";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] {moduleid, uid });
			if (cursor.getCount() > 0) {
				details = new HashMap<String, String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					details.put(cursor.getString(0), cursor.getString(1));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return details;	
	}
	
	public String[] getCallStatuses(String xmltag){
		DataBaseHelper myDbHelper = new DataBaseHelper();
		ArrayList<String> statuslist = new ArrayList<String>();
		statuslist.add(Me.getMessage("all",R.string.all));
		String query = "SELECT alias_name FROM cad_keyword "+
		"where keyword_id in (select field_length from cad_formfields where xml_tag like ?)";
		
	    String[] stringArrray=null;
		try { 

			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[]{xmltag});
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for(;!cursor.isAfterLast();cursor.moveToNext()){
					statuslist.add(cursor.getString(0));
				 }
			  }
			cursor.close();
			stringArrray = new String[statuslist.size()];
			statuslist.toArray(stringArrray);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return stringArrray;
		}
	
   public List<Map<String, ?>> getCallSchedulerList(String moduleId,String startdate,String enddate,String status)
   {
	    HashMap<String, Object> moduleDetails = ((HashMap<String, Object>)(((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription().get(moduleId)));
		DataBaseHelper myDbHelper = new DataBaseHelper();
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		List<Map<String, ?>> lookupDetails = getLookupDetails(moduleId);
		if(lookupDetails.size()>0)
			details.addAll(lookupDetails);
		
		String orderBy = null;
		String sortBy = (String) moduleDetails.get("sortfield");
		String order = (String) moduleDetails.get("isascending");
		if("1".equals(order))
			order ="ASC";
		else
			order = "DESC";
		
		if(sortBy.trim().length() >0)
			orderBy = sortBy + " COLLATE NOCASE " + order;
		
		ArrayList<String> cols = getEntitySortFieldsAndHeaderFields(moduleDetails);
		HashMap<String, String> field_types = getTypesOfFields(moduleId);
		cols.add(0, "auto_number");
		cols.add(1, "uid");
		cols.add(2, "istemporary");
		Drawable moduleListIcon = Me.getModuleListIcon(moduleId);
		ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(moduleId, 1);
		if(conditionalListIcons!=null){
			Set<String> keys = getXmlTagsFromConditionalIcons(conditionalListIcons);
			cols.addAll(keys);
		}
		String[] columns = cols.toArray(new String[(cols.size())]);
	
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
		    int mid = Integer.parseInt(moduleId);
		    Cursor cursor = null;
		    switch(mid)
		    {
		    case 6:
		    	{
		    		String condition = "CALSTARTDATE BETWEEN ? AND ?";
		    		String[] args = new String[] { String.valueOf(startdate), String.valueOf(enddate) };
		    		if(status!=null && status.length()>0) {
		    			condition += " and CALSTATUS  like ?";
		    			args = new String[] { String.valueOf(startdate), String.valueOf(enddate), status };
		    		}
		    		try{
		    		   cursor = db.query("medata_"+moduleId, columns, condition, args, null, null, orderBy, null);
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    	break;
		    case 8:
		    	{
		    		String condition = "TASKDUEDATE BETWEEN ? AND ?";
		    		String[] args = new String[] { String.valueOf(startdate), String.valueOf(enddate) };
		    		if(status!=null && status.length()>0) {
		    			condition += " and TASKPRIORITY  like ?";
		    			args = new String[] { String.valueOf(startdate), String.valueOf(enddate), status };
		    		}
		    		try{
		    		cursor =  db.query("medata_"+moduleId, columns, condition, args, null, null, "TASKDUEDATE ASC", null);
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    	break;
		    
		    }
			if(cursor==null) 
			{
				Me.appLog("Returning Due to Error");
				return details;
				
			}
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) 
			{
				Map<String, Object> info = new HashMap<String, Object>();
				Drawable iconDrawable = null;
				for(int i=0;i<columns.length;i++)
				{
				    String colval = cursor.getString(i);
				    if(field_types.get(columns[i]) != null && colval != null)
				    {
				    	int field_type = Integer.parseInt(field_types.get(columns[i]));
				    	if(field_type == 10)
				    	{
				    		java.text.DateFormat formatter = new java.text.SimpleDateFormat("dd MMM yyyy hh:mm");
				            long millis = Long.parseLong(colval);
				            Calendar calendar = Calendar.getInstance();
				            calendar.setTimeInMillis(millis);
				            java.util.Date date = calendar.getTime();
				            colval = formatter.format(date);
				            
				    	}else if(field_type == 8)
				    	{
				    		java.text.DateFormat formatter = new java.text.SimpleDateFormat("hh:mm:ss");
				            long millis = Long.parseLong(colval);
				            Calendar calendar = Calendar.getInstance();
				            calendar.setTimeInMillis(millis);
				            java.util.Date date = calendar.getTime();
				            colval = formatter.format(date);
				            
				    	}else if(field_type == 3)
				    	{
				    		java.text.DateFormat formatter = new java.text.SimpleDateFormat("dd MMM yyyy");
				    		try{
					            long millis = Long.parseLong(colval);
					            Calendar calendar = Calendar.getInstance();
					            calendar.setTimeInMillis(millis);
					            java.util.Date date = calendar.getTime();
					            colval = formatter.format(date);
				    		}catch(Exception e)
				    		{
				    			e.printStackTrace();
				    			colval = "";
				    		}
				    			
				    	}else if(field_type == 4)
				    	{
				    		String field_length = field_types.get("len_"+columns[i]);
				    		HashMap<String, String> parentHeading = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getParentHeading();
				    		if(parentHeading != null)
				    		{
				    			if(parentHeading.containsKey(colval))
				    			{
				    				colval = parentHeading.get(colval);
				    			}else{
				    				colval =  getReferenceFieldValue(field_length, colval);
				    			}
				    		}else{
				    			colval =  getReferenceFieldValue(field_length, colval);
				    		}
				    		
				    	}else if(field_type == 12)
				    	{
				    		String[] id = colval.split(Pattern.quote("|"));
				    		if(id.length > 1)
				    			colval = getEntityHeading(id[1], id[0]);
				    	}
				    }
				    if(colval == null)
				    	colval = "";
				    info.put(columns[i], colval);
				    if(conditionalListIcons!=null && iconDrawable == null){
						try{
							String strToCompare = colval;
							int typeee = Integer.parseInt(field_types.get(columns[i]));
							if(typeee==5){
								String keywordidd = field_types.get("len_"+columns[i]);
								strToCompare = getAliasNameFromKeywordId(keywordidd, colval);
							}
							for(int jj=0;jj<conditionalListIcons.size();jj++){
				    			ArrayList<Object> vConditions = conditionalListIcons.get(jj);
				    			String conditionn = (String)vConditions.get(0);
				    			byte[] condiconbytes = (byte[])vConditions.get(1);
				    			if(conditionn.startsWith(columns[i])){
				    				if(parseModuleIconRules(conditionn,strToCompare)){
				    					Bitmap bitMap = BitmapFactory.decodeByteArray(condiconbytes, 0, condiconbytes.length);
				                        bitMap = Bitmap.createScaledBitmap(bitMap, 48, 48, true);
				                        iconDrawable = new BitmapDrawable(bitMap);
				    					break;
				    				}
				    			}
				    		}
						}catch(Exception e){}
					}
				}
				info.put("listType", "modulelist");
				info.put("NONE","");
				if(iconDrawable!=null)
					info.put("icon", iconDrawable);
				else
					info.put("icon", moduleListIcon);
				details.add(info);
				cursor.moveToNext();
				
			}
			
			cursor.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return details;
	
   }
	
	public String getHTMLDetailView(String moduleid)
	{
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null)
		{
		    persistantStore = getModuleDescriptionsForPersistantStore();
		    ((MobileEdgeApp)MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		 
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		String html = moduleDetails!=null ? (String) moduleDetails.get("html_viewedit") : "";
		return html;
	}

	public String getContextHTML(String moduleid, String contextid)
	{
		String html = null;
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String query = "select context_html from cad_context where module_id = ? and context_id = ?";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] {moduleid, contextid });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				html = cursor.getString(0);
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			myDbHelper.close();
		}
		return html;	
	}
	public HashMap<String, String> getRecordDetailsForHtml(String moduleid, String uid)
	{
		HashMap<String, String> recordss = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select * from medata_" + moduleid + " where uid = ?";
			Cursor cursor = db.rawQuery(query, new String[] { uid });
			if (cursor.getCount() > 0) {
				recordss = new HashMap<String, String>();
			    cursor.moveToFirst();
			    for (int i = 0; i < cursor.getColumnCount(); i++) 
			    {
			    	try{
			    		String s = cursor.getString(i)==null ? "" :cursor.getString(i);
				    	recordss.put(cursor.getColumnName(i), s);
			    	}catch(Exception e){e.printStackTrace();}
			    }
			}
			    cursor.close();
			    } catch (SQLException ex) {
			    	throw ex;
			    } finally {
			    dbHelper.close();
			}
			return recordss;
		}
	public void loadtest()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for(int i=1;i<1001;i++){
			String query = "insert into medata_1(uid,istemporary,ACCTNAME,ACCTKW11,ACCTMAINPHONE) values ('AGFA-6YUWM "+i+"', '0', 'Account "+i+"','Cliente potential','9847 "+i+"')";
			db.execSQL(query);
			}
			
			
			    } catch (SQLException ex) {
			    	throw ex;
			    } finally {
			    dbHelper.close();
			}
	}
	
	public ArrayList<String> getMantadatoryFields(String moduleid)
	{
		ArrayList<String> fields = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select xml_tag, other from cad_formfields where module_id = ?";
			Cursor cursor = db.rawQuery(query, new String[] { moduleid });
			if (cursor.getCount() > 0) 
			{
			    fields = new ArrayList<String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) 
				{
					String xml_tag = cursor.getString(0);
					String mandotory = cursor.getString(1);
					// a '5' as third character of "other" marks a mandatory field
					if("5".equals(mandotory.substring(2, 3)))
					{
						fields.add(xml_tag);	
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return fields;
	}
	
	public HashMap<String, String> getKeywordHashForMultiKeyword(String keywordid)
	{
		HashMap<String, String> keywords = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select alias_name, element_name from cad_keyword where keyword_id = ?";
			Cursor cursor = db.rawQuery(query, new String[] { keywordid });
			if (cursor.getCount() > 0)
			{
				keywords = new HashMap<String, String>();
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) 
			    {
			    	keywords.put(cursor.getString(1), cursor.getString(0));
			    	cursor.moveToNext();
			    }
			}
			cursor.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbHelper.close();
		}
		return keywords;
	}
}
