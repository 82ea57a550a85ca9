/*
 * Builds external links and opens them with ACTION_VIEW intents: a support phone link, the app's
 * Play Store listing, a sign-in page, and manager login pages on the API host.
 */
package com.cyrarex.Buildium;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cyrarex.Buildium.api.BuildiumApi;

import java.util.Locale;

public class SunsetNavigator {
    public static final UriLink supportPhone =
            UriLink.of(Uri.parse("tel:555-010-0100"));

    /**
     * Tries the store app's market URI first and falls back to the web listing when no activity
     * can handle that URI.
     */
    public static void openAppStore(Context context) {
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.buildium.android")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.buildium.android")));
        }
    }


    public static final UriLink signInUrl =
            UriLink.of(Uri.parse("https://signin.propertyportal.example/Manager/PublicPages/Login.aspx"));

    public static class LoginLinks {
        /**
         * Formats the login page on the host from BuildiumApi.getHostUrl, with the token as the
         * userToken query value; both login links return to /Manager/.
         */
        public static UriLink forToken(String token) {
            return UriLink.of(Uri.parse(String.format(Locale.US,
                    "%s/Manager/PublicPages/ManagerLogin.aspx?userToken=%s&ReturnUrl=/Manager/",
                    BuildiumApi.getHostUrl(), token)));
        }

        public static UriLink forDefault() {
            return UriLink.of(Uri.parse(String.format(Locale.US,
                    "%s/Manager/PublicPages/ManagerLogin.aspx?ReturnUrl=/Manager/",
                    BuildiumApi.getHostUrl())));
        }
    }

    /**
     * Wraps a parsed Uri; instances come only from of, and open hands the Uri to whichever
     * activity handles ACTION_VIEW for it, or shows a toast when none does.
     */
    public static class UriLink {
        private final Uri uri;

        private UriLink(Uri uri) {
            this.uri = uri;
        }

        static UriLink of(Uri uri) {
            return new UriLink(uri);
        }

        public void open(Context context) {
            try {
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context, R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
