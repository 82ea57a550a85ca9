/*
 * Checks that each refusal from the login call ends the progress screen with a message dialog and
 * wipes the stored credentials and subscriber. A stored session whose password was changed is
 * tried first. Then each address in the table is typed into a fresh sign-in screen and must draw
 * its own message. The refusal helper asserts the cleared state, confirms that no way past the
 * refusal remains, and returns the dialog text for comparison.
 */
package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J5: each refusal code of the login answer shows its dialog and clears the stored sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefusalsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Pairs of typed address and expected dialog text; only the first pair's dialog is also
     * captured as a picture.
     */
    private static final String[][] REFUSALS = {
            {"inactive@example.com", "This account is inactive."},
            {"payment@example.com", "Your payment method needs updating on the website."},
            {"password@example.com", "You must change your password on the website."},
            {"firstlogin@example.com", "Please complete your first sign-in on the website."},
            {"upgrade@example.com", "This version of the app is no longer supported."},
            {"usertype@example.com", "This type of user cannot use the app."},
            {"trial@example.com", "Your free trial has expired."},
    };

    /** The dialog that the sign-in progress screen ends with; the stored sign-in is gone by then. */
    private String refusal(SignInActivity activity, String picture) {
        // Waits for the progress screen, then takes the dialog showing on it.
        SignInProgressActivity progress = BackendRule.next(activity, SignInProgressActivity.class);
        Dialog dialog = Dialogs.showing();
        if (picture != null) {
            Dialogs.capture(dialog, picture);
        }
        // Both stored values must already be gone while the dialog is still up.
        assertNull(SignInPrefs.getLastCredentials());
        assertNull(SignInPrefs.getSubscriber());
        // nothing gets past the refusal: the springboard goes back to the sign-in screen
        SpringboardActivity springboard = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        BackendRule.next(springboard, SignInActivity.class);
        // The progress screen is expected to return to sign-in only after its dialog is dismissed.
        dialog.dismiss();
        BackendRule.next(progress, SignInActivity.class);
        // The message is read from the dialog object after dismissal.
        return Dialogs.message(dialog);
    }

    @Test
    public void eachRefusalShowsItsDialogAndClearsTheSignIn() {
        // code 1 on login: a stored session whose password no longer works
        SignedIn.as("manager@example.com");
        // Replacing the stored password makes the automatic resume fail as a wrong password would.
        SignInPrefs.setLastPassword("changed-on-the-website");
        assertEquals("Invalid email or password.",
                refusal(Robolectric.buildActivity(SignInActivity.class).setup().get(), null));

        for (String[] refused : REFUSALS) {
            SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.sign_in_edit_username)).setText(refused[0]);
            ((EditText) activity.findViewById(R.id.sign_in_edit_password)).setText("letmein");
            activity.findViewById(R.id.sign_in_button_sign_in).performClick();
            // The address doubles as the assertion message, so a failure names the refused
            // account; the identity check picks the first row for the picture.
            assertEquals(refused[0], refused[1], refusal(activity, refused == REFUSALS[0] ? "sign-in-inactive" : null));
        }
    }
}
