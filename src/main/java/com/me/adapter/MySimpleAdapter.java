/*
 * Adds no behavior of its own: rows bind through the given from keys and to view ids exactly as in
 * SimpleAdapter.
 */
package com.me.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of the record count screens: module name and its record count.
 */
public class MySimpleAdapter extends SimpleAdapter {

	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
