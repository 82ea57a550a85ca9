/*
 * Drives the task screen end to end under Robolectric, against the backend held by BackendRule.
 * Each test signs in, opens a task through the task lists, then checks the header and tabs, the
 * details rows, or the edit and delete flows. Results between screens are handed back by hand with
 * receiveResult: each child activity's result code is read off its shadow and fed to the screen
 * beneath it, one level at a time. After each save the test reads the rule's stored records to see
 * what reached the backend.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskOverviewTest {
    /**
     * JUnit makes a new instance of this class for each test method, and so a new rule for each
     * test. The tests read and change the state that the rule's server holds.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** J29: a task's header and its Updates, Work order and People tabs. */
    @Test
    public void taskOverviewShowsHeaderAndTabs() {
        // R.id.button_task taps the row itself, not its work-order icon. openTask returns only
        // once the task's pager has at least one page.
        TaskActivity task = TaskScreens.openTask("Fix hallway light", R.id.button_task);
        assertEquals("Fix hallway light", text(task, R.id.text_name));
        assertEquals("To do, Oak Street Apartments - 1A", text(task, R.id.text_type));
        assertEquals("01/15/2030", text(task, R.id.text_date));
        assertEquals(View.VISIBLE, task.findViewById(R.id.text_priority_high).getVisibility());
        // The age's number depends on the clock, so only its unit is checked.
        assertTrue(text(task, R.id.text_age).endsWith("Hours"));
        TaskHistoryListFragment updates = TaskScreens.page(task, "Updates");
        // The Updates list fills asynchronously, so the test waits for exactly one update row. A
        // capture taken before this wait would show an empty list.
        BackendRule.idleUntil(() -> updates.getListView().getAdapter() != null && updates.getListView().getAdapter().getCount() == 1);
        Screens.capture(task, "J29-task-overview");
        // The Work order page is shown, but its fragment is not inspected; only the People page's
        // list is read.
        TaskScreens.page(task, "Work order");
        TaskPeopleFragment people = TaskScreens.page(task, "People");
        List<String> texts = Screens.texts(people.getListView());
        // texts.toString() is the failure message, so a failing run prints every text found in the
        // People list.
        assertTrue(texts.toString(), texts.contains("Assigned to") && texts.contains("Pat Manager"));
    }

    /** J30: the details button shows the task's number, property and category. */
    @Test
    public void taskDetailsShowRows() {
        TaskActivity task = TaskScreens.openTask("Fix hallway light", R.id.button_task);
        task.findViewById(R.id.button_details).performClick();
        // next returns the activity that the details click started, typed as TaskDetailsActivity.
        TaskDetailsActivity details = BackendRule.next(task, TaskDetailsActivity.class);
        ListView list = details.getListView();
        // More than three child views means the detail rows are bound; the five expected texts are
        // then read from them.
        BackendRule.idleUntil(() -> list.getChildCount() > 3);
        Screens.capture(details, "J30-task-details");
        List<String> texts = Screens.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Fix hallway light", "To do", "400",
                "Oak Street Apartments - 1A", "Maintenance")));
    }

    /** J31: the edit menu saves a new subject and category; a task without a work order can be deleted. */
    @Test
    public void editAndDeleteTask() throws Exception {
        TaskActivity task = TaskScreens.openTask("Leaking faucet", R.id.button_task);
        shadowOf(task).clickMenuItem(R.id.action_edit);
        TaskEditorActivity editor = BackendRule.next(task, TaskEditorActivity.class);
        Screens.capture(editor, "J31-edit-task");
        ((EditText) editor.findViewById(R.id.edit_subject)).setText("Leaking kitchen faucet");
        Spinner category = (Spinner) editor.findViewById(R.id.spinner_category);
        category.setSelection(0); // the prompt: uncategorized
        // Save is a view in the action bar's custom view, not a menu item, so it is found there
        // and clicked directly.
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        // The editor finishes only after the save completes, so the result code and the stored
        // record are checked after this wait.
        BackendRule.idleUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        JSONObject saved = TaskScreens.stored(backend, "tasks", 401);
        assertEquals("Leaking kitchen faucet", saved.getString("Subject"));
        // Choosing the prompt stores category Id 1 on the backend rather than removing the
        // category.
        assertEquals(1, saved.getJSONObject("TaskCategory").getLong("Id"));

        // the task reloads, then is deleted from a new editor
        shadowOf(task).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
        // RESULT_OK makes the task screen reload. Waiting for the new subject in the header shows
        // the reload is done before the second editor opens.
        BackendRule.idleUntil(() -> "Leaking kitchen faucet".equals(text(task, R.id.text_name)));
        shadowOf(task).clickMenuItem(R.id.action_edit);
        TaskEditorActivity deleter = BackendRule.next(task, TaskEditorActivity.class);
        Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
        View delete = deleter.getActionBar().getCustomView().findViewById(R.id.actionbar_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Only the positive button of the confirmation dialog sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(deleter::isFinishing);
        // After a delete the editor finishes with result code 100 rather than RESULT_OK, and the
        // task screen finishes when it receives that code.
        assertEquals(100, shadowOf(deleter).getResultCode());
        // stored returns null once no record with Id 401 is left in the "tasks" array.
        assertEquals(null, TaskScreens.stored(backend, "tasks", 401));
        shadowOf(task).receiveResult(deleter.getIntent(), 100, null);
        assertTrue(task.isFinishing());
    }

    /** J30: deleting the task from its details' editor closes the details and the task screen. */
    @Test
    public void deleteFromDetailsClosesTheTask() throws Exception {
        TaskActivity task = TaskScreens.openTask("Leaking faucet", R.id.button_task);
        task.findViewById(R.id.button_details).performClick();
        TaskDetailsActivity details = BackendRule.next(task, TaskDetailsActivity.class);
        shadowOf(details).clickMenuItem(R.id.action_edit);
        TaskEditorActivity deleter = BackendRule.next(details, TaskEditorActivity.class);
        assertFalse(details.isFinishing()); // it waits under the editor for its result
        deleter.getActionBar().getCustomView().findViewById(R.id.actionbar_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(deleter::isFinishing);
        assertEquals(null, TaskScreens.stored(backend, "tasks", 401));
        // The result is relayed one level at a time: the editor's code goes to the details screen,
        // then the details screen's own code goes to the task screen. That is how one delete
        // closes both screens.
        shadowOf(details).receiveResult(deleter.getIntent(), shadowOf(deleter).getResultCode(), null);
        assertTrue(details.isFinishing());
        shadowOf(task).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        assertTrue(task.isFinishing());
    }

    /**
     * This throws ClassCastException if the view is not a TextView, and NullPointerException if no
     * view has the id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
