/*
 * Loads one person summary from local storage in the background and attaches the property and unit
 * it refers to, looked up by the ids stored on the summary. cachedResult is never set here, so
 * CachedLoader.onStartLoading reloads from storage on every start.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.UnitStorage;

public class PersonLoader extends CachedLoader<AbstractPerson> {
    private final long personId;

    public PersonLoader(Context context, long personId) {
        super(context);
        this.personId = personId;
    }

    public AbstractPerson loadPerson() {
        PersonSummary personSummary = new PersonStorage(getContext()).getById(personId);

        // An unknown personId yields null, which is delivered as it is, and the property and unit
        // lookups are skipped.
        if (personSummary != null) {
            personSummary.setProperty(new PropertyStorage(getContext()).getById(personSummary.getPropertyId()));
            personSummary.setUnit(new UnitStorage(getContext()).getById(personSummary.getUnitId()));
        }

        return personSummary;
    }

    @Override
    public AbstractPerson loadInBackground() {
        return loadPerson();
    }
}
