/*
 * Represents one person as a row in sectioned lists. The constructor fixes the display name,
 * following the saved name-order preference, along with the icon and an uppercase section letter.
 * getView binds these and the subtitle into a new or reused row view. A click opens the person's
 * screen with the person id and lease id.
 */
package com.cyrarex.Buildium.people;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.views.DetailAdapter;
import com.cyrarex.Buildium.views.SectionedArrayAdapter;

public class PersonListItem extends SectionedArrayAdapter.ListItem implements AdapterView.OnItemClickListener, DetailAdapter.ListItem {

    private final PersonSummary summary;
    private final String displayName;
    private final int iconResId;
    private final char sectionLetter;
    private volatile String subtitle = null;

    public PersonListItem(PersonSummary summary, String subtitle) {
        this.summary = summary;
        SignInPrefs.NameOrder personNameOrder = SignInPrefs.getPersonNameOrder();
        // The name-order preference is read once here, so an existing item keeps its name if the
        // preference changes later.
        this.displayName = summary.getDisplayName(personNameOrder == SignInPrefs.NameOrder.FIRST_NAME_FIRST);
        this.iconResId = summary.getIconResId();
        this.subtitle = subtitle;
        // Names that don't start with a letter are grouped under '#'
        char letter;
        // For example, "anna" gives 'A', "3rd Ave" gives '#', and an empty name gives '#'.
        if (displayName.length() > 0) {
            letter = Character.toUpperCase(displayName.charAt(0));
            if (!Character.isLetter(letter)) {
                letter = '#';
            }
        } else {
            letter = '#';
        }
        sectionLetter = letter;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public String toString() {
        return String.valueOf(displayName);
    }

    public PersonSummary getSummary() {
        return summary;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PersonActivity.open(parent.getContext(), summary.getId(), summary.getLeaseId());
    }

    @Override
    public View getView(LayoutInflater inflater, View v) {
        // A passed-in view is reused; a new row is inflated only when none is given.
        if (v == null) {
            v = inflater.inflate(R.layout.item_main_lists, null);
        }

        // The tag links the row view back to this item.
        v.setTag(this);


        ((TextView) v.findViewById(android.R.id.text1)).setText(displayName);

        TextView t2 = (TextView) v.findViewById(android.R.id.text2);
        // Visibility is set on every bind, since a reused view keeps whatever visibility it last
        // had.
        t2.setVisibility(View.VISIBLE);
        t2.setText(subtitle);

        ((ImageView) v.findViewById(android.R.id.icon)).setImageResource(iconResId);

        return v;
    }
}
