/*
 * Runs Google and Facebook sign-in through controls on the libraries that set the account or a
 * cancelled result. Before each test both are set to cancel, so a test that needs an account sets
 * one first. The tap helper clicks a provider button and returns an OK result to the sign-in
 * screen. The check helper follows the screens to the springboard and reads back the stored token
 * credentials and login name. A listener built as a dynamic proxy records which callback a
 * Facebook Graph answer without an email triggers.
 */
package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;
import com.cyrarex.Buildium.signin.provider.FacebookSignInProvider;
import com.cyrarex.Buildium.signin.provider.SignInProvider;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J3: Google and Facebook sign-in through the stand-ins; a cancelled sign-in shows its message. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void nobodySignedIn() {
        // Both providers start cancelled, so a test without its own account set gets the cancelled
        // path.
        GoogleSignInApi.setSignInCancelled();
        LoginManager.setLoginCancelled();
    }

    /** Taps the provider's button and hands back the provider's answer, as the system would. */
    private SignInActivity tap(int button) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(button).performClick();
        // The result intent is empty, so what sign-in receives comes from the account set on the
        // library, not from the intent.
        Intent providerScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(providerScreen, Activity.RESULT_OK, new Intent());
        return activity;
    }

    private void assertSignedInWith(SignInActivity activity, ProviderType provider) {
        SignInProgressActivity progress = BackendRule.next(activity, SignInProgressActivity.class);
        BackendRule.next(progress, SpringboardActivity.class);
        // The stored token credentials must name the provider used and the account's address.
        Credentials.TokenCredentials stored = SignInPrefs.getTokenCredentials();
        assertEquals(provider, stored.getProvider());
        assertEquals("manager@example.com", stored.getEmail());
        assertEquals("Pat Manager", SignInPrefs.getLogin().getName());
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().needsInitialSync());
    }

    @Test
    public void googleAccountSignsInAndSilentlyAgainOnRelaunch() {
        // The account set here stays set, which lets the relaunch below sign in silently.
        GoogleSignInApi.setSignInAccount("manager@example.com", "google-token-manager");
        assertSignedInWith(tap(R.id.sign_in_button_sign_in_google), ProviderType.GOOGLE);

        int before = backend.server.calls().size();
        // A fresh sign-in screen with no tap must log in again with the stored Google token, seen
        // as a new login call after the count.
        assertSignedInWith(Robolectric.buildActivity(SignInActivity.class).setup().get(), ProviderType.GOOGLE);
        assertTrue(backend.server.calls().subList(before, backend.server.calls().size()).contains("POST /Manager/api/v2/auth/login"));
    }

    @Test
    public void facebookAccountSignsIn() {
        LoginManager.setLoginAccount("facebook-token-manager", "manager@example.com");
        assertSignedInWith(tap(R.id.sign_in_button_sign_in_facebook), ProviderType.FACEBOOK);
    }

    @Test
    public void cancelledSignInsShowTheirMessagesAndOneWithoutEmailFails() {
        tap(R.id.sign_in_button_sign_in_google);
        assertEquals("Google sign in was not completed.", Dialogs.message(Dialogs.showing()));
        // Dismissing the Google dialog lets the next lookup find the Facebook dialog as the one
        // showing.
        Dialogs.showing().dismiss();
        tap(R.id.sign_in_button_sign_in_facebook);
        assertEquals("Facebook sign in was not completed.", Dialogs.message(Dialogs.showing()));
        // Cancelled sign-ins never reach the server.
        assertTrue(backend.server.calls().isEmpty());

        // a Graph answer without the e-mail (none on the account, or an error) fails the Facebook sign-in
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token-manager", "manager@example.com"));
        // The proxy adds each called method's name to the list and returns null for every call;
        // the ternary only turns the add's boolean into that null.
        List<String> told = new ArrayList<>();
        SignInProvider.Listener listener = (SignInProvider.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SignInProvider.Listener.class}, (proxy, method, args) -> told.add(method.getName()) ? null : null);
        // An empty JSON object carries no email field, and no response object is passed.
        new FacebookSignInProvider(RuntimeEnvironment.getApplication(), listener).onCompleted(new JSONObject(), null);
        // Exactly one callback, the failure, must be made.
        assertEquals(Arrays.asList("onSignInFailed"), told);
    }
}
