package com.cyrarex.Buildium.signin.manager;

import a.a.a.c;

import com.a.a.n;
import com.a.a.s;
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

    private Credentials credentials;
    private final BuildiumApi repository;
    private final Logger logger;
    private final CacheWriter sessionStore;
    private final c eventBus;

    public CachedSignInManager() {
        credentials = null;
        repository = BuildiumApi.create(new DefaultRequestFactory());
        logger = BuildiumApplication.getLogger();
        sessionStore = BuildiumApplication.getCacheWriter();
        eventBus = c.a();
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
        logger.log(3, TAG, String.format("%s setting credentials and looking for subscribers", this));

        this.credentials = credentials;

        eventBus.f(new SignInStartedEvent());
        repository.loadSubscribers(credentials,
                new n.b_2<ResultList<Subscriber>>() {
                    @Override
                    public void a(ResultList<Subscriber> response) {
                        List<Subscriber> list = response.getItems();
                        if (list.isEmpty()) {
                            postStatus(1);
                        } else if (list.size() == 1) {
                            selectSubscriber(CachedSignInManager.this.credentials, list.get(0));
                        } else {
                            postSubscribers(list);
                        }
                    }
                },
                new n.a_2() {
                    @Override
                    public void a(s volleyError) {
                        postError(volleyError);
                    }
                }
        ).x();
    }

    @Override
    public void selectSubscriber(final Credentials credentials, final Subscriber subscriber) {
        if (credentials.getProvider() == ProviderType.O_AUTH) {
        }
    }

    private void postSubscribers(List<Subscriber> subscribers) {
        eventBus.f(new SignInSubscribersEvent(subscribers));
    }

    private void postStatus(int status) {
        eventBus.f(new SignInStatusEvent(status));
    }

    private void postError(s volleyError) {
        eventBus.f(new SignInErrorEvent(volleyError));
    }
}
