package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceActivity;
import android.view.View;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SettingsActivity;
import com.cyrarex.Buildium.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: the developer options show only in debug and staging builds; BuildFlags make this a release build. */
@RunWith(RobolectricTestRunner.class)
public class DevOptionsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void releaseBuildShowsNoDeveloperOptions() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        View logo = signIn.findViewById(R.id.sign_in_logo);
        assertFalse(logo.hasOnClickListeners());
        logo.performClick();
        assertEquals(View.GONE, signIn.findViewById(R.id.sign_in_layout_dev_options).getVisibility());
        assertFalse(signIn.findViewById(R.id.sign_in_button_edit_dev_server).hasOnClickListeners());

        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_debug)));
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_invalidate_cookie)));
    }
}
