/*
 * Picks the load-failure and empty-list texts for a LoadType from string resources;
 * PEOPLE_SUMMARIES and TENANTS_FOR_PAYMENT have their own texts, and any other type gets an empty
 * string.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.events.LoadType;

public class LoadingMessages implements LoadingTextProvider {
    private final Context context;

    public LoadingMessages(Context context) {
        this.context = context;
    }

    @Override
    public String getLoadFailedMessage(LoadType type) {
        // A null type throws a NullPointerException at the switch instead of reaching the default.
        switch (type) {
            case PEOPLE_SUMMARIES:
                return context.getString(R.string.failed_loading_people);
            case TENANTS_FOR_PAYMENT:
                return context.getString(R.string.failed_loading_tenants_for_payment);
            default:
                return "";
        }
    }

    @Override
    public String getEmptyMessage(LoadType type) {
        switch (type) {
            case PEOPLE_SUMMARIES:
                return context.getString(R.string.no_people);
            case TENANTS_FOR_PAYMENT:
                return context.getString(R.string.no_tenants_for_payment);
            default:
                return "";
        }
    }
}
