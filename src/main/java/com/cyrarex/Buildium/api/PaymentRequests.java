/*
 * Sends a single payment to the payments endpoint through an injected RequestFactory.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.payments.dtos.Payment;

import org.json.JSONArray;

public class PaymentRequests {

	public static PaymentRequests of(final RequestFactory requestFactory) {
		return new PaymentRequests(requestFactory);
	}
	
	private final RequestFactory factory;
	
	public PaymentRequests(final RequestFactory factory) {
		this.factory = factory;
	}
	
	public ApiRequest createPayment(final Payment payment, final Listener<Void> listener, final ErrorListener errorListener) {
		String url = BuildiumApi.buildUri("/Manager/api/public/payments").build().toString();
		JSONArray requestArray = new JSONArray();
		// The payment's JSON is posted as the only element of an array.
		requestArray.put(payment.toJson());
		
		return factory.newJsonArrayRequest(Request.Method.POST, url, requestArray, new Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray resultJson) {
				// The result array is ignored; the listener learns only that the POST succeeded
				// and receives null.
				listener.onResponse(null);
			}
			
		}, errorListener, true);
	}
	
}
