package com.me.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class DBUtils
{

	/**
	 * Created on first need by the copy and update methods, then reused for the life of this
	 * instance.
	 */
	NativeUtils							nativeUtils	= null;

	/**
	 * Rebuilds one lookup response as a tag-to-value map. xmltags and display_value hold parallel
	 * lists joined by "#sep#", so part i of one pairs with part i of the other. For example,
	 * "name#sep#city" with "Ann#sep#Oslo" gives {name=Ann, city=Oslo}. If several rows match,
	 * later rows overwrite earlier keys. No match yields an empty map.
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
					String[] dispval_array = value.split(seperator);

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
			// Runs on success and when the SQLException is rethrown, so the helper is closed
			// either way.
			myDbHelper.close();
		}
		return details;
	}

	/**
	 * The module description cache is filled on first use, like the copy-field store.
	 * "title_fields_vec" wins when present. Otherwise headingfield1 to headingfield3 are used in
	 * order.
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
				// Each headingfield slot must hold a string; an empty string marks an unused slot
				// and is skipped.
				if (headingfield.length() > 0) {
					headerf.add(headingfield);
				}
			}
			return headerf;
		}

		return headerf;
	}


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
				
				// A null viewtoken is stored as "", while the other columns may still be null.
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
					// Copies every column under its own name with nulls as "", so the map's keys
					// follow the table's columns.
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
	public ArrayList<HashMap<String, String>> getFormFieldLabelsForlookup(String moduleId)
	{
		DataBaseHelper myDbHelper = new DataBaseHelper();
		ArrayList<HashMap<String, String>> fieldData = new ArrayList<HashMap<String, String>>();
		// Ordering by field_id keeps fields in definition order. getFormFieldLabels has no such
		// ordering.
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
	 * Collects element names for a keyword list until a row with a parent element appears. Then
	 * the list is replaced by a single marker of "KWHASPARENT" plus the text before the first "|",
	 * and scanning stops. For example, "12|x" gives "KWHASPARENT12". parent_element is expected to
	 * contain "|".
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
					// Pattern.quote makes "||" a literal separator. As a raw regex it would match
					// the empty string and split between every character. For example, "A||B"
					// yields [A, B], so parent_value "A" or "B" matches but "A||B" does not.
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
	 * The keyword id for a form field is stored in cad_formfields.field_length, so keywords are
	 * matched through that column. Returns the first matching element name, or "" when none
	 * matches.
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
	 * Returns "" when either argument is null or no row matches.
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
	 * Reverse of the field_length link: maps a keyword id to its field's xml tag. Falls back to
	 * the keyword id itself when no field matches, and returns null for null input.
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
	 * Builds one list entry per lookup response: its response id, plus a display string. The
	 * display string joins the module's heading fields with ", " in heading order, skipping
	 * headings the response lacks. For example, headings [name, city] with name=Ann and city=Oslo
	 * give "Ann, Oslo". Returns null, not an empty list, when the lookup has no rows.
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
					String[] dispval_array = dispValues.split(seperator);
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
					if (containsComma) {
						// Drops the trailing ", ". containsComma is set only after at least one
						// value was appended, so an empty string is never cut.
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
	 * Inserts into the per-module table "medata_<moduleId>". "uid" is the null-column hack, so an
	 * empty ContentValues still inserts a row. After a successful insert, module "2" copies to the
	 * address book as a contact and "3" as a lead, and "6" copies to the calendar, each only when
	 * its flag is set. The copy runs on the same open database, so it must stay before the finally
	 * that closes the helper.
	 */
	public long setEntityValues(String moduleId, ContentValues values)
	{
		// The copy-field store lives on the application object. It is built from the database on
		// first use and stored back, so later calls skip that work.
		HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getCopyFieldStore();
		if (copyfieldsStore == null) {
			copyfieldsStore = dataForCopyFieldsStore();
			((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
		}
		// The three flags are unboxed directly, so each key must be present in the copy-field
		// store.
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
	 * Deletes relations where the uid is the child, then where it is the parent. The returned
	 * count comes from the second delete only.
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
	 * Each entry needs "attributes", "fieldname" and "fieldvalue". An empty value becomes null.
	 * When attributes is 1 the value is stored as an integer, so "" becomes 0 and "42" becomes 42;
	 * a non-numeric value throws NumberFormatException. update returns the number of rows changed,
	 * so 0 means no record matched.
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
			// The given id is matched against both uid and devicerowid, since either column may
			// hold it.
			long rowId = db.update("medata_" + moduleId, cv, "uid=? or devicerowid=?", new String[] { uid, uid });
			HashMap<String, Object> copyfieldsStore = ((MobileEdgeApp) MeMain.me.getApplicationContext())
					.getCopyFieldStore();
			if (copyfieldsStore == null) {
				copyfieldsStore = dataForCopyFieldsStore();
				((MobileEdgeApp) MeMain.me.getApplicationContext()).setCopyFieldStore(copyfieldsStore);
			}
			boolean iscopytocalendar = (Boolean) copyfieldsStore.get("iscopytocalendar");
			if (rowId != -1) {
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
	 * Same value conversion as updateEntityValues. The native contact is updated whenever update
	 * does not return -1, with no copy-flag check.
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
	 * Matches on uid only, not devicerowid, and returns 0 whatever the update changed.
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
}
