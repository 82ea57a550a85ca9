/*
 * Supplies the messages a list screen shows when loading a LoadType fails or returns no items.
 */
package com.cyrarex.Buildium.utils;

import com.cyrarex.Buildium.events.LoadType;

public interface LoadingTextProvider {
    String getLoadFailedMessage(LoadType type);

    String getEmptyMessage(LoadType type);
}
