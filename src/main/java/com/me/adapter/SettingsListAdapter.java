/*
 * Joins several section adapters into one list with no separator rows. Each lookup walks the
 * sections in the order they were added, subtracting each section's row count until the position
 * falls inside one. View types are offset the same way, so a recycled view is only reused within
 * its own section's types.
 */
package com.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings screens' list: the rows of each section follow those of the section before, with
 * no header rows, so a list position counts through section one and then section two.
 */
public class SettingsListAdapter extends BaseAdapter {
	private Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	public SettingsListAdapter(Context context) {
	}

	public void addSection(String title, Adapter section) {
		// Adding a title that already exists replaces its adapter and keeps its original place in
		// the order.
		sections.put(title, section);
	}

	public int getCount() {
		// Counted on every call, because rows are added and removed in place.
		int count = 0;
		for (Adapter section : sections.values()) {
			count += section.getCount();
		}
		return count;
	}

	public Object getItem(int position) {
		for (Adapter section : sections.values()) {
			// With sections of 3 and 2 rows, position 4 becomes 4 - 3 = 1, which is row 1 of the
			// second section.
			if (position < section.getCount()) {
				return section.getItem(position);
			}
			position -= section.getCount();
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		// No header type here, so the count starts at 0 rather than 1.
		int count = 0;
		for (Adapter section : sections.values()) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	public int getItemViewType(int position) {
		// Each section's view types follow the types of the sections before it.
		int type = 0;
		for (Adapter section : sections.values()) {
			if (position < section.getCount()) {
				return type + section.getItemViewType(position);
			}
			position -= section.getCount();
			type += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (Adapter section : sections.values()) {
			if (position < section.getCount()) {
				return section.getView(position, convertView, parent);
			}
			position -= section.getCount();
		}
		return null;
	}
}
