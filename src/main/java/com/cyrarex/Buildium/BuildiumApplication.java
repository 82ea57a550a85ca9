/*
 * Holds process-wide singletons in static fields, built in onCreate and read through static
 * getters that return null until onCreate has run. The order of creation matters: the logger comes
 * before the upload cache that takes it, and the temp file store comes before both that cache and
 * the background task that empties it. It sets the default locale and time zone from the stored
 * subscriber and login prefs and provides date format factories. onTerminate cancels every queued
 * network request and drops the queue.
 */
package com.cyrarex.Buildium;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.cyrarex.Buildium.cache.DefaultCacheWriter;
import com.cyrarex.Buildium.events.DataSyncManager;
import com.cyrarex.Buildium.signin.manager.CachedSignInManager;
import com.cyrarex.Buildium.signin.manager.FullSignInManager;
import com.cyrarex.Buildium.signin.manager.SignInManager;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.upload.cache.ContextTempFileStore;
import com.cyrarex.Buildium.upload.cache.DefaultUploadCache;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.upload.cache.UploadCache;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.CrashlyticsLogger;
import com.cyrarex.Buildium.utils.Encryptor;
import com.cyrarex.Buildium.utils.LocaleUtils;
import com.cyrarex.Buildium.utils.RsaEncryptor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class BuildiumApplication extends Application {
    /**
     * Guards only requestQueue, which onTerminate sets to null.
     */
    private static final Object LOCK = new Object();
    private static BuildiumApplication instance = null;
    private static TempFileStore tempFileStore = null;
    private static Encryptor encryptor = null;
    private static CrashlyticsLogger crashlyticsLogger = null;
    private static RequestQueue requestQueue = null;
    private static AnalyticsTracker analyticsTracker = null;
    private static DefaultCacheWriter cacheWriter = null;
    private static SignInManager signInManager = null;
    private static DataSyncManager dataSyncManager = null;
    private static UploadCache uploadCache = null;
    private static final LeakWatcher watcher = new LeakWatcher();

    public static DefaultCacheWriter getCacheWriter() {
        return cacheWriter;
    }

    public static UploadCache getUploadCache() {
        return uploadCache;
    }

    public static TempFileStore getTempFileStore() {
        return tempFileStore;
    }

    public static Encryptor getEncryptor() {
        return encryptor;
    }

    public static CrashlyticsLogger getCrashlyticsLogger() {
        return crashlyticsLogger;
    }

    public static RequestQueue getRequestQueue() {
        RequestQueue queue;
        synchronized (LOCK) {
            queue = requestQueue;
        }
        return queue;
    }

    public static AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public static SignInManager getSignInManager() {
        return signInManager;
    }

    public static DataSyncManager getDataSyncManager() {
        return dataSyncManager;
    }

    public static BuildiumApplication getInstance() {
        return instance;
    }

    public static LeakWatcher getWatcher() {
        return watcher;
    }

    /**
     * Sets instance at construction, so getInstance works even before onCreate.
     */
    public BuildiumApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        Log.d("BuildiumApplication", "onCreate()");
        FacebookSdk.sdkInitialize(this);
        instance = this;
        super.onCreate();
        crashlyticsLogger = createCrashlyticsLogger();
        synchronized (LOCK) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack());
        }
        analyticsTracker = new AnalyticsTracker();
        analyticsTracker.restorePlanSize();
        analyticsTracker.restoreTotalRowCount();
        cacheWriter = new DefaultCacheWriter(this);
        // With OAuth enabled the cached sign-in manager is used; otherwise the full one.
        signInManager = SignInPrefs.isOauthEnabled() ? new CachedSignInManager() : new FullSignInManager();
        dataSyncManager = createDataSyncManager();
        encryptor = new RsaEncryptor(this);
        tempFileStore = new ContextTempFileStore(this);
        uploadCache = new DefaultUploadCache(this, tempFileStore, crashlyticsLogger);
        // Runs after the managers exist and reads the stored subscriber and login prefs.
        initTimeZoneAndLocale(this);
        runBackgroundInit();
    }

    @Override
    public void onLowMemory() {
        Log.w("BuildiumApplication", "Low memory warning!");
        getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.LowMemoryWarning, "");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.d("BuildiumApplication", "onTerminate()");
        super.onTerminate();
        instance = null;
        synchronized (LOCK) {
            // Cancel every pending request
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue = null;
        }
    }

    /**
     * Identifies the user on the new logger before returning it.
     */
    public CrashlyticsLogger createCrashlyticsLogger() {
        CrashlyticsLogger crashlyticsLogger = new CrashlyticsLogger(this);
        crashlyticsLogger.identifyUser();
        return crashlyticsLogger;
    }

    public DataSyncManager createDataSyncManager() {
        return new DataSyncManager();
    }

    /**
     * Each step swallows any exception and leaves the previous default in place. The offset is
     * minutes times 60000, so -300 minutes gives -18000000 ms. The first zone id with that raw
     * offset becomes the default, or GMT when none has it.
     */
    public static void initTimeZoneAndLocale(Context context) {
        context = context.getApplicationContext();
        try {
            setDefaultLocale(context, LocaleUtils.parseLocale(SignInPrefs.getSubscriber().getCulture()));
        } catch (Exception e) {
        }
        try {
            int timeZoneOffset = 60000 * SignInPrefs.getLogin().getTimeZoneOffsetInMinutes();
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            String[] availableIDs = TimeZone.getAvailableIDs(timeZoneOffset);
            TimeZone.setDefault(availableIDs.length > 0 ? TimeZone.getTimeZone(availableIDs[0]) : timeZone);
        } catch (Exception e) {
        }
    }

    /**
     * Returns Locale.US if the subscriber's culture cannot be read or parsed.
     */
    public static Locale getLocale(Context context) {
        context = context.getApplicationContext();
        try {
            return LocaleUtils.parseLocale(SignInPrefs.getSubscriber().getCulture());
        } catch (Exception e) {
            return Locale.US;
        }
    }

    /**
     * Builds a new instance on each call with its zone forced to GMT, so dates render in GMT
     * whatever the default zone is.
     */
    public static DateFormat getDateFormat(int i) {
        DateFormat dateInstance = SimpleDateFormat.getDateInstance(i);
        dateInstance.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateInstance;
    }

    public static DateFormat getDefaultDateFormat() {
        return getDateFormat(2);
    }

    /**
     * Both patterns build a new SimpleDateFormat on each call, so callers never share one
     * instance.
     */
    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("MM/dd/yyyy h:mm aa", Locale.getDefault());
    }

    public static DateFormat getShortDateFormat() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    }

    // The given locale is ignored; the default is always set to US.
    public static void setDefaultLocale(Context context, Locale locale) {
        Locale.setDefault(Locale.US);
    }

    /**
     * Empties the temp file store on a pool thread, so onCreate does not wait on file work.
     */
    private void runBackgroundInit() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voidArr) {
                BuildiumApplication.tempFileStore.clearAll();
                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
