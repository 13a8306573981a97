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

public class DBUtils {
	
	MeApp Me = new MeApp();
	NativeUtils nativeUtils = null;
	
    /**
     * Returns one map per result row, keyed by column name. An empty result gives an empty list,
     * and the helper is closed even when the query throws.
     */
    public ArrayList<HashMap<String, String>> getValues(String query, String[] values){

		
		DataBaseHelper myDbHelper;
		ArrayList<HashMap<String, String>> returnvalues = new ArrayList<HashMap<String,String>>();
		myDbHelper = new DataBaseHelper();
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
							// Null values become "". A column whose read throws is left out of the
							// row map rather than failing the row.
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
     * Same as getValues above, but the helper is built from the given context.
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
     * Prints a whole table to standard output, for debugging. tablename is placed into the SQL
     * text as it is.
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
			
			cursor.moveToFirst();
			
			while (cursor.isAfterLast() == false) 
			{
				
				for(int i=0; i< cursor.getColumnCount();i++ )
				{
					String  colvalue;
					
					try {
						colvalue = cursor.getString(i);
					} catch (Exception e) {
						// An unreadable cell prints "NA" so the rest of the row still prints.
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

		
		String sortBy = null, order = null,orderBy = null;
		
		HashMap<String, Object> moduleDetails = ((MobileEdgeApp)MeMain.me.getApplicationContext()).getMeModuleDescription().get(moduleId);
		sortBy = (String) moduleDetails.get("sortfield");
		order = (String) moduleDetails.get("isascending");
		
		// Only "1" means ascending. Any other value, null included, sorts descending.
		if("1".equals(order))
			order = "ASC";
		else
			order = "DESC";
		
		// An empty sort field leaves orderBy null, so rows come back in table order.
		if(sortBy.trim().length() >0)
		{
			// Sorting is case-insensitive.
			orderBy =  sortBy +" COLLATE NOCASE "+order;
		}
		
		DataBaseHelper myDbHelper;
		myDbHelper = new DataBaseHelper();
		List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
		ArrayList<String> cols;
		HashMap<String,String> field_types; 
		
		cols= getEntitySortFieldsAndHeaderFields(moduleDetails);
		// This overload takes types from the selected columns and renders type 4 through
		// getEntityHeading. The paged overload below uses the module's types and the
		// parent-heading lookup instead.
		field_types = getRecordDescriptionFieldAndType(cols);
		// The three fixed columns go first, after field types are looked up. They get a type only
		// if the type map already holds them.
		cols.add(0,"auto_number");
		cols.add(1,"uid");
		cols.add(2,"istemporary");
		//Include the Lookup Entries----------------
		if (isIncludeLookup) {
			//Get the lookup keywords Header
			List<Map<String, ?>> lookupDetails = getLookupDetails(moduleId);
			if (lookupDetails.size() > 0)
				details.addAll(lookupDetails);
		}// Include the Lookup Entries ends -------------------------------------
		
		Drawable moduleListIcon = Me.getModuleListIcon(moduleId);
		
		ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(moduleId , 1);
    	if (conditionalListIcons != null) {
			Set<String> keys = getXmlTagsFromConditionalIcons(conditionalListIcons);
			// Condition columns are appended after the header columns so they are queried and kept
			// in each row map. A name already in cols is queried twice, and the later put wins.
			cols.addAll(keys);
		}
		
    	String[] columns = (String[]) cols.toArray(new String[cols.size()]);

		try 
		{
			myDbHelper.openDataBase();
			
			SQLiteDatabase myDbHelpers = myDbHelper.getWritableDatabase();
			
			Cursor cursor = null;
					
			// The match counts only if "JOIN" is not at position 0. Every column is then qualified
			// with the module table so names shared with the joined tables are not ambiguous.
			if(searchtables.indexOf("JOIN") > 0)
			{
			    String[] joincolumns = new String[columns.length];
			    for(int i = 0; i < columns.length;i++)
			    {
			    	joincolumns[i] = "medata_"+moduleId+"."+columns[i];
			    }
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
				for(int i=0; i< columns.length;i++ )
				{
					String colval = cursor.getString(i);
					
					// Conversion happens only for columns with a known type and a non-null value.
					// The "len_" entries in field_types carry the extra argument for types 4 and
					// 5.
					if(field_types.get(columns[i]) != null && colval != null)
					{
						int field_type = Integer.parseInt(field_types.get(columns[i]));
						
						// Types 10 and 8 hold epoch milliseconds. A non-numeric value throws
						// NumberFormatException out of this method.
						if(field_type == 10)
						{
							DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm");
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
							
							colval = getEntityHeading(field_length,colval);
							
						}
					}
					
					if(colval == null)
					{
						colval = "";
					}
					
					info.put(columns[i], colval);
					
					// Only the first matching conditional icon in a row is used. Columns are tried
					// in query order, and conditions in list order.
					if (conditionalListIcons != null) {
						if(iconDrawable == null)
						{
							try {
								String strToCompare = colval; // column value
								// A column with no type entry makes parseInt throw. The catch
								// below swallows it, so that column never sets an icon.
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
									
									// This is a prefix match, so a column also picks up conditions
									// for any longer column name that starts with it.
									if (conditionn.startsWith(columns[i])) {
										if (parseModuleIconRules(conditionn, strToCompare)) {
											Bitmap bitMap = BitmapFactory.decodeByteArray(condiconbytes, 0,condiconbytes.length);
											// Condition icons are scaled to 48x48 pixels.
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
				
				// Every row carries these keys, so the list adapter can bind "NONE" and tell
				// module rows from lookup rows.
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
    
    
    
    public List<Map<String, ?>> getModuleList(String moduleId,int startIndex, boolean isIncludeLookup,String condition,String searchtables){

		
		String sortBy = null, order = null,orderBy = null;
		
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
				// Lookup rows share the first page's budget of 50, so the page never exceeds 50
				// rows. For example, 3 lookup rows give a limit of "0, 47".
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
			
			// This is SQLite's "offset, count" limit form. For example, startIndex 100 gives "100,
			// 50", or fewer after lookup rows are taken out.
			String limitStr = startIndex+", "+minListLoad;
					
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
							DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm");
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
							
							// The cached parent headings are tried first. getReferenceFieldValue
							// runs only when the cache is missing or lacks the value.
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
							// Type 12 values hold two ids joined by a literal "|". Pattern.quote
							// is needed because a bare "|" is regex alternation. For example,
							// "17|42" becomes getEntityHeading("42", "17"). A value with no "|" is
							// kept as it is.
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
     * A condition with " OR " is split on " OR " only, with no precedence. Parts containing " AND
     * " are then passed whole to compareThisCondition. Every part is tested against the same
     * column value. The separators must be upper case with a space on each side.
     */
    public boolean parseModuleIconRules(String condition, String strToCompare) {
		boolean result = false;
		if (condition.contains(" AND ") && !condition.contains(" OR ")) {
			String strAND[] = condition.split(" AND ");
			for (int ii = 0; ii < strAND.length; ii++) {
				String txt = strAND[ii].trim();
				result = compareThisCondition(txt, strToCompare);
				if (result == false)
					return result;
			}
		} else if (condition.contains(" OR ")) {
			String strOR[] = condition.split(" OR ");
			for (int ii = 0; ii < strOR.length; ii++) {
				String txt = strOR[ii].trim();
				result = compareThisCondition(txt, strToCompare);
				if (result == true)
					return result;
			}
		} else {
			result = compareThisCondition(condition, strToCompare);
		}
		return result;
	}
    
    /**
     * Operators are checked in the order ==, !=, >, <. The right side is the text after the first
     * occurrence of the matched operator.
     */
    private boolean compareThisCondition(String condition, String strToCompare) {
		boolean result = false;

		if (condition.contains("==")) {
			String txt = condition.split("==")[1].trim();
			// Equality tests ignore case.
			if (strToCompare.equalsIgnoreCase(txt))
				result = true;
		} else if (condition.contains("!=")) {
			String txt = condition.split("!=")[1].trim();
			if (strToCompare.equalsIgnoreCase(txt) == false)
				result = true;
		} else if (condition.contains(">")) {
			String txt = condition.split(">")[1].trim();
			// Both sides must parse as integers, or NumberFormatException reaches the caller.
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
     * Collects the column name on the left of each condition's first operator, so one name comes
     * from each condition. The set drops repeats among conditions only.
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
				
				// With no inner space, the whole trimmed left side is the column name. Otherwise
				// the text after the last space is used.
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
    
}
