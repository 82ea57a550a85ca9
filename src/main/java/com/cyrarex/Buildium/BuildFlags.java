/*
 * Build constants; as written, isStaging is false, isRelease is true and isDebug is false.
 */
package com.cyrarex.Buildium;

public class BuildFlags {
    public static final boolean isStaging = "production".equals("staging");
    public static final boolean isRelease = "release".equals("release");
    public static final boolean isDebug = !isRelease;
}
