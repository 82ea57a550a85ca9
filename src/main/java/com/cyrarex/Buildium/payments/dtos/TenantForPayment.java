/*
 * Flattens unit JSON into one entry per current tenant, each pairing the tenant with that unit's
 * lease and the unit itself. listFromJson joins the entries from every unit in an array, so a unit
 * with no lease or no tenants adds nothing. Each entry is parceled as tenant, lease, unit, in that
 * order.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantForPayment implements Parcelable {
    private final ResidentProfile tenant;
    private final Lease lease;
    private final Unit unit;

    /**
     * The three guards return an empty list when CurrentLease is absent, when its CurrentTenants
     * is absent, or when that array is empty. Only after them is Unit.fromJson run, so the unit's
     * lease is non-null. Example: a unit with two tenants yields two entries sharing one Lease and
     * one Unit instance.
     */
    public static List<TenantForPayment> fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject.optJSONObject("CurrentLease") == null) {
            return Collections.emptyList();
        }
        if (jsonObject.getJSONObject("CurrentLease").optJSONArray("CurrentTenants") == null) {
            return Collections.emptyList();
        }
        if (jsonObject.getJSONObject("CurrentLease").getJSONArray("CurrentTenants").length() == 0) {
            return Collections.emptyList();
        }

        List<TenantForPayment> list = new ArrayList<TenantForPayment>();
        Unit unit = Unit.fromJson(jsonObject);
        for (ResidentProfile tenant : unit.getLease().getCurrentTenants()) {
            list.add(new TenantForPayment(tenant, unit.getLease(), unit));
        }
        return list;
    }

    public static List<TenantForPayment> listFromJson(JSONArray jsonArray) throws JSONException {
        List<TenantForPayment> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.addAll(fromJson(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public TenantForPayment(ResidentProfile tenant, Lease lease, Unit unit) {
        this.tenant = tenant;
        this.lease = lease;
        this.unit = unit;
    }

    /**
     * Each object is read with its own class's class loader, in the same order writeToParcel
     * writes them.
     */
    protected TenantForPayment(Parcel in) {
        tenant = in.readParcelable(ResidentProfile.class.getClassLoader());
        lease = in.readParcelable(Lease.class.getClassLoader());
        unit = in.readParcelable(Unit.class.getClassLoader());
    }

    public static final Creator<TenantForPayment> CREATOR = new Creator<TenantForPayment>() {
        @Override
        public TenantForPayment createFromParcel(Parcel in) {
            return new TenantForPayment(in);
        }

        @Override
        public TenantForPayment[] newArray(int size) {
            return new TenantForPayment[size];
        }
    };

    public ResidentProfile getTenant() {
        return tenant;
    }

    public Lease getLease() {
        return lease;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lease is written both on its own and again inside the unit, so after reading back
        // the two are separate objects rather than one shared instance.
        dest.writeParcelable(tenant, flags);
        dest.writeParcelable(lease, flags);
        dest.writeParcelable(unit, flags);
    }
}
