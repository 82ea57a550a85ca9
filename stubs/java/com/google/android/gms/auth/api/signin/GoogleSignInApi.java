// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google sign-in, not served here).
// getSignInIntent gives a plain action intent to start for result; when its result comes back,
// getSignInResultFromIntent hands back the account set with setSignInAccount(email, idToken), or a cancelled result
// when none is set (the default, and after setSignInCancelled()); the result Intent itself is not read.
// silentSignIn hands back the account of the last successful sign-in, until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String TAG = "GoogleSignInApi";
    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SUCCESS = 0;
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int CANCELED = 16;

    private static GoogleSignInAccount account;
    private static GoogleSignInAccount signedInAccount;

    /**
     * Test hook: the next sign-ins pick the account with this e-mail and ID token.
     */
    public static synchronized void setSignInAccount(String email, String idToken) {
        account = new GoogleSignInAccount(email, idToken);
    }

    /**
     * Test hook: the next sign-ins are cancelled by the user, and no one is signed in any more.
     */
    public static synchronized void setSignInCancelled() {
        account = null;
        signedInAccount = null;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        synchronized (GoogleSignInApi.class) {
            if (account == null) {
                Log.i(TAG, "sign-in cancelled");
                return new GoogleSignInResult(null, new Status(CANCELED));
            }
            signedInAccount = account;
            Log.i(TAG, "signed in: " + account.getEmail());
            return new GoogleSignInResult(account, new Status(SUCCESS));
        }
    }

    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        synchronized (GoogleSignInApi.class) {
            if (signedInAccount == null) {
                return new PendingResult<>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
            }
            return new PendingResult<>(new GoogleSignInResult(signedInAccount, new Status(SUCCESS)));
        }
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        synchronized (GoogleSignInApi.class) {
            signedInAccount = null;
        }
        return new PendingResult<>(new Status(SUCCESS));
    }
}
