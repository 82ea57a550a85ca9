/*
 * Joins a key and a value into a localized range error text taken from a string resource.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.R;

public class ResourceRangeErrorProvider implements KeyValueJoiner {

    private final Context context;

    public ResourceRangeErrorProvider(Context context) {
        this.context = context;
    }

    @Override
    public String join(String key, String value) {
        // key and value fill the format arguments of range_error_between, in that order.
        return context.getString(R.string.range_error_between, key, value);
    }
}
