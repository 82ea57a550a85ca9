/*
 * Loads the units of one property, sorted with AlphanumericComparator, and hides resident names
 * from users who lack the needed view level. The property's type decides which permission code is
 * checked. When that check fails, each unit with residents shows "Occupied" instead of their
 * names. The result is kept in cachedResult, so a restarted loader delivers it at once.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.utils.AlphanumericComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnitsOfPropertyLoader extends CachedLoader<List<UnitSummary>> {
    private final long propertyId;
    private final PermissionLevels permissions;

    public UnitsOfPropertyLoader(Context context, long propertyId) {
        super(context);
        this.propertyId = propertyId;
        permissions = SignInPrefs.getPermissionMap();
        // Permissions are required at construction because the resident check in
        // loadUnitsOfProperty calls hasAnyViewLevel on them.
        if (permissions == null)
            throw new RuntimeException("Could not fetch permissions from LocalStorage");
    }

    public List<UnitSummary> loadUnitsOfProperty() {

        List<UnitSummary> units = new UnitStorage(getContext()).getByProperty(propertyId);

        PropertySummary property = new PropertyStorage(getContext()).getById(propertyId);

        if (property != null) {

            // check if we can show the residents
            boolean canShowResidents;
            if (property.getPropertyType().isIdZero()) {
                canShowResidents = permissions.hasAnyViewLevel(new int[]{4010});
            } else {
                canShowResidents = permissions.hasAnyViewLevel(new int[]{3010});
            }

            if (units != null) {
                // sort units
                Collections.sort(units, new AlphanumericComparator());

                // create new list and modify the SummaryObjects
                List<UnitSummary> modifiedSummaries = new ArrayList<>();

                for (UnitSummary unit : units) {
                    // A unit with an empty resident string keeps it. The units are changed in
                    // place, so the objects returned by UnitStorage carry the "Occupied" text
                    // themselves.
                    if (!canShowResidents && !unit.getCurrentResidents().isEmpty())
                        unit.setCurrentResidents("Occupied");
                    modifiedSummaries.add(unit);
                }

                cachedResult = modifiedSummaries;
            }
        }

        // When the property or the unit list is missing, cachedResult is not replaced, and the
        // previous result is returned, or null on the first load.
        return cachedResult;
    }

    @Override
    public List<UnitSummary> loadInBackground() {
        return loadUnitsOfProperty();
    }
}
