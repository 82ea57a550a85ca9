package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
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
    @Rule
    public BackendRule backend = new BackendRule();

    /** J27: a property's Tasks tab lists its tasks; "Add task" asks the type and opens the creator for the property. */
    @Test
    public void propertyTasksTabAddsTask() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        PropertyActivity.start(springboard, 10);
        PropertyActivity property = BackendRule.next(springboard, PropertyActivity.class);
        TasksListFragment[] tab = new TasksListFragment[1];
        BackendRule.idleUntil(() -> {
            for (Fragment fragment : property.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TasksListFragment) {
                    tab[0] = (TasksListFragment) fragment;
                }
            }
            return tab[0] != null && tab[0].getListView().getAdapter() != null
                    && subjects(tab[0].getListView()).size() == 3;
        });
        ViewPager pager = (ViewPager) property.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("Tasks".contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        Screens.capture(property, "J27-property-tasks");
        assertEquals(List.of("Review lease terms", "Fix hallway light", "Leaking faucet"), subjects(tab[0].getListView()));

        tab[0].getView().findViewById(R.id.button_new).performClick();
        BackendRule.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        types.getListView().performItemClick(null, 0, 0); // To do
        Intent started = shadowOf(property).getNextStartedActivity();
        assertEquals(TaskCreatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("extra_type_id", 0));
        Bundle extras = started.getBundleExtra("extra_extras");
        assertEquals(10L, extras.getLong("property"));
        assertEquals("Property", started.getStringExtra("extra_analytics_context"));
    }

    static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TaskItem) {
                subjects.add(((TaskItem) list.getAdapter().getItem(i)).getTask().getSubject());
            }
        }
        return subjects;
    }
}
