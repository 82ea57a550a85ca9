/*
 * Static helpers that turn raw values into display text for the app's screens. Missing or blank
 * values become "--". Error lists are matched to sync error texts from a supplied provider, and
 * sign-in providers are matched to labels from a SignInHelper. No helper keeps state; every text
 * comes from the arguments or from the providers passed in.
 */
package com.cyrarex.Buildium.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.errors.SignInHelper;

import java.util.List;

public class TextHelper {

    public static String ellipsize(TextView tv, int maxChars) {
        return truncate(tv.getText().toString(), maxChars);
    }

    public static String truncate(String s, int maxChars) {
        // The three dots count toward maxChars: "Hello world" with 8 gives "Hello...". With
        // maxChars below 3, a longer string makes substring throw.
        return s.length() > maxChars ? s.substring(0, maxChars - 3) + "..." : s;
    }

    public static boolean isValidEmail(CharSequence str) {
        return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    /**
     * null and blank strings both become "--", while other strings come back untrimmed.
     */
    public static String orDash(String s) {
        if (s == null) {
            s = "--";
        }
        return s.trim().isEmpty() ? "--" : s;
    }

    public static String toDisplayString(Object o) {
        // Objects print through String.valueOf, so a blank toString result also yields "--".
        return o==null ? "--" : orDash(String.valueOf(o));
    }

    /**
     * The first throwable that maps to a message decides. An AuthFailureError that is neither
     * unauthorized nor forbidden is passed over, and the loop goes on. An empty list, or no match,
     * gives UNKNOWN_ERROR.
     */
    public static String errorMessage(SyncErrorTextProvider resources, List<Throwable> throwables) {
        for (Throwable t : throwables) {
            if (t instanceof ServerError) {
                if (HttpErrorUtils.isNotFound((ServerError)t)) {
                    return resources.getErrorMessage(SyncErrorTextProvider.SyncError.SERVER_ERROR_NOT_FOUND);
                } else {
                    return resources.getErrorMessage(SyncErrorTextProvider.SyncError.SERVER_ERROR_GENERAL);
                }
            } else if (t instanceof AuthFailureError) {
                AuthFailureError exception = (AuthFailureError)t;

                if (HttpErrorUtils.isUnauthorized(exception)) {
                    return resources.getErrorMessage(SyncErrorTextProvider.SyncError.AUTH_FAILURE_ERROR_UNAUTHORIZED);
                } else if (HttpErrorUtils.isForbidden(exception)) {
                    return resources.getErrorMessage(SyncErrorTextProvider.SyncError.AUTH_FAILURE_ERROR_FORBIDDEN);
                }
            } else if (t instanceof NoConnectionError) {
                return resources.getErrorMessage(SyncErrorTextProvider.SyncError.NO_CONNECTION_ERROR_GENERAL);
            } else if (t instanceof TimeoutError) {
                return resources.getErrorMessage(SyncErrorTextProvider.SyncError.TIMEOUT_ERROR_GENERAL);
            }
        }

        return resources.getErrorMessage(SyncErrorTextProvider.SyncError.UNKNOWN_ERROR);
    }

    /**
     * null credentials, or a provider without a case, give the UNKNOWN label.
     */
    public static String accountLabel(SignInHelper signInHelper, Credentials credentials) {
        if (credentials != null) {
            switch (credentials.getProvider()) {
                case GOOGLE:
                    return signInHelper.labelFor(SignInHelper.SignInMethod.GOOGLE);
                case FACEBOOK:
                    return signInHelper.labelFor(SignInHelper.SignInMethod.FACEBOOK);
                case BUILDIUM:
                    return signInHelper.labelFor(SignInHelper.SignInMethod.BUILDIUM);
                default:
                    break;
            }
        }

        return signInHelper.labelFor(SignInHelper.SignInMethod.UNKNOWN);
    }

    /**
     * Upper-cases the first character to pick a section: "apple" gives 'A', while "42 Main" and ""
     * both give '#'.
     */
    public static char firstLetterBucket(String value) {
        char ch = '#';
        if (!value.isEmpty()) {
            boolean isLetter = Character.isLetter(ch = Character.toUpperCase(value.charAt(0)));
            ch = (isLetter ? ch : '#');
        }

        return ch;
    }

    public static String propertyUnitLabel(PropertyInfo selectedProperty, UnitInfo selectedUnit) {
        // Without a property the result is empty even if a unit is set, and with both it reads
        // like "Oak Court - 2B". String.valueOf turns a null property name into "null".
        return selectedProperty == null ? "" :
                selectedUnit == null ? String.valueOf(selectedProperty.getName()) :
                        selectedProperty.getName() + " - " +  selectedUnit.getName();
    }

    public static Spanned toSpanned(String text) {
        // From API 24 the form with a mode flag is used, in legacy mode; older versions have only
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

}
