/*
 * Volley JSON object request whose headers go through RequestHeaders with an auth flag, and which
 * adds itself to the application's shared queue. Both constructors set a 60-second timeout with
 * one retry.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.utils.RequestHeaders;

import java.util.Map;

import org.json.JSONObject;

/**
 * The vanilla Volley JsonObjectRequest except
 * with the user session injected into the headers.
 */
public class AuthenticatedJsonObjectRequest extends JsonObjectRequest implements ApiRequest {

    /**
     * Stays true with the five-argument constructor; only the six-argument one can turn it off.
     */
    private boolean authEnabled = true;

    public AuthenticatedJsonObjectRequest(int method, String url, JSONObject requestBody,
                                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
    }

    public AuthenticatedJsonObjectRequest(int method, String url, JSONObject requestBody,
                                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean auth) {
        this(method, url, requestBody, listener, errorListener);
        // Set after delegating, so the flag given here overrides the default of true.
        this.authEnabled = auth;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return RequestHeaders.withHeaders(super.getHeaders(), authEnabled);
    }

    @Override
    public void enqueue() {
        BuildiumApplication.getRequestQueue().add(this);
    }
}
