package com.cyrarex.Buildium.api;

import com.a.a.n.a_2;
import com.a.a.n.b_2;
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
	
	public ApiRequest createPayment(final Payment payment, final b_2<Void> listener, final a_2 errorListener) {
		String url = BuildiumApi.buildUri("/Manager/api/public/payments").build().toString();
		JSONArray requestArray = new JSONArray();
		requestArray.put(payment.toJson2());
		
		return factory.newJsonArrayRequest(1, url, requestArray, new b_2<JSONArray>() {

			@Override
			public void a(JSONArray resultJson) {
				listener.a(null);
			}
			
		}, errorListener, true);
	}
	
}
