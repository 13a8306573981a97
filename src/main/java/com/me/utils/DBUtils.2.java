package com.me.utils;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Each public method opens its own DataBaseHelper and closes it in finally, so no connection
 * outlives a call.
 */
public class DBUtils {

    MeApp Me = new MeApp();

    public List<Map<String, ?>> getModuleListWithSearchResult(String moduleId, String searchString) {
        String orderBy = null;
        HashMap<String, Object> moduleDetails = (HashMap<String, Object>) ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription().get(moduleId);
        String sortBy = (String) moduleDetails.get("sortfield");
        String order = (String) moduleDetails.get("isascending");
        // Only "1" means ascending. Any other value, including null, sorts descending.
        if ("1".equals(order)) {
            order = "ASC";
        } else {
            order = "DESC";
        }
        // A blank sortfield leaves orderBy null, so the query has no ORDER BY. COLLATE NOCASE
        // makes the sort ignore case.
        if (sortBy.trim().length() > 0)
            orderBy = sortBy + " COLLATE NOCASE " + order;

        DataBaseHelper myDbHelper = new DataBaseHelper();
        List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        ArrayList<String> cols = getEntitySortFieldsAndHeaderFields(moduleDetails);
        HashMap<String, String> field_types = getTypesOfFields(moduleId);
        // The fixed columns go first. Cursor column i is read against columns[i] below, so this
        // array must stay the same one that is passed to the query.
        cols.add(0, "auto_number");
        cols.add(1, "uid");
        cols.add(2, "istemporary");
        Drawable moduleListIcon = Me.getModuleListIcon(moduleId);
        ArrayList<ArrayList<Object>> conditionalListIcons = getConditionalIcons(moduleId, 1);
        // Tags used by conditional-icon rules are queried too, so the rules can be tested against
        // those values and the search also covers them.
        if (conditionalListIcons != null) {
            Set<String> keys = getXmlTagsFromConditionalIcons(conditionalListIcons);
            cols.addAll(keys);
        }
        String[] columns = cols.toArray(new String[cols.size()]);
        String condition = "";
        String[] selectionArgs = new String[columns.length];
        int i = 0;

        for (i = 0; i < columns.length; i++) {
            condition += columns[i] + " LIKE ? OR ";
            selectionArgs[i] = "%" + searchString + "%";
        }
        // Drops the trailing " OR " (4 characters), so columns {a, b} give "a LIKE ? OR b LIKE ?".
        // Every argument is "%" + searchString + "%", so any % or _ in the search text also acts
        // as a LIKE wildcard.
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
                    // Values are converted only when the column has a known type and a non-null
                    // value. Others pass through as stored.
                    if (field_types.get(columns[i]) != null && colval != null) {
                        int field_type = Integer.parseInt(field_types.get(columns[i]));
                        if (field_type == 10) {
                            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm");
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
                            // Only this date type turns an unparseable value into an empty string
                            // instead of letting the parse exception escape.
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
                            // split takes a regex, so the pipe must be quoted; an unquoted "|"
                            // would split between every character. The second part is passed as
                            // getEntityHeading's first argument. A value without a pipe is kept as
                            // stored.
                            String[] id = colval.split(Pattern.quote("|"));
                            if (id.length > 1) {
                                colval = getEntityHeading(id[1], id[0]);
                            }
                        }
                    }
                    // From here on every column value in the map is a non-null String.
                    if (colval == null) {
                        colval = "";
                    }
                    info.put(columns[i], colval);
                    if (conditionalListIcons != null) {
                        // The first rule that matches, checked in column order, decides the row's
                        // icon. Once it is set, later columns are not checked.
                        if (iconDrawable == null) {
                            try {
                                String strToCompare = colval;
                                // A column with no entry in field_types makes parseInt throw. The
                                // empty catch then skips icon matching for that column, which
                                // applies to the fixed columns unless they are typed.
                                int typeee = Integer.parseInt(field_types.get(columns[i]));
                                // Type 5 values are compared by the alias returned from
                                // getAliasNameFromKeywordId, not by the stored value.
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
                                            // Rule icons are decoded from stored bytes and scaled
                                            // to 48x48 for each row that matches.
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
                // Rows that match no rule fall back to the module's normal list icon.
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

    public List<Map<String, ?>> getLookupDetails(String moduleid) {
        List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        DataBaseHelper myDbHelper = new DataBaseHelper();
        ArrayList<String> entitySortFieldsWithNONE = getEntitySortFieldsWithNONE(moduleid);
        try {
            ArrayList<String> cols = entitySortFieldsWithNONE;
            myDbHelper.openDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            // Newest lookup requests come first. Columns are read by position (0 uid, 2 request
            // value, 3 status, 4 count), so they rely on me_lookup's column order.
            String query = "select * from me_lookup where module_id = ? order by rowid desc";
            Cursor cursor = db.rawQuery(query, new String[]{moduleid});
            if (cursor.getColumnCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Map<String, Object> info = new HashMap<String, Object>();
                    String uid = cursor.getString(0);
                    String request_value = cursor.getString(2);
                    String status = cursor.getString(3);
                    String count = cursor.getString(4);
                    info.put("uid", uid);
                    String strLookup = Me.getMessage("look.up", R.string.lookup);
                    // Rows whose status is not "1", "2" or "3" are left out of the list. The
                    // sort-field list must hold at least four entries, because index 3 is used.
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
                        info.put("lookupstring", request_value);
                        info.put("lookupCount", count);
                        details.add(info);
                    } else if ("3".equals(status)) {
                        info.put(cols.get(0).toString(), Me.getMessage("download.inprogress", R.string.Downloading) + " " + request_value);
                        // This icon is stored as a resource id, while the other statuses store a
                        // Drawable.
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

    public List<Map<String, ?>> getMoreModuleList() {
        DataBaseHelper myDbHelper = new DataBaseHelper();
        List<Map<String, ?>> details = new LinkedList<Map<String, ?>>();
        try {
            myDbHelper.openDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            String query = "select module_id, menuname from cad_menuitems where toplevel=1";
            Cursor cursor = db.rawQuery(query, null);
            // Starts at the fourth row, so the first three top-level menu items are left out. The
            // query has no ORDER BY, so which three depends on table order. With three rows or
            // fewer, the cursor lands after the last row and an empty list is returned.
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
            // Counts related records of this parent per child module type. The counts feed
            // relcount below.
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
            // The outer join keeps contexts that have no cad_menuitems row; their b.* columns come
            // back null and get the defaults set below.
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
                    // Unlike the other columns, listview is trimmed without a null check, so every
                    // cad_context row needs one.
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
        // The parent record is read once, after the connection above is closed, and is reused for
        // every hide and read-only condition. The uid is escaped because it is concatenated into
        // the where clause.
        HashMap<String, String> record_details = (HashMap<String, String>) getModuleDetails(moduleId, "uid = " + DatabaseUtils.sqlEscapeString(uid));
        for (int l = 0; l < datalist.size(); l++) {
            HashMap<String, String> dataMap = (HashMap<String, String>) datalist.get(l);
            HashMap<String, Object> HashMap1 = new HashMap<String, Object>();
            String module_id = dataMap.get("module_id"), menuname = dataMap.get("menuname"), listname = dataMap.get("listname"), context_label = dataMap.get("context_label"), listview = dataMap.get("listview"), module_type = dataMap.get("module_type"), readonly = dataMap.get("readonly"), condition_hide = dataMap.get("condition_hide"), condition_readonly = dataMap.get("condition_readonly");
            boolean isCondition;
            // A satisfied hide condition leaves the entry out entirely.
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
            // For "102" the count is the sum of child counts over all grouped modules. It stays
            // empty when the sum is zero.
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
                // For listview "0" the entry shows this record's parent of type module_id instead
                // of a child count. parentUID stays the record's own uid when no relation row
                // exists.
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
            // For example, "5" becomes "(5)". An empty count shows nothing.
            if (count.length() > 0)
                count = "(" + count + ")";
            try {
                // A 25-character name becomes its first 20 characters plus "..." on a phone, but
                // is kept whole on a tablet (limit 35).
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
            // The add button needs all three: listview "1", the module not readonly, and the
            // read-only condition not satisfied.
            if ("1".equals(listview)) {
                if (!"1".equals(readonly))
                    if (!condition_read)
                        HashMap1.put("addbtn", R.drawable.add);
            }
            HashMap1.put("parentId", moduleId);
            HashMap1.put("parentUID", parentUID);
            if (!"medefault".equals(context_label)) {
                // The asterisks delimit each label in strGrps, so "*ab*" is not found in "||*abc*"
                // and a label that is a prefix of another still gets its own group.
                if (strGrps.contains("*" + context_label + "*")) {
                    ArrayList<HashMap<String, Object>> ll = (ArrayList<HashMap<String, Object>>) childrecords.get(context_label);
                    HashMap1.put("demotext", "         ");
                    ll.add(HashMap1);
                } else {
                    // Both branches do the same work. The first entry seen for a label adds a
                    // header row (listview and module_type "12") to the result and starts that
                    // label's child list. Later entries with the same label only join
                    // childrecords.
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
        // Entries under a non-default context_label are not in this list. Callers reach them only
        // through the grouped-records cache set on the application just before this return.
        return returnvalues;
    }

}
