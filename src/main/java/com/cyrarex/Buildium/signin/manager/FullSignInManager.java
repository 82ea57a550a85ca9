/*
 * Signs in while persisting both the credentials and the chosen subscriber through SignInPrefs, so
 * they outlive this object. setCredentials stores the credentials, posts a sticky started event
 * and looks up matching subscribers. selectSubscriber stores the choice and performs the login
 * call; it is reached either from a single match or from the caller after a
 * SignInSubscribersEvent. Each outcome becomes a sticky event on the default EventBus, except a
 * missing login record, which is only reported to the logger.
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
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.signin.event.SignInErrorEvent;
import com.cyrarex.Buildium.signin.event.SignInStartedEvent;
import com.cyrarex.Buildium.signin.event.SignInStatusEvent;
import com.cyrarex.Buildium.signin.event.SignInSubscribersEvent;
import com.cyrarex.Buildium.signin.event.SignInSuccessEvent;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.Logger;

import java.util.List;

/**
 * Sign in manager that stores the credentials and the selected subscriber.
 */
public class FullSignInManager implements SignInManager {
    private static final String TAG = FullSignInManager.class.getSimpleName();

    private final BuildiumApi repository;
    private final Logger logger;
    private final CacheWriter sessionStore;
    private final EventBus eventBus;

    public FullSignInManager() {
        repository = BuildiumApi.create(new DefaultRequestFactory());
        logger = BuildiumApplication.getCrashlyticsLogger();
        sessionStore = BuildiumApplication.getCacheWriter();
        eventBus = EventBus.getDefault();
    }

    @Override
    public Credentials getCredentials() {
        // Reads back what setCredentials or selectSubscriber last stored.
        return SignInPrefs.getLastCredentials();
    }

    @Override
    public Subscriber getSubscriber() {
        return SignInPrefs.getSubscriber();
    }

    @Override
    public void clearCredentials() {
        SignInPrefs.clearLastLogin();
    }

    @Override
    public void clearSession() {
        SignInPrefs.clearSubscriber();
    }

    @Override
    public void setCredentials(final Credentials credentials) {
        logger.log(Log.DEBUG, TAG, String.format("%s setting credentials and looking for subscribers", this));

        SignInPrefs.setLastCredentials(credentials);

        eventBus.postSticky(new SignInStartedEvent());
        repository.lookupSubscriber(credentials,
                new Response.Listener<ResultList<Subscriber>>() {
                    @Override
                    public void onResponse(ResultList<Subscriber> response) {
                        List<Subscriber> list = response.getItems();
                        // Branches the same way as the lookup in CachedSignInManager: no matches
                        // post status 1, one match is selected at once, and more go to the view as
                        // a list.
                        if (list.isEmpty()) {
                            postStatus(1);
                        } else if (list.size() == 1) {
                            // Uses the captured parameter, which holds the same credentials just
                            // stored.
                            selectSubscriber(credentials, list.get(0));
                        } else {
                            postSubscribers(list);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        postError(volleyError);
                    }
                }
        ).enqueue();
    }

    @Override
    public void selectSubscriber(final Credentials credentials, final Subscriber subscriber) {
        logger.log(Log.DEBUG, TAG, String.format("%s setting subscriber", this));
        // Stores both before the request, so they persist whether or not the login then succeeds.
        SignInPrefs.setLastCredentials(credentials);
        SignInPrefs.setSubscriber(subscriber);

        // Posted again so that a view which only calls selectSubscriber still sees sign-in begin.
        eventBus.postSticky(new SignInStartedEvent());
        // The listener is wrapped by the session store's loginResponseCallback. Its Boolean
        // argument is ignored, and the result is read from SignInPrefs.getLogin() instead.
        repository.login(credentials, sessionStore.loginResponseCallback(new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        final UserSession login = SignInPrefs.getLogin();
                        // Status code 0 means signed in; any other code, for example 3, is posted
                        // unchanged as a SignInStatusEvent for the view to show.
                        if (login == null) {
                            postNullResponseError();
                        } else if (login.getStatusCode() != 0) {
                            postStatus(login.getStatusCode());
                        } else {
                            postSignedIn();
                        }
                    }
                })
                ,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Transport failures of the login call end as a SignInErrorEvent, the same
                        // as lookup failures.
                        postError(volleyError);
                    }
                }
        ).enqueue();
    }

    private void postSignedIn() {
        eventBus.postSticky(new SignInSuccessEvent());
    }

    private void postSubscribers(List<Subscriber> subscribers) {
        eventBus.postSticky(new SignInSubscribersEvent(subscribers));
    }

    private void postStatus(int status) {
        eventBus.postSticky(new SignInStatusEvent(status));
    }

    private void postError(VolleyError volleyError) {
        eventBus.postSticky(new SignInErrorEvent(volleyError));
    }

    /**
     * Sends a NullPointerException to the logger; no bus event is posted for this case.
     */
    private void postNullResponseError() {
        logger.logException(new NullPointerException("Parameter 'loginResponse' is unexpectedly null"));
    }
}
