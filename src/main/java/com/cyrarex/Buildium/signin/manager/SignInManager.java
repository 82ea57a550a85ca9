/*
 * Contract for holding sign-in credentials and the chosen subscriber; setCredentials and
 * selectSubscriber start asynchronous work whose outcome the implementations report as events.
 */
package com.cyrarex.Buildium.signin.manager;

import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.signin.model.Credentials;

/**
 * Manages the sign in credentials and the selected subscriber.
 */
public interface SignInManager {

    Credentials getCredentials();

    Subscriber getSubscriber();

    void setCredentials(Credentials credentials);

    void selectSubscriber(Credentials credentials, Subscriber subscriber);

    void clearCredentials();

    void clearSession();

}
