/*
 * Lets the user type SQL against the app's local database and shows query results as a grid of
 * cells. A click on the run button reads the text: a query starting with "select" runs on a
 * background AsyncTask, and text starting with "smeap#" is executed at once on the UI thread. Any
 * other text shows an invalid-query message. The background path builds TableRows off the main
 * thread but posts every view change back through runOnUiThread. isLocked is set in onPreExecute
 * and cleared in onPostExecute, so a second query cannot start while one is running.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.utils.DataBaseHelper;
import com.me.utils.NativeUtils;

public class TabDbQuery extends Activity{
	Button run_btn;
	ProgressDialog PD;
	EditText txtQuery;
	TextView txtInvalid;
	TableLayout table_layout;
	/**
	 * Holds the last submitted text. The click handler writes it before the task starts, and
	 * doInBackground reads it.
	 */
	String sltqry="";
	Context context;
	/**
	 * Comes from the "advancedview" intent extra, false when absent. Its only use is as the
	 * setScrollContainer flag of every cell.
	 */
	boolean isAdvancedView;
	MeApp Me = new MeApp();
	/**
	 * Every read and write happens on the UI thread. While it is true, a click only hides the
	 * keyboard.
	 */
	boolean isLocked;
	NativeUtils nativeUtils = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTitle(Me.getMessage("show.database",R.string.show_database));
		setContentView(R.layout.tablet_db_query);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		isAdvancedView = getIntent().getBooleanExtra("advancedview", false);
		txtQuery = (EditText) findViewById(R.id.querytext1);
		run_btn = (Button) findViewById(R.id.run_bttn1);
		run_btn.setText(Me.getMessage("run.script",R.string.run_script));
		txtInvalid = (TextView) findViewById(R.id.txtInvalid);
		table_layout=(TableLayout)findViewById(R.id.tblDbQuery);
		run_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden on every click, even when locked or when the input is
				// rejected.
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(txtQuery.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				if(!isLocked){
					sltqry = txtQuery.getText().toString();
					// The check is case-sensitive after trimming. " select * from t" passes, but
					// "SELECT * FROM t" falls to the invalid branch. The untrimmed text is what
					// reaches rawQuery.
					if(sltqry.trim().startsWith("select")){
						txtInvalid.setVisibility(View.GONE);
						MyAsync bgrest=new MyAsync();
						// From Honeycomb on, plain execute() runs tasks one at a time on a single
						// thread, so the thread pool is requested explicitly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							bgrest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else 
						{
							bgrest.execute();
						}
					}else if(sltqry.trim().startsWith("smeap#")){
						// Everything after the first six characters goes to execSQL, with no lock
						// or progress dialog. For example, "smeap#delete from t" executes "delete
						// from t".
						executeStatement(sltqry.substring(6));
					}else{
						setInvalid(Me.getMessage("query.invalid",R.string.query_invalid));
					}
				}
			}
		});
	}


	/**
	 * Called from doInBackground. Rows are posted in cursor order: header cells, then the header
	 * row, then each data row's cells and that row. For example, 2 result rows of 3 columns give 3
	 * TableRows and 9 cells.
	 */
	public void createTableLayoutFromDB(String query){
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try 
		{
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, null);

			// With zero rows, nothing is posted and no header is shown. The table stays empty
			// because onPreExecute has already cleared it.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				int rowIndex=0;
				while (!cursor.isAfterLast()) 
				{
					// The header is built once from the cursor's column names, just before the
					// first data row.
					if(rowIndex==0){
						TableRow titlerow=new TableRow(this);
						TableRow.LayoutParams params1=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
						titlerow.setLayoutParams(params1);
						for (int i=0; i < cursor.getColumnCount(); i++) 
						{
							String value;
							try {
								value = cursor.getColumnName(i);
								addHeadingToRow(titlerow, value);
							} catch (Exception e) {
								addHeadingToRow(titlerow, "");
							}
						}
						addRowTotable(titlerow);
					}
					TableRow row=new TableRow(this);
					TableRow.LayoutParams params2=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					row.setLayoutParams(params2);
					for (int i=0; i < cursor.getColumnCount(); i++) 
					{
						try {
							// Null values and read failures both become empty cells, so every row
							// keeps the same number of cells as the header.
							addColumnToRow(row, cursor.getString(i)==null?"":cursor.getString(i));
						} catch (Exception e) {
							addColumnToRow(row, "");
						}
					}
					addRowTotable(row);
					rowIndex += 1;
					cursor.moveToNext();
				}
			}
			cursor.close();
		} 
		catch (SQLException sqle) 
		{
			// The error text replaces the table. onPostExecute still runs afterwards and makes the
			// now empty table visible.
			setInvalid(sqle.getMessage());
			Me.appLog("Exception: getValues: " + sqle.getMessage());
			sqle.printStackTrace();
		} 
		finally 
		{
			myDbHelper.close();
		}
	}


	/**
	 * Runs on the calling thread, which is the UI thread for the "smeap#" path. Success and
	 * failure are both reported through setInvalid, so the table is cleared either way.
	 */
	public void executeStatement(String query){
		DataBaseHelper myDbHelper = new DataBaseHelper();
		try 
		{
			myDbHelper.openDataBase();
			SQLiteDatabase db = myDbHelper.getWritableDatabase();
			db.execSQL(query);
			setInvalid("*** Success ***");
		} 
		catch (SQLException sqle) 
		{
			setInvalid(sqle.getMessage());
			Me.appLog("Exception: getValues: " + sqle.getMessage());
			sqle.printStackTrace();
		} 
		finally 
		{
			myDbHelper.close();
		}
	}

	/**
	 * Posting to the UI thread lets the background task call this method. The table is always
	 * emptied before the message is shown.
	 */
	private void setInvalid(final String message){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				table_layout.removeAllViews();
				txtInvalid.setVisibility(View.VISIBLE);
				txtInvalid.setText(message);
			}
		});
	}
	/**
	 * Header cells differ from data cells only in their bold face and the header background.
	 */
	private void addHeadingToRow(final TableRow tableRow, final String value){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TextView tv= new TextView(context);
				TableRow.LayoutParams params3=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(params3);
				tv.setBackgroundResource(R.drawable.cell_shape_header);
				tv.setGravity(android.view.Gravity.LEFT);
				tv.setScrollContainer(isAdvancedView);
				tv.setTextSize(18);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setPadding(10, 5, 10, 5);
				tv.setText(value);
				tableRow.addView(tv);
			}
		});

	}
	private void addColumnToRow(final TableRow tableRow, final String value){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				TextView tv= new TextView(context);
				TableRow.LayoutParams params3=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(params3);
				tv.setBackgroundResource(R.drawable.cell_shape);
				tv.setGravity(android.view.Gravity.LEFT);
				tv.setScrollContainer(isAdvancedView);
				tv.setTextSize(18);
				tv.setPadding(10, 5, 10, 5);
				tv.setText(value);
				tableRow.addView(tv);
			}
		});


	}
	/**
	 * Posted after the row's own cell runnables, so a row is attached with all of its cells
	 * already added.
	 */
	private void addRowTotable(final TableRow tableRow){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				table_layout.addView(tableRow);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cancel_menu, menu);
		MenuItem refreshItem = (MenuItem) menu.getItem(0);
		refreshItem.setTitle(Me.getMessage("cancel",R.string.Cancel));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the cancel item is handled, and true is returned for any item.
		switch (item.getItemId()) { 
		case R.id.menu_cancel:
			Intent resultIntent = new Intent();
			resultIntent.putExtra("REFRESH", false);
			setResult(RESULT_CANCELED, resultIntent);
			finish();
		}
		return true;
	}

	private class MyAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground. The non-cancelable dialog blocks input
			// until onPostExecute.
			isLocked = true;
			table_layout.removeAllViews();
			table_layout.setVisibility(View.GONE);
			PD =  new ProgressDialog(TabDbQuery.this);
			PD.setTitle(Me.getMessage("please.wait",R.string.please_wait));
			PD.setMessage(Me.getMessage("busy.loading",R.string.busy_loading));
			PD.setCancelable(false);
			PD.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			createTableLayoutFromDB(sltqry);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// This is queued on the main thread after all the view runnables posted by
			// doInBackground, so the table becomes visible fully built.
			PD.dismiss();
			table_layout.setVisibility(View.VISIBLE);
			isLocked = false;
		}
	}

}
