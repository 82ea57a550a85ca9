package com.cyrarex.Buildium.api;

import com.a.a.n.a_2;
import com.a.a.n.b_2;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RequestFactory {

	ApiRequest newJsonObjectArrayRequest(int method, String url, JSONObject payload, b_2<JSONArray> listener, a_2 errorListener, boolean addLoginCookie);
	ApiRequest newJsonArrayRequest(int method, String url, JSONArray requestBody, b_2<JSONArray> listener, a_2 errorListener, boolean addLoginCookie);
	ApiRequest newJsonObjectRequest(int method, String url, JSONObject payload, b_2<JSONObject> listener, a_2 errorListener, boolean addLoginCookie);
}
