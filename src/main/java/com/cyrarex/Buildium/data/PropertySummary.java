/*
 * Holds a property's id, name and type, read from JSON by parse or rebuilt from a Parcel.
 * Instances sort by name ignoring case, report a type code chosen from the property type's id, and
 * never carry details.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PropertySummary implements Parcelable, PropertyInfo, Comparable {
	private long id;
	private String name;
	private TypeIdText propertyType;


	@Override
	public int compareTo(@NonNull Object o)
	{
		// The argument is cast to PropertyInfo, so comparing with any other type throws
		// ClassCastException.
		return compareByName((PropertyInfo)o);
	}

	public PropertySummary()
	{
		id = -1;
		name = "";
		propertyType = new TypeIdText();
	}

	/**
	 * Reads fields in the same order writeToParcel writes them.
	 */
	protected PropertySummary(Parcel in) {
		id = in.readLong();
		name = in.readString();
		propertyType = in.readParcelable(TypeIdText.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeParcelable(propertyType, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PropertySummary> CREATOR = new Creator<PropertySummary>() {
		@Override
		public PropertySummary createFromParcel(Parcel in) {
			return new PropertySummary(in);
		}

		@Override
		public PropertySummary[] newArray(int size) {
			return new PropertySummary[size];
		}
	};

	@Override
	public long getId() {
		return id;
	}

	@Override
	public long getTypeCode() {
		// A type id of exactly 0 gives 16; any other id, including the default -1 from an absent
		// PropertyType, gives 2.
		return (getPropertyType().isIdZero() ? 16L : 2L);
	}

	public void setId(final long id) {
		this.id = id;
	}

	@Override
	public String getDisplayName(final boolean lastFirst)
	{ return getName(); }

	/**
	 * String.valueOf turns a null name into the text "null" instead of returning null.
	 */
	@NonNull
	@Override
	public String getName()
	{ return String.valueOf(name); }

	@NonNull
	@Override
	public String toString() {
		return getName();
	}

	public void setName(final String name) {
		this.name = name;
	}

	@NonNull
	@Override
	public TypeIdText getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(@NonNull TypeIdText propertyType) {
		this.propertyType = propertyType;
	}
	
	/**
	 * Compare properties using the names.
	 */
	public int compareByName(@NonNull final PropertyInfo another)
	{
		// Case-insensitive comparison of the names, so "apple" and "Apple" compare equal and sort
		// together.
		return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(another.getName()));
	}
	
	@Nullable
	public static PropertySummary parse(@Nullable final JSONObject json)
	{
		// A null object yields null rather than an empty summary, unlike TypeIdText.parse.
		if (json == null)
			return null;
		final PropertySummary p = new PropertySummary();
		p.setId(json.optLong("Id"));
		p.setName(json.optString("Name"));
		p.setPropertyType(TypeIdText.parse(json.optJSONObject("PropertyType")));
		return p;
	}
	
	@Override
	public JSONObject toJson()
	{
		final Map<String, Object> map = new HashMap<>();
		map.put("Id", getId());
		map.put("Name", getName());
		// The property type is nested as its own JSON object.
		map.put("PropertyType", getPropertyType().toJson());
		return new JSONObject(map);
	}
	
	@Nullable
	@Override
	public PropertyDetails getDetails()
	{ return null; }
	
}
