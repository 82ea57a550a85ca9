/*
 * Builds HTTP requests for units: the units rollup, unit images, unit summaries, a single unit
 * with its related records, and image deletion. Instance methods go through the injected
 * RequestFactory and return its ApiRequest type. Static methods build Volley requests directly
 * through BuildiumApi and return them without queuing. In the instance methods, array replies are
 * parsed inside the success callback, and a JSONException is rerouted to the error listener as a
 * Volley ParseError.
 */
package com.cyrarex.Buildium.api;

import android.util.Log;

import com.android.volley.Request;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitApi {

    /**
     * Factory used by every instance method, fixed once at construction.
     */
    private final RequestFactory client;

    private UnitApi(RequestFactory client) {
        this.client = client;
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and each one carries
     * the factory passed here.
     */
    public static UnitApi create(RequestFactory client) {
        return new UnitApi(client);
    }

    /**
     * GETs the units rollup as a JSON array and converts it to TenantForPayment entries before
     * calling the listener.
     */
    public ApiRequest getUnitsRollup(final com.android.volley.Response.Listener<List<TenantForPayment>> listener,
                                     final com.android.volley.Response.ErrorListener errorListener) {

        String url = BuildiumApi.buildUri("/Manager/api/public/units/rollup").build().toString();

        return client.newJsonObjectArrayRequest(Request.Method.GET,
                url,
                null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // A malformed array reaches the caller through errorListener as a
                        // ParseError instead of escaping the callback as an exception.
                        try {
                            listener.onResponse(TenantForPayment.listFromJson(jsonArray));
                        } catch (JSONException e) {
                            errorListener.onErrorResponse(new com.android.volley.ParseError(e));
                        }
                    }
                },
                errorListener,
                true);
    }

    /**
     * Lists a unit's images; Locale.US keeps the id digits in the path ASCII on any device locale.
     */
    public ApiRequest getUnitImages(long unitId, final com.android.volley.Response.Listener<List<PropertyImage>> listener,
                               final com.android.volley.Response.ErrorListener errorListener) {

        String url = BuildiumApi
                .buildUri(String.format(Locale.US, "/Manager/api/public/units/%d/images", unitId))
                .build().toString();

        return client.newJsonObjectArrayRequest(Request.Method.GET,
                url,
                null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        try {
                            listener.onResponse(PropertyImage.fromJsonArray(jsonArray));
                        } catch (JSONException e) {
                            errorListener.onErrorResponse(new com.android.volley.ParseError(e));
                        }
                    }
                },
                errorListener,
                true);
    }

    /**
     * Requests the summary for all units and passes the nested results array to the listener. That
     * array can be null when JsonUtils finds none, and timing is logged and reported only when it
     * is non-null.
     */
    public static com.android.volley.Request<?> getUnitsSummary(final com.android.volley.Response.Listener<JSONArray> listener,
                                            com.android.volley.Response.ErrorListener errorListener) {
        // Taken when the request is built, not when it is sent, so the measured time also covers
        // any wait in the queue before dispatch.
        final long startTime = System.currentTimeMillis();
        return BuildiumApi.jsonRequest(Request.Method.GET,
                BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/GetUnitsSummary" + "?$format=JSON",
                null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        JSONArray results = JsonUtils.getNestedResultsArray(jsonObject);
                        listener.onResponse(results);

                        if (results != null) {
                            // Elapsed milliseconds from build to response, logged in seconds and
                            // sent to analytics together with the row count.
                            long loadTime = System.currentTimeMillis() - startTime;
                            Log.v("UnitsApi",
                                    String.format("Refreshed %d rows in %1.00f seconds",
                                            results.length(), (float) loadTime / 1000.0));
                            BuildiumApplication.getAnalyticsTracker()
                                    .logTiming(loadTime, AnalyticsTracker.TimingCategory.ReloadUnitsSummary, results.length(), 0L);
                        }
                    }
                },
                errorListener);
    }

    /**
     * Same summary scoped to one property. A null listener throws NullPointerException here, when
     * the request is built, rather than later in the callback. Unlike getUnitsSummary it records
     * no timing.
     */
    public static com.android.volley.Request<?> getUnitsSummaryForProperty(long propertyId, final com.android.volley.Response.Listener<JSONArray> listener,
                                                          com.android.volley.Response.ErrorListener errorListener) {
        if (listener == null) {
            throw new NullPointerException("Listener can't be null");
        }

        return BuildiumApi.jsonRequest(Request.Method.GET,
                BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/GetUnitsSummary" + "?$format=JSON" + "&propertyId=" + propertyId,
                null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        JSONArray results = JsonUtils.getNestedResultsArray(jsonObject);
                        listener.onResponse(results);
                    }
                },
                errorListener);
    }

    /**
     * Fetches one unit with its address, leases with their type and residents, bed and bath types,
     * features, notes and files expanded. The expand list is inserted by String.format, so its
     * commas and slashes go into the URL as written.
     */
    public static com.android.volley.Request<?> getUnit(long id, final com.android.volley.Response.Listener<Unit> listener,
                                    com.android.volley.Response.ErrorListener errorListener) {
        String expand = "Address,Leases,BedType,BathType,Features,Notes,Files,";
        expand += "Leases/LeaseType,Leases/LeaseResidents,";
        expand += "Notes/AssociatedEntityType,Files/FileType,Files/AssociatedEntityType";

        final String pattern = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/Units(%d)" + "?$format=JSON&$expand=%s";

        return BuildiumApi.jsonRequest(Request.Method.GET,
                String.format(Locale.US, pattern, id, expand),
                null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Unit unit = Unit.fromJson(JsonUtils.getDataObject(jsonObject));
                        listener.onResponse(unit);
                    }
                },
                errorListener);
    }

    /**
     * Returns an unqueued DELETE on the v2 unit image path; the reply body is discarded and the
     * listener gets null on success.
     */
    public static com.android.volley.Request<?> deleteUnitImage(long unitId, long imageId,
                                            final com.android.volley.Response.Listener<Void> listener,
                                            com.android.volley.Response.ErrorListener errorListener) {

        return BuildiumApi.stringRequest(Request.Method.DELETE,
                BuildiumApi.getHostUrl() +
                        String.format(Locale.US, "/Manager/api/v2/units/%d/images/%d", unitId, imageId),
                null,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        listener.onResponse(null);
                    }
                },
                errorListener);
    }
}
