/*
 * Robolectric test that the details card of a rental owner opens PersonDetailsActivity with its
 * title and rows. It reaches Ron Owner through PeopleListTest's helpers, taps the details button,
 * waits for the list and reads each row's texts joined by "|".
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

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
public class PersonDetailsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void detailsCardOpensTheOwnersDetails() {
        PersonActivity person = PeopleListTest.openPerson(PeopleListTest.openPeople(), "Ron Owner");
        person.findViewById(R.id.button_details).performClick();
        PersonDetailsActivity details = BackendRule.next(person, PersonDetailsActivity.class);
        // Waits for more than six rows; the expected list has eight, with the owned properties
        // last.
        BackendRule.idleUntil(() -> details.getListView().getAdapter().getCount() > 6);
        Screens.capture(details, "person_details");
        ListView list = details.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join("|", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        assertEquals("Rental owner detail", details.getActionBar().getTitle());
        // Empty values show as "--", and the owned properties follow a Properties owned heading
        // row.
        assertEquals(Arrays.asList("Ron Owner", "Tax ID|12-3456789", "1099-MISC eligible|Yes", "Date of birth|--",
                "Comments|--", "Properties owned", "Oak Street Apartments", "Maple House"), rows);
    }
}
