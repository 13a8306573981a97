/*
 * Helpers shared across the app. Each call gets a Context from getContext and then reads
 * SharedPreferences files or the database through DBUtils, so instances can be made anywhere. The
 * id counters go through one synchronized static method. The reset runs its steps in order:
 * polling stops, native data and the database are wiped and recreated, files and the in-memory
 * stores are removed, selected preferences are cleared, and the app restarts at LaunchScreen.
 */
package com.me.main;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.velbenia.oraclecrmod.R;
import com.me.constants.Constants;
import com.me.streaming.CadParser;
import com.me.ui.common.LaunchScreen;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.MeHash;
import com.me.utils.NativeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's shared helpers: localized messages, logging, device and mode flags, the stored
 * credentials, counters and server settings, module icons, reset and cleanup. It holds no state;
 * everything is read from the preferences and tables the rest of the app writes, through
 * MeMain.me or, before that exists, the app context kept by CommonThreads.
 */
public class MeApp {

	private static final String QUICK_START_URL = "http://www.vendor.example/";

	/**
	 * MeMain.me is used when set, else the context CommonThreads keeps; every method below needs
	 * one of them to be non-null.
	 */
	private static Context getContext() {
		Context context = MeMain.me;
		if (context == null) {
			context = CommonInstance.commonthreads.getAppContext();
		}
		return context;
	}

	// ---------------- localized messages ----------------

	/**
	 * The CAD's localized text for key ("lStringPref"), or the string resource when the CAD has
	 * none.
	 */
	public String getMessage(String key, int resId) {
		return getMessage(getContext(), key, resId);
	}

	public String getMessage(Context context, String key, int resId) {
		// The stored value wins over the resource only when it is non-empty.
		String message = context.getSharedPreferences("lStringPref", 0).getString(key, null);
		return (message != null && message.length() > 0) ? message : context.getString(resId);
	}

	/**
	 * For keys coming from HTML or JavaScript, which have no resource: the key itself is the
	 * fallback.
	 */
	public String getMessage(String key) {
		String message = getContext().getSharedPreferences("lStringPref", 0).getString(key, null);
		return (message != null && message.length() > 0) ? message : key;
	}

	// ---------------- logging (tag "melog", which "Mail logs" captures) ----------------

	public void appLog(String message) {
		// The empty-string prefix turns a null message into the text "null" instead of failing.
		Log.i("melog", "" + message);
	}

	public void actlog(String message) {
		appLog(message);
	}

	// ---------------- mode and device ----------------

	public boolean isDemo() {
		return getContext().getSharedPreferences("activationmode", 0).getBoolean("isdemomode", false);
	}

	/** Large and extra-large screens get the tablet UI. */
	public boolean isTablet() {
		// Masks the size bits of screenLayout: large and extra-large are at or above the
		// threshold, normal and small are below it.
		int size = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Emulators, and the Robolectric host, report these build values. */
	public boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| "robolectric".equals(Build.FINGERPRINT) || Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
	}

	// ---------------- identity, credentials, counters ----------------

	/** The device pin MeMain stores at every start. */
	public String getUniqueDeviceID() {
		return getContext().getSharedPreferences("device_pin", 0).getString("pin", "");
	}

	/** Returns the next client request id and counts it up (seeded to 100 by MeMain). */
	public int getClientRequestId() {
		return nextId("requestid");
	}

	/** Returns the next id for a record made on the device and counts it up. */
	public int getUniqueRecordId() {
		return nextId("recordid");
	}

	/**
	 * Static and synchronized, so two threads can't read the same value before either one commits;
	 * commit writes at once, so the next call sees the new value. The first call returns 100 and
	 * stores 101.
	 */
	private static synchronized int nextId(String key) {
		SharedPreferences pref = getContext().getSharedPreferences("device_pin", 0);
		int id = pref.getInt(key, 100);
		pref.edit().putInt(key, id + 1).commit();
		return id;
	}

	public String getCrmUserName() {
		return getContext().getSharedPreferences("userdet", 0).getString("name", "");
	}

	/** The stored password in plain text; it is kept AES ("96a2") or, from old installs, "c20=" encoded. */
	public String getCrmPassword() {
		// A value with neither prefix is returned as stored.
		String pwd = getContext().getSharedPreferences("userdet", 0).getString("pwd", "");
		if (pwd.startsWith("96a2")) {
			return new MeHash().getAESDecripted(pwd);
		} else if (pwd.startsWith("c20=")) {
			return new MeHash().getDecripted(pwd);
		}
		return pwd;
	}

	/** The AES key of MeHash; fixed, so the stored password stays readable across starts and upgrades. */
	public byte[] getSalt() {
		return "Me#Crm!Salt@2013".getBytes();
	}

	public String getActEmail() {
		return getContext().getSharedPreferences("activation_email", 0).getString("email", "");
	}

	public String getClientVersion() {
		Context context = getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getCADVersion() {
		return getContext().getSharedPreferences("system_keys", 0).getString("CadVersion", "");
	}

	/** The message for a DeviceRequest status other than "0", as MeLogin words them. */
	public String getStatusMessage(String status) {
		int code;
		// A null, blank or non-numeric status becomes -1 and gets the default no-response message;
		// e.g. " 402 " trims to 402 and gives the license-expired text.
		try {
			code = Integer.parseInt(status.trim());
		} catch (Exception e) {
			code = -1;
		}
		switch (code) {
		// Status 1 maps to an empty message.
		case 1:
			return "";
		case 401:
			return getMessage("login.invalid", R.string.Login_Invalid);
		case 402:
			return getMessage("status.me.license.expired", R.string.STATUS_ME_LICENSE_EXPIRED);
		case 403:
			return getMessage("host.down", R.string.Host_down);
		case 404:
		case 421:
			return getMessage("actn.already.activated", R.string.Actn_Already_Activated);
		case 405:
			return getMessage("connection.failed", R.string.Connection_failed);
		case 417:
			return getMessage("activation", R.string.Activation) + " " + getMessage("failed", R.string.Failed);
		case 420:
			return getMessage("actn.email.not.found", R.string.actn_email_not_found);
		case 422:
			return getMessage("actn.config2.failed", R.string.Actn_Config2_Failed);
		case 423:
			return getMessage("actn.config1.failed", R.string.Actn_Config1_Failed);
		case 424:
			return getMessage("actn.keyword.failed", R.string.Actn_Keyword_Failed);
		case 430:
			return getMessage("status.me.pin.disabled", R.string.STATUS_ME_PIN_DISABLED);
		case 431:
			return getMessage("status.me.pin.not.exists", R.string.STATUS_ME_PIN_NOT_EXISTS);
		case 432:
			return getMessage("status.cad.not.received", R.string.STATUS_ME_PIN_CAD_NOT_RCVD);
		case 433:
			return getMessage("authentication.failed", R.string.authentication_failed);
		case 513:
			return getMessage("no.cad.exist", R.string.no_cad_exist);
		default:
			return getMessage("me.actn.me.server.no.response", R.string.Actn_MEServer_NoResponse);
		}
	}

	// ---------------- server ----------------

	/**
	 * The ME server from cad_options; while that table cannot be read (before activation, during
	 * a reset) the copy CommonThreads keeps in "server_url", then the activation reply's.
	 */
	public String getServerURL() {
		// Any exception from the database read, not only a missing table, switches to the
		// preference copies.
		try {
			return new DBUtils().getServerURL();
		} catch (Exception e) {
			Context context = getContext();
			String url = context.getSharedPreferences("server_url", 0).getString("serverurl", null);
			// The activation reply's value comes last, and "" when that is missing too.
			return url != null ? url : context.getSharedPreferences("activation_information", 0).getString("serverURL", "");
		}
	}

	/** The server's compatibility version saved at login, else cad_options', else 0. */
	public int getCompatibilityVerOfServer() {
		try {
			// A missing, empty or non-numeric saved value throws and is skipped, and the lookup
			// moves on to cad_options; a null map or key there also ends in 0.
			return Integer.parseInt(getContext().getSharedPreferences("userdet", 0).getString("compatibilityVer", "").trim());
		} catch (Exception e) {
		}
		try {
			return Integer.parseInt(new DBUtils().getCadOptions().get("CompatibilityVersion").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The poll interval in seconds; cad_options keeps it in minutes. */
	public long getDevicePollInterval() {
		try {
			// E.g. a stored 15 returns 900; a missing or unparsable value returns
			// Constants.kPollingInterval unchanged.
			return Long.parseLong(new DBUtils().getCadOptions().get("DevicePollIntervel").trim()) * 60;
		} catch (Exception e) {
			return Constants.kPollingInterval;
		}
	}

	public boolean isHideAlertScreen() {
		HashMap<String, String> cadOptions = new DBUtils().getCadOptions();
		// Alerts are hidden unless the option is exactly "No"; a missing cad_options row or key
		// also hides them.
		return cadOptions == null || !"No".equals(cadOptions.get("IsHideAlertScreen"));
	}

	/** Sends the request queue through QueueingService, starting the back-off afresh. */
	public void sendToServerUsingService() {
		getContext().getSharedPreferences("queueingdata", 0).edit().putLong("queueinginterval", 0).commit();
		CommonInstance.commonthreads.startQueueingService();
	}

	// ---------------- icons (blobs of cad_menuitems, else the app icon) ----------------

	public Drawable getModuleListIcon(String moduleId) {
		return getIcon(moduleId, "ModuleListIconUrl");
	}

	public Drawable getModuleListIconSelected(String moduleId) {
		return getIcon(moduleId, "ModuleIconUrl");
	}

	public Drawable getModuleListIconUnselected(String moduleId) {
		return getIcon(moduleId, "ModuleUnselectIconUrl");
	}

	public Drawable getModuleFormIcon(String moduleId) {
		return getIcon(moduleId, "ModuleFormIconUrl");
	}

	/** Alerts of module "0" (login, activation, clear) have no module row and get the app icon. */
	public Drawable getModuleListIconForAlerts(String moduleId) {
		return getIcon(moduleId, "ModuleListIconUrl");
	}

	public Drawable getApplicationLogo() {
		Drawable logo = new DBUtils().getAppLogoFromDB();
		// Same fallback as getIcon: a logo missing from the database shows the bundled app icon.
		return logo != null ? logo : getContext().getResources().getDrawable(R.drawable.icon);
	}

	private Drawable getIcon(String moduleId, String column) {
		// A null from the database, for a module or column with no image, falls back to the app
		// icon.
		Drawable icon = new DBUtils().getImageFromDB(moduleId, column);
		return icon != null ? icon : getContext().getResources().getDrawable(R.drawable.icon);
	}

	/** Fetches an image the CAD names; null for an empty URL or when the fetch fails. */
	public byte[] getImageByteArrayFromURL(String url) {
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		try {
			// The URL is trimmed before opening, so surrounding whitespace is ignored.
			InputStream in = new URL(url.trim()).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4 KB chunks until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// The URL and the exception go to the melog log.
			appLog("Image not fetched from " + url + ": " + e);
			return null;
		}
	}

	// ---------------- dialogs ----------------

	public void openQuickStart(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(QUICK_START_URL)));
	}

	/**
	 * Date and time picker for a date-time field. Set writes "MMM dd, yyyy hh:mm a" and tags the
	 * field with the time in milliseconds, Reset empties both, Cancel leaves the field.
	 */
	public void showDateTimeDialog(Context context, final EditText field) {
		View view = LayoutInflater.from(context).inflate(R.layout.date_time_layout, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
		Calendar calendar = Calendar.getInstance();
		// The picker opens at the field's saved time when its tag is a Long from an earlier Set,
		// otherwise at the current time; after a Reset the tag is a String, so the current time is
		// used.
		if (field.getTag() instanceof Long) {
			calendar.setTimeInMillis((Long) field.getTag());
		}
		// Calendar.MONTH is already 0-based, as DatePicker expects.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(view);
		dialog.setPositiveButton(getMessage("set", R.string.set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				Calendar picked = Calendar.getInstance();
				// Seconds and milliseconds are zeroed, so picking 14:05 stores exactly
				// 14:05:00.000 local time.
				picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				picked.set(Calendar.MILLISECOND, 0);
				long millis = picked.getTimeInMillis();
				// hh with a gives a 12-hour clock, so 14:05 shows as 02:05 PM.
				field.setText(DateFormat.format("MMM dd, yyyy hh:mm a", millis));
				field.setTag(millis);
			}
		});
		dialog.setNeutralButton(getMessage("reset", R.string.Reset), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				field.setText("");
				field.setTag("");
			}
		});
		// A null listener only dismisses the dialog and leaves the field as it was.
		dialog.setNegativeButton(getMessage("cancel", R.string.Cancel), null);
		dialog.show();
	}

	// ---------------- reset and cleanup ----------------

	/**
	 * Removes everything the app got from the server and the user (native contacts and events,
	 * database, files, stores, CAD preferences, password), then starts over at the launch screen.
	 * Runs on the calling thread.
	 */
	public void resetApplication() {
		Context context = getContext();
		// Polling is stopped before any data is removed.
		CommonInstance.commonthreads.stopPollingService();
		if (new DBUtils().isTableExist("cad_menuitems")) {
			new NativeUtils().removeAllContactsFromNative();
			new NativeUtils().removeAllCalendarEventsFromNative();
			context.deleteDatabase("MobileEdge.sqlite");
			// createDataBase puts back a database right after the old file is deleted; an
			// IOException becomes an Error and stops the reset, and the helper is closed either
			// way.
			DataBaseHelper myDbHelper = new DataBaseHelper(context);
			try {
				myDbHelper.createDataBase();
			} catch (IOException e) {
				throw new Error("Unable to create database");
			} finally {
				myDbHelper.close();
			}
		}
		clearAttachmentsAndLog();
		clearFileDirectory(context);
		clearAppStores();
		// Only these preferences change: userdet keeps the user name and device_pin keeps the pin
		// and counters, because only pwd and loggingkey are overwritten.
		context.getSharedPreferences("system_keys", 0).edit().clear().commit();
		context.getSharedPreferences("lStringPref", 0).edit().clear().commit();
		context.getSharedPreferences("userdet", 0).edit().putString("pwd", "").commit();
		context.getSharedPreferences("smLogCat", 0).edit().putBoolean("loggingkey", false).commit();

		Intent intent = new Intent(context, LaunchScreen.class);
		// NEW_TASK is required when the context is not an activity, and CLEAR_TASK removes the
		// current screens so Back can't return to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/** Deletes downloaded attachments, signatures and the mailed log file. */
	public void clearAttachmentsAndLog() {
		CadParser.deleteFolder(new File(Environment.getExternalStorageDirectory() + "/Swift MEAP/" + getContext().getPackageName()));
	}

	/** Deletes the app's files: HTML components, JS library, images. */
	public void clearFileDirectory(Context context) {
		CadParser.deleteFolder(context.getFilesDir());
	}

	/** Drops the module metadata and record caches kept in MobileEdgeApp. */
	public void clearAppStores() {
		// The application object must be a MobileEdgeApp for this cast to succeed.
		MobileEdgeApp app = (MobileEdgeApp) getContext().getApplicationContext();
		app.setMeModuleDescription(null);
		app.setKeyWordStore(null);
		app.setHeadingFieldStore(null);
		app.setFormFieldStoreWithFieldTag(null);
		app.setFormFieldStoreWithFieldId(null);
		app.setCopyFieldStore(null);
		app.clearMeModuleRecordStore();
		app.clearParentHeading();
		app.clearRecordStore();
	}

	/** Whether a download was requested for the record tagged "uid|module" and has not come back. */
	public boolean isRecordDownloadProgressing(String tag) {
		return getContext().getSharedPreferences("download_records", 0).getString("downloadinglist", "").contains(tag);
	}

	// ---------------- notifications and device usage ----------------

	/** Fills the new me_notificationpref with every module, all notifications on. */
	public void loadDataForNotifications(DBUtils dbutils) {
		ArrayList<String> moduleIds = dbutils.getModuleIds();
		// With a null module list nothing is inserted.
		if (moduleIds == null) {
			return;
		}
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (String moduleId : moduleIds) {
			rows.add(getNotificationRow(moduleId, "1"));
		}
		dbutils.insert("me_notificationpref", rows);
	}

	/**
	 * After a new CAD: adds rows for new modules (notifall as the user set it) and removes the rows
	 * of modules no longer in it.
	 */
	public void updateDataForNotifications(DBUtils dbutils) {
		HashMap<String, ContentValues> existing = dbutils.getModuleidsInNotifications();
		ArrayList<String> moduleIds = dbutils.getModuleIds();
		// Taken from one existing row, so new modules follow the user's all-notifications setting;
		// with no rows it is "1".
		String notifAll = existing.isEmpty() ? "1" : existing.values().iterator().next().getAsString("notifall");
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		if (moduleIds != null) {
			for (String moduleId : moduleIds) {
				// remove both tests membership and strips the module from existing, so what is
				// left are the modules that were dropped; e.g. with existing {A,B} and modules
				// {B,C}, C is inserted and A deleted.
				if (existing.remove(moduleId) == null) {
					rows.add(getNotificationRow(moduleId, notifAll));
				}
			}
		}
		dbutils.insert("me_notificationpref", rows);
		DataBaseHelper dbHelper = new DataBaseHelper();
		// The helper is closed in finally even if a delete throws.
		try {
			dbHelper.openDataBase();
			for (String moduleId : existing.keySet()) {
				dbHelper.getWritableDatabase().delete("me_notificationpref", "module_id=?", new String[] { moduleId });
			}
		} finally {
			dbHelper.close();
		}
	}

	private ContentValues getNotificationRow(String moduleId, String notifAll) {
		ContentValues cv = new ContentValues();
		cv.put("module_id", moduleId);
		cv.put(Constants.kNotifAll, notifAll);
		cv.put(Constants.kNotifNew, "1");
		cv.put(Constants.kNotifUpdate, "1");
		cv.put(Constants.kNotifRemove, "1");
		return cv;
	}

	/**
	 * Sets the next usage report for the start of the next given weekday: a name ("Monday",
	 * "Mon") or its Calendar number (1 = Sunday).
	 */
	public void resetDeviceUsageDetails(String reportResetDay) {
		// A day that matches nothing falls through the loop and changes nothing.
		String day = reportResetDay.trim();
		// English names, so "Monday" matches whatever the device locale is.
		String[] weekdays = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			// Matches either the Calendar number or the first three letters of the name, ignoring
			// case, so "mon", "Monday" and "2" all pick Monday; a two-letter "Mo" does not match.
			if (day.equals(String.valueOf(i)) || weekdays[i].regionMatches(true, 0, day, 0, 3)) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// The do-while always moves at least one day, so asking on a Monday for Monday
				// gives next week's Monday, never today.
				do {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				} while (calendar.get(Calendar.DAY_OF_WEEK) != i);
				// Stored as epoch milliseconds in text: local midnight of the chosen day.
				new DBUtils().updateDeviceUsageTable("reset_date", String.valueOf(calendar.getTimeInMillis()));
				return;
			}
		}
	}
}
