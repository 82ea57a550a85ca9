/*
 * Robolectric tests of the people list, run against the fake backend that BackendRule sets up for
 * each test. openPeople taps the People tile on a signed-in springboard and waits for the list to
 * fill. rows flattens the list into keys, with sections shown as bracketed letters. openPerson
 * taps a row by key and waits for syncing to end. The other test classes here reuse these helpers
 * to reach a person, so the list is always entered through the springboard after sign-in.
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;

import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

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
public class PeopleListTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Finds the tile by rendering each grid item and reading its texts. Every item whose texts
     * include "People" is clicked, not only the first; BackendRule.next then yields the
     * PeopleActivity that the click started.
     */
    static PeopleActivity openPeople(SpringboardActivity springboard) {
        AdapterView<?> grid = springboard.findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (Screens.texts(grid.getAdapter().getView(i, null, grid)).contains("People")) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
            }
        }
        PeopleActivity people = BackendRule.next(springboard, PeopleActivity.class);
        ListView list = people.getListView();
        // Waits for more than one row rather than any row, since the name-order test shows that
        // position 0 is the refresh row, so a single row can be that row alone.
        BackendRule.idleUntil(() -> list.getAdapter().getCount() > 1);
        return people;
    }

    /** The keys of the list's rows in order, sections as "[X]". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Entries give their key, and any other non-null item is a section header shown by its
            // toString in brackets. Null items are left out, so an index here can lag the adapter
            // position; openPerson adds one for that.
            if (row instanceof SortableEntry) {
                rows.add(((SortableEntry<?>) row).getKey());
            } else if (row != null) {
                rows.add("[" + row + "]");
            }
        }
        return rows;
    }

    @Test
    public void aViewOnlyUserListsOpensAndReadsPeopleButCannotEditThem() {
        PeopleActivity people = openPeople(SignedIn.springboard("rentals@example.com")); // tenants at view level
        // At view level only two sections appear, against the manager's five in the next test.
        assertEquals(Arrays.asList("[M]", "Mo Mover", "[T]", "Tess Tenant"), rows(people.getListView()));
        PersonActivity person = openPerson(people, "Tess Tenant");
        // The details button turns enabled once the person has loaded, so its state is the wait
        // condition before the menu is checked.
        BackendRule.idleUntil(() -> person.findViewById(R.id.button_details).isEnabled());
        assertFalse(person.isFinishing());
        // The edit action stays hidden on both the overview and the details screen, while neither
        // screen finishes itself.
        assertFalse(shadowOf(person).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        person.findViewById(R.id.button_details).performClick();
        PersonDetailsActivity details = BackendRule.next(person, PersonDetailsActivity.class);
        BackendRule.idleUntil(() -> details.getListView().getAdapter().getCount() > 1);
        assertFalse(details.isFinishing());
        assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.action_edit).isVisible());
    }

    /** Signs in and opens the people list. */
    static PeopleActivity openPeople() {
        return openPeople(SignedIn.springboard("manager@example.com"));
    }

    /** Taps the person shown under the key in the people list. */
    static PersonActivity openPerson(PeopleActivity people, String key) {
        ListView list = people.getListView();
        // rows() skips null items, so one is added to get the adapter position. A key that is
        // absent gives indexOf -1 and so position 0.
        int position = rows(list).indexOf(key) + 1;
        list.performItemClick(list, position, position);
        PersonActivity person = BackendRule.next(people, PersonActivity.class);
        // Waits for the data sync manager to go idle rather than for a view, so the returned
        // screen has finished every load it started.
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().isAnyLoading());
        return person;
    }

    @Test
    public void peopleListIsIndexedInNameOrderSearchableAndOpensAPerson() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        // Set after sign-in and before the list opens, so keys come out as "Last, First", as in
        // the expected rows.
        SignInPrefs.setPersonNameOrder(SignInPrefs.NameOrder.LAST_NAME_FIRST.getKey());
        PeopleActivity people = openPeople(springboard);
        ListView list = people.getListView();
        Screens.capture(people, "people_list");
        assertEquals(Arrays.asList("[M]", "Manager, Pat", "Mover, Mo", "[O]", "Owner, Ann", "Owner, Ron", "[S]", "Staff, Sam", "[T]", "Tenant, Tess",
                "[V]", "Vic's Plumbing"), rows(list));

        // the refresh row at the top fetches the summaries again
        long fetches = backend.server.calls().stream().filter(call -> call.endsWith("/GetPeopleSummary")).count();
        // Position 0 is the refresh row. The wait needs both loading to be over and the
        // GetPeopleSummary count to be exactly one more than before the tap.
        list.performItemClick(list.getChildAt(0), 0, 0);
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().isAnyLoading()
                && backend.server.calls().stream().filter(call -> call.endsWith("/GetPeopleSummary")).count() == fetches + 1);
        // The twelve rows asserted above (five headers and seven people) come back with the same
        // count after the refetch.
        assertEquals(12, rows(list).size());

        // The search box is the action view of the options menu item, reached through the
        // activity's shadow.
        SearchView search = (SearchView) shadowOf(people).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("owner", false);
        // The filter applies after the query is set, so the test waits for the row count. Three
        // rows are the O header and its two owners.
        BackendRule.idleUntil(() -> rows(list).size() == 3);
        assertEquals(Arrays.asList("[O]", "Owner, Ann", "Owner, Ron"), rows(list));

        list.performItemClick(list, 3, 3); // below the refresh row and the section row: Owner, Ron
        Intent intent = shadowOf(people).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), intent.getComponent().getClassName());
        // 301 is the person id the intent carries for Owner, Ron; PersonEditTest reads the same id
        // back after editing Ron Owner.
        assertEquals(301L, intent.getLongExtra("extra_person_id", -1));
    }
}
