/*
 * Returns an activity's action bar, or throws an Error when there is none; since Error isn't an
 * Exception, catch (Exception) blocks don't absorb it.
 */
package com.cyrarex.Buildium.utils;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarUtils
{
    public static ActionBar requireActionBar(Activity activity)
    {
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar == null)
        {
            throw new Error("ActionBar cannot be null here");
        }
        return actionBar;
    }
}
