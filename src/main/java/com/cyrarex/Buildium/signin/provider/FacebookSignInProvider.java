package com.cyrarex.Buildium.signin.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.d;
import com.facebook.e;
import com.facebook.g;
import com.facebook.i;
import com.facebook.login.f;
import com.facebook.q;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Provider for signing in using Facebook.
 */
public class FacebookSignInProvider implements GraphRequest.c, g<com.facebook.login.g>, SignInProvider {
    private final e callbackManager;
    private final SignInProvider.Listener listener;

    /**
     * Constructs a new provider and registers it for Facebook login callbacks.
     *
     * @param context  Context instance (not used).
     * @param listener Listener to notify of success or failure.
     */
    public FacebookSignInProvider(Context context, SignInProvider.Listener listener) {
        this.callbackManager = e.a_2.a();
        this.listener = listener;
        f.a().a(callbackManager, this);
    }

    /**
     * Passes activity results on to the Facebook library.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.a(requestCode, resultCode, data);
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
        f.a().a(activity, Collections.singletonList("email"));
    }

    /**
     * Tries to sign in without seeking user intervention. Eventually notifies listeners of success or otherwise.
     */
    @Override
    public void trySilentSignIn() {
        AccessToken accessToken = AccessToken.a();
        if (accessToken != null && accessToken.e().contains("email")) {
            // Wait for the refreshed token before fetching the email
            new d() {
                @Override
                protected void a(AccessToken oldToken, AccessToken newToken) {
                    b();
                    fetchEmail(newToken);
                }
            }.a();
            AccessToken.b();
        } else {
            listener.onSignInFailed(this);
        }
    }

    /**
     * Performs the sign out operation, clearing all provider credentials.
     */
    @Override
    public void signOut() {
        f.a().b();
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
    public void a(com.facebook.login.g loginResult) {
        fetchEmail(loginResult.a());
    }

    @Override
    public void a() {
        listener.onSignInFailed(this);
    }

    @Override
    public void a(i exception) {
        listener.onSignInFailed(this);
    }

    @Override
    public void a(JSONObject object, q response) {
        String email = null;
        if (object != null) {
            email = object.optString("email");
        }
        if (email != null) {
            listener.onCredentialsReceived(new Credentials.TokenCredentials(email, AccessToken.a().c(), ProviderType.FACEBOOK), this);
        } else {
            listener.onSignInFailed(this);
        }
    }

    private void fetchEmail(AccessToken accessToken) {
        if (accessToken != null && accessToken.e().contains("email")) {
            GraphRequest request = GraphRequest.a(accessToken, this);
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.a(parameters);
            request.j();
        } else {
            listener.onSignInFailed(this);
        }
    }
}
