/*
 * Robolectric tests of the properties list, a property's overview, its details and units, and how
 * a user's permission level prunes them. Each test signs in as a manager, a rentals-only user or a
 * viewer. It reaches screens through the springboard, through openProperty or by building an
 * activity directly, then waits with BackendRule.idleUntil on texts gathered by Screens.texts.
 * Counts of server calls from backend.server.calls() show when a screen refetched, and click taps
 * a row found by its text.
 */
package com.cyrarex.Buildium.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyrarex.Buildium.PhotosActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;
import com.cyrarex.Buildium.units.UnitActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertiesTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void propertiesListIsIndexedSearchableRefreshableAndOpensProperty() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        GridView grid = springboard.findViewById(android.R.id.list);
        // The springboard's first tile opens the properties list.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PropertiesActivity list = BackendRule.next(springboard, PropertiesActivity.class);
        BackendRule.idleUntil(() -> texts(list).contains("Oak Street Apartments"));
        Screens.capture(list, "J12-properties");
        // The section letters H, M and O appear among the names, so the list is indexed by first
        // letter.
        assertTrue(texts(list).containsAll(Arrays.asList("H", "Harbor View HOA", "M", "Maple House", "O", "Oak Street Apartments")));

        // The summary count is taken before tapping the first row, so the wait below passes only
        // on a new GetPropertiesSummary request.
        int summaries = count("GetPropertiesSummary");
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        BackendRule.idleUntil(() -> count("GetPropertiesSummary") > summaries
                && texts(list).contains("Oak Street Apartments"));

        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Passing false sets the query without submitting it; the lowercase "maple" must still
        // keep "Maple House" and drop "Oak Street Apartments".
        search.setQuery("maple", false);
        BackendRule.idleUntil(() -> !texts(list).contains("Oak Street Apartments"));
        assertTrue(texts(list).contains("Maple House"));

        click(list.getListView(), "Maple House");
        PropertyActivity property = BackendRule.next(list, PropertyActivity.class);
        // "Maple House" must open the property screen with id 11.
        assertEquals(11L, property.getIntent().getLongExtra("extra_property_id", 0));
    }

    @Test
    public void propertyOverviewShowsHeaderPhotoAndTabs() {
        SignedIn.springboard("manager@example.com");
        PropertyActivity activity = openProperty(10);
        ImageView photo = activity.findViewById(R.id.image_photo);
        BackendRule.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        Screens.capture(activity, "J13-property");
        assertTrue(texts(activity).containsAll(Arrays.asList("Rental property", "Oak Street Apartments", "Multi-family",
                "Units", "People", "Tasks", "Notes")));
        // The map button shows the address over more than one line, and only the part before the
        // first newline is compared.
        assertEquals("12 Oak Street", ((TextView) activity.findViewById(R.id.button_map)).getText().toString().split("\n")[0]);

        photo.performClick();
        PhotosActivity photos = BackendRule.next(activity, PhotosActivity.class);
        assertEquals(10L, photos.getIntent().getLongExtra("holder_id", 0));
    }

    @Test
    public void propertyDetailsShowAddressFinancialsAndDescription() {
        SignedIn.springboard("manager@example.com");
        PropertyActivity property = openProperty(10);
        property.findViewById(R.id.button_details).performClick();
        PropertyDetailsActivity details = BackendRule.next(property, PropertyDetailsActivity.class);
        Screens.capture(details, "J14-property-details");
        assertTrue(texts(details).containsAll(Arrays.asList("Rental detail", "Oak Street Apartments", "Financial",
                "Operating account", "Property reserve", "$2500.00", "Payment due", "1 of the Month")));
        // Scrolls to the last row so the description row gets created, since Screens.texts only
        // sees rows that are laid out.
        details.getListView().setSelection(details.getListView().getCount() - 1);
        BackendRule.idleUntil(() -> texts(details).contains("Description"));
        // The description's parts are joined by blank lines.
        assertTrue(texts(details).contains("Built in 1998\n\nTwelve units near the park\n\nPool"));
    }

    @Test
    public void unitsOfPropertyOpenUnit() {
        SignedIn.springboard("manager@example.com");
        PropertyActivity property = openProperty(10);
        BackendRule.idleUntil(() -> texts(property).contains("Vacant"));
        assertTrue(texts(property).containsAll(Arrays.asList("1A", "Tess Tenant", "1B", "Vacant")));
        // At least two GetUnitsSummary requests must have been made.
        assertTrue(backend.server.calls().stream().filter(c -> c.endsWith("GetUnitsSummary")).count() >= 2);

        click(property.findViewById(android.R.id.list), "1A");
        UnitActivity unit = BackendRule.next(property, UnitActivity.class);
        assertEquals(20L, unit.getIntent().getLongExtra("extra_unit_id", 0));
    }

    @Test
    public void permissionsFilterPropertiesTabsAndResidents() {
        // no association rights: the association is left out of the list
        SignedIn.springboard("rentals@example.com");
        // Built directly without the springboard, relying on the sign-in done just above.
        PropertiesActivity list = Robolectric.buildActivity(PropertiesActivity.class).setup().get();
        BackendRule.idleUntil(() -> texts(list).contains("Oak Street Apartments"));
        assertFalse(texts(list).contains("Harbor View HOA"));
        // tenants may be viewed, tasks and owners not: residents show, the tasks tab is left out
        PropertyActivity property = openProperty(10);
        BackendRule.idleUntil(() -> texts(property).contains("Tess Tenant"));
        assertTrue(texts(property).containsAll(Arrays.asList("Units", "People", "Notes")));
        assertFalse(texts(property).contains("Tasks"));
    }

    @Test
    public void viewerSeesNoResidentNamesNorPeopleTab() {
        SignedIn.springboard("viewer@example.com");
        PropertyActivity property = openProperty(10);
        BackendRule.idleUntil(() -> texts(property).contains("Occupied"));
        List<String> texts = texts(property);
        assertFalse(texts.contains("Tess Tenant"));
        assertTrue(texts.contains("Vacant"));
        assertFalse(texts.contains("People"));
        assertFalse(texts.contains("Tasks"));
    }

    private int count(String call) {
        return (int) backend.server.calls().stream().filter(c -> c.endsWith(call)).count();
    }

    static List<String> texts(Activity activity) {
        return Screens.texts(activity.getWindow().getDecorView());
    }

    /** Taps the list row that shows the text. */
    static void click(ListView list, String text) {
        // Searches only the children currently laid out, so the adapter position is
        // getFirstVisiblePosition() + i. A row scrolled out of view is not found and the test
        // fails with AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Screens.texts(row).contains(text)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Waits until the map button has text, so callers get a property screen whose header has
     * loaded.
     */
    static PropertyActivity openProperty(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropertyActivity.class).putExtra("extra_property_id", id);
        PropertyActivity activity = Robolectric.buildActivity(PropertyActivity.class, intent).setup().get();
        BackendRule.idleUntil(() -> ((TextView) activity.findViewById(R.id.button_map)).getText().length() > 0);
        return activity;
    }
}
