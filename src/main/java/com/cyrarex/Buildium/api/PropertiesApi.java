/*
 * Builds Volley requests that fetch the property summaries, a single property and a property's
 * images, and that delete an image. Most methods are static and use BuildiumApi's request helpers.
 * getPropertyImages is the only instance method: it goes through the RequestFactory passed to
 * create, so it needs an instance while the others do not. Each listener unwraps or parses the
 * JSON response and passes on the result, or null for the delete.
 */
package com.cyrarex.Buildium.api;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesApi {

    private static final String TAG = "PropertiesApi";
    /**
     * Only getPropertyImages uses this factory.
     */
    private final RequestFactory client;

    public static PropertiesApi create(RequestFactory client) {
        return new PropertiesApi(client);
    }

    private PropertiesApi(RequestFactory client) {
        this.client = client;
    }

    /**
     * The listener receives null when no results array is found. Timing, measured from when the
     * request was built, is logged and sent to analytics only when an array exists.
     */
    public static com.android.volley.Request<?> getPropertiesSummary(final com.android.volley.Response.Listener<JSONArray> listener,
                                                    com.android.volley.Response.ErrorListener errorListener) {
        final long startTime = System.currentTimeMillis();
        String url = BuildiumApi.getHostUrl() +
                "/Manager/DataServices/Public/Property.svc/GetPropertiesSummary?$format=JSON&$expand=PropertyType";
        return BuildiumApi.jsonRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONArray nestedResultsArray = JsonUtils.getNestedResultsArray(response);
                listener.onResponse(nestedResultsArray);

                if (nestedResultsArray != null) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Log.v(TAG, String.format("Refreshed %d rows in %1.00f seconds", nestedResultsArray.length(), ((float) elapsed / 1000.0)));

                    BuildiumApplication.getAnalyticsTracker().logTiming(elapsed, AnalyticsTracker.TimingCategory.ReloadPropertiesSummary,
                            nestedResultsArray.length(), 0L);
                }
            }
        }, errorListener);
    }

    /**
     * Throws NullPointerException before building the request when listener is null.
     */
    public static com.android.volley.Request<?> getProperty(long propertyId, final com.android.volley.Response.Listener<Property> listener,
                                           com.android.volley.Response.ErrorListener errorListener) {
        if (listener == null) {
            throw new NullPointerException("Listener can't be null");
        }

        // Joins to "PropertyType,Address,OperatingAccount,Features".
        String expandParameters = TextUtils.join(",", new String[]{"PropertyType", "Address", "OperatingAccount", "Features"});

        String propertiesUrl = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/Properties(%d)?$format=JSON&leaseEndDateAfter=datetime'%s'&$expand=%s";

        // The lease cutoff is 60 days before now, in the device's default time zone, formatted as
        // yyyy-MM-dd.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -60);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final String recentDate = dateFormatter.format(cal.getTime());

        // The arguments follow the placeholder order in the template: id, then date, then expand
        // list. For example, property 7 gives
        // Properties(7)?$format=JSON&leaseEndDateAfter=datetime'<date>'&$expand=PropertyType,...
        String url = String.format(Locale.US, propertiesUrl, propertyId, recentDate, expandParameters);
        return BuildiumApi.jsonRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Property property = Property.fromJson(JsonUtils.getDataObject(response));
                        listener.onResponse(property);
                    }
                }, errorListener);
    }

    /**
     * The response is read as a top-level JSON array, which is handed straight to
     * PropertyImage.fromJsonArray without any envelope unwrapping.
     */
    public ApiRequest getPropertyImages(long propertyId, final com.android.volley.Response.Listener<List<PropertyImage>> listener,
                                        final com.android.volley.Response.ErrorListener errorListener) {
        String url = BuildiumApi.buildUri(String.format(Locale.US, "/Manager/api/public/properties/%d/images", propertyId)).build().toString();
        return client.newJsonObjectArrayRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        List<PropertyImage> result;
                        // A parse failure goes to errorListener as a ParseError and the method
                        // returns, so the success listener is never called for that response.
                        try {
                            result = PropertyImage.fromJsonArray(response);
                        } catch (JSONException e) {
                            errorListener.onErrorResponse(new com.android.volley.ParseError(e));
                            return;
                        }
                        listener.onResponse(result);
                    }
                }, errorListener, true);
    }

    /**
     * Sends a DELETE with no body to the v2 image endpoint. On success the response text is
     * ignored and the listener receives null.
     */
    public static com.android.volley.Request<?> deletePropertyImage(long propertyId, long imageId,
                                                   final com.android.volley.Response.Listener<Void> listener,
                                                   com.android.volley.Response.ErrorListener errorListener) {
        String url = BuildiumApi.getHostUrl()
                + String.format(Locale.US, "/Manager/api/v2/properties/%d/images/%d", propertyId, imageId);
        return BuildiumApi.stringRequest(Request.Method.DELETE, url, null,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(null);
                    }
                }, errorListener);
    }

}
