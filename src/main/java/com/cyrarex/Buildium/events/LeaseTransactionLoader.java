/*
 * Loads one unit and adds detail to it for lease screens. The constructor queues UnitApi.getUnit
 * for the unit id. getResult, reached through loadInBackground(), takes the Unit from unitFuture and attaches
 * its property from PropertyStorage; when a lease was given it also attaches the lease's people
 * from PersonStorage. On a failed request it reports a UNIT_DETAILS LoadErrorEvent and returns
 * null.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.UnitApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;

import java.util.concurrent.ExecutionException;

public class LeaseTransactionLoader extends CachedLoader {

    /**
     * Optional; null when built with the two-argument constructor, in which case no tenants are
     * attached.
     */
    private final Lease lease;
    private final com.android.volley.toolbox.RequestFuture<Unit> unitFuture;

    @Override
    public Object loadInBackground() {
        return getResult();
    }

    public LeaseTransactionLoader(Context context, long unitId, Lease lease) {
        super(context);

        this.lease = lease;
        unitFuture = com.android.volley.toolbox.RequestFuture.newFuture();
        com.android.volley.Request unitRequest = UnitApi.getUnit(unitId, unitFuture, unitFuture);
        BuildiumApplication.getRequestQueue().add(unitRequest);
    }

    public LeaseTransactionLoader(Context context, long unitId) {
        this(context, unitId, null);
    }

    public UnitInfo getResult() {
        try {
            Unit unit = unitFuture.get();

            // Attach the stored property of this unit
            PropertyStorage storage = new PropertyStorage(getContext());
            unit.setProperty(storage.getById(unit.getPropertyId()));

            // Attach the people on the lease
            if (lease != null) {
                PersonStorage personStorage = new PersonStorage(getContext());
                unit.setTenants(personStorage.getByLease(lease));
            }

            return unit;

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.UNIT_DETAILS, e.getCause()));
        }

        // Reached only after an exception, so callers get null instead of a unit.
        return null;
    }
}
