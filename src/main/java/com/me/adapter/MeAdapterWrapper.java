/*
 * Forwards every count, id, type, enablement and view query to the wrapped adapter. A
 * DataSetObserver registered in the constructor relays the wrapped adapter's change and
 * invalidation notices to this adapter's own observers. A subclass can override getCount and
 * getView to add rows past the wrapped ones and keep the rest of the forwarding.
 */
package com.me.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Hands every adapter call on to a wrapped ListAdapter, and its data-set changes on to the list,
 * so a subclass can add rows of its own after the wrapped ones.
 */
public class MeAdapterWrapper extends BaseAdapter {
	private ListAdapter wrapped;

	public MeAdapterWrapper(ListAdapter wrapped) {
		this.wrapped = wrapped;
		// Without this relay, a list bound to the wrapper would not redraw when the wrapped data
		// changes.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				notifyDataSetChanged();
			}

			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public int getCount() {
		return wrapped.getCount();
	}

	public Object getItem(int position) {
		// A row past the wrapped rows (the pending row) has no item.
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	public long getItemId(int position) {
		// Positions past the wrapped count are passed straight through here, so a subclass that
		// adds rows handles their ids, types and enablement itself.
		return wrapped.getItemId(position);
	}

	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}
}
