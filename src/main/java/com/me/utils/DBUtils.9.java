package com.me.utils;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class DBUtils {
	
	MeApp Me = new MeApp();

	/**
	 * 'Get Custom Actions configured for this module
	 * @param moduleid
	 * @return
	 */
	public HashMap<String, String> getCustomActions(String moduleid) {
		// Returns null, not an empty map, when no actions exist. A repeated auto_number keeps the
		// last display name.
		HashMap<String, String> customactionsData  = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			String query = "select auto_number,displayname from cad_modulerules where event_type=? and module_id=?";
			Cursor cursor = db.rawQuery(query, new String[]{"CustomActions",moduleid});
			
			if(cursor.getCount() > 0){
				customactionsData  = new HashMap<String, String>();
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					
					String id = cursor.getString(0);
					String displayname = cursor.getString(1);
					customactionsData.put(id,displayname);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return customactionsData;
		}catch(SQLException ex){
			throw ex;
		}finally{
			// Each call opens its own helper and closes it here, even when the query throws.
			dbHelper.close();
		}
	}

	/**
	 * 'Get count of related list for this module
	 * @param contextid
	 * @param parentid
	 * @return
	 */
	public int getCountOfRelatedList(String contextid , String parentid) {
		int count = 0 ;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			// The context id names the joined table and is also bound as childtype. The left join
			// counts every relation row, whether or not a child row exists.
			String query = "select count(*) from me_datarelation a left outer join medata_"+contextid+ " b on a.childid=b.uid where a.parentid=? and a.childtype=?";
			Cursor cursor = db.rawQuery(query, new String[]{parentid,contextid});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				count = cursor.getInt(0) ;
			}
			cursor.close();
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return count;
	}

	public boolean isEditableThisModule(String moduleid, HashMap<String, ?> record_of_module) {
		boolean allowedit = true;
		// Module descriptions are cached on the application object. They load once when absent and
		// are shared with getTypeOfThisModule and isDeleteModule.
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null){
			persistantStore = this.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		if (moduleDetails != null) {
			
			// "0" blocks editing, and "2" allows it only to the record's owner. Any other value,
			// or an unknown module, allows editing.
			String strAllowEdit = (String) moduleDetails.get("allowedit");//$NON-NLS-1$
			if ("0".equals(strAllowEdit)) {
				allowedit = false;
			} else if ("2".equals(strAllowEdit)) {
				String ownerXmlTag = getXmlTagOfOwnerField(moduleid);
				// If the module has no owner field, "2" allows editing.
				if(ownerXmlTag !=null && ownerXmlTag.length() > 0){
					// record_of_module must hold a non-null value under the owner tag.
					if (!record_of_module.get(ownerXmlTag).equals(getOwner())) {
						allowedit = false;
					}
				}
			}
		}
		return allowedit;
	}

	/**
	 * 'Get xml_tag of owner field
	 * @param moduleid
	 * @return
	 */
	public String getXmlTagOfOwnerField(String moduleid) {
		String recordOwner = "";//$NON-NLS-1$
		// The owner field is the one with field_type 6. Only the first match is used, and "" is
		// returned when there is none.
		int fieldType = 6 ;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			String sql = "select xml_tag from cad_formfields where module_id = ? and field_type = '"+fieldType+"'" ;
			Cursor cursor = db.rawQuery(sql, new String[]{moduleid});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				recordOwner = cursor.getString(0);
			}
			cursor.close();
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return recordOwner;
	}
	
	/**
	 * 'Get module type
	 * @param moduleid
	 * @return
	 */
	public int getTypeOfThisModule(String moduleid) {
		int mtype = 0;
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null){
			persistantStore = this.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		if (moduleDetails != null) {
			// module_type must be a numeric string. An unknown module gives 0.
			mtype = Integer.parseInt((String) moduleDetails.get("module_type"));//$NON-NLS-1$
		}
		return mtype;
	}
	
	/**
	 * 'Check if this section is hidden on Condition
	 * @param screenTag
	 * @param field_id
	 * @param defaultValues
	 * @return
	 */
	public boolean isHideOnCondition(String screenTag , String field_id , HashMap<String, String> defaultValues) {
		// With no condition row for the field, this stays true, so the field is hidden.
		boolean isHide = true;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			String query = "select * from cad_field_conditions where field_id = ? and condition_type = '1'" ;
			Cursor cursor = db.rawQuery(query, new String[]{field_id});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				// Only the first matching row is read, from its fourth column. Any other condition
				// rows for the same field are ignored.
				String condition = cursor.getString(3) ;
				
				boolean statusAND = false ;
				boolean statusOR = false ;
				
				// " OR " is split before " AND ", so AND binds tighter: "a==1 AND b==2 OR c==3" is
				// read as (a AND b) OR c. Both separators are case-sensitive and need the
				// surrounding spaces.
				if(condition.contains(" OR ")){
					String[] condition_OR_Array = condition.split(Pattern.quote(" OR "));
					for(int i = 0 ; i<condition_OR_Array.length ; i++){		
						String conditionOR = condition_OR_Array[i] ;
						if(conditionOR.contains(" AND ")){
							String[] condition_AND_Array = conditionOR.split(Pattern.quote(" AND "));
							for(int j = 0 ; j<condition_AND_Array.length ; j++){
								String conditionAND = condition_AND_Array[j] ;
								
								statusAND = getStatusOfEquation(conditionAND , screenTag , defaultValues);
								
								if(!statusAND)
									break;
							}
						}else{
							statusOR = getStatusOfEquation(conditionOR , screenTag , defaultValues);
						}
						// The first OR group that comes out true ends the loop, and the field
						// counts as hidden.
						if(statusAND || statusOR)
							break; // Hide this UI
					}
				}else{
					if(condition.contains(" AND ")){
						String[] condition_AND_Array = condition.split(Pattern.quote(" AND "));
						for(int j = 0 ; j<condition_AND_Array.length ; j++){
							String conditionAND = condition_AND_Array[j] ;
							
							statusAND = getStatusOfEquation(conditionAND , screenTag , defaultValues);
							
							if(!statusAND)
								break;
						}
					}else{
						statusOR = getStatusOfEquation(condition , screenTag , defaultValues);
					}
				}
				
				if(statusAND || statusOR)
					isHide = true;
				else
					isHide = false;
			}
			cursor.close();
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return isHide;
	}
	
	/**
	 * Evaluates one term, "tag==value" or "tag!=value", and "==" is tested first. A term with
	 * neither operator is false. If nothing follows the operator, the index error is caught and
	 * value stays "".
	 */
	private boolean getStatusOfEquation(String equation, String screenTag, HashMap<String, String> defaultValues) {
		
		boolean status = false ;
		if(equation.contains("==")){
			String[] conditionEQUAL = equation.split(Pattern.quote("==")); 
			String tag = "" ;
			String val = "" ; 
			try{
				tag = conditionEQUAL[0].trim() ;
				val = conditionEQUAL[1].trim() ;
			}catch (Exception e) {
				e.printStackTrace();
			}
			// A term naming the current screen tag is true whatever its value is.
			if(screenTag.equals(tag)){ // If the current UI this condition cares about
				status = true ;
			}else if(defaultValues.get(tag) != null && val.equals(defaultValues.get(tag))){
				status = true ;
			}
			else{
				status = false ;
			}
		}else if(equation.contains("!=")){
			String[] conditionNOTEQUAL = equation.split(Pattern.quote("!=")); 
			String tag = "" ;
			String val = ""; 
			try{
				tag = conditionNOTEQUAL[0].trim() ;
				val = conditionNOTEQUAL[1].trim() ;
			}catch (Exception e) {
				e.printStackTrace();
			}
			// For "!=", a tag absent from defaultValues makes the term false, not true.
			if(defaultValues.get(tag) != null ){
				if(!val.equals(defaultValues.get(tag))){
					status = true ;
				}
				else
					status = false ;
			}
		}
		
		return status;
	}

	/**
	 * 'Get Signature dom element attributes
	 * @param moduleid
	 * @return
	 */
	public ArrayList<HashMap<String, String>> getSignatureDataForXml(String moduleid , String parentUID , String base64String) {
		ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			// Rows whose "other" starts with "02" are left out.
			String query = "select * from cad_formfields where module_id = ? and other NOT LIKE  '02%'" ;
			Cursor cursor = db.rawQuery(query, new String[]{moduleid});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				
				// One timestamp is taken before the loop, so every type 3, 8 and 10 field gets the
				// same value.
				Time t=new Time();
			    t.setToNow();
			    long longt=t.toMillis(true);
			    String currentTime = Long.toString(longt);
					
				while(!cursor.isAfterLast()){
					String xmlTag = cursor.getString(cursor.getColumnIndex("xml_tag"));
					String default_value = cursor.getString(cursor.getColumnIndex("default_value"));
					String field_type = cursor.getString(cursor.getColumnIndex("field_type"));
					// field_type must be numeric, or parseInt throws.
					int ftype = Integer.parseInt(field_type);
					
					// A null or literal "null" default becomes "".
					if(default_value == null || "null".equals(default_value)){
						default_value = "";
					}
					
					HashMap<String, String> HashMap_towrite = new HashMap<String, String>();
					HashMap_towrite.put("xml_tag", xmlTag);
					
					if(ftype == 13){
						HashMap_towrite.put("value", base64String);
						HashMap_towrite.put("FileName", "Signature1.png");
						HashMap_towrite.put("FileType", "PNG");
						HashMap_towrite.put("texttype", "cdata");
					}
					else if(ftype == 3 || ftype == 10 || ftype == 8){
						HashMap_towrite.put("value", currentTime);
					}
					else if(ftype == 4){
						HashMap_towrite.put("value", parentUID);
					}
					else if(ftype == 6){
						// Type 6 is the owner field type used by getXmlTagOfOwnerField.
						HashMap_towrite.put("value", getOwner());
					}
					else{
						HashMap_towrite.put("value", default_value);
					}
					
					towriteXml.add(HashMap_towrite);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return towriteXml;
	}
	
	/**
	 * 'Check if deletion allowed for this module
	 * @param moduleid
	 * @return
	 */
	public boolean isDeleteModule(String moduleid) {
		boolean allowRemove = true;
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null){
			persistantStore = this.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		if (moduleDetails != null) {
			// Removal is blocked only when both flags are "0". An unknown module allows it.
			if (("0".equals(moduleDetails.get("isremovable")) && ("0".equals(moduleDetails.get("removeFromDevice"))))) {//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
				allowRemove = false;
			}
		}
		return allowRemove;
	}
	
	/**
	 * 'Get Values for a system key
	 * @param systemkey
	 * @return
	 */
	public String getValueforSystemKey(String systemkey) {
		// Returns "" when the key is absent.
		String value = "";
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			String query = "select value from cad_systemkeys where key = ?" ;
			Cursor cursor = db.rawQuery(query, new String[]{systemkey});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				value = cursor.getString(0);
			}
			cursor.close();
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return value;
	}
	
	/**
	 * Runs one SELECT per entry and returns one row list per entry, in order. The control keys
	 * filter, formatquery (default "yes"), frommodules and isfromscreen are removed from the
	 * caller's maps. Each remaining key maps a table to its field list. A numeric key k reads
	 * table medata_k under the alias _k. Every entry needs a non-null filter.
	 */
	public ArrayList<ArrayList<HashMap<String, String>>> getSelectDataForHtml(ArrayList<HashMap<String, String>> hashModuleDetails, HashMap<String, Object> recordValues) {
		ArrayList<ArrayList<HashMap<String ,String>>> moduleData = new ArrayList<ArrayList<HashMap<String ,String>>>() ;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			for(int i = 0 ; i<hashModuleDetails.size() ; i++ ){// Iterate list of Query

				String _table_names = " ";
				String _field_names = "";
				ArrayList<String> filterArgs = new ArrayList<String>();

				HashMap<String, String> hashModule = hashModuleDetails.get(i);
				String filter = hashModule.get("filter");
				String formatquery = "yes" ;
				if(hashModule.get("formatquery") != null)
					formatquery = hashModule.get("formatquery");
				String frommodules = "";
				if( hashModule.get("frommodules") != null)
					frommodules = hashModule.get("frommodules");
				
				String isfromscreen = "";
				if(hashModule.get("isfromscreen") != null)
					isfromscreen = hashModule.get("isfromscreen");
				
				// A "yes" entry adds a single row built from recordValues. It then still runs its
				// query below, so it contributes two lists.
				if("yes".equals(isfromscreen)){
					ArrayList<HashMap<String, String>> _list = new ArrayList<HashMap<String, String>>();
					HashMap<String,String> hashh = new HashMap<String,String>();

					hashModule.remove("filter");
					hashModule.remove("formatquery");
					hashModule.remove("frommodules");
					hashModule.remove("isfromscreen");

					for (String key : hashModule.keySet()){
						String fieldname = hashModule.get(key);
						String fieldval = recordValues.get(fieldname) == null ? "" : (String) recordValues.get(fieldname);//$NON-NLS-1$
						hashh.put(fieldname, fieldval);
					}
					_list.add(hashh);
					moduleData.add(_list);
				}else if(!"no".equals(formatquery)){
					// Each "$m.name" operand becomes "?", bound to recordValues.get("name"), the
					// text after the first dot. Only " and " or only " or " is split, lower case,
					// and " and " is tried first. Example: "12.status = $12.owner and 12.type =
					// 'A'" becomes "12.status =  ? and 12.type = 'A'" with args [owner], and later
					// "_12.status =  ? and _12.type = 'A'".
					if(filter.contains("$")){
						if(filter.contains(" and ")){
							String[] strAnd = filter.split(Pattern.quote(" and "));
							filter = "";
							for(int andIndex = 0 ; andIndex < strAnd.length ; andIndex++){
								String str = strAnd[andIndex].trim() ;
								if(str.contains("$")){
									String[] f = str.split(Pattern.quote("$"));
									String strdollar = f[1].substring(f[1].indexOf(".")+1,f[1].length());//$NON-NLS-1$
									// A missing value is bound as the text "null".
									filterArgs.add(String.valueOf(recordValues.get(strdollar)));
									if(andIndex == 0){
										filter = filter+f[0]+ " ?" ;
									}else{
										filter = filter+" and "+ f[0]+" ?" ;
									}
								}else{
									if(andIndex == 0){
										filter = filter+" "+str ;
									}else{
										filter = filter+" and "+ str  ;
									}
								}
							}
						}else if(filter.contains(" or ")){
							String[] strOR = filter.split(Pattern.quote(" or "));
							filter = "";
							for(int orIndex = 0 ; orIndex < strOR.length ; orIndex++){
								String str = strOR[orIndex].trim() ;
								if(str.contains("$")){
									String[] f = str.split(Pattern.quote("$"));
									String strdollar = f[1].substring(f[1].indexOf(".")+1,f[1].length());//$NON-NLS-1$
									filterArgs.add(String.valueOf(recordValues.get(strdollar)));
									if(orIndex == 0){
										filter = filter+f[0]+ " ?" ;
									}else{
										filter = filter+" or "+ f[0]+" ?" ;
									}
								}else{
									if(orIndex == 0){
										filter = filter+" "+str ;
									}else{
										filter = filter+" or "+ str  ;
									}
								}
							}
						}else{
							String[] f = filter.split(Pattern.quote("$"));
							String strdollar = f[1].substring(f[1].indexOf(".")+1,f[1].length());//$NON-NLS-1$
							filterArgs.add(String.valueOf(recordValues.get(strdollar)));
							// Everything after the placeholder name is dropped.
							filter = f[0]+"?" ;
						}
					}else if(filter.contains("-")){

					}else{

					}
				}
				hashModule.remove("filter");
				hashModule.remove("formatquery");
				hashModule.remove("frommodules");
				hashModule.remove("isfromscreen");
				ArrayList<String> listModules = new ArrayList<String>();
				for (String key : hashModule.keySet()){
					if(isNumeric(key)){
						_table_names = _table_names+ " medata_"+key+" as "+"_"+key +"," ;
						listModules.add(key);
					}else
						_table_names = _table_names+ key+ "," ;
					
					String uname =Me.getActEmail().toLowerCase();
					
					// If the lower-cased account email contains the fixed marker and the current
					// module is not "35", uid columns keep their plain names.
					boolean isPartnerAccount = false;
					String mid = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getModuleid();
				    if (uname.contains("acmefleet") && !"35".equals(mid)) {
				    	isPartnerAccount = true;
				    }						
					
					String _fields = hashModule.get(key);
					if(_fields.contains("uid") && !"no".equals(formatquery) && !isPartnerAccount){
						// With key 12, "uid,name" becomes `_12.uid as "_12.uid",name`. The result
						// map then has a distinct key for each table's uid.
						_fields = _fields.replaceAll("uid","_"+key +"."+"uid"+" as \""+"_"+key+"."+"uid"+"\"") ;
					}
					_field_names = _field_names+" "+_fields+"," ;
				}
				
				
				// Drops the trailing comma. At least one table key must remain after the control
				// keys are removed.
				_table_names = _table_names.substring(0, _table_names.length()-1);
				_field_names = _field_names.substring(0, _field_names.length()-1);
				
				int j = 0;
				for(j = 0; j < listModules.size(); j++){
					String mm = listModules.get(j);

					if(!"no".equals(formatquery)){
						if(filter.contains(mm)){
							// Makes filter references such as "12." match the "_12" alias in the
							// FROM clause.
							filter = filter.replaceAll(mm+"\\.", "_"+mm+"."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				
				// With formatquery "no", the tables, fields and filter are used exactly as given.
				if("no".equals(formatquery)){		
					_table_names = frommodules;
				}
				// Generate the Query to execute
				String query = "select "+_field_names+" from "+_table_names ;
				if(filter.trim().length() > 0){
					query = query + " where "+filter ;
				}
				Me.appLog("Html Query Generated: "+query);
				// With no placeholders, null is passed instead of an empty array.
				Cursor cursor = db.rawQuery(query, filterArgs.isEmpty() ? null : filterArgs.toArray(new String[filterArgs.size()]));
				ArrayList<HashMap<String ,String>> _list = new ArrayList<HashMap<String ,String>>();
				if(cursor.getCount() > 0){	// Get rows
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						HashMap<String ,String> HashMap1 = new HashMap<String ,String>();
						for( j = 0; j < cursor.getColumnCount(); j++){
							try{
								// NULL columns are stored as "". Columns with the same name
								// overwrite each other in the row map.
								String s  = cursor.getString(j) == null ? "" : cursor.getString(j);
								HashMap1.put(cursor.getColumnName(j), s);
							}catch (Exception e) {
								Me.appLog("Exception: "+e.getMessage());
							}
						}
						_list.add(HashMap1);
						cursor.moveToNext();
					}
				}
				moduleData.add(_list);
				cursor.close();
			}
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return moduleData;
	}

	/**
	 * Anything Double.parseDouble accepts counts, such as "12", "1.5" or "1e3".
	 */
	public boolean isNumeric(String str){
		boolean f = false;
		try{
			Double.parseDouble(str);
			f = true;
		}catch(NumberFormatException e){

		}
		return f;
	}

	
	/**
	 * 'Get HTML Components in module
	 * @param moduleid
	 * @param name
	 * @return
	 */
	public HashMap<String, String> getHtmlComponenets(String moduleid, String name) {
		HashMap<String, String> dataHtml  = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			Cursor cursor ;
			// Module id "0" searches every module by name. Only the first row is used, and null is
			// returned when nothing matches.
			if("0".equals(moduleid)){
				String query = "select title, type, file_name, subfolder from cad_htmlcomponents where name = ?";
				cursor = db.rawQuery(query, new String[]{name});
			}
			else{
				String query = "select title, type, file_name, subfolder from cad_htmlcomponents where module_id = ? and name = ?";
				cursor = db.rawQuery(query, new String[]{moduleid,name});
			}
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				dataHtml  = new HashMap<String, String>();
				
				dataHtml.put("title", cursor.getString(0));
				dataHtml.put("type", cursor.getString(1));
				dataHtml.put("file_name", cursor.getString(2));
				dataHtml.put("subfolder", cursor.getString(3));
			}
			cursor.close();
		}catch(SQLException ex){
			throw ex;
		}finally{
			dbHelper.close();
		}
		return dataHtml;
	}

}
