/*
 * Holds plain data that QuickAction reads straight from the package-private fields; beyond the
 * constructor, only sticky has a setter and only tag has a getter.
 */
package com.me.ui.tablet.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: action id, title, a tag the caller reads back (a sort field
 * or a module id) and an optional icon. A sticky entry leaves the popup open when tapped.
 */
public class ActionItem {

	int actionId;
	String title;
	/**
	 * Null for items made by addActionButton.
	 */
	String tag;
	Drawable icon;
	boolean sticky;

	public ActionItem(int actionId, String title, String tag, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.tag = tag;
		this.icon = icon;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public String getTag() {
		return tag;
	}
}
