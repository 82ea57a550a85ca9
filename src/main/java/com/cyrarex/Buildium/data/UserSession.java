/*
 * Login session state parsed from a server JSON reply and written back by toJson under the same
 * keys, so a session can be stored as JSON and read again by fromJson. It nests a Subscriber and a
 * UserPermissions tree, which holds a role plus a list of grants; each grant pairs a permission
 * detail with an access-level detail. PermissionLevels.fromUserSession walks that tree and maps
 * each grant's permission value to its access-level value. Equality is checked field by field at
 * every level of the tree.
 */
package com.cyrarex.Buildium.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class UserSession implements JsonConvertible {

    private long userId = 0;
    private String apiVersion = "";
    private String cookie = "";
    // Both flags come from optBoolean, so an absent key reads as false.
    private boolean areAssociationsEnabled = false;
    private boolean areRentalsEnabled = false;
    private String name = "";
    private int statusCode = 0;
    private int maxUnitCount = 0;
    private String statusText = "";
    // Stays null when the reply has no "Subscriber" object, because Subscriber.fromJson returns
    // null for a null input; toJson and equals both allow for that.
    private Subscriber subscriber = null;
    private int timeZoneOffsetInMinutes = 0;
    // Never null after fromJson, because UserPermissions.fromJson always returns an instance;
    // toJson and equals call into it without a check.
    private UserPermissions userPermissions = new UserPermissions();

    public static UserSession fromJson(JSONObject obj) {
        // A null object returns null. Otherwise every field is overwritten, and optString, optInt,
        // optLong and optBoolean supply "", 0 and false for absent keys.
        UserSession userSession = null;
        if (obj != null) {
            userSession = new UserSession();
            userSession.userId = obj.optLong("UserId");
            userSession.apiVersion = obj.optString("ApiVersion");
            userSession.cookie = obj.optString("Cookie");
            userSession.areAssociationsEnabled = obj.optBoolean("AreAssociationsEnabled");
            userSession.areRentalsEnabled = obj.optBoolean("AreRentalsEnabled");
            userSession.name = obj.optString("Name");
            userSession.statusCode = obj.optInt("StatusCode");
            userSession.maxUnitCount = obj.optInt("MaxUnitCount");
            userSession.statusText = obj.optString("StatusText");
            userSession.subscriber = Subscriber.fromJson(obj.optJSONObject("Subscriber"));
            userSession.timeZoneOffsetInMinutes = obj.optInt("TimeZoneOffsetInMinutes");
            userSession.userPermissions = UserPermissions.fromJson(obj.optJSONObject("UserPermissions"));
        }

        return userSession;
    }

    @Override
    public JSONObject toJson() {
        // Uses the same keys fromJson reads. A null subscriber leaves its key out, and fromJson
        // turns that missing key back into null.
        Map<String,Object> map = new HashMap<>();
        map.put("UserId", userId);
        map.put("ApiVersion", apiVersion);
        map.put("Cookie", cookie);
        map.put("AreAssociationsEnabled", areAssociationsEnabled);
        map.put("AreRentalsEnabled", areRentalsEnabled);
        map.put("Name", name);
        map.put("StatusCode", statusCode);
        map.put("MaxUnitCount", maxUnitCount);
        map.put("StatusText", statusText);
        if (subscriber != null) map.put("Subscriber", subscriber.toJson());
        map.put("TimeZoneOffsetInMinutes", timeZoneOffsetInMinutes);
        map.put("UserPermissions", userPermissions.toJson());
        return new JSONObject(map);
    }

    public UserSession() {
        // Nothing to do
    }

    public long getUserId() {
        return userId;
    }

    public boolean getAreAssociationsEnabled() {
        return areAssociationsEnabled;
    }

    public boolean getAreRentalsEnabled() {
        return areRentalsEnabled;
    }

    public String getName() {
        return name;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getMaxUnitCount() {
        return maxUnitCount;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }

    public int getTimeZoneOffsetInMinutes() {
        return timeZoneOffsetInMinutes;
    }

    public UserPermissions getUserPermissions() {
        return userPermissions;
    }

    // Compares fields in declaration order and stops at the first mismatch. Two null subscribers
    // count as equal, exactly one null counts as unequal, and otherwise Subscriber.equals decides.
    // Strings use equals and depend on fromJson never storing null.
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;
        if (this == obj) {
            isEqual = true;
        } else if (!(obj instanceof UserSession)) {
            isEqual = false;
        } else {
            UserSession rhs = (UserSession)obj;
            if (this.userId != rhs.userId) isEqual = false;
            else if (!this.apiVersion.equals(rhs.apiVersion)) isEqual = false;
            else if (!this.cookie.equals(rhs.cookie)) isEqual = false;
            else if (this.areAssociationsEnabled != rhs.areAssociationsEnabled) isEqual = false;
            else if (this.areRentalsEnabled != rhs.areRentalsEnabled) isEqual = false;
            else if (!this.name.equals(rhs.name)) isEqual = false;
            else if (this.statusCode != rhs.statusCode) isEqual = false;
            else if (this.maxUnitCount != rhs.maxUnitCount) isEqual = false;
            else if (!this.statusText.equals(rhs.statusText)) isEqual = false;
            else if ((this.subscriber != null || rhs.subscriber != null) &&
                     (this.subscriber == null || rhs.subscriber == null || !this.subscriber.equals(rhs.subscriber))) isEqual = false;
            else if (this.timeZoneOffsetInMinutes != rhs.timeZoneOffsetInMinutes) isEqual = false;
            else if (!this.userPermissions.equals(rhs.userPermissions)) isEqual = false;
        }
        return isEqual;
    }

    // Role plus an ordered list of grants. The list starts empty and stays empty when
    // "Permissions" is missing or is not an array.
    public static class UserPermissions implements JsonConvertible {

        private UserRole userRole = new UserRole();
        private List<PermissionGrant> permissions = new ArrayList<>();

        public List<PermissionGrant> getPermissions() {
            return permissions;
        }

        public static UserPermissions fromJson(JSONObject obj) {
            UserPermissions userPermissions = new UserPermissions();
            if (obj != null) {
                userPermissions.userRole = UserRole.fromJson(obj.optJSONObject("UserRole"));
                JSONArray permissionArr = obj.optJSONArray("Permissions");
                if (permissionArr != null) {
                    // Sized to the array length. Each element is parsed even when it is not an
                    // object, which produces a grant whose two details stay null.
                    userPermissions.permissions = new ArrayList<>(permissionArr.length());
                    for (int j = 0; j < permissionArr.length(); j++) {
                        userPermissions.permissions.add(PermissionGrant.fromJson(permissionArr.optJSONObject(j)));
                    }
                }
            }
            return userPermissions;
        }

        @Override
        public JSONObject toJson() {
            Map<String,Object> map = new HashMap<>();
            map.put("UserRole", userRole.toJson());
            JSONArray arr = new JSONArray();
            for(PermissionGrant grant : permissions) {
                arr.put(grant.toJson());
            }
            map.put("Permissions", arr);
            return new JSONObject(map);
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = true;
            if (this == obj) {
                isEqual = true;
            } else if (!(obj instanceof UserPermissions)) {
                isEqual = false;
            } else {
                UserPermissions rhs = (UserPermissions)obj;
                // List.equals compares the grants pairwise with PermissionGrant.equals, so the
                // same grants in a different order are unequal.
                if (!this.userRole.equals(rhs.userRole)) isEqual = false;
                else if (!this.permissions.equals(rhs.permissions)) isEqual = false;
            }
            return isEqual;
        }

        /**
         * Role descriptor holding an id, text and an administrator flag read from
         * "IsAdministratorRole". A null source leaves id 0, empty text and false.
         */
        public static class UserRole {
            private long id = 0;
            private String text = "";
            private boolean administratorRole = false;

            public static UserRole fromJson(JSONObject obj) {
                UserRole userRole = new UserRole();
                if (obj != null) {
                    userRole.id = obj.optLong("Id");
                    userRole.text = obj.optString("Text");
                    userRole.administratorRole = obj.optBoolean("IsAdministratorRole");
                }
                return userRole;
            }

            public JSONObject toJson() {
                Map<String,Object> map = new HashMap<>();
                map.put("Id", id);
                map.put("Text", text);
                map.put("IsAdministratorRole", administratorRole);
                return new JSONObject(map);
            }

            /**
             * Equal only when the id, text and administrator flag all match.
             */
            @Override
            public boolean equals(Object obj) {
                boolean isEqual = true;
                if (this == obj) {
                    isEqual = true;
                } else if (!(obj instanceof UserRole)) {
                    isEqual = false;
                } else {
                    UserRole rhs = (UserRole)obj;
                    if (this.id != rhs.id) isEqual = false;
                    else if (!this.text.equals(rhs.text)) isEqual = false;
                    else if (this.administratorRole != rhs.administratorRole) isEqual = false;
                }
                return isEqual;
            }
        }

        /**
         * One grant pairing a securable item, in permission, with the level granted for it, in
         * accessLevel. PermissionLevels.fromUserSession uses getPermission().getValue() as the key
         * and getAccessLevel().getValue() as the level.
         */
        public static class PermissionGrant {
            private PermissionDetail accessLevel;
            private PermissionDetail permission;

            public PermissionDetail getAccessLevel() {
                return accessLevel;
            }

            public PermissionDetail getPermission() {
                return permission;
            }

            public static PermissionGrant fromJson(JSONObject obj) {
                PermissionGrant permission = new PermissionGrant();
                // When obj is null neither detail is assigned, so both stay null. Otherwise
                // PermissionDetail.fromJson fills each one, using its defaults for a missing side.
                if (obj != null) {
                    permission.accessLevel = PermissionDetail.fromJson(obj.optJSONObject("AccessLevel"));
                    permission.permission = PermissionDetail.fromJson(obj.optJSONObject("Permission"));
                }
                return permission;
            }

            public JSONObject toJson() {
                Map<String,Object> map = new HashMap<>();
                // Writes both details as nested objects under "AccessLevel" and "Permission", the
                // keys fromJson reads.
                map.put("AccessLevel", accessLevel.toJson());
                map.put("Permission", permission.toJson());
                return new JSONObject(map);
            }

            @Override
            public boolean equals(Object obj) {
                boolean isEqual = true;
                if (this == obj) {
                    isEqual = true;
                } else if (!(obj instanceof PermissionGrant)) {
                    isEqual = false;
                } else {
                    PermissionGrant rhs = (PermissionGrant)obj;
                    // Checks the access level first, then the permission, each with
                    // PermissionDetail.equals.
                    if (!this.accessLevel.equals(rhs.accessLevel)) isEqual = false;
                    else if (!this.permission.equals(rhs.permission)) isEqual = false;
                }
                return isEqual;
            }

            /**
             * Id, text and integer value triple used for both sides of a grant; a null source
             * gives 0, "" and 0. Only value has a getter, and it is the number PermissionLevels
             * stores.
             */
            public static class PermissionDetail {
                private long id = 0;
                private String text = "";
                private int value = 0;

                public static PermissionDetail fromJson(JSONObject obj) {
                    PermissionDetail detail = new PermissionDetail();
                    if (obj != null) {
                        detail.id = obj.optLong("Id");
                        detail.text = obj.optString("Text");
                        detail.value = obj.optInt("Value");
                    }
                    return detail;
                }

                public JSONObject toJson() {
                    Map<String,Object> map = new HashMap<>();
                    map.put("Id", id);
                    map.put("Text", text);
                    map.put("Value", value);
                    return new JSONObject(map);
                }

                public int getValue() {
                    return value;
                }

                /**
                 * Equal only when id, text and value all match, so two details with the same value
                 * but different text are unequal.
                 */
                @Override
                public boolean equals(Object obj) {
                    boolean isEqual = true;
                    if (this == obj) {
                        isEqual = true;
                    } else if (!(obj instanceof PermissionDetail)) {
                        isEqual = false;
                    } else {
                        PermissionDetail rhs = (PermissionDetail)obj;
                        if (this.id != rhs.id) isEqual = false;
                        else if (!this.text.equals(rhs.text)) isEqual = false;
                        else if (this.value != rhs.value) isEqual = false;
                    }
                    return isEqual;
                }
            }
        }
    }

}
