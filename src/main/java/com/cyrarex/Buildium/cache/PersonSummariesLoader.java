/*
 * Loads the sorted list of person summaries the signed-in user may see. The constructor reads the
 * permission map and the session from SignInPrefs once. loadPersonSummaries filters the stored
 * summaries through PersonRoles.canShowSummary with those permissions and the rentals and
 * associations flags, then sorts them. It keeps the result in cachedResult, so a restarted loader
 * delivers it at once and reloads only on a content change.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.people.PersonRoles;
import com.cyrarex.Buildium.storage.Filter;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.Collections;
import java.util.List;

public class PersonSummariesLoader extends CachedLoader<ListResult<List<SortableEntry<PersonSummary>>>> {
    private final PermissionLevels permissions;

    private final UserSession loginResponse;

    public PersonSummariesLoader(Context context) {
        super(context);

        permissions = SignInPrefs.getPermissionMap();
        loginResponse = SignInPrefs.getLogin();

        // Stops at construction when no session is stored, because the filter below reads the
        // rentals and associations flags from the session for every person.
        if (loginResponse == null)
            throw new RuntimeException("Could not fetch loginResponse from LocalStorage");
    }

    public ListResult<List<SortableEntry<PersonSummary>>> loadPersonSummaries() {
        List<SortableEntry<PersonSummary>> result = new PersonStorage(getContext()).getAllListItems(new Filter<PersonSummary>() {
            @Override
            public boolean accept(PersonSummary person) {
                return PersonRoles.canShowSummary(permissions, loginResponse.getAreRentalsEnabled(), loginResponse.getAreAssociationsEnabled(), person);
            }
        });

        // sort the results
        Collections.sort(result);

        this.cachedResult = new ListResult<>(result);
        return this.cachedResult;
    }

    @Override
    public ListResult<List<SortableEntry<PersonSummary>>> loadInBackground() {
        return loadPersonSummaries();
    }
}
