/*
 * Keeps a local SQLite copy of people as raw JSON in a "people" table, with separate columns for
 * the types bitfield, names and property, unit and lease ids so that queries can filter and sort
 * without parsing JSON. Owner links between people and properties live in rel_owner_property. The
 * replaceAll and insert methods run insertPerson inside a transaction, and insertPerson writes the
 * person row and then rebuilds that person's owner links. Each read query selects rows by those
 * columns and parses json_data back into PersonSummary objects. The static createTables,
 * dropTables, clearTables and hasValidSchema define and check the schema, and getDisplayText
 * builds list subtitles with help from PropertyStorage and UnitStorage on the same
 * DatabaseManager.
 */
package com.cyrarex.Buildium.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.Lease;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.PersonPropertyRelation;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.utils.JsonUtils;
import com.cyrarex.Buildium.utils.TextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonStorage {

    /**
     * Supplies both readable and writable databases, and is passed to the PropertyStorage and
     * UnitStorage instances created in getDisplayText and getAddressLabel.
     */
    private final DatabaseManager dbManager;

    public PersonStorage(Context context) {
        dbManager = new DatabaseManager(context);
    }

    /**
     * Returns all people whose first name contains {@code query}.
     */
    public List<PersonSummary> search(String query) {
        // A null or empty query returns an empty list without opening the database. A query of
        // only spaces passes this check and trims to "%%", which matches every row because
        // first_name is NOT NULL.
        if (TextUtils.isEmpty(query))
            return new ArrayList<>();

        List<PersonSummary> result;
        Cursor cursor;
        SQLiteDatabase db = dbManager.readableDatabase();

        Log.v("PersonStorage", "query = '" + query + "'");

        try {
            String[] projection = { "json_data" };
            // The ORDER BY is written into the selection text and orderBy stays null, so the sort
            // clause appears once. COLLATE NOCASE sorts names while ignoring ASCII case.
            String selection = "first_name LIKE ? ORDER BY first_name COLLATE NOCASE";
            // For example, " ann " becomes "%ann%", which matches "Joanne". Any % or _ the user
            // types works as a LIKE wildcard.
            String[] selectionArgs = { "%" + query.trim() + "%" };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor = db.query("people", projection, selection, selectionArgs, groupBy, having, orderBy);

        } catch (Exception e) {
            // A failed query is logged and sent to the analytics tracker with the query text, and
            // the caller gets an empty list instead of the exception.
            Log.e("PersonStorage", "Error running query '" + query + "' ERROR: " + e.getMessage());
            e.printStackTrace();
            BuildiumApplication.getAnalyticsTracker().logError("SQLError", "query='" + query + "' error:" + e.getMessage());
            return new ArrayList<>();
        }

        result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            try {
                // Column 0 is json_data, because the projection holds only that column.
                JSONObject json = new JSONObject(cursor.getString(0));
                PersonSummary person = PersonSummary.parse(json);
                result.add(person);
            } catch (JSONException je) {
                // Rows whose stored JSON fails to parse are skipped, so the result can be shorter
                // than the cursor count.
                je.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }

    /**
    * Replaces all existing people from the database with {@code personArray}.
    */
    public void replaceAll(JSONArray personArray) {
        Log.d("PersonStorage", "replaceAll(json)");

        // The delete and every insert are committed together once setTransactionSuccessful runs
        // after the loop.
        SQLiteDatabase db = dbManager.writableDatabase();
        db.beginTransaction();

        // Only people rows are deleted here. Rows in rel_owner_property stay, and insertPerson
        // rebuilds them only for people whose JSON includes OwnedProperties.
        db.delete("people", null, null);
        // A single ContentValues is reused for all rows, and insertPerson clears it before each
        // row.
        ContentValues cv = new ContentValues();

        // Insert all people from the data array into the database
        Log.v("PersonStorage", "replaceAll(json): inserting " + personArray.length() + " people...");
        for (int i=0; i<personArray.length(); i++) {
            JSONObject json = personArray.optJSONObject(i);
            // Array elements that are not JSON objects are skipped.
            if (json != null) {
                insertPerson(db, cv, json);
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
        insertPerson(db, cv, json);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Inserts the data from {@code json} into the database. Called by {@link #replaceAll(JSONArray)} and {@link #insert(JSONObject)}. */
    private long insertPerson(SQLiteDatabase db, ContentValues cv, JSONObject json) {
        // optLong returns 0 when "Id" is missing or not numeric, so such a person is stored under
        // id 0.
        long id = json.optLong("Id");

        // insert the JSON into the database
        cv.clear();
        cv.put("id", id);
        // Bitfield of user types, which getByTypes matches with a bitwise AND.
        cv.put("types", PersonSummary.parseUserTypes(json.optJSONObject("UserTypes")));
        // String.valueOf turns a missing name into the text "null", which meets the NOT NULL
        // constraint on the name columns.
        cv.put("first_name", String.valueOf(json.opt("FirstName")));
        cv.put("last_name", String.valueOf(json.opt("LastName")));
        // The whole JSON is kept, and every read parses this column rather than the separate
        // columns.
        cv.put("json_data", json.toString());

        // NOTE: if the fields are not present in the JSON, they end up with value 0 instead of null
        cv.put("property_id", json.optLong("PropertyId"));
        cv.put("unit_id", json.optLong("UnitId"));
        cv.put("lease_id", json.optLong("LeaseId"));

        BDate leaseEnd = BDate.parseDate(json.optString("LeaseEndDate"));
        if (leaseEnd != null) {
            leaseEnd.getTimeMillis();
        }

        // The primary key is id, so CONFLICT_REPLACE overwrites an existing row with the same id.
        db.insertWithOnConflict("people", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // property ownership
        JSONObject ownedProperties = json.optJSONObject("OwnedProperties");
        if (ownedProperties != null) {
            // Owner links change only when both OwnedProperties and its results array are present.
            // Otherwise the existing links for this id stay as they are.
            JSONArray ownerships = JsonUtils.getResultsArray(ownedProperties);
            if (ownerships != null) {
                deleteOwnedProperties(id);
                for (int j=0; j<ownerships.length(); j++) {
                    JSONObject ownerProp = ownerships.optJSONObject(j);
                    // The person id for each link comes from the link entry itself, not from the
                    // outer id.
                    long propertyId = ownerProp.optLong("PropertyId");
                    long personId = ownerProp.optLong("PersonId");
                    addOwnership(propertyId, personId);
                }
            }
        }

        return id;
    }

    /** Returns the person with id {@code personId} from the database, or {@code null} if not existent. */
    public PersonSummary getById(long personId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        Cursor cursor = db.query("people", new String[] { "json_data" }, "id = ?", new String[] { String.valueOf(personId) }, null, null, null);
        cursor.moveToFirst();

        PersonSummary result = null;
        // On an empty cursor moveToFirst leaves it after the last row, so no match gives null.
        // Unparseable JSON also gives null.
        if (!cursor.isAfterLast()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(0));
                result = PersonSummary.parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Updates only the property relation data of {@code person}: the full {@code json_data} is not overwritten,
     * the person's rows in the rel_owner_property table are cleared and re-inserted.
     */
    public void updatePropertyRelations(Person person) {
        Log.d("PersonStorage", "update(person='" + person.getFirstName() + " " + person.getLastName() + "')");

        ResultList<PersonPropertyRelation> propertyIds = person.getPropertyIdsOwned();
        // A null relation list or null items returns early and leaves the existing owner rows
        // unchanged.
        if (propertyIds == null || propertyIds.getItems() == null)
            return;

        // Update the rel_owner_property table for property ownerships
        final List<PersonPropertyRelation> full = propertyIds.getItems();

        // Clearing and re-adding makes the table match the given list exactly. json_data in the
        // people table is not touched.
        deleteOwnedProperties(person.getId());
        for (PersonPropertyRelation ownerProp : full) {
            long propertyId = ownerProp.getPropertyId();
            long personId = ownerProp.getPersonId();
            addOwnership(propertyId, personId);
        }
    }

    public List<PersonSummary> getAll(Filter<PersonSummary> filter) {
        Log.d("PersonStorage", "getAll()");

        SQLiteDatabase db = dbManager.readableDatabase();
        // Sorts by first_name with the column's default collation, so case affects the order here,
        // unlike in search.
        Cursor cursor = db.query("people", null, null, null, null, null, "first_name", null);
        List<PersonSummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final PersonSummary person = PersonSummary.parse(json);
                // A null filter accepts every person.
                if (filter != null && !filter.accept(person))
                    continue;

                result.add(person);
            } catch (JSONException je) {
            }
        }
        cursor.close();
        return result;
    }

    public List<SortableEntry<PersonSummary>> getAllListItems(Filter<PersonSummary> filter) {
        // The sign-in preference sets whether titles show the first name or the last name first.
        boolean firstNameFirst = SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST;

        List<SortableEntry<PersonSummary>> entries = new ArrayList<>();
        for (PersonSummary person : getAll(filter)) {
            String title = person.getDisplayName(firstNameFirst);
            // The person's own type code is passed as addressParentTypeCode, which selects the
            // address-label branch in getDisplayText.
            String subtitle = getDisplayText(person, person.getTypeCode());
            // Section bucket derived from the first letter of the displayed title.
            String bucket = String.valueOf(TextHelper.firstLetterBucket(title));
            entries.add(SortableEntry.create(person, title, subtitle, bucket, person.getIconResId()));
        }

        return entries;
    }

    /**
     * Returns all people whose types bitfield shares any bit with {@code userTypes}.
     */
    public List<PersonSummary> getByTypes(int userTypes) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // In SQLite the & operator binds tighter than !=, so this means (types & ?) != 0. For
        // userTypes 5, rows with types 1, 4, 5 or 7 match and types 2 does not. userTypes 0
        // matches nothing.
        Cursor cursor = db.query("people", null, "types & ? != 0", new String[]{ String.valueOf(userTypes) }, null, null, "first_name", null);
        List<PersonSummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final PersonSummary person = PersonSummary.parse(json);
                result.add(person);
            } catch (JSONException je) {
            }
        }
        cursor.close();
        return result;
    }

    public void deleteOwnedProperties(long id) {
        SQLiteDatabase db = dbManager.writableDatabase();
        // Removes every owner link for this person.
        db.delete("rel_owner_property", "person_id=" + id, null);
    }

    public void addOwnership(long propertyId, long personId) {
        SQLiteDatabase db = dbManager.writableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("property_id", propertyId);
        cv.put("person_id", personId);
        // With the unique index on (property_id, person_id), adding a pair that already exists
        // does nothing.
        db.insertWithOnConflict("rel_owner_property", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<PersonSummary> getByLease(Lease lease) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // People stored without a LeaseId hold 0, so a lease with id 0 would match all of them.
        Cursor cursor = db.query("people", null, "lease_id = ?", new String[] { String.valueOf(lease.getId()) }, null, null, "first_name", null);
        List<PersonSummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final PersonSummary person = PersonSummary.parse(json);
                result.add(person);
            } catch (JSONException ignored) {
            }
        }
        cursor.close();
        return result;
    }

    public List<PropertySummary> getPropertiesOf(long personId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // The WHERE test on the joined table drops unmatched rows, so only properties with an
        // owner link for this person are returned. Only properties has a json_data column, so the
        // index lookup below finds it.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM properties "+
                "LEFT JOIN rel_owner_property ON rel_owner_property.property_id = properties.id "+
                "WHERE rel_owner_property.person_id = ?;",
                new String[] { String.valueOf(personId) });
        List<PropertySummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final PropertySummary p = PropertySummary.parse(json);
                result.add(p);
            } catch (JSONException ignored) {
            }
        }
        cursor.close();
        return result;
    }

    public int countProperties(long personId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // Each owner link row counts once, and the unique index prevents duplicate pairs.
        Cursor cursor = db.query("rel_owner_property", new String[] { "property_id" }, "person_id = ?", new String[] { String.valueOf(personId) }, null, null, null, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    public List<PersonSummary> getByPropertyAndUnit(long propertyId, long unitId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // Both ids must match. A person without these fields holds 0 in both.
        Cursor cursor = db.query("people", null, "property_id = ? AND unit_id = ?", new String[] { String.valueOf(propertyId), String.valueOf(unitId) }, null, null, "first_name", null);
        List<PersonSummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final PersonSummary person = PersonSummary.parse(json);
                result.add(person);
            } catch (JSONException ignored) {
            }
        }
        cursor.close();
        return result;
    }

    public List<PersonSummary> getByProperty(long propertyId) {
        SQLiteDatabase db = dbManager.readableDatabase();
        // Matches people through owner links, not through the people.property_id column. There is
        // no ORDER BY.
        Cursor cursor = db.rawQuery("SELECT json_data FROM people INNER JOIN rel_owner_property rel ON people.id = rel.person_id WHERE rel.property_id = ?", new String[] { String.valueOf(propertyId) });
        List<PersonSummary> result = new ArrayList<>(cursor.getCount());
        int iJson = cursor.getColumnIndexOrThrow("json_data");
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(iJson));
                final PersonSummary p = PersonSummary.parse(json);
                result.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns whether the database {@code db} contains the "people" and "rel_owner_property" tables and has the required column fields.
     */
    protected static boolean hasValidSchema(SQLiteDatabase db) {
        // Both tables must have exactly the listed columns, with no extra or missing ones.
        return
            tableHasColumns(db, "people", Arrays.asList("id", "types", "first_name", "last_name", "json_data", "property_id", "unit_id", "lease_id")) &&
            tableHasColumns(db, "rel_owner_property", Arrays.asList("property_id", "person_id"));
    }

    /** Returns whether {@code table} has exactly the columns in {@code columns}. */
    private static boolean tableHasColumns(SQLiteDatabase db, String table, List<String> columns) {
        // The copy is used up as columns are found. For example, if table_info reports id, types,
        // first_name, last_name, json_data, property_id and unit_id, then lease_id is left over
        // and the result is false.
        List<String> remaining = new ArrayList<>(columns);
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", new String[0]);
        while (cursor.moveToNext()) {
            // column 1 of table_info is the column name
            String column = cursor.getString(1);
            // A column that is not expected, or appears twice, fails at once.
            if (!remaining.contains(column)) {
                cursor.close();
                return false;
            }
            remaining.remove(column);
        }
        cursor.close();
        // A table that does not exist reports no rows, so all names remain and the result is
        // false.
        return remaining.size() == 0;
    }

    protected static void createTables(SQLiteDatabase db) {
        Log.i("PersonStorage", "setupTables(db): Creating people-related SQL tables...");

        String CREATE_TABLE_PEOPLE = "CREATE TABLE people " +
                "(id INTEGER PRIMARY KEY, " +
                "types INTEGER, " +
                "first_name TEXT NOT NULL, " +
                "last_name TEXT NOT NULL, " +
                "json_data TEXT NOT NULL, " +
                "property_id INTEGER, " +
                "unit_id INTEGER, " +
                "lease_id INTEGER" +
                ")";
        // first_name, last_name and json_data are NOT NULL, which is why insertPerson always
        // writes text to them.
        db.execSQL(CREATE_TABLE_PEOPLE);

        String CREATE_INDEX_PEOPLE_TYPES = "CREATE INDEX person_types_index ON people (types)";
        db.execSQL(CREATE_INDEX_PEOPLE_TYPES);

        // Table for storage of unique person-property relationships in which they are an owner.
        String CREATE_TABLE_PERSON_OWNED_PROPERTIES = "CREATE TABLE rel_owner_property (property_id INTEGER NOT NULL, person_id INTEGER NOT NULL)";
        db.execSQL(CREATE_TABLE_PERSON_OWNED_PROPERTIES);
        String CREATE_INDEX_POP_PROPERTY = "CREATE INDEX top_prop_index ON rel_owner_property (property_id)";
        db.execSQL(CREATE_INDEX_POP_PROPERTY);
        String CREATE_INDEX_POP_PERSON = "CREATE INDEX top_person_index ON rel_owner_property (person_id)";
        db.execSQL(CREATE_INDEX_POP_PERSON);
        // This unique index is what makes the CONFLICT_IGNORE in addOwnership skip duplicate
        // pairs.
        String CREATE_UNIQUE_INDEX_POP = "CREATE UNIQUE INDEX top_unique_index ON rel_owner_property (property_id, person_id)";
        db.execSQL(CREATE_UNIQUE_INDEX_POP);
    }

    protected static void dropTables(SQLiteDatabase db) {
        Log.i("PersonStorage", "removeTables(db): Dropping people-related SQL tables...");

        // Drops the tables and their indexes, using IF EXISTS so that calling this on a missing
        // schema does not fail.
        db.execSQL("DROP TABLE IF EXISTS people");
        db.execSQL("DROP INDEX IF EXISTS person_types_index");
        db.execSQL("DROP TABLE IF EXISTS rel_owner_property");
        db.execSQL("DROP INDEX IF EXISTS top_prop_index");
        db.execSQL("DROP INDEX IF EXISTS top_person_index");
        db.execSQL("DROP INDEX IF EXISTS top_unique_index");
    }

    protected static void clearTables(SQLiteDatabase db) {
        Log.i("PersonStorage", "clearTables(db): Deleting people-related SQL records...");
        // Removes all rows but keeps the tables and indexes.
        db.execSQL("DELETE FROM people");
        db.execSQL("DELETE FROM rel_owner_property");
    }

    public String getDisplayText(AbstractPerson person, long addressParentTypeCode) {
        String subtitle = null;

        // The flags are checked in this order and the first match wins. For example, a person with
        // flags 2 and 4 gets the role text, not a property count.
        if (person.hasFlag(2) || person.hasFlag(32)) {
            TypeIdText role = person.getRole();
            if (role != null)
                subtitle = role.getTextValue();
            else
                subtitle = "";
        } else if (person.hasFlag(4)) {
            // Counts owner links. For example, 1 gives "1 property", while 0 gives "0 properties"
            // and 3 gives "3 properties".
            int n = countProperties(person.getId());
            if (n == 1)
                subtitle = "1 property";
            else
                subtitle = n + " properties";
        } else if (person.hasFlag(16)) {
            try {
                subtitle = person.getVendorCategory().getTextValue();
                // The category "Uncategorized", in any letter case, is shown as an empty subtitle.
                if ("Uncategorized".equalsIgnoreCase(subtitle))
                    subtitle = "";
            } catch (Exception ignored) {
                // Any exception here, including a null vendor category, gives an empty subtitle.
                subtitle = "";
            }
        } else if (person.hasFlag(1)) {
            // A role id shows the stored property and unit of the person. A valid property type
            // code with relationships shows the unit number, which is empty if the unit is not
            // stored.
            if (Person.isRoleId(addressParentTypeCode)) {
                subtitle = getAddressLabel(person.getId());
            } else if (Property.isValidTypeCode(addressParentTypeCode) && person.getRelationships() != null) {
                long unitId = person.getRelationships().getUnitId();
                UnitStorage unitStorage = new UnitStorage(dbManager);
                subtitle = unitStorage.getLabel(unitId);
            } else {
                subtitle = "";
            }
        }

        // Returns null when none of the checked flags is set.
        return subtitle;
    }

    public String getAddressLabel(long personId) {
        PersonSummary person = getById(personId);
        String addressLabel = "";
        if (person != null) {
            PropertyStorage propertyStorage = new PropertyStorage(dbManager);
            // The property or unit lookup gives null when its id is not stored, and the null is
            // passed on to the label helper.
            PropertySummary p = propertyStorage.getById(person.getPropertyId());

            UnitStorage unitStorage = new UnitStorage(dbManager);
            UnitSummary unit = unitStorage.getById(person.getUnitId());

            addressLabel = TextHelper.propertyUnitLabel(p, unit);
        }
        return addressLabel;
    }
}
