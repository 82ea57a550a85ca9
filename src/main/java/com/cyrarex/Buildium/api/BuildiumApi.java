/*
 * Builds the app's server requests and turns their JSON replies into data objects for listeners.
 * Host and scheme are read from SignInPrefs at call time, so requests follow the currently chosen
 * subscriber. Data requests made through jsonRequest get an error listener from retryOnAuthError.
 * On an auth failure, that listener logs in again via refreshAuthThenRun with the stored
 * credentials and then sends a fresh copy of the request once. Some methods return a request for
 * the caller to enqueue, while loadLeaseBalance and loadOwnerFinancials queue their own. The
 * sign-in instance methods build their requests through the injected RequestFactory.
 */
package com.cyrarex.Buildium.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.AccountBalance;
import com.cyrarex.Buildium.data.ContactRecord;
import com.cyrarex.Buildium.data.LateFee;
import com.cyrarex.Buildium.data.NamedEntity;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonBalance;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main interface for performing API
 * calls. Individual requests are represented by
 * methods that turn the server responses into
 * data objects for the listeners.
 */
public class BuildiumApi {

    /**
     * Host of the currently chosen subscriber, read from SignInPrefs on every call.
     */
    public static String getHostUrl() {
        String hostname = SignInPrefs.getSubscriberUrlHostname();
        return getScheme() + "://" + hostname;
    }

    public static String getSigninUrl() {
        // Uses the dev base from SignInPrefs when the environment flag is set, otherwise the fixed
        // sign-in host.
        String hostname = SignInPrefs.getEnvironment() ? SignInPrefs.getDevBase() : "auth.portal.example";
        return getScheme() + "://" + hostname;
    }

    /**
     * Returns https whichever environment is set.
     */
    public static String getScheme() {
        if (SignInPrefs.getEnvironment()) {
        }
        return "https";
    }

    /**
     * Credentials JSON with a clientKey field added; both sign-in steps send this object.
     */
    private static JSONObject withClientKey(Credentials credentials) {
        JSONObject obj = credentials.toJson();
        try {
            obj.putOpt("clientKey", "YOUR_CLIENT_KEY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Creates an instance that builds its requests with the given factory.
     */
    public static BuildiumApi create(RequestFactory factory) {
        // Public entry point because the constructor is private; the factory decides which request
        // classes are built.
        return new BuildiumApi(factory);
    }

    private final RequestFactory factory;
    private BuildiumApi(RequestFactory factory) {
        this.factory = factory;
    }

    /**
     * Step 1 of logging in:
     *
     * This one presents the user credentials to the subscriber
     * lookup service and in return gets a list of subscribers associated with
     * the given credentials.
     */
    public ApiRequest lookupSubscriber(Credentials credentials, final Response.Listener<ResultList<Subscriber>> listener,
                                   Response.ErrorListener errorListener) {

        JSONObject obj = withClientKey(credentials);

        // Sent to the sign-in host rather than the subscriber host, with the auth flag false. The
        // returned request is not yet enqueued.
        return factory.newJsonObjectArrayRequest(Request.Method.POST, getSigninUrl() + "/Manager/api/v2/subscribers/lookup", obj,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        listener.onResponse(Subscriber.listFromJson(array));
                    }
                }, errorListener, false);
    }

    /**
     * Step 2 of logging in:
     * Request a session on behalf of the given credentials.
     */
    public ApiRequest login(Credentials credentials, final Response.Listener<UserSession> listener,
                                   Response.ErrorListener errorListener) {

        JSONObject obj = withClientKey(credentials);

        // Sent to the chosen subscriber's host, so SignInPrefs must already hold that host; the
        // auth flag is false.
        return factory.newJsonObjectRequest(Request.Method.POST, getHostUrl() + "/Manager/api/v2/auth/login", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        listener.onResponse(UserSession.fromJson(result));
                    }
                }, errorListener, false);
    }

    /**
     * Only builds the request; the caller must add it to a queue.
     */
    public static Request<?> getLoginToken(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = getHostUrl() + "/manager/api/public/Login.svc/JSON/GetLoginToken";
        return new HeaderStringRequest(Request.Method.POST, url, listener, errorListener);
    }

    /**
     * Load the balance, deposits held and late fee of a lease, as far as the
     * user's permissions allow.
     */
    public static void loadLeaseBalance(Object tag, long leaseId, boolean isOwner, final Response.Listener<ContactRecord> listener) {
        // The result reuses ContactRecord fields. The id holds the lease id, or -1 when viewing is
        // not allowed; the first name holds the balance, the last name the deposits held and the
        // email the late fee description.
        final PermissionLevels permissions = SignInPrefs.getPermissionMap();
        // Counts requests still outstanding; the caller's listener fires when it falls to zero.
        final AtomicInteger pending = new AtomicInteger();
        final ContactRecord outData = new ContactRecord();

        outData.setId(leaseId);
        final Response.Listener<Void> completionListener = new Response.Listener<Void>() {
            @Override
            public synchronized void onResponse(Void result) {
                if (pending.decrementAndGet()
                        <= 0) {
                    listener.onResponse(outData);
                }
            }
        };

        // && binds before ||, so this reads: owners lacking level 4040, or non-owners lacking
        // level 991. Either case answers at once with id -1 and sends no request.
        if (isOwner && !permissions.hasAllViewLevel(4040)
                || !isOwner && !permissions.hasAllViewLevel(991)) {
            outData.setId(-1);
            listener.onResponse(outData);
        } else {
            RequestQueue queue = BuildiumApplication.getRequestQueue();

            // Both increments happen before either request is queued, so an early reply cannot
            // bring the count to zero while the other request is still unsent.
            pending.getAndIncrement();
            Request<JSONObject> req = jsonRequest(Request.Method.GET,
                    String.format(Locale.US,
                            getHostUrl() + "/Manager/DataServices/Public/Accounting.svc/LeaseFinancials(%d)?$format=JSON",
                            leaseId),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            // The financials sit under the "d" key of the reply.
                            AccountBalance balance = AccountBalance.fromJson(result.optJSONObject("d"));
                            outData.setFirstName(balance.getBalance());
                            outData.setLastName(balance.getDepositsHeld());
                            completionListener.onResponse(null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            err.printStackTrace();
                            completionListener.onResponse(null);
                        }
                    });
            // The tag lets the caller cancel these requests as a group through the queue.
            req.setTag(tag);

            // The late fee is fetched only with level 4060 for owners or 3020 for others. Without
            // it, pending stays at 1 and the listener fires after the financials alone. With both
            // requests, pending goes 0, 1, 2; each reply decrements it, and the reply that reaches
            // 0 calls the listener.
            if (isOwner && permissions.hasAllViewLevel(4060)
                    || !isOwner && permissions.hasAllViewLevel(3020)) {
                pending.getAndIncrement();

                Request<JSONObject> lateFeeReq = jsonRequest(
                        Request.Method.GET,
                        String.format(Locale.US,
                                getHostUrl() + "/Manager/DataServices/Public/Property.svc/LeaseLateFees(%d)?$format=JSON",
                                leaseId),
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                JSONObject resultData = JsonUtils.getDataObject(result);
                                // A reply without a data object leaves the email unset but still
                                // counts as finished.
                                if (resultData != null) {
                                    LateFee lateFee = LateFee.fromJson(resultData);
                                    outData.setEmail(lateFee.description);
                                }
                                completionListener.onResponse(null);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError err) {
                                err.printStackTrace();
                                completionListener.onResponse(null);
                            }
                        });
                lateFeeReq.setTag(tag);
                queue.add(lateFeeReq);
            }
            queue.add(req);
        }
    }

    /**
     * Queues its own request with the given tag; the financials are parsed from the "d" key.
     */
    public static void loadOwnerFinancials(Object tag, long personId,
                                                 final Response.Listener<PersonBalance> listener, Response.ErrorListener errorListener) {
        Request<?> req = jsonRequest(Request.Method.GET,
                String.format(Locale.US,
                getHostUrl() + "/Manager/DataServices/Public/Accounting.svc/RentalOwnerFinancials(%d)?$format=JSON",
                personId),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        listener.onResponse(PersonBalance.fromJson(result.optJSONObject("d")));
                    }
                }, errorListener);

        req.setTag(tag);
        BuildiumApplication.getRequestQueue().add(req);
    }

    /**
     * Load the expense accounts and log the time the download took.
     */
    public static Request<?> loadExpenseAccounts(
            final Response.Listener<List<NamedEntity>> listener, Response.ErrorListener errorListener) {

        // Taken when the request is built, so the logged time includes any wait before it is
        // queued and sent.
        final long startTime = System.currentTimeMillis();
        // Returned unsent; the caller must add it to a queue.
        return jsonRequest(Request.Method.GET,
                getHostUrl() + "/Manager/DataServices/Public/Accounting.svc/GetExpenseAccounts?$format=JSON",
                null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                ResultList<NamedEntity> records
                        = NamedEntity.listFromJson(result.optJSONObject("d"));
                List<NamedEntity> accounts = records.getItems();

                long endTime = System.currentTimeMillis();
                long elapsedMillis = endTime - startTime;
                Log.v("Api", String.format("Downloaded %d (ExpenseAccount) rows in %1.00f seconds",
                        accounts.size(), (float) elapsedMillis / 1000.0));
                AnalyticsTracker tracker = BuildiumApplication.getAnalyticsTracker();
                // The elapsed milliseconds and row count go to the analytics tracker under the
                // expense accounts category.
                tracker.logTiming(elapsedMillis,
                        AnalyticsTracker.TimingCategory.ReloadExpenseAccounts,
                        accounts.size(), 0);

                listener.onResponse(accounts);
            }
        }, errorListener);
    }

    /**
     * Load the bank accounts and log the time the download took.
     */
    public static Request<JSONObject> loadBankAccounts(final Response.Listener<List<NamedEntity>> listener,
                                                 Response.ErrorListener errorListener) {
        final long startTime = System.currentTimeMillis();
        // Same flow as loadExpenseAccounts, for bank accounts and with its own timing category.
        return jsonRequest(Request.Method.GET,
                getHostUrl() + "/Manager/DataServices/Public/Accounting.svc/GetBankAccounts?$format=JSON",
                null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                ResultList<NamedEntity> records
                        = NamedEntity.listFromJson(result.optJSONObject("d"));
                List<NamedEntity> accounts = records.getItems();

                long endTime = System.currentTimeMillis();
                long elapsedMillis = endTime - startTime;
                Log.v("Api", String.format("Downloaded %d (BankAccount) rows in %1.00f seconds",
                        accounts.size(), (float) elapsedMillis / 1000.0));
                AnalyticsTracker tracker = BuildiumApplication.getAnalyticsTracker();
                tracker.logTiming(elapsedMillis,
                        AnalyticsTracker.TimingCategory.ReloadAccounts,
                        accounts.size(), 0);

                listener.onResponse(accounts);
            }
        }, errorListener);
    }

    public static Request<?> loadLookups(final Response.Listener<AppMetadata> listener,
                                            Response.ErrorListener errorListener) {
        // Comma-separated lookup tables for $expand; the trailing comma joins the task tables
        // appended next.
        String expand = "BathTypes,BedTypes,BuildingFeatureTypes,BuildingTypes," +
                "Countries,EntityTypes,FileTypes,LeaseTypes,UnitFeatureTypes," +
                "UserRoles,UserTypes,VendorCategories,";
        expand += "TaskStatuses,TaskPriorities,TaskCategories,TaskTypes";

        final long startTime = System.currentTimeMillis();
        String urlFormat = getHostUrl() + "/Manager/DataServices/Public/Lookups.svc/GetLookups?$format=JSON&$expand=%s";
        return jsonRequest(Request.Method.GET,
                String.format(Locale.US, urlFormat, expand),
                null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // Only the first result of the reply is parsed, and its item count is what gets
                // logged and tracked.
                AppMetadata metadata = AppMetadata.fromJson(JsonUtils.getFirstResult(result));

                long endTime = System.currentTimeMillis();
                long elapsedMillis = endTime - startTime;
                 Log.v("Api", String.format("Downloaded %d (Lookup) rows in %1.00f seconds",
                        metadata.itemCount, (float) elapsedMillis / 1000.0));
                AnalyticsTracker tracker = BuildiumApplication.getAnalyticsTracker();
                tracker.logTiming(elapsedMillis,
                        AnalyticsTracker.TimingCategory.ReloadLookupTables,
                        metadata.itemCount, 0);

                listener.onResponse(metadata);
            }
        }, errorListener);
    }

    /**
     * Builds a JSON request that signs in again and retries once when the
     * server rejects the session.
     */
    protected static JsonRequest<JSONObject> jsonRequest(int method, String url, JSONObject json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uses the application's shared queue for the retried copy.
        return jsonRequest(method, url, json, listener, errorListener, BuildiumApplication.getRequestQueue());
    }

    /**
     * The original request gets an error listener from retryOnAuthError. The copy sent after
     * re-login gets the plain errorListener, so a second auth failure goes straight to the caller
     * and is not retried again.
     */
    protected static JsonRequest<JSONObject> jsonRequest(final int method, final String url, final JSONObject json,
                                                         final Response.Listener<JSONObject> listener,
                                                         final Response.ErrorListener errorListener, final RequestQueue queue) {
        return new AuthenticatedJsonObjectRequest(method, url, json, listener,
                retryOnAuthError(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void result) {
                // The copy is built with the five-argument constructor, so its auth flag is true,
                // and it carries no tag.
                AuthenticatedJsonObjectRequest req = new AuthenticatedJsonObjectRequest(method, url, json, listener, errorListener);
                queue.add(req);
            }
        }, errorListener));
    }

    protected static JsonRequest<String> stringRequest(int method, String url, String body, final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return stringRequest(method, url, body, listener, errorListener, BuildiumApplication.getRequestQueue());
    }

    protected static JsonRequest<String> stringRequest(final int method, final String url, final String body, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final RequestQueue queue) {
        // Same one-retry scheme as jsonRequest, for string requests.
        return new HeaderStringRequest(method, url, body, listener,
                retryOnAuthError(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void result) {
                        HeaderStringRequest req = new HeaderStringRequest(method, url, body, listener, errorListener);
                        queue.add(req);
                    }
        }, errorListener));
    }

    /**
     * Wraps errorListener: other errors pass through unchanged, while auth errors trigger a login
     * and then run retry.
     */
    protected static Response.ErrorListener retryOnAuthError(final Response.Listener<Void> retry, final Response.ErrorListener errorListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError httpError) {
                if (isAuthError(httpError)) {
                    // A new instance with the default factory is created because
                    // refreshAuthThenRun is an instance method and this code is static.
                    BuildiumApi api = BuildiumApi.create(new DefaultRequestFactory());
                    api.refreshAuthThenRun(retry, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError authError) {
                            // If re-login fails, the caller sees the original HTTP error, not the
                            // login error.
                            errorListener.onErrorResponse(httpError);
                        }
                    });
                } else {
                    errorListener.onErrorResponse(httpError);
                }
            }
        };
    }

    /**
     * Example: a reply with status 401 is an auth error and 403 is not. With no response at all,
     * only a cause whose message contains the given text counts.
     */
    public static boolean isAuthError(VolleyError httpError) {
        if (httpError.networkResponse != null) {
            return httpError.networkResponse.statusCode == 401;
        } else if (httpError.getCause() != null
                && httpError.getCause().getMessage() != null
                && httpError.getCause().getMessage().contains("Received authentication challenge is null")) {
            // Auth can fail without an HTTP 401 response code
            return true;
        }
        return false;
    }

    public void refreshAuthThenRun(final Response.Listener<Void> retry, final Response.ErrorListener errorListener) {
        // Both the last credentials and the subscriber must be stored. If either is missing, it
        // fails at once with AuthFailureError and sends nothing.
        Credentials creds = SignInPrefs.getLastCredentials();
        Subscriber subscriber = SignInPrefs.getSubscriber();
        if (creds == null || subscriber == null) {
            errorListener.onErrorResponse(new AuthFailureError());
        } else {
            // The login reply goes through the cache writer's callback, which reports a Boolean
            // here. True runs the retry and false reports AuthFailureError; network errors from
            // the login go to errorListener directly.
            ApiRequest req = login(creds, BuildiumApplication.getCacheWriter().loginResponseCallback(new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean result) {
                    if (result)
                        retry.onResponse(null);
                    else
                        errorListener.onErrorResponse(new AuthFailureError());
                }
            }), errorListener);

            // login only builds the request, so it must be enqueued here.
            req.enqueue();
        }
    }

    /**
     * Builds a URI from the current scheme and the subscriber host; basePath is appended as
     * already encoded text.
     */
    public static Uri.Builder buildUri(String basePath) {
        return new Uri.Builder()
                .scheme(getScheme())
                .encodedAuthority(SignInPrefs.getSubscriberUrlHostname())
                .appendEncodedPath(basePath);
    }

    /**
     * Joins name=value pairs with & in the map's iteration order, with each value in its string
     * form. Example: {page=2} gives "page=2".
     */
    public static String toQueryString(HashMap<String,?> params) {
        List<String> queryParts = new ArrayList<>();
        for (String name : params.keySet()) {
            queryParts.add(String.format(Locale.US, "%s=%s", name, params.get(name)));
        }
        return TextUtils.join("&", queryParts);
    }
}
