/*
 * Wraps a millisecond timestamp as a date that can be parceled, serialized, compared, formatted,
 * and converted to and from the /Date(n)/ JSON form. formatTime renders in GMT, so a value at UTC
 * midnight shows the same calendar date in any device time zone.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrarex.Buildium.BuildiumApplication;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class BDate implements Parcelable, Serializable, Comparable<Object>
{
	private long timeMillis = 0;

	@Override
	public int compareTo(Object another)
	{
		// Throws ClassCastException for an argument that is not a BDate; a null argument passes
		// the cast, and this date sorts after it.
		return compareDate((BDate) another);
	}

	public BDate(long timeMillis)
	{
		this.timeMillis = timeMillis;
	}

	public BDate() { }

	public void setTimeMillis(long value)
	{
		timeMillis = value;
	}

	public long getTimeMillis()
	{
		return timeMillis;
	}

	@Override
	public String toString()
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(timeMillis);
		DateFormat format = BuildiumApplication.getDefaultDateFormat();

		return format.format(calendar.getTime());
	}

	public String formatDefault()
	{
		return formatTime("MM/dd/yyyy");
	}

	public String formatTime(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(timeMillis);

		return format.format(calendar.getTime());
	}

	public int compareDate(BDate another)
	{
		if (another == null)
			return 1;

		return Long.valueOf(timeMillis).compareTo(another.timeMillis);
	}

	public static boolean isStale(BDate date)
	{
		if (date == null)
			return false;

		// abs treats past and future dates alike. A day is 86,400,000 ms, so a date 5,184,000,000
		// ms away in either direction is exactly 60 days and stale, while 59 days 23 hours
		// truncates to 59 and is not.
		long diff = Math.abs(System.currentTimeMillis() - date.timeMillis); //milliseconds
		long diffDays = diff / (24 * 60 * 60 * 1000);

		return diffDays >= 60;
	}

	public String toJsonDate()
	{
		return String.format(Locale.US,"/Date(%d)/", getTimeMillis());
	}

	public static BDate fromString(String jsonDate)
	{
		return parseDate(jsonDate);
	}

	public static BDate parseDate(String jsonDate)
	{
		try
		{
			// For "/Date(1400000000000)/", index 6 skips "/Date(" and the text up to ')' parses to
			// 1400000000000. Null, short or non-numeric input, such as an offset before ')',
			// throws and gives null.
			Long millis = Long.parseLong(jsonDate.substring(6, jsonDate.indexOf(')')));
			return new BDate(millis);
		}
		catch (Exception e)
		{
		}
		return null;
	}

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.timeMillis);
    }

    protected BDate(Parcel in)
    {
        this.timeMillis = in.readLong();
    }

    public static final Creator<BDate> CREATOR = new Creator<BDate>()
    {
        public BDate createFromParcel(Parcel source)
        {
            return new BDate(source);
        }

        public BDate[] newArray(int size)
        {
            return new BDate[size];
        }
    };
}
