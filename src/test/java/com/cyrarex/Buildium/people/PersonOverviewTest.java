/*
 * Robolectric test that opens the people list and then two people from it, a tenant and a rental
 * owner, and checks what each person screen shows. The BackendRule field gives every test the fake
 * backend. PeopleListTest helpers do the navigation, and Screens collects visible texts and saves
 * screenshots. The tenant screen is checked for its action bar title, header lines, tab labels and
 * an embedded LeaseFragment. The owner screen is checked for a LedgerFragment and a formatted
 * balance.
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.Buildium.LeaseFragment;
import com.cyrarex.Buildium.LedgerFragment;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonOverviewTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Reads a TextView's text by id. The cast throws ClassCastException if the id names another
     * kind of view, and an id missing from the layout makes findViewById return null.
     */
    private static String text(PersonActivity person, int id) {
        return ((TextView) person.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsHeaderTabsLeaseForTenantsAndBalanceForRentalOwners() {
        PeopleActivity people = PeopleListTest.openPeople();
        PersonActivity tenant = PeopleListTest.openPerson(people, "Tess Tenant");
        Screens.capture(tenant, "person_tenant");
        assertEquals("Tenant", tenant.getActionBar().getTitle());
        assertEquals("Tess Tenant", text(tenant, R.id.text_name));
        assertEquals("Oak Street Apartments - 1A", text(tenant, R.id.text_prop_type));
        List<String> texts = Screens.texts(tenant.findViewById(R.id.sliding_tabs));
        assertEquals(Arrays.asList("Contact", "Tasks", "Notes"), texts);
        // The tenant's R.id.frame_lease fragment is looked up through the support fragment
        // manager. The owner's, at the second check, is looked up through the framework manager,
        // so each assertion only passes if the screen used that manager.
        assertTrue(tenant.getSupportFragmentManager().findFragmentById(R.id.frame_lease) instanceof LeaseFragment);
        assertEquals("ACTIVE lease", text(tenant, R.id.text_active_lease));

        PersonActivity owner = PeopleListTest.openPerson(people, "Ron Owner");
        // Polls until the bubble view turns visible, so the screenshot and the balance check run
        // against the filled screen and not its first layout.
        BackendRule.idleUntil(() -> owner.findViewById(R.id.bubble).getVisibility() == View.VISIBLE);
        Screens.capture(owner, "person_rental_owner");
        assertEquals("Rental owner", owner.getActionBar().getTitle());
        assertTrue(owner.getFragmentManager().findFragmentById(R.id.frame_lease) instanceof LedgerFragment);
        assertEquals("$1250.50", text(owner, R.id.text_balance));
    }
}
