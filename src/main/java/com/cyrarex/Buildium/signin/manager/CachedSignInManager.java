/*
 * Signs in while holding the credentials only in a field of this object; the chosen subscriber is
 * read from and cleared in SignInPrefs. setCredentials posts a sticky started event, then asks the
 * API for the subscribers that match the credentials. The asynchronous answer becomes a status,
 * subscribers or error event on the default EventBus, or a call to selectSubscriber when exactly
 * one subscriber matches. Listeners such as SignInEvents pick these events up.
 */
package com.cyrarex.Buildium.signin.manager;

import android.util.Log;

import de.greenrobot.event.EventBus;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.BuildiumApi;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.cache.CacheWriter;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.signin.event.SignInErrorEvent;
import com.cyrarex.Buildium.signin.event.SignInStartedEvent;
import com.cyrarex.Buildium.signin.event.SignInStatusEvent;
import com.cyrarex.Buildium.signin.event.SignInSubscribersEvent;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.Logger;

import java.util.List;

/**
 * Sign in manager that keeps the credentials in memory only.
 */
public class CachedSignInManager implements SignInManager {
    private static final String TAG = CachedSignInManager.class.getSimpleName();

    /**
     * Null until setCredentials runs and again after clearCredentials; lost when this object is
     * gone.
     */
    private Credentials credentials;
    private final BuildiumApi repository;
    private final Logger logger;
    private final CacheWriter sessionStore;
    private final EventBus eventBus;

    public CachedSignInManager() {
        credentials = null;
        repository = BuildiumApi.create(new DefaultRequestFactory());
        logger = BuildiumApplication.getCrashlyticsLogger();
        sessionStore = BuildiumApplication.getCacheWriter();
        eventBus = EventBus.getDefault();
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public Subscriber getSubscriber() {
        return SignInPrefs.getSubscriber();
    }

    @Override
    public void clearCredentials() {
        credentials = null;
    }

    @Override
    public void clearSession() {
        SignInPrefs.clearSubscriber();
    }

    @Override
    public void setCredentials(final Credentials credentials) {
        logger.log(Log.DEBUG, TAG, String.format("%s setting credentials and looking for subscribers", this));

        this.credentials = credentials;

        // Posted before the request is queued, so a view that registers after this call still sees
        // the start.
        eventBus.postSticky(new SignInStartedEvent());
        repository.lookupSubscriber(credentials,
                new Response.Listener<ResultList<Subscriber>>() {
                    @Override
                    public void onResponse(ResultList<Subscriber> response) {
                        // Zero matches post status 1, one match is selected without asking, and
                        // two or more are posted for the user to choose; for example, a list of
                        // three gives a SignInSubscribersEvent holding all three.
                        List<Subscriber> list = response.getItems();
                        if (list.isEmpty()) {
                            postStatus(1);
                        } else if (list.size() == 1) {
                            // Reads the field when the response arrives rather than the parameter,
                            // so a clearCredentials call in between passes null.
                            selectSubscriber(CachedSignInManager.this.credentials, list.get(0));
                        } else {
                            postSubscribers(list);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network and server failures reach the view as a SignInErrorEvent
                        // carrying the VolleyError.
                        postError(volleyError);
                    }
                }
        ).enqueue();
    }

    @Override
    public void selectSubscriber(final Credentials credentials, final Subscriber subscriber) {
        if (credentials.getProvider() == ProviderType.O_AUTH) {
        }
    }

    private void postSubscribers(List<Subscriber> subscribers) {
        eventBus.postSticky(new SignInSubscribersEvent(subscribers));
    }

    /**
     * Every post here is sticky, so the last event of each type waits for a subscriber that
     * registers late.
     */
    private void postStatus(int status) {
        eventBus.postSticky(new SignInStatusEvent(status));
    }

    private void postError(VolleyError volleyError) {
        eventBus.postSticky(new SignInErrorEvent(volleyError));
    }
}
