/*
 * Signs in through the sign-in screen with an email that has two subscribers and picks the second
 * from the progress screen's list. It then waits for the data sync and checks that the
 * springboard, the saved sign-in and the local stores all belong to the chosen subscriber. The
 * BackendRule field supplies the fake backend. Screens reads visible texts and saves screenshots
 * at each step.
 */
package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.properties.PropertiesActivity;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** J2: an email that belongs to two subscribers chooses one of them, and gets that one's data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseAccountTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void theChosenSubscriberIsSignedInto() {
        // Fills in the email and password and taps sign in, which starts SignInProgressActivity.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_edit_username)).setText("multi@example.com");
        ((EditText) activity.findViewById(R.id.sign_in_edit_password)).setText("letmein");
        activity.findViewById(R.id.sign_in_button_sign_in).performClick();

        SignInProgressActivity progress = BackendRule.next(activity, SignInProgressActivity.class);
        ListView list = progress.findViewById(R.id.sign_in_progress_subscribers_list);
        // The list is ready once it has an adapter and is shown.
        BackendRule.idleUntil(() -> list.getAdapter() != null && list.isShown());
        Screens.capture(progress, "choose-account");
        // The whole subscribers layout is read: the email, a "Use a different email" entry, then
        // two lines for each subscriber.
        assertEquals(Arrays.asList("multi@example.com", "Use a different email", "Oak Street Property Management",
                "Oak Street PM LLC", "Harbor View Associations", "Harbor View HOA Services"),
                Screens.texts(list.getRootView().findViewById(R.id.sign_in_progress_subscribers_layout)));

        // The list child at index 1 must pick the second subscriber, Harbor View Associations, as
        // the checks below confirm.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        SpringboardActivity springboard = BackendRule.next(progress, SpringboardActivity.class);
        // Checks wait for both the initial sync and any loading to finish, because the stores read
        // below are filled by that sync.
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().needsInitialSync()
                && !BuildiumApplication.getDataSyncManager().isAnyLoading());
        Screens.capture(springboard, "J2-springboard");
        assertEquals("Harbor View Associations", SignInPrefs.getSubscriber().getName());
        assertEquals("Harbor View Associations", springboard.getActionBar().getTitle());
        // The saved login belongs to the chosen subscriber, with user id 101.
        assertEquals(101, SignInPrefs.getLogin().getUserId());

        // the chosen subscriber's own properties, units and people, none of the other's
        GridView tiles = springboard.findViewById(android.R.id.list);
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        PropertiesActivity properties = BackendRule.next(springboard, PropertiesActivity.class);
        BackendRule.idleUntil(() -> Screens.texts(properties.getListView()).contains("Seaside Commons"));
        assertFalse(Screens.texts(properties.getListView()).contains("Oak Street Apartments"));
        Context context = RuntimeEnvironment.getApplication();
        // The stores are read directly: one property, unit "Townhome 3" under property 50, and
        // person 320. Person 300 is absent.
        assertEquals(1, new PropertyStorage(context).getAll().size());
        assertEquals("Townhome 3", new UnitStorage(context).getByProperty(50).get(0).getNumber());
        assertEquals("Shore", new PersonStorage(context).getById(320).getLastName());
        assertNull(new PersonStorage(context).getById(300));
    }
}
