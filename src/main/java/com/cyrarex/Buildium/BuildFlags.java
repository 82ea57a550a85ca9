/*
 * Build constants; this is the app's debug build, so isStaging is false, isRelease is false and
 * isDebug is true.
 */
package com.cyrarex.Buildium;

public class BuildFlags {
    public static final boolean isStaging = "production".equals("staging");
    public static final boolean isRelease = "debug".equals("release");
    public static final boolean isDebug = !isRelease;
}
