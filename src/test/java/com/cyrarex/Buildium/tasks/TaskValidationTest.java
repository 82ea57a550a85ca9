/*
 * Signs in as a manager, opens each task screen in turn with input it must refuse, and checks the
 * refusal it shows. A refusal is either a field error on an EditText or the latest toast. The
 * backend's call count is read before any screen opens and compared at the end, so any request
 * sent along the way fails the test. The helpers find fields by id, read their error, and click
 * the save button in the action bar.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The messages the task editors give for what they refuse to send; nothing reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskValidationTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void editorsRefuseIncompleteInput() throws Exception {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        // The count is read after sign-in, so requests made while signing in are not counted
        // against the editors.
        int calls = backend.server.calls().size();
        // Task 401 from the backend's stored tasks is reused by the editor, history and work-order
        // screens below.
        Task task = Task.fromJson(TaskScreens.stored(backend, "tasks", 401));

        // The second argument picks which creator form opens: with 1, an empty subject and a
        // malformed e-mail are flagged on their fields; with 2, a subject alone gets a toast about
        // Requested By.
        TaskCreatorActivity.start(springboard, 1, new Bundle(), "");
        TaskCreatorActivity contact = BackendRule.next(springboard, TaskCreatorActivity.class);
        text(contact, R.id.edit_email).setText("not an address");
        save(contact);
        assertEquals("Subject is required", error(contact, R.id.edit_subject));
        assertEquals("Email is not valid", error(contact, R.id.edit_email));

        TaskCreatorActivity.start(springboard, 2, new Bundle(), "");
        TaskCreatorActivity resident = BackendRule.next(springboard, TaskCreatorActivity.class);
        text(resident, R.id.edit_subject).setText("Noise");
        save(resident);
        assertEquals("Requested By is invalid", ShadowToast.getTextOfLatestToast());

        TaskEditorActivity.start(springboard, task, "");
        TaskEditorActivity editor = BackendRule.next(springboard, TaskEditorActivity.class);
        text(editor, R.id.edit_subject).setText("");
        save(editor);
        assertEquals("Subject is required", error(editor, R.id.edit_subject));

        TaskHistoryEditorActivity.start(springboard, task);
        TaskHistoryEditorActivity update = BackendRule.next(springboard, TaskHistoryEditorActivity.class);
        // Saving without touching any field is refused as having no changes.
        save(update);
        assertEquals("No changes have been made", ShadowToast.getTextOfLatestToast());

        TaskWorkOrderEditorActivity.start(springboard, task, null);
        TaskWorkOrderEditorActivity workOrder = BackendRule.next(springboard, TaskWorkOrderEditorActivity.class);
        workOrder.findViewById(R.id.button_add_item).performClick();
        Dialog item = WorkOrderTest.itemDialog(workOrder);
        ((EditText) item.findViewById(R.id.edit_quantity)).setText("0");
        // Quantity 0 is refused with an error on the quantity field, and the same dialog object is
        // still read afterwards.
        item.findViewById(R.id.button_positive).performClick();
        assertEquals("Quantity needed", ((EditText) item.findViewById(R.id.edit_quantity)).getError().toString());
        ((EditText) item.findViewById(R.id.edit_quantity)).setText("2");
        item.findViewById(R.id.button_positive).performClick();
        // Once quantity is 2, the next refusal is the missing expense account or description,
        // shown as a toast.
        assertEquals("Expense account or description is required", ShadowToast.getTextOfLatestToast());

        // A condition that is already true makes idleUntil run the main looper exactly once, so
        // queued work runs before the count is compared.
        BackendRule.idleUntil(() -> true);
        assertEquals(calls, backend.server.calls().size());
    }

    private static EditText text(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = text(activity, id).getError();
        // Returns null when the field has no error, so a wrong case fails the assertion instead of
        // throwing.
        return error == null ? null : error.toString();
    }

    private static void save(Activity activity) {
        // The save button sits in the action bar's custom view, not in the activity's own layout.
        View bar = activity.getActionBar().getCustomView();
        bar.findViewById(R.id.actionbar_save).performClick();
    }
}
