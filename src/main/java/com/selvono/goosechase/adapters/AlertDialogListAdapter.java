/*
 * Shows each AlertItem as a row of the media-selection layout, with its text and its icon set as
 * the image background. The activity supplies the inflater, and the array given to the superclass
 * is kept and indexed by position.
 */
package com.selvono.goosechase.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.AlertItem;

public class AlertDialogListAdapter extends ArrayAdapter<AlertItem> {

    private Activity context;
    private AlertItem[] alertItems;
	
	public AlertDialogListAdapter(Activity context, AlertItem[] alertItems) {
		super(context, R.layout.dialog_media_selection, alertItems);
		this.context = context;
		this.alertItems = alertItems;
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Passing false leaves attaching the row to the list, not to the inflater.
		View rowView = inflater.inflate(R.layout.dialog_media_selection, parent, false);
		// Position must lie within the array's bounds.
		AlertItem item = alertItems[position];
		
		TextView mediaText = rowView.findViewById(R.id.mediaType);
		ImageView mediaImage = rowView.findViewById(R.id.mediaDialogImage);

		mediaText.setText(item.getText());
		mediaImage.setBackgroundResource(item.getIcon());

		return rowView;
	}

}
