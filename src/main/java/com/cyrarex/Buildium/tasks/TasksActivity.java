/*
 * The task lists screen opened by the springboard's Tasks tile. A TasksListFragment over all
 * tasks fills the screen and a drawer holds the TaskListsNavFragment; the home button opens and
 * closes the drawer. Choosing a list in the drawer sets that list's mode and completed flag on the
 * list fragment, shows the list's name as the title and reloads from the first page. The refresh
 * indicator shows while the list reloads.
 */
package com.cyrarex.Buildium.tasks;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumFragmentActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.utils.AnalyticsTracker.AnalyticsScreen;

public class TasksActivity extends BuildiumFragmentActivity
        implements TaskListsNavFragment.OnTaskListsChangeListener, TasksListFragment.Callbacks {

    private DrawerLayout drawerLayout;
    private TasksListFragment tasksFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        ButterKnife.bind(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (savedInstanceState == null) {
            tasksFragment = TasksListFragment.newInstance(PersonRole.ALL, -1, false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_tasks, tasksFragment)
                    .add(R.id.fragment_task_lists, new TaskListsNavFragment())
                    .commit();
        } else {
            tasksFragment = (TasksListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tasks);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BuildiumApplication.getPrefs().logScreen(AnalyticsScreen.TaskListScreen);
    }

    @Override
    public void onTaskListChanged(final TaskListMode listMode, final boolean isCompleted, final int titleId) {
        drawerLayout.closeDrawer(GravityCompat.START);
        setTitle(titleId);
        tasksFragment.setFilter(listMode, isCompleted);
        tasksFragment.reloadFrom(0);
    }

    @Override
    public void onTasksReloading() {
        getView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onTasksLoaded() {
        // The indicator stays up while a full data sync is still running.
        getView().setVisibility(BuildiumApplication.getSessionState().isLoading(LoadType.TOP_LEVEL)
                ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void handleStart(LoadStartedEvent event) {
    }

    @Override
    public void handleComplete(LoadCompleteEvent event) {
    }

    @Override
    public void handleError(LoadErrorEvent event) {
    }
}
