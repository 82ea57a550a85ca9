package com.cyrarex.Buildium.signin.event;

/**
 * Event fired when we receive a response but the status isn't OK (0).
 */
public class SignInStatusEvent {
    private final int status;

    public SignInStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
