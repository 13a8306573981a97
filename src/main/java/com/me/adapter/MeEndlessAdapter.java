/*
 * Wraps a list adapter so that, with lazy loading on, one extra row at the end shows a pending
 * view and starts loading more data. Displaying that row runs an AppendTask. The task calls the
 * subclass's cacheInBackground off the UI thread and stores its result in keepOnAppending. Back on
 * the UI thread it calls appendCachedData, or onException on failure, then clears the pending view
 * and notifies the list, so getCount is asked again.
 */
package com.me.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MeEndlessAdapter extends MeAdapterWrapper {
	private View pendingView = null;
	/**
	 * Atomic because the background task writes it and the UI thread reads it in getCount and
	 * getView.
	 */
	private AtomicBoolean keepOnAppending=new AtomicBoolean(true);
	private int pendingResource=-1;
	private Context context;
	private boolean isSerialized=false;
	private boolean isLazyLoadNeeded=false;
	
	protected abstract void appendCachedData();
	protected abstract boolean cacheInBackground() throws Exception;
	
	public MeEndlessAdapter(Context context, ListAdapter wrapped,
			int pendingResource) {
		super(wrapped);
		this.context=context;
		this.pendingResource=pendingResource;
	}
	
	public MeEndlessAdapter(ListAdapter wrapped,boolean _isLazyLoadNeeded) {
		super(wrapped);
		this.isLazyLoadNeeded=_isLazyLoadNeeded;
	}
	
	public boolean isSerialized() {
		return isSerialized;
	}

	public void setSerialized(boolean isSerialized) {
		this.isSerialized = isSerialized;
	}

	public void setAppendingTask(boolean status) {
		keepOnAppending.set(status);
	}
	
	/**
	 * With lazy loading and appending still on, one pending row is added. For example, 20 wrapped
	 * items give 21 rows, and index 20 is the pending row.
	 */
	public int getCount() {		
		if (isLazyLoadNeeded) {
			if(keepOnAppending.get()) {
				return(super.getCount()+1);
			} else {
				return(super.getCount());
			}
		} else {
			return (super.getCount());
		}
	}

	/**
	 * The pending position gets IGNORE_ITEM_VIEW_TYPE, so the list never hands the pending view
	 * back as a convertView for an ordinary item.
	 */
	public int getItemViewType(int position) {
		return(position==getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position));
	}

	public int getViewTypeCount() {
		if (isLazyLoadNeeded) {		
			return (super.getViewTypeCount() + 1);
		} else {
			return (super.getViewTypeCount());
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (isLazyLoadNeeded && position == super.getCount() && keepOnAppending.get()) {
			// The null check starts only one task per pending row, even if getView is called
			// repeatedly for that position; onPostExecute clears it so the next display loads
			// again.
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				executeAsyncTask(new AppendTask(), new Void[0]);
			}
			return pendingView;
		}
		return(super.getView(position, convertView, parent));
	}

	/**
	 * Returning false turns appending off and removes the pending row; returning true keeps the
	 * row so that showing it again retries.
	 */
	protected boolean onException(View pendingView, Exception e) {
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		return false;
	}
	
	private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		// Uses the serial executor when isSerialized is set or on platforms before Honeycomb,
		// otherwise the shared thread pool.
		if (isSerialized || Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			task.execute(params);
		}
		else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
	
	/**
	 * The context is null when the lazy-load constructor was used, so that path requires
	 * overriding this method.
	 */
	protected View getPendingView(ViewGroup parent) {
		if (context==null) {
			throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
		}
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return(inflater.inflate(pendingResource, parent, false));
	}
	protected Context getContext() {
		return(context);
	}
	
	class AppendTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected Exception doInBackground(Void... params) {
			Exception result=null;
			try {
				keepOnAppending.set(cacheInBackground());
			}
			catch (Exception e) {
				result=e;
			}
			return(result);
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			if (e==null) {
				appendCachedData();
			}
			else {
				keepOnAppending.set(onException(pendingView, e));
			}
			pendingView=null;
			notifyDataSetChanged();
		}
	}
}
