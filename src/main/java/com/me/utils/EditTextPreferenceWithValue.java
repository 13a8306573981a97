/*
 * Shows the preference's saved text inside its own row. After the standard binding fills the row,
 * the text is written into the row's value view, and this happens again each time the row is
 * bound.
 */
package com.me.utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import com.velbenia.oraclecrmod.R;

/**
 * An EditTextPreference that shows its current text in the row (R.id.preference_value of its
 * layout), used for the poll interval.
 */
public class EditTextPreferenceWithValue extends EditTextPreference {

	public EditTextPreferenceWithValue(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// setText redraws the row, so a value saved from the dialog shows at once.
		((TextView) view.findViewById(R.id.preference_value)).setText(getText());
	}
}
