package com.cyrarex.Buildium.storage;

import android.content.Context;

import com.cyrarex.Buildium.data.Labeled;
import com.cyrarex.Buildium.utils.AlphanumericComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalSearch {

    /**
     * Returns an unmodifiable sorted list of all properties whose name and all people
     * whose first name contains {@code query}, ignoring case.
     */
    public static List<Labeled> searchAll(Context context, String query) {
        PropertyStorage propertyStorage = new PropertyStorage(context);
        PersonStorage personStorage = new PersonStorage(context);

        List<Labeled> objects = new ArrayList<>();
        objects.addAll(propertyStorage.search(query));
        objects.addAll(personStorage.search(query));

        Collections.sort(objects, new AlphanumericComparator());
        return Collections.unmodifiableList(objects);
    }

}
