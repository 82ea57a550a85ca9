/*
 * Holds a unit's id, property id, number and a resident text, read from JSON by parse or rebuilt
 * from a Parcel. The linked property and resident list are not in the JSON; they are attached
 * through setters, then travel in the Parcel but are left out of toJson. The display name is the
 * unit number.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UnitSummary implements Parcelable, UnitInfo {
	private long id;
	private long propertyId;
	private String number;
	private String currentResidents;

	/**
	 * Both links start null and stay so until setProperty or setResidents is called.
	 */
	private
	@Nullable
	PropertySummary property = null;
	@Nullable
	private List<PersonSummary> residents = null;


	public UnitSummary() {
		id = -1;
		propertyId = -1;
		number = "";
		currentResidents = "";
	}


	/**
	 * Reads fields in the order writeToParcel writes them; the nullable property and resident list
	 * sit at the end.
	 */
	protected UnitSummary(Parcel in) {
		id = in.readLong();
		propertyId = in.readLong();
		number = in.readString();
		currentResidents = in.readString();
		property = in.readParcelable(PropertySummary.class.getClassLoader());
		residents = in.createTypedArrayList(PersonSummary.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(propertyId);
		dest.writeString(number);
		dest.writeString(currentResidents);
		dest.writeParcelable(property, flags);
		dest.writeTypedList(residents);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<UnitSummary> CREATOR = new Creator<UnitSummary>() {
		@Override
		public UnitSummary createFromParcel(Parcel in) {
			return new UnitSummary(in);
		}

		@Override
		public UnitSummary[] newArray(int size) {
			return new UnitSummary[size];
		}
	};

	@Override
	public long getTypeCode() {
		// Every unit reports the same fixed type code.
		return 3L;
	}

	@Override
	public long getId() {
		return id;
	}

	@NonNull
	@Override
	public String getDisplayName(final boolean lastFirst)
	{ return getName(); }

	/**
	 * String.valueOf yields "null" for a null number, so the name is never null.
	 */
	@Override
	public @NonNull
	String getName()
	{ return String.valueOf(number); }

	public void setId(final long id) {
		this.id = id;
	}

	@Override
	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(final long propertyId) {
		this.propertyId = propertyId;
	}

	@Override
	public String getNumber() {
		return number;
	}

	public void setNumber(final String number) {
		this.number = number;
	}

	public String getCurrentResidents() {
		return currentResidents;
	}

	@Nullable
	@Override
	public UnitDetails getDetails() {
		// A summary never carries details, so this is always null.
		return null;
	}

	@Nullable
	@Override
	public PropertyInfo getProperty() {
		return property;
	}

	public void setProperty(@Nullable PropertySummary property) {
		this.property = property;
	}

	@Nullable
	@Override
	public List<PersonSummary> getResidents() {
		return residents;
	}

	public void setResidents(@Nullable List<PersonSummary> residents) {
		this.residents = residents;
	}

	public void setCurrentResidents(final String currentResidents)
	{ this.currentResidents = currentResidents; }

	@NonNull
	@Override
	public String toString() {
		return String.valueOf(number);
	}


	@Nullable
	public static UnitSummary parse(@Nullable final JSONObject json)
	{
		// A null object gives null, not an empty unit; missing keys read as 0 or empty strings.
		if (json == null)
			return null;
		final UnitSummary u = new UnitSummary();
		u.setId(json.optLong("Id"));
		u.setPropertyId(json.optLong("PropertyId"));
		u.setNumber(json.optString("Number"));
		u.setCurrentResidents(json.optString("CurrentResidents"));
		return u;
	}
	
	@Override
	public JSONObject toJson()
	{
		// Only the four scalar fields are written, so a unit rebuilt by parse from this JSON has
		// no property or residents.
		final Map<String, Object> map = new HashMap<>(4);
		map.put("Id", getId());
		map.put("PropertyId", getPropertyId());
		map.put("Number", getNumber());
		map.put("CurrentResidents", getCurrentResidents());
		return new JSONObject(map);
	}


}
