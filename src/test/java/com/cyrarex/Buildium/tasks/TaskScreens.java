package com.cyrarex.Buildium.tasks;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ways into the task screens as a user goes: signed in, through the task lists. */
final class TaskScreens {
    private TaskScreens() {
    }

    /** Signs in, opens the task lists as the Tasks tile does and taps the task's row (or its work-order icon). */
    static TaskActivity openTask(String subject, int rowView) {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        springboard.startActivity(new Intent(springboard, TasksActivity.class));
        TasksActivity lists = BackendRule.next(springboard, TasksActivity.class);
        ListView list = ((TasksListFragment) lists.getSupportFragmentManager().findFragmentById(R.id.fragment_tasks)).getListView();
        BackendRule.idleUntil(() -> TaskTabTest.subjects(list).contains(subject));
        row(list, subject).findViewById(rowView).performClick();
        TaskActivity task = BackendRule.next(lists, TaskActivity.class);
        BackendRule.idleUntil(() -> ((ViewPager) task.findViewById(R.id.viewpager)).getAdapter().getCount() > 0);
        return task;
    }

    /** The row view of the task, as the list's adapter makes it. */
    static View row(ListView list, String subject) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TaskItem && ((TaskItem) item).getTask().getSubject().equals(subject)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + subject);
    }

    /** The record the backend replacement holds under the key with the id, or null. */
    static JSONObject stored(BackendRule backend, String key, long id) throws JSONException {
        JSONArray items = backend.server.state.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("Id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Shows the page with the title and returns its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(TaskActivity activity, String title) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
                return (T) ((android.slidingtabsbasic.TaskPagerAdapter) pager.getAdapter()).getItem(i);
            }
        }
        throw new AssertionError("no page " + title);
    }
}
