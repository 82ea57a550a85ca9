/*
 * Keeps two SQLite database files, slots A and B, and sends reads to one slot and writes to one
 * slot. The slot choices are stored as indexes in SignInPrefs, so they persist across restarts.
 * Calling switchDatabase points writes at the other slot and empties it while reads continue from
 * the old one; resetDatabase then makes that slot the read slot too and empties the slot that was
 * being read. One helper per slot is created lazily and kept in static fields shared by every
 * instance, and slot lookups and helper access run under one static lock.
 */
package com.cyrarex.Buildium.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.utils.DebugLog;

public class DatabaseManager {

	public static final String TAG = DatabaseManager.class.getSimpleName();
	
	final private Context appContext;
	/**
	 * Files that deleteAllDatabases deletes outright; the slot files are only emptied, never
	 * deleted.
	 */
	final private static String[] DB_NAMES = new String[]{"all.data.db"};
	
	/**
	 * Static so every DatabaseManager instance shares it, matching the static helpers and the
	 * process-wide slot indexes it guards.
	 */
	final private static Object LOCK = new Object();
	/**
	 * Persists the slot as its ordinal, so A is 0 and B is 1, which fromIndex maps back.
	 */
	final private static void applyReadIndex(final DatabaseSlot slot){
		SignInPrefs.setReadDatabaseIndex(slot.ordinal());
	}

	final private static DatabaseSlot readSlot(){
		final int index = SignInPrefs.getReadDatabaseIndex();
		return DatabaseSlot.fromIndex(index);
	}
	
	final private static void applyWriteIndex(final DatabaseSlot slot){
		SignInPrefs.setWriteDatabaseIndex(slot.ordinal());
	}

	final private static DatabaseSlot writeSlot(){
		final int index = SignInPrefs.getWriteDatabaseIndex();
		return DatabaseSlot.fromIndex(index);
	}

	
	/**
	 * Each slot owns one database file; only its ordinal is stored in preferences.
	 */
	private enum DatabaseSlot {A, B;
		
		final String getFileName() {
			switch (this) {
				case A:
					return "all.data.new.db";
				case B:
					return "all.data.new.2.db";
			}
			
			// Not reached for A or B; Java still requires a return after a switch over an enum.
			return null;
		}
		
		/**
		 * Any index other than 0 or 1, such as 5 or -1, falls back to A.
		 */
		final static DatabaseSlot fromIndex(final int index){
			DatabaseSlot slot = DatabaseSlot.A;

			switch (index) {
				case 0:{
					slot = DatabaseSlot.A;
					break;
				}
				
				case 1:{
					slot = DatabaseSlot.B;
					break;
				}
			}
			
			return slot;
		}
	}
	
    /**
     * Builds a throwaway manager but reuses the static helpers, so the created and upgraded flags
     * reflect only the first time each file was opened in this process. For example, if A was
     * version 10 with a valid person schema and B did not exist, A is upgraded and B is created,
     * so the result is true. If both files were already at version 11, both flags stay false and
     * the result is false.
     */
    public static boolean isDatabaseSynced() {

        final DatabaseManager dbManager =
                new DatabaseManager(BuildiumApplication.getInstance());
        final DatabaseHelper aHelper = dbManager.getHelper(DatabaseSlot.A);
        final DatabaseHelper bHelper = dbManager.getHelper(DatabaseSlot.B);

        // Opening the databases is what runs onCreate or onUpgrade; without these calls both flags
        // would stay false.
        aHelper.getReadableDatabase();
        bHelper.getReadableDatabase();

        return (aHelper.upgraded && bHelper.upgraded)
                || (aHelper.upgraded && bHelper.created)
                || (aHelper.created && bHelper.upgraded);
    }
    
	// Points writes at the slot that is not being read and empties it.
	public void switchDatabase() {
		synchronized (LOCK) {
			final DatabaseSlot prevReadSlot = readSlot();

			// Reading A means writing B, and reading B means writing A; the read slot is saved
			// again unchanged.
			final DatabaseSlot newWriteSlot = prevReadSlot == DatabaseSlot.A
					? DatabaseSlot.B : DatabaseSlot.A;
			final DatabaseSlot newReadSlot = prevReadSlot;

			applyWriteIndex(newWriteSlot);
			applyReadIndex(newReadSlot);

			// Cleared after the indexes change, so the emptied file is the new write target and
			// never the current read slot.
			clearDatabase(newWriteSlot);
		}
	}

	// Makes the write slot the read slot as well and empties the old read slot.
	public void resetDatabase(){
		synchronized (LOCK) {
			final DatabaseSlot prevReadSlot = readSlot();
			final DatabaseSlot prevWriteSlot = writeSlot();

			// Both indexes end on the former write slot: read A with write B becomes read B with
			// write B.
			final DatabaseSlot newReadSlot = prevWriteSlot;
			final DatabaseSlot newWriteSlot = newReadSlot;
	
			applyWriteIndex(newWriteSlot);
			applyReadIndex(newReadSlot);
	
			// When read and write already shared a slot, prevReadSlot is that same slot, and it is
			// emptied here.
			clearDatabase(prevReadSlot);
		}
	}

	/**
	 * Goes through clearDatabase, which opens each slot file for writing and so creates it if it
	 * is missing. The locking happens per slot inside that call.
	 */
	public void deleteAllDatabases(){
		final DatabaseSlot[] slots = DatabaseSlot.values();
		
		for(final DatabaseSlot slot : slots){
			clearDatabase(slot);
		}
		
		for(final String databaseName : DB_NAMES){
			appContext.deleteDatabase(databaseName);
		}
	}
	
	/**
	 * The slot is chosen under the lock, but the returned database is used outside it, so a later
	 * switch does not redirect a query that is already running.
	 */
	SQLiteDatabase readableDatabase() {
		synchronized (LOCK) {
			final DatabaseSlot slot = readSlot();
			return getHelper(slot).getReadableDatabase();
		}
	}

	SQLiteDatabase writableDatabase() {
		synchronized (LOCK) {
			final DatabaseSlot slot = writeSlot();
			return getHelper(slot).getWritableDatabase();
		}
	}

	/**
	 * Each helper is created by the first manager that needs it and then serves every manager,
	 * using that first manager's application context.
	 */
	private static DatabaseHelper primaryHelper;
	private static DatabaseHelper secondaryHelper;
	
	/**
	 * Creates the helper for the requested slot only, leaving the other slot's field as it was.
	 */
	private DatabaseHelper getHelper(final DatabaseSlot slot) {
		synchronized (LOCK) {
			if (slot == DatabaseSlot.A && primaryHelper == null) {
				primaryHelper = new DatabaseHelper(appContext, DatabaseSlot.A);
			}
	
			if (slot == DatabaseSlot.B && secondaryHelper == null) {
				secondaryHelper = new DatabaseHelper(appContext,
						DatabaseSlot.B);
			}
	
			return slot == DatabaseSlot.A ? primaryHelper : secondaryHelper;
		}
	}

	public DatabaseManager(final Context context) {
		appContext = context.getApplicationContext();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public static final String TAG = DatabaseHelper.class.getSimpleName();

		/**
		 * Set only inside the open callbacks and read by isDatabaseSynced; neither is ever reset.
		 */
		private boolean created = false;
		private boolean upgraded = false;

		public DatabaseHelper(final Context context, final DatabaseSlot slot) {
			// Schema version 11: a file with no version runs onCreate, and a file with a lower
			// version runs onUpgrade.
			super(context, slot.getFileName(), null, 11);
		}

		private static void createAllTables(final SQLiteDatabase db) {
			DebugLog.debug(TAG,
					"createAllTables(db): creating property, unit, person, and lookup tables...");
			PropertyStorage.createTables(db);
			UnitStorage.createTables(db);
			PersonStorage.createTables(db);
			LookupStore.createLookupTable(db);
		}

		private static void deleteAllTables(final SQLiteDatabase db) {
			DebugLog.debug(TAG,
					"deleteAllTables(db): deleting property, unit, person, and lookup tables...");
			PropertyStorage.dropTables(db);
			UnitStorage.dropTables(db);
			PersonStorage.dropTables(db);
			LookupStore.dropLookupTable(db);
		}

		private static void clearAppTables(final SQLiteDatabase db) {
			DebugLog.debug(TAG,
					"clearAppTables(db): clearing property, unit, person, and lookup tables...");
			PropertyStorage.clearTables(db);
			UnitStorage.clearTables(db);
			PersonStorage.clearTables(db);
			LookupStore.clearLookupTable(db);
		}

		/**
		 * Checks only PersonStorage's schema; the result decides whether onUpgrade keeps a version
		 * 10 file.
		 */
		private static boolean verifyAllSchemas(final SQLiteDatabase db) {
			DebugLog.debug(TAG, "verifyAllSchemas(db): verifying person tables...");
			return PersonStorage.hasValidSchema(db);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			created = true;
			createAllTables(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// A version 10 database whose person schema is valid is kept;
			// anything else is dropped and rebuilt.
			if (oldVersion == 10 && newVersion == 11
					&& verifyAllSchemas(db)) {
				// Only this path marks the helper as upgraded; the rebuild path leaves both flags
				// false.
				upgraded = true;
			} else {
				// Drop before create: at least the lookups CREATE has no IF NOT EXISTS and would
				// fail on an existing table.
				deleteAllTables(db);
				createAllTables(db);
			}
		}
	}

	/**
	 * Deletes rows but keeps the schema; opening the file for writing may first run onCreate or
	 * onUpgrade.
	 */
	private void clearDatabase(final DatabaseSlot slot){
		synchronized(LOCK){
			final DatabaseHelper helper = getHelper(slot);
			final SQLiteDatabase db = helper.getWritableDatabase();
			DatabaseHelper.clearAppTables(db);
		}
	}
}
