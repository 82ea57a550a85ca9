/*
 * Models a lease of a unit with start and end dates, rent text, a lease type and a list of
 * residents, and converts it between three forms. API JSON is read by parse and parseList, a JSON
 * map is built by toJson, and an Android Parcel is written by writeToParcel and read back by the
 * Parcel constructor through CREATOR. Status is worked out on each call by comparing the dates
 * with the current day. The display name is the end date's millisecond value as text.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lease implements Parcelable, Labeled, JsonConvertible, Serializable {
    /**
     * A lease built with the no-argument constructor starts with ids of -1. parse overwrites them
     * with optLong, which gives 0 when the key is missing.
     */
    private long id = -1L;
    private long unitId = -1L;
    private BDate startDate = null;
    private BDate endDate = null;
    private String rent = "";
    private TypeIdText leaseType = new TypeIdText();
    /**
     * Residents travel only through the Parcel: parse never fills this list and toJson leaves it
     * out, so a JSON round trip returns an empty list.
     */
    private List<LeaseResident> residents = new ArrayList<>();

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

    /**
     * Reads fields in the order writeToParcel writes them: two longs, two dates, the rent string,
     * the type, then the typed resident list. Any change to one order must be made in the other
     * too.
     */
    protected Lease(Parcel in) {
        id = in.readLong();
        unitId = in.readLong();
        startDate = in.readParcelable(BDate.class.getClassLoader());
        endDate = in.readParcelable(BDate.class.getClassLoader());
        rent = in.readString();
        leaseType = in.readParcelable(TypeIdText.class.getClassLoader());
        residents = in.createTypedArrayList(LeaseResident.CREATOR);
    }

    public Lease() {  }

    /**
     * Builds the list from the array under "results". A null object or a missing array gives an
     * empty list, and an array entry that is not an object becomes a null item because parse
     * returns null for it.
     */
    public static ResultList<Lease> parseList(JSONObject json) {
        ResultList<Lease> list = new ResultList<>();
        if (json != null) {
            JSONArray jResults = json.optJSONArray("results");
            if (jResults != null) {
                for (int i = 0; i < jResults.length(); i++) {
                    list.getItems().add(parse(jResults.optJSONObject(i)));
                }
            }
        }
        return list;
    }

    /**
     * Missing text fields become empty strings through optString, and each date is whatever
     * BDate.fromString returns for its text.
     */
    public static Lease parse(JSONObject json) {
        if (json == null) return null;
        Lease lease = new Lease();
        lease.setId(json.optLong("Id"));
        lease.setUnitId(json.optLong("UnitId"));
        lease.setStartDate(BDate.fromString(json.optString("StartDate")));
        lease.setEndDate(BDate.fromString(json.optString("EndDate")));
        lease.setLeaseType(TypeIdText.parse(json.optJSONObject("LeaseType")));
        lease.setRent(json.optString("Rent"));
        return lease;
    }

    /**
     * Keys match the ones parse reads; null dates and a null lease type are left out of the map
     * rather than written as null.
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("Id", id);
        map.put("UnitId", unitId);
        if (startDate != null) map.put("StartDate", startDate.toJsonDate());
        if (endDate != null) map.put("EndDate", endDate.toJsonDate());
        if (leaseType != null) map.put("LeaseType", leaseType.toJson());
        map.put("Rent", rent);
        return new JSONObject(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(unitId);
        dest.writeParcelable(startDate, flags);
        dest.writeParcelable(endDate, flags);
        dest.writeString(rent);
        dest.writeParcelable(leaseType, flags);
        dest.writeTypedList(residents);
    }

    public LeaseStatus getStatus() {
        return statusOf(startDate, endDate);
    }

    /**
     * Both dates and the clock are reduced to whole days since the epoch by integer division, so
     * time of day is ignored and a lease that starts or ends today counts as ACTIVE. The future
     * check runs first, so a start after today gives FUTURE even when the end is already past.
     * Example: today is day 100; start day 101 gives FUTURE, end day 99 gives PAST, start and end
     * on day 100 give ACTIVE, and two null dates give ACTIVE.
     */
    public static LeaseStatus statusOf(BDate startDate, BDate endDate) {
        long today = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
        return startDate != null && (startDate.getTimeMillis() / DateUtils.DAY_IN_MILLIS) > today ? LeaseStatus.FUTURE
                : (endDate != null && (endDate.getTimeMillis() / DateUtils.DAY_IN_MILLIS) < today)
                ? LeaseStatus.PAST
                : LeaseStatus.ACTIVE;
    }

    public enum LeaseStatus {
        PAST, ACTIVE, FUTURE
    }

    @Override
    public String getDisplayName(boolean personFirst) {
        return getName();
    }

    /**
     * The name is the end date's millisecond count as decimal text, or "0" with no end date, so it
     * is not human-readable wording. getDisplayName returns this same value whatever flag it gets.
     */
    @Override
    public String getName() {
        return endDate != null ? String.valueOf(endDate.getTimeMillis()) : "0";
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BDate getStartDate() {
        return startDate;
    }

    public void setStartDate(BDate startDate) {
        this.startDate = startDate;
    }

    public BDate getEndDate() {
        return endDate;
    }

    public void setEndDate(BDate endDate) {
        this.endDate = endDate;
    }

    public String getRent() {
        return rent;
    }

    public void setRent(String rent) {
        this.rent = rent;
    }

    public TypeIdText getLeaseType() {
        return leaseType;
    }

    public void setLeaseType(TypeIdText leaseType) {
        this.leaseType = leaseType;
    }

    /**
     * Links a person to a lease with an optional move-out date. It can be written to JSON and to a
     * Parcel but has no parse method.
     */
    public static class LeaseResident implements Parcelable, JsonConvertible, Serializable {
        private long leaseId = -1L;
        private long personId = -1L;
        private BDate moveOutDate = null;

        public static final Creator<LeaseResident> CREATOR = new Creator<LeaseResident>() {
            @Override
            public LeaseResident createFromParcel(Parcel in) {
                return new LeaseResident(in);
            }

            @Override
            public LeaseResident[] newArray(int size) {
                return new LeaseResident[size];
            }
        };

        /**
         * Reads leaseId, personId and moveOutDate in the same order writeToParcel writes them.
         */
        protected LeaseResident(Parcel in) {
            leaseId = in.readLong();
            personId = in.readLong();
            moveOutDate = in.readParcelable(BDate.class.getClassLoader());
        }

        public LeaseResident() {  }

        @Override
        public JSONObject toJson() {
            Map<String, Object> map = new HashMap<>();
            map.put("LeaseId", leaseId);
            map.put("PersonId", personId);
            if (moveOutDate != null) map.put("MoveOutDate", moveOutDate.toJsonDate());
            return new JSONObject(map);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(leaseId);
            dest.writeLong(personId);
            dest.writeParcelable(moveOutDate, flags);
        }
    }
}
