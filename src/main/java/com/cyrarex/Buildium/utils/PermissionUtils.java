/*
 * Reads the result arrays of a runtime permission request to tell whether every named permission
 * was granted.
 */
package com.cyrarex.Buildium.utils;

import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    /**
     * Finds each checked permission's position in permissions and reads the result at the same
     * index. A permission that is missing or denied gives false, and an empty checkPermissions
     * gives true.
     */
    public static boolean allGranted(String[] permissions, int[] grantResults, String... checkPermissions) {
        List<String> permissionsList = Arrays.asList(permissions);
        for (String permission : checkPermissions) {
            int index = permissionsList.indexOf(permission);
            if (index >= 0 && index < grantResults.length) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else {
                // an interrupted request delivers empty arrays, which count as not granted
                return false;
            }
        }

        return true;
    }
}
