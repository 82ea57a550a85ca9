/*
 * Exercises search by building SearchActivity directly from an ACTION_SEARCH intent, as the system
 * delivers after a query is submitted. It then checks the result rows, the activities they start
 * and the recent-query suggestions served by a content provider. Signing in through the
 * springboard first makes the synced data available, and the same helper runs a query that matches
 * many items and one that matches none.
 */
package com.cyrarex.Buildium.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SearchActivity;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J9: global search over the synced properties and people, with recent-search suggestions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** What the system does with a query submitted in the springboard's search view. */
    private static SearchActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Loading is over once the empty_progress view is GONE, so the list is read only after
        // that.
        BackendRule.idleUntil(() -> activity.findViewById(R.id.empty_progress).getVisibility() == View.GONE);
        return activity;
    }

    private static Intent tap(SearchActivity activity, int position) {
        ListView list = activity.getListView();
        // The position serves both as the index and as the row id of the click.
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric returns null here if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void searchListsMatchesOpensTheTappedOneAndKeepsTheQuery() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        SearchView box = (SearchView) shadowOf(springboard).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The search action view starts collapsed to its icon.
        assertTrue(box.isIconified());

        SearchActivity activity = search("a");
        Screens.capture(activity, "search");
        // The expected texts fix the exact order in which the rows for a one-letter query are
        // shown.
        assertEquals(Arrays.asList("Ann Owner", "Harbor View HOA - Lot 7", "Harbor View HOA", "Maple House",
                "Oak Street Apartments", "Pat Manager", "Property manager", "Sam Staff", "Property manager"), Screens.texts(activity.getListView()));
        Intent property = tap(activity, 3);
        assertEquals("com.cyrarex.Buildium.properties.PropertyActivity", property.getComponent().getClassName());
        // -1 as the default makes a missing extra fail the id check.
        assertEquals(10L, property.getLongExtra("extra_property_id", -1));
        Intent person = tap(activity, 0);
        assertEquals("com.cyrarex.Buildium.people.PersonActivity", person.getComponent().getClassName());
        assertEquals(302L, person.getLongExtra("extra_person_id", -1));

        // A query with no matches leaves the list empty and shows empty_text instead.
        SearchActivity none = search("zzz");
        assertEquals(0, none.getListView().getCount());
        assertTrue(none.findViewById(R.id.empty_text).isShown());

        // the suggestions the search box offers: the recent queries, newest first
        Cursor suggestions = springboard.getContentResolver().query(
                Uri.parse("content://com.cyrarex.Buildium.RecentSearchesProvider/search_suggest_query"),
                null, " ?", new String[] {""}, null);
        List<String> recent = new ArrayList<>();
        while (suggestions.moveToNext()) {
            // SUGGEST_COLUMN_QUERY holds the query text a chosen suggestion resubmits.
            recent.add(suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        suggestions.close();
        // Both searches run above were saved, the later one first.
        assertEquals(Arrays.asList("zzz", "a"), recent);
    }
}
