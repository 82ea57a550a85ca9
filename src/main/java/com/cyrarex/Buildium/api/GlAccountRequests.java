package com.cyrarex.Buildium.api;

import android.net.Uri;

import com.a.a.n.a_2;
import com.a.a.n.b_2;
import com.cyrarex.Buildium.payments.dtos.AccountType;
import com.cyrarex.Buildium.payments.dtos.GLAccount;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlAccountRequests {

	public static GlAccountRequests of(RequestFactory requestFactory) {
		return new GlAccountRequests(requestFactory);
	}
	
	private final RequestFactory factory;
	
	private GlAccountRequests(RequestFactory factory) {
		this.factory = factory;
	}
	
	public ApiRequest getGlAccounts(final b_2<List<GLAccount>> listener,
									final a_2 errorListener,
									AccountType... accountTypes) {
		Uri.Builder uriBuilder = BuildiumApi.buildUri("/Manager/api/public/glAccounts");
		for(AccountType type : accountTypes) {
			uriBuilder.appendQueryParameter("types", String.valueOf(type.getValue()));
		}
		
		String url = uriBuilder.build().toString();
		
		return factory.newJsonObjectArrayRequest(0, url, (JSONObject)null, new b_2<JSONArray>() {

			@Override
			public void a(JSONArray json) {
				try {
					final List<GLAccount> accounts = GLAccount.listFromJson(json);
					listener.a(accounts);
				} catch(JSONException exception) {
					errorListener.a(new com.a.a.k(exception));
				}
			}
			
		}, errorListener, true);
	}
	
}
