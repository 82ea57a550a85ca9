/*
 * Fetches the units rollup, whose entries pair a tenant with a lease and a unit. Each pair becomes
 * a SortableEntry carrying the tenant's full name and a unit label for the selection list. The
 * request is enqueued in the constructor, and loadTenants blocks on its future.
 */
package com.cyrarex.Buildium.payments;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.api.UnitApi;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.payments.dtos.Lease;
import com.cyrarex.Buildium.payments.dtos.ResidentProfile;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.payments.dtos.Unit;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TenantForPaymentLoader extends CachedLoader {
    public TenantForPaymentLoader(Context context) {
        super(context);

        UnitApi.create(new DefaultRequestFactory())
                .getUnitsRollup(result, result)
                .enqueue();
    }

    @Override
    public Object loadInBackground() {
        return loadTenants();
    }

    private final RequestFuture<List<TenantForPayment>> result = RequestFuture.newFuture();

    public ListResult<List<SortableEntry<TenantForPayment>>> loadTenants() {
        // Cleared first, so an interrupted wait returns null instead of an earlier result.
        cachedResult = null;

        List<SortableEntry<TenantForPayment>> list = new ArrayList<>();

        try {
            // Blocks until the request finishes; an error surfaces as an ExecutionException and
            // skips building the whole list.
            List<TenantForPayment> tenants = result.get();

            for (TenantForPayment pair : tenants) {
                ResidentProfile tenant = pair.getTenant();
                Lease lease = pair.getLease();
                Unit unit = pair.getUnit();

                String unitText = unit.getBuildingName() + " " + unit.getUnitNumber();
                String tenantName = tenant.getFirstName() + " " + tenant.getLastName();

                // Example: a pending-eviction lease in building Tower, unit 5, gives the label
                // "Eviction Pending | Tower 5" and the third text "Tower - 5". Without the
                // eviction the label is just "Tower 5".
                String evictionText = lease.isEvictionPending() ? "Eviction Pending | " : "";
                String label = evictionText + unitText;

                list.add(SortableEntry.create(pair, tenantName, label, unit.getBuildingName() + " - " + unit.getUnitNumber(), 0));
            }

            cachedResult = new ListResult<>(list);
        } catch (InterruptedException e) {
            // Interruption is reported to the crash logger and leaves cachedResult null.
            BuildiumApplication.getCrashlyticsLogger().logException(e);
        } catch (ExecutionException e) {
            cachedResult = new ListResult<>(ApiError.fromThrowable(e.getCause()));
        }

        return (ListResult<List<SortableEntry<TenantForPayment>>>) cachedResult;
    }
}
