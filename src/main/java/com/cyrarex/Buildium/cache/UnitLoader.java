/*
 * Loads one unit summary by id with its property attached and, when a lease is given, the
 * residents stored for that lease. The two-argument constructor passes a null lease, which skips
 * the resident lookup.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.UnitStorage;

public class UnitLoader extends CachedLoader<UnitInfo> {
    private final long unitId;
    private final Lease lease;

    public UnitLoader(Context context, long unitId, Lease lease) {
        super(context);
        this.unitId = unitId;
        this.lease = lease;
    }

    public UnitLoader(Context context, long unitId) {
        this(context, unitId, null);
    }

    public UnitInfo loadUnit() {

        UnitSummary unitSummary = new UnitStorage(getContext()).getById(unitId);

        // An unknown unitId returns null with no further lookups; cachedResult is never set, so
        // CachedLoader reloads on every start.
        if (unitSummary != null) {
            unitSummary.setProperty(new PropertyStorage(getContext()).getById(unitSummary.getPropertyId()));
            if (lease != null) {
                unitSummary.setResidents(new PersonStorage(getContext()).getByLease(lease));
            }
        }

        return unitSummary;
    }

    @Override
    public UnitInfo loadInBackground() {
        return loadUnit();
    }
}
