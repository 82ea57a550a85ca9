package com.cyrarex.Buildium.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrarex.Buildium.data.UnitSummary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitStorage {

    private final DatabaseManager dbManager;

    public UnitStorage(Context context) {
        this(new DatabaseManager(context));
    }
    public UnitStorage(DatabaseManager databaseManager) {
        dbManager = databaseManager;
    }

    /**
     * Replaces all existing units from the database with {@code unitArray}.
     */
    public void replaceAll(JSONArray unitArray) {
        SQLiteDatabase db = dbManager.writableDatabase();
        db.beginTransaction();
        db.delete("units", null, null);
        insertAll(db, unitArray);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replaces any existing units from the database belonging to property with id {@code propertyId}
     * with units from {@code unitArray}.
     */
    public void replaceForProperty(JSONArray unitArray, long propertyId) {
        SQLiteDatabase db = dbManager.writableDatabase();
        db.beginTransaction();
        db.delete("units", "propertyId = ?", new String[] { String.valueOf(propertyId) });
        insertAll(db, unitArray);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Inserts unit data from {@code unitArray} into the database {@code db}, reusing one {@link ContentValues}. */
    public void insertAll(SQLiteDatabase db, JSONArray unitArray) {
        ContentValues cv = new ContentValues();
        for (int i=0; i<unitArray.length(); i++) {
            JSONObject json = unitArray.optJSONObject(i);
            if (json != null) {
                insertUnit(db, cv, json, false);
            }
        }
    }

    /** Inserts the data from {@code json} into the database. Called by {@link #insertAll(SQLiteDatabase, JSONArray)}. */
    private static long insertUnit(SQLiteDatabase db, ContentValues cv, JSONObject json, boolean isFullData) {
        long id = json.optLong("Id");

        // insert the JSON into the database
        cv.clear();
        cv.put("id", id);
        cv.put("is_full_data", isFullData ? 1 : 0);
        cv.put("propertyId", json.optLong("PropertyId"));
        cv.put("to_string", json.optString("Number"));
        cv.put("json_data", json.toString());
        db.insertWithOnConflict("units", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return id;
    }

    /** Returns the unit with id {@code unitId} from the database, or {@code null} if not existent. */
    public UnitSummary getById(long unitId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        Cursor cursor = db.query("units", new String[] { "json_data", "is_full_data" }, "id = ?", new String[] { String.valueOf(unitId) }, null, null, null);
        cursor.moveToFirst();

        UnitSummary result = null;
        if (!cursor.isAfterLast()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(0));
                result = UnitSummary.parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Returns all units belonging to property with id {@code propertyId}.
     */
    public List<UnitSummary> getByProperty(long propertyId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        Cursor cursor = db.query("units", null, "propertyId = ?", new String[] { String.valueOf(propertyId) }, null, null, "to_string", null);
        List<UnitSummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final UnitSummary p = UnitSummary.parse(json);
                result.add(p);
            } catch (JSONException ignored) {
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Creates the unit tables.
     */
    protected static void createTables(SQLiteDatabase db) {
        String CREATE_TABLE_UNITS = "CREATE TABLE units " +
                "(id INTEGER PRIMARY KEY, " +
                "propertyId INTEGER NOT NULL, " +
                "is_full_data INTEGER NOT NULL DEFAULT 0, " + // 1 if inserted as full detail data, 0 if from a list.
                "to_string TEXT NOT NULL, " + // text used for sorting
                "json_data TEXT NOT NULL" +
                ")";
        db.execSQL(CREATE_TABLE_UNITS);

        String CREATE_INDEX_UNIT_PROPERTY = "CREATE INDEX unit_property_index ON units (propertyId)";
        db.execSQL(CREATE_INDEX_UNIT_PROPERTY);
    }

    protected static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS units");
        db.execSQL("DROP INDEX IF EXISTS unit_property_index");
    }

    protected static void clearTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM units");
    }

    /** Returns the number of the unit, or empty string if not found. */
    public String getLabel(long unitId) {
        UnitSummary unit = getById(unitId);
        return unit == null ? "" : String.valueOf(unit.getNumber());
    }
}
