package com.cyrarex.Buildium.signin.event;

/**
 * Event fired when sign in is successful
 */
public class SignInSuccessEvent {

}
