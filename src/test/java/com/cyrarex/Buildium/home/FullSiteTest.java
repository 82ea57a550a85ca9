/*
 * Taps the springboard's last tile and captures the browser intent it starts, checking the
 * login-page URL built with and without a login token. The helper idles until an activity start is
 * recorded, since the start follows the token request to the server.
 */
package com.cyrarex.Buildium.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the Full site tile opens the web site in the browser, signed in with a login token when one is had. */
@RunWith(RobolectricTestRunner.class)
public class FullSiteTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static Uri tapFullSite(SpringboardActivity activity) {
        GridView grid = activity.findViewById(android.R.id.list);
        // The tile is the last grid item, so its position is the count minus one.
        int last = grid.getCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, last);
        // A one-element array lets the lambda keep the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] browser = new Intent[1];
        BackendRule.idleUntil(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        return browser[0].getData();
    }

    @Test
    public void fullSiteOpensTheBrowserWithALoginToken() {
        SpringboardActivity activity = SignedIn.springboard("manager@example.com");
        // The expected prefix is built from the fake server's host.
        String site = "https://" + backend.server.host() + "/Manager/PublicPages/ManagerLogin.aspx?";

        String withToken = tapFullSite(activity).toString();
        // \Q and \E quote the prefix so its dots and question mark match literally; the token must
        // be 36 lowercase hex digits or hyphens, the length of a hyphenated UUID, and the URL is
        // the failure message.
        assertTrue(withToken, withToken.matches("\\Q" + site + "\\EuserToken=[0-9a-f-]{36}&ReturnUrl=/Manager/"));
        assertTrue(backend.server.calls().contains("POST /manager/api/public/Login.svc/JSON/GetLoginToken"));

        // without a session the replacement gives no token, and the page opens without one
        backend.server.expireSessions();
        // After expiry the query holds only ReturnUrl, with no userToken parameter and no stray
        // ampersand.
        assertEquals(site + "ReturnUrl=/Manager/", tapFullSite(activity).toString());
    }
}
