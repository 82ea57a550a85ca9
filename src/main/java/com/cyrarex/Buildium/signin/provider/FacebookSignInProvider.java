package com.cyrarex.Buildium.signin.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.GraphResponse;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Provider for signing in using Facebook.
 */
public class FacebookSignInProvider implements GraphRequest.GraphJSONObjectCallback, FacebookCallback<com.facebook.login.LoginResult>, SignInProvider {
    private final CallbackManager callbackManager;
    private final SignInProvider.Listener listener;

    /**
     * Constructs a new provider and registers it for Facebook login callbacks.
     *
     * @param context  Context instance (not used).
     * @param listener Listener to notify of success or failure.
     */
    public FacebookSignInProvider(Context context, SignInProvider.Listener listener) {
        this.callbackManager = CallbackManager.Factory.create();
        this.listener = listener;
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    /**
     * Passes activity results on to the Facebook library.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Notifies the listener that the provider is connected.
     */
    @Override
    public void onConnect() {
        listener.onConnected(this);
    }

    /**
     * Notifies the listener that the provider is disconnected.
     */
    @Override
    public void onDisconnect() {
        listener.onDisconnected(this);
    }

    /**
     * Begins the sign in process. Will eventually notify listeners of success or failure.
     *
     * @param activity Activity to callback on when the result is ready
     */
    @Override
    public void signIn(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("email"));
    }

    /**
     * Tries to sign in without seeking user intervention. Eventually notifies listeners of success or otherwise.
     */
    @Override
    public void trySilentSignIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && accessToken.getPermissions().contains("email")) {
            // Wait for the refreshed token before fetching the email
            new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
                    stopTracking();
                    fetchEmail(newToken);
                }
            }.startTracking();
            AccessToken.refreshCurrentAccessTokenAsync();
        } else {
            listener.onSignInFailed(this);
        }
    }

    /**
     * Performs the sign out operation, clearing all provider credentials.
     */
    @Override
    public void signOut() {
        LoginManager.getInstance().logOut();
        listener.onSignOutSucceeded(this);
    }

    /**
     * No error dialog is shown for Facebook.
     */
    @Override
    public void showErrorDialog(Activity activity) {
    }

    // Facebook Callbacks

    @Override
    public void onSuccess(com.facebook.login.LoginResult loginResult) {
        fetchEmail(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {
        listener.onSignInFailed(this);
    }

    @Override
    public void onError(FacebookException exception) {
        listener.onSignInFailed(this);
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        String email = null;
        if (object != null) {
            email = object.optString("email", null);
        }
        if (email != null) {
            listener.onCredentialsReceived(new Credentials.TokenCredentials(email, AccessToken.getCurrentAccessToken().getToken(), ProviderType.FACEBOOK), this);
        } else {
            listener.onSignInFailed(this);
        }
    }

    private void fetchEmail(AccessToken accessToken) {
        if (accessToken != null && accessToken.getPermissions().contains("email")) {
            GraphRequest request = GraphRequest.newMeRequest(accessToken, this);
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            listener.onSignInFailed(this);
        }
    }
}
