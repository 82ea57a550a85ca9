/*
 * Holds a unit's id, building id and name, unit number and optional current lease. It is read from
 * JSON by fromJson and passed between Android components as a Parcelable. TenantForPayment builds
 * one Unit per JSON object and hands the unit's lease and tenants out to each tenant entry.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Unit implements Parcelable {
    private final long id;
    private final long buildingId;
    private final String buildingName;
    private final String unitNumber;
    private final Lease lease;

    /**
     * CurrentLease is read with optJSONObject, so a missing lease gives a null lease field instead
     * of an exception; the other four keys are required and throw JSONException when absent.
     */
    public static Unit fromJson(JSONObject jsonObject) throws JSONException {
        return new Unit(
                jsonObject.getLong("Id"),
                jsonObject.getLong("BuildingId"),
                jsonObject.getString("BuildingName"),
                jsonObject.getString("UnitNumber"),
                Lease.fromNullableJson(jsonObject.optJSONObject("CurrentLease")));
    }

    public Unit(long id, long buildingId, String buildingName, String unitNumber, Lease lease) {
        this.id = id;
        this.buildingId = buildingId;
        this.buildingName = buildingName;
        this.unitNumber = unitNumber;
        this.lease = lease;
    }

    protected Unit(Parcel in) {
        id = in.readLong();
        buildingId = in.readLong();
        buildingName = in.readString();
        unitNumber = in.readString();
        // writeParcelable accepts a null lease and readParcelable returns null for it, so a unit
        // without a lease survives the round trip.
        lease = in.readParcelable(Lease.class.getClassLoader());
    }

    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    public long getBuildingId() {
        return buildingId;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public Lease getLease() {
        return lease;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(buildingId);
        dest.writeString(buildingName);
        dest.writeString(unitNumber);
        dest.writeParcelable(lease, flags);
    }
}
