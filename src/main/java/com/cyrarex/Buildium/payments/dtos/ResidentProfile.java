/*
 * Holds a resident's id, first name and last name. It is built from JSON objects with the keys Id,
 * FirstName and LastName, and passed between Android components as a Parcelable. The parcel
 * constructor reads the fields in the same order that writeToParcel writes them.
 */
package com.cyrarex.Buildium.payments.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentProfile implements Parcelable {
    private final long id;
    private final String firstName;
    private final String lastName;

    /**
     * The org.json getters throw JSONException when a key is missing or the value can't be
     * converted, so a malformed object never yields a partly filled profile.
     */
    public static ResidentProfile fromJson(JSONObject jsonObject) throws JSONException {
        return new ResidentProfile(
                jsonObject.getLong("Id"),
                jsonObject.getString("FirstName"),
                jsonObject.getString("LastName"));
    }

    /**
     * An empty array gives an empty list. A single bad element throws, so the caller gets no
     * partial list.
     */
    public static List<ResidentProfile> listFromJson(JSONArray jsonArray) throws JSONException {
        List<ResidentProfile> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public ResidentProfile(long id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * The reads must mirror writeToParcel exactly (long, string, string); reordering either side
     * would swap the names or misread the id.
     */
    protected ResidentProfile(Parcel in) {
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
    }

    public static final Creator<ResidentProfile> CREATOR = new Creator<ResidentProfile>() {
        @Override
        public ResidentProfile createFromParcel(Parcel in) {
            return new ResidentProfile(in);
        }

        @Override
        public ResidentProfile[] newArray(int size) {
            return new ResidentProfile[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }
}
