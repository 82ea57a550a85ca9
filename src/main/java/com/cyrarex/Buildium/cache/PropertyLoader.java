/*
 * Loads one property by id from PropertyStorage in the background; cachedResult is never set, so
 * each start reads storage again, and an unknown id delivers null.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;

import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.storage.PropertyStorage;

public class PropertyLoader extends CachedLoader<PropertyInfo> {
    private final long propertyId;

    public PropertyLoader(Context context, long propertyId) {
        super(context);
        this.propertyId = propertyId;
    }

    public PropertyInfo loadProperty() {
        return new PropertyStorage(getContext()).getById(propertyId);
    }

    @Override
    public PropertyInfo loadInBackground() {
        return loadProperty();
    }
}
