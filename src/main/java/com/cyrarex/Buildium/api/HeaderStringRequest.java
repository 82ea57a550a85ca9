package com.cyrarex.Buildium.api;

import com.a.a.n.a_2;
import com.a.a.n.b_2;
import com.cyrarex.Buildium.utils.RequestHeaders;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeaderStringRequest extends com.a.a.a.j<String> {

	/**
	 * Creates a new request.
	 * @param method the HTTP method to use
	 * @param url URL to fetch the string at
	 * @param listener Listener to receive the String response
	 * @param errorListener Error listener
	 */
	public HeaderStringRequest(int method, String url, b_2<String> listener, a_2 errorListener) {
		this(method, url, null, listener, errorListener);
		this.a(new com.a.a.d(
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
	public HeaderStringRequest(int method, String url, String postBody, b_2<String> listener,
			a_2 errorListener) {
		super(method, url, postBody, listener, errorListener);
	}
	

	@Override
	public Map<String, String> i() {
		return RequestHeaders.withDefaultHeaders(super.i());
	}
	

	 @Override
	 protected com.a.a.n<String> a(com.a.a.i response)  {
		 String strResponse;
		try {
            strResponse = new String(response.b, com.a.a.a.e.a(response.c));
        } catch (UnsupportedEncodingException e) {
            strResponse = new String(response.b);
        }
		
        return com.a.a.n.a(strResponse, com.a.a.a.e.a(response));
    }
	
}
