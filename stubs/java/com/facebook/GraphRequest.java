// Stand-in for com.facebook.GraphRequest (Facebook SDK 4.x, not served here): a "me" request answers, on the main
// thread, with the e-mail that its access token carries (when the "fields" parameter, if set, asks for it).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask; no network
     * call is made, and the answer is built from the token alone.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = parameters.getString("fields");
        String email = accessToken != null ? accessToken.getEmail() : null;
        if (email != null && (fields == null || Arrays.asList(fields.split(",")).contains("email"))) {
            try {
                me.put("email", email);
            } catch (JSONException e) {
                Log.w(TAG, "could not answer the me request", e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
