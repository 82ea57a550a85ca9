package com.cyrarex.Buildium.testing;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.storage.SignInPrefs;

import org.robolectric.Robolectric;

import de.greenrobot.event.EventBus;

/** A signed-in state reached through the app's own sign-in manager and start-up sync. */
public final class SignedIn {
    private SignedIn() {
    }

    /** Signs in with the seed's password and waits until the login is stored. */
    public static void as(String email) {
        BuildiumApplication.getSignInManager().setCredentials(new Credentials.UsernameCredentials(email, "letmein"));
        BackendRule.idleUntil(() -> SignInPrefs.getLogin() != null && EventBus.getDefault().getStickyEvent(
                com.cyrarex.Buildium.signin.event.SignInSuccessEvent.class) != null);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Signs in and opens the springboard, waiting until its start-up sync has filled the database. */
    public static SpringboardActivity springboard(String email) {
        as(email);
        SpringboardActivity activity = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().needsInitialSync()
                && !BuildiumApplication.getDataSyncManager().isAnyLoading());
        return activity;
    }
}
