/*
 * Turns a Note into a list row. The constructor computes the header, entity label and description
 * once, and getView only copies those strings into the row's three text views, inflating a row
 * only when no recycled one is passed in.
 */
package com.cyrarex.Buildium.notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.views.DetailAdapter;

public class NoteItem implements DetailAdapter.ListItem {

	private final String updatedText;
	private final String entityLabel;
	private final String noteText;
	private final Note note;

	/**
	 * Storage lookups for the label happen here, once per item, not on every bind. Formatting the
	 * header may also stamp the note with the current time.
	 */
	public NoteItem(Context context, Note note) {
		this.note = note;
		updatedText = EntityTypeResolver.formatUpdatedHeader(note);
		entityLabel = EntityTypeResolver.resolveEntityLabel(context, note);
		noteText = note.getDescription();
	}

	public Note getNote() {
		return note;
	}

	@Override
	public int getViewType() {
		return 1;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_note, null);
		}
		((TextView) convertView.findViewById(R.id.text_updated)).setText(updatedText);
		((TextView) convertView.findViewById(R.id.text_entity)).setText(entityLabel);
		((TextView) convertView.findViewById(R.id.text_note)).setText(noteText);
		return convertView;
	}
}
