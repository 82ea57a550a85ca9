/*
 * Static permission checks for a single property, each choosing the required level by property
 * type: type id zero checks 4050 and any other type checks 2010.
 */
package com.cyrarex.Buildium.properties;

import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;

public class PropertyPermissions {

    public static boolean hasViewPermission(PermissionLevels permissions, PropertyInfo property) {
        // A null property or null permissions gives false rather than throwing; the chosen level
        // must be held in full through hasAllViewLevel.
        return property != null && permissions != null && (property.getPropertyType().isIdZero()
                ? permissions.hasAllViewLevel(4050)
                : permissions.hasAllViewLevel(2010));
    }

    public static boolean hasManagePermission(PermissionLevels permissions, PropertyInfo property) {
        return property != null && permissions != null && (property.getPropertyType().isIdZero()
                ? permissions.hasAllEditLevel(4050)
                : permissions.hasAllEditLevel(2010));
    }

    public static boolean canListProperty(PermissionLevels permissions, boolean rentalsEnabled,
                                          boolean associationsEnabled, PropertyInfo property) {
        // Unlike the other two checks, this one has no null guard, so callers must pass a non-null
        // property and permissions. Listing also needs the matching feature flag:
        // associationsEnabled for type id zero, rentalsEnabled otherwise.
        if (property.getPropertyType().isIdZero()) {
            return permissions.hasAnyViewLevel(new int[]{4050})
                    && associationsEnabled;
        }
        else {
            return permissions.hasAnyViewLevel(new int[]{2010})
                    && rentalsEnabled;
        }
    }

}
