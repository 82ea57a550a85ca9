/*
 * Keeps a local SQLite copy of properties as raw JSON in a "properties" table, with columns for
 * the property type id, a name text used for searching and sorting, and an is_full_data marker.
 * When the JSON has "Address", the address is also stored in property_addresses under the same id.
 * replaceAll stores list data with the marker set to 0, and insert stores one property with the
 * marker set to 1. Both write through insertProperty inside a transaction. Reads parse json_data
 * into PropertySummary, and getAllListItems turns the parsed properties into titled, bucketed
 * entries for a sortable list.
 */
package com.cyrarex.Buildium.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.utils.TextHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyStorage {

    private final DatabaseManager dbManager;

    public PropertyStorage(Context context) {
        // Builds its own DatabaseManager from the context.
        this(new DatabaseManager(context));
    }
    /**
     * Lets another storage class pass in its own manager, as PersonStorage does.
     */
    public PropertyStorage(DatabaseManager databaseManager) {
        dbManager = databaseManager;
    }

    /**
     * Replaces all existing properties from the database with {@code propertyArray}.
     */
    public void replaceAll(JSONArray propertyArray) {
        SQLiteDatabase db = dbManager.writableDatabase();
        db.beginTransaction();

        // Only properties rows are deleted. property_addresses rows stay, and are replaced by id
        // only when the new JSON has an address.
        db.delete("properties", null, null);
        ContentValues cv = new ContentValues();

        // Insert all properties from the data array into the database
        for (int i=0; i<propertyArray.length(); i++) {
            JSONObject json = propertyArray.optJSONObject(i);
            if (json != null) {
                // false marks these rows as list data. A property stored earlier by insert is
                // overwritten back to 0.
                insertProperty(db, cv, json, false);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Inserts the data from {@code json} into the database. */
    public void insert(JSONObject json) {
        SQLiteDatabase db = dbManager.writableDatabase();

        db.beginTransaction();
        ContentValues cv = new ContentValues();
        // true marks the row as full detail data.
        insertProperty(db, cv, json, true);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Inserts the data from {@code json} into the database. Called by {@link #replaceAll(JSONArray)} and {@link #insert(JSONObject)}. */
    private static long insertProperty(SQLiteDatabase db, ContentValues cv, JSONObject json, boolean isFullData) {
        long id = json.optLong("Id");

        // insert the JSON into the database
        cv.clear();
        cv.put("id", id);
        cv.put("is_full_data", isFullData ? 1 : 0);
        // The type column holds the Id of the nested PropertyType object and is indexed for
        // lookups by type.
        long typeId = json.optJSONObject("PropertyType").optLong("Id");
        cv.put("type", typeId);
        // A missing "Name" is stored as the text "null", because String.valueOf is applied to the
        // missing value.
        cv.put("to_string", String.valueOf(json.opt("Name")));
        cv.put("json_data", json.toString());
        // Replacing on the id key overwrites every column, including is_full_data.
        db.insertWithOnConflict("properties", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        if (json.has("Address")) {
            // Also insert or replace the property address in the property_addresses table
            cv.clear();
            cv.put("id", id);
            cv.put("json_data", json.optJSONObject("Address").toString());
            db.insertWithOnConflict("property_addresses", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // If another thread is waiting for the database, Android commits the work so far and
            // starts a new transaction. Inside replaceAll, other threads can then see a partly
            // replaced table.
            db.yieldIfContendedSafely();
        }

        return id;
    }

    /** Returns the property with id {@code propertyId} from the database, or {@code null} if not existent. */
    public PropertySummary getById(long propertyId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        Cursor cursor = db.query("properties", new String[] { "json_data", "is_full_data" }, "id = ?", new String[] { String.valueOf(propertyId) }, null, null, null);
        cursor.moveToFirst();

        PropertySummary result = null;
        // No matching row, or JSON that fails to parse, gives null.
        if (!cursor.isAfterLast()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(0));
                result = PropertySummary.parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Returns all properties whose {@code to_string} contains {@code query}.
     */
    public List<PropertySummary> search(String query) {
        List<PropertySummary> result;
        // A null or empty query returns an empty list. Unlike the person search, a query error
        // here is not caught.
        if (TextUtils.isEmpty(query))
            return new ArrayList<>();

        SQLiteDatabase db = dbManager.readableDatabase();

        String[] projection = { "json_data" };
        // The ORDER BY is written into the selection text while orderBy stays null. LIKE ignores
        // ASCII case, so "oak" matches "Oak Street".
        String selection = "to_string LIKE ? ORDER BY to_string COLLATE NOCASE";
        String[] selectionArgs = { "%" + query.trim() + "%" };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("properties", projection, selection, selectionArgs, groupBy, having, orderBy);

        result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(0));
                PropertySummary property = PropertySummary.parse(json);
                result.add(property);
            } catch (JSONException e) {
                // Rows whose JSON fails to parse are left out of the result.
                e.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }

    public List<PropertySummary> getAll() {
        return getAllFiltered(null);
    }

    public List<PropertySummary> getAllFiltered(Filter<PropertySummary> filter) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // Sorted by to_string, which holds the property name.
        Cursor cursor = db.query("properties", null, null, null, null, null, "to_string", null);
        List<PropertySummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                PropertySummary p = PropertySummary.parse(json);
                // A null filter accepts every property.
                if (filter == null || filter.accept(p))
                    result.add(p);
            } catch (JSONException ignored) {
            }
        }
        cursor.close();
        return result;
    }

    public List<SortableEntry<PropertySummary>> getAllListItems(Filter<PropertySummary> filter) {
        List<SortableEntry<PropertySummary>> entries = new ArrayList<>();
        for (PropertySummary property : getAllFiltered(filter)) {
            String title = property.getName();
            String subtitle = "";
            String bucket = String.valueOf(TextHelper.firstLetterBucket(title));
            // The subtitle is always empty, and the icon is chosen from the property type id.
            entries.add(SortableEntry.create(property, title, subtitle, bucket, Property.iconForType(property.getPropertyType().getId())));
        }
        return entries;
    }

    /**
     * Creates the property tables.
     */
    protected static void createTables(SQLiteDatabase db) {
        String CREATE_TABLE_PROPERTIES = "CREATE TABLE properties " +
                "(id INTEGER PRIMARY KEY, " +
                "type INTEGER, " +
                "is_full_data INTEGER NOT NULL DEFAULT 0, " + // 1 if inserted as full detail data, 0 if from a list.
                "to_string TEXT NOT NULL, " + // text used for searching and sorting
                "json_data TEXT NOT NULL" +
                ")";
        db.execSQL(CREATE_TABLE_PROPERTIES);

        // Keyed by the same id as properties, with at most one address per property.
        String CREATE_TABLE_PROPERTY_ADDRESSES = "CREATE TABLE property_addresses " +
                "(id INTEGER PRIMARY KEY, " +
                "json_data TEXT NOT NULL" +
                ")";
        db.execSQL(CREATE_TABLE_PROPERTY_ADDRESSES);

        String CREATE_INDEX_PROPERTY_TYPE = "CREATE INDEX property_type_index ON properties (type)";
        db.execSQL(CREATE_INDEX_PROPERTY_TYPE);
    }

    protected static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS properties");
        db.execSQL("DROP TABLE IF EXISTS property_addresses");
        db.execSQL("DROP INDEX IF EXISTS property_type_index");
    }

    protected static void clearTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM properties");
        // Removes all rows but keeps the schema.
        db.execSQL("DELETE FROM property_addresses");
    }
}
