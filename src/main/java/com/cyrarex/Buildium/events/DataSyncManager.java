/*
 * Coordinates server loads. syncAll runs a full refresh through one CompletionCounter: lookups,
 * bank and expense accounts, and property, unit and people summaries. The other methods each start
 * a single load tracked by a LoadCallback. Every tracker is kept in loaders under its LoadType,
 * and isLoading and isAnyLoading read that map to block overlapping loads and drive progress
 * views. Start, completion and failure are posted on the default EventBus. A successful full sync
 * clears syncPending, so later syncAll calls skip unless the stored version flag is unset.
 */
package com.cyrarex.Buildium.events;

import android.util.Log;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.BuildiumApi;
import com.cyrarex.Buildium.api.CompletionCounter;
import com.cyrarex.Buildium.api.PeopleApi;
import com.cyrarex.Buildium.api.PropertiesApi;
import com.cyrarex.Buildium.api.UnitApi;
import com.cyrarex.Buildium.cache.DefaultCacheWriter;
import com.cyrarex.Buildium.storage.DatabaseManager;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSyncManager {

	public static final String TAG = DataSyncManager.class.getSimpleName();

	/**
	 * One tracker per load type; starting a load of a type replaces the previous entry, so only
	 * the latest load of each type is checked.
	 */
	private final Map<LoadType, Completable> loaders = new HashMap<LoadType, Completable>();
	/**
	 * True from construction until a full sync in this instance succeeds, so
	 * isDatabaseInNeedOfUpdate reports a need once per app start; a failed sync leaves it true and
	 * the next syncAll tries again.
	 */
	private boolean syncPending = true;

	public void syncAll() {

		// isDatabaseInNeedOfUpdate is evaluated first, so its analytics event is logged on every
		// call, even while a full sync is already running.
		if (isDatabaseInNeedOfUpdate() && !isLoading(LoadType.TOP_LEVEL)) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadStartedEvent(LoadType.TOP_LEVEL));

			final long startTime = System.currentTimeMillis();

			// The switch happens before any request is queued; resetDatabase and the SignInPrefs
			// updates run only in the success branch, so a failure touches neither.
			new DatabaseManager(BuildiumApplication.getInstance()).switchDatabase();

			CompletionCounter completionCounter = new CompletionCounter(new CompletionCounter.CompletionCallback() {
				@Override
				public void onComplete(boolean success, List<Throwable> throwables) {
					if (success) {
						long totalTime = System.currentTimeMillis() - startTime;
						BuildiumApplication.getAnalyticsTracker().logTiming(
								totalTime,
								AnalyticsTracker.TimingCategory.StartupLoadAll,
								BuildiumApplication.getAnalyticsTracker().getObjectsLoaded(),
								0L);
						BuildiumApplication.getAnalyticsTracker().setTotalRowCount(BuildiumApplication.getAnalyticsTracker().getObjectsLoaded());

                        SignInPrefs.setDatabaseSynced(true);
                        SignInPrefs.updateLastSyncTime();

						new DatabaseManager(BuildiumApplication.getInstance()).resetDatabase();

                        de.greenrobot.event.EventBus.getDefault().post(new LoadCompleteEvent(LoadType.TOP_LEVEL));
						syncPending = false;

					} else {
						BuildiumApplication.getAnalyticsTracker().logError("Data Synchronization Failed", "Data Synchronization Failed");

                        // The collected throwables are passed on so SyncStatusPresenter can spot
                        // an unauthorized response and show its sign-in dialog.
                        de.greenrobot.event.EventBus.getDefault().post((new LoadErrorEvent(LoadType.TOP_LEVEL, throwables)));
					}
				}
			});

			loaders.put(LoadType.TOP_LEVEL, completionCounter);

			DefaultCacheWriter writer = BuildiumApplication.getCacheWriter();
			List<com.android.volley.Request<?>> requests = Arrays.asList(
					BuildiumApi.loadLookups(writer.lookupObjectsCallback(completionCounter), completionCounter),
					BuildiumApi.loadBankAccounts(writer.bankAccountsCallback(completionCounter), completionCounter),
					BuildiumApi.loadExpenseAccounts(writer.expenseAccountsCallback(completionCounter), completionCounter),

					PropertiesApi.getPropertiesSummary(writer.propertySummariesCallback(completionCounter), completionCounter),
					UnitApi.getUnitsSummary(writer.unitsSummariesCallback(completionCounter), completionCounter),
					PeopleApi.getPeopleSummary(writer.peopleSummariesCallback(completionCounter), completionCounter));

			// The pending count is raised once per request before it is queued, six times in all.
			for (com.android.volley.Request<?> request : requests) {
				completionCounter.incrementPending();
				BuildiumApplication.getRequestQueue().add(request);
			}
		}


	}

	/**
	 * Skipped while a full sync runs, since syncAll also fetches people summaries, or while an
	 * earlier people-summary load is unfinished.
	 */
	public void loadPeopleSummaries() {
		if (!isLoading(LoadType.TOP_LEVEL) && !isLoading(LoadType.PEOPLE_SUMMARIES)) {
			final LoadCallback callback = new LoadCallback(LoadType.PEOPLE_SUMMARIES);
			com.android.volley.Request<?> request = PeopleApi.getPeopleSummary(BuildiumApplication.getCacheWriter().peopleSummariesCallback(callback), callback);

			loaders.put(LoadType.PEOPLE_SUMMARIES, callback);

			callback.start();
			BuildiumApplication.getRequestQueue().add(request);
		}
	}

	/**
	 * postParams must hold a Long under personId; a missing key fails on unboxing and another
	 * number type fails the cast. There is no isLoading guard, so a second save replaces the
	 * PERSON entry.
	 */
	public void savePerson(Map<String, Object> postParams) {
		final long personId = (Long) postParams.get("personId");

		final LoadCallback callback = new LoadCallback(LoadType.PERSON);
		callback.setEntityId(personId);

		// The update's success does not complete the callback itself; it starts the summary fetch,
		// and the callback serves as error listener for both requests and is passed to
		// personSummaryCallback.
		com.android.volley.Request<?> request = PeopleApi.updatePerson(postParams, new com.android.volley.Response.Listener<Void>() {
			@Override
			public void onResponse(Void aVoid) {
				com.android.volley.Request<?> summaryRequest = PeopleApi.getPersonSummary(personId, BuildiumApplication.getCacheWriter().personSummaryCallback(callback), callback);
				BuildiumApplication.getRequestQueue().add(summaryRequest);
			}
		}, callback);
		loaders.put(LoadType.PERSON, callback);

		// Sticky, so this save's events reach a SyncStatusPresenter that registers after they were
		// posted.
		callback.startSticky();
		BuildiumApplication.getRequestQueue().add(request);
	}

	public void loadPropertySummaries() {
		if (!isLoading(LoadType.TOP_LEVEL) && !isLoading(LoadType.PROPERTY_SUMMARIES)) {
			final LoadCallback callback = new LoadCallback(LoadType.PROPERTY_SUMMARIES);
			com.android.volley.Request<?> request = PropertiesApi.getPropertiesSummary(BuildiumApplication.getCacheWriter().propertySummariesCallback(callback), callback);

			loaders.put(LoadType.PROPERTY_SUMMARIES, callback);

			callback.start();
			BuildiumApplication.getRequestQueue().add(request);
		}
	}

	public void loadUnits(final long propertyId) {
		// The guard is per type, not per property: loadUnits for property 7 while property 3's
		// units are still loading is ignored.
		if (!isLoading(LoadType.TOP_LEVEL) && !isLoading(LoadType.UNITS_OF_PROPERTY)) {
			final LoadCallback callback = new LoadCallback(LoadType.UNITS_OF_PROPERTY);
			com.android.volley.Request<?> request = UnitApi.getUnitsSummaryForProperty(propertyId, BuildiumApplication.getCacheWriter().unitsSummariesOfPropertyCallback(propertyId, callback), callback);

			loaders.put(LoadType.UNITS_OF_PROPERTY, callback);

			callback.start();
			BuildiumApplication.getRequestQueue().add(request);
		}
	}

	public boolean isDatabaseInNeedOfUpdate() {

		 if (!SignInPrefs.hasDatabaseSyncedInNewVersion()) {
			Log.d(TAG, "isDatabaseInNeedOfUpdate: First time since database was changed... YES");
			BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.DataUpdateCheck, "NeededBasedOnDatabaseVersion");
			 return true;
		}
		else if (syncPending) {
			 Log.d(TAG, "isDatabaseInNeedOfUpdate: We haven't updated since launching... YES");
			 BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.DataUpdateCheck, "NeededOnAppStartup");
			 return true;
		}
		else{
			Log.d(TAG, "isDatabaseInNeedOfUpdate: None of the conditions have been met... NO");
			BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.DataUpdateCheck, "NOTNeededBasedOnTime");
			return false;
		}
	}

	public boolean needsInitialSync(){
		return SignInPrefs.getLastSyncTime() == 0 || !SignInPrefs.hasDatabaseSyncedInNewVersion();
	}
	/**
	 * A type never started has no entry and counts as not loading; a finished tracker stays in the
	 * map and also counts as not loading.
	 */
	public boolean isLoading(LoadType type) {
		Completable completable = loaders.get(type);
		return completable != null && !completable.isComplete();
	}

	public boolean isAnyLoading() {
		for (Map.Entry<LoadType, Completable> entry : loaders.entrySet()) {
			final Completable completable = entry.getValue();
			if (completable != null && !completable.isComplete()) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Implemented by LoadCallback, and by CompletionCounter, since syncAll stores one in loaders.
	 */
	public interface Completable {
		boolean isComplete();
	}

}
