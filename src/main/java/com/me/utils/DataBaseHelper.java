/*
 * Works through SQLiteOpenHelper at version 1 with empty create and upgrade hooks, so opening the
 * database only makes an empty file. Tables come from createDataBase, or from replacing the file
 * with the bundled copy.
 */
package com.me.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.me.main.CommonInstance;
import com.me.main.MeMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app database MobileEdge.sqlite at context.getDatabasePath, that is
 * /data/data/com.velbenia.oraclecrmod/databases/MobileEdge.sqlite. The CAD code builds the cad_*,
 * medata_* and support tables; createDataBase only makes the tables written before a CAD arrives.
 * Callers open one helper per call and close it in finally.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "MobileEdge.sqlite";
	private Context myContext;

	public DataBaseHelper() {
		// Uses MeMain.me while it exists, and otherwise the context kept by the common threads, so
		// code without a Context can still open the database.
		this(MeMain.me != null ? MeMain.me : CommonInstance.commonthreads.getAppContext());
	}

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.myContext = context;
	}

	/**
	 * Creates the database if missing, with me_login (the device request writes the login row
	 * there and the CAD keeps it) and me_requestqueue, both as the CAD code makes them.
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		// IF NOT EXISTS lets this run on every start without touching tables that are already
		// there.
		db.execSQL("CREATE TABLE IF NOT EXISTS me_login(user text,isremember varchar(1),isvalid varchar(1),owner text,userid text," +
				" modified_date text, expiry_minutes integer)");
		// New queue rows start with send_status 0, retrycount 0 and retryinterval 2 unless the
		// insert supplies them.
		db.execSQL("CREATE TABLE IF NOT EXISTS me_requestqueue(auto_number integer primary key,uid text, requestid text, operation_type varchar(50),module_id integer,xml_data  text,details text,createdtime TIMESTAMP," +
				"retryinterval integer default 2, send_status integer default 0, retrycount integer default 0)");
	}

	public void openDataBase() throws SQLException {
		// The opened database is not returned; SQLiteOpenHelper keeps it open for later calls.
		getWritableDatabase();
	}

	/**
	 * Replaces the app database with the demo database shipped as the asset MobileEdge.sqlite.
	 */
	public void copyDemoDataBase() throws IOException {
		// The asset is opened first, so a missing asset throws before the current database is
		// deleted.
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		// Closes this helper's open handle before the file beneath it is deleted.
		close();
		myContext.deleteDatabase(DB_NAME);
		File dbFile = myContext.getDatabasePath(DB_NAME);
		// The databases directory may not exist yet on a fresh install.
		dbFile.getParentFile().mkdirs();
		OutputStream myOutput = new FileOutputStream(dbFile);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
