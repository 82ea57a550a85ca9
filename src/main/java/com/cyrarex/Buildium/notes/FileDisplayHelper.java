/*
 * Static helpers that turn a File into the strings and icon shown in the file list: an updated
 * line, an entity label and a drawable id. The entity label looks up the associated person,
 * property or unit in local storage by the file's entity type id and entity id. It falls back to
 * the bare type text when no name is found.
 */
package com.cyrarex.Buildium.notes;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.File;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;

public class FileDisplayHelper {

    /**
     * Produces "<date> - <updated by>", formatting the last-updated time with the application's
     * default date format.
     */
    public static String formatUpdatedText(File file){
        return BuildiumApplication.getDefaultDateFormat().format(file.getLastUpdated().getTimeMillis()) + " - " + file.getUpdatedBy();
    }

    /**
     * Gives "<type text> (<name>)" when findEntityName finds a name, and just the type text
     * otherwise.
     */
    public static String formatEntityText(Context context, File file){
        String name = findEntityName(context, file);
        if(name == null){
            return file.getAssociatedEntityType().getTextValue();
        } else {
            return file.getAssociatedEntityType().getTextValue() + " (" + name + ")";
        }
    }

    /**
     * Returns null for any type id not listed below and whenever the stored record is missing.
     */
    public static String findEntityName(Context context, File file){
        String name = null;

        PropertyStorage propStore = new PropertyStorage(context);
        UnitStorage unitStore = new UnitStorage(context);

        // Type ids 1, 5, 6, 7 and 14 fall through to the person lookup, 2 and 16 share the
        // property lookup, and 3 uses the unit lookup.
        switch((int)file.getAssociatedEntityType().getId()){
            case 1:

            case 5:

            case 6:

            case 7:

            case 14:
                PersonSummary person = new PersonStorage(context).getById(file.getAssociatedEntityId());
                if(person != null){
                    // The name order follows the signed-in user's preference: first name comes
                    // first only when NameOrder is FIRST_NAME_FIRST.
                    name = person.getDisplayName(SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST);
                }
                break;
            case 2:
                case 16:
                PropertySummary property = propStore.getById(file.getAssociatedEntityId());
                if(property != null){
                    name = property.getName();
                }
                break;
            case 3:
                // A unit is named "<property name> - <unit name>", so both the unit and its
                // property must be in local storage, or the name stays null.
                UnitSummary unit = unitStore.getById(file.getAssociatedEntityId());
                if(unit != null){
                    PropertySummary unitProp = propStore.getById(unit.getPropertyId());
                    if(unitProp != null){
                        name = unitProp.getName() + " - " + unit.getName();
                    }
                }
                break;
        }

        return name;
    }

    /**
     * File type ids 1 through 8 pick a specific drawable; any other id keeps the generic icon_doc.
     */
    public static int getFileIconRes(File file){
        int iconResId = R.drawable.icon_doc;
        switch((int)file.getFileType().getId()){
            case 1:
                iconResId = R.drawable.icon_doc_word;
                break;
            case 2:
                iconResId = R.drawable.icon_doc_excel;
                break;
            case 3:
                iconResId = R.drawable.icon_doc_zip;
                break;
            case 4:
                iconResId = R.drawable.icon_doc_powerpoint;
                break;
            case 5:
                iconResId = R.drawable.icon_doc_acrobat;
                break;
            case 6:
                iconResId = R.drawable.icon_doc_text;
                break;
            case 7:
                iconResId = R.drawable.icon_doc_html;
                break;
            case 8:
                iconResId = R.drawable.icon_doc_image;
                break;
        }

        return iconResId;
    }
}
