package com.cyrarex.Buildium.api;

import android.text.TextUtils;
import android.util.Log;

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
    private final RequestFactory client;

    public static PropertiesApi create(RequestFactory client) {
        return new PropertiesApi(client);
    }

    private PropertiesApi(RequestFactory client) {
        this.client = client;
    }

    public static com.a.a.l<?> getPropertiesSummary(final com.a.a.n.b_2<JSONArray> listener,
                                                    com.a.a.n.a_2 errorListener) {
        final long startTime = System.currentTimeMillis();
        String url = BuildiumApi.getHostUrl() +
                "/Manager/DataServices/Public/Property.svc/GetPropertiesSummary?$format=JSON&$expand=PropertyType";
        // Request method 0 is GET
        return BuildiumApi.jsonRequest(0, url, null,
                new com.a.a.n.b_2<JSONObject>() {

            @Override
            public void a(JSONObject response) {
                JSONArray nestedResultsArray = JsonUtils.getNestedResultsArray(response);
                listener.a(nestedResultsArray);

                if (nestedResultsArray != null) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Log.v(TAG, String.format("Refreshed %d rows in %1.00f seconds", nestedResultsArray.length(), ((float) elapsed / 1000.0)));

                    BuildiumApplication.getAnalyticsTracker().logTiming(elapsed, AnalyticsTracker.TimingCategory.ReloadPropertiesSummary,
                            nestedResultsArray.length(), 0L);
                }
            }
        }, errorListener);
    }

    public static com.a.a.l<?> getProperty(long propertyId, final com.a.a.n.b_2<Property> listener,
                                           com.a.a.n.a_2 errorListener) {
        if (listener == null) {
            throw new NullPointerException("Listener can't be null");
        }

        String expandParameters = TextUtils.join(",", new String[]{"PropertyType", "Address", "OperatingAccount", "Features"});

        String propertiesUrl = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/Properties(%d)?$format=JSON&leaseEndDateAfter=datetime'%s'&$expand=%s";

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -60);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final String recentDate = dateFormatter.format(cal.getTime());

        String url = String.format(Locale.US, propertiesUrl, propertyId, recentDate, expandParameters);
        return BuildiumApi.jsonRequest(0, url, null,
                new com.a.a.n.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        Property property = Property.fromJson(JsonUtils.getDataObject(response));
                        listener.a(property);
                    }
                }, errorListener);
    }

    public ApiRequest getPropertyImages(long propertyId, final com.a.a.n.b_2<List<PropertyImage>> listener,
                                        final com.a.a.n.a_2 errorListener) {
        String url = BuildiumApi.buildUri(String.format(Locale.US, "/Manager/api/public/properties/%d/images", propertyId)).build().toString();
        return client.newJsonObjectArrayRequest(0, url, null,
                new com.a.a.n.b_2<JSONArray>() {

                    @Override
                    public void a(JSONArray response) {
                        List<PropertyImage> result;
                        try {
                            result = PropertyImage.fromJsonArray(response);
                        } catch (JSONException e) {
                            errorListener.a(new com.a.a.k(e));
                            return;
                        }
                        listener.a(result);
                    }
                }, errorListener, true);
    }

    public static com.a.a.l<?> deletePropertyImage(long propertyId, long imageId,
                                                   final com.a.a.n.b_2<Void> listener,
                                                   com.a.a.n.a_2 errorListener) {
        String url = BuildiumApi.getHostUrl()
                + String.format("/Manager/api/v2/properties/%d/images/%d", propertyId, imageId);
        // Request method 3 is DELETE
        return BuildiumApi.stringRequest(3, url, null,
                new com.a.a.n.b_2<String>() {
                    @Override
                    public void a(String response) {
                        listener.a(null);
                    }
                }, errorListener);
    }

}
