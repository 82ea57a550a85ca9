/*
 * Volley request that expects a JSON array back and can send either a JSON array or a JSON object
 * as its body. Headers go through RequestHeaders according to the auth flag. The constructor
 * taking an object passes a null body to the superclass and keeps the object, which getBody then
 * serializes in place of the superclass body. enqueue adds the request to the application's shared
 * queue.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.utils.RequestHeaders;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON array request that can also post a JSON object as its body,
 * with the session headers added.
 */
public class AuthenticatedJsonArrayRequest extends JsonArrayRequest implements ApiRequest {

    /**
     * Null when the request was built with a JSONArray body, so getBody falls back to the
     * superclass.
     */
    private final JSONObject jsonBody;
    private boolean authEnabled = true;

    public AuthenticatedJsonArrayRequest(int method, String url, JSONArray requestBody,
                                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, boolean auth) {
        super(method, url, requestBody, listener, errorListener);

        // The array body was already handed to the superclass, so no object body is kept.
        this.jsonBody = null;
        this.authEnabled = auth;

        // 60 second timeout with one retry
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
    }

    public AuthenticatedJsonArrayRequest(int method, String url, JSONObject requestBody,
                                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, boolean auth) {
        super(method, url, null, listener, errorListener);

        this.jsonBody = requestBody;
        this.authEnabled = auth;

        // 60 second timeout with one retry
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The superclass headers are passed with the auth flag to RequestHeaders, which decides
        // what to add.
        return RequestHeaders.withHeaders(super.getHeaders(), authEnabled);
    }

    @Override
    public byte[] getBody() {
        byte[] body;
        try {
            // Uses the UTF-8 bytes of the object body. If that encoding is unavailable, the
            // exception is logged and the superclass body is used; for the object constructor that
            // body was given as null.
            body = jsonBody == null
                        ? super.getBody()
                        : jsonBody.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.d(
                    "Unsupported Encoding while trying to get the bytes of %s using %s",
                    jsonBody, "utf-8");
            body = super.getBody();
        }
        return body;
    }

    @Override
    public void enqueue() {
        BuildiumApplication.getRequestQueue().add(this);
    }
}
