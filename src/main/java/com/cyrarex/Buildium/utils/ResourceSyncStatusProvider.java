package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;

import java.util.Date;

public class ResourceSyncStatusProvider implements TimeFormatter {

    private final Context context;

    public ResourceSyncStatusProvider(Context context) {
        this.context = context;
    }

    @Override
    public String now() {
        return "Updating...";
    }

    @Override
    public String format2(long time) {
        return context.getString(R.string.text_last_synced_format, formatSyncTime(time));
    }

    private String formatSyncTime(long time) {
        return (time == 0 ? "Never" : BuildiumApplication.getDefaultDateFormat().format(new Date(time)));
    }

}
