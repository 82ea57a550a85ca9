/*
 * Builds Volley requests for the People data service and a POST that updates a person, and returns
 * each request for the caller to enqueue. Every query limits leases to those ending after a date
 * 60 days before now, sent as leaseEndDateAfter. The response listeners unwrap the JSON envelope
 * through JsonUtils and pass on the inner object or array. The two list queries also log how many
 * rows arrived and how long they took, measured from when the request was built.
 */
package com.cyrarex.Buildium.api;

import android.util.Log;

import com.android.volley.Request;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleApi {
    private static final String TAG = "PeopleApi";

    /**
     * Throws NullPointerException before anything is built when personListener is null. The
     * expanded relations are parsed into a Person from the data object of the response.
     */
    public static com.android.volley.Request<?> getPerson(long personId, final com.android.volley.Response.Listener<Person> personListener,
                                         com.android.volley.Response.ErrorListener errorListener) {
        if (personListener == null) {
            throw new NullPointerException("Listener can't be null");
        }
        String expandParameters = "UserTypes,Notes,Files,PropertyIdsOwned," +
                "Address,AlternateAddress,VendorCategory,Role,PropertyIdsAuthorized," +
                "Notes/AssociatedEntityType,Files/FileType,Files/AssociatedEntityType,CurrentLeases,CurrentLeases/LeaseType";
        String recentDate = getRecentDate();
        String peopleUrl = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/People.svc/People(%d)";
        // The placeholders are filled in order: %d takes the person id, the first %s the expand
        // list and the second %s the recent date. For example, person 42 gives
        // People(42)?$format=JSON&$expand=UserTypes,...&leaseEndDateAfter=datetime'<date>'.
        String url = peopleUrl + "?$format=JSON&$expand=%s&leaseEndDateAfter=datetime'%s'";
        return BuildiumApi.jsonRequest(Request.Method.GET,
                String.format(Locale.US, url, personId, expandParameters, recentDate), null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        personListener.onResponse(Person.parse(JsonUtils.getDataObject(response)));
                    }
                }, errorListener);
    }

    /**
     * Formats in the device's default time zone, unlike getPeopleForEntity, which uses GMT. The
     * result is a bare yyyy-MM-dd date 60 days back, with no time part.
     */
    private static String getRecentDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -60);
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormatter.format(cal.getTime());
    }

    /**
     * prefixChar joins the suffix to the URL; both summary calls here pass '?' because their URLs
     * have no query yet. That gives
     * "?$format=JSON&$expand=UserTypes,VendorCategory,Role,OwnedProperties&leaseEndDateAfter=datetime'<date>'".
     */
    public static String buildQuerySuffix(char prefixChar) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefixChar);
        sb.append("$format=JSON&$expand=UserTypes,VendorCategory,Role,OwnedProperties");
        sb.append(String.format(Locale.US, "&leaseEndDateAfter=datetime'%s'", getRecentDate()));
        return sb.toString();
    }

    public static com.android.volley.Request<?> getPeopleSummary(final com.android.volley.Response.Listener<JSONArray> listener,
                                                com.android.volley.Response.ErrorListener errorListener) {
        // The start time is taken when the request is built, so the logged duration includes any
        // time spent waiting in the request queue.
        final long startTime = System.currentTimeMillis();
        return BuildiumApi.jsonRequest(Request.Method.GET,
                BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/People.svc/GetPeopleSummary" + buildQuerySuffix('?'), null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray nestedResultsArray = JsonUtils.getNestedResultsArray(response);
                        // The listener is called even when no results array is found, and then
                        // receives null; the timing log and analytics run only when an array
                        // exists.
                        listener.onResponse(nestedResultsArray);

                        if (nestedResultsArray != null) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            Log.v(TAG, String.format("Refreshed %d rows in %1.00f seconds", nestedResultsArray.length(), ((float) elapsed / 1000.0)));

                            BuildiumApplication.getAnalyticsTracker().logTiming(elapsed, AnalyticsTracker.TimingCategory.ReloadPeopleSummaries,
                                    nestedResultsArray.length(), 0L);
                        }
                    }
                }, errorListener);
    }

    /**
     * Fetches the summary of an individual person.
     * @param personId  - id of the person we're querying for
     * @param listener - listen callback
     * @param errorListener  - error callback
     */
    public static com.android.volley.Request<?> getPersonSummary(long personId, final com.android.volley.Response.Listener<JSONObject> listener,
                                                com.android.volley.Response.ErrorListener errorListener) {

        String url = BuildiumApi.getHostUrl()
                + String.format(Locale.US, "/Manager/DataServices/Public/People.svc/GetPeopleSummary(%d)", personId)
                + buildQuerySuffix('?');
        return BuildiumApi.jsonRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The listener receives only the inner data object of the response, not
                        // the whole envelope.
                        listener.onResponse(JsonUtils.getDataObject(response));
                    }
                }, errorListener);
    }

    /**
     * Throws NullPointerException before building the request when listener is null. Unlike the
     * summary query, it also adds the row count to the analytics tracker as loaded objects.
     */
    public static com.android.volley.Request<?> getPeopleForEntity(long entityTypeId, long entityId,
                                                  final com.android.volley.Response.Listener<JSONArray> listener,
                                                  com.android.volley.Response.ErrorListener errorListener) {
        if (listener == null) {
            throw new NullPointerException("Listener can't be null");
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -60);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // This cutoff is formatted in GMT and given an explicit midnight, becoming
        // "<yyyy-MM-dd>T00:00:00".
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String leaseEndDate = dateFormatter.format(cal.getTime()) + "T00:00:00";
        String expandParameters = "UserTypes,VendorCategory,Role";

        String url = BuildiumApi.getHostUrl()
                + "/Manager/DataServices/Public/People.svc/GetPeopleForEntity?$format=JSON&entityTypeId=%s&entityId=%s&$expand=%s";
        // The lease filter is appended after String.format because its URL-encoded quotes (%27)
        // would otherwise be read as format specifiers, and String.format would throw. The two ids
        // fill %s as plain decimal numbers.
        url = String.format(Locale.US, url, entityTypeId, entityId, expandParameters)
                + "&leaseEndDateAfter=DateTime%27" + leaseEndDate + "%27";
        DebugLog.debug("url", "URL: " + url);

        final long startTime = System.currentTimeMillis();
        return BuildiumApi.jsonRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray nestedResultsArray = JsonUtils.getNestedResultsArray(response);
                        listener.onResponse(nestedResultsArray);

                        if (nestedResultsArray != null) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            Log.v(TAG, String.format("Refreshed %d rows in %1.00f seconds", nestedResultsArray.length(), ((float) elapsed / 1000.0)));

                            BuildiumApplication.getAnalyticsTracker().logTiming(elapsed, AnalyticsTracker.TimingCategory.ReloadPeople,
                                    nestedResultsArray.length(), 0L);
                            BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(nestedResultsArray.length());
                        }

                    }
                }, errorListener);
    }

    /**
     * The map is serialized as-is into the JSON body. The response text is discarded, and the
     * listener receives null on success.
     */
    public static com.android.volley.Request<?> updatePerson(Map<String, Object> person, final com.android.volley.Response.Listener<Void> listener,
                                            com.android.volley.Response.ErrorListener errorListener) {
        JSONObject json = new JSONObject(person);
        return BuildiumApi.stringRequest(Request.Method.POST, BuildiumApi.getHostUrl()
                + "/Manager/Api/Public/People.svc/JSON/UpdatePerson",
                json.toString(), new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(null);
                    }
                }, errorListener);
    }

}
