package com.cyrarex.Buildium.people;

import android.content.Context;

import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.storage.PersonStorage;

import java.util.Locale;

public class PersonRoles {
    public static String getRoleName(AbstractPerson person) {
        if (person == null) return "Person";
        if (person.hasRole(32)) return "Admin";
        if (person.hasRole(2)) return "Staff";
        if (person.hasRole(16)) return "Vendor";
        if (person.hasRole(4)) return "Rental owner";
        if (person.hasRole(1)) return person.isAssociationOwner() ? "Association owner" : "Tenant";

        return "Person";
    }

    public static String getEditTitle(AbstractPerson person) {
        return "Edit " + getRoleName(person).toLowerCase(Locale.getDefault());
    }

    public static boolean hasEditPermission(PermissionLevels levels, AbstractPerson person) {
        if (levels == null || person == null) return false;
        return person.hasRole(16) && levels.allowsEdit(6060) ||
                person.hasRole(4) && levels.allowsEdit(2020) ||
                person.hasRole(2) && levels.allowsEdit(9020) ||
                person.hasRole(1) && (person.isAssociationOwner() ? levels.allowsEdit(4010) : levels.allowsEdit(3010));
    }

    public static boolean hasViewPermission(PermissionLevels levels, AbstractPerson person) {
        if (levels == null || person == null) return false;
        return person.hasRole(16) && levels.allowsView(6060) ||
                person.hasRole(4) && levels.allowsView(2020) ||
                person.hasRole(1) && (person.isAssociationOwner() ? levels.allowsView(4010) : levels.allowsView(3010));
    }

    public static boolean canShowSummary(PermissionLevels levels, boolean showOwners, boolean showTenants, PersonSummary summary) {
        if (hasEditPermission(levels, summary)) {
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
        PersonStorage storage = new PersonStorage(context);
        return storage.getAddressLabel(personId);
    }
}
