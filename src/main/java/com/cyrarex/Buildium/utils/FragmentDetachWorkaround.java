/*
 * Sets a support Fragment's private child fragment manager field to null by reflection, logging
 * under the caller's tag and rethrowing if the field cannot be found or written. Its log messages
 * tie the call to a fragment's onDetach.
 */
package com.cyrarex.Buildium.utils;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.cyrarex.Buildium.BuildiumApplication;

import java.lang.reflect.Field;

public class FragmentDetachWorkaround {

    // Resets the fragment's child fragment manager through reflection.
    public static void clearChildFragmentManager(String tag, Fragment fragment) {
        try {
            // The lookup uses the exact private field name on the Fragment class itself, so a
            // support library without that field ends up in NoSuchFieldException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(fragment, null);
        }
        catch (NoSuchFieldException exc) {
            BuildiumApplication.getCrashlyticsLogger().log(Log.ERROR, tag, "We got here because the workaround in onDetach() is broken by rename/removal of Fragment.mChildFragmentManager");
            // Both kinds of failure are logged and then rethrown unchecked, so a failed lookup
            // crashes instead of passing unnoticed.
            throw new RuntimeException(exc);
        }
        catch (IllegalAccessException exc) {
            BuildiumApplication.getCrashlyticsLogger().log(Log.ERROR, tag, "We got here because the workaround in onDetach() is broken by a change in access to Fragment.mChildFragmentManager");
            throw new RuntimeException(exc);
        }
    }

}
