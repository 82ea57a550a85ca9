/*
 * Opens SettingsActivity from the springboard's menu and checks its preferences: the sign-out row
 * titled with the user's name and summarised with account details, the version row, and the people
 * sort-order list whose choice persists in SignInPrefs. The second test signs out and checks which
 * stored data is wiped and which survives. tapRow clicks a preference through its row in the list,
 * the way a user would.
 */
package com.cyrarex.Buildium.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SearchActivity;
import com.cyrarex.Buildium.SettingsActivity;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** J10 settings and J11 sign out, opened from the springboard's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static SettingsActivity openSettings(SpringboardActivity springboard) {
        shadowOf(springboard).clickMenuItem(R.id.action_settings);
        // The settings screen is reached through the intent the menu item starts.
        return BackendRule.next(springboard, SettingsActivity.class);
    }

    private static Preference tapRow(SettingsActivity settings, int keyId) {
        // Preference keys are string resources, so the key is resolved before the lookup.
        Preference preference = settings.findPreference(settings.getString(keyId));
        ListView rows = settings.getListView();
        // Rows are matched by identity against the adapter items; a preference not in the list is
        // returned without a click.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == preference) {
                // The position doubles as the id argument.
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        return preference;
    }

    @Test
    public void settingsShowTheUserAndKeepThePeopleNameOrder() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        SettingsActivity settings = openSettings(springboard);
        Screens.capture(settings, "settings");
        Preference signOut = settings.findPreference(settings.getString(R.string.settings_key_signout));
        assertEquals("Pat Manager", signOut.getTitle());
        // The summary has three lines: the username, the account name and the server host.
        assertEquals("manager@example.com\nOak Street Property Management\n" + backend.server.host(),
                signOut.getSummary().toString());
        assertEquals("Version 2.9.2 (0)", settings.findPreference(settings.getString(R.string.settings_key_version)).getTitle());

        Preference order = tapRow(settings, R.string.settings_key_sort_people);
        // Before any choice, people are ordered by first name.
        assertEquals("By First name", order.getSummary());
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choice list is last-name order.
        shadowOf(choices).clickOnItem(1);
        // the preference dismisses its dialog through a view post that Robolectric doesn't run
        choices.dismiss();
        // Idling runs the work queued by the dismissal so the summary is updated before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("By Last name", order.getSummary());
        // The choice is stored as LAST_NAME_FIRST.
        assertEquals(SignInPrefs.NameOrder.LAST_NAME_FIRST, SignInPrefs.getPersonNameOrder());

        // A new settings screen reads the stored choice, so the summary survives reopening.
        SettingsActivity again = openSettings(springboard);
        assertEquals("By Last name", again.findPreference(again.getString(R.string.settings_key_sort_people)).getSummary());
    }

    @Test
    public void signOutClearsTheDataAndOpensSignIn() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        // Running a search first stores a recent query, so the test can check that sign-out clears
        // it.
        Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Oak")).setup();
        SettingsActivity settings = openSettings(springboard);

        tapRow(settings, R.string.settings_key_signout);
        // Sign-out ends on SignInActivity.
        BackendRule.next(settings, SignInActivity.class);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new PropertyStorage(context).getAll().isEmpty());
        // The same suggestion query as the search box; zero rows means recent searches were
        // cleared.
        Cursor recent = context.getContentResolver().query(
                Uri.parse("content://com.cyrarex.Buildium.RecentSearchesProvider/search_suggest_query"),
                null, " ?", new String[] {""}, null);
        assertEquals(0, recent.getCount());
        recent.close();
        // Stored credentials, subscriber and session are all cleared to null.
        assertNull(SignInPrefs.getLastCredentials());
        assertNull(SignInPrefs.getSubscriber());
        assertNull(SignInPrefs.getLogin());
        // kept, as the code does: the last email and the dev-server settings
        assertEquals("manager@example.com", SignInPrefs.getLastUsername());
        assertEquals(Arrays.asList(true, backend.server.host()), Arrays.asList(SignInPrefs.getEnvironment(), SignInPrefs.getDevBase()));
    }
}
