/*
 * Binds list rows from maps in the same way as SimpleAdapter, with one added case: a Drawable
 * value bound to an ImageView is set on that view directly. Every other value and view pair falls
 * through to SimpleAdapter's own binding.
 */
package com.me.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for the list rows, whose "icon" is mostly a Drawable (a module or conditional
 * icon); SimpleAdapter itself binds only resource ids and URIs to an ImageView.
 */
public class MeSimpleAdapter extends SimpleAdapter {

	public MeSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (data instanceof Drawable && view instanceof ImageView) {
					((ImageView) view).setImageDrawable((Drawable) data);
					return true;
				}
				// Returning false hands text views, and images given as resource ids, back to the
				// default binding.
				return false;
			}
		});
	}
}
