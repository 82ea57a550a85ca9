/*
 * The task lists screen opened by the springboard's Tasks tile. A TasksListFragment over all
 * tasks fills the screen and a drawer holds the TaskListsNavFragment; the home button opens and
 * closes the drawer. Choosing a list in the drawer sets that list's mode and completed flag on the
 * list fragment, shows the list's name as the title and reloads from the first page. The refresh
 * indicator shows while the list reloads. The menu sorts the list by due date, priority or status,
 * and for the assigned and by-category lists filters it by one staff member or one category.
 */
package com.cyrarex.Buildium.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumFragmentActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Labeled;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.utils.AnalyticsTracker.AnalyticsScreen;

import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends BuildiumFragmentActivity
        implements TaskListsNavFragment.OnTaskListsChangeListener, TasksListFragment.Callbacks {

    private DrawerLayout drawerLayout;
    private TasksListFragment tasksFragment;
    private TaskListMode listMode = TaskListMode.MY_TASKS;
    private int sortOption = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        ButterKnife.bind(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_lists_my_tasks);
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
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsScreen.TaskListScreen);
    }

    @Override
    public void onTaskListChanged(final TaskListMode listMode, final boolean isCompleted, final int titleId) {
        drawerLayout.closeDrawer(GravityCompat.START);
        setTitle(titleId);
        this.listMode = listMode;
        invalidateOptionsMenu();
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
        getView().setVisibility(BuildiumApplication.getDataSyncManager().isLoading(LoadType.TOP_LEVEL)
                ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tasks, menu);
        menu.findItem(R.id.action_filter).setVisible(
                listMode == TaskListMode.ASSIGNED_TASKS || listMode == TaskListMode.BY_CATEGORY);
        final int[] sortIds = {R.id.action_sort_due_date, R.id.action_sort_priority, R.id.action_sort_status};
        menu.findItem(sortIds[sortOption]).setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }

    private void sortBy(int option) {
        sortOption = option;
        tasksFragment.setSortOption(option);
        tasksFragment.reloadFrom(0);
        invalidateOptionsMenu();
    }

    /** Lets the user pick the staff member (assigned list) or category (by-category list) to show, or all. */
    private void chooseFilter() {
        final boolean byCategory = listMode == TaskListMode.BY_CATEGORY;
        final List<? extends Labeled> choices = byCategory
                ? new LookupStore(this).getTypeIdTexts(LookupStore.LookupType.TASK_CATEGORIES)
                : new PersonStorage(this).getByTypes(2);
        final List<String> names = new ArrayList<>();
        names.add(byCategory ? "All categories" : "All staff");
        for (Labeled choice : choices) {
            names.add(choice.getName());
        }
        new AlertDialog.Builder(this)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tasksFragment.setFilterValue(byCategory ? "categoryId" : "assignedToUserId",
                                which == 0 ? null : String.valueOf(choices.get(which - 1).getId()));
                        tasksFragment.reloadFrom(0);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_due_date:
                sortBy(0);
                return true;
            case R.id.action_sort_priority:
                sortBy(1);
                return true;
            case R.id.action_sort_status:
                sortBy(2);
                return true;
            case R.id.action_filter:
                chooseFilter();
                return true;
            default:
                break;
        }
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
