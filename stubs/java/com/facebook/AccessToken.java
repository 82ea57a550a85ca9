// Stand-in for com.facebook.AccessToken (Facebook SDK 4.x, not served here). A token made by the stand-in login
// (see com.facebook.login.LoginManager) carries the e-mail that the Graph "me" request answers for it; the
// "email" permission is granted when that e-mail is known. The current token is kept in memory only.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String email;
    private final Set<String> permissions;

    /**
     * Stand-in constructor: a token for the user with the given e-mail (null: e-mail not granted).
     */
    public AccessToken(String token, String email) {
        this.token = token;
        this.email = email;
        this.permissions = email != null ? Collections.singleton("email") : Collections.<String>emptySet();
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Sets the current token; trackers that are tracking hear of the change on the main thread.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
        }
    }

    /**
     * Replaces the current token (if any) with a refreshed copy, which trackers hear of.
     */
    public static void refreshCurrentAccessTokenAsync() {
        AccessToken current = currentAccessToken;
        if (current != null) {
            setCurrentAccessToken(new AccessToken(current.token, current.email));
        }
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getToken() {
        return token;
    }

    String getEmail() {
        return email;
    }
}
