/*
 * Joins several section adapters into one list and puts a header row before each section. Every
 * position lookup walks the sections in the order they were added, subtracting each section's size
 * plus one for its header, so getItem, getItemViewType and getView share one layout. Header views
 * come from an ArrayAdapter whose index follows the same order. View types are shifted so each
 * section's types stay apart from the header type and from each other.
 */
package com.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.velbenia.oraclecrmod.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows several adapters one after another in one list, each below a header row with its title
 * (a header row is there even for an empty title). Titles are the section keys, so they must
 * differ. The item id of a row is its position.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;
	/**
	 * A LinkedHashMap keeps the sections in the order they were added, which is also the order of
	 * the headers list that getView indexes.
	 */
	private Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String title, Adapter section) {
		headers.add(title);
		sections.put(title, section);
	}

	public int getCount() {
		// Counted on every call, because the sections' lists are changed in place.
		int count = 0;
		for (Adapter section : sections.values()) {
			// Plus one for each section's header row, e.g. sections of 3 and 0 rows give 5.
			count += section.getCount() + 1;
		}
		return count;
	}

	/** The title for a header row, otherwise the section's own item. */
	public Object getItem(int position) {
		// With sections of 2 and 3 rows, position 3 is the second header and returns its title;
		// position 5 becomes 5 - 3 = 2, which is item 1 of the second section.
		for (String title : sections.keySet()) {
			Adapter section = sections.get(title);
			if (position == 0) {
				return title;
			}
			if (position <= section.getCount()) {
				return section.getItem(position - 1);
			}
			position -= section.getCount() + 1;
		}
		// Positions past the end fall through to null.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		// Starts at 1 for the shared header type, then reserves each section's full range of
		// types.
		int count = 1;
		for (Adapter section : sections.values()) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	public int getItemViewType(int position) {
		// Each section's view types follow the header type and the types of the sections before it.
		int type = 1;
		for (Adapter section : sections.values()) {
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position <= section.getCount()) {
				return type + section.getItemViewType(position - 1);
			}
			position -= section.getCount() + 1;
			type += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Only header rows are disabled; section rows are enabled whatever the section's own
		// isEnabled says.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0;
		for (Adapter section : sections.values()) {
			if (position == 0) {
				// convertView is passed on as given; ListView recycles by view type, so a header
				// is only handed back a header view.
				return headers.getView(index, convertView, parent);
			}
			if (position <= section.getCount()) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= section.getCount() + 1;
			index++;
		}
		return null;
	}
}
