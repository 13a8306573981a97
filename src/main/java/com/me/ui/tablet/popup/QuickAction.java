/*
 * The constructor picks the content by type; the caller then adds rows or form fields and a
 * listener, and show drops the popup below an anchor. All taps come to onClick, which reports an
 * item or button, submits the form, writes into a reference field or opens a picker for a search
 * field. Form state lives in two parallel lists, fields and fieldViews, whose indices must match,
 * since submit, setSerchRefValues and the field picker each find an entry in one list by its index
 * in the other.
 */
package com.me.ui.tablet.popup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velbenia.oraclecrmod.R;
import com.me.constants.Constants;
import com.me.main.MeApp;
import com.me.ui.tablet.TabRecordReferenceList;
import com.me.utils.DBUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Tablet popup shown under a toolbar button. The type given at construction decides its content:
 * 1 sort fields with ascending/descending buttons (3100/3101), 3201 lookup form (3102),
 * 3202 new related activity list, 3203 advanced search form (3104), 3204 custom action buttons,
 * 3205 a calendar day pick and 3206 a yes/no pick written into a reference field.
 */
public class QuickAction extends PopupWindow implements View.OnClickListener {

	/**
	 * Callbacks the callers implement: an item or button tap, a lookup/search submit with its
	 * values, and a picked calendar day ("yyyy-MM-dd").
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);

		void onItemClick(QuickAction source, int pos, int actionId, ArrayList vec, String lookupstring);

		void onItemClick(QuickAction source, String selectedDate);
	}

	Context context;
	int type;
	/**
	 * Null for the calendar popup, and for the yes/no popup until setRootViewIdForCheckbox runs.
	 */
	View rootView;
	ViewGroup tracks;
	ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * Field descriptions of the lookup or search form, one for each entry of fieldViews at the
	 * same index.
	 */
	List<? extends HashMap<String, ?>> fields;
	/**
	 * Editors built by addFields, in form order: a Spinner for keyword and yes/no fields, an
	 * EditText otherwise.
	 */
	ArrayList<View> fieldViews = new ArrayList<View>();
	/**
	 * Text field that the yes/no popup reads and writes; it must be set before
	 * setRootViewIdForCheckbox.
	 */
	EditText referenceField;
	/**
	 * Called without a null check on every tap or pick, so it has to be set before the popup is
	 * shown.
	 */
	OnActionItemClickListener listener;
	MeApp Me = new MeApp();

	public QuickAction(Context context, int type) {
		this(context, type, null);
	}

	public QuickAction(Context context, int type, String arg) {
		super(context);
		this.context = context;
		this.type = type;
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);

		if (type == Constants.kPopupCalendar) {
			// arg is the shown day as "MMM dd, yyyy"; any day picked is handed back as yyyy-MM-dd.
			CalendarView calendar = (CalendarView) LayoutInflater.from(context).inflate(R.layout.calendar, null);
			try {
				// A missing or unparsable arg is ignored and leaves the calendar's date unchanged.
				calendar.setDate(new SimpleDateFormat("MMM dd, yyyy").parse(arg).getTime());
			} catch (Exception e) {
			}
			calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
				public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
					dismiss();
					// CalendarView months count from 0, so month 2 is written as 03, and day 5 is
					// written as 05.
					listener.onItemClick(QuickAction.this, String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, day));
				}
			});
			// A square of 320 density-independent pixels, e.g. 640 by 640 pixels at density 2.0.
			int size = (int) (320 * context.getResources().getDisplayMetrics().density);
			setWidth(size);
			setHeight(size);
			setContentView(calendar);
		} else if (type != Constants.kPopupCheckBox) {
			// The yes/no popup gets its layout from setRootViewIdForCheckbox.
			if (type == Constants.kPopupLookup)
				setRootView(R.layout.popup_lookup);
			else if (type == Constants.kPopupSearch)
				setRootView(R.layout.popup_search);
			else if (type == 1)
				setRootView(R.layout.popup_vertical);
			else
				setRootView(R.layout.popup_actions);
			tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
			// Each layout holds only its own buttons.
			setButton(R.id.btnAscending, "ascending", R.string.ascending);
			setButton(R.id.btnDescending, "descending", R.string.descending);
			setButton(R.id.btnLookup, "look.up", R.string.lookup);
			setButton(R.id.btnLookupCancel, "cancel", R.string.Cancel);
			setButton(R.id.btnSearch, "search", R.string.search);
			setButton(R.id.btnCancel, "cancel", R.string.Cancel);
		}
	}

	private void setRootView(int layoutId) {
		rootView = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(rootView);
	}

	/**
	 * Every button found gets this popup as its click listener, which is how onClick sees the
	 * sort, submit and cancel taps.
	 */
	private void setButton(int id, String key, int resId) {
		Button button = (Button) rootView.findViewById(id);
		if (button != null) {
			button.setText(Me.getMessage(key, resId));
			button.setOnClickListener(this);
		}
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The row is inflated without being attached, so it takes its layout params from tracks, and
	 * is tagged with the item so that onClick can find it. Rows and actionItems grow together,
	 * which setSortField relies on when it uses the same index for both.
	 */
	public void addActionItem(ActionItem item) {
		actionItems.add(item);
		TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.action_item_vertical, tracks, false);
		row.setText(item.title);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		row.setTag(item);
		row.setOnClickListener(this);
		tracks.addView(row);
	}

	public void addActionButton(String label, int actionId) {
		addActionItem(new ActionItem(actionId, label, null, null));
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	/**
	 * Lookup form: one editor per lookup field; the first text field starts with prefix.
	 */
	public void addActionItemForLookup(ActionItem item, ArrayList<HashMap<String, String>> lookupFields, String prefix) {
		// The item is kept, but no row is added for it; only the form editors go into tracks.
		actionItems.add(item);
		addFields(lookupFields);
		// Only the first EditText gets the prefix; spinners are passed over and later editors stay
		// empty.
		for (View view : fieldViews) {
			if (view instanceof EditText) {
				((EditText) view).setText(prefix);
				break;
			}
		}
	}

	/**
	 * Search form: one editor per field of getFormFieldForSearch. Each field carries its own
	 * module_id, handed back unchanged in the search values.
	 */
	public void addActionItemForSearch(ActionItem item, ArrayList<HashMap<String, Object>> fieldData, String moduleid) {
		actionItems.add(item);
		addFields(fieldData);
	}

	/**
	 * Type 5 and 15 become a spinner whose first entry is the "Select x" prompt (keywords or
	 * yes/no). In the search form dates (3, 10) and references (4) are picked, not typed.
	 */
	private void addFields(List<? extends HashMap<String, ?>> list) {
		// Stores the list that the appended editors mirror index by index; building one form per
		// popup keeps the two aligned.
		fields = list;
		for (HashMap<String, ?> field : list) {
			String label = String.valueOf(field.get("field_label"));
			int fieldType = Integer.parseInt(String.valueOf(field.get("field_type")));
			View view;
			if (fieldType == Constants.kFieldKeyword || fieldType == Constants.kFieldCheckBox) {
				String prompt = Me.getMessage("select", R.string.select) + " " + label;
				ArrayList<String> entries = new ArrayList<String>();
				if (fieldType == Constants.kFieldKeyword) {
					// For keyword fields, the number in field_length is what getKeywords is given.
					entries = new DBUtils().getKeywords(Integer.parseInt(String.valueOf(field.get("field_length"))));
				} else {
					entries.add(Me.getMessage("yes", R.string.yes));
					entries.add(Me.getMessage("no", R.string.no));
				}
				// The prompt goes in at index 0, so position 0 means nothing is chosen, and yes
				// and no sit at 1 and 2, the positions submit maps to true and false.
				entries.add(0, prompt);
				Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
				spinner.setPrompt(prompt);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				view = spinner;
			} else {
				EditText text = new EditText(context);
				text.setHint(label);
				text.setSingleLine(true);
				// In the search form these editors cannot take focus, so a tap arrives in onClick
				// as a click and opens the date or reference picker instead of the keyboard.
				if (type == Constants.kPopupSearch && (fieldType == Constants.kFieldDate
						|| fieldType == Constants.kFieldDateTime || fieldType == Constants.kFieldReference)) {
					text.setFocusable(false);
					text.setOnClickListener(this);
				}
				view = text;
			}
			fieldViews.add(view);
			tracks.addView(view);
		}
	}

	/**
	 * Marks the module's current sort field as picked, as a tap on it would, and shows the
	 * current order in bold.
	 */
	public void setSortField(String[] sortattrib) {
		// sortattrib[0] is the sort field's tag, and sortattrib[1] is "1" for ascending, anything
		// else meaning descending; e.g. {"name", "1"} taps the row tagged name and bolds
		// Ascending.
		for (int i = 0; i < actionItems.size(); i++) {
			if (actionItems.get(i).tag.equals(sortattrib[0])) {
				// Goes through onClick, so a sticky row is highlighted and the listener hears of
				// it, while a non-sticky row would dismiss the popup.
				onClick(tracks.getChildAt(i));
				((Button) rootView.findViewById("1".equals(sortattrib[1]) ? R.id.btnAscending : R.id.btnDescending))
						.setTypeface(null, Typeface.BOLD);
			}
		}
	}

	/**
	 * Result of the reference picker (request 1014) for the search field fieldId: shows the name
	 * and keeps the id as the value searched for.
	 */
	public void setSerchRefValues(String refId, String refName, String fieldId) {
		// E.g. refId "42" and refName "North Office" show the name, while submit sends 42 because
		// it prefers the tag over the text.
		for (int i = 0; i < fieldViews.size(); i++) {
			if (String.valueOf(fields.get(i).get("field_id")).equals(fieldId)) {
				((EditText) fieldViews.get(i)).setText(refName);
				fieldViews.get(i).setTag(refId);
			}
		}
	}

	public void setReferenceField(EditText referenceField) {
		this.referenceField = referenceField;
	}

	/**
	 * Yes/no popup: the layout's radioTrue/radioFalse show the localized yes/no, the one equal to
	 * the reference field's text is checked, and a tap writes its text into the field.
	 */
	public void setRootViewIdForCheckbox(int layoutId) {
		// referenceField must already be set, since each choice is compared with its text here.
		setRootView(layoutId);
		CompoundButton[] choices = { (CompoundButton) rootView.findViewById(R.id.radioTrue),
				(CompoundButton) rootView.findViewById(R.id.radioFalse) };
		choices[0].setText(Me.getMessage("yes", R.string.yes));
		choices[1].setText(Me.getMessage("no", R.string.no));
		for (CompoundButton choice : choices) {
			// A field holding neither the yes nor the no text leaves both choices unchecked.
			choice.setChecked(choice.getText().toString().equals(referenceField.getText().toString()));
			choice.setOnClickListener(this);
		}
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnAscending || id == R.id.btnDescending) {
			dismiss();
			// Sort buttons report position 0; the caller tells them apart by the ascending or
			// descending action id.
			listener.onItemClick(this, 0, id == R.id.btnAscending ? Constants.kButtonAscending : Constants.kButtonDescending);
		} else if (id == R.id.btnLookup || id == R.id.btnSearch) {
			dismiss();
			submit();
		} else if (id == R.id.btnLookupCancel || id == R.id.btnCancel) {
			dismiss();
		} else if (id == R.id.radioTrue || id == R.id.radioFalse) {
			referenceField.setText(((TextView) v).getText());
			dismiss();
		} else if (v.getTag() instanceof ActionItem) {
			ActionItem item = (ActionItem) v.getTag();
			// A sticky row keeps the popup open and is marked: the tapped row gets the 0xff99ccee
			// background, and every other row is cleared to transparent.
			if (item.sticky) {
				for (int i = 0; i < tracks.getChildCount(); i++)
					tracks.getChildAt(i).setBackgroundColor(tracks.getChildAt(i) == v ? 0xff99ccee : 0);
			} else {
				dismiss();
			}
			// The position is the item's index in actionItems, the order in which it was added.
			listener.onItemClick(this, actionItems.indexOf(item), item.actionId);
		} else {
			// A date or reference field of the search form.
			HashMap<String, ?> field = fields.get(fieldViews.indexOf(v));
			// Only the non-focusable date and reference editors of the search form reach here, so
			// indexOf finds the tapped editor's field at the same index.
			int fieldType = Integer.parseInt(String.valueOf(field.get("field_type")));
			if (fieldType == Constants.kFieldReference) {
				// context must be an Activity; the chosen record comes back to it under the
				// ENTITYSEARCH request code.
				Intent intent = new Intent(context, TabRecordReferenceList.class);
				// For a reference field, field_length carries the module id that is handed on, and
				// module_id is passed as the parent id.
				intent.putExtra("moduleid", String.valueOf(field.get("field_length")));
				intent.putExtra("fieldid", String.valueOf(field.get("field_id")));
				intent.putExtra("parentid", String.valueOf(field.get("module_id")));
				intent.putExtra("isImplicitReference", false);
				((Activity) context).startActivityForResult(intent, Constants.ENTITYSEARCH);
			} else {
				pickDate((EditText) v, fieldType == Constants.kFieldDateTime);
			}
		}
	}

	/**
	 * Date fields are written as "MMM dd, yyyy", date-time fields as "MMM dd, yyyy hh:mm a", in
	 * English, the forms the search parses.
	 */
	private void pickDate(final EditText text, final boolean withTime) {
		// Starts from now, so a date-only pick keeps the current time of day, and the time picker
		// opens at the current hour and minute in 12-hour mode.
		final Calendar cal = Calendar.getInstance();
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				cal.set(year, month, day);
				if (!withTime) {
					text.setText(new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(cal.getTime()));
					return;
				}
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						// Hour 14 and minute 5 end the text with "02:05 PM".
						text.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH).format(cal.getTime()));
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Hands back the filled fields in form order. Lookup: vec of {xml_tag, value} maps and the
	 * values joined by ","; search: vec of String[]{xml_tag, value, field_type, module_id}.
	 * A yes/no field gives "true" or "false".
	 */
	private void submit() {
		// Left raw because it holds maps for a lookup and String arrays for a search.
		ArrayList vec = new ArrayList();
		String lookupstring = "";
		for (int i = 0; i < fieldViews.size(); i++) {
			HashMap<String, ?> field = fields.get(i);
			View view = fieldViews.get(i);
			String fieldType = String.valueOf(field.get("field_type"));
			String value;
			if (view instanceof Spinner) {
				int sel = ((Spinner) view).getSelectedItemPosition();
				// Position 0 is the prompt, so an untouched spinner is left out.
				if (sel <= 0)
					continue;
				// Position 1 is yes and 2 is no, sent as true and false whatever the localized
				// text says.
				if (Integer.parseInt(fieldType) == Constants.kFieldCheckBox)
					value = sel == 1 ? "true" : "false";
				else
					value = ((Spinner) view).getSelectedItem().toString();
			} else {
				// A picked reference keeps its id in the tag.
				value = view.getTag() != null ? view.getTag().toString() : ((EditText) view).getText().toString();
			}
			// Empty editors are skipped, so the result lists only filled fields and may be empty.
			if (value.length() == 0)
				continue;
			String xmlTag = String.valueOf(field.get("xml_tag"));
			if (type == Constants.kPopupLookup) {
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("xml_tag", xmlTag);
				entry.put("value", value);
				vec.add(entry);
				lookupstring += value + ",";
			} else {
				vec.add(new String[] { xmlTag, value, fieldType, (String) field.get("module_id") });
			}
		}
		// Drops the trailing comma: the values ab and cd build "ab,cd," and become "ab,cd"; with
		// no values the string stays empty.
		if (lookupstring.length() > 0)
			lookupstring = lookupstring.substring(0, lookupstring.length() - 1);
		// Lookup and search are told apart by the action id; pos is always 0.
		listener.onItemClick(this, 0, type == Constants.kPopupLookup ? Constants.kButtonLookup : Constants.kButtonSearch, vec, lookupstring);
	}
}
