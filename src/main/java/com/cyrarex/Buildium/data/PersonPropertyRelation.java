/*
 * Links one person id to one property id and carries that pair through Parcels, JSON and Java
 * serialization. parseList reads a paged JSON result into relations, and toPropertyIds reduces
 * relations to their property ids alone.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonPropertyRelation implements Parcelable, JsonConvertible, Serializable
{
	private long personId;
	private long propertyId;

	public PersonPropertyRelation() { }

	/**
	 * Reads the two longs in the same order writeToParcel writes them; swapping either side would
	 * exchange the ids.
	 */
	protected PersonPropertyRelation(Parcel in) {
		personId = in.readLong();
		propertyId = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(personId);
		dest.writeLong(propertyId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PersonPropertyRelation> CREATOR = new Creator<PersonPropertyRelation>() {
		@Override
		public PersonPropertyRelation createFromParcel(Parcel in) {
			return new PersonPropertyRelation(in);
		}

		@Override
		public PersonPropertyRelation[] newArray(int size) {
			return new PersonPropertyRelation[size];
		}
	};

	public long getPersonId() { return personId; }
	public long getPropertyId() { return propertyId; }

	@Override
	public JSONObject toJson() {
		Map<String, Object> map = new HashMap<>();
		map.put("PersonId", personId);
		map.put("PropertyId", propertyId);
		return new JSONObject(map);
	}

	@NonNull
	public static ResultList<PersonPropertyRelation> parseList(@Nullable JSONObject json) {
		ResultList<PersonPropertyRelation> list = new ResultList<>();
		if (json != null) {
			JSONArray array = json.optJSONArray("results");
			if (array != null) {
				for (int i = 0; i < array.length(); ++i)
					list.getItems().add(parseRelation(array.optJSONObject(i)));
			}
		}
		return list;
	}

	@Nullable
	public static PersonPropertyRelation parseRelation(@Nullable JSONObject json) {
		if (json == null) return null;
		PersonPropertyRelation pr = new PersonPropertyRelation();
		// Absent keys read as 0 through optLong.
		pr.personId = json.optLong("PersonId");
		pr.propertyId = json.optLong("PropertyId");
		return pr;
	}

	@NonNull
	public static List<Long> toPropertyIds(@NonNull List<PersonPropertyRelation> prs) {
		List<Long> ids = new ArrayList<>();
		// Preserves input order, so the n-th id belongs to the n-th relation.
		for (PersonPropertyRelation relation : prs)
			ids.add(relation.getPropertyId());
		return ids;
	}
}
