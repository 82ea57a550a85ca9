package com.cyrarex.Buildium.signin.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.a_2;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.b_2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.e;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;

/**
 * Provider for signing in using Google.
 */
public class GoogleSignInProvider implements c.b_2, c.c_2, SignInProvider {
    private final c apiClient;
    private final SignInProvider.Listener listener;
    private ConnectionResult connectionResult;

    public static GoogleSignInOptions buildSignInOptions(Context context) {
        return new GoogleSignInOptions.a_2(GoogleSignInOptions.d_3)
                .b()
                .a(context.getString(R.string.google_server_client_id))
                .d();
    }

    public GoogleSignInProvider(Context context, SignInProvider.Listener listener) {
        this.listener = listener;
        this.apiClient = new c.a_2(context)
                .a((c.b_2) this)
                .a((c.c_2) this)
                .a(a_2.f, buildSignInOptions(context))
                .b();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            b_2 result = a_2.k.a(data);
            if (result.c()) {
                listener.onCredentialsReceived(new Credentials.TokenCredentials(result.a().c(), result.a().b(), ProviderType.GOOGLE), this);
            } else {
                listener.onSignInFailed(this);
            }
        }
    }

    @Override
    public void onConnect() {
        apiClient.e();
    }

    @Override
    public void onDisconnect() {
        apiClient.g();
        listener.onDisconnected(this);
    }

    @Override
    public void signIn(Activity activity) {
        activity.startActivityForResult(a_2.k.a(apiClient), 0);
    }

    @Override
    public void trySilentSignIn() {
        a_2.k.b(apiClient).a(new i<b_2>() {
            @Override
            public void a(b_2 googleSignInResult) {
                if (googleSignInResult.c()) {
                    listener.onCredentialsReceived(new Credentials.TokenCredentials(googleSignInResult.a().c(), googleSignInResult.a().b(), ProviderType.GOOGLE), GoogleSignInProvider.this);
                } else {
                    listener.onSignInFailed(GoogleSignInProvider.this);
                }
            }
        });
    }

    @Override
    public void signOut() {
        a_2.k.c(apiClient).a(new i<Status>() {
            @Override
            public void a(Status status) {
                if (status.e()) {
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
            e.a(connectionResult.c(), activity, 1).show();
        }
    }

    @Override
    public void a(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
        listener.onProviderError(this);
    }

    @Override
    public void a(Bundle bundle) {
        this.connectionResult = null;
        listener.onConnected(this);
    }

    @Override
    public void a(int status) {
        this.connectionResult = null;
        listener.onDisconnected(this);
    }
}
