/*
 * Shows one module's records as a list limited to a day, week or month window and an optional
 * status filter, next to a details pane in the same activity. onCreate reads the module
 * description and builds the column keys. onActivityCreated binds the views, and onResume resets
 * to the current day, runs the first query and attaches adapters and listeners. Arrow buttons, the
 * period spinner and the date popup change the anchor date or period type, then run
 * setStartAndEndDays, changeTitleText and reload in that order. Row clicks fill the details pane,
 * and the sort, lookup and remove actions write to the local database before reloading.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.InitDownloadService;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.tablet.popup.ActionItem;
import com.me.ui.tablet.popup.QuickAction;
import com.me.utils.DBUtils;
import com.me.utils.MeRecordutils;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.XMLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click, spinner-selection, touch and row-click listener for all of its own
 * controls, so each callback tells sources apart by view id.
 */
public class TabCallList extends Fragment implements View.OnClickListener, 
AdapterView.OnItemSelectedListener, View.OnTouchListener,  AdapterView.OnItemClickListener{

	ListView listView;
	Spinner spinnerStatus;
	Spinner spinnerNavigation;

	/**
	 * Captured in onCreate and used to reach views that live in the activity layout rather than in
	 * this fragment's own view.
	 */
	Activity activityMain;
	
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	MeRecordutils meRecordUtils = new MeRecordutils();
	
	/**
	 * Holds a reference to records_of_module, so reload must change that list in place for new
	 * rows to show.
	 */
	SimpleAdapter adapter;

	/**
	 * moduleid must hold a decimal integer, because onCreate runs Integer.parseInt on it; only the
	 * one-argument constructor sets it.
	 */
	String moduleid="",menuname ="";
	/**
	 * The same list object is handed to the adapter in onResume; later refreshes clear and refill
	 * it instead of replacing it.
	 */
	List<Map<String, ?>> records_of_module;
	/**
	 * sortfields starts with "icon" followed by the module's sort fields, and onItemClick reads
	 * index 1 as the lookup text column.
	 */
	ArrayList<String> sortfields,headingfields;
	HashMap<String, Object> moduleDetails;
	/**
	 * dispCols are the row-map keys bound by position to the icon and caption view ids given to
	 * the adapter.
	 */
	String[] dispCols;
	/**
	 * Position 0 of callstatuses means no filter; any other position sends its label as the status
	 * filter.
	 */
	String[] callstatuses;
	String[] navigationItems;
	/**
	 * navigationType holds 1, 2 or 3 (DAY, WEEK, MONTH) and is set from the period spinner
	 * position plus one.
	 */
	int navigationType;
	/**
	 * Anchor date of the shown window; the arrows move it and the date popup replaces it, so it is
	 * not always the current day.
	 */
	Date toDayDate;
	String strToDayDate;
	/**
	 * Window bounds as epoch milliseconds in decimal strings: the start of the window and the
	 * start of the window after it.
	 */
	String startDateInMillis,endDateInMillis;
	String currentStatus;
	boolean isLookupNeed;
	int display_layout_res = 0;
	/**
	 * These values must match the order of navigationItems (day, week, month), because
	 * onItemSelected adds one to the spinner position.
	 */
	int DAY=1;
	int WEEK=2;
	int MONTH=3;

	ImageButton btnPrev,btnNext;
	ImageView btnAdd,btnLookup,btnSort;
	
	TextView titleView;
	/**
	 * Stays false until a spinner is touched, so selection callbacks fired by setAdapter in
	 * onResume do not trigger a reload.
	 */
	boolean isListenForEvents = false;
	SimpleDateFormat simpleDateFormat,simpleWeekFormat,simpleMonthFormat;
	/**
	 * Two parallel lists: index 0 gives each sort item's text and index 1 the tag that becomes the
	 * sort term.
	 */
	ArrayList<ArrayList<String>> sortKeysAndLabels;
	
	//Empty Constructor
	public TabCallList() {}
	
	//Constructor
	public TabCallList(String id) {
		// Only this constructor sets moduleid; a fragment built with the empty constructor keeps
		// an empty id.
		moduleid =  id;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Captured before visibilityChangeForActonbarButtons, which needs the activity to find the
		// action bar views.
		activityMain = getActivity();		
		
		//TabletUI Specific
        visibilityChangeForActonbarButtons();
		
		// Module descriptions are cached on the application object, keyed by module id; if the
		// cache is empty it is rebuilt from the database and stored back for later screens.
		HashMap<String, HashMap<String, Object>> persistantStore = ((MobileEdgeApp) MeMain.me.getApplicationContext()).getMeModuleDescription();

        if(persistantStore == null) {
        	Me.appLog(" 22 PERSISTANT STORE IS NULL ON RECORD LIST ...... UPDATING STORE .....");
        	persistantStore =  dbutils.getModuleDescriptionsForPersistantStore();
        	((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleDescription(persistantStore);
        }
        
        // Later steps read listname, description_type, menuname, module_type and the remove flags
        // from this map.
        moduleDetails = persistantStore.get(moduleid);
        
        sortKeysAndLabels = dbutils.getSortkeysAndlabels(moduleDetails);
        isLookupNeed = dbutils.isLookupNeed(moduleid);
        
        if (sortfields == null)
			sortfields = new ArrayList<String>();
		// Clearing first means a repeated onCreate does not stack duplicate fields.
		sortfields.clear();
		sortfields.addAll(meRecordUtils.getSortfieldsOfModule(moduleDetails));	
		// Example: module sort fields [A, B] become [icon, A, B], so the keys bind to the icon,
		// caption1 and caption2 views.
		sortfields.add(0, "icon");
				
		dispCols = new String[sortfields.size()];
		sortfields.toArray(dispCols);
		
		if (headingfields == null)
			headingfields = new ArrayList<String>();
		headingfields.clear();
		// Heading field values are joined with spaces to build the details title in onItemClick.
		headingfields.addAll(meRecordUtils.getHeadingfieldsOfModule(moduleDetails));
		
		// Module 6 reads the status list from CALSTATUS and module 8 from TASKPRIORITY; any other
		// module passes an empty tag.
		String xmlTagStatus="";
		int mid = Integer.parseInt(moduleid);
		if(mid == 6) 
			xmlTagStatus = "CALSTATUS";
	    else if(mid == 8)
	    	xmlTagStatus = "TASKPRIORITY";
	    callstatuses = dbutils.getCallStatuses(xmlTagStatus);
	    
	    navigationItems = new String[] {Me.getMessage("calendar.day", R.string.calendar_day), Me.getMessage("calendar.week", R.string.calendar_week),
	    		Me.getMessage("calendar.month", R.string.calendar_month) };
	    
	    // Must run after moduleDetails is set, because the layout choice comes from its
	    // description_type.
	    display_layout_res = getDisplayLayoutResource();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		clearDetailsScreen();
				
		// Each resume starts again from the day view of the current date with no status filter,
		// whatever was shown before.
		navigationType = DAY;				
		menuname = (String) moduleDetails.get("listname");
		toDayDate = new Date();
		
		// Runs before changeTitleText, because the week title is built from startDateInMillis and
		// endDateInMillis.
		setStartAndEndDays();
		
		// The formatters are created here, before changeTitleText first uses them.
		simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
		simpleWeekFormat = new SimpleDateFormat("MMM dd");
		simpleMonthFormat = new SimpleDateFormat("MMM yyyy");
		
		changeTitleText();
		
		currentStatus = "";
		records_of_module = dbutils.getCallSchedulerList(moduleid, startDateInMillis, endDateInMillis,currentStatus);
		
		// Column keys and view ids are paired by position: dispCols[0] ("icon") goes to R.id.icon,
		// the next key to caption1, and so on.
		adapter = new MeSimpleAdapter(getActivity().getApplicationContext(), records_of_module, 
    			display_layout_res, dispCols, new int[]{
            			R.id.icon,
            			R.id.caption1,
            			R.id.caption2,
            			R.id.caption3,
            			R.id.caption4,
            			R.id.caption5,
            			R.id.caption6
            });
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
				
		// Both spinners use the same row layout; the status spinner shows callstatuses and the
		// period spinner shows the three period names.
		ArrayAdapter<String> st_Adapter = new ArrayAdapter<String>(activityMain, 
				R.layout.spinner_row, callstatuses);
		spinnerStatus.setAdapter(st_Adapter);		
		
		ArrayAdapter<String> nav_Adapter = new ArrayAdapter<String>(activityMain, 
				R.layout.spinner_row, navigationItems);
		spinnerNavigation.setAdapter(nav_Adapter);
				
		//Listeners
		isListenForEvents = false;
		
		// Listeners are attached after the adapters are set and the flag is reset, so the initial
		// selections stay ignored.
		spinnerStatus.setOnItemSelectedListener(this);
		spinnerStatus.setOnTouchListener(this);
		spinnerNavigation.setOnItemSelectedListener(this);
		spinnerNavigation.setOnTouchListener(this);
		
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		
		// When the module has no lookup the button is hidden and gets no listener; onClick also
		// checks the flag again.
		if(!isLookupNeed)
			btnLookup.setVisibility(View.GONE);
		else
			btnLookup.setOnClickListener(this);
		
		btnSort.setOnClickListener(this);
		titleView.setOnClickListener(this);
	}
	
	/**
	 * Queries on the calling thread, swaps the shared list's contents, then runs an AsyncTask
	 * whose onPostExecute calls notifyDataSetChanged on the UI thread.
	 */
	private void reload() {
		
		List<Map<String, ?>> details = dbutils.getCallSchedulerList(moduleid, startDateInMillis, endDateInMillis,currentStatus);
		
		// clear plus addAll keeps the list object the adapter holds; assigning a new list would
		// leave the adapter showing old rows.
		records_of_module.clear();
		records_of_module.addAll(details);

		reloadCallList realodcalls =new reloadCallList();
        // From API 11 the plain execute runs tasks one after another on a single thread, so the
        // thread-pool executor is chosen there.
        if (Build.VERSION.SDK_INT >= 11)
        	realodcalls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        else
        	realodcalls.execute(new String[]{});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View myFragmentView = inflater.inflate(R.layout.tablet_call_records,
                container, false);
		return myFragmentView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are looked up here because getView() only returns the layout after onCreateView
		// has run.
		listView = (ListView) getView().findViewById(R.id.listCallrecords);		
		
		spinnerStatus = (Spinner) getView().findViewById(R.id.spinnerStatus);
		// The spinners get the ids 101 and 102 so onItemSelected can tell them apart by
		// parent.getId(); those numbers must stay in step.
		spinnerStatus.setId(101);
		
		spinnerNavigation = (Spinner) getView().findViewById(R.id.spinnerPeriod);
		spinnerNavigation.setId(102);
		
		// The title and the arrow buttons are in the activity layout, so they are found through
		// activityMain rather than getView().
		titleView = (TextView) activityMain.findViewById(R.id.callTitle);
		btnPrev = (ImageButton) activityMain.findViewById(R.id.action_btn_call_prev);
		btnNext = (ImageButton) activityMain.findViewById(R.id.action_btn_call_next);
		
		btnAdd = (ImageView) getView().findViewById(R.id.calladdbtn);
		btnLookup = (ImageView) getView().findViewById(R.id.calllookuobtn);
		btnSort = (ImageView) getView().findViewById(R.id.callsortbtn);
		
		// Single choice lets a tapped row stay checked; sortListView unchecks it before a re-sort.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
	
	/**
	 * Hides the search, group and title parts of the action bar and shows the call navigation
	 * layout with the title and arrows.
	 */
	private void visibilityChangeForActonbarButtons() {
		((LinearLayout) activityMain.findViewById(R.id.segment_search)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.layout_group)).setVisibility(View.GONE);
		((TextView) activityMain.findViewById(R.id.actionbarTitle)).setVisibility(View.GONE);
		((LinearLayout) activityMain.findViewById(R.id.call_layout)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Parses description_type from the module map: "1" to "4" pick matching row layouts, and any
	 * other number falls back to the main layout. Example: "3" gives tablet_list_type3.
	 */
	public int getDisplayLayoutResource() {
		int res=0;
		int description_type = Integer.parseInt((String) moduleDetails.get("description_type"));
		
		switch (description_type) {
        case 1:
        	res = R.layout.tablet_list_main;
            break;
        case 2:
        	res = R.layout.tablet_list_type2;
            break;
        case 3:
        	res = R.layout.tablet_list_type3;
            break;
        case 4:
        	res = R.layout.tablet_list_type4;
            break;
        default:
        	res = R.layout.tablet_list_main;
        }
		
		return res;
	}
	
	/**
	 * Builds "listname- period" for the title view: day view shows the full date and month view
	 * the month and year, both from toDayDate.
	 */
	private void changeTitleText() {
		
		// strToDayDate is refreshed on every title change, whatever the period type.
		strToDayDate = simpleDateFormat.format(toDayDate);
		
 		String _title = "";
		
		if(navigationType == DAY)
			_title = simpleDateFormat.format(toDayDate);
		else if(navigationType == WEEK) {
			Calendar cww = Calendar.getInstance();
			cww.setTimeInMillis(Long.parseLong(startDateInMillis));
			_title = simpleWeekFormat.format(cww.getTime());
			
			// The end bound is the start of the next week, so one day is taken off to get the last
			// shown day. Example: a week starting on day 3 ends on day 10, giving "<start> - 9".
			cww.setTimeInMillis(Long.parseLong(endDateInMillis) - ( 24 * 60 * 60 * 1000));
			_title = _title + " - " + cww.get(Calendar.DATE);			
		}
		else if(navigationType == MONTH)
			_title = simpleMonthFormat.format(toDayDate);
		
		titleView.setText(menuname + "- " + _title);
		
	}
	/**
	 * Sends the click by view id to period navigation, the date popup, new record, lookup or sort.
	 */
	@Override
	public void onClick(View v) {
		
		int viewid = v.getId();
		
		if (viewid == R.id.action_btn_call_prev || viewid ==  R.id.action_btn_call_next) {
			// Previous gives -1 and next +1; the step is applied to the field that matches the
			// current period type.
			int navigation = 1;
			
			if (viewid == R.id.action_btn_call_prev)
				navigation = -1;
			
			if(navigationType == DAY) {
				Calendar c = Calendar.getInstance();
				c.setTime(toDayDate);
				c.add(Calendar.DAY_OF_MONTH, navigation);
				toDayDate = new Date(c.getTimeInMillis());
			}
			else if(navigationType == WEEK) {
				Calendar c = Calendar.getInstance();
				c.setTime(toDayDate);
				// Adding to WEEK_OF_MONTH moves the date by whole weeks of seven days, crossing
				// month ends as needed.
				c.add(Calendar.WEEK_OF_MONTH, navigation);
				toDayDate = new Date(c.getTimeInMillis());
			}
			else if(navigationType == MONTH) {
				Calendar c = Calendar.getInstance();
				c.setTime(toDayDate);
				// Calendar.add clamps the day to the new month's length, so the 31st moved forward
				// one month lands on the last day of a shorter month.
				c.add(Calendar.MONTH, navigation);
				toDayDate = new Date(c.getTimeInMillis());
			}
			
			// Recompute bounds before the title (which reads them) and before reload (which
			// queries with them).
			setStartAndEndDays();
			changeTitleText();
			reload();
		} else if (viewid == R.id.callTitle) {
			
			String strToday = simpleDateFormat.format(toDayDate);
			
			// Only the date callback does any work; the chosen date then goes to
			// updateListWithSelectedDate.
			QuickAction quickAction = new QuickAction(getActivity(), 3205, strToday);
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {}
				
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId,
						ArrayList vec, String lookupstring) {}

				@Override
				public void onItemClick(QuickAction source, String selectedDate) {
					updateListWithSelectedDate(selectedDate);
				}
			});
			quickAction.show(v);
		} else if (viewid == R.id.calladdbtn) {
						
			// Opens the new record screen for this module with empty base64 data, asking for a
			// result with request code 1002.
			Intent intent = new Intent(getActivity(), TabRecordNew.class);
			intent.putExtra("moduleid", moduleid);
			intent.putExtra("menuname", moduleDetails.get("menuname").toString());
			intent.putExtra("moduletype", moduleDetails.get("module_type").toString());
			intent.putExtra("base64String", "");
			startActivityForResult(intent, 1002);
		} else if (viewid == R.id.calllookuobtn) {
			if(!isLookupNeed)
				return;
			
			// In demo mode a notice is shown instead of the lookup popup.
			if (!Me.isDemo())
				showLookupActionWindow(v);
			else
				demoModePromptForActivation();
		} else if (viewid == R.id.callsortbtn) {
			
			// This local list hides the sortfields field; it holds the sort item texts, not the
			// display columns.
			ArrayList<String> sortfields = sortKeysAndLabels.get(0);
			ArrayList<String> sortfieldsTag = sortKeysAndLabels.get(1);

			final QuickAction quickAction = new QuickAction(getActivity(), 1);

			for (int i = 0; i < sortfields.size(); i++) {
				String field = sortfields.get(i);
				String fieldTag = sortfieldsTag.get(i);

				ActionItem nextItem = new ActionItem(2, field, fieldTag, null);
				nextItem.setSticky(true);
				quickAction.addActionItem(nextItem);
			}

			// sortTerm keeps the last field tag picked while the popup is open; ids 3100 and 3101
			// then apply it ascending or descending. If no field was picked, sortTerm is still
			// null and sortListView does nothing.
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				
				String sortTerm = null;
				
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					if (actionId == 3100) {
						sortListView(sortTerm, "ASC");
					} else if (actionId == 3101) {
						sortListView(sortTerm, "DESC");
					} else {
						ActionItem actionItem = quickAction.getActionItem(pos);
						sortTerm = actionItem.getTag();
					}
				}

				@Override
				public void onItemClick(QuickAction source, String selectedDate) {}
				
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId, ArrayList vec, String lookupstring) {}
			});
			
			// The module's stored sort attributes are handed to the popup before it is shown.
			String[] sortattrib = dbutils.getSortAttributes(moduleid);
			quickAction.setSortField(sortattrib);
			quickAction.show(v);
		}
	}
	
	/**
	 * Expects "yyyy-MM-dd". If parsing fails, the stack trace is printed and the date, window and
	 * list stay as they were; the period type is kept either way.
	 */
	public void updateListWithSelectedDate(String strDate) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		Date newDate = null;
		try {
			newDate = format.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(newDate != null) {
			toDayDate = newDate;
			
			setStartAndEndDays();
			changeTitleText();
			reload();
		}
	}

	/**
	 * Ignored until a spinner is touched. For the period spinner (102), position 0 to 2 becomes
	 * DAY to MONTH, the details pane is cleared and the list reloads. For the status spinner
	 * (101), position 0 drops the filter.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		if(isListenForEvents) {
			int viewid = parent.getId();
			if (viewid == 102) {
				navigationType = position + 1;
				
				setStartAndEndDays();
				changeTitleText();
				
				clearDetailsScreen();
				
				reload();
			} else if(viewid == 101) {
				if(position == 0)
					currentStatus = "";
				else
					currentStatus = callstatuses[position];
				reload();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Returns false so the spinner still handles the touch itself; the touch only arms
	 * isListenForEvents.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		isListenForEvents = true;
		return false;
	}
	
	/**
	 * Sets the bounds from toDayDate. Day: midnight plus 24 hours. Week: midnight on the locale's
	 * first day of that week, plus one week. Month: midnight on the 1st, plus one month. Example:
	 * a mid-month date in month view gives the 1st of that month up to the 1st of the next.
	 */
	private void setStartAndEndDays() {
		Calendar c = Calendar.getInstance();
		c.setTime(toDayDate);
		
		if(navigationType == DAY) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			startDateInMillis = Long.toString(c.getTimeInMillis());			
			endDateInMillis = Long.toString(c.getTimeInMillis() + (24*60*60*1000));			
		} else if(navigationType == WEEK) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			// Clearing minute, second and millisecond zeroes them, just like the set calls in the
			// day branch.
			c.clear(Calendar.MINUTE);
			c.clear(Calendar.SECOND);
			c.clear(Calendar.MILLISECOND);
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); // first day of the week
			startDateInMillis = Long.toString(c.getTimeInMillis());
			c.add(Calendar.WEEK_OF_YEAR, 1); // set next week
			endDateInMillis = Long.toString(c.getTimeInMillis());
		} else if(navigationType == MONTH) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.clear(Calendar.MINUTE);
			c.clear(Calendar.SECOND);
			c.clear(Calendar.MILLISECOND);
			c.set(Calendar.DAY_OF_MONTH, 1); //First day
			startDateInMillis = Long.toString(c.getTimeInMillis());
			c.add(Calendar.MONTH, 1); // set next month
			endDateInMillis = Long.toString(c.getTimeInMillis());
		}
	}

	/**
	 * In demo mode the click is counted first; if that count makes the app prompt, the click goes
	 * no further.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if(Me.isDemo()) {
			boolean isPrompted = ((MobileEdgeApp)getActivity().getApplicationContext()).updateDemoClickCount();
			if(isPrompted)
				return ;
		}	
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> hash = (HashMap<String, Object>) records_of_module.get(position);				
		String uid = (String) hash.get("uid");
		String listType = (String) hash.get("listType");
		String status = (String) hash.get("istemporary");
		String auto_number = (String) hash.get("auto_number");

		// Temporary rows ("1") are looked up by auto_number to find the uid kept in the database.
		if ("1".equals(status)) {
			uid = dbutils.getMeRecordUIDFromAutoId(moduleid,auto_number);
		}

		// A module row reuses the details fragment already in the pane, titled with the heading
		// field values. If finding or reloading it throws, the pane is replaced with a new details
		// fragment instead.
		if (listType.equals("modulelist")) {
			try {
				TabRecordDetails viewer = (TabRecordDetails) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordDetails);
				String title = "";				
				
				for (int i = 0; i < headingfields.size(); i++) {
					Object fldObject = hash.get(headingfields.get(i));

					if (fldObject != null) {
						title = title + (String) fldObject + " ";
					}
				}
				viewer.reload(moduleid, uid, title, false,position);
				
			} catch (Exception e) {
				e.printStackTrace();
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment newFragment = new TabRecordDetails(moduleid, uid, false,position);
				ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
				ft.commit();				
			}
		} else if (listType.equals("lookuplist")
				&& hash.get("uid") != null
				&& !((String) hash.get("lookupCount")).equals("0")) {
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			
			// Keeps the text after the first colon. Example: "abc:xyz" becomes "xyz"; text without
			// a colon is used as is.
			String lkString = (String) hash.get(sortfields.get(1));
			if (lkString.contains(":"))
				lkString = lkString.substring(lkString.indexOf(":") + 1, lkString.length());
			
			Fragment newFragment = new TabLookupList(moduleid, uid, lkString);
			ft.replace(R.id.tabRecordDetails, newFragment);			
			ft.addToBackStack("lookup");
			ft.commit();
		}
	}
	
	/**
	 * The module flags decide the buttons. isremovable and removeFromDevice both "1": delete from
	 * server ("1") or remove ("0"). isremovable "1" and removeFromDevice "0": delete from server
	 * only. Otherwise: remove only. Cancel is always offered.
	 */
	public void removeRecordConfirm(final String moduleid, final String uid, final int rowid) {
		// To Confirm Remove Record.
		Context context = getActivity();
		AlertDialog.Builder dlgAlert;
		dlgAlert = new AlertDialog.Builder(context);
		dlgAlert.setTitle(getString(R.string.app_name));
		String isRemoveFrmCrm = (String)moduleDetails.get("isremovable");
		String isremoveFromDevice = (String)moduleDetails.get("removeFromDevice");
	    if("1".equals(isRemoveFrmCrm) && "1".equals(isremoveFromDevice)){
	    	dlgAlert.setMessage(Me.getMessage("do.you.want.to.delete.from.crm", R.string.want_delete_crm));
	    	dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm", R.string.delete_from_crm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeRecord(moduleid, uid, rowid, "1");
						}
					});
			dlgAlert.setPositiveButton(Me.getMessage("alert.remove", R.string.alert_remove),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeRecord(moduleid, uid, rowid, "0");
						}
					});		
	    }else if("1".equals(isRemoveFrmCrm) && "0".equals(isremoveFromDevice)){
	    	dlgAlert.setMessage(Me.getMessage("alert.delete.from.crm", R.string.alert_delete_from_crm));
	    	dlgAlert.setNeutralButton(Me.getMessage("delete.from.crm", R.string.delete_from_crm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeRecord(moduleid, uid, rowid, "1");
						}
					});
	    }else{
	    	dlgAlert.setMessage(Me.getMessage("cant.delete.from.crm", R.string.cant_delete_crm));
	    	dlgAlert.setPositiveButton(Me.getMessage("alert.remove", R.string.alert_remove),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeRecord(moduleid, uid, rowid,"0");
						}
					});
	    }

		dlgAlert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), null);
		dlgAlert.setCancelable(true);

		dlgAlert.create().show();
	}
	
	/**
	 * Runs on a new thread. The heading is read before deletion so it is still there to cache or
	 * alert on. Children, relations and the delete counter are handled only when removeEntity does
	 * not return -1.
	 */
	public void removeRecord(final String _moduleid, final String _uid, final int rowid, final String fromCRM) {
		
		Thread t = new Thread() {
			public void run() {
				String details = dbutils.getEntityHeading(_moduleid, _uid);
				if (dbutils.removeEntity(_moduleid, _uid) != -1) {
					dbutils.removeChildren(_uid);
					dbutils.removeDataRelation(_uid);
					dbutils.updateDeviceUsageTable("records_deleted", "1");
				}

				// sending a request to remove the record from the server
				if (!Me.isDemo()) {
					ContentValues cv = new ContentValues();
					String requestId = "CRIDANDR" + Me.getClientRequestId();
					String xmldata = new XMLUtils().getRemoveRecordRequest(_moduleid,_uid, requestId,fromCRM);
					cv.put("uid", _uid);
					cv.put("requestId", requestId);
					cv.put("operation_type", "Remove");
					cv.put("module_id", _moduleid);
					cv.put("xml_data", xmldata);
					ArrayList<ContentValues> vc = new ArrayList<ContentValues>();
					vc.add(cv);
					dbutils.insert("me_requestqueue", vc);

					SharedPreferences deletePrefs = MeMain.me.getSharedPreferences("deletecache", 0);
					SharedPreferences.Editor prefsEditor = deletePrefs.edit();
					prefsEditor.putString(_uid, details);
					prefsEditor.commit();

					Me.sendToServerUsingService();
					
				} else {
					// In demo mode no request is queued; a success alert row of type 9 is stored,
					// and a notification is raised if the module asks for one on remove.
					ContentValues cv = new ContentValues();
					// Insert alert notification
					Time now = new Time();
					now.setToNow();
					String currentTime = Long.toString(now.toMillis(false));
					String title = Me.getMessage("alert.remove",R.string.alert_remove) + " " + dbutils.getModuleMenuName(_moduleid);
					String statuss = Me.getMessage("success", R.string.Success);
					cv.put("uid",_uid);
					cv.put("alert_type", 9);
					cv.put("module_id", _moduleid);
					cv.put("title", title);
					cv.put("received_date", currentTime);
					cv.put("details", details);
					cv.put("status", Me.getMessage("success", R.string.Success));
					cv.put("message", "");				
					ArrayList<ContentValues> v = new ArrayList<ContentValues>();
					v.add(cv);
					new DBUtils().insert("me_alertdata", v);

					if (dbutils.isNotificationsNeeded(_moduleid, "notifremove")) {
						title = statuss + ", " + title;
						CommonInstance.commonthreads.meNotification(title, "",title, _moduleid, _uid);
					}
				}

				// The list that the adapter shows is refilled on the UI thread.
				activityMain.runOnUiThread(new Runnable() {
					public void run() {
						reload();
					}
				});
			};
		};// end thread
		t.start();		
	}
	
	/**
	 * If no record is being edited, the details pane gets a blank fragment, its action segments
	 * are hidden and its title is cleared. If one is being edited, only the editing flag is reset,
	 * so the next call clears normally.
	 */
	private void clearDetailsScreen() {
		
		if(!((MobileEdgeApp)getActivity().getApplicationContext()).isEditingRecord()) {
			Me.appLog("Clearing Details Screen...");
			
			// Remove RecordDetails Fragment
			try {
				// Errors from the fragment swap are printed and the action segments are still
				// hidden.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment newFragment = new TabBlankPage();
				ft.replace(R.id.tabRecordDetails, newFragment);
				ft.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.INVISIBLE);
			((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.INVISIBLE);
			((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.INVISIBLE);
			((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.INVISIBLE);
			
			((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");					
			
			((LinearLayout) activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.INVISIBLE);
		}
		else
			((MobileEdgeApp)getActivity().getApplicationContext()).setEditingRecord(false);
	}
	
	//*************************************Lookup*************************************//
	private void showLookupActionWindow(View v) {
		// Selects the module's lookup-enabled form fields with their type, label, length and XML
		// tag, skipping field_id '0'.
		String query = "select a.field_id, b.field_type, b.field_label, b.field_length, b.xml_tag from cad_lookup a join cad_formfields b on a.field_id = b.field_id where a.module_id=? and a.field_id != '0'";
		ArrayList<HashMap<String, String>> lookupFields = dbutils.getValues(query,	new String[] {moduleid});
		
		QuickAction quickAction = new QuickAction(getActivity(), 3201, "");
		ActionItem nextItem = new ActionItem(2, "", "", null);
		nextItem.setSticky(true);

		quickAction.addActionItemForLookup(nextItem,lookupFields, "");
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId, ArrayList vec, String lookupstring) {

				// Action 3102 reloads the list and then sends the lookup text and field values.
				if (actionId == 3102) {
					reload();
					sendLookupRequestToServer(vec,lookupstring);
				}
			}

			@Override
			public void onItemClick(QuickAction source, String selectedDate) {}
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {}
		});

		quickAction.show(v);
	}
	
	/**
	 * An empty lookup string sends nothing. Otherwise the XML gets UID, PIN and Type entries
	 * first, then the field entries from vec, in that order.
	 */
	private void sendLookupRequestToServer(ArrayList<HashMap<String, String>> vec, String lookupstring) {
		if (lookupstring.length() > 0) {
			ArrayList<HashMap<String, String>> toWriteXML = new ArrayList<HashMap<String, String>>();			
			String pin = Me.getUniqueDeviceID();
			// The request UID joins the unique record id, the letter "C" and the device id; the
			// same UID keys the me_lookup row and the service intent.
			String UID = Me.getUniqueRecordId() + "C" + pin;
			HashMap<String, String> HashMap1 = new HashMap<String, String>();
			HashMap1.put("xml_tag", "UID");
			HashMap1.put("value", UID);
			toWriteXML.add(HashMap1);
			
			HashMap<String, String> HashMap2 = new HashMap<String, String>();			
			HashMap2.put("xml_tag", "PIN");
			HashMap2.put("value", pin);
			toWriteXML.add(HashMap2);
			
			HashMap<String, String> HashMap3 = new HashMap<String, String>();
			HashMap3.put("xml_tag", "Type");
			HashMap3.put("value", moduleid);
			toWriteXML.add(HashMap3);
			
			toWriteXML.addAll(vec);
						
			ContentValues content = new ContentValues();
			content.put("uid", UID);
			content.put("module_id", moduleid);
			content.put("request_value", lookupstring);
			// The row starts with status 1 and count 0 before the download service is started.
			content.put("status", 1);
			content.put("count", 0);
			
			ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
			queries.add(content);
			dbutils.insert("me_lookup", queries);

			String lookupXml = new XMLUtils().writeXml("Lkup", toWriteXML);

			Intent intent = new Intent(activityMain, InitDownloadService.class);
			intent.putExtra("lookupstring", lookupstring);
			intent.putExtra("xml", lookupXml);
			intent.putExtra("action", "lookup");
			intent.putExtra("uid", UID);
			intent.putExtra("listtype", "calllist");
			
			activityMain.startService(intent);
		}
	}
	
	/**
	 * Shows the demo warning with a single OK button that only closes the dialog.
	 */
	private void demoModePromptForActivation(){
		String activate_msg =  Me.getMessage("demo.warn", R.string.demo_warn);
		AlertDialog.Builder alert = new AlertDialog.Builder(activityMain);
		alert.setTitle(getString(R.string.app_name));
		alert.setIcon(R.drawable.icon);
		alert.setMessage(activate_msg);
		alert.setPositiveButton(Me.getMessage("ok", R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

        alert.show();
	}
	
	/**
	 * Public hook that runs the same refresh as reload.
	 */
	public void updateCallList() {
		reload();
	}
	//*************************************\Lookup*************************************//
	
	private class reloadCallList extends AsyncTask<String, Void, String> {
		/**
		 * Runs on the UI thread after the background step, which returns null, so the adapter is
		 * told about the refilled list.
		 */
		protected void onPostExecute(String result){             
            adapter.notifyDataSetChanged();            
        } 
        
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... params) {              
             return null;
        }        
    }
	
	//*************************************Sorting*************************************//
	private void sortListView(String tag, String order) {
		// A null tag changes nothing. Otherwise the field and order ("1" for ascending, "0" for
		// descending) are saved to me_sortfields and to the module map before reloading.
		if (tag != null) {
			// Remove check mark from listView
			listView.setItemChecked(listView.getCheckedItemPosition(), false);
			
			ContentValues cv = new ContentValues();
			cv.put("module_id", moduleid);
			cv.put("sortfield", tag);
			cv.put("isascending", order.equals("ASC") ? "1" : "0");

			dbutils.update("me_sortfields", cv, "module_id", moduleid);
			
			moduleDetails.put("sortfield", tag);
			moduleDetails.put("isascending", order.equals("ASC") ? "1" : "0");
			
			reload();
		}
	}
	//*************************************\Sorting*************************************//
}
