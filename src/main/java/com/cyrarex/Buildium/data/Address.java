/*
 * Holds a postal address that moves through JSON and Java serialization and renders as display
 * text and a map query. getMapUri reuses toString, so changing that text layout also changes the
 * map search string.
 */
package com.cyrarex.Buildium.data;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Representation of a postal address.
 */
public class Address implements JsonConvertible, Serializable
{

	private long id;
	private String line1;
	private String line2;
	private String line3;
	private String city;
	private String postalCode;
	private String state;
	private long countryId;


	{
		id = -1;
		line1 = "";
		line2 = "";
		line3 = "";
		city = "";
		postalCode = "";
		state = "";
		// countryId starts non-negative so a new address can pass the countryId test in isValid;
		// parse replaces it with 0 when the CountryId key is absent, because optLong defaults to
		// 0.
		countryId = 244;
	}

	public long getId()
	{
		return id;
	}
	
	public Uri getMapUri()
	{
		// Newlines and spaces become '+' before encoding, and '+' and ',' are passed as allowed
		// characters so they stay unescaped; for example "1 Main St\nSpringfield, IL 62701"
		// becomes "1+Main+St+Springfield,+IL+62701".
		final String addr = Uri.encode(this.toString().replace('\n', '+').replace(' ', '+'), "+,");
		return Uri.parse(String.format(Locale.US, "geo:0,0?q=%s", addr));
	}
	
	@Override
	public String toString()
	{
		// Blank or null address lines are skipped, but city, state and postal code are always
		// joined, so an all-empty address still yields a comma and two spaces.
		final StringBuilder sb = new StringBuilder();
		if (line1 != null && !line1.isEmpty())
			sb.append(line1).append('\n');
		if (line2 != null && !line2.isEmpty())
			sb.append(line2).append('\n');
		if (line3 != null && !line3.isEmpty())
			sb.append(line3).append('\n');
		sb.append(city).append(", ").append(state).append(" ").append(postalCode);
		
		return sb.toString();
	}

	public boolean isValid()
	{
		// Only countryId, line1, city and postal code are checked; line2, line3 and state may stay
		// empty.
		return (countryId >= 0 && !line1.isEmpty() && !city.isEmpty() && !postalCode.isEmpty());
	}

	public String getLine1()
	{
		return line1;
	}

	public String getLine2()
	{
		return line2;
	}

	public String getLine3()
	{
		return line3;
	}

	public String getCity()
	{
		return city;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public String getState()
	{
		return state;
	}

	public long getCountryId()
	{
		return countryId;
	}

	public void setId(final long id)
	{
		this.id = id;
	}

	public void setLine1(final String line1)
	{
		this.line1 = line1;
	}

	public void setLine2(final String line2)
	{
		this.line2 = line2;
	}

	public void setLine3(final String line3)
	{
		this.line3 = line3;
	}

	public void setCity(final String city)
	{
		this.city = city;
	}

	public void setPostalCode(final String postalCode)
	{
		this.postalCode = postalCode;
	}

	public void setState(final String state)
	{
		this.state = state;
	}

	public void setCountryId(final long countryId)
	{
		this.countryId = countryId;
	}

	@Override
	public JSONObject toJson()
	{
		final Map<String, Object> map = new HashMap<>(4);
		map.put("Id", id);
		map.put("Line1", line1);
		map.put("Line2", line2);
		map.put("Line3", line3);
		map.put("City", city);
		map.put("State", state);
		map.put("PostalCode", postalCode);
		map.put("CountryId", countryId);
		return new JSONObject(map);
	}
	
	@NonNull
	public static Address parse(@Nullable final JSONObject json)
	{
		// A null object yields the default instance rather than null; missing keys read as empty
		// strings or 0 through the opt getters.
		final Address addr = new Address();
		if (json != null) {
			addr.setId(json.optLong("Id"));
			addr.setLine1(json.optString("Line1"));
			addr.setLine2(json.optString("Line2"));
			addr.setLine3(json.optString("Line3"));
			addr.setCity(json.optString("City"));
			addr.setState(json.optString("State"));
			addr.setPostalCode(json.optString("PostalCode"));
			addr.setCountryId(json.optLong("CountryId"));
		}
		return addr;
	}

	
}
