/*
 * Checks two uses of a stored session. Opening the sign-in screen with one goes straight through
 * progress to the springboard, and the first call made is a login. A data call refused with 401
 * signs in again and is repeated. Calls are compared only from a count taken after the session is
 * seeded, so setup calls are ignored.
 */
package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J4: a stored session resumes without the form; a call refused with 401 signs in again and is retried once. */
@RunWith(RobolectricTestRunner.class)
public class ResumeSessionTest {
    /**
     * Call strings in the form the rule's server records them.
     */
    private static final String LOGIN = "POST /Manager/api/v2/auth/login";
    private static final String PROPERTIES = "GET /Manager/DataServices/Public/Property.svc/GetPropertiesSummary";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Returns the calls after the first count; with 5 calls before and 9 now it yields the last 4,
     * as a view over the server's list.
     */
    private List<String> callsSince(int count) {
        List<String> calls = backend.server.calls();
        return calls.subList(count, calls.size());
    }

    @Test
    public void storedSessionResumesWithoutTheForm() {
        SignedIn.as("manager@example.com");
        int before = backend.server.calls().size();

        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        SignInProgressActivity progress = BackendRule.next(activity, SignInProgressActivity.class);
        // The default of true fails the check when the extra is missing, so only an explicit false
        // passes.
        assertFalse(progress.getIntent().getBooleanExtra("extra_require_login", true));
        BackendRule.next(progress, SpringboardActivity.class);
        // The first call after the stored session is used must be the login.
        assertEquals(LOGIN, callsSince(before).get(0));
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().needsInitialSync());
    }

    @Test
    public void refusedCallSignsInAgainAndIsRetriedOnce() {
        SignedIn.as("manager@example.com");
        // Makes the server refuse the current session, so the next data call gets a 401.
        backend.server.expireSessions();
        int before = backend.server.calls().size();

        BuildiumApplication.getDataSyncManager().loadPropertySummaries();
        BackendRule.idleUntil(() -> !BuildiumApplication.getDataSyncManager().isLoading(LoadType.PROPERTY_SUMMARIES));
        // Volley itself sends a refused call once more before the app signs in again
        assertEquals(Arrays.asList(PROPERTIES, PROPERTIES, LOGIN, PROPERTIES), callsSince(before));
        // Three stored properties show that the answer to the repeated call was saved.
        assertEquals(3, new PropertyStorage(RuntimeEnvironment.getApplication()).getAll().size());
    }
}
