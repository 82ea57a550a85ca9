package com.cyrarex.Buildium.api;

import com.cyrarex.Buildium.BuildiumApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class MultipartUploadRequest extends com.a.a.l<String> implements ApiRequest {

	private final HttpEntity entity;
	private final com.a.a.n.b_2<String> listener;
	
	/**
	 * Creates a new POST request.
	 * @param url URL to post the entity to
	 * @param entity Body to send
	 * @param listener Listener to receive the String response
	 * @param errorListener Error listener
	 */
	public MultipartUploadRequest(String url, HttpEntity entity, final com.a.a.n.b_2<String> listener, com.a.a.n.a_2 errorListener) {
		super(1, url, errorListener);
		this.entity = entity;
		this.listener = listener;
	    this.a(new com.a.a.d(60000, 1, 1f));
	    this.a(false);
	}
	

	@Override
	public String p() {
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] q() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			entity.writeTo(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toByteArray();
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

	@Override
	protected void b(String response) {
		this.deliverString(response);
	}

	protected void deliverString(String response) {
		listener.a(response);
    }
	
	@Override
	public void enqueue() {
		BuildiumApplication.getRequestQueue().a(this);
	}
	
}
