package com.cyrarex.Buildium;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cyrarex.Buildium.data.Labeled;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over Labeled items: each row shows the item's text, the row id is the item's
 * id (so getSelectedItemId gives the selected item's id), and getPositionForId finds an item's
 * position from its id. The given list is copied, so it need not be modifiable.
 */
public class IdSpinnerAdapter<T extends Labeled> extends ArrayAdapter<T> {

    public IdSpinnerAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public IdSpinnerAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, new ArrayList<T>(items));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Position of the first item with the given id, or 0 (the first item, usually a prompt) when
     * no item has it.
     */
    public int getPositionForId(long id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }
}
