/*
 * Checks the stored sign-in preferences. The last credentials read back as whichever kind,
 * password or token, was stored last, and clearing the login keeps the username. The second test
 * swaps SignInPrefs.provider for a source over the raw preferences file with a reversible test
 * encryptor, so stored keys and values can be read directly. The original provider is held in a
 * field and restored after each test, since the swap changes a static the whole app reads.
 */
package com.cyrarex.Buildium.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;
import com.cyrarex.Buildium.utils.Encryptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored sign-in: the last credentials of either kind, kept secret where the device can encrypt. */
@RunWith(RobolectricTestRunner.class)
public class SignInPrefsTest {
    /**
     * Captured when the test instance is built, before any test replaces it.
     */
    private final SignInPrefs.PrefsSource appSource = SignInPrefs.provider;

    @After
    public void restoreSource() {
        // Puts the app's source back so later tests read and write normally.
        SignInPrefs.provider = appSource;
    }

    @Test
    public void lastCredentialsReadBackAsTheKindLastStored() {
        // A fresh store has no credentials.
        assertNull(SignInPrefs.getLastCredentials());
        SignInPrefs.setLastCredentials(new Credentials.UsernameCredentials("manager@example.com", "letmein"));
        Credentials.UsernameCredentials password = (Credentials.UsernameCredentials) SignInPrefs.getLastCredentials();
        assertEquals("manager@example.com", password.getUsername());
        assertEquals("letmein", password.getPassword());
        // Storing password credentials leaves no token credentials.
        assertNull(SignInPrefs.getTokenCredentials());

        SignInPrefs.setLastCredentials(new Credentials.TokenCredentials("pat@example.com", "fb-token", ProviderType.FACEBOOK));
        Credentials.TokenCredentials token = (Credentials.TokenCredentials) SignInPrefs.getLastCredentials();
        assertEquals("pat@example.com", token.getEmail());
        assertEquals("fb-token", token.getToken());
        assertEquals(ProviderType.FACEBOOK, token.getProvider());

        SignInPrefs.setLastCredentials(new Credentials.UsernameCredentials("manager@example.com", "again"));
        // Switching back to a password replaces the stored token kind.
        assertEquals("again", ((Credentials.UsernameCredentials) SignInPrefs.getLastCredentials()).getPassword());

        // Clearing the last login drops both kinds of credentials but keeps the username.
        SignInPrefs.clearLastLogin();
        assertNull(SignInPrefs.getLastCredentials());
        assertNull(SignInPrefs.getTokenCredentials());
        assertEquals("manager@example.com", SignInPrefs.getLastUsername());
    }

    @Test
    public void secretsAreEncryptedMigratedAndTheLoginSurvivesAReset() {
        final SharedPreferences raw = RuntimeEnvironment.getApplication()
                .getSharedPreferences("prefs.local_storage2", Context.MODE_PRIVATE);
        SignInPrefs.provider = new SignInPrefs.PrefsSource() {
            @Override
            public SharedPreferences getPrefs() {
                return raw;
            }

            @Override
            public Encryptor getCrypter() {
                return new Encryptor() {
                    public String decrypt(String input) {
                        // Drops the four-character prefix that encrypt adds and reverses the rest,
                        // so "enc:niemtel" becomes "letmein".
                        return new StringBuilder(input.substring(4)).reverse().toString();
                    }

                    public boolean isSupported() {
                        return true;
                    }

                    public String encrypt(String input) {
                        // Prefixes and reverses, so "letmein" becomes "enc:niemtel".
                        return "enc:" + new StringBuilder(input).reverse();
                    }

                    public String hash(String name) {
                        // Key names are stored under this prefix, so last_password is written as
                        // hash:last_password.
                        return "hash:" + name;
                    }
                };
            }
        };

        SignInPrefs.setLastPassword("letmein");
        // The value sits only under the hashed key and in encrypted form; no plain key is written.
        assertEquals("enc:niemtel", raw.getString("hash:last_password", null));
        assertFalse(raw.contains("last_password"));
        assertEquals("letmein", SignInPrefs.getLastPassword());
        SignInPrefs.setLastToken("fb-token");
        assertEquals("enc:nekot-bf", raw.getString("hash:last_token", null));
        assertFalse(raw.contains("last_token"));
        assertEquals("fb-token", SignInPrefs.getLastToken());

        // a name stored in plain text by an earlier version is read, then kept encrypted only
        raw.edit().putString("last_username", "manager@example.com").commit();
        assertEquals("manager@example.com", SignInPrefs.getLastUsername());
        // The read migrates the name: the plain key is removed and the encrypted one written.
        assertFalse(raw.contains("last_username"));
        assertEquals("enc:moc.elpmaxe@reganam", raw.getString("hash:last_username", null));

        // Sets a value of each kind so the reset below shows which ones it keeps.
        SignInPrefs.setEnvironment(true);
        SignInPrefs.setDevBase("dev.example:8443");
        SignInPrefs.setLastToken("token");
        SignInPrefs.setLastSyncTime(1234L);
        SignInPrefs.setDatabaseSynced(true);
        SignInPrefs.setPersonNameOrder(SignInPrefs.NameOrder.LAST_NAME_FIRST.getKey());
        // The reset keeps the username, environment and dev base, and returns the secrets, sync
        // time, sync flag and name order to their empty or default values.
        SignInPrefs.resetKeepingLogin();
        assertEquals("manager@example.com", SignInPrefs.getLastUsername());
        assertTrue(SignInPrefs.getEnvironment());
        assertEquals("dev.example:8443", SignInPrefs.getDevBase());
        assertNull(SignInPrefs.getLastPassword());
        assertNull(SignInPrefs.getLastToken());
        assertEquals(0L, SignInPrefs.getLastSyncTime());
        assertFalse(SignInPrefs.hasDatabaseSyncedInNewVersion());
        assertEquals(SignInPrefs.NameOrder.FIRST_NAME_FIRST, SignInPrefs.getPersonNameOrder());
    }
}
