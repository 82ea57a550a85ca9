/*
 * Builds the GL account listing request through an injected RequestFactory and parses the JSON
 * array reply into GLAccount objects for the caller.
 */
package com.cyrarex.Buildium.api;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.payments.dtos.AccountType;
import com.cyrarex.Buildium.payments.dtos.GLAccount;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GlAccountRequests {

	public static GlAccountRequests of(RequestFactory requestFactory) {
		return new GlAccountRequests(requestFactory);
	}
	
	private final RequestFactory factory;
	
	private GlAccountRequests(RequestFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * Each account type adds its own repeated types parameter, so two types give two types values
	 * and passing none sends no filter. The request is returned unsent, with the login cookie flag
	 * set.
	 */
	public ApiRequest getGlAccounts(final Listener<List<GLAccount>> listener,
									final ErrorListener errorListener,
									AccountType... accountTypes) {
		Uri.Builder uriBuilder = BuildiumApi.buildUri("/Manager/api/public/glAccounts");
		for(AccountType type : accountTypes) {
			uriBuilder.appendQueryParameter("types", String.valueOf(type.getValue()));
		}
		
		String url = uriBuilder.build().toString();
		
		return factory.newJsonObjectArrayRequest(Request.Method.GET, url, null, new Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray json) {
				try {
					final List<GLAccount> accounts = GLAccount.listFromJson(json);
					listener.onResponse(accounts);
				} catch(JSONException exception) {
					errorListener.onErrorResponse(new com.android.volley.ParseError(exception));
				}
			}
			
		}, errorListener, true);
	}
	
}
