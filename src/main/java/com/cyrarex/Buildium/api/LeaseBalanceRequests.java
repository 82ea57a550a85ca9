/*
 * Builds the request for the per-account balances of one lease through an injected RequestFactory,
 * and parses the JSON array reply into GLAccountBalance objects.
 */
package com.cyrarex.Buildium.api;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LeaseBalanceRequests {

	public static LeaseBalanceRequests of(RequestFactory requestFactory) {
		return new LeaseBalanceRequests(requestFactory);
	}
	
	private final RequestFactory factory;
	
	private LeaseBalanceRequests(RequestFactory factory) {
		this.factory = factory;
	}
	
	public ApiRequest getLeaseBalances(long leaseId, Boolean isCashBasis,
									final Listener<List<GLAccountBalance>> listener,
									final ErrorListener errorListener) {
		// Lease 17 with isCashBasis true gives the path
		// /Manager/api/public/leases/17/balances?isCashBasis=true. isCashBasis must not be null,
		// because toString is called on it.
		String url = String.format(Locale.US, "/Manager/api/public/leases/%d/balances", leaseId);
		Uri.Builder builder = BuildiumApi.buildUri(url);
		builder.appendQueryParameter("isCashBasis", isCashBasis.toString());
		
		String fullUrl = builder.build().toString();
		
		// Sent as a GET with no payload and with the login cookie flag set; JSON parse failures
		// reach errorListener as a ParseError.
		return factory.newJsonObjectArrayRequest(Request.Method.GET, fullUrl, null, new Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray json) {
				try {
					final List<GLAccountBalance> accounts = GLAccountBalance.listFromJson(json);
					listener.onResponse(accounts);
				} catch(JSONException exception) {
					errorListener.onErrorResponse(new com.android.volley.ParseError(exception));
				}
			}
			
		}, errorListener, true);
	}
	
}
