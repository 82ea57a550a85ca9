package com.cyrarex.Buildium.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PermissionLevels extends HashMap<Integer,Integer> implements JsonConvertible {

    /** Level of the securable item; items without an entry count as level 1 */
    public int getLevel(int securableItemId) {
        Integer result = super.get(securableItemId);
        return result == null ? 1 : result;
    }

    /**
     * Create from server source
     * @param obj json of server data
     * @return permissions structure
     */
    public static PermissionLevels fromJson(JSONObject obj) {
        PermissionLevels items = new PermissionLevels();
        if (obj != null) {
            for (Iterator<String> iterator = obj.keys(); iterator.hasNext();) {
                String key = String.valueOf(iterator.next());
                items.put(Integer.valueOf(key), (Integer)obj.opt(key));
            }
        }
        return items;
    }

    /**
     * Create from an existing session source
     * @param session session with necessary info
     * @return permissions structure
     */
    public static PermissionLevels fromUserSession(UserSession session) {
        PermissionLevels items = new PermissionLevels();
        try {
            List<UserSession.UserPermissions.PermissionGrant> permissionGrants = session.getUserPermissions().getPermissions();
            for (UserSession.UserPermissions.PermissionGrant grant : permissionGrants) {
                items.put(grant.getPermission().getValue(), grant.getAccessLevel().getValue());
            }
        }
        catch (Exception ignore) {}
        return items;
    }

    /**
     * True when at least one of the securable items are at least as high as a view
     * @param securableItems entities to check
     */
    public boolean hasAnyViewLevel(int... securableItems) {
        return anyAtLeast(2, securableItems);
    }

    /**
     * True when at least one of the securable items are at least as high as a edit
     * @param securableItems entities to check
     */
    public boolean hasAnyEditLevel(int... securableItems) {
        return anyAtLeast(3, securableItems);
    }

    public boolean hasAllViewLevel(int... securableItems) {
        return allAtLeast(2, securableItems);
    }

    public boolean hasAllEditLevel(int... securableItems) {
        return allAtLeast(3, securableItems);
    }

    public boolean hasAllFullLevel(int... securableItems) {
        return allAtLeast(4, securableItems);
    }

    private boolean anyAtLeast(int accessLevelOrdinal, int... securableItems) {
        boolean result = false;
        for (int item : securableItems) {
            result |= this.getLevel(item) >= accessLevelOrdinal;
        }
        return result;
    }

    public boolean allAtLeast(int accessLevelOrdinal, int... securableItems) {
        boolean result = securableItems.length > 0;
        for (int item : securableItems) {
            result &= this.getLevel(item) >= accessLevelOrdinal;
        }
        return result;
    }

    @Override
    public JSONObject toJson() {
        Map<String,Object> map = new HashMap<>(this.size());
        for (Map.Entry<Integer,Integer> entry : entrySet()) {
            map.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return new JSONObject(map);
    }

}
