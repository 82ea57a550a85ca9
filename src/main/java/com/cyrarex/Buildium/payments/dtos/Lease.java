/*
 * Represents a lease with its id, eviction-pending flag and current tenants, built from JSON or
 * rebuilt from a parcel. Unit reads its optional CurrentLease through fromNullableJson, and
 * TenantForPayment pairs each tenant in this list with the lease.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Lease implements Parcelable {
    private final long id;
    private final boolean isEvictionPending;
    private final List<ResidentProfile> currentTenants;

    /**
     * Returns null for a null object instead of throwing, so callers can pass an optJSONObject
     * result straight in.
     */
    public static Lease fromNullableJson(JSONObject jsonObject) throws JSONException {
        return jsonObject != null ? fromJson(jsonObject) : null;
    }

    public static Lease fromJson(JSONObject jsonObject) throws JSONException {
        return new Lease(
                jsonObject.getLong("Id"),
                jsonObject.getBoolean("IsEvictionPending"),
                ResidentProfile.listFromJson(jsonObject.getJSONArray("CurrentTenants")));
    }

    public Lease(long id, boolean isEvictionPending, List<ResidentProfile> currentTenants) {
        this.id = id;
        this.isEvictionPending = isEvictionPending;
        this.currentTenants = currentTenants;
    }

    protected Lease(Parcel in) {
        id = in.readLong();
        // The flag travels as a single byte, 1 for true and 0 for false, matching writeToParcel;
        // any nonzero byte reads as true.
        isEvictionPending = in.readByte() != 0;
        // The tenant list is rebuilt as a new ArrayList through ResidentProfile.CREATOR; a list
        // written as null reads back as null.
        currentTenants = in.createTypedArrayList(ResidentProfile.CREATOR);
    }

    public static final Creator<Lease> CREATOR = new Creator<Lease>() {
        @Override
        public Lease createFromParcel(Parcel in) {
            return new Lease(in);
        }

        @Override
        public Lease[] newArray(int size) {
            return new Lease[size];
        }
    };

    public long getId() {
        return id;
    }

    public boolean isEvictionPending() {
        return isEvictionPending;
    }

    public List<ResidentProfile> getCurrentTenants() {
        return currentTenants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeByte((byte) (isEvictionPending ? 1 : 0));
        dest.writeTypedList(currentTenants);
    }
}
