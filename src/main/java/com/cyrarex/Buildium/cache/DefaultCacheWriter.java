/*
 * Writes server responses into local storage off the UI thread and reports the outcome through a
 * Volley Response.Listener<Boolean>. Each cache method starts an AsyncTask whose doInBackground
 * returns false at once for a null input. Otherwise it saves the data through a storage class and
 * often records an object count with the analytics tracker, and onPostExecute then passes the
 * result to the caller's callback. The ...Callback factories wrap these methods as Volley
 * listeners, so a response goes straight into storage and then to the Boolean listener. All tasks
 * share one serial executor.
 */
package com.cyrarex.Buildium.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.AppMetadata;
import com.cyrarex.Buildium.data.NamedEntity;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.utils.DebugLog;

import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultCacheWriter implements CacheWriter {
    public static final String TAG = DefaultCacheWriter.class.getSimpleName();

    /**
     * AsyncTask.SERIAL_EXECUTOR runs queued tasks one after another, so no two caching tasks
     * started here run at the same time, and a later write, such as a single property after the
     * full property list, lands after the earlier one.
     */
    public static final Executor EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    /**
     * Handed to every storage object the tasks create; it is kept for the writer's lifetime and
     * used from the background thread.
     */
    private Context context = null;

    public DefaultCacheWriter(Context context) {
        this.context = context;
    }

    /**
     * Stores the session, and its subscriber when it has one, in SignInPrefs, then identifies the
     * user to the crash logger and sets the analytics plan size from the maximum unit count; the
     * callback gets false for a null session and true otherwise.
     */
    public void cacheLoginResponse(final UserSession loginResponse, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching loginResponse");

                // A null response skips every write and every tracker call, leaving whatever login
                // is stored untouched.
                if (loginResponse == null) {
                    return false;
                }

                SignInPrefs.setLogin(loginResponse);

                // A session without a subscriber leaves the stored subscriber as it was, because
                // setSubscriber is not called with null.
                if (loginResponse.getSubscriber() != null) {
                    SignInPrefs.setSubscriber(loginResponse.getSubscriber());
                }

                BuildiumApplication.getCrashlyticsLogger().identifyUser();

                BuildiumApplication.getAnalyticsTracker().setPlanSize(loginResponse.getMaxUnitCount());

                return true;
            }

            // onPostExecute runs on the UI thread, so the callback may update views; the callback
            // must be non-null, since it is called for every outcome.
            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Saves all lookup lists in the metadata through LookupStore and adds the metadata's itemCount
     * to the analytics tally of loaded objects.
     */
    public void cacheLookupObjects(final AppMetadata lookupObjects, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching lookupObjects");

                if (lookupObjects == null) {
                    return false;
                }

                new LookupStore(context).saveAllLookups(lookupObjects);

                BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(lookupObjects.itemCount);

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Example: a list of 3 bank accounts is saved through LookupStore and adds 3 to the analytics
     * count; an empty list is still saved, reports true and adds 0.
     */
    public void cacheBankAccounts(final List<NamedEntity> bankAccounts, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching bankAccounts");

                if (bankAccounts == null) {
                    return false;
                }

                new LookupStore(context).saveBankAccounts(bankAccounts);

                BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(bankAccounts.size());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Same flow as cacheBankAccounts, with the list saved as expense accounts.
     */
    public void cacheExpenseAccounts(final List<NamedEntity> expenseAccounts, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching expenseAccounts");

                if (expenseAccounts == null) {
                    return false;
                }

                new LookupStore(context).saveExpenseAccounts(expenseAccounts);

                BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(expenseAccounts.size());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Replaces every stored property summary with the given array and adds the array length to the
     * analytics count.
     */
    public void cachePropertySummaries(final JSONArray propertySummaries, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching propertySummaries");

                if (propertySummaries == null) {
                    return false;
                }

                new PropertyStorage(context).replaceAll(propertySummaries);

                BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(propertySummaries.length());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                // The property sync time is stamped on the UI thread and only after a non-null
                // array was written, so a null response leaves the old sync time in place.
                if (success) SignInPrefs.updateLastSyncTimeProperties();
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Inserts a single property by converting it to JSON; unlike the summary methods, it records
     * no analytics count and no sync time.
     */
    public void cacheProperty(final Property property, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                Log.d(TAG, "caching property");

                if (property == null) {
                    return false;
                }

                new PropertyStorage(context).insert(property.toJson());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Replaces all stored unit summaries and counts them; no sync time is stamped for units,
     * unlike properties and people.
     */
    public void cacheUnitsSummaries(final JSONArray unitsSummaries, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching unitsSummaries");

                if (unitsSummaries == null) {
                    return false;
                }

                new UnitStorage(context).replaceAll(unitsSummaries);

                BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(unitsSummaries.length());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Hands the array and propertyId to UnitStorage.replaceForProperty instead of replaceAll, and
     * records no analytics count.
     */
    public void cacheUnitsSummariesOfProperty(final long propertyId, final JSONArray unitsSummaries, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching unitsSummaries of property");

                if (unitsSummaries == null) {
                    return false;
                }

                new UnitStorage(context).replaceForProperty(unitsSummaries, propertyId);

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Replaces all stored person summaries, adds the array length to the analytics count and, when
     * the array was non-null, stamps the people sync time in onPostExecute.
     */
    public void cachePeopleSummaries(final JSONArray peopleSummaries, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                Log.d(TAG, "caching peopleSummaries");

                if (peopleSummaries == null) {
                    return false;
                }

                new PersonStorage(context).replaceAll(peopleSummaries);

                BuildiumApplication.getAnalyticsTracker().addObjectsLoaded(peopleSummaries.length());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                if (success) SignInPrefs.updateLastSyncTimePeople();
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Inserts one person summary JSON object into PersonStorage; nothing is counted or
     * timestamped.
     */
    public void cachePersonSummary(final JSONObject personSummary, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching personSummary");

                if (personSummary == null) {
                    return false;
                }

                new PersonStorage(context).insert(personSummary);

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * Passes the full Person to PersonStorage.updatePropertyRelations. No factory method below
     * wraps this method or cacheProperty, so callers invoke them directly.
     */
    public void cachePerson(final Person person, final Response.Listener<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                Log.d(TAG, "caching person");

                if (person == null) {
                    return false;
                }

                new PersonStorage(context).updatePropertyRelations(person);

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.onResponse(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    /**
     * The returned listener can be given to a Volley request. When the session arrives, it starts
     * cacheLoginResponse, and the Boolean callback fires later on the UI thread once the write
     * task has finished.
     */
    @Override
    public Response.Listener<UserSession> loginResponseCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<UserSession>() {
            public void onResponse(UserSession loginResponse) {
                cacheLoginResponse(loginResponse, callback);
            }
        };
    }

    /**
     * Each factory below follows the pattern of loginResponseCallback: it captures the Boolean
     * callback and forwards the parsed response to its cache method, so nothing is written until
     * Volley calls onResponse.
     */
    public Response.Listener<AppMetadata> lookupObjectsCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<AppMetadata>() {
            public void onResponse(AppMetadata lookupObjects) {
                cacheLookupObjects(lookupObjects, callback);
            }
        };
    }

    public Response.Listener<List<NamedEntity>> bankAccountsCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<List<NamedEntity>>() {
            public void onResponse(List<NamedEntity> bankAccounts) {
                cacheBankAccounts(bankAccounts, callback);
            }
        };
    }

    public Response.Listener<List<NamedEntity>> expenseAccountsCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<List<NamedEntity>>() {
            public void onResponse(List<NamedEntity> expenseAccounts) {
                cacheExpenseAccounts(expenseAccounts, callback);
            }
        };
    }

    public Response.Listener<JSONArray> propertySummariesCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray propertySummaries) {
                cachePropertySummaries(propertySummaries, callback);
            }
        };
    }

    public Response.Listener<JSONArray> unitsSummariesCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray unitsSummaries) {
                cacheUnitsSummaries(unitsSummaries, callback);
            }
        };
    }

    /**
     * propertyId is captured when the listener is created and is passed to
     * cacheUnitsSummariesOfProperty together with each response.
     */
    public Response.Listener<JSONArray> unitsSummariesOfPropertyCallback(final long propertyId, final Response.Listener<Boolean> callback) {
        return new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray unitsSummaries) {
                cacheUnitsSummariesOfProperty(propertyId, unitsSummaries, callback);
            }
        };
    }

    public Response.Listener<JSONArray> peopleSummariesCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray peopleSummaries) {
                cachePeopleSummaries(peopleSummaries, callback);
            }
        };
    }

    public Response.Listener<JSONObject> personSummaryCallback(final Response.Listener<Boolean> callback) {
        return new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject personSummary) {
                cachePersonSummary(personSummary, callback);
            }
        };
    }
}
