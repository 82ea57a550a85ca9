/*
 * Checks the Tasks tab inside a property screen and inside a person screen: the subjects it lists
 * and what "Add task" starts. Both screens host a TasksListFragment. tasksTab finds it by scanning
 * the activity's fragments until its list shows the expected count. subjects reads task subjects
 * off the list adapter; TaskScreens also waits on it when opening a task. The creator activity is
 * never run; the test inspects the Intent it would start and that Intent's extras.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.people.PersonActivity;
import com.cyrarex.Buildium.properties.PropertyActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskTabTest {
    /**
     * JUnit creates this rule anew for each test; the screens load their tasks from the server it
     * holds.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * J27: a property's Tasks tab lists its tasks, and "Add task" asks the type and opens the creator
     * for the property; a resident's tab lists the resident's requests and opens a request for them.
     */
    @Test
    public void tasksTabsAddTasks() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        // The property id 10 comes back below as the "property" extra of the creator Intent.
        PropertyActivity.start(springboard, 10);
        PropertyActivity property = BackendRule.next(springboard, PropertyActivity.class);
        // A one-element holder whose slot is later replaced by the person screen's tab.
        TasksListFragment[] tab = {tasksTab(property, 3)};
        ViewPager pager = (ViewPager) property.findViewById(R.id.viewpager);
        // The page is chosen by its title, not its index. If no page has that title, nothing is
        // selected.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("Tasks".contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        Screens.capture(property, "J27-property-tasks");
        // The expected order is the adapter's order, so a change in sorting fails this check.
        assertEquals(List.of("Review lease terms", "Fix hallway light", "Leaking faucet"), subjects(tab[0].getListView()));

        tab[0].getView().findViewById(R.id.button_new).performClick();
        // The type dialog is shown asynchronously, so the test waits for it before reading its
        // list.
        BackendRule.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0, labelled To do, starts the creator with type id 3, as the next checks
        // assert.
        types.getListView().performItemClick(null, 0, 0); // To do
        Intent started = shadowOf(property).getNextStartedActivity();
        assertEquals(TaskCreatorActivity.class.getName(), started.getComponent().getClassName());
        // With 0 as the default, a missing extra fails the check instead of throwing.
        assertEquals(3, started.getIntExtra("extra_type_id", 0));
        Bundle extras = started.getBundleExtra("extra_extras");
        assertEquals(10L, extras.getLong("property"));
        assertEquals("Property", started.getStringExtra("extra_analytics_context"));

        PersonActivity.open(springboard, 300, -1);
        PersonActivity person = BackendRule.next(springboard, PersonActivity.class);
        // Person 300's tab is awaited at one task, against three for the property.
        tab[0] = tasksTab(person, 1);
        assertEquals(List.of("Leaking faucet"), subjects(tab[0].getListView()));
        // On the person's tab no type dialog is awaited: the creator starts with type 2 and the
        // person id under requested_by.
        tab[0].getView().findViewById(R.id.button_new).performClick();
        started = shadowOf(person).getNextStartedActivity();
        assertEquals(TaskCreatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("extra_type_id", 0));
        assertEquals(300L, started.getBundleExtra("extra_extras").getLong("requested_by"));
    }

    /** The tasks tab of the screen, once it lists the given number of tasks. */
    private static TasksListFragment tasksTab(FragmentActivity activity, int count) {
        // A one-element array, because the lambda cannot assign a local variable.
        TasksListFragment[] tab = new TasksListFragment[1];
        BackendRule.idleUntil(() -> {
            // If several TasksListFragments are attached, the last one found wins.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TasksListFragment) {
                    tab[0] = (TasksListFragment) fragment;
                }
            }
            // Waiting on the count, not just on the fragment, keeps callers from reading a list
            // that is only partly loaded.
            return tab[0] != null && subjects(tab[0].getListView()).size() == count;
        });
        return tab[0];
    }

    static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        // A null adapter gives an empty list, so callers can poll before the list is bound.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Only TaskItem entries are collected; any other adapter items are skipped.
            if (list.getAdapter().getItem(i) instanceof TaskItem) {
                subjects.add(((TaskItem) list.getAdapter().getItem(i)).getTask().getSubject());
            }
        }
        return subjects;
    }
}
