/*
 * Adds add-button handling to the related-list rows that MeSimpleAdapter already binds. getView
 * decides whether each row's button shows and, on a tap, hands the row to addRelated. addRelated
 * reads the row's context_id, module_type, menuname, parentId and parentUID and picks one launch
 * route. Two of those routes meet in newRecord. The activity given to the constructor starts every
 * screen launched here.
 */
package com.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.velbenia.oraclecrmod.R;
import com.me.main.MeApp;
import com.me.ui.phone.RecordNew;
import com.me.ui.phone.SignaturePad;
import com.me.ui.tablet.TabRecordNew;
import com.me.ui.tablet.TabSignaturePad;
import com.me.ui.tablet.popup.ActionItem;
import com.me.ui.tablet.popup.QuickAction;
import com.me.utils.DBUtils;
import com.me.utils.MeAttachmentUtils;
import com.me.utils.MeSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Related-list rows of a details page (rows from DBUtils.getRelatedListInfo), with the
 * Drawable "icon" MeSimpleAdapter binds. A row carries "addbtn" only when a new related record
 * may be made, and its add button opens that record for this parent: the attachment picker for
 * module type 7, the signature pad for type 5, a menu of the grouped modules for context 102,
 * else the new record form, whose result (1002) goes to the given activity.
 */
public class CustomeRelViewAdapter extends MeSimpleAdapter {
	/**
	 * Used only for isTablet, which picks the tablet or phone class for the signature pad and the
	 * new record form.
	 */
	MeApp Me = new MeApp();
	/**
	 * The host activity: it starts the picker, the pad and the form, and its onActivityResult
	 * receives request 1002.
	 */
	private Activity activity;

	public CustomeRelViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, Activity activity) {
		super(context, data, resource, from, to);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent binds the row's text and icon first; the button handling below works on that
		// bound view.
		View view = super.getView(position, convertView, parent);
		// Final so the click listener acts on this row; a later bind of a visible button on the
		// same recycled view sets a new listener.
		final Map<String, ?> row = (Map<String, ?>) getItem(position);
		View addbtn = view.findViewById(R.id.addbtn);
		// Visibility is set in both branches because a recycled view may come from a row that
		// showed the button.
		if (row.get("addbtn") == null) {
			addbtn.setVisibility(View.GONE);
		} else {
			addbtn.setVisibility(View.VISIBLE);
			addbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addRelated(row, v);
				}
			});
		}
		return view;
	}

	/**
	 * context_id 102 is tested before module_type, so a grouped-module row never reaches the
	 * attachment or signature branches. The row values are cast to String, so the row must hold
	 * them as strings.
	 */
	private void addRelated(Map<String, ?> row, View anchor) {
		String contextId = (String) row.get("context_id");
		String moduletype = (String) row.get("module_type");
		String menuname = (String) row.get("menuname");
		final String parentId = (String) row.get("parentId");
		final String parentUID = (String) row.get("parentUID");
		if ("102".equals(contextId)) {
			final DBUtils dbutils = new DBUtils();
			final QuickAction quickAction = new QuickAction(activity, 3202, "");
			// One menu item per grouped module, in query order; with no grouped modules no item is
			// added.
			ArrayList<HashMap<String, String>> related = dbutils.getValues("select module_id, menuname from cad_menuitems where grouped=1", new String[] {});
			for (int i = 0; i < related.size(); i++) {
				// module_id is handed to the item here, and the click handler uses the clicked
				// item's getTag() as that module's id.
				ActionItem nextItem = new ActionItem(2, related.get(i).get("menuname"), related.get(i).get("module_id"), null);
				nextItem.setSticky(false);
				quickAction.addActionItem(nextItem);
			}
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				public void onItemClick(QuickAction source, int pos, int actionId) {
					String mid = quickAction.getActionItem(pos).getTag();
					// The chosen module is created with module type "0", its menu name looked up
					// again from the database, and the tapped row's parent.
					newRecord(mid, "0", dbutils.getModuleMenuName(mid), parentId, parentUID);
				}

				// Only the position-based callback acts; these two overloads are left empty.
				public void onItemClick(QuickAction source, int pos, int actionId, ArrayList vec, String lookupstring) {
				}

				public void onItemClick(QuickAction source, String selectedDate) {
				}
			});
			quickAction.show(anchor);
		} else if ("7".equals(moduletype)) {
			// The attachment route passes a map to MeAttachmentUtils instead of intent extras; its
			// moduleid is the row's context_id.
			HashMap<String, String> dataSet = new HashMap<String, String>();
			dataSet.put("moduleid", contextId);
			dataSet.put("moduletype", "7");
			dataSet.put("parentId", parentId);
			dataSet.put("parentUID", parentUID);
			dataSet.put("menuname", menuname);
			// The external storage root goes to the attachment helper as filepath.
			dataSet.put("filepath", Environment.getExternalStorageDirectory().toString());
			new MeAttachmentUtils().getAttachment(activity, true, dataSet);
		} else if ("5".equals(moduletype)) {
			// Started with startActivity, unlike the form, so no result comes back to the host
			// activity from here.
			Intent intent = new Intent(activity, Me.isTablet() ? TabSignaturePad.class : SignaturePad.class);
			intent.putExtra("moduleid", contextId);
			intent.putExtra("moduletype", "5");
			intent.putExtra("menuname", menuname);
			intent.putExtra("parentId", parentId);
			intent.putExtra("parentUID", parentUID);
			activity.startActivity(intent);
		} else {
			newRecord(contextId, moduletype, menuname, parentId, parentUID);
		}
	}

	/**
	 * Both the plain add and the grouped-menu choice end here; base64String is always sent empty
	 * from this method.
	 */
	private void newRecord(String moduleId, String moduletype, String menuname, String parentId, String parentUID) {
		Intent intent = new Intent(activity, Me.isTablet() ? TabRecordNew.class : RecordNew.class);
		intent.putExtra("moduleid", moduleId);
		intent.putExtra("moduletype", moduletype);
		intent.putExtra("base64String", "");
		intent.putExtra("parentId", parentId);
		intent.putExtra("parentUID", parentUID);
		intent.putExtra("menuname", menuname);
		// 1002 is the request code the host activity sees in onActivityResult when the form
		// closes.
		activity.startActivityForResult(intent, 1002);
	}
}
