/*
 * Mirrors CRM records into the device contacts and calendar providers through a ContentResolver.
 * It also keeps mapping rows so that later updates and removals can find those provider entries
 * again. Copies and the contact update use the caller's database, so their mapping work joins
 * whatever the caller has open. Event updates and all removals open their own DataBaseHelper and
 * always close it in a finally block. Copy failures are logged and swallowed, while updates and
 * removals let exceptions reach the caller.
 */
package com.me.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;

import java.util.TimeZone;

/**
 * Copies contacts (module 2) and leads (module 3) to the address book and calendar records
 * (module 6) to the device calendar, and removes them again. The native ids are kept per record
 * uid in me_addressbookuid(meuid, addressbookid) and me_calendaruid(meuid, eventid). A copy
 * writes its uid row through the caller's open database, which may be inside a transaction.
 */
public class NativeUtils {

	/**
	 * In this class it serves only to write copy failures to the app log.
	 */
	MeApp Me = new MeApp();

	public void copyContactsToAddressBook(ContentValues values, SQLiteDatabase db, boolean isNewRecord) {
		// Contacts keep their name parts under the CONT tags, and leads use the LEAD tags below.
		copyToAddressBook(values, db, "CONTFIRSTNAME", "CONTLASTNAME");
	}

	public void copyLeadsToAddressBook(ContentValues values, SQLiteDatabase db, boolean isNewRecord) {
		copyToAddressBook(values, db, "LEADFIRSTNAME", "LEADLASTNAME");
	}

	/**
	 * The event takes its title from the module's first heading field and its times (epoch
	 * milliseconds) from CALSTARTDATE and CALENDDATE; it goes to the first calendar on the device.
	 */
	public void copyToCalenadar(ContentValues values, SQLiteDatabase db, boolean isNewRecord) {
		try {
			// The title, start and end keys are present only when the record carries them, so the
			// checks below can rely on containsKey.
			ContentValues event = getEventValues(values, db);
			// An event without a start time is not written to the calendar, and no uid row is
			// stored for it.
			if (!event.containsKey(Events.DTSTART)) {
				return;
			}
			// A missing end turns the event into a single instant: a start of 5000 with no
			// CALENDDATE gives a DTEND of 5000.
			if (!event.containsKey(Events.DTEND)) {
				event.put(Events.DTEND, event.getAsLong(Events.DTSTART));
			}
			// The query has no selection and no sort order, so the calendar used is whichever row
			// the provider returns first.
			Cursor cursor = getResolver().query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, null, null, null);
			if (cursor == null) {
				return;
			}
			// -1 marks a device with no calendars, and in that case the copy is skipped.
			long calendarId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
			cursor.close();
			if (calendarId == -1) {
				return;
			}
			event.put(Events.CALENDAR_ID, calendarId);
			// The calendar provider requires a time zone on insert. The device's default zone is
			// used because the stored times are absolute milliseconds.
			event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			Uri uri = getResolver().insert(Events.CONTENT_URI, event);
			// The new event id is parsed from the returned URI and stored next to the record uid.
			// updateCalendarEvent and removeFromNative read it back as a long.
			db.execSQL("insert into me_calendaruid(meuid, eventid) values (?, ?)",
					new Object[] { values.getAsString("uid"), String.valueOf(ContentUris.parseId(uri)) });
		} catch (Exception e) {
			// Any failure is logged here, including a date string that is not a number, so the
			// caller's save goes on.
			Me.appLog("Copy to calendar failed: " + e);
		}
	}

	/**
	 * Only the fields present in values are changed on the events of that record.
	 */
	public void updateCalendarEvent(String uid, ContentValues values) {
		// This method opens its own connection because no database is passed in.
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues event = getEventValues(values, db);
			// If values holds no title, start or end, the events are left alone. For example, a
			// change to only some other field of the record does nothing here.
			if (event.size() == 0) {
				return;
			}
			// Every event mapped to the uid is updated, so a record copied twice has both copies
			// changed.
			Cursor cursor = db.rawQuery("select eventid from me_calendaruid where meuid = ?", new String[] { uid });
			while (cursor.moveToNext()) {
				getResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, cursor.getLong(0)), event, null, null);
			}
			cursor.close();
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Sets the new name on the address book copies of the record; a name part not in values keeps
	 * the record's previous one (firstname, lastname).
	 */
	public void updateNativeContact(String moduleId, String uid, ContentValues values, SQLiteDatabase db,
			String firstname, String lastname) {
		// Any module id other than 2 reads the LEAD tags, so module 3 and every other id are
		// handled as leads.
		String firstTag = "2".equals(moduleId) ? "CONTFIRSTNAME" : "LEADFIRSTNAME";
		String lastTag = "2".equals(moduleId) ? "CONTLASTNAME" : "LEADLASTNAME";
		// A change that contains neither name field leaves the address book alone.
		if (!values.containsKey(firstTag) && !values.containsKey(lastTag)) {
			return;
		}
		ContentValues name = new ContentValues();
		// Example: with module 2, a previous firstname of A and values holding only
		// CONTLASTNAME=B, the name row gets GIVEN_NAME A and FAMILY_NAME B.
		name.put(StructuredName.GIVEN_NAME, values.containsKey(firstTag) ? values.getAsString(firstTag) : firstname);
		name.put(StructuredName.FAMILY_NAME, values.containsKey(lastTag) ? values.getAsString(lastTag) : lastname);
		Cursor cursor = db.rawQuery("select addressbookid from me_addressbookuid where meuid = ?", new String[] { uid });
		while (cursor.moveToNext()) {
			// Only the structured-name data row of each mapped raw contact is matched, so the
			// contact's other data rows are untouched.
			getResolver().update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ?",
					new String[] { cursor.getString(0), StructuredName.CONTENT_ITEM_TYPE });
		}
		cursor.close();
	}

	public void removeContactFromNative(String uid) {
		removeFromNative("me_addressbookuid", "addressbookid", RawContacts.CONTENT_URI, uid);
	}

	public void removeCalendarEventFromNative(String uid) {
		removeFromNative("me_calendaruid", "eventid", Events.CONTENT_URI, uid);
	}

	/**
	 * Removes every copied contact; the callers empty me_addressbookuid themselves.
	 */
	public void removeAllContactsFromNative() {
		removeFromNative("me_addressbookuid", "addressbookid", RawContacts.CONTENT_URI, null);
	}

	public void removeAllCalendarEventsFromNative() {
		removeFromNative("me_calendaruid", "eventid", Events.CONTENT_URI, null);
	}

	private void copyToAddressBook(ContentValues values, SQLiteDatabase db, String firstTag, String lastTag) {
		try {
			ContentValues raw = new ContentValues();
			// Null account type and account name leave the raw contact without a sync account.
			raw.putNull(RawContacts.ACCOUNT_TYPE);
			raw.putNull(RawContacts.ACCOUNT_NAME);
			// The raw contact must be inserted first: its id becomes the RAW_CONTACT_ID of the
			// name row and the value kept in me_addressbookuid.
			long rawContactId = ContentUris.parseId(getResolver().insert(RawContacts.CONTENT_URI, raw));
			ContentValues name = new ContentValues();
			name.put(Data.RAW_CONTACT_ID, rawContactId);
			name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			// If a name tag is absent, getAsString returns null and that name part is stored as
			// null.
			name.put(StructuredName.GIVEN_NAME, values.getAsString(firstTag));
			name.put(StructuredName.FAMILY_NAME, values.getAsString(lastTag));
			getResolver().insert(Data.CONTENT_URI, name);
			db.execSQL("insert into me_addressbookuid(meuid, addressbookid) values (?, ?)",
					new Object[] { values.getAsString("uid"), rawContactId });
		} catch (Exception e) {
			// Failures are logged so the caller's save goes on.
			Me.appLog("Copy to address book failed: " + e);
		}
	}

	private ContentValues getEventValues(ContentValues values, SQLiteDatabase db) {
		ContentValues event = new ContentValues();
		// The title field is whatever the menu row of module 6 lists as its first heading. Without
		// such a row, the event has no title.
		Cursor cursor = db.rawQuery("select headingfield1 from cad_menuitems where module_id = ?", new String[] { "6" });
		String titleTag = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		if (titleTag != null && values.containsKey(titleTag)) {
			event.put(Events.TITLE, values.getAsString(titleTag));
		}
		String start = values.getAsString("CALSTARTDATE");
		// An empty string counts as absent. Any other text must parse as a long, or a
		// NumberFormatException leaves this method.
		if (start != null && start.length() > 0) {
			event.put(Events.DTSTART, Long.parseLong(start));
		}
		String end = values.getAsString("CALENDDATE");
		if (end != null && end.length() > 0) {
			event.put(Events.DTEND, Long.parseLong(end));
		}
		return event;
	}

	/**
	 * Deletes the native entries kept in table for uid, or for every record when uid is null;
	 * for one record its uid rows go too.
	 */
	private void removeFromNative(String table, String idColumn, Uri uri, String uid) {
		// A null where clause and null args make the query read every row of the table, which is
		// what the remove-all calls rely on.
		String where = uid == null ? null : "meuid = ?";
		String[] args = uid == null ? null : new String[] { uid };
		DataBaseHelper dbHelper = new DataBaseHelper();
		try {
			dbHelper.openDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.query(table, new String[] { idColumn }, where, args, null, null, null);
			while (cursor.moveToNext()) {
				// Each stored id is appended to the provider URI, so id 42 on Events.CONTENT_URI
				// deletes that one event.
				getResolver().delete(ContentUris.withAppendedId(uri, cursor.getLong(0)), null, null);
			}
			cursor.close();
			// The mapping rows are deleted only after all provider deletes have succeeded. If a
			// provider call throws, the mapping rows stay in place.
			if (uid != null) {
				db.delete(table, where, args);
			}
		} finally {
			dbHelper.close();
		}
	}

	private ContentResolver getResolver() {
		// MeMain.me is used while it is set. Otherwise the context held by
		// CommonInstance.commonthreads is used, so a resolver is found without the main activity
		// as well.
		Context context = MeMain.me != null ? MeMain.me : CommonInstance.commonthreads.getAppContext();
		return context.getContentResolver();
	}
}
