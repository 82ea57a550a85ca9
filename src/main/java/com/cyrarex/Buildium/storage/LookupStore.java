/*
 * Stores reference lists of id and text pairs, grouped by a type name, in one lookups table. Reads
 * go through the manager's current read slot and writes go through its write slot, so rows saved
 * after switchDatabase stay invisible to the getters until resetDatabase points reads at that
 * slot. Each save replaces every row of one type: it deletes the type's rows, then inserts the new
 * list in a transaction with replace on conflict. List queries filter by the enum's name and
 * return rows sorted by text. The static create, drop and clear methods are called by the database
 * helper alongside the other stores.
 */
package com.cyrarex.Buildium.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrarex.Buildium.api.AppMetadata;
import com.cyrarex.Buildium.data.Feature;
import com.cyrarex.Buildium.data.NamedEntity;
import com.cyrarex.Buildium.data.TypeIdText;

import java.util.ArrayList;
import java.util.List;

public class LookupStore
{
    /**
     * Rows are keyed by name(), so renaming a constant leaves rows saved under the old name
     * unreachable until that type is saved again.
     */
    public enum LookupType
    {
        BANK_ACCOUNTS,
        EXPENSE_ACCOUNTS,
        BATH_TYPES,
        BED_TYPES,
        USER_TYPES,
        VENDOR_CATS,
        USER_ROLES,
        BUILDING_FEATURES_TYPES,
        UNIT_FEATURE_TYPES,
        BUILDING_TYPES,
        COUNTRIES,
        FILE_TYPES,
        LEASE_TYPES,
        ENTITY_TYPES,
        TASK_STATUSES,
        TASK_PRIORITIES,
        TASK_CATEGORIES,
        TASK_TYPES
    }

    /**
     * Every LookupStore builds its own manager, but the helpers and lock behind it are static, so
     * all stores use the same files.
     */
    private final DatabaseManager dbManager;

    /**
     * Returns null when no row matches; the unique index on (type, id) allows at most one match.
     */
    public NamedEntity getLookup(long id, LookupType lookupType) {
        NamedEntity lookupValue = null;

        final SQLiteDatabase db = dbManager.readableDatabase();
        final String query = "type = ? AND id = ?";
        final String[] queryArgs =
                new String[]{lookupType.name(), String.valueOf(id)};

        final Cursor cursor =
                db.query("lookups", null, query, queryArgs, null, null, null,
                        null);

        // For an empty result, isAfterLast is true after this call, so the method returns null.
        cursor.moveToFirst();

        if (cursor.isAfterLast() == false) {

            int textColumn = cursor.getColumnIndexOrThrow("text");

            int idColumn = cursor.getColumnIndexOrThrow("id");

            long lookupId = cursor.getLong(idColumn);
            String text = cursor.getString(textColumn);

            lookupValue = new NamedEntity(lookupId, text);

        }

        cursor.close();

        return lookupValue;
    }

    /**
     * Returns an empty list when the type has no rows.
     */
    public List<NamedEntity> getLookups(final LookupType lookupType)
    {
        final SQLiteDatabase db = dbManager.readableDatabase();

        final String query = "type = ?";
        final String[] queryArgs = new String[] { lookupType.name() };

        // Sorting uses SQLite's default binary collation, which is case sensitive, so "Zed" comes
        // before "apple".
        final Cursor cursor = db.query("lookups", null, query, queryArgs, null, null, "text", null);
        final List<NamedEntity> values = new ArrayList<NamedEntity>(cursor.getCount());

        final int textColumn = cursor.getColumnIndexOrThrow("text");
        final int idColumn = cursor.getColumnIndexOrThrow("id");

        // The cursor starts before the first row, so the first moveToNext lands on row one.
        while(cursor.moveToNext())
        {
            final long id = cursor.getLong(idColumn);
            final String text = cursor.getString(textColumn);

            values.add(new NamedEntity(id, text));
        }

        cursor.close();

        return values;
    }

    public LookupStore(final Context context)
    {
        this.dbManager = new DatabaseManager(context);
    }

    /**
     * Each type is saved with its own delete and transaction, so a failure partway leaves earlier
     * types already replaced. Bank and expense accounts are not part of this call; they go through
     * saveBankAccounts and saveExpenseAccounts.
     */
    public void saveAllLookups(final AppMetadata appMetadata)
    {
        saveTypeIdTexts(LookupType.BATH_TYPES, appMetadata.getBathTypes().getTypeIdTexts());
        saveTypeIdTexts(LookupType.BED_TYPES, appMetadata.getBedTypes().getTypeIdTexts());
        saveFeatures(LookupType.BUILDING_FEATURES_TYPES, appMetadata.getBuildingFeatureTypes().getFeatures());
        saveTypeIdTexts(LookupType.BUILDING_TYPES, appMetadata.getBuildingTypes().getTypeIdTexts());
        saveTypeIdTexts(LookupType.COUNTRIES, appMetadata.getCountries().getTypeIdTexts());
        saveTypeIdTexts(LookupType.ENTITY_TYPES, appMetadata.getEntityTypes().getTypeIdTexts());
        saveTypeIdTexts(LookupType.FILE_TYPES, appMetadata.getFileTypes().getTypeIdTexts());
        saveTypeIdTexts(LookupType.LEASE_TYPES, appMetadata.getLeaseTypes().getTypeIdTexts());
        saveFeatures(LookupType.UNIT_FEATURE_TYPES, appMetadata.getUnitFeatureTypes().getFeatures());
        saveTypeIdTexts(LookupType.USER_ROLES, appMetadata.getUserRoles().getTypeIdTexts());
        saveTypeIdTexts(LookupType.USER_TYPES, appMetadata.getUserTypes().getTypeIdTexts());
        saveTypeIdTexts(LookupType.VENDOR_CATS, appMetadata.getVendorCategories().getTypeIdTexts());

        saveTypeIdTexts(LookupType.TASK_STATUSES, appMetadata.getTaskStatuses().getTypeIdTexts());
        saveTypeIdTexts(LookupType.TASK_PRIORITIES, appMetadata.getTaskPriorities().getTypeIdTexts());
        saveTypeIdTexts(LookupType.TASK_CATEGORIES, appMetadata.getTaskCategories().getTypeIdTexts());
        saveTypeIdTexts(LookupType.TASK_TYPES, appMetadata.getTaskTypes().getTypeIdTexts());

    }

    /**
     * This is the only save that stores is_res as 1, for features marked residential.
     */
    public void saveFeatures(final LookupType lookupType, final List<Feature> values)
    {
        final SQLiteDatabase db = dbManager.writableDatabase();

        // The delete runs before the transaction begins, so it is not undone if the inserts that
        // follow fail.
        db.delete("lookups", "type = ?", new String[] { lookupType.name() });
        db.beginTransaction();

        final ContentValues contentValues = new ContentValues();

        for(final Feature value : values)
        {
            contentValues.clear();
            contentValues.put("id", value.getId());
            contentValues.put("type", lookupType.name());
            contentValues.put("text", value.getTextValue());
            contentValues.put("is_res", value.getForResidential() ? 1 : 0);

            // The unique (type, id) index makes a repeated id within one list replace the earlier
            // row, so the last occurrence wins.
            db.insertWithOnConflict("lookups", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            // When another thread is waiting, this commits the rows inserted so far and starts a
            // new transaction, so a long list can be committed in several pieces.
            db.yieldIfContendedSafely();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /**
     * Follows the same delete-then-insert steps as saveFeatures, storing each entity's name as
     * text and is_res as 0.
     */
    private void replaceLookups(final LookupType lookupType, final List<NamedEntity> values)
    {
        final SQLiteDatabase db = dbManager.writableDatabase();

        db.delete("lookups", "type = ?", new String[] { lookupType.name() });
        db.beginTransaction();

        final ContentValues contentValues = new ContentValues();

        for(final NamedEntity value : values)
        {
            contentValues.clear();
            contentValues.put("id", value.getId());
            contentValues.put("type", lookupType.name());
            contentValues.put("text", value.getName());
            contentValues.put("is_res", 0);

            db.insertWithOnConflict("lookups", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.yieldIfContendedSafely();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void saveExpenseAccounts(final List<NamedEntity> values) { 
        replaceLookups(LookupType.EXPENSE_ACCOUNTS, values);
    }

    public void saveBankAccounts(final List<NamedEntity> values) { 
        replaceLookups(LookupType.BANK_ACCOUNTS, values);
    }

    /**
     * Follows the same steps as replaceLookups, taking text from getTextValue.
     */
    public void saveTypeIdTexts(final LookupType lookupType, final List<TypeIdText> values)
    {
        final SQLiteDatabase db = dbManager.writableDatabase();

        db.delete("lookups", "type = ?", new String[] { lookupType.name() });
        db.beginTransaction();

        final ContentValues contentValues = new ContentValues();

        for(final TypeIdText value : values)
        {
            contentValues.clear();
            contentValues.put("id", value.getId());
            contentValues.put("type", lookupType.name());
            contentValues.put("text", value.getTextValue());
            contentValues.put("is_res", 0);

            db.insertWithOnConflict("lookups", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.yieldIfContendedSafely();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs the same type-filtered, text-sorted query as getLookups but builds TypeIdText objects.
     */
    public List<TypeIdText> getTypeIdTexts(final LookupType lookupType)
    {
        final SQLiteDatabase db = dbManager.readableDatabase();

        final String query = "type = ?";
        final String[] queryArgs = new String[] { lookupType.name() };

        final Cursor cursor = db.query("lookups", null, query, queryArgs, null, null, "text", null);
        final List<TypeIdText> values = new ArrayList<TypeIdText>(cursor.getCount());

        final int textColumn = cursor.getColumnIndexOrThrow("text");
        final int idColumn = cursor.getColumnIndexOrThrow("id");

        while(cursor.moveToNext()) {
            final long id = cursor.getLong(idColumn);
            final String text = cursor.getString(textColumn);

            values.add(new TypeIdText(id, text));
        }

        cursor.close();

        return values;
    }

    protected static void createLookupTable(final SQLiteDatabase db)
    {
        // The type column has INTEGER affinity, but the enum names cannot convert to numbers, so
        // SQLite stores them as text and the equality filters still match.
        db.execSQL("CREATE TABLE lookups (type INTEGER NOT NULL, id INTEGER NOT NULL, text TEXT NOT NULL, is_res INTEGER NOT NULL DEFAULT 0)");
        // This index is what lets insertWithOnConflict replace rows instead of adding duplicates.
        db.execSQL("CREATE UNIQUE INDEX lookups_unique_index ON lookups (type, id)");
    }

    protected static void dropLookupTable(final SQLiteDatabase db)
    {
        // Dropping the table also drops its indexes in SQLite, so the next statement finds
        // nothing, and IF EXISTS keeps it from failing.
        db.execSQL("DROP TABLE IF EXISTS lookups");
        db.execSQL("DROP INDEX IF EXISTS lookups_unique_index");
    }
    
    protected static void clearLookupTable(SQLiteDatabase db) {
        // Removes rows of every type but keeps the table and its index.
        db.execSQL("DELETE FROM lookups");
    }
}
