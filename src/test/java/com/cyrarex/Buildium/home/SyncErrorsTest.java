/*
 * Drives the springboard into two failing start-up syncs against the fake server: one where a
 * backend call errors, and one where the session has expired and the stored password no longer
 * works. Each test signs in, breaks the backend, then builds the activity so that its own start-up
 * sync meets the failure.
 */
package com.cyrarex.Buildium.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J7's error branches: a failed start-up sync shows its error, and a 401 during it asks to sign in again. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static void idleUntilSynced() {
        // TOP_LEVEL loads for the whole sync, so its end marks the sync's end whether it failed or
        // not.
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().isLoading(LoadType.TOP_LEVEL));
    }

    @Test
    public void failedSyncShowsItsErrorAndTilesSyncAgain() {
        SignedIn.as("manager@example.com");
        // Without bankAccounts that call fails with a server error, and the sync as a whole fails.
        backend.server.state.remove("bankAccounts");
        SpringboardActivity activity = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        idleUntilSynced();
        assertTrue(ShadowToast.showedToast("Unable to update: server error."));
        // Two toasts: the error itself and a warning that the shown data is stale.
        assertTrue(ShadowToast.showedToast("Your data is out of date. Please refresh."));
        // A failed sync still shows every tile the permissions allow.
        assertEquals(Arrays.asList("Properties", "People", "Tasks", "Receive payment", "Full site"),
                SpringboardTest.tiles(activity));

        // without a first sync the Properties tile syncs again instead of opening the list
        backend.server.stop();
        GridView grid = activity.findViewById(android.R.id.list);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        BackendRule.idleUntil(() -> ShadowToast.showedToast("Unable to update: no network connection."));
        idleUntilSynced();
        // No activity was started, so the tap only triggered a sync.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unauthorizedSyncAsksToSignInAgain() {
        SignedIn.as("manager@example.com");
        // The stored password no longer matches and the server drops its sessions, so the sync
        // gets a 401.
        SignInPrefs.setLastPassword("changed-on-the-website");
        backend.server.expireSessions();
        SpringboardActivity activity = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        Dialog dialog = Dialogs.showing();
        assertEquals("Your session has expired. Please sign in again.", Dialogs.message(dialog));
        // Dismissing the dialog leads to SignInActivity.
        dialog.dismiss();
        BackendRule.next(activity, SignInActivity.class);
    }
}
