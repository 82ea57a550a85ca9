package com.cyrarex.Buildium.testing;

import android.widget.CheckBox;
import android.widget.EditText;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.signin.SignInProgressActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;

import org.robolectric.Robolectric;

/** Signs in through the sign-in screen and waits until the home screen's start-up sync is done. */
public final class SignedIn {
    private SignedIn() {
    }

    public static SpringboardActivity springboard(String email) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_edit_username)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_edit_password)).setText("letmein");
        ((CheckBox) signIn.findViewById(R.id.sign_in_checkbox_use_dev_server)).setChecked(true);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        SignInProgressActivity progress = BackendRule.next(signIn, SignInProgressActivity.class);
        SpringboardActivity springboard = BackendRule.next(progress, SpringboardActivity.class);
        BackendRule.idleUntil(() -> SignInPrefs.getLastSyncTime() != 0
                && !BuildiumApplication.getSessionState().isAnyLoading());
        return springboard;
    }
}
