/*
 * Wraps one private SharedPreferences file that holds sign-in and app state: server choices, the
 * last login, sync times, database slot indexes, subscriber and session JSON, and the name order.
 * The username, password and token go through the encryptor. When it is supported they are stored
 * encrypted under a hashed key; otherwise they are stored under the plain key, and plain entries
 * are migrated the first time they are read with support available. The preferences and encryptor
 * come from the replaceable provider and are fetched again on every call. Credentials are saved as
 * a type marker plus the pieces each kind needs, and read back by that marker.
 */
package com.cyrarex.Buildium.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrarex.Buildium.BuildFlags;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.Credentials.TokenCredentials;
import com.cyrarex.Buildium.signin.model.Credentials.UsernameCredentials;
import com.cyrarex.Buildium.signin.model.ProviderType;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.Encryptor;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInPrefs {

    public static final String TAG = SignInPrefs.class.getSimpleName();

    /**
     * Assigning another implementation to provider redirects every read and write in this class,
     * including the encryption.
     */
    public static interface PrefsSource {
        SharedPreferences getPrefs();

        Encryptor getCrypter();
    }

    /**
     * Public, static and reassignable; each accessor asks it anew, so a replacement takes effect
     * on the next call.
     */
    public static PrefsSource provider = new PrefsSource() {
        @Override
        public SharedPreferences getPrefs() {
            return BuildiumApplication
                    .getInstance()
                    .getSharedPreferences("prefs.local_storage2",
                            Context.MODE_PRIVATE);
        }

        @Override
        public Encryptor getCrypter() {
            return BuildiumApplication.getEncryptor();
        }
    };

    private static SharedPreferences prefs() {
        return provider.getPrefs();
    }

    private static Encryptor crypter() {
        return provider.getCrypter();
    }

    // Reads an encrypted value; a plain-text value found under the raw key is
    // moved to its encrypted, hashed-key form when encryption is supported.
    private static String getSecureString(final String name) {
        String newValue = null;

        final SharedPreferences prefs = prefs();
        final Encryptor crypter = crypter();
        // The hashed key is computed even when encryption is unsupported, because the plain branch
        // still needs it for migration.
        final String hashedName = crypter.hash(name);

        final String encrypted = prefs.getString(hashedName, null);

        // A stored encrypted value is ignored while encryption is unsupported; in that case only
        // the plain key is read.
        if (encrypted != null && crypter.isSupported()) {
            newValue = crypter.decrypt(encrypted);
        } else {
            final String decrypted = prefs.getString(name, null);
            newValue = decrypted;

            if (decrypted != null && crypter.isSupported()) {
                final String encryptedAgain = crypter.encrypt(decrypted);

                // If encryption returns null, the plain entry stays where it is and its value is
                // still returned.
                if (encryptedAgain != null) {
                    prefs.edit().putString(hashedName, encryptedAgain)
                            .remove(name).apply();
                }
            }
        }

        return newValue;
    }

    /**
     * When encryption is supported, the value goes under the hashed key and any plain copy is
     * removed. If encrypt returns null, nothing is written and the old value remains. Without
     * support, the value is stored in plain form.
     */
    private static void putSecureString(final String name, final String value) {
        final SharedPreferences prefs = prefs();
        final Encryptor crypter = crypter();
        final String hashedName = crypter.hash(name);

        if (crypter.isSupported()) {
            final String encrypted = crypter.encrypt(value);

            if (encrypted != null) {
                prefs.edit().putString(hashedName, encrypted).remove(name)
                        .apply();
            }
        } else {
            prefs.edit().putString(name, value).apply();
        }
    }

    private static void removeSecureString(final String name) {
        final SharedPreferences prefs = prefs();
        final Encryptor crypter = crypter();
        final String hashedName = crypter.hash(name);

        // Removes both the encrypted and the plain form, so the value is gone whichever way it was
        // stored.
        prefs.edit().remove(hashedName).remove(name).apply();
    }

    /**
     * Clears every preference except the environment, OAuth flag, dev base and last username. The
     * database slot indexes are cleared too, so both fall back to 0, slot A.
     */
    public static void resetKeepingLogin() {
        // These are read before the clear because the clear wipes them.
        final boolean env = getEnvironment();
        // isOauthEnabled is false in non-debug builds, so there the saved flag is rewritten as
        // false.
        final boolean oauth = isOauthEnabled();
        final String base = getDevBase();
        final String lastUser = getLastUsername();

        clearPreferences();

        setEnvironment(env);
        setOauth(oauth);
        setDevBase(base);
        // A missing username stays missing instead of being written as null.
        if (lastUser != null) {
            setLastUsername(lastUser);
        }
    }

    public static void clearPreferences() {
        final SharedPreferences prefs = prefs();
        prefs.edit().clear().apply();
    }

    public static void setEnvironment(boolean useDevServer) {
        final SharedPreferences prefs = prefs();
        // Uses commit, which writes synchronously, unlike the apply calls used by many other
        // setters.
        prefs.edit().putBoolean("signin.environment", useDevServer).commit();
    }

    public static boolean getEnvironment() {
        final SharedPreferences prefs = prefs();
        return prefs.getBoolean("signin.environment", false);
    }

    public static void setOauth(boolean oauth) {
        final SharedPreferences prefs = prefs();
        prefs.edit().putBoolean("signin.oauth", oauth).commit();
    }

    public static boolean isOauthEnabled() {
        final SharedPreferences prefs = prefs();
        // Always false unless the build is a debug build, whatever is stored.
        return BuildFlags.isDebug
                && prefs.getBoolean("signin.oauth", false);
    }

    public static void setDevBase(final String base) {
        final SharedPreferences prefs = prefs();
        prefs.edit().putString("signin.dev.base", base).commit();
    }

    public static String getDevBase() {
        final SharedPreferences prefs = prefs();
        // Returns the staging host when no base has been set.
        return prefs.getString("signin.dev.base",
                "signin.managebuildingstaging.com");
    }

    public static void resetDevBase() {
        setDevBase("signin.managebuildingstaging.com");
    }

    public static String getLastUsername() {
        return getSecureString("last_username");
    }

    public static void setLastUsername(final String name) {
        putSecureString("last_username", name);
    }

    public static String getLastPassword() {
        return getSecureString("last_password");
    }

    public static void setLastPassword(final String password) {
        putSecureString("last_password", password);
    }

    public static void clearLastPassword() {
        removeSecureString("last_password");
    }

    public static String getLastToken() {
        return getSecureString("last_token");
    }

    public static void setLastToken(final String token) {
        putSecureString("last_token", token);
    }

    public static void clearLastToken() {
        removeSecureString("last_token");
    }

    public static ProviderType getLastProvider() {
        SharedPreferences prefs = prefs();
        return ProviderType.fromValue(prefs.getString("last_provider", null));
    }

    public static void setLastProvider(final ProviderType provider) {
        SharedPreferences prefs = prefs();
        prefs.edit().putString("last_provider", provider.getValue()).commit();
    }

    public static void clearLastProvider() {
        SharedPreferences prefs = prefs();
        // A null value passed to putString removes the key.
        prefs.edit().putString("last_provider", null).commit();
    }

    /**
     * Keeps the username and the credentials type marker.
     */
    public static void clearLastLogin() {
        clearLastPassword();
        clearLastToken();
        clearLastProvider();
    }

    public static Credentials getLastCredentials() {
        SharedPreferences prefs = prefs();

        Credentials credentials = null;
        // A missing marker defaults to 0, password credentials; any value other than 0 or 1 gives
        // null.
        switch (prefs.getInt("last_credentials_type", 0)) {
            case 0: {
                credentials = getPasswordCredentials();
                break;
            }
            case 1: {
                credentials = getTokenCredentials();
                break;
            }
        }

        return credentials;
    }

    /**
     * Returns null unless both the username and the password are stored.
     */
    public static UsernameCredentials getPasswordCredentials() {
        String email = getLastUsername();
        String pass = getLastPassword();

        if (email != null && pass != null) {
            return new UsernameCredentials(email, pass);
        }

        return null;
    }

    public static TokenCredentials getTokenCredentials() {
        String email = getLastUsername();
        String token = getLastToken();
        ProviderType provider = getLastProvider();

        // All three parts must be present; otherwise the result is null.
        if (email != null && token != null && provider != null) {
            return new TokenCredentials(email, token, provider);
        }

        return null;
    }

    /**
     * Null and other Credentials subclasses are ignored, leaving the stored values unchanged.
     */
    public static void setLastCredentials(final Credentials credentials) {
        if (credentials instanceof UsernameCredentials) {
            setUsernameCredentials((UsernameCredentials) credentials);
        } else if (credentials instanceof TokenCredentials) {
            setTokenCredentials((TokenCredentials) credentials);
        }
    }

    public static void setUsernameCredentials(
            final UsernameCredentials credentials) {
        // The marker is committed before the secure values, so getLastCredentials picks the
        // matching branch.
        prefs().edit().putInt("last_credentials_type", 0).commit();

        setLastUsername(credentials.getUsername());
        setLastPassword(credentials.getPassword());
    }

    public static void setTokenCredentials(final TokenCredentials credentials) {
        prefs().edit().putInt("last_credentials_type", 1).commit();

        setLastUsername(credentials.getEmail());
        setLastToken(credentials.getToken());
        setLastProvider(credentials.getProvider());
    }

    public static String getLoginCookie() {
        final SharedPreferences prefs = prefs();
        return prefs.getString("login.cookie", null);
    }

    public static void setLoginCookie(String value) {
        final SharedPreferences prefs = prefs();
        prefs.edit().putString("login.cookie", value).apply();
    }

    /**
     * Returns 0 when no sync has been recorded; values are milliseconds since the epoch.
     */
    public static long getLastSyncTime() {
        return prefs().getLong("last_sync_time", 0);
    }

    public static void setLastSyncTime(long lastSyncTime) {
        prefs().edit().putLong("last_sync_time", lastSyncTime).apply();
    }

    public static void updateLastSyncTime() {
        setLastSyncTime(System.currentTimeMillis());
    }

    public static long getLastSyncTimeProperties() {
        final SharedPreferences prefs = prefs();
        return prefs.getLong("last_sync_time.properties", 0);
    }

    public static void setLastSyncTimeProperties(long value) {
        final SharedPreferences prefs = prefs();
        prefs.edit().putLong("last_sync_time.properties", value).apply();
    }

    public static void updateLastSyncTimeProperties() {
        setLastSyncTimeProperties(System.currentTimeMillis());
    }

    public static long getLastSyncTimePeople() {
        final SharedPreferences prefs = prefs();
        return prefs.getLong("last_sync_time.people", 0);
    }

    public static void setLastSyncTimePeople(long value) {
        final SharedPreferences prefs = prefs();
        prefs.edit().putLong("last_sync_time.people", value).apply();
    }

    public static void updateLastSyncTimePeople() {
        setLastSyncTimePeople(System.currentTimeMillis());
    }

    /**
     * Read by DatabaseManager as a slot index; a missing value gives 0, slot A.
     */
    public static int getWriteDatabaseIndex() {
        return prefs().getInt("database_filename.write", 0);
    }

    public static void setWriteDatabaseIndex(int writeDatabaseIndex) {
        prefs().edit().putInt("database_filename.write", writeDatabaseIndex)
                .apply();
    }

    public static int getReadDatabaseIndex() {
        return prefs().getInt("database_filename.read", 0);
    }

    public static void setReadDatabaseIndex(int readDatabaseIndex) {
        prefs().edit().putInt("database_filename.read", readDatabaseIndex)
                .apply();
    }

    public static String getPlanSize() {
        return prefs().getString("BuildiumPlanSize", null);
    }

    public static void setPlanSize(String planSize) {
        prefs().edit().putString("BuildiumPlanSize", planSize).apply();
    }
    /**
     * Stored and returned as a string; null when never set.
     */
    public static String getTotalRowCountOnLoad() {
        return prefs().getString("TotalRowCountOnLoad", null);
    }

    public static void setTotalRowCountOnLoad(String totalRowCountOnLoad) {
        prefs().edit().putString("TotalRowCountOnLoad", totalRowCountOnLoad).apply();
    }

    /**
     * Requires the person-name flag. Because of short-circuiting,
     * DatabaseManager.isDatabaseSynced, which opens both database files, runs only when that flag
     * is true and the version 11 flag is false.
     */
    public static boolean hasDatabaseSyncedInNewVersion() {
        SharedPreferences prefs = prefs();

        boolean value =
                prefs.getBoolean("has_database_synced_since_person_name_change",
                        false)
                        && (prefs.getBoolean("has_database_synced_since_version_11",
                        false) || DatabaseManager.isDatabaseSynced());

        DebugLog.debug(TAG, "hasDatabaseSyncedInNewVersion = '" + value + "'");

        return value;
    }

    /**
     * Always sets the person-name flag to true and sets the version 11 flag to the argument.
     */
    public static void setDatabaseSynced(boolean hasSyncedSinceVersion11) {
        SharedPreferences prefs = prefs();
        prefs.edit()
                .putBoolean("has_database_synced_since_person_name_change", true)
                .putBoolean("has_database_synced_since_version_11",
                        hasSyncedSinceVersion11).apply();
    }

    public static enum NameOrder {
        FIRST_NAME_FIRST("FirstNameFirst"), LAST_NAME_FIRST("LastNameFirst");

        /**
         * An unknown or null key gives FIRST_NAME_FIRST; equals(null) returns false rather than
         * throwing.
         */
        public static NameOrder fromKey(String key) {
            for (NameOrder value : values()) {
                if (value.getKey().equals(key)) {
                    return value;
                }
            }

            return FIRST_NAME_FIRST;
        }

        private final String key;

        private NameOrder(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static NameOrder getPersonNameOrder() {
        SharedPreferences prefs = prefs();
        return NameOrder.fromKey(prefs.getString("PersonNameOrder",
                NameOrder.FIRST_NAME_FIRST.getKey()));

    }

    public static void setPersonNameOrder(String key) {
        SharedPreferences prefs = prefs();
        // Normalizes the key, so an unrecognized key is stored as the first-name-first key.
        prefs.edit().putString("PersonNameOrder", NameOrder.fromKey(key).getKey())
                .apply();
    }

    /**
     * Malformed JSON is logged and null is returned, the same as when nothing is stored.
     */
    public static Subscriber getSubscriber() {
        SharedPreferences prefs = prefs();

        String json = prefs.getString("subscriber", null);
        Subscriber subscriber = null;
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                subscriber = Subscriber.fromJson(obj);
            } catch (JSONException e) {
                BuildiumApplication.getCrashlyticsLogger().logException(e);
            }
        }

        return subscriber;
    }

    /**
     * Kept as its own key, so the hostname can be read without parsing the subscriber JSON.
     */
    public static String getSubscriberUrlHostname() {

        SharedPreferences prefs = prefs();

        return prefs.getString("subscriber.url_hostname", null);
    }

    /**
     * Both keys are written in one edit, so the JSON and the hostname change together.
     */
    public static void setSubscriber(Subscriber subscriber) {
        SharedPreferences prefs = prefs();

        prefs.edit()
                .putString("subscriber", subscriber.toJson().toString())
                .putString("subscriber.url_hostname", subscriber.getUrl())
                .apply();
    }

    public static void clearSubscriber() {
        SharedPreferences prefs = prefs();

        // Putting null removes both keys.
        prefs.edit().putString("subscriber", null)
                .putString("subscriber.url_hostname", null).apply();
    }

    public static UserSession getLogin() {
        SharedPreferences prefs = prefs();

        String json = prefs.getString("login", null);
        UserSession login = null;
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                login = UserSession.fromJson(obj);
            } catch (JSONException e) {
                BuildiumApplication.getCrashlyticsLogger().logException(e);
            }
        }

        return login;
    }

    /**
     * Never returns null: an empty PermissionLevels stands in when the map is missing or
     * malformed.
     */
    public static PermissionLevels getPermissionMap() {
        SharedPreferences prefs = prefs();

        String json = prefs.getString("permission_map", null);
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                return PermissionLevels.fromJson(obj);
            } catch (JSONException e) {
                BuildiumApplication.getCrashlyticsLogger().logException(e);
            }
        }

        return new PermissionLevels();
    }

    /**
     * The permission map is derived from the session in the same edit, so the two are stored
     * together.
     */
    public static void setLogin(UserSession login) {
        SharedPreferences prefs = prefs();
        prefs.edit()
                .putString("login", login.toJson().toString())
                .putString("permission_map",
                        PermissionLevels.fromUserSession(login).toJson()
                                .toString()).apply();
    }

    public static String getAccountDescription() {
        UserSession user = getLogin();
        Subscriber account = getSubscriber();

        // Returns null unless both a session and a subscriber are stored and parse.
        if (user != null && account != null) {
            return String.format("user: %d account: %d", user.getUserId(),
                    account.getId());
        }

        return null;
    }
}
