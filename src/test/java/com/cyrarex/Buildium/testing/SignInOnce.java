package com.cyrarex.Buildium.testing;

import android.widget.CheckBox;
import android.widget.EditText;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.signin.SignInProgressActivity;

import org.robolectric.Robolectric;

/** Signs the manager in through the sign-in screen and waits for the springboard's start-up sync. */
public final class SignInOnce {
    private SignInOnce() {
    }

    public static SpringboardActivity springboard() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_edit_username)).setText("manager@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_edit_password)).setText("letmein");
        ((CheckBox) signIn.findViewById(R.id.sign_in_checkbox_use_dev_server)).setChecked(true);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        SignInProgressActivity progress = BackendRule.next(signIn, SignInProgressActivity.class);
        SpringboardActivity springboard = BackendRule.next(progress, SpringboardActivity.class);
        BackendRule.idleUntil(() -> !BuildiumApplication.getSessionState().needsInitialSync()
                && !BuildiumApplication.getSessionState().isAnyLoading());
        return springboard;
    }
}
