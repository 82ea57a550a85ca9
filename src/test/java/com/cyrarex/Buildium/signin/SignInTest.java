/*
 * Exercises the email-and-password sign-in screen. A good password reaches the springboard and
 * stores the subscriber and login. A wrong one shows the refusal dialog and stores nothing. Empty
 * fields show field errors without any request, and the support link shows a toast when no phone
 * app can take the call. The typing helper builds a fresh screen on each call, fills both fields
 * and taps sign-in.
 */
package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Returns the screen right after the tap, before any screen change has been waited for.
     */
    private SignInActivity typeAndSignIn(String email, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_edit_username)).setText(email);
        ((EditText) activity.findViewById(R.id.sign_in_edit_password)).setText(password);
        activity.findViewById(R.id.sign_in_button_sign_in).performClick();
        return activity;
    }

    @Test
    public void signInWithPasswordOpensSpringboard() {
        SignInActivity activity = typeAndSignIn("manager@example.com", "letmein");
        SignInProgressActivity progress = BackendRule.next(activity, SignInProgressActivity.class);
        SpringboardActivity springboard = BackendRule.next(progress, SpringboardActivity.class);
        assertNotNull(springboard);
        // The subscriber name comes from the rule's server answer and is stored by the sign-in.
        assertEquals("Oak Street Property Management", SignInPrefs.getSubscriber().getName());
        assertNotNull(SignInPrefs.getLogin());
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().needsInitialSync());
    }

    @Test
    public void supportCallWithoutAPhoneAppShowsAMessage() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws, which
        // reaches the screen's no-phone-app message.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.sunset_message).performClick();
        assertEquals("No app found to handle this action", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyEmailAndPasswordShowTheirErrorsAndSendNothing() {
        SignInActivity activity = typeAndSignIn("", "");
        BackendRule.idleUntil(() -> true);
        assertEquals("Email address was empty", ((EditText) activity.findViewById(R.id.sign_in_edit_username)).getError().toString());
        assertEquals("Password was empty", ((EditText) activity.findViewById(R.id.sign_in_edit_password)).getError().toString());
        // No progress screen starts and the server saw no call, so validation stops sign-in before
        // any request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(backend.server.calls().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheInvalidCredentialsMessage() {
        SignInActivity activity = typeAndSignIn("manager@example.com", "wrong");
        BackendRule.next(activity, SignInProgressActivity.class);
        android.app.Dialog dialog = Dialogs.showing();
        // Saves a picture of the refusal dialog under this name.
        Dialogs.capture(dialog, "sign-in-refused");
        assertEquals("Invalid email or password.", Dialogs.message(dialog));
        // A refused password leaves neither credentials nor a login stored.
        assertNull(SignInPrefs.getLastCredentials());
        assertNull(SignInPrefs.getLogin());
    }
}
