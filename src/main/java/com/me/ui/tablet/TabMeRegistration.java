/*
 * Sets the tablet theme and layout before the parent's onCreate, which builds the content from
 * them, then locks the screen to landscape.
 */
package com.me.ui.tablet;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.velbenia.oraclecrmod.R;
import com.me.ui.common.MeRegistration;

/**
 * Tablet registration: the same form in the tab_registration layout, landscape.
 */
public class TabMeRegistration extends MeRegistration {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomThemeTablet);
		layout = R.layout.tab_registration;
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
