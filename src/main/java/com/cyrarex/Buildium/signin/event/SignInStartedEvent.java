/*
 * Carries no data; its type alone marks that sign-in has begun.
 */
package com.cyrarex.Buildium.signin.event;

public class SignInStartedEvent {
}
