/*
 * Home screen that shows a grid of tiles, each opening a feature area, with tiles added only when
 * the user's stored permission levels allow them. Every resume applies the subscriber's locale and
 * starts a full sync, or signs out when the subscriber or credentials are missing. While the first
 * top-level sync runs, a non-cancelable progress dialog covers the grid; load-complete and
 * load-error events dismiss it and rebuild the tiles. Tiles that depend on synced data restart the
 * sync instead of navigating while the initial sync is still needed. The action bar holds a search
 * view, and back collapses it before leaving.
 */
package com.cyrarex.Buildium;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.api.BuildiumApi;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.events.DataSyncManager;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.payments.SelectTenantForPaymentActivity;
import com.cyrarex.Buildium.people.PeopleActivity;
import com.cyrarex.Buildium.properties.PropertiesActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.tasks.TasksActivity;
import com.cyrarex.Buildium.utils.ActionBarUtils;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.LocaleUtils;
import android.widget.SearchView;

import java.util.Locale;

public class SpringboardActivity extends BuildiumActivity {
    public final static String logTag = SpringboardActivity.class.getSimpleName();

    /**
     * Permission ids handed to PermissionLevels by buildTiles: the properties, people and tasks
     * lists go to hasAnyViewLevel, the payment list to hasAnyEditLevel, and each result decides
     * whether that tile is added.
     */
    private final static int[] propertyPermissions = {
            2010,
            4050
    };

    private final static int[] peoplePermissions = {
            3010,
            2020,
            4010,
            6060,
            9020,
    };

    private final static int[] taskPermissions = {
            5010,
            5030,
    };

    private final static int[] paymentPermissions = {
            991,
            4040,
    };

    /**
     * Set in onCreateOptionsMenu and read by onBackPressed, so back handling relies on the menu
     * having been created first.
     */
    private SearchView searchView;

    @Bind(android.R.id.list)
    GridView mGrid;
    @Bind(R.id.sunset_message_text)
    TextView mSunsetMessage;
    /**
     * Created on the first show and reused afterwards, since hideSyncProgress only dismisses it.
     */
    private ProgressDialog syncDialog = null;


    /**
     * The two flags start a new task and clear any existing one, so the springboard becomes the
     * only activity in the task and back leaves the app.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SpringboardActivity.class);

        // Start in a fresh task, clearing any existing activities
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Simply launch the activity here
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        final View decorView = window.getDecorView();
        // The window background is set before any content, so it also shows when the missing-user
        // branch below sets no layout.
        int bgColor = ContextCompat.getColor(this, R.color.primary_background);
        decorView.setBackgroundColor(bgColor);

        final Subscriber user = SignInPrefs.getSubscriber();

        // Without a subscriber there is nothing to title or list, so the user is sent back to
        // sign-in and no content view is set at all.
        if (user == null) {
            Toast.makeText(getApplicationContext(), R.string.springboard_error_missing_user_data, Toast.LENGTH_SHORT).show();
            // This really shouldn't happen, but we will double-check here for sanity
            SettingsActivity.signOut(this);
        } else {
            ActionBarUtils.requireActionBar(this).setTitle(user.getName());
            ActionBarUtils.requireActionBar(this).setIcon(R.drawable.tool_buildium);

            // setContentView has to come before ButterKnife.bind, and bind before buildTiles,
            // because buildTiles fills the bound mGrid.
            setContentView(R.layout.activity_springboard);
            ButterKnife.bind(this);

            buildTiles();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.HomeScreen);

        DataSyncManager syncManager = BuildiumApplication.getDataSyncManager();
        // Covers a top-level load that is already running when the screen starts; only the first
        // sync shows the dialog, and later refreshes run without it.
        if (syncManager.isLoading(LoadType.TOP_LEVEL) && syncManager.needsInitialSync()) {
            showSyncProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from staying up off screen; onStart shows it again
        // if the initial sync is still running.
        hideSyncProgress();
    }

    @Override protected void onResume() {
        super.onResume();

        // Apply the subscriber's culture as the default locale
        Subscriber user = SignInPrefs.getSubscriber();
        if (user != null) {
            // The subscriber's culture string is parsed into a Locale and applied on every resume,
            // before the sync below starts.
            Locale locale = LocaleUtils.parseLocale(user.getCulture());
            BuildiumApplication.setDefaultLocale(getBaseContext(), locale);
        }

        // Every return to this screen triggers syncAll; a missing subscriber or missing saved
        // credentials end the session instead.
        if (user != null && SignInPrefs.getLastCredentials() != null) {
            BuildiumApplication.getDataSyncManager().syncAll();
        } else {
            SettingsActivity.signOut(this);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.springboard, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search view of the launcher activity
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();

        // Set an onclick listener on the search
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Logs a search event with the "Global" label each time the collapsed search icon
                // is tapped.
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.SearchPerformed, "Global");
            }
        });

        // Ties the view to this activity's searchable configuration, so submitted queries go to
        // the search handler declared for it.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Show the search view collapsed to an icon by default
        searchView.setIconifiedByDefault(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onBackPressed() {
        // Back first collapses an expanded search view; only a press made while search is already
        // iconified leaves the screen.
        if (searchView.isIconified()) {
            super.onBackPressed();
        } else {
            searchView.setIconified(true);
        }
    }

    /**
     * Builds a new adapter on each call and replaces the grid's adapter, so it can run again after
     * every sync. Tile order is properties, people, tasks, receive payment, then full site, which
     * is always added; the first four depend on the permission checks.
     */
    private void buildTiles() {
        // Tiles are shown or hidden based on the user's permissions
        PermissionLevels permissions = SignInPrefs.getPermissionMap();

        SpringboardAdapter adapter = new SpringboardAdapter(this);

        if (permissions.hasAnyViewLevel(propertyPermissions)) {
            adapter.add(new SpringboardItem(getString(R.string.title_properties), R.drawable.ic_spring_property) {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // While the initial sync is still needed, a tap restarts the sync instead of
                    // opening PropertiesActivity; the people and tasks tiles follow the same rule.
                    if (BuildiumApplication.getDataSyncManager().needsInitialSync()) {
                        BuildiumApplication.getDataSyncManager().syncAll();
                    } else {
                        startActivity(new Intent(getApplicationContext(), PropertiesActivity.class));
                    }
                }
            });
        }

        if (permissions.hasAnyViewLevel(peoplePermissions)) {
            adapter.add(new SpringboardItem(getString(R.string.title_people), R.drawable.ic_spring_people) {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (BuildiumApplication.getDataSyncManager().needsInitialSync()) {
                        BuildiumApplication.getDataSyncManager().syncAll();
                    } else {
                        startActivity(new Intent(getApplicationContext(), PeopleActivity.class));
                    }
                }
            });
        }

        if (permissions.hasAnyViewLevel(taskPermissions)) {
            adapter.add(new SpringboardItem(getString(R.string.title_tasks), R.drawable.ic_spring_task) {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (BuildiumApplication.getDataSyncManager().needsInitialSync()) {
                        BuildiumApplication.getDataSyncManager().syncAll();
                    } else {
                        startActivity(new Intent(getApplicationContext(), TasksActivity.class));
                    }
                }
            });
        }

        if (permissions.hasAnyEditLevel(paymentPermissions)) {
            adapter.add(new SpringboardItem(getString(R.string.title_receive_payment), R.drawable.ic_spring_receive_payment) {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens tenant selection with request code 0 and skips the initial-sync check
                    // that the other tiles make.
                    SelectTenantForPaymentActivity.startForResult(SpringboardActivity.this, 0);
                }
            });
        }

        // When no initial sync is needed, the tap logs the event, shows a cancelable spinner and
        // requests a login token; both callbacks dismiss the spinner, unless this screen is gone
        // by then, and then open a manager login link.
        adapter.add(new SpringboardItem(getString(R.string.title_full_site), R.drawable.ic_spring_site) {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (BuildiumApplication.getDataSyncManager().needsInitialSync()) {
                        BuildiumApplication.getDataSyncManager().syncAll();
                    } else {
                        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.FullSite, "");
                        final ProgressDialog progressDialog = ProgressDialog.show(SpringboardActivity.this, null, getString(R.string.springboard_getting_login_token), true, true);
                        BuildiumApplication.getRequestQueue().add(BuildiumApi.getLoginToken(new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Double quotes are stripped from the raw response, so a quoted
                                // body such as "abc" becomes abc before it is placed in the login
                                // URL.
                                String token = response.replace("\"", "");
                                if (progressDialog != null && !isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                                SunsetNavigator.LoginLinks.forToken(token).open(SpringboardActivity.this);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressDialog != null && !isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                                // With no token available, the login link that carries no token is
                                // opened, so the tile still leads to the login page.
                                SunsetNavigator.LoginLinks.forDefault().open(SpringboardActivity.this);
                            }
                        }));
                    }
                }
        });

        mGrid.setAdapter(adapter);
        // Each SpringboardItem is its own click handler, so the grid listener just looks up the
        // tapped item and forwards the event to it.
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpringboardItem item = (SpringboardItem) parent.getItemAtPosition(position);
                item.onItemClick(parent, view, position, id);
            }
        });
    }

    @Override public void handleStart(LoadStartedEvent event) {
        if (event.getType() == LoadType.TOP_LEVEL) {
            boolean needsInitialSync = BuildiumApplication.getDataSyncManager().needsInitialSync();
            // Only the first top-level sync covers the screen with a dialog; later loads and other
            // load types run without it.
            if (needsInitialSync) {
                showSyncProgress();
            }
        }
    }

    @Override public void handleComplete(LoadCompleteEvent event) {
        if (event.getType() == LoadType.TOP_LEVEL) {
            // Rebuilding after the load picks up whatever permission map SignInPrefs holds now, so
            // tiles can appear or disappear.
            hideSyncProgress();
            buildTiles();
        }
    }

    @Override public void handleError(LoadErrorEvent event) {
        if (event.getType() == LoadType.TOP_LEVEL) {
            hideSyncProgress();
            // The tiles are rebuilt on error too, from whatever permissions are currently stored.
            buildTiles();

            // Warn when the database has not synced since the app was upgraded
            if (!SignInPrefs.hasDatabaseSyncedInNewVersion()) {
                Toast.makeText(getApplicationContext(), R.string.springboard_error_database_out_of_date, Toast.LENGTH_LONG).show();
                Log.w(logTag, getString(R.string.springboard_error_database_out_of_date));
            }
        }
    }

    /**
     * Reuses an existing dialog; a new one is indeterminate and not cancelable, so it stays up
     * until a load event or onStop hides it.
     */
    private void showSyncProgress() {
        if (syncDialog != null) {
            syncDialog.show();
        } else {
            syncDialog = ProgressDialog.show(this, null, getString(R.string.data_sync_started), true, false);
        }
    }

    /**
     * Only dismisses and keeps the instance for reuse; it does nothing when no dialog has been
     * created yet.
     */
    private void hideSyncProgress() {
        if (syncDialog != null) {
            syncDialog.dismiss();
        }
    }

    @OnClick(R.id.sunset_message)
    public void clickedSunsetMessage() {
        SunsetNavigator.openAppStore(this);
    }

    /**
     * Puts each item's title, taken from toString, into android.R.id.text1 of the item layout;
     * getView then sets the icon separately.
     */
    private static class SpringboardAdapter extends ArrayAdapter<SpringboardItem> {
        SpringboardAdapter(Context context) {
            super(context, R.layout.item_springboard, android.R.id.text1);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            SpringboardItem item = getItem(position);
            if (item == null) {
                // A null item is treated as a programming error and throws instead of drawing a
                // tile without an icon.
                throw new Error("The item should not be null");
            }
            View itemView = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) itemView.findViewById(android.R.id.icon);
            icon.setImageResource(item.getIconRes());
            return itemView;
        }
    }

    /**
     * Abstract so each tile supplies its own onItemClick; toString returns the title because
     * ArrayAdapter shows an item's toString in its text view.
     */
    private abstract static class SpringboardItem implements AdapterView.OnItemClickListener {
        private final String title;
        private final int iconRes;

        SpringboardItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }

        @Override public String toString() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }
    }
}
