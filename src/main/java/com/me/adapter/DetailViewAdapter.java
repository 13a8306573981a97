/*
 * Renders a record's field list and layers image handling for attachment rows on SimpleAdapter's
 * text binding. getView lets the parent bind the text, then sets the image view itself, which is
 * why setViewImage does nothing. A tap goes to whichever details screen owns the list, and the
 * fragment field chooses between tablet and phone.
 */
package com.me.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.velbenia.oraclecrmod.R;
import com.me.ui.phone.RecordDetails;
import com.me.ui.tablet.TabRecordDetails;

import java.util.List;
import java.util.Map;

/**
 * Field rows of a details page: "title", "caption" and "more" as text. Only an attachment field
 * (field_type 13) shows its image view, and a tap on it opens the attachment through the details
 * screen's openAttachment: the tablet fragment when one is given, else the phone RecordDetails.
 */
public class DetailViewAdapter extends SimpleAdapter {
	private Context context;
	/**
	 * Null on the phone; then the context must be a RecordDetails for a tap to do anything.
	 */
	private TabRecordDetails fragment;

	public DetailViewAdapter(Context context, TabRecordDetails fragment, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.fragment = fragment;
	}

	/** "image" holds the raw field value, so it is shown in getView and not loaded here. */
	@Override
	public void setViewImage(ImageView v, String value) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView image = (ImageView) view.findViewById(R.id.list_details_image);
		// Layouts without the image view skip all image handling.
		if (image != null) {
			Map<String, ?> row = (Map<String, ?>) getItem(position);
			// Visibility is set in both branches because a recycled view may have shown an image
			// for an earlier attachment row.
			if ("13".equals(row.get("field_type"))) {
				// Attachment rows must carry an "image" string; the click listener keeps this
				// value for openAttachment.
				final String value = (String) row.get("image");
				// A value longer than 100 characters is Base64 image data, as openAttachment reads it.
				if (value.length() > 100) {
					byte[] bytes = Base64.decode(value, Base64.DEFAULT);
					image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				} else {
					// Values of 100 characters or fewer get the generic view icon, e.g. a
					// 40-character value shows ic_menu_view.
					image.setImageResource(android.R.drawable.ic_menu_view);
				}
				image.setVisibility(View.VISIBLE);
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (fragment != null) {
							fragment.openAttachment(value);
						} else if (context instanceof RecordDetails) {
							((RecordDetails) context).openAttachment(value);
						}
					}
				});
			} else {
				image.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
