/*
 * Drives DataSyncManager against BackendRule's fake server to check its two-slot database scheme
 * and its load bookkeeping. SignInPrefs keeps a write slot and a read slot: syncAll moves the
 * write slot to the other slot before any response arrives, and the read slot follows only once
 * the sync succeeds. A freshly constructed manager repeats the sync as the next launch would. The
 * helpers wait for the TOP_LEVEL load to end and count the calls the server recorded, and the last
 * test covers when needsInitialSync reports a sync is due.
 */
package com.cyrarex.Buildium.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The start-up sync fills the database slot not being read and reads it only once the sync has succeeded. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {
    /**
     * calls() matches these with equals, so method and path must match the recorded strings
     * character for character.
     */
    private static final String PROPERTIES = "GET /Manager/DataServices/Public/Property.svc/GetPropertiesSummary";
    private static final String PEOPLE = "GET /Manager/DataServices/Public/People.svc/GetPeopleSummary";

    @Rule
    public BackendRule backend = new BackendRule();

    /** Write and read slot, as the database manager keeps them. */
    private static List<Integer> slots() {
        // Returned as [write, read], so [1, 0] means slot 1 is being filled while slot 0 is still
        // read.
        return Arrays.asList(SignInPrefs.getWriteDatabaseIndex(), SignInPrefs.getReadDatabaseIndex());
    }

    private static int properties() {
        // Storage reads the current read slot, which lets the count show which slot is live.
        return new PropertyStorage(RuntimeEnvironment.getApplication()).getAll().size();
    }

    private long calls(String call) {
        // Counts the recorded calls equal to the given string.
        return backend.server.calls().stream().filter(call::equals).count();
    }

    private static void sync(DataSyncManager manager) {
        manager.syncAll();
        // syncAll returns at once; idling until TOP_LEVEL stops loading waits out the whole sync.
        BackendRule.idleUntil(() -> !manager.isLoading(LoadType.TOP_LEVEL));
    }

    @Test
    public void syncSwitchesSlotsOnlyWhenItSucceeds() throws Exception {
        SignedIn.as("manager@example.com");
        DataSyncManager manager = BuildiumApplication.getDataSyncManager();
        assertTrue(manager.needsInitialSync());
        // A fresh sign-in starts with both slots at 0.
        assertEquals(Arrays.asList(0, 0), slots());

        manager.syncAll();
        // Before any response, the write slot has already moved to 1 while reads stay on 0.
        assertEquals(Arrays.asList(1, 0), slots());
        BackendRule.idleUntil(() -> !manager.isLoading(LoadType.TOP_LEVEL));
        // Once the sync finishes, the read slot joins the write slot.
        assertEquals(Arrays.asList(1, 1), slots());
        assertEquals(3, properties());
        assertFalse(manager.needsInitialSync());
        // synced since launch: asked again, it doesn't sync
        sync(manager);
        // One properties call across both syncAll invocations shows the second returned without a
        // request.
        assertEquals(1, calls(PROPERTIES));

        // the next launch's sync fails: the slot it filled is not read, the last good data stays
        JSONArray banks = (JSONArray) backend.server.state.remove("bankAccounts");
        backend.server.state.getJSONArray("properties").remove(2);
        DataSyncManager relaunched = new DataSyncManager();
        relaunched.syncAll();
        // The write slot flips from 1 to 0, away from the slot being read.
        assertEquals(Arrays.asList(0, 1), slots());
        BackendRule.idleUntil(() -> !relaunched.isLoading(LoadType.TOP_LEVEL));
        // The properties call ran again, yet the slots stay [0, 1] and the three properties in
        // slot 1 remain readable.
        assertEquals(2, calls(PROPERTIES));
        assertEquals(Arrays.asList(0, 1), slots());
        assertEquals(3, properties());

        // it is still pending, so it tries again, and this time reads the slot it filled
        backend.server.state.put("bankAccounts", banks);
        // With bankAccounts restored the retry succeeds and reads move to slot 0, which holds the
        // two remaining properties.
        sync(relaunched);
        assertEquals(Arrays.asList(0, 0), slots());
        assertEquals(2, properties());
    }

    @Test
    public void loadsRunOnceAtATimeAndWaitForTheSync() {
        SignedIn.as("manager@example.com");
        DataSyncManager manager = BuildiumApplication.getDataSyncManager();
        assertFalse(manager.isAnyLoading());

        // The second call is dropped while PEOPLE_SUMMARIES is already loading, so only one
        // request goes out.
        manager.loadPeopleSummaries();
        manager.loadPeopleSummaries();
        assertTrue(manager.isLoading(LoadType.PEOPLE_SUMMARIES));
        assertFalse(manager.isLoading(LoadType.PROPERTY_SUMMARIES));
        assertTrue(manager.isAnyLoading());
        BackendRule.idleUntil(() -> !manager.isAnyLoading());
        assertEquals(1, calls(PEOPLE));

        // while the sync runs, the lists it loads anyway are not asked for again
        manager.syncAll();
        manager.loadPeopleSummaries();
        manager.loadPropertySummaries();
        assertFalse(manager.isLoading(LoadType.PEOPLE_SUMMARIES) || manager.isLoading(LoadType.PROPERTY_SUMMARIES));
        assertTrue(manager.isAnyLoading());
        BackendRule.idleUntil(() -> !manager.isAnyLoading());
        // Two people calls in all: the earlier load plus the sync's; the one properties call is
        // the sync's.
        assertEquals(2, calls(PEOPLE));
        assertEquals(1, calls(PROPERTIES));
    }

    @Test
    public void initialSyncIsNeededUntilOneSucceededInThisVersion() {
        DataSyncManager manager = BuildiumApplication.getDataSyncManager();
        // A recorded sync time alone is not enough; the synced flag must also be set.
        SignInPrefs.setLastSyncTime(1234L);
        assertTrue(manager.needsInitialSync());
        SignInPrefs.setDatabaseSynced(true);
        assertFalse(manager.needsInitialSync());
        // Clearing the sync time makes a sync due again even with the flag set.
        SignInPrefs.setLastSyncTime(0L);
        assertTrue(manager.needsInitialSync());
    }
}
