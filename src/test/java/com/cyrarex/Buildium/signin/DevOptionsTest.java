/*
 * Drives the debug sign-in screen end to end against the rule's local server. The first logo tap
 * leaves the developer options hidden and the second shows them. A dialog then points sign-in at
 * the local host, and a sign-in reaches the springboard. The same dialog's reset brings back the
 * default host. Last, the settings screen must lack its debug entries. The helpers read
 * Robolectric's latest-dialog state, so each step waits for that dialog to show or close before
 * using it.
 */
package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SettingsActivity;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J6: in this debug build the sign-in screen's developer options choose the server; staging's settings stay hidden. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevOptionsTest {
    /**
     * A fresh rule per test; its server keeps a list of the calls it received as method-and-path
     * strings, which the assertions below search.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** Taps "Edit development server" and returns the dialog it opens, with its host field. */
    private static android.support.v7.app.AlertDialog editDevServer(SignInActivity signIn) {
        // The wait covers a dialog that shows later than the click returns; the cast assumes the
        // support-library dialog class.
        signIn.findViewById(R.id.sign_in_button_edit_dev_server).performClick();
        BackendRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText hostField(android.support.v7.app.AlertDialog dialog) {
        // The host editor is taken as the first child of the dialog's custom-view container, so a
        // different dialog layout breaks this cast.
        return (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void developerOptionsChooseTheServerToSignInTo() {
        // a new install: no server chosen yet
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs.local_storage2", Context.MODE_PRIVATE).edit()
                .clear().commit();
        // The preferences were cleared and committed synchronously just above, so the screen is
        // built with no server chosen by an earlier test.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        View options = signIn.findViewById(R.id.sign_in_layout_dev_options);
        View logo = signIn.findViewById(R.id.sign_in_logo);
        // Visibility is checked after each tap because only the second tap shows the options.
        logo.performClick();
        assertEquals(View.GONE, options.getVisibility());
        logo.performClick();
        assertEquals(View.VISIBLE, options.getVisibility());

        // With the dev-server box ticked, the dialog's field starts at the default staging host,
        // as the next assertion shows.
        signIn.findViewById(R.id.sign_in_checkbox_use_dev_server).performClick();
        android.support.v7.app.AlertDialog dialog = editDevServer(signIn);
        assertEquals("signin.managebuildingstaging.com", hostField(dialog).getText().toString());
        // Pointing the host at the rule's server makes the sign-in below reach it rather than a
        // remote host.
        hostField(dialog).setText(backend.server.host());
        // Saves a picture of the dialog under this name before it is confirmed.
        Dialogs.capture(dialog, "dev-server");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps the sign-in fields from being used while it is
        // still up.
        BackendRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) signIn.findViewById(R.id.sign_in_edit_username)).setText("manager@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_edit_password)).setText("letmein");
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        // The sign-in must pass through the progress screen to the springboard, and the subscriber
        // lookup call shows the chosen server answered.
        SignInProgressActivity progress = BackendRule.next(signIn, SignInProgressActivity.class);
        BackendRule.next(progress, SpringboardActivity.class);
        assertTrue(backend.server.calls().contains("POST /Manager/api/v2/subscribers/lookup"));
        // Lets the sync started by the sign-in finish before the dialog is opened again.
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().needsInitialSync());

        dialog = editDevServer(signIn);
        // The neutral button resets the host; reopening the dialog must show the default value
        // again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        BackendRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("signin.managebuildingstaging.com", hostField(editDevServer(signIn)).getText().toString());

        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // In this build the debug and cookie-invalidation preferences are absent from the settings
        // screen.
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_debug)));
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_invalidate_cookie)));
    }
}
