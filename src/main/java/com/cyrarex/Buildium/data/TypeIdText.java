/*
 * Pairs a numeric id with a text label and moves it through JSON, Parcels and Java serialization.
 * In this code it serves for roles, vendor categories and property, bed and bath types.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TypeIdText implements Parcelable, Labeled, JsonConvertible, Serializable {
	private long id;
	private String text;


	public TypeIdText() {
		// Default id is -1, so an instance from parse(null) differs from one parsed from an empty
		// object, whose optLong gives 0: only the latter makes isIdZero true.
		id = -1;
		text = "";
	}

	public TypeIdText(long id, @NonNull String text)
	{
		this.id = id;
		this.text = text;
	}

	protected TypeIdText(Parcel in) {
		id = in.readLong();
		text = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(text);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TypeIdText> CREATOR = new Creator<TypeIdText>() {
		@Override
		public TypeIdText createFromParcel(Parcel in) {
			return new TypeIdText(in);
		}

		@Override
		public TypeIdText[] newArray(int size) {
			return new TypeIdText[size];
		}
	};

	@Override
	public long getId() {
		return id;
	}

	@NonNull
	@Override
	public String getDisplayName(boolean lastFirst) {
		return getName();
	}

	@NonNull
	@Override
	public String getName() {
		return String.valueOf(text);
	}

	@NonNull
	@Override
	public String toString() {
		return getName();
	}

	public void setId(final long id) {
		this.id = id;
	}

	@NonNull
	public String getTextValue()
	{ return String.valueOf(text); }

	public void setText(final String text) {
		// String.valueOf stores null as the text "null", so text is never null after this setter.
		this.text = String.valueOf(text);
	}

	public boolean isIdZero() { return (getId() == 0); }

	/**
	 * True for ids of 10 and above; the default -1 is not high.
	 */
	public boolean isHighId() { return (getId() >= 10); }

	@Override
	public JSONObject toJson()
	{
		final Map<String, Object> map = new HashMap<>(4);
		map.put("Id", id);
		map.put("Text", text);
		return new JSONObject(map);
	}
	
	@NonNull
	public static TypeIdText parse(@Nullable final JSONObject json)
	{
		final TypeIdText p = new TypeIdText();
		if (json != null) {
			p.setId(json.optLong("Id"));
			p.setText(json.optString("Text"));
		}
		return p;
	}


}
