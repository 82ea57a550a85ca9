/*
 * Builds the header map for outgoing requests, adding the stored sign-in cookie when allowed and
 * always adding a User-Agent.
 */
package com.cyrarex.Buildium.utils;

import com.cyrarex.Buildium.storage.SignInPrefs;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    public static Map<String, String> withDefaultHeaders(Map<String, String> headers) {
        return withHeaders(headers, true);
    }

    public static Map<String, String> withHeaders(Map<String, String> headers, boolean allowAuthCredentials) {
        // A non-empty map passed in is changed in place and returned, so the caller's map gains
        // the added headers.
        if ((headers==null) || (headers.size()==0)) {
            headers = new HashMap<>();
        }

        String authHeaderPreference = SignInPrefs.getLoginCookie();

        if (allowAuthCredentials && (authHeaderPreference !=null) && !authHeaderPreference.isEmpty()) {
            // Any Cookie entry already in the map is replaced.
            headers.put("Cookie", authHeaderPreference);
        }

        headers.put("User-Agent", userAgent());

        return headers;
    }

    public static String userAgent() {
        // Appends the system http.agent property, or nothing if that property is unset.
        return "Buildium Android v2.9.2; " + System.getProperty("http.agent", "");
    }
}
