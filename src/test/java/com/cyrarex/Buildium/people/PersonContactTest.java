/*
 * Robolectric test of the contact list on a person's overview. It opens people through
 * PeopleListTest's helpers and reads each row of the PersonContactFragment's list as its texts
 * joined by "|". It then checks the intents started by the row buttons and by row taps.
 * contactList finds that fragment among the activity's fragments and returns null if it is absent.
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.views.DetailAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonContactTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static ListView contactList(PersonActivity person) {
        for (Fragment fragment : person.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PersonContactFragment) {
                return ((PersonContactFragment) fragment).getListView();
            }
        }
        return null;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join("|", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void contactRowsCallTextMailAndMapThePerson() {
        PeopleActivity people = PeopleListTest.openPeople();
        PersonActivity person = PeopleListTest.openPerson(people, "Tess Tenant");
        ListView list = contactList(person);
        Screens.capture(person, "person_contact");
        assertEquals(Arrays.asList("Call home|555-0102", "Call mobile|555-0101", "tess@example.com",
                "12 Oak Street\nApt 1A\nSpringfield, IL 62701", "Call Emergency contact\nTom Tenant|555-0199"), rows(list));

        // getView builds a new row for position 1, the mobile number. Its phone and message
        // buttons start intents even though that view is not attached to the list.
        View mobile = list.getAdapter().getView(1, null, list);
        mobile.findViewById(R.id.button_phone).performClick();
        assertEquals("tel:555-0101", shadowOf(person).getNextStartedActivity().getDataString());
        mobile.findViewById(R.id.button_message).performClick();
        assertEquals("sms:555-0101", shadowOf(person).getNextStartedActivity().getDataString());
        // The email and address rows respond to a tap of the row itself rather than to a button.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("mailto:tess@example.com", shadowOf(person).getNextStartedActivity().getDataString());
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent map = shadowOf(person).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address lines are joined by spaces, and those spaces are encoded as plus signs in
        // the geo query.
        assertEquals("geo:0,0?q=12+Oak+Street+Apt+1A+Springfield,+IL+62701", map.getDataString());

        // staff members list the properties they may access
        PersonActivity staff = PeopleListTest.openPerson(people, "Pat Manager");
        // The same PeopleActivity is reused for a second openPerson. The wait needs more than two
        // rows, and the expected list below has five, ending in the property access section.
        BackendRule.idleUntil(() -> contactList(staff).getAdapter().getCount() > 2);
        Screens.capture(staff, "person_contact_staff");
        assertEquals(Arrays.asList("Call mobile|555-0501", "manager@example.com", "Property access",
                "Harbor View HOA", "Oak Street Apartments"), rows(contactList(staff)));
    }
}
