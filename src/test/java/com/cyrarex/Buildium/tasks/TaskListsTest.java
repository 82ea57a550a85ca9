/*
 * Opens the Tasks tile and checks the task lists against the rule's server data. First 55 extra
 * copies of a task make the list page, then the data is cut to its first four tasks. The test
 * checks a first page of 50, the next page loaded from the trailing row, switching lists through
 * the navigation fragment, priority sorting with section headers, and filtering by staff member.
 * The row helpers read the list fragment's adapter and wait until a given subject appears, since
 * loads are not done when a click returns.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;
import com.cyrarex.Buildium.views.DetailAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskListsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** J26: the Tasks tile opens my open tasks; the drawer, sorting, filtering and "load more" change the list. */
    @Test
    public void tasksTileShowsTaskLists() throws Exception {
        JSONArray tasks = backend.server.state.getJSONArray("tasks");
        for (int i = 0; i < 55; i++) {
            // Adds copies of the second task with ids 1000 to 1054 and subjects "Chore 0" to
            // "Chore 54"; copying through its text makes each a separate object.
            tasks.put(new JSONObject(tasks.getJSONObject(1).toString()).put("Id", 1000 + i).put("Subject", "Chore " + i));
        }
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        GridView grid = (GridView) springboard.findViewById(android.R.id.list);
        int tile = 0;
        // Finds the tile by its text; with no Tasks tile the index runs past the adapter's end.
        while (!"Tasks".equals(grid.getAdapter().getItem(tile).toString())) {
            tile++;
        }
        // Position and id are the same index here.
        grid.performItemClick(null, tile, tile);
        TasksActivity activity = BackendRule.next(springboard, TasksActivity.class);
        assertEquals("My tasks", activity.getTitle().toString());
        // The first page holds 50 task rows, read once "Fix hallway light" shows.
        assertEquals(50, subjects(rows(activity, "Fix hallway light")).size());
        Screens.capture(activity, "J26-task-lists");

        // a full page offers the next one
        ListView list = list(activity);
        // When a page is full, the last adapter row is the page-load listener rather than a task.
        int more = list.getAdapter().getCount() - 1;
        assertTrue(list.getAdapter().getItem(more) instanceof DetailAdapter.PageLoadListener);
        list.performItemClick(null, more, more);
        // 57 task rows after the second page: the 55 copies plus two of the original tasks.
        assertEquals(55 + 2, subjects(rows(activity, "Chore 54")).size());

        // incoming: unassigned tasks only; completed: the completed task only
        tasks = new JSONArray().put(tasks.get(0)).put(tasks.get(1)).put(tasks.get(2)).put(tasks.get(3));
        // Replacing the server's array with only its first four tasks narrows what the later lists
        // load.
        backend.server.state.put("tasks", tasks);
        chooseList(activity, "Incoming tasks");
        assertEquals(List.of("Review lease terms"), subjects(rows(activity, "Review lease terms")));
        chooseList(activity, "My completed tasks");
        assertEquals(List.of("Parking question"), subjects(rows(activity, "Parking question")));

        // assigned tasks by priority, then only those of one staff member
        chooseList(activity, "Assigned tasks");
        // Priority sorting is chosen through the activity's menu item.
        shadowOf(activity).clickMenuItem(R.id.action_sort_priority);
        List<DetailAdapter.ListItem> rows = rows(activity, "Review lease terms");
        assertEquals(List.of("Fix hallway light", "Leaking faucet", "Review lease terms"), subjects(rows));
        // With priority sorting the first row is a section header, not a task.
        assertTrue(rows.get(0) instanceof DetailAdapter.SectionHeaderItem);
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // The filter menu opens the latest alert dialog, whose rows are the staff members to
        // choose from.
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        filter.getListView().performItemClick(null, 1, 1); // Pat Manager
        assertEquals(List.of("Fix hallway light", "Leaking faucet"), subjects(rows(activity, "Leaking faucet")));
    }

    /**
     * Clicks the navigation row whose text matches; the activity title must then name the chosen
     * list.
     */
    private static void chooseList(TasksActivity activity, String name) {
        ListView nav = ((TaskListsNavFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_task_lists)).getListView();
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            if (name.equals(nav.getAdapter().getItem(i).toString())) {
                nav.performItemClick(null, i, i);
            }
        }
        assertEquals(name, activity.getTitle().toString());
    }

    /** The rows of the task list, once it shows the given subject. */
    private static List<DetailAdapter.ListItem> rows(TasksActivity activity, String subject) {
        // Rebuilds the rows on each check until the subject shows, then reads them once more for
        // the caller.
        BackendRule.idleUntil(() -> subjects(items(list(activity))).contains(subject));
        return items(list(activity));
    }

    private static List<DetailAdapter.ListItem> items(ListView list) {
        List<DetailAdapter.ListItem> items = new ArrayList<>();
        // A list without an adapter yields no rows rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add((DetailAdapter.ListItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static List<String> subjects(List<DetailAdapter.ListItem> rows) {
        List<String> subjects = new ArrayList<>();
        for (DetailAdapter.ListItem row : rows) {
            // Header and paging rows are skipped, so only task subjects are returned.
            if (row instanceof TaskItem) {
                subjects.add(((TaskItem) row).getTask().getSubject());
            }
        }
        return subjects;
    }

    private static ListView list(TasksActivity activity) {
        // The task list is the list view of the fragment in the tasks container.
        return ((TasksListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_tasks)).getListView();
    }
}
