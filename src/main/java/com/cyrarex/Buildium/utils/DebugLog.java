package com.cyrarex.Buildium.utils;

/**
 * Logging helpers that take a tag, a message and an optional throwable; every body is empty, so
 * each call returns without producing output.
 */
public final class DebugLog
{
	public static void debug(String TAG, String msg)
	{
	}
	
	public static void info(String TAG, String msg)
	{
	}
	
	public static void debug(String TAG, String msg, Throwable ex)
	{
	}
	
	public static void info(String TAG, String msg, Throwable ex)
	{
	}

	public static void warn(String TAG, String msg)
	{
	}

	public static void warn(String TAG, String msg, Throwable ex)
	{
	}

    /**
     * Accepts a response object and, like the other methods, does nothing with it.
     */
    public static void debugResponse(String TAG, com.android.volley.VolleyError response)
    {
    }
}
