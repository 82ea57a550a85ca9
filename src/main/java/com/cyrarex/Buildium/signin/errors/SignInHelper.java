/*
 * Declares how a sign-in method is turned into user-facing error text, with an enum that names the
 * supported methods and an UNKNOWN value for anything else.
 */
package com.cyrarex.Buildium.signin.errors;

/**
 * Defines a collection of methods to help with facilitation regarding
 * user interaction with application data related to
 * sign in form presentation.
 */
public interface SignInHelper {

    /**
     * Represents the different key states of
     * allowed sign in methods.
     */
    enum SignInMethod {
        GOOGLE,
        FACEBOOK,
        BUILDIUM,
        /**
         * The implementation maps a null method to this value and gives it the fallback message.
         */
        UNKNOWN
    }

    /**
     * Retrieves the user-facing text associated with
     * the provided SignInMethod. Ideally, this might be
     * used to display custom error messages.
     *
     * @param signInMethod The method of account sign in to
     * provide the error for.
     *
     * @return A string representing the custom error message
     *  for the provided sign in method.
     */
    String labelFor(SignInMethod signInMethod);

}
