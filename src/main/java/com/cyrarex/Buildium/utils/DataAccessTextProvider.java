/*
 * Supplies the label a screen shows when the user lacks access to a LoadType's data.
 */
package com.cyrarex.Buildium.utils;

import com.cyrarex.Buildium.events.LoadType;

public interface DataAccessTextProvider {
    String getLabel(LoadType type);
}
