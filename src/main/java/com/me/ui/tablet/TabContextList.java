/*
 * Lists the modules associated with a module as checkbox rows and starts a download for the chosen
 * lookup records. Each onResume calls reload, which chooses the associated-module query according
 * to DBUtils.isDownloadSingleReference, rebuilds the table as pairs of a module row and a
 * one-pixel divider, and wires the two download buttons. doDownload walks those rows, collects
 * context ids with id 102 replaced by the grouped module list, builds the request XML, sets the
 * lookup row's status to 3, blanks the details pane, adds the lookup to the record list's
 * downloads and starts InitDownloadService. Selected downloads read each checkbox's selected flag,
 * not its checked state.
 */
package com.me.ui.tablet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;
import com.me.main.CommonInstance;
import com.me.main.InitDownloadService;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.main.MobileEdgeApp;
import com.me.utils.DBUtils;
import com.me.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TabContextList extends Fragment implements View.OnClickListener
{
    
    MeApp Me = new MeApp();
    DBUtils dbutils = new DBUtils();

    Context context;
    ArrayList<HashMap<String, String>> assosiatedModules;
    Button btnDownload;
    Button btnDownloadAll;
    TableLayout tableLayout;
    String moduleId,lookupId,itemid;
    /**
     * Passed unchanged into the download request in doDownload.
     */
    String[] lookupRecordIds;
    
    Activity activityMain;
    
    /**
     * Set only by the four-argument constructor; otherwise null reaches addDownloadListAtTop.
     */
    String lookupstring;
    
    public TabContextList(String mid, String lid, String[] lookupRecords) {
        moduleId = mid;
        lookupId = lid;
        lookupRecordIds = lookupRecords;
    }
    
    public TabContextList(String mid, String lid, String[] lookupRecords, String lkupstring) {
        moduleId = mid;
        lookupId = lid;
        lookupRecordIds = lookupRecords;
        lookupstring = lkupstring;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getActivity();
        
        // Holds the same activity as context; the lookups below need these ids in the host layout.
        activityMain = getActivity();
        
        ((LinearLayout) activityMain.findViewById(R.id.segment_back)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_new_related)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_delete)).setVisibility(View.GONE);
        ((LinearLayout) activityMain.findViewById(R.id.segment_edit)).setVisibility(View.GONE);
        ((TextView) activityMain.findViewById(R.id.detailsTitle)).setText(Me.getMessage("select.associate", R.string.select_associated));
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        reload();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View myFragmentView = inflater.inflate(R.layout.list_lookup, container, false);
        return myFragmentView;
    }
    
    public void reload()
    {
        Me.appLog("Loding ContextList with lookupId: "+lookupId);
        // This local shadows the context field for the rest of reload.
        Context context = getActivity();
        assosiatedModules = new ArrayList<HashMap<String, String>>();
        // The single-reference query returns a new list, while getAssosiatedModules fills the list
        // passed to it, which is why the list is created first.
        if (dbutils.isDownloadSingleReference()) {
            assosiatedModules = dbutils
                    .getAssosiatedModulesWithSingleReference(moduleId);
            
        } else {
            dbutils.getAssosiatedModules(moduleId, moduleId, assosiatedModules, false);
           
        }
        
        tableLayout = (TableLayout) this.getView().findViewById(R.id.lookupTableLayout);
        // Clearing first keeps repeated resumes from stacking duplicate rows; doDownload depends
        // on the table holding only row and divider pairs.
        tableLayout.removeAllViews();
        
        btnDownloadAll = (Button) this.getView().findViewById(R.id.download_all);
        btnDownloadAll.setText(Me.getMessage("download.all", R.string.download_all));
        
        btnDownloadAll.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Init DownLoad Service
                doDownload(true);
            }
        });

        btnDownload = (Button) this.getView().findViewById(R.id.download_selected);
        btnDownload.setText("   "+Me.getMessage("download", R.string.Download)+"   ");
        btnDownload.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doDownload(false);
            }
        });

        String typeOfView, labelFieldValue;
        HashMap<String, String> moduleDetails;

        for(int i=0;i<assosiatedModules.size();i++) {
            moduleDetails = assosiatedModules.get(i);
            labelFieldValue = moduleDetails.get("menuname");
            typeOfView = moduleDetails.get("listview");
            TableRow tableRow = new TableRow(context);
            float scale = getResources().getDisplayMetrics().density;
            int padding_in_dp = 5;
            // Converts 5 dp to pixels with rounding: at density 1.5 it gives 7.5 + 0.5 = 8 px.
            int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
            tableRow.setPadding(0, padding_in_px, 0, padding_in_px);
            // initialize checkbox
            CheckBox cBox = new CheckBox(context);
            // The checkbox id carries the module's context_id, which doDownload reads back; a
            // non-numeric context_id throws NumberFormatException.
            cBox.setId(Integer.parseInt(moduleDetails.get("context_id")));
            // For list view "1" the listener flips the selected flag on each click, while the
            // click itself flips the checked state; both start off, so they move together. Other
            // rows start selected and checked and cannot be clicked, so they are always part of a
            // selected download.
            if(typeOfView.trim().equals("1")){
                cBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        CheckBox box = (CheckBox) view;
                        if (box.isSelected()) {
                            box.setSelected(false);
                        } else {
                            box.setSelected(true);
                        }
                    }
                });
            }else {
                cBox.setSelected(true);
                cBox.setChecked(true);
                cBox.setClickable(false);
            }
            // initialize textview
            TextView labelField = new TextView(context);
            labelField.setText(labelFieldValue);
            
            // Add text and checkbox into row
            labelField.setTextSize(17);
            tableRow.addView(cBox);
            tableRow.addView(labelField);
            
            // add row into table
            tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            // add gap between two rows
            View v = new View(context);
            // A 1 px dark grey view follows each row, so children alternate row, divider, which
            // the step of two in doDownload relies on.
            v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
            v.setBackgroundColor(Color.rgb(51, 51, 51));
            tableLayout.addView(v);
        }
        
    }
    

    private void doDownload(boolean isDownloadAll) {

        ArrayList<String> groupedModules = dbutils.getGroupedModules();
        ArrayList<Object> contextIds = new ArrayList<Object>();

        // collect the context ids of the rows to download; rows and dividers alternate
        for (int i = 0; i < tableLayout.getChildCount(); i = i + 2) {
            TableRow tRow = (TableRow) tableLayout.getChildAt(i);
            CheckBox cBox = (CheckBox) tRow.getChildAt(0);
            int context = cBox.getId();
    
            if (isDownloadAll) { // if downloading all modules
                // Download-all ignores selection; ids from checkboxes enter the list as Integer,
                // while grouped modules enter as the String entries of groupedModules.
                if (context != 102) {
                    // add context into the list which will be send into downLoadServer
                    contextIds.add(context);
                } else { // if context_id is 102, it is a group module. All modules in the group will be added in the list.
                    contextIds.addAll(groupedModules);
                }
            } else { // if downloading only selected modules
                if (cBox.isSelected()) {
                    if (context != 102) {
                        // add context into the list which will be send into downLoadServer
                        contextIds.add(context);
                    } else { // if context_id is 102, it is a group module.
                             // All modules in the group will be added in the list.
                        contextIds.addAll(groupedModules);
                    }
                }
            }
        }

        XMLUtils xmlUtils = new XMLUtils();

        // The request is built before the lookup row is updated and before the service starts,
        // from the ids collected above.
        String downloadRequest = xmlUtils.getDownloadRequest(moduleId, lookupId, lookupRecordIds, contextIds);
        ContentValues content = new ContentValues();
        // Writes status 3 into the me_lookup row whose uid equals lookupId.
        content.put("status", Integer.valueOf(3));
        dbutils.update("me_lookup", content, "uid", lookupId);
        
        clearDetailsScreen ();
        
        try {
            // Adding to the record list is best effort: any exception, such as a different
            // fragment in tabRecordlist, is swallowed and the download still starts.
            TabRecordList tabRecordList = (TabRecordList) CommonInstance.commonthreads.getTabletMainActivity().getSupportFragmentManager().findFragmentById(R.id.tabRecordlist);
            tabRecordList.addDownloadListAtTop(lookupstring,lookupId);
        }
        catch(Exception e) {
            
        }
        
        Context context = getActivity();
        Intent intent = new Intent(context, InitDownloadService.class);
        intent.putExtra("xml", downloadRequest);
        intent.putExtra("action", "download");
        // The service receives the request XML as the "xml" extra with the action "download".
        context.startService(intent);

        ((MobileEdgeApp) MeMain.me.getApplicationContext()).setMeModuleRecordStore(moduleId, null);

        // After the cached record store for moduleId is set to null, the moduleId entry in the
        // "updatelist" preferences is set to true; commit writes it synchronously.
        SharedPreferences updatelistPrefs = MeMain.me.getSharedPreferences("updatelist", Context.MODE_PRIVATE);
        SharedPreferences.Editor updatelistEditor = updatelistPrefs.edit();
        updatelistEditor.putBoolean(moduleId, true);
        updatelistEditor.commit();
    }

    /**
     * Empty because both buttons use their own anonymous listeners set in reload.
     */
    @Override
    public void onClick(View v) {
        
        
    }
    
    private void clearDetailsScreen () {
        // The blank page replaces the details pane without a tag; a failing transaction is printed
        // and ignored, and the edit segment and title are reset either way.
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
}
