/*
 * Checks under Robolectric that the started application is a BuildiumApplication, and that each
 * static service getter returns non-null once startup has finished.
 */
package com.cyrarex.Buildium;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildiumApplicationTest {

    @Test
    public void applicationStartsWithItsServices() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BuildiumApplication);
        // assertSame rather than assertEquals, because getInstance must return the exact object
        // Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), BuildiumApplication.getInstance());
        assertNotNull(BuildiumApplication.getRequestQueue());
        assertNotNull(BuildiumApplication.getAnalyticsTracker());
        assertNotNull(BuildiumApplication.getCacheWriter());
        assertNotNull(BuildiumApplication.getSignInManager());
        assertNotNull(BuildiumApplication.getDataSyncManager());
        assertNotNull(BuildiumApplication.getUploadCache());
    }
}
