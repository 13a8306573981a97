/*
 * Lists stored alerts grouped into day sections and drives the details pane beside the list.
 * onCreate reconfigures the host activity's action bar, hiding most segments and showing the clear
 * button, and onActivityCreated calls reload. reload reads the alerts from DBUtils.getAlertList,
 * orders the sections newest first, renames the sections for today and yesterday, and opens a
 * TabAlertDetails for the first alert of the newest section; with no alerts it shows a single text
 * row and a blank details pane. A tap on an item refreshes the existing details fragment in place,
 * or installs a new one when that fails, and the clear button deletes every row of me_alertdata
 * and rebuilds the list.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.adapter.SeparatedListAdapter;
import com.me.main.MeApp;
import com.me.utils.DBUtils;
import com.me.utils.MeSimpleAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabAlertList extends ListFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    DBUtils dbutils = new DBUtils();
    MeApp Me = new MeApp();
    List<Map<String, Object>> alertList;
    /**
     * Keyed by a day string that reload compares with "MMM dd" text; the first map of each list
     * supplies the "received" value that orders the sections.
     */
    HashMap<String, List<Map<String, Object>>> alertDetails;
    SeparatedListAdapter adapter;
    ListView listView;
    Context context;
    Activity activityMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields hold the same activity; the lookups below need the host layout to contain
        // every one of these ids.
        context = getActivity();
        activityMain = getActivity();
        
        ((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");
        
        ((LinearLayout) activityMain.findViewById(R.id.call_layout)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.layout_group)).setVisibility(View.VISIBLE);
        ((TextView) activityMain.findViewById(R.id.actionbarTitle)).setVisibility(View.VISIBLE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_new)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_lookup)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_search)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_customaction)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_sort)).setVisibility(View.GONE);       

        ((LinearLayout) activityMain.findViewById(R.id.segment_clear)).setVisibility(View.VISIBLE);
        ImageButton imgbtnClear = (ImageButton) activityMain.findViewById(R.id.action_btn_clear);
        imgbtnClear.setVisibility(View.VISIBLE);
        imgbtnClear.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    public void reload() {
        TextView titleView =(TextView) activityMain.findViewById(R.id.actionbarTitle);
        titleView.setText(Me.getMessage("alerts", R.string.Alerts));
        alertDetails = dbutils.getAlertList();
        if (alertDetails.size() > 0) {
            adapter = new SeparatedListAdapter(context);
            // These four map keys fill the four row views passed to MeSimpleAdapter, in the same
            // order.
            String[] dispCols = { "icon", "title", "received_time", "details" };
            String[] keyss = alertDetails.keySet().toArray(new String[0]);
            // Keys are sorted newest day first: a section's first alert is its newest, so its time
            // orders the sections.
            Arrays.sort(keyss, new Comparator<String>() {
                public int compare(String a, String b) {
                    // Comparing b's time with a's gives descending order: sections received at
                    // 2000 and 1000 sort as 2000 first.
                    return Long.valueOf((String) alertDetails.get(b).get(0).get("received"))
                            .compareTo(Long.valueOf((String) alertDetails.get(a).get(0).get("received")));
                }
            });
            String key;
            DateFormat formatter = new SimpleDateFormat("MMM dd");
            Calendar calendar = Calendar.getInstance();
            // Today and yesterday use the same "MMM dd" pattern, so a key is renamed only on an
            // exact text match; adding -1 to DAY_OF_MONTH rolls back across month ends, so on the
            // 1st it gives the last day of the previous month.
            String toDay = formatter.format(calendar.getTime());

            calendar.add(Calendar.DAY_OF_MONTH, -1);
            String yesterDay = formatter.format(calendar.getTime());
            Map<String, Object> firstMap = null;

            int len = keyss.length;

            for (int i = 0; i < len; i++) {

                // The list is fetched with the raw key before the key is replaced for display, so
                // renaming a section does not affect which alerts it holds.
                alertList = alertDetails.get(key = keyss[i]);
                if (firstMap == null)
                    firstMap = alertList.get(0);
                if (toDay.equals(key))
                    key = Me.getMessage("today", R.string.Today);
                if (yesterDay.equals(key))
                    key = Me.getMessage("yesterday", R.string.Yesterday);
                adapter.addSection(key, new MeSimpleAdapter(context, alertList,
                        R.layout.list_alerts, dispCols, new int[] { R.id.icon,
                                R.id.alerttile, R.id.alerttime,
                                R.id.alertdetails }));
            }
            setListAdapter(adapter);
            listView = (ListView) getListView();
            listView.setOnItemClickListener(this);
            listView.setTextFilterEnabled(false);
            listView.setFocusableInTouchMode(true);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            /* Auto Rendering with first item */
            try {
                // The details pane opens on the newest alert without a tap; if the transaction
                // throws, the pane falls back to a blank page.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment newFragment = new TabAlertDetails(firstMap);
                ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
                ft.commit();
            } catch (Exception e) {
                // code to not display any details pane.
                e.printStackTrace();
                clearDetailsScreen();
            }
        }
        else {
            // With no alerts the list holds one plain text row built from the "no" and "alerts"
            // messages, and the details pane is cleared.
            ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(
                    context,
                    R.layout.list_simple,
                    new String[] { Me.getMessage("no", R.string.no) + " "
                            + Me.getMessage("alerts", R.string.Alerts) });
            setListAdapter(arryAdapter);
            clearDetailsScreen();
        }
    }

    public void refreshAlertScreen() {
        new backgroundUpdateView().execute();
    }

    /**
     * doInBackground does nothing, so the task only defers reload to onPostExecute, which runs on
     * the UI thread once the task has passed through the executor.
     */
    private class backgroundUpdateView extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            reload();
        }
    }

    private void clearDetailsScreen() {
        // The blank page goes in without a tag; a failing transaction is printed and ignored, and
        // the edit segment and details title are reset either way.
        try {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment newFragment = new TabBlankPage();
            ft.replace(R.id.tabRecordDetails, newFragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
        
        ((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");
    }
    
    public void onItemClick(AdapterView<?> arg0, View view, int position,
            long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> listMap = (HashMap<String, Object>) listView
                .getItemAtPosition(position);

        try {

            // When the details container holds a TabAlertDetails it is refreshed in place; any
            // other fragment there causes a ClassCastException and an empty container a
            // NullPointerException, and the catch then installs a new TabAlertDetails built from
            // the tapped map.
            TabAlertDetails viewer = (TabAlertDetails) getActivity()
                    .getSupportFragmentManager().findFragmentById(
                            R.id.tabRecordDetails);
            
            viewer.reload(listMap);
        } catch (Exception e) {
            
            e.printStackTrace();
            
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = new TabAlertDetails(listMap);
            ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
            ft.commit();
        }

    }

    @Override
    public void onClick(View v) {
        int id;
        id = v.getId();
        if (id == R.id.action_btn_clear) {
            // Every stored alert is deleted before reload, so reload takes its empty branch; a
            // blank page under the tag "detailFragment" then replaces the details pane again.
            dbutils.execute("delete from me_alertdata");
            reload();

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = new TabBlankPage();
            ft.replace(R.id.tabRecordDetails, newFragment, "detailFragment");
            ft.commit();
            
            ((TextView) activityMain.findViewById(R.id.detailsTitle)).setText("");
        }
    }
}
