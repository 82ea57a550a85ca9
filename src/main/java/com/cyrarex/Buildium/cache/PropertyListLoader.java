/*
 * Loads the sorted list of property summaries the signed-in user may list. The permissions and the
 * session come from SignInPrefs once, in the constructor. loadPropertyList keeps each stored
 * summary that PropertyPermissions.canListProperty accepts for those permissions and the rentals
 * and associations flags. It sorts the kept entries by their SortableEntry order and stores the
 * list in cachedResult, so CachedLoader can deliver it again on restart.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.properties.PropertyPermissions;
import com.cyrarex.Buildium.storage.Filter;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.Collections;
import java.util.List;

public class PropertyListLoader extends CachedLoader<ListResult<List<SortableEntry<PropertySummary>>>> {
    private final PermissionLevels permissions;

    private final UserSession loginResponse;

    public PropertyListLoader(Context context) {
        super(context);

        permissions = SignInPrefs.getPermissionMap();
        loginResponse = SignInPrefs.getLogin();

        // Only the session is checked for null here; the permission map is passed to the filter as
        // it was read.
        if (loginResponse == null)
            throw new RuntimeException("Could not fetch loginResponse from LocalStorage");
    }

    public ListResult<List<SortableEntry<PropertySummary>>> loadPropertyList() {

        List<SortableEntry<PropertySummary>> result = new PropertyStorage(getContext()).getAllListItems(new Filter<PropertySummary>() {
            @Override
            public boolean accept(PropertySummary item) {
                return PropertyPermissions.canListProperty(permissions,
                        loginResponse.getAreRentalsEnabled(),
                        loginResponse.getAreAssociationsEnabled(),
                        item);
            }
        });

        // sort the results
        Collections.sort(result);

        // With the result stored, the next onStartLoading delivers it at once and reloads only
        // after a content change.
        this.cachedResult = new ListResult<>(result);
        return this.cachedResult;
    }

    @Override
    public ListResult<List<SortableEntry<PropertySummary>>> loadInBackground() {
        return loadPropertyList();
    }

}
