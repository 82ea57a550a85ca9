/*
 * Volley POST request that sends a prebuilt HttpEntity, such as a multipart body, and delivers the
 * raw response text to a listener. It also implements ApiRequest, so callers send it with enqueue,
 * which adds it to the application's request queue.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.Request;
import com.cyrarex.Buildium.BuildiumApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class MultipartUploadRequest extends com.android.volley.Request<String> implements ApiRequest {

	/**
	 * Supplies both the body bytes and the Content-Type header.
	 */
	private final HttpEntity entity;
	private final com.android.volley.Response.Listener<String> listener;
	
	/**
	 * Creates a new POST request.
	 * @param url URL to post the entity to
	 * @param entity Body to send
	 * @param listener Listener to receive the String response
	 * @param errorListener Error listener
	 */
	public MultipartUploadRequest(String url, HttpEntity entity, final com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, errorListener);
		this.entity = entity;
		this.listener = listener;
	    // Allows 60 seconds per attempt with one retry and a backoff multiplier of 1, and turns
	    // off response caching.
	    this.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1f));
	    this.setShouldCache(false);
	}
	

	@Override
	public String getBodyContentType() {
		// The value is taken from the entity so the header carries the same multipart boundary as
		// the body.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() {
		// Writes the whole entity into memory on each call; on IOException only the bytes written
		// so far are returned.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			entity.writeTo(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toByteArray();
	}
	

	 @Override
	 protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response)  {
		 String strResponse;
		try {
            // Decodes the response with the charset named in its headers, falling back to the
            // platform default when that charset is unsupported.
            strResponse = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            strResponse = new String(response.data);
        }
		
        return com.android.volley.Response.success(strResponse, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

	@Override
	protected void deliverResponse(String response) {
		this.deliverString(response);
	}

	protected void deliverString(String response) {
		listener.onResponse(response);
    }
	
	@Override
	public void enqueue() {
		BuildiumApplication.getRequestQueue().add(this);
	}
	
}
