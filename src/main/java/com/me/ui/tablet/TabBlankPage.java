/*
 * Returns a bare View made for the host activity, so the pane shows nothing; no layout is inflated
 * and the container is not used.
 */
package com.me.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An empty details pane, put in place when there is no record to show.
 */
public class TabBlankPage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
