package com.cyrarex.Buildium.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.utils.RequestHeaders;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeaderStringRequest extends com.android.volley.toolbox.JsonRequest<String> {

	/**
	 * Creates a new request.
	 * @param method the HTTP method to use
	 * @param url URL to fetch the string at
	 * @param listener Listener to receive the String response
	 * @param errorListener Error listener
	 */
	public HeaderStringRequest(int method, String url, Listener<String> listener, ErrorListener errorListener) {
		this(method, url, null, listener, errorListener);
		this.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
				60000, 
				1,
				1f));
	}



	/**
	 * Creates a new request.
	 * @param method the HTTP method to use
	 * @param url URL to fetch the string at
	 * @param postBody Post body to use as the content of the request when POST or PUT is called
	 * @param listener Listener to receive the String response
	 * @param errorListener Error listener
	 */
	public HeaderStringRequest(int method, String url, String postBody, Listener<String> listener,
			ErrorListener errorListener) {
		super(method, url, postBody, listener, errorListener);
	}
	

	@Override
	public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
		return RequestHeaders.withDefaultHeaders(super.getHeaders());
	}
	

	 @Override
	 protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response)  {
		 String strResponse;
		try {
            strResponse = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            strResponse = new String(response.data);
        }
		
        return com.android.volley.Response.success(strResponse, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }
	
}
