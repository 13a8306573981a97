/*
 * Reads and writes the app's local SQLite store. That store has module settings in cad_ tables,
 * records in tables named medata_ plus a module id, and bookkeeping in me_ tables for relations,
 * lookups, alerts, the request queue and usage counters. List builders take sort and title
 * settings from the module-description cache on the application object, select those columns from
 * a medata_ table and turn each row into a map. In that map, stored millisecond values become
 * dates or times, references become record headings, and an icon comes from conditional icon
 * rules. Several application caches (module descriptions, heading fields, form fields, copy flags)
 * are built here on first use when they are still null. Some writes to modules 2, 3 and 6 are
 * passed on to a lazily created NativeUtils, several writes set the module id true in the
 * "updatelist" preferences, and sendFromQueue posts queued requests to the server oldest first.
 */
package com.me.utils;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import java.text.DateFormat;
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
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import com.velbenia.oraclecrmod.R;
import android.content.ContentValues;
import java.util.Arrays;
import android.content.SharedPreferences;
import java.util.Hashtable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import android.text.format.Time;
import com.me.main.CommonInstance;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Each public method opens its own DataBaseHelper and closes it in finally, so no connection
 * outlives a call.
 *
 * Each method opens its own DataBaseHelper and closes it in finally, so no connection outlives a
 * call. me_deviceusage is read as a single row, and its updates have no where clause, so they set
 * every row.
 */
@SuppressWarnings("unchecked")
public class DBUtils {
	
	/**
	 * Shared MeApp instance for localized messages, module list icons, logging, tablet detection
	 * and the server URL; each DBUtils gets its own.
	 */
	MeApp Me = new MeApp();
	
    /**
     * Runs a raw query with positional arguments and returns one map per row, keyed by column
     * name, with SQL NULL stored as an empty string. Rows keep cursor order, but columns inside a
     * row do not, since each is a HashMap. Example: "select uid, istemporary from medata_1 where
     * uid = ?" with {"X1"} gives [{uid=X1, istemporary=0}], or an empty list when no row matches.
     */
    public ArrayList<HashMap<String, String>> getValues(String query, String[] values){

		
		DataBaseHelper myDbHelper;
		ArrayList<HashMap<String, String>> returnvalues = new ArrayList<HashMap<String,String>>();
		myDbHelper = new DataBaseHelper();
		try 
		{
			myDbHelper.openDataBase();
			// The writable handle is used even for plain reads here, as in the other methods of
			// this class.
			SQLiteDatabase myDbHelpers = myDbHelper.getWritableDatabase();
			Cursor cursor = myDbHelpers.rawQuery(query,values);
			
			// The count check lets an empty result skip moveToFirst and return the empty list,
			// never null.
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				
				while (cursor.isAfterLast() == false)
				{
					HashMap<String,String> rowValues = new HashMap<String,String>();
					
					for(int i=0; i<cursor.getColumnCount();i++)
					{
						// A cell the cursor cannot return as text is left out of the row map, so
						// one odd column does not abort the whole result.
						try{
							String s = cursor.getString(i) == null ? "" : cursor.getString(i);
							rowValues.put(cursor.getColumnName(i), s);
						}
						catch (Exception e) {
						}
					}
					
					returnvalues.add(rowValues);
					cursor.moveToNext();
				}
			}
			
			
			cursor.close();
			
			return returnvalues;
		} 
		catch (SQLException sqle) 
		{
		// SQLException is passed on unchanged; the finally block still closes the helper.
		throw sqle;
		}
		finally
		{
		myDbHelper.close();
		}

	}
    
    /**
     * Same row-to-map conversion as the overload above, but the DataBaseHelper is built from the
     * caller's Context instead of its no-argument constructor.
     */
    public ArrayList<HashMap<String, String>> getValues(Context context,String query, String[] values){

		
		DataBaseHelper myDbHelper;
		ArrayList<HashMap<String, String>> returnvalues = new ArrayList<HashMap<String,String>>();
		myDbHelper = new DataBaseHelper(context);
		try 
		{
			myDbHelper.openDataBase();
			SQLiteDatabase myDbHelpers = myDbHelper.getWritableDatabase();
			Cursor cursor = myDbHelpers.rawQuery(query,values);
			
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				
				while (cursor.isAfterLast() == false)
				{
					HashMap<String,String> rowValues = new HashMap<String,String>();
					
					for(int i=0; i<cursor.getColumnCount();i++)
					{
						try{
							String s = cursor.getString(i) == null ? "" : cursor.getString(i);
							rowValues.put(cursor.getColumnName(i), s);
						}
						catch (Exception e) {
						}
					}
					
					returnvalues.add(rowValues);
					cursor.moveToNext();
				}
			}
			
			
			cursor.close();
			
			return returnvalues;
		} 
		catch (SQLException sqle) 
		{
		throw sqle;
		}
		finally
		{
		myDbHelper.close();
		}

	}
    
    /**
     * Debug dump of a whole table to standard output: the table name in upper case, a header of
     * column names, then one line per row, each value followed by a comma. The name goes straight
     * into the SQL text, so it must be a plain table name.
     */
    public void listTableValues(String tablename){
		
		DataBaseHelper myDbHelper;
		myDbHelper = new DataBaseHelper();
		try 
		{
			myDbHelper.openDataBase();
			SQLiteDatabase myDbHelpers = myDbHelper.getWritableDatabase();
			Cursor cursor = myDbHelpers.rawQuery("select * from "+tablename, null);
			
			cursor.moveToFirst();
			
			System.out.println();
			System.out.println();
			System.out.println("  ***********************************");
			
			System.out.println(tablename.toUpperCase());
			
			for(int i=0; i< cursor.getColumnCount();i++ )
			{
				System.out.print(cursor.getColumnName(i));
				System.out.print(",    ");
			}
			
			System.out.println();
			
			// The header loop only read column names, so the cursor is set back to the first row
			// before the values are printed.
			cursor.moveToFirst();
			
			while (cursor.isAfterLast() == false) 
			{
				
				for(int i=0; i< cursor.getColumnCount();i++ )
				{
					String  colvalue;
					
					try {
						// A cell that cannot be read prints as NA and its stack trace is logged,
						// so the dump continues past it.
						colvalue = cursor.getString(i);
					} catch (Exception e) {
						colvalue = "NA";
						e.printStackTrace();
					}
					
					System.out.print(colvalue);
					System.out.print(",    ");
				}
				
				cursor.moveToNext();
				
				System.out.println();
				
			}
			
			cursor.close();
			
			
		} 
		catch (SQLException sqle) 
		{
		throw sqle;
		}
		finally
		{
		myDbHelper.close();
		}

	}
    
    
    
    /*
     * Entity -------------------------------------------------------------
     */
    
    public List<Map<String, ?>> getModuleList(String moduleId,boolean isIncludeLookup,String condition,String searchtables){

		
		// Unpaged record list for a module: the sort order comes from the cached module
		// description, the columns from its description and title fields, and the field types from
		// cad_formfields. Typed values are formatted for display before they go into each row map.
		String sortBy = null, order = null,orderBy = null;
		
		// This relies on the application's module-description cache already holding an entry for
		// moduleId; the lookup result is used without a null check.
		HashMap<String, Object> moduleDetails = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription().get(moduleId);
		sortBy = (String) moduleDetails.get("sortfield");
		order = (String) moduleDetails.get("isascending");
		
		// Only "1" in isascending means ascending; any other value, null included, sorts
		// descending.
		if("1".equals(order))
			order = "ASC";
		else
			order = "DESC";
		
		// orderBy stays null for a blank sort field, which leaves row order to SQLite. Example:
		// sortfield NAME with isascending "1" gives "NAME COLLATE NOCASE ASC", a case-insensitive
		// ascending sort.
		if(sortBy.trim().length() >0)
		{
			orderBy =  sortBy +" COLLATE NOCASE "+order;
		}
		
		DataBaseHelper myDbHelper;
		myDbHelper = new DataBaseHelper();
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		ArrayList<String> cols;
		HashMap<String,String> field_types; 
		
		// The columns are the description fields followed by the title fields, and field_types is
		// looked up for exactly those tags before the fixed columns are added.
		cols= getEntitySortFieldsAndHeaderFields(moduleDetails);
		field_types = getRecordDescriptionFieldAndType(cols);
		// auto_number, uid and istemporary are put at positions 0 to 2, so every row map carries
		// the record keys whatever the display fields are.
		cols.add(0,"auto_number");
		cols.add(1,"uid");
		cols.add(2,"istemporary");
		//Include the Lookup Entries----------------
		if (isIncludeLookup) {
			//Get the lookup keywords Header
			List<Map<String, ?>> lookupDetails = getLookupDetails(moduleId);
			// Lookup rows from me_lookup come first in the result, ahead of the module's records.
			if (lookupDetails.size() > 0)
				details.addAll(lookupDetails);
		}// Include the Lookup Entries ends -------------------------------------
		
		// Fallback icon for any row whose values match no conditional icon rule.
		Drawable moduleListIcon = Me.getModuleListIcon(moduleId);
		
		// Type 1 rules as [condition, icon bytes] pairs; null when the module has none, which
		// switches off the icon matching below.
		ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(moduleId , 1);
    	if (conditionalListIcons != null) {
			// Tags named in the icon conditions are selected as well, so a rule can test a field
			// that is not displayed.
			Set<String> keys = getXmlTagsFromConditionalIcons(conditionalListIcons);
			cols.addAll(keys);
		}
		
    	String[] columns = (String[]) cols.toArray(new String[cols.size()]);

		try 
		{
			myDbHelper.openDataBase();
			
			SQLiteDatabase myDbHelpers = myDbHelper.getWritableDatabase();
			
			Cursor cursor = null;
					
			// A search text that holds JOIN after its first character is a join expression. Each
			// column is then qualified with the module table so the names are not ambiguous, e.g.
			// uid in module 1 becomes medata_1.uid. Otherwise the plain medata_ table is queried.
			if(searchtables.indexOf("JOIN") > 0)
			{
			    String[] joincolumns = new String[columns.length];
			    for(int i = 0; i < columns.length;i++)
			    {
			    	joincolumns[i] = "medata_"+moduleId+"."+columns[i];
			    }
			    // condition is passed as a raw WHERE clause with no bound arguments.
			    cursor = myDbHelpers.query(searchtables, joincolumns, condition, null, null, null, orderBy);
			}
			else
			{
			    cursor = myDbHelpers.query("medata_"+moduleId, columns, condition, null, null, null, orderBy);
			}
			
			cursor.moveToFirst();
			
			while (cursor.isAfterLast() == false) {
				
				Map<String, Object> info = new HashMap<String, Object>();
				Drawable iconDrawable = null;
				// The query projects exactly the columns array, so cursor index i always belongs
				// to columns[i].
				for(int i=0; i< columns.length;i++ )
				{
					String colval = cursor.getString(i);
					
					// Only fields that have a form-field type and a non-null value are converted;
					// the rest are kept as stored.
					if(field_types.get(columns[i]) != null && colval != null)
					{
						int field_type = Integer.parseInt(field_types.get(columns[i]));
						
						// The value holds epoch milliseconds, shown as date plus 12-hour time with
						// an AM/PM marker in the device time zone. In an English locale with UTC,
						// 0 shows as "01 Jan 1970 12:00 AM".
						if(field_type == 10)
						{
							DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");
							long millis = Long.parseLong(colval);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis( millis );
							colval = formatter.format(calendar.getTime());
							
						}
						else if(field_type == 8)
						{
							// Only the 12-hour clock time with seconds is kept and there is no
							// AM/PM marker, so 1 AM and 1 PM both read "01:00:00".
							DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
							long millis = Long.parseLong(colval);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis( millis );
							colval = formatter.format(calendar.getTime());
							
						}
						else if(field_type == 3)
						{
							// Date only. Unlike the two branches above, a value that is not a
							// number is caught here and shown as an empty string instead of
							// throwing.
							DateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
							try{
								long millis = Long.parseLong(colval);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis( millis );
								colval = formatter.format(calendar.getTime());
							}catch (Exception e) {
								e.printStackTrace();
								colval = "";
							}
						}
						else if(field_type == 4)
						{
							// The len_ entry holds the field's field_length, which
							// getEntityHeading receives as the module id of the referenced record.
							String field_length = field_types.get("len_"+columns[i]);
							
							colval = getEntityHeading(field_length,colval);
							
						}
					}
					
					// Nulls that were not converted become empty strings, so the row map holds no
					// null column values.
					if(colval == null)
					{
						colval = "";
					}
					
					info.put(columns[i], colval);
					
					// Icon matching stops at the first rule that matches, checking columns in
					// order; once iconDrawable is set, later columns are not tested.
					if (conditionalListIcons != null) {
						if(iconDrawable == null)
						{
							try {
								String strToCompare = colval; // column value
								// A column without a form-field type, such as auto_number, makes
								// parseInt fail on null, and the empty catch below then skips icon
								// matching for that column.
								int typeee = Integer.parseInt(field_types.get(columns[i]));
								// Keyword fields store an element name; it is swapped for its
								// alias from cad_keyword, so rules compare against the alias text.
								if(typeee == 5)
								{
									String keywordidd = field_types.get("len_"+columns[i]);
									strToCompare = getAliasNameFromKeywordId(keywordidd, colval);
								}
																
								for (int jj = 0; jj < conditionalListIcons.size(); jj++) {
									ArrayList<Object> vConditions = conditionalListIcons.get(jj);
									String conditionn = (String) vConditions.get(0);
									byte[] condiconbytes = (byte[]) vConditions.get(1);
									
									// A rule applies to this column only when its condition text
									// begins with the column tag, e.g. "STATUS == Open" for column
									// STATUS.
									if (conditionn.startsWith(columns[i])) {
										if (parseModuleIconRules(conditionn, strToCompare)) {
											// The rule's icon bytes are decoded and scaled to 48
											// by 48 pixels with filtering.
											Bitmap bitMap = BitmapFactory.decodeByteArray(condiconbytes, 0,condiconbytes.length);
											bitMap = Bitmap.createScaledBitmap(bitMap,48, 48, true);
											iconDrawable = new BitmapDrawable(bitMap);
											
											break;
										}
									}
								}
							} catch (Exception e) {
								
							}
						}
					
					}
				}
				
				// listType marks this as a record row, unlike the "lookuplist" and "download" rows
				// that getLookupDetails produces.
				info.put("listType", "modulelist");
				info.put("NONE", "");
				
				if(iconDrawable != null)
				{
					info.put("icon", iconDrawable);
					
				}else
				{
					info.put("icon", moduleListIcon);
				}
				
				details.add(info);
				cursor.moveToNext();
				
			}
			
			cursor.close();
			
		} 
		catch (SQLException sqle) 
		{
		throw sqle;
		}
		finally
		{
		myDbHelper.close();
		}
		
		return details;
	}
    
    
    
    /**
     * Paged list for a module, the same as the version above with three differences. It reads at
     * most 50 rows starting at startIndex, adds lookup rows only to the first page, and resolves
     * type 4 references through the application's parent-heading cache before querying.
     */
    public List<Map<String, ?>> getModuleList(String moduleId,int startIndex, boolean isIncludeLookup,String condition,String searchtables){

		
		String sortBy = null, order = null,orderBy = null;
		
		// Page size. On the first page it shrinks by the number of lookup rows so that page still
		// totals 50 entries: 3 lookups with startIndex 0 give LIMIT "0, 47".
		int minListLoad = 50;
		
		HashMap<String, Object> moduleDetails = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription().get(moduleId);
		sortBy = (String) moduleDetails.get("sortfield");
		order = (String) moduleDetails.get("isascending");
		
		if("1".equals(order))
			order = "ASC";
		else
			order = "DESC";
		
		if(sortBy.trim().length() >0)
		{
			orderBy =  sortBy +" COLLATE NOCASE "+order;
		}
		
		DataBaseHelper myDbHelper;
		myDbHelper = new DataBaseHelper();
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		ArrayList<String> cols;
		HashMap<String,String> field_types; 
		
		cols= getEntitySortFieldsAndHeaderFields(moduleDetails);
		// Types come from every form field of the module, not just the displayed ones, and also
		// supply the len_ entries used by the reference and keyword branches.
		field_types = getTypesOfFields(moduleId);
		cols.add(0,"auto_number");
		cols.add(1,"uid");
		cols.add(2,"istemporary");
		//Include the Lookup Entries----------------
		if (isIncludeLookup && startIndex == 0) {
			//Get the lookup keywords Header
			List<Map<String, ?>> lookupDetails = getLookupDetails(moduleId);
			if (lookupDetails.size() > 0){
				details.addAll(lookupDetails);
				// details holds only lookup rows at this point, so its size is exactly the number
				// of slots to give up.
				minListLoad -= details.size();
			}
		}// Include the Lookup Entries ends -------------------------------------
		
		Drawable moduleListIcon = Me.getModuleListIcon(moduleId);
		
		ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(moduleId , 1);
    	if (conditionalListIcons != null) {
			Set<String> keys = getXmlTagsFromConditionalIcons(conditionalListIcons);
			cols.addAll(keys);
		}
		
    	String[] columns = (String[]) cols.toArray(new String[cols.size()]);

		try 
		{
			myDbHelper.openDataBase();
			
			SQLiteDatabase myDbHelpers = myDbHelper.getWritableDatabase();
			
			Cursor cursor = null;
			
			// SQLite's "offset, count" LIMIT form; with no lookups, startIndex 50 reads "50, 50",
			// the 51st to 100th rows in sort order.
			String limitStr = startIndex+", "+minListLoad;
					
			// Same join handling as the unpaged version: every column is qualified with the module
			// table when the search text is a join.
			if(searchtables.indexOf("JOIN") > 0)
			{
			    String[] joincolumns = new String[columns.length];
			    for(int i = 0; i < columns.length;i++)
			    {
			    	joincolumns[i] = "medata_"+moduleId+"."+columns[i];
			    }
			    cursor = myDbHelpers.query(searchtables, joincolumns, condition, null, null, null, orderBy,limitStr);
			}
			else
			{
			    cursor = myDbHelpers.query("medata_"+moduleId, columns, condition, null, null, null, orderBy,limitStr);
			}
			
			cursor.moveToFirst();
			
			while (cursor.isAfterLast() == false) {
				
				Map<String, Object> info = new HashMap<String, Object>();
				Drawable iconDrawable = null;
				for(int i=0; i< columns.length;i++ )
				{
					String colval = cursor.getString(i);
					
					if(field_types.get(columns[i]) != null && colval != null)
					{
						int field_type = Integer.parseInt(field_types.get(columns[i]));
						
						if(field_type == 10)
						{
							DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");
							long millis = Long.parseLong(colval);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis( millis );
							colval = formatter.format(calendar.getTime());
							
						}
						else if(field_type == 8)
						{
							DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
							long millis = Long.parseLong(colval);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis( millis );
							colval = formatter.format(calendar.getTime());
							
						}
						else if(field_type == 3)
						{
							DateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
							try{
								long millis = Long.parseLong(colval);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis( millis );
								colval = formatter.format(calendar.getTime());
							}catch (Exception e) {
								e.printStackTrace();
								colval = "";
							}
						}
						else if(field_type == 4)
						{
							String field_length = field_types.get("len_"+columns[i]);
							
							// A uid resolved earlier in the session is taken from the
							// parentHeading cache. Otherwise getReferenceFieldValue queries the
							// heading fields and also stores the result in that cache, so repeated
							// references cost one query.
							HashMap<String,String> parentHeading = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getParentHeading();
							
							if(parentHeading != null)
							{
								if(parentHeading.containsKey(colval))
								{
									colval = parentHeading.get(colval);
								}
								else
								{
									colval = getReferenceFieldValue(field_length,colval);
								}
							}
							else
							{
								colval = getReferenceFieldValue(field_length,colval);
							}
							
						}
						else if(field_type == 12)
						{
							// The value is stored as "uid|moduleid". The two parts are swapped
							// into getEntityHeading's (moduleid, uid) order, and a value without a
							// bar is kept as is. Pattern.quote is needed because a bare | is regex
							// alternation.
							String[] id = colval.split(Pattern.quote("|"));
							
							if(id.length > 1)
								colval = getEntityHeading(id[1],id[0]);
						}
					}
					
					if(colval == null)
					{
						colval = "";
					}
					
					info.put(columns[i], colval);
					
					if (conditionalListIcons != null) {
						if(iconDrawable == null)
						{
							try {
								String strToCompare = colval; // column value
								int typeee = Integer.parseInt(field_types.get(columns[i]));
								if(typeee == 5)
								{
									String keywordidd = field_types.get("len_"+columns[i]);
									strToCompare = getAliasNameFromKeywordId(keywordidd, colval);
								}
																
								for (int jj = 0; jj < conditionalListIcons.size(); jj++) {
									ArrayList<Object> vConditions = conditionalListIcons.get(jj);
									String conditionn = (String) vConditions.get(0);
									byte[] condiconbytes = (byte[]) vConditions.get(1);
									
									if (conditionn.startsWith(columns[i])) {
										if (parseModuleIconRules(conditionn, strToCompare)) {
											Bitmap bitMap = BitmapFactory.decodeByteArray(condiconbytes, 0,condiconbytes.length);
											// Scaling is skipped when the bytes do not decode to a
											// bitmap.
											if(bitMap != null)
											{
												bitMap = Bitmap.createScaledBitmap(bitMap,48, 48, true);
											}
											iconDrawable = new BitmapDrawable(bitMap);
											
											break;
										}
									}
								}
							} catch (Exception e) {
								
							}
						}
					
					}
				}
				
				info.put("listType", "modulelist");
				info.put("NONE", "");
				
				if(iconDrawable != null)
				{
					info.put("icon", iconDrawable);
					
				}else
				{
					info.put("icon", moduleListIcon);
				}
				
				details.add(info);
				cursor.moveToNext();
				
			}
			
			cursor.close();
			
		}
		catch (SQLException sqle)
		{
			// Unlike the unpaged version, the SQL error is also printed before it is rethrown.
			sqle.printStackTrace();
			throw sqle;
		}
		finally
		{
			myDbHelper.close();
		}
		
		return details;
	}
    
    /**
     * Checks an icon condition against one column value. With " AND " and no " OR ", every part
     * must hold; with " OR ", any part is enough, and an AND inside an OR part is not split
     * further. Every part is tested against the same strToCompare. Example: "PRI > 2 AND PRI < 5"
     * is true for "3" and false for "5", because 5 < 5 fails.
     */
    public boolean parseModuleIconRules(String condition, String strToCompare) {
		boolean result = false;
		if (condition.contains(" AND ") && !condition.contains(" OR ")) {
			String strAND[] = condition.split(" AND ");
			for (int ii = 0; ii < strAND.length; ii++) {
				String txt = strAND[ii].trim();
				result = compareThisCondition(txt, strToCompare);
				// The first false part decides the AND case without evaluating the rest.
				if (result == false)
					return result;
			}
		} else if (condition.contains(" OR ")) {
			String strOR[] = condition.split(" OR ");
			for (int ii = 0; ii < strOR.length; ii++) {
				String txt = strOR[ii].trim();
				result = compareThisCondition(txt, strToCompare);
				// The first true part decides the OR case.
				if (result == true)
					return result;
			}
		} else {
			result = compareThisCondition(condition, strToCompare);
		}
		return result;
	}
    
    /**
     * Uses the first operator found, checked in the order ==, !=, >, <, and only the text after
     * it. The tag before the operator is ignored here, since the caller already matched it. == and
     * != compare text ignoring case; > and < parse both sides as int, and text that is not a
     * number throws NumberFormatException, which the list builders catch. Example: "QTY > 10" with
     * "12" is true.
     */
    private boolean compareThisCondition(String condition, String strToCompare) {
		boolean result = false;

		if (condition.contains("==")) {
			String txt = condition.split("==")[1].trim();
			if (strToCompare.equalsIgnoreCase(txt))
				result = true;
		} else if (condition.contains("!=")) {
			String txt = condition.split("!=")[1].trim();
			if (strToCompare.equalsIgnoreCase(txt) == false)
				result = true;
		} else if (condition.contains(">")) {
			String txt = condition.split(">")[1].trim();
			if (Integer.parseInt(strToCompare) > Integer.parseInt(txt))
				result = true;
		} else if (condition.contains("<")) {
			String txt = condition.split("<")[1].trim();
			if (Integer.parseInt(strToCompare) < Integer.parseInt(txt))
				result = true;
		}

		return result;
	}
    
    /**
     * Collects the field tag on the left of each condition's first operator, checked in the order
     * ==, !=, >, <, so the list builders can select those fields too. For "STATUS == Open" the
     * trimmed left side "STATUS" is kept; a left side that still contains spaces is reduced to the
     * text after its last space. The set drops duplicate tags.
     */
    private Set<String> getXmlTagsFromConditionalIcons(ArrayList<ArrayList<Object>> conditionalIcons)
	{
		Set<String> keys = new HashSet<String>();
		
		for(int h=0;h<conditionalIcons.size();h++)
		{
			String condtn = (String)conditionalIcons.get(h).get(0);
			String[] txtx;
			
			if(condtn.contains("=="))
			{
				txtx = condtn.split("==");
				
				if (!txtx[0].trim().contains(" ")) {
					keys.add(txtx[0].trim());
				}else
				{
					keys.add(txtx[0].substring(txtx[0].lastIndexOf(" ")+1, txtx[0].length()).trim());
				}
			}
			else if(condtn.contains("!="))
			{
				txtx = condtn.split("!=");
				
				if (!txtx[0].trim().contains(" ")) {
					keys.add(txtx[0].trim());
				}else
				{
					keys.add(txtx[0].substring(txtx[0].lastIndexOf(" ")+1, txtx[0].length()).trim());
				}
			}
			else if(condtn.contains(">"))
			{
				txtx = condtn.split(">");
				
				if (!txtx[0].trim().contains(" ")) {
					keys.add(txtx[0].trim());
				}else
				{
					keys.add(txtx[0].substring(txtx[0].lastIndexOf(" ")+1, txtx[0].length()).trim());
				}
			}
			else if(condtn.contains("<"))
			{
				txtx = condtn.split("<");
				
				if (!txtx[0].trim().contains(" ")) {
					keys.add(txtx[0].trim());
				}else
				{
					keys.add(txtx[0].substring(txtx[0].lastIndexOf(" ")+1, txtx[0].length()).trim());
				}
			}
			
		}
		
		return keys;

	}
    



    /**
     * Unpaged list of the module's records where any selected column contains searchString. Rows
     * get the same formatting and icons as in the paged getModuleList, with two differences: no
     * lookup rows are added, and type 4 references always go through getReferenceFieldValue
     * without the parent-heading cache.
     */
    public List<Map<String, ?>> getModuleListWithSearchResult(String moduleId, String searchString) {
        String orderBy = null;
        HashMap<String, Object> moduleDetails = (HashMap<String, Object>) ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription().get(moduleId);
        String sortBy = (String) moduleDetails.get("sortfield");
        String order = (String) moduleDetails.get("isascending");
        if ("1".equals(order)) {
            order = "ASC";
        } else {
            order = "DESC";
        }
        if (sortBy.trim().length() > 0)
            orderBy = sortBy + " COLLATE NOCASE " + order;

        DataBaseHelper myDbHelper = new DataBaseHelper();
        List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        ArrayList<String> cols = getEntitySortFieldsAndHeaderFields(moduleDetails);
        HashMap<String, String> field_types = getTypesOfFields(moduleId);
        cols.add(0, "auto_number");
        cols.add(1, "uid");
        cols.add(2, "istemporary");
        Drawable moduleListIcon = Me.getModuleListIcon(moduleId);
        ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(moduleId, 1);
        if (conditionalListIcons != null) {
            Set<String> keys = getXmlTagsFromConditionalIcons(conditionalListIcons);
            cols.addAll(keys);
        }
        String[] columns = cols.toArray(new String[cols.size()]);
        String condition = "";
        String[] selectionArgs = new String[columns.length];
        int i = 0;

        // Every column gets "col LIKE ? OR " with the argument %searchString%. The percent and
        // underscore characters inside searchString act as LIKE wildcards, and LIKE ignores case
        // only for ASCII letters.
        for (i = 0; i < columns.length; i++) {
            condition += columns[i] + " LIKE ? OR ";
            selectionArgs[i] = "%" + searchString + "%";
        }
        // Drops the trailing " OR " (4 characters): columns auto_number and uid give "auto_number
        // LIKE ? OR uid LIKE ?" with two "%abc%" arguments.
        condition = condition.substring(0, condition.length() - 4);
        try {
            myDbHelper.openDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            String tableName = "medata_" + moduleId;
            Cursor cursor = db.query(tableName, columns, condition, selectionArgs, null, null, orderBy, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, Object> info = new HashMap<String, Object>();
                Drawable iconDrawable = null;
                for (i = 0; i < columns.length; i++) {
                    String colval = cursor.getString(i);
                    if (field_types.get(columns[i]) != null && colval != null) {
                        int field_type = Integer.parseInt(field_types.get(columns[i]));
                        if (field_type == 10) {
                            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                            long millis = Long.parseLong(colval);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(millis);
                            colval = formatter.format(calendar.getTime());
                        } else if (field_type == 8) {

                            DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
                            long millis = Long.parseLong(colval);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(millis);
                            colval = formatter.format(calendar.getTime());
                        } else if (field_type == 3) {
                            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
                            try {
                                long millis = Long.parseLong(colval);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(millis);
                                colval = formatter.format(calendar.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                                colval = "";
                            }
                        } else if (field_type == 4) {
                            String field_length = field_types.get("len_" + columns[i]);
                            colval = getReferenceFieldValue(field_length, colval);
                        } else if (field_type == 12) {
                            String[] id = colval.split(Pattern.quote("|"));
                            if (id.length > 1) {
                                colval = getEntityHeading(id[1], id[0]);
                            }
                        }
                    }
                    if (colval == null) {
                        colval = "";
                    }
                    info.put(columns[i], colval);
                    if (conditionalListIcons != null) {
                        if (iconDrawable == null) {
                            try {
                                String strToCompare = colval;
                                int typeee = Integer.parseInt(field_types.get(columns[i]));
                                if (typeee == 5) {
                                    String keywordidd = field_types.get("len_" + columns[i]);
                                    strToCompare = getAliasNameFromKeywordId(keywordidd, colval);
                                }
                                for (int jj = 0; jj < conditionalListIcons.size(); jj++) {
                                    ArrayList<Object> vConditions = conditionalListIcons.get(jj);
                                    String conditionn = (String) vConditions.get(0);
                                    byte[] condiconbytes = (byte[]) vConditions.get(1);
                                    if (conditionn.startsWith(columns[i])) {
                                        if (parseModuleIconRules(conditionn, strToCompare)) {
                                            // When the bytes do not decode, createScaledBitmap
                                            // throws and the empty catch below leaves the default
                                            // icon in place.
                                            Bitmap bitMap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(condiconbytes, 0, condiconbytes.length), 48, 48, true);
                                            iconDrawable = (Drawable) new BitmapDrawable(bitMap);
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ee) {
                            }
                        }
                    }
                }
                info.put("listType", "modulelist");
                info.put("NONE", "");
                if (iconDrawable != null) {
                    info.put("icon", iconDrawable);
                } else {
                    info.put("icon", moduleListIcon);
                }
                details.add(info);
                cursor.moveToNext();
            }
            cursor.close();
            return details;
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            myDbHelper.close();
        }
    }

    /**
     * Turns the module's me_lookup requests, newest rowid first, into list rows keyed by the
     * module's first and fourth sort-field names. Status "1" gives a plain lookup row, "2" a
     * lookup row with its match count, and "3" a download-in-progress row; rows with any other
     * status are skipped.
     */
    public List<Map<String, ?>> getLookupDetails(String moduleid) {
        List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        DataBaseHelper myDbHelper = new DataBaseHelper();
        // When the module has a cad_menuitems row this list always has six names, with NONE1 to
        // NONE6 for blank slots, so indexes 0 and 3 below exist.
        ArrayList<String> entitySortFieldsWithNONE = getEntitySortFieldsWithNONE(moduleid);
        try {
            ArrayList<String> cols = entitySortFieldsWithNONE;
            myDbHelper.openDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            String query = "select * from me_lookup where module_id = ? order by rowid desc";
            Cursor cursor = db.rawQuery(query, new String[]{moduleid});
            // A select has columns even when it finds no rows, so this branch also runs for an
            // empty table; the loop then adds nothing.
            if (cursor.getColumnCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Map<String, Object> info = new HashMap<String, Object>();
                    // Columns are read by position, so this depends on me_lookup's column order:
                    // positions 0, 2, 3 and 4 are used as uid, request value, status and count.
                    String uid = cursor.getString(0);
                    String request_value = cursor.getString(2);
                    String status = cursor.getString(3);
                    String count = cursor.getString(4);
                    info.put("uid", uid);
                    String strLookup = Me.getMessage("look.up", R.string.lookup);
                    if ("1".equals(status)) {
                        info.put(cols.get(0).toString(), strLookup + ": " + request_value);
                        info.put(cols.get(3).toString(), "");
                        info.put("icon", MeMain.me.getResources().getDrawable(android.R.drawable.ic_menu_view));
                        info.put("listType", "lookuplist");
                        info.put("lookupstring", "");
                        info.put("lookupCount", "0");
                        details.add(info);
                    } else if ("2".equals(status)) {
                        info.put(cols.get(0).toString(), strLookup + ": " + request_value);
                        info.put(cols.get(3).toString(), Me.getMessage("lookup.found", R.string.lookup_found) + " " + count + " " + Me.getMessage("lookup.matches", R.string.lookup_matches));
                        info.put("icon", MeMain.me.getResources().getDrawable(android.R.drawable.ic_menu_view));
                        info.put("listType", "lookuplist");
                        // A status "2" row carries the request text and count, while a status "1"
                        // row keeps both empty and its count at "0".
                        info.put("lookupstring", request_value);
                        info.put("lookupCount", count);
                        details.add(info);
                    } else if ("3".equals(status)) {
                        info.put(cols.get(0).toString(), Me.getMessage("download.inprogress", R.string.Downloading) + " " + request_value);
                        // Download rows carry a drawable resource id as the icon, not a Drawable,
                        // and have no lookupCount.
                        info.put("icon", R.drawable.hourglass);
                        info.put("lookupstring", request_value);
                        info.put("listType", "download");
                        details.add(info);
                    }
                    cursor.moveToNext();
                }
                return details;
            }
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            myDbHelper.close();
        }
        return details;
    }

    /**
     * Top-level menu modules starting at the fourth cursor row, each with its id, menu name and
     * list icon. There is no ORDER BY, so the rows skipped are the first three SQLite returns.
     */
    public List<Map<String, ?>> getMoreModuleList() {
        DataBaseHelper myDbHelper = new DataBaseHelper();
        List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        try {
            myDbHelper.openDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            String query = "select module_id, menuname from cad_menuitems where toplevel=1";
            Cursor cursor = db.rawQuery(query, null);
            // With three rows or fewer, moveToPosition(3) leaves the cursor past the end and the
            // loop adds nothing.
            cursor.moveToPosition(3);
            while (!cursor.isAfterLast()) {
                Map<String, Object> info = new HashMap<String, Object>();
                String module_id = cursor.getString(0);
                String menuname = cursor.getString(1);
                info.put("module_id", module_id);
                info.put("menuname", menuname);
                info.put("icon", Me.getModuleListIcon(module_id));
                details.add(info);
                cursor.moveToNext();
            }
            cursor.close();
            return details;
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            myDbHelper.close();
        }

    }

    /**
     * Builds the related-list entries for one record: one entry per cad_context row of the module,
     * with child counts from me_datarelation. Entries whose hide condition holds are dropped and
     * long names are shortened. Contexts that share a context_label other than medefault are
     * collected under one header entry, and their children are cached on the application object
     * instead of being returned.
     */
    public ArrayList<HashMap<String, Object>> getRelatedListInfo(String moduleId, String uid) {
        ArrayList<HashMap<String, Object>> returnvalues = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> childtypes = new HashMap<String, String>();
        HashMap<String, ArrayList<HashMap<String, Object>>> childrecords = new HashMap<String, ArrayList<HashMap<String, Object>>>();

        String strGrps = "";
        DataBaseHelper myDbHelper = new DataBaseHelper();
        try {
            myDbHelper.openDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            // Child counts per child module for this parent record; e.g. three children in module
            // 2 and one in module 8 give {2=3, 8=1}.
            String q = "select childtype, count(childtype) as count from me_datarelation where parenttype=? and parentid=? group by childtype";
            Cursor cur = db.rawQuery(q, new String[]{moduleId, uid});
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    childtypes.put(cur.getString(0), cur.getString(1));
                    cur.moveToNext();
                }
            }
            cur.close();
            // The left outer join keeps context rows that have no cad_menuitems entry; their null
            // names fall back to the activities message below.
            String query = "select a.context_id, a.listview, a.context_label, b.listname, b.menuname, b.module_type, b.readonly, a.condition, a.condition_readonly from cad_context a left outer join cad_menuitems b on a.context_id = b.module_id where a.module_id=?";
            Cursor cursor = db.rawQuery(query, new String[]{moduleId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    String module_id = cursor.getString(0);
                    String menuname, listname, context_label, listview, module_type, readonly, condition_hide, condition_readonly;
                    if (cursor.getString(4) == null)
                        menuname = Me.getMessage("activities", R.string.Activities);
                    else
                        menuname = cursor.getString(4);
                    if (cursor.getString(3) == null)
                        listname = Me.getMessage("activities", R.string.Activities);
                    else
                        listname = cursor.getString(3);
                    if (cursor.getString(2) == null)
                        context_label = "medefault";
                    else
                        context_label = cursor.getString(2).trim();
                    // listview is trimmed without a null check, so every cad_context row must have
                    // one.
                    listview = cursor.getString(1).trim();
                    if (cursor.getString(5) == null)
                        module_type = "0";
                    else
                        module_type = cursor.getString(5).trim();
                    if (cursor.getString(6) == null)
                        readonly = "0";
                    else
                        readonly = cursor.getString(6).trim();
                    if (cursor.getString(7) == null)
                        condition_hide = "";
                    else
                        condition_hide = cursor.getString(7).trim();
                    if (cursor.getString(8) == null)
                        condition_readonly = "";
                    else
                        condition_readonly = cursor.getString(8).trim();
                    dataMap.put("module_id", module_id);
                    dataMap.put("menuname", menuname);
                    dataMap.put("listname", listname);
                    dataMap.put("context_label", context_label);
                    dataMap.put("listview", listview);
                    dataMap.put("module_type", module_type);
                    dataMap.put("readonly", readonly);
                    dataMap.put("condition_hide", condition_hide);
                    dataMap.put("condition_readonly", condition_readonly);
                    datalist.add(dataMap);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            myDbHelper.close();
        }
        // Full record values for the hide and read-only conditions. The uid is escaped with
        // sqlEscapeString because getModuleDetails pastes its filter text into the SQL.
        HashMap<String, String> record_details = (HashMap<String, String>) getModuleDetails(moduleId, "uid = " + DatabaseUtils.sqlEscapeString(uid));
        for (int l = 0; l < datalist.size(); l++) {
            HashMap<String, String> dataMap = (HashMap<String, String>) datalist.get(l);
            HashMap<String, Object> HashMap1 = new HashMap<String, Object>();
            String module_id = dataMap.get("module_id"), menuname = dataMap.get("menuname"), listname = dataMap.get("listname"), context_label = dataMap.get("context_label"), listview = dataMap.get("listview"), module_type = dataMap.get("module_type"), readonly = dataMap.get("readonly"), condition_hide = dataMap.get("condition_hide"), condition_readonly = dataMap.get("condition_readonly");
            boolean isCondition;
            // A satisfied condition_hide removes this context from the result entirely.
            if (condition_hide.length() > 0) {
                isCondition = isConditionSatisfying(moduleId, condition_hide, record_details);
                if (isCondition)
                    continue;
            }
            boolean condition_read = false;
            if (condition_readonly.length() > 0) {
                condition_read = isConditionSatisfying(moduleId, condition_readonly, record_details);
            }
            String parentUID = "";
            String parentCaption = "";
            String count = "";
            // Module 102 shows a total: the sum of the child counts of every module marked grouped
            // = 1. Grouped modules 6 and 8 with 2 and 3 children give "(5)".
            if (module_id.equals("102")) {
                ArrayList<String> grouped = getGroupedModules();
                int cnt = 0;
                for (int i = 0; i < grouped.size(); i++) {
                    String fld = grouped.get(i);
                    if (childtypes.get(fld) != null) {
                        cnt += Integer.parseInt(childtypes.get(fld));
                    }
                }
                if (cnt > 0) {
                    count = Integer.toString(cnt);
                }
            } else {
                parentUID = uid;
                // A listview "0" context shows this record's parent in that module instead of a
                // child count. parentUID becomes the parent's id and parentCaption its heading,
                // found through a relation whose child is this uid.
                if ("0".equals(listview)) {
                    listname = menuname;
                    String qq = "select parentid from me_datarelation where childid=? and parenttype=?";
                    ArrayList<HashMap<String, String>> par = getValues(qq, new String[]{uid, module_id});
                    if (par.size() > 0) {
                        parentUID = par.get(0).get("parentid");
                        parentCaption = getEntityHeading(module_id, parentUID);
                    }
                } else {
                    if (childtypes.get(module_id) != null)
                        count = childtypes.get(module_id);
                }
            }
            // No relations leave count empty, so no parentheses are shown.
            if (count.length() > 0)
                count = "(" + count + ")";
            // Names over 35 characters on tablets, or over 20 elsewhere, are cut and get "..."
            // added; a 25-character name on a phone becomes its first 20 characters plus "...".
            try {
                if (Me.isTablet()) {
                    if (listname.length() > 35)
                        listname = listname.substring(0, 35) + "...";
                } else {
                    if (listname.length() > 20)
                        listname = listname.substring(0, 20) + "...";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap1.put("context_id", module_id);
            HashMap1.put("listview", listview);
            HashMap1.put("listname", listname);
            HashMap1.put("relcount", count);
            HashMap1.put("menuname", menuname);
            HashMap1.put("parent", parentCaption);
            HashMap1.put("module_type", module_type);
            HashMap1.put("context_label", context_label);
            HashMap1.put("condition_readonly", condition_readonly);
            HashMap1.put("demotext", "");
            HashMap1.put("icon", Me.getModuleListIcon(module_id));
            // The add button appears only on list contexts (listview "1") that are neither
            // read-only in cad_menuitems nor made read-only by their condition.
            if ("1".equals(listview)) {
                if (!"1".equals(readonly))
                    if (!condition_read)
                        HashMap1.put("addbtn", R.drawable.add);
            }
            HashMap1.put("parentId", moduleId);
            HashMap1.put("parentUID", parentUID);
            // strGrps records the labels already seen, in the form "||*label*", so a later context
            // with the same label joins the stored child list instead of adding a second header.
            // Two contexts labelled Sales give one header in the result and a Sales child list of
            // two entries in childrecords.
            if (!"medefault".equals(context_label)) {
                if (strGrps.contains("*" + context_label + "*")) {
                    ArrayList<HashMap<String, Object>> ll = (ArrayList<HashMap<String, Object>>) childrecords.get(context_label);
                    HashMap1.put("demotext", "         ");
                    ll.add(HashMap1);
                } else {
                    // Both branches add the same header entry (listview and module_type "12") and
                    // start the child list; they differ only in the order of the statements.
                    if (strGrps.length() == 0) {
                        String displayName = Me.getMessage(context_label);
                        HashMap<String, Object> subMap = new HashMap<String, Object>();
                        subMap.put("context_id", module_id);
                        subMap.put("listview", "12");
                        subMap.put("listname", displayName);
                        subMap.put("relcount", "");
                        subMap.put("menuname", displayName);
                        subMap.put("parent", "");
                        subMap.put("module_type", "12");
                        subMap.put("view_mode", "1");
                        HashMap1.put("demotext", "         ");
                        subMap.put("context_label", context_label);
                        Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                        subMap.put("icon", transparentDrawable);
                        returnvalues.add(subMap);
                        strGrps += "||*" + context_label + "*";
                        ArrayList<HashMap<String, Object>> ll = new ArrayList<HashMap<String, Object>>();
                        HashMap1.put("demotext", "         ");
                        ll.add(HashMap1);
                        childrecords.put(context_label, ll);
                    } else {
                        strGrps += "||*" + context_label + "*";
                        ArrayList<HashMap<String, Object>> ll = new ArrayList<HashMap<String, Object>>();
                        HashMap1.put("demotext", "         ");
                        ll.add(HashMap1);
                        childrecords.put(context_label, ll);
                        String displayName = Me.getMessage(context_label);
                        HashMap<String, Object> subMap = new HashMap<String, Object>();
                        subMap.put("context_id", module_id);
                        subMap.put("listview", "12");
                        subMap.put("listname", displayName);
                        subMap.put("relcount", "");
                        subMap.put("menuname", displayName);
                        subMap.put("parent", "");
                        subMap.put("module_type", "12");
                        subMap.put("view_mode", "1");
                        HashMap1.put("demotext", "         ");
                        subMap.put("context_label", context_label);
                        Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                        subMap.put("icon", transparentDrawable);
                        returnvalues.add(subMap);
                    }
                }
            } else {
                returnvalues.add(HashMap1);
            }
        }
        ((MobileEdgeApp) MeMain.me.getApplicationContext()).setContextGroupedRecordsCache(childrecords);
        // The grouped children reach callers only through the application cache set just above,
        // not through this list.
        return returnvalues;
    }


	
	/**
	 * Returns the child records of parentUID in module contextId, found through me_datarelation
	 * and sorted by the context's me_sortfields entry. Every column of each child is formatted and
	 * each row gets an icon, as in the list builders.
	 */
	public ArrayList<Map<String, ?>> getContextList(String parentUID, String contextId, ArrayList<String> displayFields)
	    {
		ArrayList<Map<String, ?>> returnvalues = new ArrayList<Map<String, ?>>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String orderBy = "";
		// The sort comes from me_sortfields for the context module, not from the cached module
		// description; with no row, orderBy stays empty and no ORDER BY is added.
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
			// The left outer join keeps relation rows whose child record is missing; such rows
			// have all b.* columns null and come back as maps of empty strings.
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
					// Null values were already turned into "", so empty and null values both skip
					// conversion.
					if (fType!=null && value.length()>0) {
						// field types: 10 date-time, 8 time, 3 date, 4 reference
						int field_type = Integer.parseInt(fType);
						if (field_type == 10) {
							SimpleDateFormat formatter = new SimpleDateFormat(
									"dd MMM yyyy hh:mm a");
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
							// A column with no form-field type makes parseInt fail on null; the
							// empty catch then skips icon matching for it.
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
	
	/**
	 * Maps each form field tag of the module to its field_type, and also "len_" plus the tag to
	 * its field_length, all as strings. Example: a row (STATUS, 5, 12) gives {STATUS=5,
	 * len_STATUS=12}. The list builders read the len_ entry as a keyword id for type 5 and as a
	 * module id for type 4.
	 */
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
	
	/**
	 * For each child of the parent whose child type is a module marked grouped = 1, builds one
	 * activity row with getActivityContextList, in the order me_datarelation returns them.
	 */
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
					// parentType is passed as getActivityContextList's parentID argument, which
					// that method uses as the module of type 4 references.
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
	
	/**
	 * Reads the record uid = parentUID from medata_contextId and returns it as one map. Sort
	 * fields go under the keys sortfield1, sortfield2 and so on, heading fields under their tags,
	 * and icon, uid, auto_number and moduleId are added. Values are formatted by type; if no
	 * record matches, the map is empty.
	 */
	public HashMap<String, Object> getActivityContextList(String parentID, String contextId,String  parentUID)
	{
		// Sort fields include NONE placeholders when the module has a
		// description_fields_vec_with_blank entry, so the positions of sortfieldN stay fixed.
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
						// Placeholder slots stay empty but still fill their sortfieldN key, so the
						// layout keeps its positions.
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
										"dd MMM yyyy hh:mm a");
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
								// Here a reference resolves against the parentID module, not
								// against the field's own field_length as the list builders do.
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
						// Keys are 1-based: the first sort field lands in sortfield1.
						dataHash.put("sortfield"+(i+1), value);
					}
					for(int i=0;i<headingfields.size();i++)
					{
						String value="";
						String heading = headingfields.get(i);
						value = cursor.getString(cursor.getColumnIndex(heading));
						// Empty or null heading values are left out of the map instead of being
						// stored as "".
						if(value==null || value.length()==0) continue;
						String fType  = fieldTypes.get(heading);
						if (fType!=null && value.length()>0) {
							int field_type = Integer.parseInt(fType);
							if (field_type == 10) {
								SimpleDateFormat formatter = new SimpleDateFormat(
										"dd MMM yyyy hh:mm a");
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
	/**
	 * Returns the 30 most recent alerts grouped by received day. The map key is the day in "MMM
	 * dd" form and each list is newest first. Alert types 7, 8 and 9 that have a status get the
	 * status in front of the title and the "alert sent" text after it in process.
	 */
	public HashMap<String, List<Map<String, Object>>> getAlertList() 
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		List<Map<String, Object>> details = new LinkedList<Map<String, Object>>();
		HashMap<String,List<Map<String, Object>>> hash;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			// The ORDER BY sets the newest-first order that the day grouping below relies on.
			String query = "select * from me_alertdata order by received_date desc limit 30";
			android.database.Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			hash = new HashMap<String,List<Map<String, Object>>>();
			Set<String> dateSets = new HashSet<String>();
			String dateString = "";
			while (cursor.isAfterLast() == false) {
				Map<String, Object> info = new HashMap<String, Object>();
				// Columns are read by position 1 to 9, so this depends on me_alertdata's column
				// order; position 0 is not read.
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
				// alert_type is parsed with no catch, so every stored alert type must be numeric.
				int alrttype = Integer.parseInt(alert_type);
				// for alert types 8, 9 and 7 the status is shown in the title
				if((alrttype==8 || alrttype==9 
					|| alrttype == 7) && status.length()>0)
				{
					process = title + " - " + Me.getMessage("alert.send", R.string.alert_sent);
					title = status  + ", " + title;
				}
				// received_date holds epoch milliseconds; the day key and the time are formatted
				// in the device time zone, e.g. "Mar 05" and "02:30 PM".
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
				else if(cursor.isLast() && dateString.equals(dateofAlert))
				{
					details.add(info);
					hash.put(dateString,details);
				}
				else if(dateSets.contains(dateofAlert))
				{
					details.add(info);
				}else
				{
					// A new day closes the previous list under its key before a fresh list is
					// started.
					hash.put(dateString,details);
					dateSets.add(dateofAlert);
					details = new LinkedList<Map<String, Object>>(); 
					details.add(info);
					dateString=dateofAlert;
					// the last alert alone on its day gets its own section
					if(cursor.isLast())
						hash.put(dateString,details);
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
	
	/**
	 * Turns a reference into display text: the heading field values of record uid in module
	 * moduleid, each followed by a space, so "North" and "Office" give "North Office ". It returns
	 * null when the module has no heading-field entry, the uid itself when no record matches, and
	 * "" when all the record's heading values are empty. Every non-null result is also stored in
	 * the parent-heading cache, keyed by uid alone.
	 */
	public String getReferenceFieldValue(String moduleid,String uid)
	{
		HashMap<String,Object> headingFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getHeadingFieldStore();     
		// The heading-field cache is built from cad_menuitems on first use.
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
	/**
	 * Returns the matching medata_ row as one flat column map; with several matches each column
	 * keeps the last row's value, and no match gives an empty map. filter is raw SQL after WHERE,
	 * so callers must escape values themselves, as getRelatedListInfo does.
	 */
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
	
	/**
	 * Same flat map, looked up by auto_number when isWithAutoNumber is true. Otherwise the same
	 * value is matched against both uid and devicerowid. A null uid is searched as "".
	 */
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



	NativeUtils							nativeUtils	= null;

	/**
	 * Rebuilds one lookup response as a tag-to-value map. xmltags and display_value hold parallel
	 * lists separated by "#sep#": "A#sep#B" with "1#sep#" gives {A=1, B=""}.
	 */
	public HashMap <String, ?> getLookupItemDetails(String uid, String responseid)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String seperator;
		Cursor crsr;
		String query;
		HashMap <String, String> details = new HashMap <String, String>();
		query = "select xmltags, display_value from me_lookupresponse where uid = ? and response_id = ?";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			crsr = db.rawQuery(query, new String[] { String.valueOf(uid), String.valueOf(responseid) });
			seperator = "#sep#";
			if (crsr.getCount() > 0) {
				crsr.moveToFirst();
				while (!crsr.isAfterLast()) {
					String tag = crsr.getString(0);
					String value = crsr.getString(1);
					String[] xmltag_array = tag.split(seperator);
					// The -1 limit keeps trailing empty values, so the value list is as long as
					// the tag list.
					String[] dispval_array = value.split(seperator, -1);

					for (int i = 0; i < xmltag_array.length; i++) {
						details.put(xmltag_array[i].toString(), dispval_array[i].toString());
					}
					crsr.moveToNext();
				}
			}
			crsr.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return details;
	}

	/**
	 * Returns the module's parsed title fields from the description cache, building the cache
	 * first if it is empty. When title_fields_vec is absent, it returns headingfield1 to
	 * headingfield3 with blanks left out.
	 */
	public ArrayList<String> getHeadingFields(String moduleid)
	{
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
				.getMeModuleDescription();
		if (persistantStore == null) {
			persistantStore = getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		ArrayList<String> headerf = (ArrayList<String>) moduleDetails.get("title_fields_vec");
		if (headerf == null) {
			headerf = new ArrayList<String>();
			for (int i = 1; i <= 3; i++) {
				String headingfield = (String) moduleDetails.get("headingfield" + i);
				if (headingfield.length() > 0) {
					headerf.add(headingfield);
				}
			}
			return headerf;
		}

		return headerf;
	}


	/**
	 * Lists every field placed in a field group of the module by joining cad_fieldgroups to
	 * cad_formfields, so a field in two groups appears twice. A null viewtoken becomes "", while
	 * the other columns keep their nulls.
	 */
	public ArrayList<HashMap<String, String>> getFormFieldLabels(String moduleId)
	{
		ArrayList<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String query = null;
		query = "select a.field_id, a.xml_tag, a.field_label, a.field_type, a.field_length, b.group_id, b.viewtoken, a.attributes, a.other from cad_fieldgroups b join cad_formfields a on b.field_id = a.field_id where b.module_id = ?";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor crsr = db.rawQuery(query, new String[] { moduleId });
			crsr.moveToFirst();

			while (!crsr.isAfterLast()) {
				HashMap<String, String> fieldDetails = new HashMap<String, String>();

				fieldDetails.put("field_id", crsr.getString(0));
				fieldDetails.put("xml_tag", crsr.getString(1));
				fieldDetails.put("field_label", crsr.getString(2));
				fieldDetails.put("field_type", crsr.getString(3));
				fieldDetails.put("field_length", crsr.getString(4));	
				fieldDetails.put("group_id", crsr.getString(5));
				
				fieldDetails.put("viewtoken", (crsr.getString(6) == null) ? "" : crsr.getString(6));
				fieldDetails.put("attributes", crsr.getString(7));
				fieldDetails.put("other", crsr.getString(8));
				details.add(fieldDetails);
				crsr.moveToNext();
			}
			crsr.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return details;
	}

	/**
	 * Raw cad_fieldgroups rows of the module as column maps, with nulls stored as "".
	 */
	public ArrayList<HashMap<String, String>> getFormFieldGroups(String moduleid)
	{
		ArrayList<HashMap<String, String>> fieldData = new ArrayList<HashMap<String, String>>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String query = null;
		query = "select * from cad_fieldgroups where module_id = ?";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor crsr = db.rawQuery(query, new String[] { moduleid });
			crsr.moveToFirst();
			while (!crsr.isAfterLast()) {
				HashMap<String, String> dataHash = new HashMap<String, String>();
				for(int j=0;j<crsr.getColumnCount();j++){
					String s = crsr.getString(j) == null ? "" : crsr.getString(j);
					dataHash.put(crsr.getColumnName(j),s);
				}
				fieldData.add(dataHash);
				crsr.moveToNext();
			}
			crsr.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return fieldData;
	}
	/**
	 * All form fields of the module in field_id order, with tag, label, type and attributes;
	 * unlike getFormFieldLabels it does not need the fields to be in groups.
	 */
	public ArrayList<HashMap<String, String>> getFormFieldLabelsForlookup(String moduleId)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		ArrayList<HashMap<String, String>> fieldData = new ArrayList<HashMap<String, String>>();
		String query = "select xml_tag, field_label, field_type, attributes from cad_formfields where module_id = ? order by field_id";
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor crsr = db.rawQuery(query, new String[] { moduleId });
			crsr.moveToFirst();
			while (!crsr.isAfterLast()) {
				HashMap<String, String> details = new HashMap<String, String>();

				details.put("xml_tag", crsr.getString(0));
				details.put("field_label", crsr.getString(1));
				details.put("field_type", crsr.getString(2));
				details.put("attributes", crsr.getString(3));
				fieldData.add(details);
				crsr.moveToNext();
			}
			crsr.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return fieldData;
	}

	/**
	 * Returns the element names of a keyword list. If any row has a parent_element, it returns
	 * only a single marker: "KWHASPARENT" plus the text before the first "|" of that
	 * parent_element, so "12|Open" gives ["KWHASPARENT12"]. That parent_element must contain a
	 * "|". The int id is concatenated into the SQL text.
	 */
	public ArrayList<String> getKeywordsForNewAndEdit(int keyword_id)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select element_name, parent_element from cad_keyword where keyword_id = " + keyword_id;
			Cursor crsr = db.rawQuery(query, null);
			crsr.moveToFirst();
			ArrayList<String> keys = new ArrayList<String>();
			while (!crsr.isAfterLast()) {
				if (crsr.getString(1) != null) {
					String parent_el = crsr.getString(1);
					// Names gathered before the first row with a parent are thrown away.
					keys.clear();
					keys.add("KWHASPARENT" + parent_el.substring(0, parent_el.indexOf("|")));
					break;
				}
				else {
					keys.add(crsr.getString(0));
				}
				crsr.moveToNext();
			}
			crsr.close();
			return keys;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}

	/**
	 * All element names of a keyword list, in table order.
	 */
	public ArrayList<String> getKeywords(int keyword_id)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select element_name from cad_keyword where keyword_id = " + keyword_id;
			Cursor crsr = db.rawQuery(query, null);
			crsr.moveToFirst();
			ArrayList<String> keys = new ArrayList<String>();
			while (!crsr.isAfterLast()) {
				keys.add(crsr.getString(0));
				crsr.moveToNext();
			}
			crsr.close();
			return keys;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}
	
	/**
	 * Element names of a keyword list filtered by parent value. A row without parent_element is
	 * always kept; a row with one is kept only when parent_value exactly equals one of its
	 * "||"-separated entries. parent_element "A||B" is kept for "B" but not for "C".
	 */
	public ArrayList<String> getKeywordsWithCondition(String keyword_id,String parent_value)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select element_name, parent_element from cad_keyword where keyword_id = ?";
			Cursor crsr = db.rawQuery(query, new String[] { String.valueOf(keyword_id) });
			crsr.moveToFirst();
			ArrayList<String> keys = new ArrayList<String>();
			while (!crsr.isAfterLast()) {
				if (crsr.getString(1) != null) {
					String parent_el = crsr.getString(1);
					String prntel[] = parent_el.split(Pattern.quote("||"));
					List<String> condtnList = Arrays.asList(prntel);
					if(condtnList.contains(parent_value)){
						keys.add(crsr.getString(0));
					}
				}
				else {
					keys.add(crsr.getString(0));
				}
				crsr.moveToNext();
			}
			crsr.close();
			return keys;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}

	/**
	 * Turns an alias back into its element name within the keyword list of any form field with
	 * this xml tag, in any module. Returns "" when nothing matches.
	 */
	public String getKeywordFromId(String aliasname, String xmltag)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String keyword_name = null;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select element_name from cad_keyword a where a.alias_name = ? and a.keyword_id in (select field_length from "
					+ "cad_formfields where xml_tag = ?)";
			Cursor crsr = db.rawQuery(query, new String[] { aliasname, xmltag });
			if (crsr.getCount() > 0) {
				crsr.moveToFirst();
				keyword_name = crsr.getString(0);
			}
			else {
				keyword_name = "";
			}
			crsr.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return keyword_name;
	}

	/**
	 * The reverse of getKeywordFromId, element name to alias within one keyword list. It returns
	 * "" when nothing matches and makes no query when either argument is null.
	 */
	public String getAliasNameFromKeywordId(String keywordid, String elementName)
	{
		String alias_name = "";
		if (keywordid != null && elementName != null) {
			DataBaseHelper myDbHelper = new DataBaseHelper();
			try {
				myDbHelper.openDataBase();
				SQLiteDatabase db = myDbHelper.getWritableDatabase();

				String query = "select alias_name from cad_keyword where keyword_id = ? and element_name = ?";
				Cursor crsr = db.rawQuery(query, new String[] { keywordid, elementName });
				if (crsr.getCount() > 0) {
					crsr.moveToFirst();
					alias_name = crsr.getString(0);
				}
				else {
					alias_name = "";
				}
				crsr.close();
			}
			catch (SQLException sqle) {
				throw sqle;
			}
			finally {
				myDbHelper.close();
			}
		}
		return alias_name;
	}

	/**
	 * Returns the xml tag of a form field whose field_length equals the keyword id, or the id
	 * itself when no field matches, or null for a null id.
	 */
	public String getXmlTagFromKeywordId(String keywordid)
	{
		String xml_tag = null;
		if (keywordid != null) {
			DataBaseHelper myDbHelper = new DataBaseHelper();
			try {
				myDbHelper.openDataBase();
				SQLiteDatabase db = myDbHelper.getWritableDatabase();
				String query = "select xml_tag from cad_formfields where field_length = ?";
				Cursor crsr = db.rawQuery(query, new String[] { keywordid });

				if (crsr.getCount() > 0) {
					crsr.moveToFirst();
					xml_tag = crsr.getString(0);
				}
				else {
					xml_tag = keywordid;
				}
				crsr.close();
			}
			catch (SQLException sqle) {
				throw sqle;
			}
			finally {
				myDbHelper.close();
			}
			return xml_tag;
		}
		else return keywordid;
	}

	/**
	 * Lists the responses of lookup lookupId, each as a responseid plus a display string: the
	 * module's heading values found in the response, joined by ", ". Headings NAME and CITY with
	 * NAME=North, CITY=Paris give "North, Paris". The result is null, not empty, when the lookup
	 * has no responses.
	 */
	public ArrayList<HashMap<String, String>> getLookupList(String moduleId, String lookupId)
	{
		ArrayList<String> headings = getHeadingFields(moduleId);
		DataBaseHelper myDbHelper = new DataBaseHelper();
		ArrayList<HashMap<String, String>> vecData = null;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor crsr;
			String query, seperator;
			query = "select response_id, xmltags, display_value from me_lookupresponse where uid = ?";
			crsr = db.rawQuery(query, new String[] { lookupId });
			seperator = "#sep#";
			if (crsr.getCount() > 0) {
				vecData = new ArrayList<HashMap<String, String>>();
				crsr.moveToFirst();
				HashMap<String, String> hash = null;
				while (!crsr.isAfterLast()) {
					String response_id = crsr.getString(0);
					String xmltags = crsr.getString(1);
					String dispValues = crsr.getString(2);
					String[] xmltag_array = xmltags.split(seperator);
					// The -1 limit keeps trailing empty display values aligned with their tags.
					String[] dispval_array = dispValues.split(seperator, -1);
					hash = new HashMap<String, String>();
					for (int j = 0; j < xmltag_array.length; j++) {
						hash.put(xmltag_array[j], dispval_array[j]);
					}
					boolean containsComma = false;
					Object objval = null;
					String dispStr = "";
					for (int k = 0; k < headings.size(); k++) {
						objval = hash.get(headings.get(k).toString());
						if (objval != null) {
							dispStr += (String) objval + ", ";
							containsComma = true;
						}
					}
					// The trailing ", " (2 characters) is removed only when at least one heading
					// value was added.
					if (containsComma) {
						dispStr = dispStr.substring(0, dispStr.length() - 2);
					}
					HashMap<String, String> hashdata = new HashMap<String, String>();
					hashdata.put("responseid", response_id);
					hashdata.put("displayvalue", dispStr);
					vecData.add(hashdata);
					crsr.moveToNext();
				}
			}
			crsr.close();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}

		return vecData;
	}

	/**
	 * Inserts a record into medata_moduleId and returns the new rowid, or -1 on failure. After a
	 * successful insert it passes the values to NativeUtils for modules 2, 3 and 6 when the
	 * matching copy flag is on. "uid" is named as the null-column hack, so an empty ContentValues
	 * still inserts a row.
	 */
	public long setEntityValues(String moduleId, ContentValues values)
	{
		// Copy flags come from the application's copy-field cache, built from cad_options by
		// dataForCopyFieldsStore when it is missing.
		HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getCopyFieldStore();
		if (copyfieldsStore == null) {
			copyfieldsStore = dataForCopyFieldsStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
		}
		boolean iscopycontacttoaddrbook = (Boolean) copyfieldsStore.get("iscopycontacttoaddressbook");
		boolean iscopyleadstoaddrbook = (Boolean) copyfieldsStore.get("iscopyleadtoaddressbook");
		boolean iscopytocalendar = (Boolean) copyfieldsStore.get("iscopytocalendar");
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			long rowId = db.insert("medata_" + moduleId, "uid", values);
			if (moduleId.equals("2") && rowId != -1) {
				if (iscopycontacttoaddrbook) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					// The open database handle is passed on; the helper is closed in finally only
					// after NativeUtils returns.
					nativeUtils.copyContactsToAddressBook(values, db, true);
				}
			} else if (moduleId.equals("3") && rowId != -1) {
				if (iscopyleadstoaddrbook) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					nativeUtils.copyLeadsToAddressBook(values, db, true);
				}
			} else if (moduleId.equals("6") && rowId != -1) {
				if (iscopytocalendar) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					nativeUtils.copyToCalenadar(values, db, true);
				}
			}

			return rowId;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}
	/**
	 * Records one parent-child link in me_datarelation; the type arguments are module ids and the
	 * UID arguments record ids. Existing links are not checked, so calling twice stores two rows.
	 * Returns the rowid, or -1.
	 */
	public long setDataRelation(String parentId, String parentUID, String childId, String childUID)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		long rowId;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("parenttype", parentId);
			cv.put("childtype", childId);
			cv.put("parentid", parentUID);
			cv.put("childid", childUID);
			rowId = db.insert("me_datarelation", "parenttype", cv);
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
		return rowId;
	}

	/**
	 * Deletes every relation where the uid is the child, then every relation where it is the
	 * parent; only the second delete's row count is returned.
	 */
	public long removeDataRelation(String childUID)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			long rowId = db.delete("me_datarelation", "childid=?", new String[] { childUID });
			rowId = db.delete("me_datarelation", "parentid=?", new String[] { childUID });
			return rowId;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}

	/**
	 * Updates the record matching uid or devicerowid from a list of maps with the keys attributes,
	 * fieldname and fieldvalue. Attribute 1 stores an int, and an empty value there becomes 0;
	 * other attributes store text, and an empty value becomes NULL. Example: {attributes=1,
	 * fieldname=QTY, fieldvalue=""} writes QTY=0. Returns the number of rows changed.
	 */
	public long updateEntityValues(String moduleId, String uid, ArrayList<HashMap<String, String>> values)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			HashMap<String, String> detail;
			for (int i = 0; i < values.size(); i++) {
				detail = values.get(i);
				// attributes, and fieldvalue for attribute 1, must be numeric: parseInt throws and
				// nothing here catches it.
				int fieldtype = Integer.parseInt(detail.get("attributes").toString());
				String fieldname = detail.get("fieldname").toString();
				String fieldvalue = detail.get("fieldvalue").toString();

				if (fieldvalue.length() < 1) fieldvalue = null;
				if (fieldtype == 1) {
					if (fieldvalue == null) fieldvalue = "0";
					cv.put(fieldname, Integer.parseInt(fieldvalue));
				}
				else {
					cv.put(fieldname, fieldvalue);
				}
			}
			long rowId = db.update("medata_" + moduleId, cv, "uid=? or devicerowid=?", new String[] { uid, uid });
			HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
					.getCopyFieldStore();
			if (copyfieldsStore == null) {
				copyfieldsStore = dataForCopyFieldsStore();
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
			}
			boolean iscopytocalendar = (Boolean) copyfieldsStore.get("iscopytocalendar");
			if (rowId != -1) {
				// Module 6 changes are also sent to the calendar through NativeUtils when the copy
				// flag is on, using the uid and the values just written.
				if ("6".equals(moduleId) && iscopytocalendar) {
					if (nativeUtils == null) {
						nativeUtils = new NativeUtils();
					}
					nativeUtils.updateCalendarEvent(uid, cv);
				}
			}
			return rowId;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}

	}

	/**
	 * The same field-list update as updateEntityValues, followed by a call to
	 * NativeUtils.updateNativeContact with the values and the given first and last names, whatever
	 * the copy flags say.
	 */
	public long updateEntityValuesForContactAndLeads(String moduleId, String uid, ArrayList<HashMap<String, String>> values,
			String firstname, String lastname)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			HashMap<String, String> detail;
			for (int i = 0; i < values.size(); i++) {
				detail = values.get(i);
				int fieldtype = Integer.parseInt(detail.get("attributes").toString());
				String fieldname = detail.get("fieldname").toString();
				String fieldvalue = detail.get("fieldvalue").toString();

				if (fieldvalue.length() < 1) fieldvalue = null;
				if (fieldtype == 1) {
					if (fieldvalue == null) fieldvalue = "0";
					cv.put(fieldname, Integer.parseInt(fieldvalue));
				}
				else {
					cv.put(fieldname, fieldvalue);
				}
			}
			long rowId = db.update("medata_" + moduleId, cv, "uid=? or devicerowid=?", new String[] { uid, uid });

			if (rowId != -1) {
				if (nativeUtils == null) {
					nativeUtils = new NativeUtils();
				}
				nativeUtils.updateNativeContact(moduleId, uid, cv, db, firstname, lastname);
			}

			return rowId;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}

	/**
	 * Overwrites the record with this uid in medata_moduleid; the update count is discarded and 0
	 * is returned.
	 */
	public long updateFromDataDownloadParser(String moduleid, String uid, ContentValues values) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		long rowId = 0;
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			db.update("medata_" + moduleid, values, "uid=?", new String[] {uid});
			return rowId;
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			myDbHelper.close();
		}
	}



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
			// crmid is matched against uid and devicerowid against devicerowid, so either key
			// finds the record.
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
			// Deletes the record by uid. For modules 2, 3 and 6 the removal is then passed to
			// NativeUtils without checking any copy flag.
			result = db.delete("medata_" + moduleId, "uid=?", new String[] { uId });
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

			// The module's flag in "updatelist" is set, and the cached record store above cleared,
			// even when no row was deleted.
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

			// Each child is deleted from its own module table by uid; the me_datarelation rows
			// themselves stay in place.
			String child_query = "select childtype, childid from me_datarelation where parentid=?";
			Cursor cur = db.rawQuery(child_query, new String[] { pid });
			if (cur.getCount() > 0) {

				SharedPreferences activationPrefs = MeMain.me.getSharedPreferences("updatelist", 0);
				SharedPreferences.Editor prefsEditor = activationPrefs.edit();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {

					String moduleid = cur.getString(0);
					String childid = cur.getString(1);

					db.delete("medata_" + moduleid, "uid=?", new String[] { childid });
					// The cursor moves on before the cache reset, but moduleid was read earlier,
					// so the cleared store belongs to the child just deleted.
					cur.moveToNext();
					((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleid, null);
					prefsEditor.putBoolean(moduleid, true);
					result = 0;
				}
				cur.close();
				// Every touched module is written to "updatelist" with one commit after the loop.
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

		// Prefers the parsed all_sortfields list and falls back to the non-blank sortfield1 to
		// sortfield6 only when that list is missing or empty. The cached list itself is returned,
		// so changes made by the caller reach the module-description cache.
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
		// A new list is built, so callers such as getModuleList can add columns to it without
		// changing the cached vectors.
		ArrayList<String> sortf = new ArrayList<String>();
		ArrayList<String> headerf = new ArrayList<String>();		

		sortf = (ArrayList<String>) moduleDetails.get("description_fields_vec");
		headerf = (ArrayList<String>) moduleDetails.get("title_fields_vec");

		// Rebuilds from sortfield1..6 and headingfield1..3 only when both parsed vectors are
		// absent. Description tokens A, BLANK, B with title T give [A, B, T].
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
			// Blank slots become NONE1 to NONE6 by their 1-based position, so the result keeps six
			// entries: sort fields A, blank, B and three blanks give [A, NONE2, B, NONE4, NONE5,
			// NONE6]. The module must have a cad_menuitems row.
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
			persistantStore = getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleId);

		ArrayList<String> sortf = new ArrayList<String>();
		// The with_blank vector uses 0-based NONE placeholders and is padded to six entries, which
		// keeps getActivityContextList's sortfieldN keys in their positions. Without that vector,
		// only non-blank sort fields are returned.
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
					// Placeholders here are 0-based (NONE0 to NONE5), unlike the 1-based ones from
					// getEntitySortFieldsWithNONE.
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
		// Returns the stored counter and stores the counter plus one, so calls give 1, 2, 3 and so
		// on. An empty me_uniqueid returns 1 and inserts 2.
		int uniqueId = 0;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select * from me_uniqueid", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				uniqueId = (int) cursor.getInt(0);
				// The update has no WHERE, so it writes the value into every row of me_uniqueid.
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
		// The same counter scheme on the notificationid column, starting at 120000 when the table
		// is empty. A row that exists with a null notificationid reads as 0, because getInt
		// returns 0 for null.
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
			// All rows go in one transaction and are committed together. SQLiteDatabase.insert
			// returns -1 for a row it cannot insert instead of throwing, so one bad row does not
			// stop the rest.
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
			// Queued rows are later read by sendFromQueue in auto_number order.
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
		// The copy-field cache is read without being built here, so it must already be filled
		// before this method runs.
		HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
				.getCopyFieldStore();
		boolean iscopycontacttoaddrbook = (Boolean) copyfieldsStore.get("iscopycontacttoaddressbook");
		boolean iscopyleadstoaddrbook = (Boolean) copyfieldsStore.get("iscopyleadtoaddressbook");
		boolean iscopytocalendar = (Boolean) copyfieldsStore.get("iscopytocalendar");

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			int query_size = queries.size();
			for (int i = 0; i < query_size; i++) {
				ContentValues cv = queries.get(i);
				// Each ContentValues carries its module id under Type and the server id under SID.
				// Both are removed, and SID is stored as uid with istemporary "0". Example:
				// {Type=1, SID=X9, NAME=A} goes into medata_1 as {NAME=A, uid=X9, istemporary=0}.
				String moduleid = cv.getAsString("Type");
				String uid = cv.getAsString("SID");
				cv.remove("Type");
				cv.remove("SID");
				cv.put("uid", uid);
				cv.put("istemporary", "0");
				// queries.get(i) is the same object as cv, so the removals above are what gets
				// inserted.
				long rowid = db.insert("medata_" + moduleid, null, queries.get(i));
				if (rowid != -1) {
					result = result + 1;
				}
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

				// The module is flagged in "updatelist" once per record, each time with its own
				// commit.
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
		// The module id is added to the caller's values under ModuleId before they reach the
		// in-memory record store; nothing is written to the database here.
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
		// conditionField is concatenated as a column name followed by "=?": ("cad_modulerules",
		// cv, "auto_number", "7") runs an UPDATE with WHERE auto_number=? and binds "7". A null
		// conditionField updates every row.
		long rowId;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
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
		// Uses the caller's open database and leaves closing it to the caller.
		try {
			db.execSQL(query);
		} catch (SQLException sqle) {
			throw sqle;
		}
	}

	/**
	 * Replaces me_login with a single row for this user, then rewrites the "userdet" preferences
	 * with the name, the password encrypted through MeHash, the owner and the compatibility
	 * version. username is kept only in preferences, and the password only in encrypted form.
	 */
	public void updateUserLoginDetails(String user, String isremember, String status, String userid, String username,
			String password, String compVer) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		ContentValues cv;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The old login is removed first, so me_login holds exactly one row afterwards.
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
		// The stored compatibility version is read before clear() empties the file, so it survives
		// a null compVer. With nothing stored, the bundled compatibilityVersion string is used.
		if (compVer == null) {
			compVer = deviceRequestPref.getString("compatibilityVer",
					MeMain.me.getString(R.string.compatibilityVersion));
		}
		String aesEncripted = new MeHash().getAESEncripted(password);

		SharedPreferences.Editor prefsEditor = deviceRequestPref.edit();
		prefsEditor.clear();
		prefsEditor.putString("name", username);
		prefsEditor.putString("pwd", aesEncripted);
		prefsEditor.putString("owner", user);
		prefsEditor.putString("compatibilityVer", compVer);
		prefsEditor.commit();
	}

	/**
	 * Returns owner from the first me_login row; it expects the row written by
	 * updateUserLoginDetails, since there is no count check.
	 */
	public String getOwner() {
		String owner = "";
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select owner from me_login", null);
			cursor.moveToFirst();
			owner = cursor.getString(0);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
		return owner;
	}

	/**
	 * Searches sqlite_master by name, so an index, view or trigger with that name also counts as
	 * existing.
	 */
	public boolean isTableExist(String table) {
		DataBaseHelper dbHelper = new DataBaseHelper();
		boolean exist = false;
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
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

	/**
	 * Depth-first walk over cad_context. It adds each context of moduleid that is not already in
	 * associated and is not parentid, then recurses into the list contexts (listview "1") with
	 * onlyList true, so deeper levels add list contexts only. The associated list is input, output
	 * and the visited set that stops the recursion.
	 */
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

					if (context_id.equals(hash.get("context_id").toString())) {
						associatedExist = true;
					}
				}
				if (!associatedExist && !context_id.equals(parentid)) {

					HashMap<String, String> dataHash = new HashMap<String, String>();
					dataHash.put("context_id", context_id);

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
				// The recursion runs after the cursor loop, while this helper is still open; each
				// call opens its own helper.
				getAssosiatedModules(parentid, reltd.get(i).toString(), associated, true);
			}
			cursor.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Direct contexts of the module only, with no recursion and no filtering; a missing menu name
	 * becomes the activities message.
	 */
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

	/**
	 * Module ids with grouped = 1; getRelatedListInfo adds up their child counts.
	 */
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

	/**
	 * True when cad_lookup has at least one row for the module; count() always yields one row, so
	 * moveToFirst succeeds.
	 */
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


	/**
	 * True when the module has at least one cad_context row.
	 */
	public boolean isAssociatedModulesExist(String moduleid){
		boolean flag=false;
		 DataBaseHelper dbase = new DataBaseHelper();
		 try{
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
	/**
	 * Module 102 gets the localized activities text with no query. Other modules read listname,
	 * and an unknown module gives "".
	 */
	public String getModuleName(String moduleid) {
		String[] returnVal = {""};
		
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

	/**
	 * Like getModuleName but reads menuname, and there is no count check, so the module must exist
	 * in cad_menuitems.
	 */
	public String getModuleMenuName(String moduleid) {
		String[] returnVal = {""};
		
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
			
			basecursor.moveToFirst();
			returnVal[0] = basecursor.getString(0);
		} catch (SQLException sqle) {

			throw sqle;

		} finally {
			 dbase.close();
		}
		return returnVal[0];
	}
	
	

	/**
	 * Module id to listname for every menu item.
	 */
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

	/**
	 * For each sort field of the module, finds a form field with that tag and collects its label
	 * and tag in two parallel lists, returned as [labels, tags]. The outer list is empty when no
	 * tag matched. The search is by tag across all modules and the first row is used; tags with no
	 * form field are skipped in both lists, so they stay aligned.
	 */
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
		if (field_label.size() > 0) {
			vec.add(field_label);
			vec.add(xml_tag);
		}
		return vec;
	}

	/**
	 * Builds one OR query over the given tags and returns tag to field_type plus "len_" plus tag
	 * to field_length. The search is by tag across all modules, so a tag present in two modules
	 * ends up with whichever row is read last.
	 */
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

	/**
	 * Module id to its medata_ row count as text, with one count query per menu item. A module
	 * without a data table makes rawQuery throw, and the exception is passed on.
	 */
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

	/**
	 * The same counts keyed by list name, but a failing count query is caught and that module is
	 * left out instead of stopping the whole list.
	 */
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
			// Empties every module table listed in cad_menuitems and flags each module in
			// "updatelist", then clears the lookup, alert, relation, edited, temp and
			// request-queue tables. The in-memory record store was cleared before the database was
			// opened.
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select module_id from cad_menuitems";
			Cursor basecursor = db.rawQuery(query, null);
			basecursor.moveToFirst();
			while (basecursor.isAfterLast() == false) {
				String module_id = basecursor.getString(0);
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
			
			// Copies made through NativeUtils are removed before me_addressbookuid, the table of
			// meuid to address book index, is emptied.
			if(nativeUtils == null)
				nativeUtils = new NativeUtils();
			nativeUtils.removeAllContactsFromNative();
			nativeUtils.removeAllCalendarEventsFromNative();
			db.execSQL("delete from me_addressbookuid");
			// Attachments and the log are cleared last, after every table delete has run.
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
			// Responses are removed before the request row that owns them, both by the same uid.
			db.delete("me_lookup", "uid=?", new String[]{uid});

		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}

	}

	/**
	 * Returns the userid of a remembered login (isremember = 1), or "". When one is found, every
	 * me_login row is also marked isvalid "0".
	 */
	public String getLoginUsername() {
		String username = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
			String query = "select userid from me_login where isremember = 1";
			Cursor basecursor = db.rawQuery(query, null);
			if (basecursor.getCount() > 0) {
				basecursor.moveToFirst();
				username = basecursor.getString(0);

				ContentValues values = new ContentValues();
				values.put("isvalid", "0");
				db.update("me_login", values, null, null);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			 dbase.close();
		}
		return username;

	}

	/**
	 * Reads the blob column named by field from the module's cad_menuitems row and returns it as a
	 * 48 by 48 drawable. The result is null when the row or blob is missing or the bytes do not
	 * decode. field goes into the SQL text as a column name.
	 */
	public Drawable getImageFromDB(String moduleid,String field) {
		Drawable image = null;
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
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
	
	
	/**
	 * The same as getImageFromDB for AppLogo in cad_options, scaled to 66 by 66.
	 */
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
	
	
	/**
	 * min() always returns one row, so a module with no field groups yields null here, not "".
	 */
	public String getFirstGroupid(String moduleid) {
		String groupid = "";
		DataBaseHelper dbase = new DataBaseHelper();
		try {
			dbase.openDataBase();
			SQLiteDatabase db = dbase.getWritableDatabase();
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

	/**
	 * Builds a record's display heading from its title fields, each value formatted by type and
	 * followed by a space. The title fields come from the pipe-separated title_fields setting,
	 * looked up in the form-field cache under "moduleid-tag"; when that setting is empty,
	 * headingfield1 to 3 are used instead. Type 4 values recurse into the referenced module, and
	 * an empty result falls back to the uid. Title fields NAME|CITY with North and Paris give
	 * "North Paris ".
	 */
	public String getEntityHeading(String moduleid, String uid) {
		String entityHeading = "";
		DataBaseHelper dbase = new DataBaseHelper();
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription();
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		String query = null;
		ArrayList<HashMap<String, String>> heading = null;
		// The module must be in the description cache and have a title_fields entry, since both
		// are used without null checks.
		String titleFields = moduleDetails.get("title_fields").toString();
		String headingTag="";
		if(titleFields.length()>0){
			HashMap<String, Hashtable<String, String>> formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
			if(formFieldStore == null){
				((MobileEdgeApp)MeMain.me.getApplicationContext()).setFormFieldStoreWithFieldTag(dataForFormFieldsStore(true));
				formFieldStore = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getFormFieldStoreWithFieldTag();
			}
			heading = new ArrayList<HashMap<String,String>>();
			try{
				String[] titles = titleFields.split(Pattern.quote("|"));
				for (int i =0; i< titles.length; i++){
					String ttle = titles[i].trim();
					Hashtable<String,String> formV = formFieldStore.get(moduleid +"-"+ ttle);
					// A tag missing from the cache makes the HashMap constructor throw on null;
					// the catch then ends the loop, keeping the headings gathered so far.
					heading.add(new HashMap(formV));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
		
		query = "select xml_tag, field_type from cad_formfields a join cad_menuitems b on a.xml_tag = b. headingfield1 or "
				+ " a.xml_tag = b. headingfield2 or " + " a.xml_tag = b. headingfield3"
				+ " where b.module_id = ? and a.module_id = ?";
		// Fallback: tag and type for headingfield1 to 3, through getValues.
		heading = getValues(query, new String[] { moduleid, moduleid });
		}
		
		for (int i = 0; i < heading.size(); i++) {
			headingTag = headingTag + heading.get(i).get("xml_tag") + ",";
		}
		if (heading.size() > 0) {
			headingTag = headingTag.substring(0, headingTag.length() - 1);
			try {
				dbase.openDataBase();
				SQLiteDatabase db = dbase.getWritableDatabase();
				// The selected columns follow the order of heading, so cursor column k is
				// described by heading.get(k).
				query = "select "+headingTag+" from medata_"+moduleid+" where uid = ?";
				Cursor basecursor = db.rawQuery(query, new String[] { uid });
				if (basecursor.getCount() > 0) {
					basecursor.moveToFirst();
					for (int k = 0; k < basecursor.getColumnCount(); k++) {
						String value = basecursor.getString(k);
						HashMap<String,String> fieldDesc = heading.get(k);
						int field_type = Integer.parseInt(fieldDesc.get("field_type"));
						if (  value != null && value.trim().length()>0){
						
							// Types 10, 8 and 3 hold epoch milliseconds, rendered in the device
							// time zone as date-time, time or date. "hh" is the 12-hour clock, with
							// an am/pm marker for date-time only.
							if (field_type == 10) {
	
								DateFormat formatter;
								formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");
	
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
									
									// The recursion reads the referenced record's own heading, so
									// a chain of references resolves step by step.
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
		// With no headings or only empty values, the uid itself serves as the heading.
		if(entityHeading.length()==0)
			entityHeading = uid;
		
		return entityHeading;
	}

	/**
	 * The first cad_options row as a column-name map with nulls stored as ""; null when the table
	 * is empty.
	 */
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

	/**
	 * Raw copy_contacts option, or "" when absent; dataForCopyFieldsStore treats "1" and "2" as
	 * on.
	 */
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


	/**
	 * Raw copy_leads option, or "" when absent, read the same way as copy_contacts.
	 */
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
	
	
	
	
	
	/**
	 * Raw copy_calendar option, or "" when absent.
	 */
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
	
	
	
	/**
	 * True only for "Y" after trimming; the comparison is case-sensitive.
	 */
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
	


	/**
	 * Wraps a name in double quotes and doubles any quote inside it, SQLite's identifier quoting:
	 * medata_1 becomes "medata_1" and a"b becomes "a""b". A null name becomes "null" through
	 * String.valueOf.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	/**
	 * Returns true when meuid already has a row. Otherwise it stores (meuid, index) and returns
	 * false, so the first call for a uid reports false and later calls true.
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
	 * Keyword cache mapping "tag$alias" to the element name for every form field whose
	 * field_length is a keyword id: tag STATUS, alias Open and element E1 give "STATUS$Open"
	 * mapped to E1.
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
	 * Every cad_formfields row as a Hashtable, keyed "moduleid-tag" when isWithFieldTag is true
	 * (the form getEntityHeading looks up) or by field_id otherwise. Nulls become "" because
	 * Hashtable rejects null values.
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
	 * Module id to its non-blank headingfield1 to 3, the cache getReferenceFieldValue reads. A
	 * module with no heading fields maps to an empty list, which that method then queries with no
	 * named columns.
	 */
	public HashMap<String, Object> dataForHeadingFieldsStore() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select module_id, headingfield1, headingfield2, headingfield3 from cad_menuitems";
			Cursor cursor = db.rawQuery(query, null);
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
	 * Reads the three copy options with three separate queries and stores both the raw strings and
	 * booleans that are true for "1" or "2". setEntityValues, updateEntityValues and
	 * insertForDownload read the booleans.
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
	 * Sends queued requests one at a time, lowest auto_number first, to the server's /CRMRecords
	 * address. Each pass opens the database, takes the first row, posts its xml_data, deletes the
	 * row by requestid once a stream comes back, and hands the stream to ReadStream. It stops when
	 * the queue is empty, when the server returns no stream (the row stays queued), or after 25
	 * passes.
	 */
	public void sendFromQueue() {
		String serverurl = Me.getServerURL() + "/CRMRecords";
		// At most 25 sends per call; any further rows wait for the next call.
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
				// Database errors are logged, not thrown; hash then stays null and the loop ends.
				Me.appLog("Exception: sendFromQueue: " + ex.getMessage());
			} finally {
				myDbHelper.close();
			}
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
				Me.appLog("Server returned NULL stream");
				break;
			}
		}
	}

	/**
	 * count(*) always returns one row, so moveToFirst succeeds even on an empty queue.
	 */
	public boolean isRecordsExistInRequestQueue() {
		boolean isExist = false;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select count(*) from me_requestqueue";
			Cursor cursor = db.rawQuery(query, null);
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
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// replace() rewrites every occurrence of uid inside the value of every row, not only
			// exact matches, so the temporary id must not appear inside other ids.
			db.execSQL("update " + quoteIdentifier("medata_" + moduleid)
					+ " set uid = replace(uid, ?, ?) ", new String[] { uid,
					crmid });
			// istemporary is cleared after the swap, so this WHERE clause matches the new crmid.
			db.execSQL("update " + quoteIdentifier("medata_" + moduleid) + " set istemporary = '0' where uid = ?",
					new String[] { crmid });
			// Relations, queued requests and the calendar and address book uid maps get the same
			// swap, so references follow the record to its new id.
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

			String query = "select auto_number, xml_data from me_requestqueue";
			Cursor cursor = db.rawQuery(query, null);
			ArrayList<String[]> vecq = new ArrayList<String[]>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					String auto_number = cursor.getString(0);
					String xml_data = cursor.getString(1);
					// The queued XML is rewritten as well. replaceAll treats uid as a regular
					// expression, and the rewrites run in one transaction.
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
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Each key of the response becomes a quoted column of medata_moduleid set to its value
			// for uid, with one UPDATE per key. Returns uid.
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
		String uid = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns null when no record has that auto_number.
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
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Restores a record from its me_edited snapshot, whose xmltags and xmlvalues hold
			// parallel "^^"-separated lists: "A^^B" with "1^^" restores A=1 and B="". After the
			// update the snapshot is deleted; with no snapshot nothing changes.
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
				String[] xmlarray = xmltagss.split(Pattern.quote("^^"));
				String[] valuesarray = fieldvaluess.split(Pattern.quote("^^"), -1);
				ContentValues cv = new ContentValues();
				// uid is written with the same value, so the record keeps its key.
				cv.put("uid", uid);
				for(int i = 0; i < xmlarray.length; i++)
					cv.put(xmlarray[i], valuesarray[i]);
				db.update("medata_"+moduleid, cv, "uid=?", new String[]{uid});
				db.delete("me_edited", "uid=?", new String[]{uid});
			}
		}catch(SQLException ex){
			throw ex;
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * Lists the module's field conditions as maps {condtion, fieldid, type}, where type "1" is a
	 * hide condition and "2" a required one; callers must read the key "condtion" as written. The
	 * UNION places each condition in one of two columns and drops exact duplicate rows. Returns
	 * null when the module has none.
	 */
	public ArrayList<HashMap<String, String>> parseFieldConditionsNew(String moduleid)
	{
		ArrayList<HashMap<String, String>> fieldConditions = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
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
	 * Indexes hide and required conditions by the tag they test: tag to a list of [operator,
	 * value, fieldid, "hide" or "required"]. Only the comparison before the first " OR ", then
	 * before the first " AND ", is kept, and only == and != are recognized. "STATUS == Open AND X
	 * == 1" gives STATUS mapped to [[==, Open, f1, hide]]. A comparison using another operator is
	 * stored under the tag "" with an empty operator and value.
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
						condition_hide = condition_hide.split(Pattern.quote(" OR "))[0];
						//Now consider AND
						condition_hide = condition_hide.split(Pattern.quote(" AND "))[0];
						//Separate the xml tag and its contant
						String[] vartags = condition_hide.split("==");
						String xmltag = "", condValue = "",  operator = "";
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
						// Required conditions are cut down the same way as hide conditions.
						condition_required = condition_required.split(Pattern.quote(" OR "))[0];
						//Now consider AND
						condition_required = condition_required.split(Pattern.quote(" AND "))[0];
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



	/**
	 * Top-level menu modules for this device class. deviceType must contain "2" on tablets or "1"
	 * otherwise, and a null deviceType shows on both. The first cursor row gets the selected icon
	 * and the others the unselected one; both icons are also stored under selected and unselected.
	 */
	public List<Map<String, ?>> getTopLevelModules() {
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();

		DataBaseHelper dbHelper = new DataBaseHelper();
		boolean isTablet = Me.isTablet();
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

					// isFirst refers to the cursor, so if the first row is filtered out no entry
					// starts with the selected icon.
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
		HashMap<String, String> row = getValues(query,null).get(0);

		Object pObj = row.get("protocol");
		String protocol = "http";
		if (pObj != null && pObj.toString().trim().length() > 0) {
			protocol = pObj.toString();
		}
		return (protocol + "://" + row.get("server_name") + ":"
				+ row.get("server_port") + "/" + row.get("server_context"));
	}

	/**
	 * Rules for the module and type as [condition text, icon bytes] pairs, or null when there are
	 * none. The int type is concatenated into the SQL.
	 */
	public ArrayList<ArrayList<Object>> getConditionalIcons(	String moduleid, int type) {

		DataBaseHelper dbHelper = new DataBaseHelper();
		try {

			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "select condition, icon from cad_moduleicons where module_id = ? and type = "+type;
			Cursor cursor = db.rawQuery(query, new String[] { moduleid });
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

	/**
	 * Script of one cad_modulerules row by auto_number, or "" when there is none.
	 */
	public String getJavascript(String scriptid) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String jscript = "";
		try {

			myDbHelper.openDataBase();

			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			String query = "select jscript from cad_modulerules where auto_number=?";
			Cursor cursor = db.rawQuery(query, new String[] { scriptid });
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

	/**
	 * Script for a module event; only the first matching row is used, and "" when there is none.
	 */
	public String getJavascript(String jsmoduleid, String jsaction) {
		DataBaseHelper myDbHelper = new DataBaseHelper();
		String jscript = "";
		try {

			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();

			String query = "select jscript  from cad_modulerules  where module_id =? AND event_type=?";
			Cursor cursor = db.rawQuery(query, new String[] { jsmoduleid,
					jsaction });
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

	/**
	 * TopLevelFilter scripts and display names of the module, keyed by 1-based cursor position so
	 * the first row is key 1; null when there are none.
	 */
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

	/**
	 * Reads the bundled raw script resource into one string with a newline after each line; null
	 * on a read error.
	 */
	public String getSampleScript22(Context context) {

		InputStream inputStream = context.getResources().openRawResource(
				R.raw.script);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();

	}

	/**
	 * Joins every matching condition text with no separator, or returns "" when none match.
	 */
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

	/**
	 * Builds the module-description cache: one map per cad_menuitems row joined with
	 * cad_modulefields and me_sortfields, holding every column as text plus lists parsed from the
	 * pipe-separated field settings. Returns null when no rows are found.
	 */
	public HashMap<String, HashMap<String, Object>> getModuleDescriptionsForPersistantStore() {

		HashMap<String, HashMap<String, Object>> hash = null;
		DataBaseHelper dbHelper = new DataBaseHelper();

		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "SELECT * FROM cad_menuitems a left join cad_modulefields b on a.module_id = b.module_id left join me_sortfields c on a.module_id = c.module_id";
			Cursor cursor = db.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				hash = new HashMap<String, HashMap<String, Object>>();
				while (!cursor.isAfterLast()) {

					// In demo mode, the row whose second column is "25" is left out of the cache.
					if (Me.isDemo()
							&& "25".equals(cursor.getString(1))) {
						cursor.moveToNext();
						continue;
					}
					HashMap<String, Object> recMap = new HashMap<String, Object>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						try {
							// Joined tables share column names; a later column with the same name
							// overwrites the earlier one in recMap.
							String column_name = cursor.getColumnName(i);
							String value = "";
							// an unreadable column is stored as an empty value
							try {
								if (cursor.getString(i) == null) {
									value = "";
								} else {
									value = cursor.getString(i);
								}
							} catch (Exception ex) {

							}

							recMap.put(column_name, value);
							// Tokens A, BLANK, B give description_fields_vec [A, B] and
							// description_fields_vec_with_blank [A, NONE1, B, NONE3, NONE4,
							// NONE5], padded to six entries with 0-based placeholders.
							if ("description_fields".equals(column_name)) {	
								STokenizer xtoken = new STokenizer(value, "|");
								ArrayList<String> vecDescBlank = new ArrayList<String>();
								ArrayList<String> vecDesc = new ArrayList<String>();
								int cc = 0;
								while (xtoken.hasMoreTokens()) {
									String so = xtoken.nextToken().trim();
									if ("BLANK".equals(so)) {
										so = "NONE" + cc;
									} else {
										vecDesc.add(so);
									}
									vecDescBlank.add(so);
									cc++;
								}
								for (int ii = vecDescBlank.size(); ii < 6; ii++) {
									vecDescBlank.add("NONE" + ii);
								}

								// The type depends on which of the last two slots are empty: both
								// NONE4 and NONE5 give "4", only NONE5 "2", only NONE4 "3",
								// neither "1". The example above gives "4".
								String description_type;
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
									// BLANK entries are dropped from the title, sort and search
									// lists, which keep no placeholders.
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
											
					
					// The key is read from the cursor, not recMap, because a joined column with
					// the same name may have overwritten module_id there. It is the first column,
					// or the second when cad_menuitems starts with auto_number.
					int _indexModuleid =0;
					if (cursor.getColumnName(0).equalsIgnoreCase("auto_number")){  
						_indexModuleid =1;
					}
					hash.put(cursor.getString(_indexModuleid), recMap);
					cursor.moveToNext();
				}
				cursor.close();

			} else {
				// Fallback without cad_modulefields; the maps have no parsed vectors, so readers
				// fall back to the sortfieldN and headingfieldN columns.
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

	/**
	 * [sortfield, isascending] from me_sortfields; with several rows the last one wins, and with
	 * none both entries stay null.
	 */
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
	 * Wipes device data, records an alert of type 6 with the current time, asks for a tab bar
	 * refresh, posts a notification when notifications are on, and finally sends the server a
	 * ClearAndLoad response.
	 */
	public void cleanAndSend() {
		clearDeviceData();
		ContentValues cv = new ContentValues();
		Time now = new Time();
		now.setToNow();
		// received_date is stored as epoch milliseconds in text, the form getAlertList parses.
		String currentTime = Long.toString(now.toMillis(false));

		String title = MeMain.me.getString(R.string.Alert_clear);
		cv.put("uid", "");
		cv.put("alert_type", Integer.valueOf(6));
		cv.put("module_id", "0");
		cv.put("title", title);
		cv.put("received_date", currentTime);
		cv.put("details", "");
		cv.put("status", Me.getMessage("success", R.string.Success));
		cv.put("message", "");

		ArrayList<ContentValues> v = new ArrayList<ContentValues>();
		v.add(cv);
		// The alert is inserted through a fresh DBUtils, which opens its own helper.
		new DBUtils().insert("me_alertdata", v);
		((MobileEdgeApp) MeMain.me.getApplicationContext())
				.setRefreshTabBar(true);
		// Module "0" makes isNotificationsNeeded read the first preference row, with notifall
		// checked twice.
		if (isNotificationsNeeded("0", "notifall")) {
			CommonInstance.commonthreads.meNotification(title, "", title, null,
					null);

		}

		String xmldata = new XMLUtils().getClientResponse("ClearAndLoad", "0");

		new CrmSendData().sendData(Me.getServerURL() + "/CRMRecords", xmldata);

	}

	/**
	 * Returns the tag of the child module's first type 4 field whose field_length is parentId,
	 * that is, its field referencing the parent module, or "" when there is none.
	 */
	public String getRefFieldXml(String childid, String parentId) {
		String refFieldXml = "";
		DataBaseHelper myDbHelper = new DataBaseHelper();

		try {
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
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

	

	/**
	 * Describes each search field. An entry "moduleid^tag" reads the tag from that other module
	 * and a plain tag from moduleId: "3^NAME" looks up NAME in module 3 and records module_id 3. A
	 * "^" in first position is not treated as a separator. field_type and field_length are
	 * returned as ints.
	 */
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
				int idx = xml_tag.indexOf("^"); 
				String moduleid;
				if (idx > 0) { 
					moduleid = xml_tag.substring(0, idx); 
					xml_tag = xml_tag.substring(idx + 1);
				} else { 
					moduleid = moduleId;
				}
				Cursor cursor = db.rawQuery(query, new String[] { moduleid, xml_tag });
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

	/**
	 * module_id of the cad_menuitems row whose rowid is 1, or "" when there is none; this is not
	 * the first row in any sort order.
	 */
	public String getFirstModuleId() {
		String moduleid = "";
		String[] columns = { "module_id" };
		String[] selectionArgs = { "1" };
		String LIMIT = String.valueOf(1);

		DataBaseHelper myDbHelper = new DataBaseHelper();
		try {

			myDbHelper.openDataBase();

			SQLiteDatabase db = myDbHelper.getWritableDatabase();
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

	


	

	/**
	 * 'Get Custom Actions configured for this module
	 * @param moduleid
	 * @return
	 */
	public HashMap<String, String> getCustomActions(String moduleid) {
		HashMap<String, String> customactionsData  = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			// Custom action auto_number to display name; null when there are none. The auto_number
			// is the id getJavascript(scriptid) takes.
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
			
			// With the left outer join, relation rows whose child record is missing are counted
			// too.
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

	/**
	 * allowedit "0" forbids editing. "2" allows it only when the record's owner field equals the
	 * owner in me_login. Any other value, a module missing from the cache, or "2" with no owner
	 * field allows editing. The record map must contain the owner tag.
	 */
	public boolean isEditableThisModule(String moduleid, HashMap<String, ?> record_of_module) {
		boolean allowedit = true;
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null){
			persistantStore = this.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		if (moduleDetails != null) {
			
			String strAllowEdit = (String) moduleDetails.get("allowedit");//$NON-NLS-1$
			if ("0".equals(strAllowEdit)) {
				allowedit = false;
			} else if ("2".equals(strAllowEdit)) {
				String ownerXmlTag = getXmlTagOfOwnerField(moduleid);
				if(ownerXmlTag !=null && ownerXmlTag.length() > 0){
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
		// Tag of the module's first field of type 6, or "" when there is none.
		String recordOwner = "";//$NON-NLS-1$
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
		// module_type as an int, 0 when the module is not in the cache; a value that is not a
		// number throws.
		int mtype = 0;
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null){
			persistantStore = this.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		if (moduleDetails != null) {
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
	public boolean isHideOnCondition(String screenTag , String field_id , HashMap<String, ?> defaultValues) {
		// Evaluates a field's hide condition, read from column 3 of its first cad_field_conditions
		// row, against the screen tag and default values. OR parts are tried in turn, the first
		// true part deciding; inside a part, " AND " needs every comparison true. A field without
		// a hide condition returns true. Example: "A == 1 OR B == 2" with defaults {B=2} and
		// another screen tag is true through the second part.
		boolean isHide = true;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			String query = "select * from cad_field_conditions where field_id = ? and condition_type = '1'" ;
			Cursor cursor = db.rawQuery(query, new String[]{field_id});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				String condition = cursor.getString(3) ;
				
				boolean statusAND = false ;
				boolean statusOR = false ;
				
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
	 * An == comparison is true when screenTag is the tested tag itself, whatever the value, or
	 * when that tag's default value equals the text. A != comparison is true only when the tag has
	 * a default value that differs. "STATUS == Open" is true on the STATUS tag and elsewhere only
	 * with STATUS=Open in the defaults.
	 */
	private boolean getStatusOfEquation(String equation, String screenTag, HashMap<String, ?> defaultValues) {
		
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
		// Builds one {xml_tag, value} map per form field of the module. A type 13 field gets the
		// base64 image with file name Signature1.png, type PNG and text type cdata. Types 3, 10
		// and 8 get the current time in milliseconds, type 4 the parent uid, and type 6 the owner.
		// Others get their default value, with null or "null" stored as "".
		ArrayList<HashMap<String, String>> towriteXml = new ArrayList<HashMap<String, String>>();
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			// NOT LIKE drops fields whose other starts with "02", and also fields whose other is
			// null, since a comparison with NULL is never true.
			String query = "select * from cad_formfields where module_id = ? and other NOT LIKE  '02%'" ;
			Cursor cursor = db.rawQuery(query, new String[]{moduleid});
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				
				Time t=new Time();
			    t.setToNow();
			    long longt=t.toMillis(true);
			    String currentTime = Long.toString(longt);
					
				while(!cursor.isAfterLast()){
					String xmlTag = cursor.getString(cursor.getColumnIndex("xml_tag"));
					String default_value = cursor.getString(cursor.getColumnIndex("default_value"));
					String field_type = cursor.getString(cursor.getColumnIndex("field_type"));
					int ftype = Integer.parseInt(field_type);
					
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
		// Removal is refused only when both isremovable and removeFromDevice are "0"; a module
		// missing from the cache allows it.
		boolean allowRemove = true;
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();
		if(persistantStore == null){
			persistantStore = this.getModuleDescriptionsForPersistantStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
		}
		
		HashMap<String, Object> moduleDetails = persistantStore.get(moduleid);
		if (moduleDetails != null) {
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
		// value for a cad_systemkeys key, or "" when the key is absent.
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
	 * Runs one generated query per description in hashModuleDetails and adds each result list to
	 * moduleData in order. Each description map carries control keys (filter, formatquery,
	 * frommodules, isfromscreen); every other key names a table, with numeric keys meaning medata_
	 * tables, and maps to the field list to select. "$module.field" placeholders in the filter
	 * become ? bound to recordValues. isfromscreen "yes" also adds a list holding one row taken
	 * from recordValues.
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
				
				// Each remaining value is looked up as a field name in recordValues, giving a row
				// of field name to current value ("" when missing). The control keys are removed
				// from the caller's own map.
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
					// Example: "ACCT = $1.ACCTID and TYPE = 'A'" becomes "ACCT =  ? and TYPE =
					// 'A'" with recordValues.get("ACCTID") bound. A missing value is bound as the
					// text "null" through String.valueOf.
					if(filter.contains("$")){
						if(filter.contains(" and ")){
							String[] strAnd = filter.split(Pattern.quote(" and "));
							filter = "";
							for(int andIndex = 0 ; andIndex < strAnd.length ; andIndex++){
								String str = strAnd[andIndex].trim() ;
								if(str.contains("$")){
									String[] f = str.split(Pattern.quote("$"));
									// The text after the first "." of the placeholder names the
									// recordValues key; the module part before it is dropped.
									String strdollar = f[1].substring(f[1].indexOf(".")+1,f[1].length());//$NON-NLS-1$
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
							// Single placeholder: everything before "$" is kept and the
							// placeholder becomes one ?.
							String[] f = filter.split(Pattern.quote("$"));
							String strdollar = f[1].substring(f[1].indexOf(".")+1,f[1].length());//$NON-NLS-1$
							filterArgs.add(String.valueOf(recordValues.get(strdollar)));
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
						// Numeric keys become "medata_3 as _3", so the field lists and filter can
						// address them as _3.field; other keys are used as table names as given.
						_table_names = _table_names+ " medata_"+key+" as "+"_"+key +"," ;
						listModules.add(key);
					}else
						_table_names = _table_names+ key+ "," ;
					
					String uname =Me.getActEmail().toLowerCase();
					
					boolean isPartnerAccount = false;
					String mid = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getModuleid();
				    if (uname.contains("acmefleet") && !"35".equals(mid)) {
				    	isPartnerAccount = true;
				    }						
					
					String _fields = hashModule.get(key);
					// Every "uid" in the field list becomes _key.uid selected under the quoted
					// name "_key.uid", so the uids of several modules stay apart in the result.
					// Key 3 with "uid, NAME" gives "_3.uid as "_3.uid", NAME". This is skipped for
					// formatquery "no" and for the account case set just above.
					if(_fields.contains("uid") && !"no".equals(formatquery) && !isPartnerAccount){
						_fields = _fields.replaceAll("uid","_"+key +"."+"uid"+" as \""+"_"+key+"."+"uid"+"\"") ;
					}
					_field_names = _field_names+" "+_fields+"," ;
				}
				
				
				// Drops the trailing comma from both lists.
				_table_names = _table_names.substring(0, _table_names.length()-1);
				_field_names = _field_names.substring(0, _field_names.length()-1);
				
				int j = 0;
				for(j = 0; j < listModules.size(); j++){
					String mm = listModules.get(j);

					if(!"no".equals(formatquery)){
						if(filter.contains(mm)){
							// Filter references follow the aliases: "3.NAME = ?" becomes "_3.NAME
							// = ?".
							filter = filter.replaceAll(mm+"\\.", "_"+mm+"."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				
				if("no".equals(formatquery)){		
					// formatquery "no" takes frommodules as the FROM clause as it is.
					_table_names = frommodules;
				}
				// Generate the Query to execute
				String query = "select "+_field_names+" from "+_table_names ;
				if(filter.trim().length() > 0){
					query = query + " where "+filter ;
				}
				Me.appLog("Html Query Generated: "+query);
				// Arguments are bound only when placeholders were found; null tells rawQuery there
				// are none.
				Cursor cursor = db.rawQuery(query, filterArgs.isEmpty() ? null : filterArgs.toArray(new String[filterArgs.size()]));
				ArrayList<HashMap<String ,String>> _list = new ArrayList<HashMap<String ,String>>();
				if(cursor.getCount() > 0){	// Get rows
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						HashMap<String ,String> HashMap1 = new HashMap<String ,String>();
						for( j = 0; j < cursor.getColumnCount(); j++){
							try{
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
	 * True for anything Double.parseDouble accepts, so "3", "3.5", "1e3" and "NaN" all count.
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
		// Module "0" finds a component by name in any module; otherwise module and name must both
		// match. Only the first match is used, and the result is null when there is none.
		HashMap<String, String> dataHtml  = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		try{
			dbHelper.openDataBase();
			SQLiteDatabase db= dbHelper.getWritableDatabase();
			
			Cursor cursor ;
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




	/**
	 * Counts records of the context module whose reference field holds parentUID; RefFieldXml, as
	 * returned by getRefFieldXml, goes into the SQL text as a column name.
	 */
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

	/**
	 * module_type as text; the module row must exist, since there is no count check.
	 */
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

	/**
	 * Flat column map of the matching rows of any table, later rows overwriting earlier values;
	 * both Tablename and filter are raw SQL text.
	 */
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

	/**
	 * Like getTableDetails but returns ContentValues holding every column as a string.
	 */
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

	/**
	 * Builds "select countstr from tablename where filter" from raw text, e.g. ("medata_1",
	 * "count(*)", "istemporary = '1'"), and returns the first column of the first row as an int.
	 * WHERE is always written, so filter must not be empty.
	 */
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

	/**
	 * Parent module id to parent uid for every relation of this child; two parents in the same
	 * module leave only the last one read. null when there are none.
	 */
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
	
	/**
	 * Returns the localized "all" entry followed by the alias names of every keyword list used by
	 * fields whose tag matches xmltag. The match uses LIKE, so % and _ in xmltag act as wildcards.
	 */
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
	
   /**
    * Lists records of module 6 or 8 within a date range. Module 6 filters by CALSTARTDATE and
    * optionally CALSTATUS, module 8 by TASKDUEDATE and optionally TASKPRIORITY, using BETWEEN with
    * both ends included and LIKE for the status. Lookup rows come first; any other module, or a
    * query that fails, returns only those. Rows are formatted and given icons like the paged
    * getModuleList.
    */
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
		    // moduleId must be numeric: parseInt here is outside the inner catches.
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
		    		cursor =  db.query("medata_"+moduleId, columns, condition, args, null, null, orderBy, null);
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    	break;
		    
		    }
			// No cursor means another module or a failed query, and the lookup rows are returned
			// as they are.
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
				    		java.text.DateFormat formatter = new java.text.SimpleDateFormat("dd MMM yyyy hh:mm a");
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
	
	/**
	 * html_viewedit of the module from the description cache, building the cache if needed; ""
	 * when the module is unknown.
	 */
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

	/**
	 * context_html for the module and context pair, or null when there is none.
	 */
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
	/**
	 * Column map of the record with that uid, with nulls stored as ""; null when the record is
	 * absent.
	 */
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
	/**
	 * Inserts 1000 generated rows into medata_1, numbered 1 to 1000, each with istemporary '0',
	 * one execSQL per row outside a transaction.
	 */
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
	
	/**
	 * Tags of the module's fields flagged in other; null when the module has no fields. other must
	 * be non-null and at least three characters long, or substring throws.
	 */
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
	
	/**
	 * Element name to alias name for one keyword list; null when the list is empty.
	 */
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


	
	/**
	 * Adjusts one usage counter: minutes_in_use adds value, reset_date stores value, and any other
	 * key adds 1, so records_created "4" becomes "5". The key is concatenated into the SQL, and
	 * errors are logged, not thrown. Every key except minutes_in_use then calls
	 * sendDeviceUsageReport(false), which queues a report once reset_date has passed.
	 */
	public void updateDeviceUsageTable(String key, String value) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
		
		try {
			
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			String query, update_query;
			if ("minutes_in_use".equals(key)) {
				
				query = "select "+key+" from me_deviceusage";
				Cursor cursor = db.rawQuery(query, null);
				long val = 0;
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					String strval = cursor.getString(0);
					// A null counter counts from 0.
					if (strval==null) { strval = "0"; }
					val = Long.parseLong(strval);
				}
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
		
		if (!"minutes_in_use".equals(key)) {
			sendDeviceUsageReport(false);
		}
	}
	
	/**
	 * Reads the usage row with nulls stored as "0". When reset_date is set and past, or
	 * sendImmediately is true, it queues a DeviceUsage request with every value, then moves
	 * reset_date forward and zeroes minutes_in_use and the three record counters.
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
			// A reset_date of "0" or text that is not a number leaves resetdate at 0, which only
			// sendImmediately overrides.
			try {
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
				// The request is queued, not sent; sendFromQueue delivers it later.
				cvv.put("uid", "00000");
				cvv.put("requestId", reqid);
				cvv.put("operation_type", "DeviceUsage");
				cvv.put("module_id", 0);
				cvv.put("xml_data", xmlreg);
				
				insertToRequestQueue(cvv);
				
				// Without sendImmediately the next date counts from the old reset date, not from
				// now: reset_date 1000 becomes 1000 + 604800000 = 604801000.
				if (sendImmediately) {
					resetdate = timemillis;
				}
				// next report is due one week later
				resetdate = resetdate + 604800000L;
				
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
	 * Queues a DeviceUsage request with the raw usage row, nulls included, on every call, without
	 * checking or resetting reset_date or the counters.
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
	 * All module ids from cad_menuitems; null when the table is empty.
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
	 * One map per notification preference row with its module's menu name; the inner join drops
	 * modules missing from cad_menuitems. null when there are none.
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
	 * Module id to its preference values, read by position 0 to 4 of me_notificationpref; an empty
	 * map when there are none.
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
	 * True when notifall and the given tag column are both "1" for the module, or for the first
	 * preference row when moduleid is "0". Also true when no row exists. tag goes into the SQL as
	 * a column name.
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
	
	/**
	 * Tag to field_type for one module, without the len_ entries that getTypesOfFields adds.
	 */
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
	 * Tests one comparison against a record. == and != compare text exactly, and > and < parse
	 * both sides as ints. For keyword fields (type 5) the alias in the condition is first turned
	 * into the element name the record stores. Only the first operator found counts, in the order
	 * ==, !=, >, <, and any failure, including a tag with no form field, returns false. "STATUS ==
	 * Open" on a keyword field compares getKeywordFromId("Open", "STATUS") with the record's
	 * STATUS.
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
				// A tag without a form field makes parseInt fail on null; the outer catch turns
				// that into false.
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
				
				// A side that is not a number skips the return and ends in false.
				try {
					int v = Integer.parseInt(val);
					int xmlv = Integer.parseInt((String)record_details.get(xmltag));
					
					return xmlv > v;
				} catch(Exception e) {}
					
			} else if (condition.contains("<")) {
				// pattern creteria
				String[] cond = condition.split("<");
				String xmltag = cond[0].trim();
				
				// Only the < branch strips a "module." prefix from the tag, so "3.QTY < 5" tests
				// QTY.
				if (xmltag.contains(".")) {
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
	 * Shifts demo dates relative to now. Start, end and due dates become the stored values in
	 * CALTXT20 and TASKTXT20 plus the current time, so 86400000 gives a date one day from now.
	 * ORDERTXT05 becomes now minus ORDERTXT06.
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
	
	/**
	 * Returns the uid of the record whose devicerowid equals clientuid, or clientuid itself when
	 * there is none.
	 */
	public String getServerUIDifExists(String moduleid, String clientuid) {
		
		DataBaseHelper dbHelper = new DataBaseHelper();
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
	 * Reads every cad_modulerules script, then passes each one to parseScriptAndUpdate, which
	 * writes changed scripts back by auto_number. Reading ends and its helper closes before any
	 * update opens another.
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
	
	/**
	 * Scans each "window.location" statement up to the next ";". When the statement mentions
	 * showAlert, the text after "//" and then after the next "/" becomes the argument of
	 * window.meandroid.retAlertValue. Only a changed script is written back.
	 */
	private void parseScriptAndUpdate(String key, String jscript) {
		
		int index_of_alert = 0;
		int index_of_semicolon = 0;
		boolean isNeedToUpdate=false;
		
		try {
			
			while ((index_of_alert = jscript.indexOf("window.location", index_of_semicolon)) != -1) {
				index_of_semicolon = jscript.indexOf(";", index_of_alert);
				// With no ";" after a window.location, substring throws and the catch ends the
				// scan; changes made before that point are still saved.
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
		
		if (isNeedToUpdate) {
			ContentValues cvv = new ContentValues();
			cvv.put("jscript", jscript);
			update("cad_modulerules", cvv, "auto_number", key);
		}
		
	}
}
