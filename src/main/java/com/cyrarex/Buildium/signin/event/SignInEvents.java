/*
 * Bridges sign-in events from the default EventBus to a View on the main thread. register
 * subscribes with sticky delivery, so the latest event of each type posted before registration is
 * delivered right away. Each handler then removes that sticky event so it is not replayed on a
 * later register. Callers pair register with unregister around the view's lifetime.
 */
package com.cyrarex.Buildium.signin.event;

import android.content.Context;
import android.util.Log;

import de.greenrobot.event.EventBus;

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

    /**
     * Logs at debug level when this object is already registered, then registers anyway; the log
     * names both this object and the view's context.
     */
    public void register() {
        if (EventBus.getDefault().isRegistered(this)) {
            BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s for %s already registered on EventBus", this, view.getContext()));
        }

        EventBus.getDefault().registerSticky(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Removing the sticky event first means a view that registers again later does not receive the
     * same event twice.
     */
    public void onEventMainThread(SignInStartedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        view.onSignInStarted();
    }

    public void onEventMainThread(SignInSuccessEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        view.onSignInSucceeded();
    }

    public void onEventMainThread(SignInSubscribersEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        view.showSubscribers(event.getSubscribers());
    }

    public void onEventMainThread(SignInStatusEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        view.showSignInStatus(event.getStatus());
    }

    public void onEventMainThread(SignInErrorEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        view.showError(event.getError());
    }
}
