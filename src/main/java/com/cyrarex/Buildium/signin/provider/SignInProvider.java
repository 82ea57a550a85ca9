package com.cyrarex.Buildium.signin.provider;

import android.app.Activity;
import android.content.Intent;

import com.cyrarex.Buildium.signin.model.Credentials;

/**
 * Interface required by classes that will want to provide credentials for accessing the service.
 */
public interface SignInProvider {
    /**
     * Gives the provider the chance to connect it's underlying provider to the activity
     */
    void onConnect();

    /**
     * Gives the provider the chance to disconnect it's underlying provider from the activity
     */
    void onDisconnect();

    /**
     * Will cause the provider to shown its dialog in response to a previously received error (through provider listener).
     */
    void showErrorDialog(Activity activity);

    /**
     * Instructs the provider to begin its sign in process. You should have previously registered a listener.
     *
     * @param activity callback mechanism for the nested provider
     */
    void signIn(Activity activity);

    /**
     * Instructs the provider to begin a sign in process that does not require user interaction. You should have previously registered a listener.
     */
    void trySilentSignIn();

    /**
     * Instructs the provider to sign out. You should have previously registered a listener.
     */
    void signOut();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Interface to be notified of state changes in the provider.
     */
    interface Listener {
        /**
         * Called when the provider connects
         */
        void onConnected(SignInProvider provider);

        /**
         * Called when the provider disconnects
         */
        void onDisconnected(SignInProvider provider);

        /**
         * Called when an error occurs signing in.
         */
        void onSignInFailed(SignInProvider provider);

        /**
         * Called when signing out succeeds.
         */
        void onSignOutSucceeded(SignInProvider provider);

        /**
         * Called when signing out fails.
         */
        void onSignOutFailed(SignInProvider provider);

        /**
         * Called when the provider fails to connect.
         */
        void onProviderError(SignInProvider provider);

        /**
         * Called when signing in succeeds
         */
        void onCredentialsReceived(Credentials.TokenCredentials credentials, SignInProvider provider);
    }
}
