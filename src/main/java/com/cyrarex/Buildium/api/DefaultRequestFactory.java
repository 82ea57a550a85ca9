/*
 * Default RequestFactory that builds authenticated Volley requests. Both array methods return an
 * AuthenticatedJsonArrayRequest, one built from a JSONObject payload and one from a JSONArray
 * body. Object requests are subclassed so that the Set-Cookie header of each response is saved to
 * SignInPrefs before normal parsing.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.storage.SignInPrefs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestFactory implements RequestFactory {

	@Override
	public ApiRequest newJsonObjectArrayRequest(int method, String url, JSONObject payload,
			Listener<JSONArray> listener, ErrorListener errorListener, boolean addLoginCookie) {
		return new AuthenticatedJsonArrayRequest(method, url, payload, listener, errorListener, addLoginCookie);
	}

	@Override
	public ApiRequest newJsonArrayRequest(int method, String url, JSONArray requestBody,
			Listener<JSONArray> listener, ErrorListener errorListener, boolean addLoginCookie) {
		return new AuthenticatedJsonArrayRequest(method, url, requestBody, listener, errorListener, addLoginCookie);
	}

	@Override
	public ApiRequest newJsonObjectRequest(int method, String url, JSONObject payload,
			Listener<JSONObject> listener, ErrorListener errorListener, boolean addLoginCookie) {
		return new AuthenticatedJsonObjectRequest(method, url, payload, listener, errorListener, addLoginCookie) {
			// Runs on Volley's worker thread for every object response. The cookie is stored
			// whatever addLoginCookie was, and before parsing, so it is saved even if parsing then
			// fails; a response without Set-Cookie passes null.
			@Override
			protected com.android.volley.Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
				Map<String, String> responseHeaders = response.headers;
				String loginCookie = responseHeaders.get("Set-Cookie");
				SignInPrefs.setLoginCookie(loginCookie);
				return super.parseNetworkResponse(response);
			}
		};
	}

}
