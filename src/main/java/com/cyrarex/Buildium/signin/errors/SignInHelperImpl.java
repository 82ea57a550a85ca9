/*
 * Resolves the sign-in error message for a method by switching on the enum and reading the
 * matching string resource through the context the helper was built with; null and UNKNOWN both
 * end at the fallback string.
 */
package com.cyrarex.Buildium.signin.errors;

import android.content.Context;

import com.cyrarex.Buildium.R;

/**
 * Default implementation of {@link SignInHelper}.
 */
public class SignInHelperImpl implements SignInHelper {

    // The context of the user's current state, used to access
    // string resources.
    private final Context context;

    // Constructor for sign in helper instance.
    public SignInHelperImpl(Context context) {
        // The context is held for the life of the helper and must be able to resolve the app's
        // string resources whenever labelFor runs.
        this.context = context;
    }

    /**
     * Retrieves the user-facing text associated with
     * the provided SignInMethod. Ideally, this might be
     * used to display custom error messages.
     *
     * @param signInMethod The method of account sign in to
     *                     provide the error for.
     *
     * @return A string representing the custom error message
     * for the provided sign in method.
     */
    @Override
    public String labelFor(SignInMethod signInMethod) {
        // Null is mapped to UNKNOWN first because switching on a null enum reference throws a
        // NullPointerException.
        if (signInMethod == null) {
            signInMethod = SignInMethod.UNKNOWN;
        }

        String errorMessage;

        switch (signInMethod) {
            case GOOGLE: {
                errorMessage = context.getString(
                        R.string.sign_in_progress_text_invalid_google_account_error);
            }
            break;

            case FACEBOOK: {
                errorMessage = context.getString(
                        R.string.sign_in_progress_text_invalid_facebook_account_error);
            }
            break;

            case BUILDIUM: {
                errorMessage = context.getString(
                        R.string.sign_in_progress_text_invalid_username_password_error);
            }
            break;

            // UNKNOWN, and any null mapped to it above, land here and get the generic fallback
            // message.
            default: {
                errorMessage = context.getString(
                        R.string.sign_in_progress_text_invalid_account_fallback_error);
            }
        }

        return errorMessage;
    }

}
