/*
 * Sends screen views, events, errors and timings to Google Analytics, and keeps plan size and row
 * count between sessions. The constructor builds the tracker only when Google Play services report
 * success. Otherwise tracker stays null and every sending method does nothing, though setPlanSize
 * and setTotalRowCount still store their values in SignInPrefs. Most hits carry custom dimension 4
 * with the connection type from connectionType, while plan size and row count go out on dimensions
 * 1 and 2. Screen calls marked resendable record the last screen so resendLastScreen can report it
 * again.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.storage.SignInPrefs;

import java.util.Locale;

public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    /**
     * Screen and title of the last resendable screen view. It stays null until one is sent while
     * tracker is non-null.
     */
    private Pair<AnalyticsScreen, String> lastScreen = null;
    private Tracker tracker = null;
    private ConnectivityManager connectivityManager = null;
    /**
     * Running total held only in memory; no hit here sends it.
     */
    private int objectsLoaded = 0;

    public AnalyticsTracker() {
        Context context = BuildiumApplication.getInstance();
        int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // Queued hits are dispatched every 10 seconds.
            analytics.setLocalDispatchPeriod(10);
            tracker = analytics.newTracker(context.getString(R.string.ga_tracker_id));
            // A rate of 100 percent keeps every hit instead of sampling.
            tracker.setSampleRate(100.0);
            tracker.enableExceptionReporting(true);
            tracker.setSessionTimeout(-1L);
        } else {
            BuildiumApplication.getCrashlyticsLogger().log(Log.INFO, TAG,
                    String.format(Locale.US,"Unable to initialize Google Analytics: isGooglePlayServicesAvailable() == %d", isGooglePlayServicesAvailable));
        }

        // Looked up whether or not Analytics started, so connectionType can still answer.
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The label, not the constant name, is sent as the event action, and several differ in
     * wording: UpdateNote sends "Updated Note" and PersonOverviewTasks sends "People Overview
     * Tasks". Renaming a constant leaves reports unchanged, while editing a label starts a new
     * action in the reports.
     */
    public enum AnalyticsEvent {
        LowMemoryWarning("LowMemoryWarning"),
        Login("Login"),
        LoginFailed("LoginFailed"),
        DataUpdateCheck("DataUpdateCheck"),
        ManualDataRefresh("ManualDataRefresh"),
        CreateTask("Create Task"),
        CreateNote("Create Note"),
        UpdateTask("Update Task"),
        UpdateNote("Updated Note"),
        UpdatePerson("Update Person"),
        TakePhoto("Take Photo"),
        PickPhoto("Pick Photo"),
        FullSite("Full Site"),
        UseDirections("Use Directions"),
        PhoneContact("Phone Contact"),
        TextContact("Text Contact"),
        SearchPerformed("SearchPerformed"),
        PropertyOverviewUnits("Property Overview Units"),
        PropertyOverviewPeople("Property Overview People"),
        PropertyOverviewTasks("Property Overview Tasks"),
        PropertyOverviewNotes("Property Overview Notes"),
        PersonOverviewContact("Person Overview Contact"),
        PersonOverviewTasks("People Overview Tasks"),
        PersonOverviewNotes("People Overview Notes"),
        TaskOverviewUpdates("Task Overview Updates"),
        TaskOverviewWorkOrder("Task Overview Work Order"),
        TaskOverviewPeople("Task Overview People"),
        UnitOverviewPeople("Unit Overview People"),
        UnitOverviewNotes("Unit Overview Notes"),
        PaymentSaved("Payment Saved")
        ;

        private final String label;

        AnalyticsEvent(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Each label becomes the category of a timing hit sent by logTiming.
     */
    public enum TimingCategory {
        ReloadAccounts("Reload-Accounts"),
        StartupLoadAll("Startup-LoadAll"),
        ReloadExpenseAccounts("Reload-ExpenseAccounts"),
        ReloadLookupTables("Reload-LookupTables"),
        ReloadPeopleSummaries("Reload-PeopleSummaries"),
        ReloadUnitsSummary("Reload-UnitsSummary"),
        ReloadPropertiesSummary("Reload-PropertiesSummary"),
        ReloadPeople("Reload-People");


        private final String label;

        TimingCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Each label becomes the reported screen name, followed by " - " and a title when one is
     * given.
     */
    public enum AnalyticsScreen {
        SignInScreen("Sign In Screen"),
        CreateTaskScreen("Create Task Screen"),
        PersonEditScreen("Person Edit Screen"),
        PhotoGalleryScreen("Photo Gallery Screen"),
        HomeScreen("Home Screen"),
        CreateNoteScreen("Create Note Screen"),
        NoteEditScreen("Note Edit Screen"),
        NoteDetailScreen("Note Detail Screen"),
        PeopleListScreen("People List Screen"),
        PersonDetailScreen("Person Detail Screen"),
        PersonOverviewScreen("Person Overview Screen"),
        PhotoEditScreen("Photo Edit Screen"),
        PropertiesListScreen("Properties List Screen"),
        PropertyDetailScreen("Property Detail Screen"),
        PropertyOverviewScreen("Property Overview Screen"),
        SettingsScreen("Settings Screen"),
        TaskDetailScreen("Task Detail Screen"),
        TaskEditScreen("Task Edit Screen"),
        TaskListFiltersScreen("Task List Filters Screen"),
        TaskListScreen("Task List Screen"),
        TaskOverviewScreen("Task Overview Screen"),
        UnitDetailScreen("Unit Detail Screen"),
        UnitOverviewScreen("Unit Overview Screen"),
        TaskUpdateEditScreen("Task Update Edit Screen"),
        WorkOrderPartsAndLaborLineItemEditScreen("Work Order - Parts And Labor - Line Item Edit Screen"),
        WorkOrderEditScreen("Work Order Edit Screen"),
        SelectTenantForPaymentScreen("Select Tenant For Payment Screen"),
        EnterDetailsForPaymentScreen("Enter Details For Payment Screen"),
        AllocateAccountsForPaymentScreen("Allocate Accounts For Payment Screen")
        ;

        private final String label;

        AnalyticsScreen(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Adds to the running total with no bound; a negative argument lowers it.
     */
    public void addObjectsLoaded(int i) {
        DebugLog.debug(TAG, String.format(Locale.US, "incrementObjectsLoaded %d + %d = %d", objectsLoaded, i, objectsLoaded + i));
        objectsLoaded += i;
    }

    public int getObjectsLoaded() {
        return objectsLoaded;
    }

    /**
     * Reports the plan size on custom dimension 1 as a DataCollection event.
     */
    private void setPlanSizeForSession(String planSize) {
        if (tracker != null) {
            DebugLog.debug(TAG, "setBuildiumPlanSizeStringForSession: " + planSize);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCustomDimension(1, planSize)
                            .setCategory("DataCollection")
                            .setAction("BuildiumPlanSizeSet")
                            .build()
            );
        }
    }

    public void setPlanSize(int numAccounts) {
        // Zero padding keeps the strings sortable as text: 42 accounts gives "00042 units". Values
        // above 99999 simply come out wider.
        String planSize = String.format(Locale.US,"%05d units", numAccounts);
        setPlanSizeForSession(planSize);
        // Stored so restorePlanSize can report the same value in a later session before accounts
        // are counted again.
        SignInPrefs.setPlanSize(planSize);
    }

    /**
     * Resends the stored plan size, or "Unknown" when none was ever saved.
     */
    public void restorePlanSize() {
        String planSize = SignInPrefs.getPlanSize();
        if (planSize != null) {
            DebugLog.debug(TAG, "Setting plan size based on previous value (" + planSize + ")");
            setPlanSizeForSession(planSize);
        } else {
            DebugLog.debug(TAG, "Setting plan size for first time to 'Unknown'");
            setPlanSizeForSession("Unknown");
        }
    }

    /**
     * Same pattern as setPlanSizeForSession, but on custom dimension 2.
     */
    private void setRowCountForSession(String rowCount) {
        if (tracker != null) {
            DebugLog.debug(TAG, "setTotalRowCountOnLoadStringForSession: " + rowCount);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCustomDimension(2, rowCount)
                            .setCategory("DataCollection")
                            .setAction("TotalRowCountOnLoadSet")
                            .build()
            );
        }
    }

    public void setTotalRowCount(int rowCount) {
        // The count is rounded first: 1234 rows becomes "001000 rows".
        String rowCountString = String.format(Locale.US,"%06d rows", roundRowCount(rowCount));
        setRowCountForSession(rowCountString);
        SignInPrefs.setTotalRowCountOnLoad(rowCountString);
    }

    /**
     * Resends the stored row count, or "Unknown" when none was ever saved.
     */
    public void restoreTotalRowCount() {
        String rowCountString = SignInPrefs.getTotalRowCountOnLoad();
        if (rowCountString != null) {
            DebugLog.debug(TAG, "Setting total row count based on previous value (" + rowCountString + ")");
            setRowCountForSession(rowCountString);
        } else {
            DebugLog.debug(TAG, "Setting total row count for first time to 'Unknown'");
            setRowCountForSession("Unknown");
        }
    }

    private void trackScreen(AnalyticsScreen screen, boolean resendable) {
        trackScreenWithTitle(screen, "", resendable);
    }

    /**
     * The screen name is set on the tracker before the hit is built, and the tracker keeps that
     * name for the hits that follow.
     */
    private void trackScreenWithTitle(AnalyticsScreen screen, String title, boolean resendable) {
        if (tracker != null) {
            // resendable determines whether we remember this screen view so it can be resent later
            if (resendable) {
                lastScreen = new Pair<>(screen, title);
            }
            DebugLog.debug(TAG, "logScreenView: " + screen.getLabel() + ", " + title);
            tracker.setScreenName(screenName(screen, title));
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
                            .setCustomDimension(4, connectionType())
                            .build()
            );
        }
    }

    public void logScreen(AnalyticsScreen screen) {
        trackScreen(screen, true);
    }

    public void logScreenWithTitle(AnalyticsScreen screen, String title) {
        trackScreenWithTitle(screen, title, true);
    }

    /**
     * Not remembered, so a later resendLastScreen still repeats the last resendable screen instead
     * of this one.
     */
    public void logScreenOnce(AnalyticsScreen screen) {
        trackScreen(screen, false);
    }

    public void logScreenWithTitleOnce(AnalyticsScreen screen, String title) {
        trackScreenWithTitle(screen, title, false);
    }

    /**
     * Goes through logScreenWithTitle, so the resent screen stays the remembered one. Nothing is
     * sent if no resendable screen was logged.
     */
    public void resendLastScreen() {
        if (lastScreen != null) {
            logScreenWithTitle(lastScreen.first, lastScreen.second);
        }
    }

    /**
     * The event's label is sent as the action and extra as the hit label; extra may be null.
     */
    public void logEvent(AnalyticsEvent event, String extra) {
        if (tracker != null) {
            DebugLog.info(TAG, "logEvent: " + event.getLabel() + ", " + extra);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction(event.getLabel())
                    .setLabel(extra)
                    .setCustomDimension(4, connectionType())
                    .build()
            );
        }
    }

    /**
     * description is used as the action and again in the label, with fatal in brackets: "Timeout"
     * and "true" give the label "Timeout(true)".
     */
    public void logError(String description, String fatal) {
        if (tracker != null) {
            DebugLog.info(TAG, "logError: " + description + ", " + fatal);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory("Error")
                    .setAction(description)
                    .setLabel(description + "(" + fatal + ")")
                    .setCustomDimension(4, connectionType())
                    .build()
            );
        }
    }

    /**
     * Sends totalElapsedTime as the timing value under the category's label, with the rounded row
     * count as the label and a fixed variable name.
     */
    public void logTiming(long totalElapsedTime, TimingCategory timingCategory, int rowCount, long elapsedNetworking) {
        if (tracker != null) {
            String rowCountString = String.format(Locale.US,"%06d rows", roundRowCount(rowCount));
            DebugLog.info(TAG, "logTiming: " + totalElapsedTime + ", " + timingCategory.getLabel() + ", " + rowCountString);

            tracker.send(new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
                    .setCategory(timingCategory.getLabel())
                    .setValue(totalElapsedTime)
                    .setLabel(rowCountString)
                    .setVariable("untracked kb")
                    .setCustomDimension(4, connectionType())
                    .build()
            );
        }
    }

    /**
     * Rounds half up to the nearest 1000 from 1000 rows on, and to the nearest 100 from 100 to
     * 999. Any count from 1 to 99 becomes 50, and zero or negative counts give 0. For example,
     * 1499 gives 1000, 1500 gives 2000, 150 gives 200 and 7 gives 50.
     */
    private static long roundRowCount(long rowCount) {
        long roundedCount = 0;
        if (rowCount >= 1000) {
            roundedCount = (rowCount / 1000) * 1000;
            if (rowCount % 1000 >= 500) {
                roundedCount += 1000;
            }
        } else if (rowCount >= 100) {
            roundedCount = (rowCount / 100) * 100;
            if (rowCount % 100 >= 50) {
                roundedCount += 100;
            }
        } else if (rowCount > 0) {
            roundedCount += 50;
        }
        return roundedCount;
    }

    private static String screenName(AnalyticsScreen screen, String title) {
        // An empty title leaves the bare label, such as "Task List Screen"; any other title gives
        // "Task List Screen - Title".
        String suffix = title.isEmpty() ? "" : " - " + title;
        return screen.getLabel() + suffix;
    }

    /**
     * Mobile is checked before Wi-Fi, so "Cell" wins if both report connected. With no manager, or
     * with neither connection, the result is "Unknown".
     */
    private String connectionType() {
        if (connectivityManager != null) {
            if (NetworkUtils.isMobileConnected(connectivityManager)) {
                return "Cell";
            } else if (NetworkUtils.isWifiConnected(connectivityManager)) {
                return "Wifi";
            }
        }

        return "Unknown";
    }

}
