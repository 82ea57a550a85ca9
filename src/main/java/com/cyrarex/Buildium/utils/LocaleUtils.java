/*
 * Parses locale strings such as "en-US" or "en_US_POSIX" into Locale objects, accepting either
 * separator and the keyword "default".
 */
package com.cyrarex.Buildium.utils;

import android.annotation.SuppressLint;

import java.util.Locale;

public final class LocaleUtils {

    @SuppressLint("DefaultLocale")
    public static Locale parseLocale(String locale) {
        // Check for null
        if (locale == null) {
            return null;
        }

        // Clean across different separators
        locale = locale.trim().replace('-', '_');

        // Special case for the default
        if (locale.toLowerCase().equals("default")) {
            return Locale.getDefault();
        }

        // Split out values
        int pos = locale.indexOf('_');
        if (pos == -1) {
            return new Locale(locale, "");
        }

        String language = locale.substring(0, pos);
        int pos2 = locale.indexOf('_', pos + 1);
        if (pos2 == -1) {
            String country = locale.substring(pos + 1);
            return new Locale(language, country);
        }

        String country = locale.substring(pos + 1, pos2);
        // Everything after the second underscore, including further underscores, becomes the
        // variant: "de_DE_a_b" gives the variant "a_b".
        String variant = locale.substring(pos2 + 1);
        return new Locale(language, country, variant);

    }

}
