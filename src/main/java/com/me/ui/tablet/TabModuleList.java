/*
 * Drives the left-hand module pane of the tablet screen and decides what the other panes show.
 * Setup in onActivityCreated loads the top-level modules from the database into a list, picks a
 * starting module (from a saved notification intent or the first entry), builds a network-state
 * receiver and a full-screen WebView, then shows that module. Picking a module calls
 * displayRecordList, which either loads an HTML page into the WebView or swaps a record-list or
 * call-list fragment into the list pane. The same method then marks the chosen row's icon as
 * selected through backgroundRefreshDetails. Toolbar clicks open alerts, registration, preferences
 * or polling actions, and each click is counted first in demo mode.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.ui.tablet.preferences.MePreferenceMain;
import com.me.utils.DBUtils;
import com.me.utils.DataBaseHelper;
import com.me.utils.MeHTMLInterface;
import com.me.utils.MeSimpleAdapter;
import com.me.utils.NativeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabModuleList extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{

	/**
	 * Host activity cast in onAttach; it is told the title of each module that is shown.
	 */
	private OnModuleSelectedListener onModuleSelected;
	/**
	 * Id of the module shown last; it is also pushed to the application object.
	 */
	String _moduleId;
	DBUtils dbutils = new DBUtils();
	MeApp Me = new MeApp();
	/**
	 * Chrome client that asks the user before a page in webViewHtml reads the device location.
	 */
	public class GeoWebChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Ask the user before sharing the location with an origin, without remembering the decision
			final String requestOrigin = origin;
			final GeolocationPermissions.Callback requestCallback = callback;
			AlertDialog.Builder prompt = new AlertDialog.Builder(context);
			prompt.setTitle(getString(R.string.app_name));
			prompt.setIcon(R.drawable.icon);
			prompt.setMessage(requestOrigin + " wants to use your location.");
			prompt.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Grant for this origin only; the last false means the answer is not kept for
					// later requests.
					requestCallback.invoke(requestOrigin, true, false);
				}
			});
			prompt.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling fires the cancel listener below, which denies the request, so the
					// negative button and a back-press both deny.
					dialog.cancel();
				}
			});
			prompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					requestCallback.invoke(requestOrigin, false, false);
				}
			});
			prompt.show();
		}
	}

	WebView webViewHtml;
	ImageButton imgbtnSync;
	RotateAnimation animation;
	/**
	 * Rows from the database, each a map with keys such as module_id, listname, icon, selected,
	 * unselected, html_fullscreen and html_recordlist; rows are replaced in place to change their
	 * icon.
	 */
	List<Map<String, ?>> module_list;
	MeSimpleAdapter adapter;
	Button imgbtnAlerts;
	/**
	 * Row position, as a string, of the module marked selected; it starts at "0" to match the
	 * default module.
	 */
	String prevListINDEX = "0";
	/**
	 * Set when the home button opens preferences, so a second press does nothing until another
	 * button or row clears it.
	 */
	boolean isHomePressed;
	/**
	 * Only assigned in demo mode, so any use of it is guarded by Me.isDemo().
	 */
	Button registerbtn;
	private IntentFilter mNetworkStateChangedFilter;
	private BroadcastReceiver mNetworkStateIntentReceiver;
    Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		CommonInstance.commonthreads.setTabletMainActivity(this.getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// registerbtn exists only in demo mode, so this reset to the unselected icon runs only in
		// that mode.
		if (Me.isDemo())
				registerbtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.information_unselected, 0, 0);
		// The receiver and filter are built in performActivityCreation; if that setup threw, they
		// stay null and registration is skipped.
		if(context != null && mNetworkStateIntentReceiver != null && mNetworkStateChangedFilter !=null)
		{
			// The register, unregister, register sequence ends with one registration, which is
			// what the unregister in onPause removes.
			context.registerReceiver(mNetworkStateIntentReceiver,mNetworkStateChangedFilter);
	    	context.unregisterReceiver(mNetworkStateIntentReceiver);
	    	context.registerReceiver(mNetworkStateIntentReceiver,mNetworkStateChangedFilter);		
		}
     	
    	if(webViewHtml != null)
			webViewHtml.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws; the catch keeps onPause going so
		// the WebView is still paused.
		try { context.unregisterReceiver(mNetworkStateIntentReceiver); }
		catch(Exception e){e.printStackTrace();}
		
		try { if(webViewHtml != null) webViewHtml.onPause(); }
		catch(Exception e){e.printStackTrace();}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View myFragmentView = inflater.inflate(R.layout.tablet_list_modules,
				container, false);
		return myFragmentView;
	}

	public interface OnModuleSelectedListener {
		public void onModuleSelected(String _moduletitle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnModuleSelectedListener; otherwise attaching fails
			// with a ClassCastException naming that activity.
			onModuleSelected = (OnModuleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnModuleSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any failure in setup is logged and swallowed, so later callbacks can meet null fields,
		// such as the receiver and WebView.
		try {
		performActivityCreation();
		} catch (Exception e) {
			 e.printStackTrace ();
             Me.appLog("Exception in TabModuleList Creation.....: "+e.getMessage ());
		}
	}

	/**
	 * Wires the toolbar, fills the module list, picks the starting module, builds the network
	 * receiver, sync animation and WebView, then shows that module; the WebView must exist before
	 * displayRecordList is called.
	 */
	private void performActivityCreation() {
		// bottom bar
		LinearLayout imgbtn = (LinearLayout) getActivity().findViewById(
				R.id.homebtn);

		Drawable homeLogo = Me.getApplicationLogo();
		imgbtn.setBackgroundDrawable(homeLogo);

		imgbtn.setOnClickListener(this);
		// tool bar buttons
		if (!Me.isDemo()) {
			View registerView =  getView().findViewById(R.id.action_btn_register);
			registerView.setVisibility(View.GONE);
			imgbtnSync = (ImageButton) getView().findViewById(R.id.action_btn_sync);
			imgbtnSync.setOnClickListener(this);
			
			
		} else {
			View syncView =  getView().findViewById(R.id.action_btn_sync);
			syncView.setVisibility(View.GONE);
			registerbtn = (Button) getView().findViewById(R.id.action_btn_register);
			registerbtn.setText(Me.getMessage("contact.me", R.string.contact_me));
			registerbtn.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.email_unselected, 0, 0);
			registerbtn.setOnClickListener(this);
			
		}
		imgbtnAlerts = (Button) getView().findViewById(R.id.action_btn_alerts);
		imgbtnAlerts.setText(Me.getMessage("alerts", R.string.Alerts));
		imgbtnAlerts.setCompoundDrawablesWithIntrinsicBounds(0,
			R.drawable.synchronization_unselected, 0, 0);
		imgbtnAlerts.setOnClickListener(this);
		
		// Hides or shows the whole alert segment based on the app setting.
		setHideAlertStatus(Me.isHideAlertScreen());
		
		module_list = dbutils.getTopLevelModules();
				// Defines a simple adapter to map data to layout resources
		adapter = new MeSimpleAdapter(getActivity()
				.getApplicationContext(), module_list,
				R.layout.tablet_modules, new String[] {
						"icon", "listname" }, new int[] {
					R.id.icon,		
					R.id.module_name });

		ListView list = (ListView) getView().findViewById(R.id.listt);
		list.setAdapter(adapter);
		list.setBackgroundResource(R.drawable.leftpanebagrnd);
		// Transparent, black, transparent gradient, drawn 2 px high between rows.
		list.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0xff000000,
						0 }));
		list.setDividerHeight(2);

		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(this);

		// Default is the first module; if the list is empty, get(0) below throws and the catch in
		// onActivityCreated logs it.
		int module_index = 0;
		SharedPreferences notify_intent_uri = context.getSharedPreferences("notify_intent_uri",Context.MODE_PRIVATE);
		String intent_uri = notify_intent_uri.getString("intent_uri", "");

		

		// A notification can leave an intent URI behind; its module_id extra picks the starting
		// row, and no match keeps row 0.
		if (intent_uri != null && intent_uri.length() > 0) {
			try {
				Intent notify_intent = Intent.getIntent(intent_uri);
				String mid = notify_intent.getStringExtra("module_id");
				for (int j = 0; j < module_list.size(); j++) {
					String _mid = (String) ((HashMap<String, Object>) module_list.get(j)).get("module_id");
					// A missing module_id extra gives a null mid, which never equals a row id, so
					// the default row stays.
					if (_mid.equals(mid)) {
						module_index = j;
						break;
					}
				}

			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}

		}

		String moduletitle = (String) ((HashMap<String, Object>) module_list
				.get(module_index)).get("listname");
		onModuleSelected.onModuleSelected(moduletitle);

		final ImageButton imgbtnNetwork = (ImageButton) getView().findViewById(R.id.action_btn_network);
		
		mNetworkStateChangedFilter = new IntentFilter();
	    mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Swaps the network icon between connected and offline whenever connectivity changes,
	    // based on the active network.
	    mNetworkStateIntentReceiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            	NetworkInfo mWifi = connManager.getActiveNetworkInfo();
	            	if(mWifi != null && mWifi.isConnected())
	            		imgbtnNetwork.setImageResource(R.drawable.action_connected);
	            	else 
	            		imgbtnNetwork.setImageResource(R.drawable.action_offline);
	            	
	            }
	        }
	    };

		// Spins the sync icon about its centre from 0 to 350 degrees every 700 ms, repeating until
		// cleared.
		animation = new RotateAnimation(0.0f, 350f, Animation.RELATIVE_TO_SELF,
				.5f, Animation.RELATIVE_TO_SELF, .5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(700);

		LinearLayout webLinearLayt = new LinearLayout(getActivity());
		int padding_in_dp = 66;
		float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 66 * 2.0 + 0.5 = 132.5, giving 132
		// px; at 1.5 it gives 99 px.
		int padding_in_px = (int) ((padding_in_dp) * scale + 0.5f);
		webLinearLayt.setPadding(padding_in_px, 0, 0, 0);
		webViewHtml = new WebView(getActivity());
		webViewHtml.getSettings().setJavaScriptEnabled(true);
		webViewHtml.getSettings().setGeolocationEnabled(true);
		webViewHtml.setWebChromeClient(new GeoWebChromeClient());
		// Page scripts reach MeHTMLInterface under the name meandroid.
		webViewHtml.addJavascriptInterface(new MeHTMLInterface(getActivity(),webViewHtml),"meandroid");
		webLinearLayt.addView(webViewHtml, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// The web layer is laid over the whole activity content with a 66 dp left inset, and
		// starts hidden until a module needs HTML.
		getActivity().addContentView(
				webLinearLayt,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		webViewHtml.setVisibility(View.GONE);

		displayRecordList(module_index);
		
		// In demo mode, opening the screen counts as a click toward the demo limit.
		if(Me.isDemo()) {
			MobileEdgeApp mobedge = (MobileEdgeApp)getActivity().getApplicationContext();
			mobedge.updateDemoClickCount();
		}
	}
	
	public void setHideAlertStatus(boolean isHide)
	{
		LinearLayout hideLayout = (LinearLayout) getView().findViewById(R.id.segment_alert);
		if(isHide)
			hideLayout.setVisibility(View.GONE);
		else
			hideLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The flag passes through an AsyncTask so that the icon change happens in onPostExecute, which
	 * runs on the UI thread.
	 */
	public void setPollingAnimationStatus(boolean tostart) {
		new animateSyncLog().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, tostart);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In demo mode a click may trigger the activation prompt instead; then the click is
		// consumed and nothing is shown.
		if(Me.isDemo()) {
			MobileEdgeApp mobedge = (MobileEdgeApp)getActivity().getApplicationContext();
			boolean isPrompted = mobedge.updateDemoClickCount();
			if(isPrompted)
				return;
		}
			isHomePressed = false;
			displayRecordList(position);
		
	}

	/**
	 * Shows the module at location: records its id, reports its title, loads the matching view,
	 * then marks the row selected and the previous row unselected.
	 */
	private void displayRecordList(int location) {
		HashMap<String, Object> hash = (HashMap<String, Object>) module_list
				.get(location);

		String moduleid = (String) hash.get("module_id");
		_moduleId = moduleid;
		((MobileEdgeApp) getActivity().getApplicationContext())
				.setModuleid(_moduleId);
		String moduletitle = (String) hash.get("listname");
		String html_fullscreen = (String) hash.get("html_fullscreen");
		String html_recordlist = (String) hash.get("html_recordlist");

		onModuleSelected.onModuleSelected(moduletitle);

		boolean loadRecordListWithoutHTML = true;
		// A non-blank html_fullscreen value takes priority: the module is shown as a page in the
		// WebView, unless no HTML component is found for it.
		if (html_fullscreen != null && html_fullscreen.trim().length() > 0) {
			loadRecordListWithoutHTML = false;
			HashMap<String, String> dataHtml = dbutils.getHtmlComponenets(
					moduleid, html_fullscreen);
			if (dataHtml == null)
				loadRecordListWithoutHTML = true;
			else {
				String htmlpath = dataHtml.get("subfolder") + "/"
						+ dataHtml.get("file_name");
				webViewHtml.clearView();
				// In demo mode, modules "25" and "26" load their page from the app assets; all
				// other pages come from the app's files directory and load only if the file
				// exists.
				if(Me.isDemo() && ("25".equals(moduleid) || "26".equals(moduleid)))
				{
					webViewHtml.loadUrl("file:///android_asset/HTMLComponents/"
						+ htmlpath);	
				}
				else
				{
					File htmlFile = new File(context.getFilesDir().getAbsolutePath()+"/HtmlComponents/"+htmlpath);
					if(htmlFile.exists())
						webViewHtml.loadUrl("file://" + context.getFilesDir()
								+ "/HtmlComponents/" + htmlpath);
				}
				webViewHtml.setVisibility(View.VISIBLE);
			}
		} else if (html_recordlist != null && html_recordlist.trim().length() > 0) {
			clearAndHideWebHTML();
			loadRecordListWithoutHTML = false;
			updateRecordListFragment(moduleid, true);
			
		}

		if (loadRecordListWithoutHTML) {
			clearAndHideWebHTML();
			updateRecordListFragment(moduleid, false);
		}
		
		String currentListIndex = Integer.toString(location);
		// Example: prevListINDEX "0" and location 3 mark row 3 selected and row 0 unselected; then
		// prevListINDEX becomes "3".
		new backgroundRefreshDetails().execute(currentListIndex, prevListINDEX);
		imgbtnAlerts.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.synchronization_unselected, 0, 0);
		prevListINDEX = currentListIndex;
		
	}
	
	/**
	 * Chooses what fills the list pane: module 6 always gets the call list, module 8 gets it only
	 * when the system key UseTasklistFunction is "Yes" in any case, and all other ids reload the
	 * record list.
	 */
	private void updateRecordListFragment(String moduleid, boolean isWithHTMLview)
	{
		boolean loadNormalRecordList = true;
		// Module ids are parsed as integers here, so they are expected to be numeric strings.
		if (6 == Integer.parseInt(moduleid) || 8 == Integer.parseInt(moduleid)) {
			loadNormalRecordList = false;
			if (8 == Integer.parseInt(moduleid)) {
				String UseTasklistFunction = dbutils.getValueforSystemKey("UseTasklistFunction");
				if ("Yes".equalsIgnoreCase(UseTasklistFunction))
						loadCallScheduler(moduleid);
				else
					loadNormalRecordList = true;
			} else
				loadCallScheduler(moduleid);

		} 
			
		if(loadNormalRecordList) 
			{
				try {
					// If the pane holds no TabRecordList (null or another fragment), the cast or
					// call throws and the catch builds a new one.
					TabRecordList viewer = (TabRecordList) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
					viewer.setCondition(moduleid);
					viewer.reload(moduleid, isWithHTMLview);

				} catch (Exception e) {
					e.printStackTrace();
					// Sets a per-module flag in the updatelist preferences before building the new
					// record list fragment.
					SharedPreferences pref = MeMain.me.getSharedPreferences("updatelist", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = pref.edit();
					prefsEditor.putBoolean(moduleid, true);
					prefsEditor.commit();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment newFragment = new TabRecordList(moduleid, isWithHTMLview);
					ft.replace(R.id.tabRecordlist, newFragment, "recordlist");
					ft.commit();
				}
			}
	}

	/**
	 * Opens a module by id and then one of its records; if no row has that id, nothing happens.
	 */
	public void loadListFromExternalSource(String _moduleid, String _uid) {
		
		
		
		int index = -1;
		for (int j = 0; j < module_list.size(); j++) {
			String _mid = (String) ((HashMap<String, Object>) module_list.get(j)).get("module_id");
			if (_mid.equals(_moduleid)) {
				index = j;
				break;
			}
		}

		if (index > -1) {
			displayRecordList(index);

		
			final FragmentActivity _contx = getActivity();
			final String _m = _moduleid;
			final String _u = _uid;

			Handler handler = new Handler();
			// The 500 ms delay gives the list pane time to change before the detail pane reloads
			// the record with an empty title.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					try {
						TabRecordDetails viewer = (TabRecordDetails) _contx
								.getSupportFragmentManager().findFragmentById(
										R.id.tabRecordDetails);
						String title = "";
						viewer.reload(_m, _u, title, false, 0);

					} catch (Exception e) {
						e.printStackTrace();
						// viewer doesn't exist
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						Fragment newFragment = new TabRecordDetails(_m, _u,
								false, 0);
						ft.replace(R.id.tabRecordDetails, newFragment,
								"detailFragment");
						ft.commit();
					}
				}
			}, 500);

		}
	}
	
	/**
	 * Hides any HTML page, shows the plain record list for the module, then opens the record after
	 * 1000 ms.
	 */
	public void clearWebViewAndOpenNewRecords(String moduleid, String uid) {
		
		clearAndHideWebHTML();
		
			updateRecordListFragment(moduleid, false);
			
			
		final String _m = moduleid;
		final String _u = uid;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  public void run() {
		
			  callDetailPage(_m, _u);
		  }
		}, 1000);
	}
	
	private void callDetailPage(String moduleid, String uid) {
	
		// Looks up the record heading so the detail pane gets a title.
		String title = dbutils.getEntityHeading(moduleid, uid);
		try {
			TabRecordDetails viewer = (TabRecordDetails) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.tabRecordDetails);
			viewer.reload(moduleid, uid, title, false, 0);

		} catch (Exception e) {
			e.printStackTrace();
			// viewer doesn't exist
			FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			Fragment newFragment = new TabRecordDetails(moduleid, uid,
					false, 0);
			ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
			ft.commit();
		}
	}

	private void loadCallScheduler(String moduleid) {
		try {

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment newFragment = new TabCallList(moduleid);
			ft.replace(R.id.tabRecordlist, newFragment, "recordlist");
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread so callers off that thread can use it; runOnUiThread runs it at once
	 * when already on the UI thread.
	 */
	private void clearAndHideWebHTML() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (webViewHtml != null) {
					webViewHtml.clearView();
					webViewHtml.setVisibility (View.GONE);
				}
			}
		});
	}

	/**
	 * Returns "" when the file is missing; each byte becomes one char, and any read error returns
	 * what was read so far.
	 */
	public static String readFileAsString(String filePath) {
		String result = "";
		File file = new File(filePath);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				char current;
				while (fis.available() > 0) {
					current = (char) fis.read();
					result = result + String.valueOf(current);
				}
			} catch (Exception e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads in 16 K char chunks with the platform default charset until read returns -1 at end of
	 * file.
	 */
	public static String readFile(String filePath) throws IOException {
		Reader reader = new FileReader(filePath);
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[16 * 1024];
		while (true) {
			int len = reader.read(buffer);

			if (len <= 0)
				break;
			sb.append(buffer, 0, len);
		}
		reader.close();
		return sb.toString();
	}	

@Override
public void onClick(View v) {
	
	// Same demo gate as for row clicks: a prompted click does nothing else.
	if(Me.isDemo()) {
		MobileEdgeApp mobedge = (MobileEdgeApp)getActivity().getApplicationContext();
		boolean isPrompted = mobedge.updateDemoClickCount();
		if(isPrompted)
			return;
	}
	
	int _btnId = v.getId();
	if (_btnId == R.id.action_btn_sync) {
		// Outside demo mode the sync button interrupts the polling thread; in demo mode it offers
		// activation.
		if(!Me.isDemo()) {
			try {
				CommonInstance.commonthreads.interruptPollingthread();
			} catch (Exception e) {}
		} else {
				demoModePromptForActivation();
			}
		
		
	}else if (_btnId == R.id.action_btn_alerts) {
		
			isHomePressed = false;
			clearAndHideWebHTML();
			imgbtnAlerts.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.synchronization_selected, 0, 0);
			try{
				// Turns the previously selected module's icon back to unselected, since the alert
				// list now takes the list pane.
				if (prevListINDEX != null && module_list != null) {
					int index2 = Integer.parseInt(prevListINDEX);
					HashMap<String, Object> map2 = (HashMap<String, Object>) module_list
							.get(index2);
					module_list.remove(index2);
					map2.put("icon", (Drawable) map2.get("unselected"));
					module_list.add(index2, map2);
				}
			}catch (NumberFormatException ne) {
				ne.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();

			try {
				// Reloads the alert list if it already fills the pane; otherwise the failed cast
				// or null call leads to a new one.
				TabAlertList alertlist = (TabAlertList) getActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
				alertlist.reload();

			} catch (Exception e) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				Fragment newFragment = new TabAlertList();
				ft.replace(R.id.tabRecordlist, newFragment, "alertlist");
				ft.commit();

			}
	}else if (_btnId == R.id.action_btn_register) {
		
			isHomePressed = false;
			clearAndHideWebHTML();
			registerbtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.information_selected, 0, 0);
			Intent intent = new Intent();
			// Starts the registration screen; CLEAR_TOP drops any activities above an existing
			// instance of it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setComponent(new ComponentName(
					"com.velbenia.oraclecrmod",
					"com.me.ui.tablet.TabMeRegistration"));
			startActivity(intent);
		
	}else if (_btnId == R.id.homebtn) {
		
		// The first press swaps in preferences and a blank detail pane; repeats are ignored until
		// isHomePressed is cleared elsewhere.
		if (!isHomePressed) {

			isHomePressed = true;
			clearAndHideWebHTML();
			FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			Fragment newFragment = new MePreferenceMain();
			ft.replace(R.id.tabRecordlist, newFragment, "preflist");
			ft.replace(R.id.tabRecordDetails, new TabBlankPage(),"details");
			ft.commit();
			}
			
		}
			
	}

	/**
	 * The activation message is the two localised parts joined; OK wipes the app data and exits,
	 * and Cancel only closes the dialog.
	 */
	private void demoModePromptForActivation(){
		String activate_msg = Me.getMessage("activate.msg1", R.string.activate_msg1) +
							Me.getMessage("activate.msg2", R.string.activate_msg2);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(getString(R.string.app_name));
		alert.setIcon(R.drawable.icon);
		alert.setMessage(activate_msg);

		alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resetApplicationAndExit();
			}
		});

		alert.setNegativeButton(Me.getMessage("cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	}

/**
 * Removes contacts and calendar events from the device stores, deletes the database, then
 * recreates it before telling the user and finishing the activity.
 */
private void resetApplicationAndExit() {
	new NativeUtils().removeAllContactsFromNative();
	new NativeUtils().removeAllCalendarEventsFromNative();
	context.deleteDatabase("MobileEdge.sqlite");

	// Recreate the database and its tables
	DataBaseHelper myDbHelper = new DataBaseHelper(context);
	try 
	{
		myDbHelper.createDataBase();
		 
	} catch (IOException ioe) 
	{
		// A failed rebuild is thrown as an Error, so the finishing dialog is never shown.
		throw new Error("Unable to create database");
	}
	finally{myDbHelper.close();}
	
	AlertDialog.Builder alert = new AlertDialog.Builder(context);
	alert.setTitle(getString(R.string.app_name));
	alert.setIcon(R.drawable.icon);
	alert.setMessage(Me.getMessage("demo.start.activation", R.string.demo_start_activation));

	alert.setPositiveButton(Me.getMessage("ok", R.string.OK), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
			getActivity().finish();
		}
	});

	alert.show();
}

	/**
	 * The background step only stores the start or stop flag; onPostExecute then starts the spin
	 * with the highlighted icon, or clears it and restores the plain sync icon.
	 */
	private class animateSyncLog extends AsyncTask<Boolean, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected  Boolean doInBackground(final Boolean... params) {
			boolean start = params[0];
			isStart = start;
			return null;
		}

		boolean isStart;
		@Override
		protected void onPostExecute(Boolean result) {
			if (isStart) {
				try {
					imgbtnSync.setImageResource(R.drawable.sync_highlight);
					imgbtnSync.startAnimation(animation);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					imgbtnSync.setAnimation(null);
					imgbtnSync.setImageResource(R.drawable.sync);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Takes the current and previous row positions as strings and swaps the row icons on the UI
	 * thread in onPostExecute.
	 */
	private class backgroundRefreshDetails extends
			AsyncTask<String, Void, String> {
		String listid;
		String prevListid;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			listid = params[0];
			prevListid = params[1];
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			int current_index = Integer.parseInt(listid);
			HashMap<String, Object> map = (HashMap<String, Object>) module_list
					.get(current_index);
			module_list.remove(current_index);
			// The row map is removed and added back at the same position after its icon key is set
			// to the selected drawable.
			map.put("icon", (Drawable) map.get("selected"));
			module_list.add(current_index, map);
			adapter.notifyDataSetChanged();

			if(prevListid != null)
			{
				// When both positions match, as on first display with "0" and "0", only the
				// selected icon is set.
				if(!listid.equals(prevListid)) {
					int index2 = Integer.parseInt(prevListid);
					HashMap<String, Object> map2 = (HashMap<String, Object>) module_list
							.get(index2);
					module_list.remove(index2);
					map2.put("icon", (Drawable) map2.get("unselected"));
					module_list.add(index2, map2);
				}
			}
			adapter.notifyDataSetChanged();

		}
	}

}
