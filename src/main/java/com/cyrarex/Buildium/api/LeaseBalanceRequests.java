package com.cyrarex.Buildium.api;

import android.net.Uri;

import com.a.a.n.a_2;
import com.a.a.n.b_2;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaseBalanceRequests {

	public static LeaseBalanceRequests of(RequestFactory requestFactory) {
		return new LeaseBalanceRequests(requestFactory);
	}
	
	private final RequestFactory factory;
	
	private LeaseBalanceRequests(RequestFactory factory) {
		this.factory = factory;
	}
	
	public ApiRequest getLeaseBalances(long leaseId, Boolean isCashBasis,
									final b_2<List<GLAccountBalance>> listener,
									final a_2 errorListener) {
		String url = String.format(Locale.US, "/Manager/api/public/leases/%d/balances", leaseId);
		Uri.Builder builder = BuildiumApi.buildUri(url);
		builder.appendQueryParameter("isCashBasis", isCashBasis.toString());
		
		String fullUrl = builder.build().toString();
		
		return factory.newJsonObjectArrayRequest(0, fullUrl, (JSONObject)null, new b_2<JSONArray>() {

			@Override
			public void a(JSONArray json) {
				try {
					final List<GLAccountBalance> accounts = GLAccountBalance.listFromJson(json);
					listener.a(accounts);
				} catch(JSONException exception) {
					errorListener.a(new com.a.a.k(exception));
				}
			}
			
		}, errorListener, true);
	}
	
}
