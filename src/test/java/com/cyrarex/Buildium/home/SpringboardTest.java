/*
 * Signs in through SignedIn.springboard and checks the springboard's title, which tiles each
 * user's permissions allow, and what the start-up sync wrote to local storage. The tiles helper
 * reads the grid's texts and is shared with SyncErrorsTest.
 */
package com.cyrarex.Buildium.home;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** J7: the springboard after sign-in: title, tiles by permission, and the start-up sync into the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpringboardTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Package-private so SyncErrorsTest, in the same package, can reuse it.
     */
    static List<String> tiles(Activity springboard) {
        return Screens.texts(springboard.findViewById(android.R.id.list));
    }

    @Test
    public void syncFillsTheDatabaseAndTilesFollowPermissions() {
        SpringboardActivity activity = SignedIn.springboard("manager@example.com");
        Screens.capture(activity, "springboard");
        // The action bar title is the account name, the same one the settings summary shows.
        assertEquals("Oak Street Property Management", activity.getActionBar().getTitle());
        // Tiles appear in this fixed order, with Full site last.
        assertEquals(Arrays.asList("Properties", "People", "Tasks", "Receive payment", "Full site"), tiles(activity));

        Context context = RuntimeEnvironment.getApplication();
        // Each storage class reads what the sync stored: three properties, two units of property
        // 10, person 300 and two bank-account lookups.
        assertEquals(3, new PropertyStorage(context).getAll().size());
        assertEquals(2, new UnitStorage(context).getByProperty(10).size());
        assertEquals("Tenant", new PersonStorage(context).getById(300).getLastName());
        assertEquals(2, new LookupStore(context).getLookups(LookupStore.LookupType.BANK_ACCOUNTS).size());
    }

    @Test
    public void viewerGetsOnlyThePropertyTiles() {
        SpringboardActivity activity = SignedIn.springboard("viewer@example.com");
        // With view-only grants only the Properties tile is left beside Full site, which both
        // users get.
        assertEquals(Arrays.asList("Properties", "Full site"), tiles(activity));
    }
}
