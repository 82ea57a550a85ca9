package com.cyrarex.Buildium.api;

import android.util.Log;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Unit2;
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

    private final RequestFactory client;

    private UnitApi(RequestFactory client) {
        this.client = client;
    }

    public static UnitApi create(RequestFactory client) {
        return new UnitApi(client);
    }

    public ApiRequest getUnitsRollup(final com.a.a.n.b_2<List<TenantForPayment>> listener,
                                     final com.a.a.n.a_2 errorListener) {

        String url = BuildiumApi.buildUri("/Manager/api/public/units/rollup").build().toString();

        return client.newJsonObjectArrayRequest(0 /* GET */,
                url,
                null,
                new com.a.a.n.b_2<JSONArray>() {
                    @Override
                    public void a(JSONArray jsonArray) {
                        try {
                            listener.a(TenantForPayment.listFromJson(jsonArray));
                        } catch (JSONException e) {
                            errorListener.a(new com.a.a.k(e));
                        }
                    }
                },
                errorListener,
                true);
    }

    public ApiRequest getUnitImages(long unitId, final com.a.a.n.b_2<List<PropertyImage>> listener,
                               final com.a.a.n.a_2 errorListener) {

        String url = BuildiumApi
                .buildUri(String.format(Locale.US, "/Manager/api/public/units/%d/images", unitId))
                .build().toString();

        return client.newJsonObjectArrayRequest(0 /* GET */,
                url,
                null,
                new com.a.a.n.b_2<JSONArray>() {
                    @Override
                    public void a(JSONArray jsonArray) {

                        try {
                            listener.a(PropertyImage.fromJsonArray(jsonArray));
                        } catch (JSONException e) {
                            errorListener.a(new com.a.a.k(e));
                        }
                    }
                },
                errorListener,
                true);
    }

    public static com.a.a.l<?> getUnitsSummary(final com.a.a.n.b_2<JSONArray> listener,
                                            com.a.a.n.a_2 errorListener) {
        final long startTime = System.currentTimeMillis();
        return BuildiumApi.jsonRequest(0 /* GET */,
                BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/GetUnitsSummary" + "?$format=JSON",
                null,
                new com.a.a.n.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject jsonObject) {
                        JSONArray results = JsonUtils.getNestedResultsArray(jsonObject);
                        listener.a(results);

                        if (results != null) {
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

    public static com.a.a.l<?> getUnitsSummaryForProperty(long propertyId, final com.a.a.n.b_2<JSONArray> listener,
                                                          com.a.a.n.a_2 errorListener) {
        if (listener == null) {
            throw new NullPointerException("Listener can't be null");
        }

        return BuildiumApi.jsonRequest(0 /* GET */,
                BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/GetUnitsSummary" + "?$format=JSON" + "&propertyId=" + propertyId,
                null,
                new com.a.a.n.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject jsonObject) {
                        JSONArray results = JsonUtils.getNestedResultsArray(jsonObject);
                        listener.a(results);
                    }
                },
                errorListener);
    }

    public static com.a.a.l<?> getUnit(long id, final com.a.a.n.b_2<Unit2> listener,
                                    com.a.a.n.a_2 errorListener) {
        String expand = "Address,Leases,BedType,BathType,Features,Notes,Files,";
        expand += "Leases/LeaseType,Leases/LeaseResidents,";
        expand += "Notes/AssociatedEntityType,Files/FileType,Files/AssociatedEntityType";

        final String pattern = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Property.svc/Units(%d)" + "?$format=JSON&$expand=%s";

        return BuildiumApi.jsonRequest(0 /* GET */,
                String.format(Locale.US, pattern, id, expand),
                null,
                new com.a.a.n.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject jsonObject) {
                        Unit2 unit = Unit2.fromJson(JsonUtils.getDataObject(jsonObject));
                        listener.a(unit);
                    }
                },
                errorListener);
    }

    public static com.a.a.l<?> deleteUnitImage(long unitId, long imageId,
                                            final com.a.a.n.b_2<Void> listener,
                                            com.a.a.n.a_2 errorListener) {

        return BuildiumApi.stringRequest(3 /* DELETE */,
                BuildiumApi.getHostUrl() +
                        String.format("/Manager/api/v2/units/%d/images/%d", unitId, imageId),
                null,
                new com.a.a.n.b_2<String>() {
                    @Override
                    public void a(String s) {
                        listener.a(null);
                    }
                },
                errorListener);
    }
}
