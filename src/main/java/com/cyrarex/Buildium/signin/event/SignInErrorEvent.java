package com.cyrarex.Buildium.signin.event;

/**
 * Event fired once an error occurs signing in
 */
public class SignInErrorEvent {
    private final Throwable error;

    public SignInErrorEvent(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}
