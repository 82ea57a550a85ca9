/*
 * Checks how PermissionLevels maps permission item values to access levels and answers threshold
 * questions. The first test builds the map straight from a JSON object of item-to-level pairs and
 * probes the any and all checks, including calls with no items. The second stores a session
 * through SignInPrefs.setLogin and reads the derived map back with getPermissionMap.
 */
package com.cyrarex.Buildium.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrarex.Buildium.storage.SignInPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Access levels: an item without a grant is level 1, view needs 2, edit 3, full 4. */
@RunWith(RobolectricTestRunner.class)
public class PermissionLevelsTest {

    @Test
    public void levelsMeetTheirThresholds() throws Exception {
        // org.json's parser accepts the single-quoted keys, and 991 is given level 1, the same
        // level an item with no entry gets.
        PermissionLevels levels = PermissionLevels.fromJson(new JSONObject("{'2010':2,'3010':3,'5030':4,'991':1}"));
        // 4040 has no entry, so getLevel falls back to 1.
        assertEquals(1, levels.getLevel(4040));

        // An any-check passes when one item reaches the threshold: 991 (1) and 4040 (1) both fall
        // short of view 2, while 2010 (2) reaches it.
        assertFalse(levels.hasAnyViewLevel(991, 4040));
        assertTrue(levels.hasAnyViewLevel(991, 2010));
        // 2010 gives view but not edit and 991 gives nothing, so only the pair with 3010 (3) meets
        // edit.
        assertFalse(levels.hasAnyEditLevel(2010, 991));
        assertTrue(levels.hasAnyEditLevel(2010, 3010));
        // With no items, nothing can satisfy the any-check, so it is false.
        assertFalse(levels.hasAnyViewLevel());

        // An all-check needs every item at the threshold: levels 2, 3 and 4 all reach view, but
        // 4040 at level 1 fails the set.
        assertTrue(levels.hasAllViewLevel(2010, 3010, 5030));
        assertFalse(levels.hasAllViewLevel(2010, 4040));
        assertTrue(levels.hasAllEditLevel(3010, 5030));
        assertFalse(levels.hasAllEditLevel(2010, 3010));
        assertTrue(levels.hasAllFullLevel(5030));
        // Full needs 4, so 3010 at 3 fails the pair even though 5030 passes alone.
        assertFalse(levels.hasAllFullLevel(3010, 5030));
        // An empty all-check is false as well, not vacuously true.
        assertFalse(levels.hasAllViewLevel());

        // A null JSON object yields an empty map instead of throwing.
        assertTrue(PermissionLevels.fromJson(null).isEmpty());
    }

    @Test
    public void signedInUsersLevelsComeFromTheSessionsGrants() throws Exception {
        // A2's UserPermissions: each grant keys its access level's Value by the permission's Value
        SignInPrefs.setLogin(UserSession.fromJson(new JSONObject("{'UserId':100,'Name':'Pat Manager','StatusCode':0,"
                + "'UserPermissions':{'UserRole':{'Id':1,'Text':'Manager','IsAdministratorRole':false},'Permissions':["
                + "{'Permission':{'Id':7,'Text':'Tasks','Value':5030},'AccessLevel':{'Id':3,'Text':'Edit','Value':3}},"
                + "{'Permission':{'Id':8,'Text':'Vendors','Value':6060},'AccessLevel':{'Id':2,'Text':'View','Value':2}}]}}")));
        // The map is derived from the stored session, one entry per grant, so 5030 gets level 3
        // and 6060 gets level 2.
        PermissionLevels stored = SignInPrefs.getPermissionMap();
        assertEquals(2, stored.size());
        assertTrue(stored.hasAllEditLevel(5030));
        assertTrue(stored.hasAnyViewLevel(6060));
        // 6060 at level 2 reaches view but not edit.
        assertFalse(stored.hasAnyEditLevel(6060));

        // a session without permissions, or none at all, grants nothing
        assertTrue(PermissionLevels.fromUserSession(UserSession.fromJson(new JSONObject("{'UserId':100}"))).isEmpty());
        assertTrue(PermissionLevels.fromUserSession(null).isEmpty());
    }
}
