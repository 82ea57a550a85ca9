package com.cyrarex.Buildium.signin.event;

import com.cyrarex.Buildium.data.Subscriber;

import java.util.List;

/**
 * Event fired when we successfully get subscribers for the credentials but need another step to
 * choose which subscriber.
 */
public class SignInSubscribersEvent {
    private final List<Subscriber> subscribers;

    public SignInSubscribersEvent(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }
}
