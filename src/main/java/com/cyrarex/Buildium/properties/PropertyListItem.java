/*
 * Wraps one PropertySummary as a row in a sectioned list. The name, icon resource and section
 * letter are computed once in the constructor, getView binds them into a recycled or newly
 * inflated row, and a click opens the property's detail screen by its id.
 */
package com.cyrarex.Buildium.properties;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.views.DetailAdapter;
import com.cyrarex.Buildium.views.SectionedArrayAdapter;

public class PropertyListItem extends SectionedArrayAdapter.ListItem implements
        AdapterView.OnItemClickListener, DetailAdapter.ListItem {

    private final PropertySummary summary;
    private final String title;
    private final int iconResId;
    private final char sectionLetter;

    public PropertyListItem(PropertySummary summary) {
        super();
        this.summary = summary;
        this.title = summary.getName();
        // The icon is chosen from the property type id and captured at construction, not looked up
        // again when the row is drawn.
        this.iconResId = Property.iconForType(summary.getPropertyType().getId());
        // The section letter is the upper-cased first character when that character is a letter.
        // An empty name, or one starting with a digit or symbol, goes under '#': "oak st" gives
        // 'O' and "12 Main" gives '#'.
        this.sectionLetter = ((title.length() > 0) && Character.isLetter(Character.toUpperCase(title.charAt(0))))
                ? Character.toUpperCase(title.charAt(0))
                : '#';
    }

    public String toString() {
        return this.title;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        PropertyActivity.start(listView.getContext(), summary.getId());
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public View getView(LayoutInflater inflater, View view) {
        // A passed-in view is reused as is, so it must be a row inflated earlier from
        // item_main_lists with text1 and icon children.
        if (view == null) {
            view = inflater.inflate(R.layout.item_main_lists, null);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(toString());
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(iconResId);
        return view;
    }

}
