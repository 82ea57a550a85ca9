/*
 * Turns a person's property relations into a sorted list of PropertyListItem, looking up each
 * relation's property in PropertyStorage by id.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.PersonPropertyRelation;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.properties.PropertyListItem;
import com.cyrarex.Buildium.storage.PropertyStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertiesForRelationsLoader extends CachedLoader<List<PropertyListItem>> {
    private final List<PersonPropertyRelation> relations;

    public PropertiesForRelationsLoader(Context context, List<PersonPropertyRelation> relations) {
        super(context);
        this.relations = relations;
    }

    public List<PropertyListItem> loadPropertiesForRelations() {
        // A fresh list replaces cachedResult on each load, so items from an earlier load are not
        // carried over; relations must be non-null.
        cachedResult = new ArrayList<>();

        // look up the property of each relation
        PropertyStorage propertyStorage = new PropertyStorage(getContext());

        for (PersonPropertyRelation relation : relations) {
            PropertySummary property = propertyStorage.getById(relation.getPropertyId());
            // Relations whose property is not stored locally are skipped, so two relations of
            // which only one property is stored give a one-item list.
            if (property != null)
                cachedResult.add(new PropertyListItem(property));
        }

        Collections.sort(cachedResult);
        return cachedResult;
    }

    @Override
    public List<PropertyListItem> loadInBackground() {
        return loadPropertiesForRelations();
    }
}
