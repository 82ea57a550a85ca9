/*
 * Maps a LoadType to a string resource that names the data the user cannot access; only
 * PEOPLE_SUMMARIES has its own text, and every other type gets the generic unknown label.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.events.LoadType;

public class DataAccessLabelProvider implements DataAccessTextProvider {
    private final Context context;

    public DataAccessLabelProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getLabel(LoadType type) {
        // A null type throws a NullPointerException at the switch instead of reaching the default.
        switch (type) {
            case PEOPLE_SUMMARIES:
                return context.getString(R.string.data_access_people);
            default:
                return context.getString(R.string.data_access_unknown);
        }
    }

}
