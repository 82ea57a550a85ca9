package com.cyrarex.Buildium.utils;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unwraps the server's JSON envelopes: a single entity comes as {"d":{...}}, a collection as
 * {"d":{"results":[...]}}, and an expanded collection inside an entity as {"results":[...]}.
 * Each helper returns null when the expected part is missing.
 */
public class JsonUtils {

    @Nullable
    public static JSONObject getDataObject(@Nullable JSONObject response) {
        return response == null ? null : response.optJSONObject("d");
    }

    @Nullable
    public static JSONArray getResultsArray(@Nullable JSONObject collection) {
        return collection == null ? null : collection.optJSONArray("results");
    }

    @Nullable
    public static JSONArray getNestedResultsArray(@Nullable JSONObject response) {
        return getResultsArray(getDataObject(response));
    }

    @Nullable
    public static JSONObject getFirstResult(@Nullable JSONObject response) {
        JSONArray results = getNestedResultsArray(response);
        return results == null ? null : results.optJSONObject(0);
    }
}
