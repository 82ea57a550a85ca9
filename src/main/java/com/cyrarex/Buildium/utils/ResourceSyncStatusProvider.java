/*
 * Supplies sync status text: a fixed "Updating..." while syncing, and a localized last-synced line
 * otherwise.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;

import java.util.Date;

public class ResourceSyncStatusProvider implements SyncStatusTextProvider {

    private final Context context;

    public ResourceSyncStatusProvider(Context context) {
        this.context = context;
    }

    @Override
    public String updatingText() {
        // Fixed English text, not read from resources as lastSyncedText is.
        return "Updating...";
    }

    @Override
    public String lastSyncedText(long time) {
        return context.getString(R.string.text_last_synced_format, formatSyncTime(time));
    }

    private String formatSyncTime(long time) {
        // time is in milliseconds since the epoch. 0 means no sync ever happened and shows "Never"
        // instead of the start of 1970.
        return (time == 0 ? "Never" : BuildiumApplication.getDefaultDateFormat().format(new Date(time)));
    }

}
