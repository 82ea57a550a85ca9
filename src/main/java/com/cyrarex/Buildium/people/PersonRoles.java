/*
 * Maps a person's flag bits to a role label and to edit and view permission checks against
 * PermissionLevels. Flags are tested in a fixed order, so the first one found decides the label.
 * canShowSummary combines the view check with owner and tenant visibility switches.
 */
package com.cyrarex.Buildium.people;

import android.content.Context;

import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.storage.PersonStorage;

import java.util.Locale;

public class PersonRoles {
    /**
     * The first matching flag wins: a person with flags 2 and 16 is labelled "Staff". Flag 1 is
     * split by isAssociationOwner. Null or no known flag gives "Person".
     */
    public static String getRoleName(AbstractPerson person) {
        if (person == null) return "Person";
        if (person.hasFlag(32)) return "Admin";
        if (person.hasFlag(2)) return "Staff";
        if (person.hasFlag(16)) return "Vendor";
        if (person.hasFlag(4)) return "Rental owner";
        if (person.hasFlag(1)) return person.isAssociationOwner() ? "Association owner" : "Tenant";

        return "Person";
    }

    public static String getEditTitle(AbstractPerson person) {
        // For example, "Rental owner" becomes "Edit rental owner".
        return "Edit " + getRoleName(person).toLowerCase(Locale.getDefault());
    }

    public static boolean hasEditPermission(PermissionLevels levels, AbstractPerson person) {
        if (levels == null || person == null) return false;
        // The result is true if any flag the person has is paired with an edit level the
        // permissions grant. Flag 32 is not among the pairs, so a person with only flag 32 gets
        // false.
        return person.hasFlag(16) && levels.hasAnyEditLevel(6060) ||
                person.hasFlag(4) && levels.hasAnyEditLevel(2020) ||
                person.hasFlag(2) && levels.hasAnyEditLevel(9020) ||
                person.hasFlag(1) && (person.isAssociationOwner() ? levels.hasAnyEditLevel(4010) : levels.hasAnyEditLevel(3010));
    }

    public static boolean hasViewPermission(PermissionLevels levels, AbstractPerson person) {
        // Uses the same flag-to-level pairs as hasEditPermission, but checks view levels.
        if (levels == null || person == null) return false;
        return person.hasFlag(16) && levels.hasAnyViewLevel(6060) ||
                person.hasFlag(4) && levels.hasAnyViewLevel(2020) ||
                person.hasFlag(2) && levels.hasAnyViewLevel(9020) ||
                person.hasFlag(1) && (person.isAssociationOwner() ? levels.hasAnyViewLevel(4010) : levels.hasAnyViewLevel(3010));
    }

    public static boolean canShowSummary(PermissionLevels levels, boolean showOwners, boolean showTenants, PersonSummary summary) {
        // Without view permission the summary is never shown. Role level 4 follows showOwners.
        // Role level 1 follows showTenants for association owners and showOwners otherwise. Any
        // other level is hidden only when showOwners is false and the summary is a rental owner;
        // for example, level 2 with showOwners false and not a rental owner is shown.
        if (hasViewPermission(levels, summary)) {
            int personType = summary.getRoleLevel();
            if (personType == 4) return showOwners;
            if (personType == 1) {
                return summary.isAssociationOwner() ? showTenants : showOwners;
            }

            return showOwners || !summary.isRentalOwner();
        }
        return false;
    }

    @Deprecated
    public static String getPersonNameById(Context context, long personId) {
        // A new PersonStorage is built on each call, and the name returned is the stored address
        // label.
        PersonStorage storage = new PersonStorage(context);
        return storage.getAddressLabel(personId);
    }
}
