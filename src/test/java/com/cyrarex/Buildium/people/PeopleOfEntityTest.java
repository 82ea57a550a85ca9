/*
 * Robolectric test that the People tab of a property and of a unit groups its rows under headings.
 * peopleTab waits for the PeopleListFragment that tab finds among the activity's fragments, then
 * clicks the strip's tab labelled People. It lets the main looper run a second of time, waits for
 * laid-out rows and returns each row's texts joined by "|". The test then taps a person in the
 * unit's tab and checks the intent that it starts.
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.properties.PropertyActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;
import com.cyrarex.Buildium.units.UnitActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleOfEntityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** Taps the People tab of the activity's tab strip and waits for its list. */
    private static List<String> peopleTab(FragmentActivity activity, String screen) {
        // tab returns null until the fragment is attached, so this waits for it before touching
        // the strip.
        BackendRule.idleUntil(() -> tab(activity) != null);
        // The tab views sit inside the first child of the sliding tabs view, not directly under
        // it.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if ("People".equals(((TextView) strip.getChildAt(i)).getText().toString())) {
                strip.getChildAt(i).performClick();
            }
        }
        // idleFor moves the looper clock ahead by a second, so delayed posts queued by the tab
        // click run before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Requires both an adapter on the fragment and at least one laid-out child in its list
        // before rows are read.
        BackendRule.idleUntil(() -> tab(activity).getListAdapter() != null && tab(activity).getListView().getChildCount() > 0);
        Screens.capture(activity, screen);
        ListView list = tab(activity).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join("|", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /**
     * Returns the first PeopleListFragment in the support fragment manager, or null if none is
     * attached yet.
     */
    private static PeopleListFragment tab(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PeopleListFragment) {
                return (PeopleListFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void peopleTabsOfAPropertyAndAUnitAreGrouped() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        PropertyActivity.start(springboard, 10);
        // Heading rows render a single text, and person rows join the name with a second text such
        // as a property count or unit.
        PropertyActivity property = BackendRule.next(springboard, PropertyActivity.class);
        assertEquals(Arrays.asList("Rental owners", "Ron Owner|2 properties", "Current tenants", "Tess Tenant|1A",
                "Recent tenants (last 60 days)", "Mo Mover|1B"), peopleTab(property, "property_people"));

        UnitActivity.start(springboard, 23);
        UnitActivity unit = BackendRule.next(springboard, UnitActivity.class);
        assertEquals(Arrays.asList("Board members", "Ann Owner"), peopleTab(unit, "unit_people"));

        ListView list = tab(unit).getListView();
        // Position 1 is Ann Owner, below the Board members heading at 0; her intent carries person
        // id 302.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(unit).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(302L, intent.getLongExtra("extra_person_id", -1));
    }
}
