/*
 * Supplies sync status lines: last synced at a time, or updating.
 */
package com.cyrarex.Buildium.utils;

public interface SyncStatusTextProvider {
    String lastSyncedText(long epochMillis);

    String updatingText();
}
