/*
 * Models the two kinds of login credentials, a username with a password or an email with a
 * provider token. Each kind can name its provider and serialize itself to JSON for the API.
 */
package com.cyrarex.Buildium.signin.model;

import com.cyrarex.Buildium.data.JsonConvertible;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contains credentials required for logging into the service.
 */
public abstract class Credentials implements JsonConvertible {
    /**
     * Private so that only the nested classes below can extend Credentials.
     */
    private Credentials() {
    }

    /**
     * Gets the provider that these credentials are for.
     */
    public abstract ProviderType getProvider();

    /**
     * Object representing a username and a password.
     */
    public static class UsernameCredentials extends Credentials {
        private final String username;
        private final String password;

        public UsernameCredentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public ProviderType getProvider() {
            // Username credentials always belong to the BUILDIUM provider.
            return ProviderType.BUILDIUM;
        }

        @Override
        public JSONObject toJson() {
            // Produces an object with two string keys, username and password.
            Map<String, String> map = new HashMap<>();
            map.put("username", username);
            map.put("password", password);
            return new JSONObject(map);
        }

    }

    /**
     * Object representing a token and an email address.
     */
    public static class TokenCredentials extends Credentials {
        private final String email;
        private final String token;
        private final ProviderType provider;

        public TokenCredentials(String email, String token, ProviderType provider) {
            this.email = email;
            this.token = token;
            // The provider is supplied by the caller; for example, GOOGLE or FACEBOOK from the
            // sign-in providers.
            this.provider = provider;
        }

        public String getToken() {
            return token;
        }

        public String getEmail() {
            return email;
        }

        @Override
        public ProviderType getProvider() {
            return provider;
        }

        @Override
        public JSONObject toJson() {
            // Only the token and the provider's string value go into the JSON, so GOOGLE becomes
            // "google"; the email is not included.
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("provider", provider.getValue());
            return new JSONObject(map);
        }
    }
}
