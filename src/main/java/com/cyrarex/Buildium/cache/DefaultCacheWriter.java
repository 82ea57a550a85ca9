package com.cyrarex.Buildium.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.a.a.n;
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

    public static final Executor EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    private Context context = null;

    public DefaultCacheWriter(Context context) {
        this.context = context;
    }

    public void cacheLoginResponse(final UserSession loginResponse, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching loginResponse");

                if (loginResponse == null) {
                    return false;
                }

                SignInPrefs.setLogin(loginResponse);

                if (loginResponse.getSubscriber() != null) {
                    SignInPrefs.setSubscriber(loginResponse.getSubscriber());
                }

                BuildiumApplication.getSessionTracker().onLogin();

                BuildiumApplication.getCacheStats().setMaxUnitCount(loginResponse.getMaxUnitCount());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cacheLookupObjects(final AppMetadata lookupObjects, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching lookupObjects");

                if (lookupObjects == null) {
                    return false;
                }

                new LookupStore(context).saveAllLookups(lookupObjects);

                BuildiumApplication.getCacheStats().addCachedItems(lookupObjects.itemCount);

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cacheBankAccounts(final List<NamedEntity> bankAccounts, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching bankAccounts");

                if (bankAccounts == null) {
                    return false;
                }

                new LookupStore(context).saveBankAccounts(bankAccounts);

                BuildiumApplication.getCacheStats().addCachedItems(bankAccounts.size());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cacheExpenseAccounts(final List<NamedEntity> expenseAccounts, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching expenseAccounts");

                if (expenseAccounts == null) {
                    return false;
                }

                new LookupStore(context).saveExpenseAccounts(expenseAccounts);

                BuildiumApplication.getCacheStats().addCachedItems(expenseAccounts.size());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cachePropertySummaries(final JSONArray propertySummaries, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching propertySummaries");

                if (propertySummaries == null) {
                    return false;
                }

                new PropertyStorage(context).replaceAll(propertySummaries);

                BuildiumApplication.getCacheStats().addCachedItems(propertySummaries.length());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                if (success) SignInPrefs.updateLastSyncTimeProperties();
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cachePersonResult(final Property property, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                Log.d(TAG, "caching person");

                if (property == null) {
                    return false;
                }

                new PropertyStorage(context).insert(property.toJson());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cacheUnitsSummaries(final JSONArray unitsSummaries, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                DebugLog.debug(TAG, "caching unitsSummaries");

                if (unitsSummaries == null) {
                    return false;
                }

                new UnitStorage(context).replaceAll(unitsSummaries);

                BuildiumApplication.getCacheStats().addCachedItems(unitsSummaries.length());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cacheUnitsSummariesOfProperty(final long propertyId, final JSONArray unitsSummaries, final n.b_2<Boolean> callback) {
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
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cachePeopleSummaries(final JSONArray peopleSummaries, final n.b_2<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                Log.d(TAG, "caching peopleSummaries");

                if (peopleSummaries == null) {
                    return false;
                }

                new PersonStorage(context).replaceAll(peopleSummaries);

                BuildiumApplication.getCacheStats().addCachedItems(peopleSummaries.length());

                return true;
            }

            protected void onPostExecute(Boolean success) {
                if (success) SignInPrefs.updateLastSyncTimePeople();
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cachePersonSummary(final JSONObject personSummary, final n.b_2<Boolean> callback) {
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
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    public void cachePerson(final Person person, final n.b_2<Boolean> callback) {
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
                callback.a(success);
            }
        }.executeOnExecutor(EXECUTOR);
    }

    @Override
    public n.b_2<UserSession> loginResponseCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<UserSession>() {
            public void a(UserSession loginResponse) {
                cacheLoginResponse(loginResponse, callback);
            }
        };
    }

    public n.b_2<AppMetadata> lookupObjectsCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<AppMetadata>() {
            public void a(AppMetadata lookupObjects) {
                cacheLookupObjects(lookupObjects, callback);
            }
        };
    }

    public n.b_2<List<NamedEntity>> bankAccountsCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<List<NamedEntity>>() {
            public void a(List<NamedEntity> bankAccounts) {
                cacheBankAccounts(bankAccounts, callback);
            }
        };
    }

    public n.b_2<List<NamedEntity>> expenseAccountsCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<List<NamedEntity>>() {
            public void a(List<NamedEntity> expenseAccounts) {
                cacheExpenseAccounts(expenseAccounts, callback);
            }
        };
    }

    public n.b_2<JSONArray> propertySummariesCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<JSONArray>() {
            public void a(JSONArray propertySummaries) {
                cachePropertySummaries(propertySummaries, callback);
            }
        };
    }

    public n.b_2<JSONArray> unitsSummariesCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<JSONArray>() {
            public void a(JSONArray unitsSummaries) {
                cacheUnitsSummaries(unitsSummaries, callback);
            }
        };
    }

    public n.b_2<JSONArray> unitsSummariesOfPropertyCallback(final long propertyId, final n.b_2<Boolean> callback) {
        return new n.b_2<JSONArray>() {
            public void a(JSONArray unitsSummaries) {
                cacheUnitsSummariesOfProperty(propertyId, unitsSummaries, callback);
            }
        };
    }

    public n.b_2<JSONArray> peopleSummariesCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<JSONArray>() {
            public void a(JSONArray peopleSummaries) {
                cachePeopleSummaries(peopleSummaries, callback);
            }
        };
    }

    public n.b_2<JSONObject> personSummaryCallback(final n.b_2<Boolean> callback) {
        return new n.b_2<JSONObject>() {
            public void a(JSONObject personSummary) {
                cachePersonSummary(personSummary, callback);
            }
        };
    }
}
