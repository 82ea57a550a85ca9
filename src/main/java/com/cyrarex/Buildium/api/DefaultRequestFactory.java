package com.cyrarex.Buildium.api;

import com.a.a.n.a_2;
import com.a.a.n.b_2;
import com.cyrarex.Buildium.storage.SignInPrefs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestFactory implements RequestFactory {

	@Override
	public ApiRequest newJsonObjectArrayRequest(int method, String url, JSONObject payload,
			b_2<JSONArray> listener, a_2 errorListener, boolean addLoginCookie) {
		return new AuthenticatedJsonArrayRequest(method, url, payload, listener, errorListener, addLoginCookie);
	}

	@Override
	public ApiRequest newJsonArrayRequest(int method, String url, JSONArray requestBody,
			b_2<JSONArray> listener, a_2 errorListener, boolean addLoginCookie) {
		return new AuthenticatedJsonArrayRequest(method, url, requestBody, listener, errorListener, addLoginCookie);
	}

	@Override
	public ApiRequest newJsonObjectRequest(int method, String url, JSONObject payload,
			b_2<JSONObject> listener, a_2 errorListener, boolean addLoginCookie) {
		return new AuthenticatedJsonObjectRequest(method, url, payload, listener, errorListener, addLoginCookie) {
			@Override
			protected com.a.a.n<JSONObject> a(com.a.a.i response) {
				Map<String, String> responseHeaders = response.c;
				String loginCookie = responseHeaders.get("Set-Cookie");
				SignInPrefs.setLoginCookie(loginCookie);
				return super.a(response);
			}
		};
	}

}
