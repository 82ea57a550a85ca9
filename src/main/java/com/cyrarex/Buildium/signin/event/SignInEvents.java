package com.cyrarex.Buildium.signin.event;

import android.content.Context;

import a.a.a.c;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Subscriber;

import java.util.List;

/**
 * Consumes and delegates sign in specific events
 */
public class SignInEvents {
    private static final String TAG = SignInEvents.class.getSimpleName();

    private final View view;

    public interface View {
        void onSignInStarted();

        void onSignInSucceeded();

        void showSignInStatus(int signInStatus);

        void showError(Throwable error);

        void showSubscribers(List<Subscriber> subscribers);

        Context getContext();
    }

    public SignInEvents(View view) {
        this.view = view;
    }

    public void register() {
        if (c.a().c(this)) {
            BuildiumApplication.getLogger().log(3, TAG, String.format("%s for %s already registered on EventBus", this, view.getContext()));
        }

        c.a().b(this);
    }

    public void unregister() {
        c.a().d(this);
    }

    public void onEventMainThread(SignInStartedEvent event) {
        c.a().g(event);

        view.onSignInStarted();
    }

    public void onEventMainThread(SignInSuccessEvent event) {
        c.a().g(event);

        view.onSignInSucceeded();
    }

    public void onEventMainThread(SignInSubscribersEvent event) {
        c.a().g(event);

        view.showSubscribers(event.getSubscribers());
    }

    public void onEventMainThread(SignInStatusEvent event) {
        c.a().g(event);

        view.showSignInStatus(event.getStatus());
    }

    public void onEventMainThread(SignInErrorEvent event) {
        c.a().g(event);

        view.showError(event.getError());
    }
}
