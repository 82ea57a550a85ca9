/*
 * Signs in with a Google account through a GoogleApiClient configured for email and an ID token,
 * and reports each outcome to a SignInProvider.Listener. onConnect starts the client connection,
 * whose callbacks relay connected, suspended or failed states to the listener. signIn starts the
 * account picker activity, and onActivityResult turns its result into TokenCredentials;
 * trySilentSignIn does the same without user interaction. The last connection failure is kept so
 * that showErrorDialog can show the matching Play services dialog.
 */
package com.cyrarex.Buildium.signin.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;

/**
 * Provider for signing in using Google.
 */
public class GoogleSignInProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SignInProvider {
    private final GoogleApiClient apiClient;
    private final SignInProvider.Listener listener;
    /**
     * Set by onConnectionFailed and cleared by onConnected and onConnectionSuspended; null means
     * there is no error to show.
     */
    private ConnectionResult connectionResult;

    /**
     * Asks for the email and an ID token issued for the server client id from resources; these
     * become the email and token of the credentials.
     */
    public static GoogleSignInOptions buildSignInOptions(Context context) {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.google_server_client_id))
                .build();
    }

    public GoogleSignInProvider(Context context, SignInProvider.Listener listener) {
        this.listener = listener;
        this.apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, buildSignInOptions(context))
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the one used in signIn; results for other codes are ignored here.
        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                listener.onCredentialsReceived(new Credentials.TokenCredentials(result.getSignInAccount().getEmail(), result.getSignInAccount().getIdToken(), ProviderType.GOOGLE), this);
            } else {
                listener.onSignInFailed(this);
            }
        }
    }

    @Override
    public void onConnect() {
        // Only starts connecting; the listener hears onConnected later through the
        // onConnected(Bundle) callback.
        apiClient.connect();
    }

    @Override
    public void onDisconnect() {
        // Unlike connecting, disconnecting tells the listener right away rather than waiting for a
        // callback.
        apiClient.disconnect();
        listener.onDisconnected(this);
    }

    @Override
    public void signIn(Activity activity) {
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), 0);
    }

    @Override
    public void trySilentSignIn() {
        // Runs asynchronously; success gives the same TokenCredentials as an interactive sign-in,
        // and anything else counts as a failed sign-in.
        Auth.GoogleSignInApi.silentSignIn(apiClient).setResultCallback(new ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(GoogleSignInResult googleSignInResult) {
                if (googleSignInResult.isSuccess()) {
                    listener.onCredentialsReceived(new Credentials.TokenCredentials(googleSignInResult.getSignInAccount().getEmail(), googleSignInResult.getSignInAccount().getIdToken(), ProviderType.GOOGLE), GoogleSignInProvider.this);
                } else {
                    listener.onSignInFailed(GoogleSignInProvider.this);
                }
            }
        });
    }

    @Override
    public void signOut() {
        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    listener.onSignOutSucceeded(GoogleSignInProvider.this);
                } else {
                    listener.onSignOutFailed(GoogleSignInProvider.this);
                }
            }
        });
    }

    @Override
    public void showErrorDialog(Activity activity) {
        if (connectionResult != null) {
            // Request code 1 keeps the dialog's result apart from the sign-in result, which uses
            // 0.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 1).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
        // Stored before notifying, so a listener can call showErrorDialog straight from
        // onProviderError.
        listener.onProviderError(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        this.connectionResult = null;
        listener.onConnected(this);
    }

    @Override
    public void onConnectionSuspended(int status) {
        this.connectionResult = null;
        listener.onDisconnected(this);
    }
}
