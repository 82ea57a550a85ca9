/*
 * Creates JSON ApiRequests from a method, URL, body and callbacks. GlAccountRequests,
 * LeaseBalanceRequests and PaymentRequests build their calls through an instance, so the
 * implementation decides the concrete request type.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RequestFactory {

	ApiRequest newJsonObjectArrayRequest(int method, String url, JSONObject payload, Listener<JSONArray> listener, ErrorListener errorListener, boolean addLoginCookie);
	ApiRequest newJsonArrayRequest(int method, String url, JSONArray requestBody, Listener<JSONArray> listener, ErrorListener errorListener, boolean addLoginCookie);
	ApiRequest newJsonObjectRequest(int method, String url, JSONObject payload, Listener<JSONObject> listener, ErrorListener errorListener, boolean addLoginCookie);
}
