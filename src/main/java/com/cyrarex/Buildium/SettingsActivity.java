/*
 * Settings screen built from a preference XML resource: it shows the signed-in subscriber on a
 * sign-out row, lets the user pick the people sort order kept in SignInPrefs, shows the app
 * version, and adds debug actions only when BuildFlags.isStaging is set. Sign-out goes through a
 * Google or Facebook SignInProvider when the saved credentials name one, and every provider
 * outcome ends in the static signOut, which wipes local data and returns to sign-in. The provider
 * is connected in onStart and disconnected in onStop, so it is live only while the screen is
 * visible. Other screens call signOut and clearAppData as static helpers.
 */
package com.cyrarex.Buildium;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.SearchRecentSuggestions;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.manager.SignInManager;
import com.cyrarex.Buildium.signin.provider.FacebookSignInProvider;
import com.cyrarex.Buildium.signin.provider.GoogleSignInProvider;
import com.cyrarex.Buildium.signin.provider.SignInProvider;
import com.cyrarex.Buildium.storage.DatabaseManager;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.Logger;
import com.cyrarex.Buildium.utils.TextHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
        implements SignInProvider.Listener {

    /**
     * Typed as Logger and used only to record exceptions that this screen handles itself instead
     * of letting them crash it.
     */
    private final Logger crashReporter = BuildiumApplication.getCrashlyticsLogger();

    private final SignInManager signInManager = BuildiumApplication.getSignInManager();
    private final AnalyticsTracker analytics = BuildiumApplication.getAnalyticsTracker();
    /**
     * Source of temporary files; the debug rows count its files and add generated images to it.
     */
    private final TempFileStore tempFileStore = BuildiumApplication.getTempFileStore();

    /**
     * Stays null unless the saved credentials name the Google or Facebook provider, and a null
     * value sends sign-out straight to the static signOut.
     */
    private SignInProvider signInProvider;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // May be null, in which case the sign-out row keeps the summary from the XML resource and
        // only its title is set.
        final Subscriber user = SignInPrefs.getSubscriber();

        Preference signOutPref = findPreference(getString(R.string.settings_key_signout));
        signOutPref.setTitle(getSignOutTitle());
        if (user != null) {
            signOutPref.setSummary(getSignOutSummary(user));
        }

        signOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                // A preference click has no View to pass, so null is given; onClickSignout never
                // reads its argument.
                onClickSignout(null);
                return true;
            }
        });
        signOutPref.setWidgetLayoutResource(R.layout.widget_signout);

        ListPreference sortPref = (ListPreference) findPreference(getString(R.string.settings_key_sort_people));
        // Seeds the list with the stored order key so the checked entry matches what SignInPrefs
        // holds.
        sortPref.setValue(SignInPrefs.getPersonNameOrder().getKey());
        sortPref.setSummary(getCurrentSortSummary());
        sortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary is formatted from the incoming value because the preference still
                // holds the old one when this listener runs; returning true lets the
                // ListPreference store the new value as well.
                preference.setSummary(formatSortSummary(newValue));
                SignInPrefs.setPersonNameOrder(newValue.toString());
                return true;
            }
        });

        Preference versionPref = findPreference(getString(R.string.settings_key_version));
        versionPref.setTitle("Version " + getVersionText(this));

        Credentials credentials = signInManager.getCredentials();
        if (credentials != null) {
            // Only these two provider values create a provider object; any other value leaves
            // signInProvider null.
            switch (credentials.getProvider()) {
                case GOOGLE:
                    signInProvider = new GoogleSignInProvider(this, this);
                    break;

                case FACEBOOK:
                    signInProvider = new FacebookSignInProvider(this, this);
                    break;
            }
        }

        final PreferenceCategory debugCategory = (PreferenceCategory) findPreference(getString(R.string.settings_key_debug));
        // BuildFlags.isStaging is false as written, so the whole debug category is removed from
        // the screen.
        if (!BuildFlags.isStaging) {
            getPreferenceScreen().removePreference(debugCategory);
        } else {
            findPreference(getString(R.string.settings_key_invalidate_cookie)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SignInPrefs.setLoginCookie("");
                    return true;
                }
            });

            findPreference(getString(R.string.settings_key_invalidate_credentials)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Overwrites both the stored token and the stored password with the same
                    // placeholder value.
                    SignInPrefs.setLastToken("INVALID");
                    SignInPrefs.setLastPassword("INVALID");
                    return true;
                }
            });

            final Preference imageCountPreference = findPreference(getString(R.string.settings_key_temporary_images_count));
            // Shows how many files the temporary store holds now; the generate row below refreshes
            // this after each new image.
            imageCountPreference.setSummary(String.valueOf(tempFileStore.listFiles().length));

            findPreference(getString(R.string.settings_key_generate_temporary_images)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    generateTemporaryImages();
                    imageCountPreference.setSummary(String.valueOf(tempFileStore.listFiles().length));
                    return true;
                }
            });
        }
    }

    /**
     * Writes one 1280x1024 bitmap, untouched after creation, as a quality-100 JPEG into a new
     * temporary file, adding one file to the store count. An IOException from creating or writing
     * the file is logged and the method returns without rethrowing.
     */
    public void generateTemporaryImages() {
        Bitmap bitmap = Bitmap.createBitmap(1280, 1024, Bitmap.Config.ARGB_8888);
        try {
            OutputStream os = new FileOutputStream(tempFileStore.createTempFile());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
        } catch (IOException e) {
            crashReporter.logException(e);
        }
    }

    /**
     * With a provider, local cleanup waits for its onSignOutSucceeded or onSignOutFailed callback,
     * and both call signOut, so data is cleared whatever the provider reports.
     */
    public void onClickSignout(View view) {
        if (signInProvider != null) {
            signInProvider.signOut();
        } else {
            signOut(this);
        }
    }



    /**
     * Clearing runs before SignInActivity is started, so the previous user's databases and search
     * history are gone by the time the sign-in screen opens. The wipe uses the application
     * context, while the sign-in screen is started from the caller's context.
     */
    public static void signOut(Context ctx) {
        clearAppData(ctx.getApplicationContext());
        SignInActivity.start(ctx);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /**
     * Clears three things in order: recent-search suggestions for the suggestions provider
     * authority, every database through DatabaseManager, and sign-in preferences through
     * resetKeepingLogin. The authority string has to match the one the suggestions provider is
     * registered under for clearHistory to reach its history.
     */
    public static void clearAppData(Context context) {
        Log.d("SettingsActivity", "doClearData(context)");

        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                "com.cyrarex.Buildium.RecentSearchesProvider", RecentSearchesProvider.DATABASE_MODE_QUERIES);
        suggestions.clearHistory();

        DatabaseManager databaseManager = new DatabaseManager(context);
        databaseManager.deleteAllDatabases();

        SignInPrefs.resetKeepingLogin();

    }

    private String getCurrentSortSummary() {
        return getSortSummary(SignInPrefs.getPersonNameOrder());
    }

    private String getSortSummary(SignInPrefs.NameOrder order) {
        return formatSortSummary(order.getKey());
    }

    /**
     * Maps a stored sort value to its label through two parallel string arrays: values holds the
     * stored keys and keys holds the display labels, paired by index. For example, if the key
     * equals values[1], the result is "By " plus keys[1]. The loop runs to keys.length and also
     * indexes values, so both arrays need the same length.
     */
    private String formatSortSummary(Object sortKey) {
        String key = sortKey.toString();
        String[] keys = getResources().getStringArray(R.array.people_sort);
        String[] values = getResources().getStringArray(R.array.people_sort_values);

        for (int i =0; i < keys.length; i++) {
            if (key.equals(values[i])) {
                return "By " + keys[i];
            }
        }
        // If we get here, we have a programmer error somewhere. Soft crash
        crashReporter.logException(new Error("Unexpected value for Person sort order: '"+key+"'"));
        // Falls back to the first-name label so the row still shows a summary after the error has
        // been logged.
        return "By " + getString(R.string.settings_value_sort_people_first_name);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns versionName followed by versionCode in parentheses, read from this package's
     * PackageInfo. If the package cannot be found, the exception is logged and the plain version
     * title string is returned, so the caller's "Version " prefix is still followed by text.
     */
    public String getVersionText(Context context){
        String versionText;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionText = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            crashReporter.logException(ex);
            versionText = getString(R.string.settings_title_version);
        }
        return versionText;
    }

    @Override protected void onStart() {
        super.onStart();

        Log.d("SettingsActivity", "onStart()");

        // Records a settings screen view on every start, including when the user comes back from
        // another screen.
        analytics.logScreen(AnalyticsTracker.AnalyticsScreen.SettingsScreen);

        if (signInProvider != null) {
            // Paired with onDisconnect in onStop so the provider is connected only between these
            // two lifecycle calls.
            signInProvider.onConnect();
        }
    }

    @Override protected void onStop() {
        Log.d("SettingsActivity", "onStop()");

        super.onStop();
        if (signInProvider != null) {
            signInProvider.onDisconnect();
        }
    }

    /**
     * The connect, disconnect, credential, sign-in failure and provider error callbacks need no
     * handling on this screen and are left empty.
     */
    @Override public void onConnected(SignInProvider provider) {

    }

    @Override public void onDisconnected(SignInProvider provider) {

    }

    @Override public void onCredentialsReceived(Credentials.TokenCredentials credentials, SignInProvider provider) {

    }

    @Override public void onSignInFailed(SignInProvider provider) {

    }

    /**
     * Success and failure both end the session locally, so the user is taken to sign-in whatever
     * the provider reports.
     */
    @Override public void onSignOutSucceeded(SignInProvider provider) {
        signOut(this);
    }

    @Override public void onSignOutFailed(SignInProvider provider) {
        signOut(this);
    }

    @Override public void onProviderError(SignInProvider provider) {

    }

    /**
     * The title is the logged-in user's name, or the generic sign-out title when SignInPrefs has
     * no login.
     */
    public String getSignOutTitle() {
        UserSession login = SignInPrefs.getLogin();
        return (login == null)
                ? getString(R.string.settings_title_signout)
                : login.getName();
    }

    /**
     * Builds a three-line HTML snippet: the last username, the subscriber name in bold, and the
     * subscriber URL. TextHelper.toSpanned turns that markup into the styled text shown as the row
     * summary.
     */
    public Spanned getSignOutSummary(Subscriber user) {
        String username = SignInPrefs.getLastUsername();
        return TextHelper.toSpanned(String.format(Locale.US, "%s<br/><b>%s</b><br/>%s", username, user.getName(), user.getUrl()));
    }
}
