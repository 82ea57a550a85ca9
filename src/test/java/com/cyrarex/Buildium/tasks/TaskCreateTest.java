/*
 * Creates four tasks from the springboard through the task creator and checks what the rule's
 * server stored, reading the last entry of its task and task-history arrays. The first task
 * carries a property and unit in its extras, a description and a camera photo. The photo's file
 * name in the history entry must be among the server's uploads. The other three start from an
 * empty bundle and choose a requester, property or contact details on screen. The helpers open the
 * creator for a type number, type into fields, pick spinner rows by item id and save through the
 * action bar.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskCreateTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** J28: a to do with a photo from the camera, then a request of every other type; each new task opens. */
    @Test
    public void createTasksOfEachType() throws Exception {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        Bundle forProperty = new Bundle();
        // Property 10 and unit 21 go in as extras and must come back as the task's PropertyId and
        // UnitId.
        forProperty.putLong("property", 10);
        forProperty.putLong("unit", 21);
        // Type 3 with these extras; the later tasks use types 2, 4 and 1.
        TaskCreatorActivity creator = open(springboard, 3, forProperty);
        type(creator, R.id.edit_subject, "Paint the door");
        type(creator, R.id.edit_description, "Blue, two coats");

        // the camera button opens the attachment editor on the camera
        AttachmentViewerActivity editor = TaskScreens.takePhoto(creator, Color.BLUE);
        Screens.capture(editor, "J28-attachment-editor");
        // The creator now counts one attached photo.
        assertEquals("1 attached photo", ((android.widget.TextView) creator.findViewById(R.id.text_attachment)).getText().toString());
        Screens.capture(creator, "J28-new-task");

        TaskActivity opened = save(creator);
        assertEquals("Paint the door", ((android.widget.TextView) opened.findViewById(R.id.text_name)).getText().toString());
        JSONObject task = last("tasks");
        assertEquals(10, task.getLong("PropertyId"));
        assertEquals(21, task.getLong("UnitId"));
        // No assignee was picked on screen, yet the stored task must name user 100.
        assertEquals(100, task.getLong("AssignedToUserId"));
        // The description is stored as the newest history entry's comment, with the photo listed
        // as an attachment whose file name must match an upload.
        JSONObject update = last("taskHistory");
        assertEquals("Blue, two coats", update.getString("Comment"));
        String uploaded = update.getJSONObject("Attachments").getJSONArray("results").getJSONObject(0).getString("PhysicalFileName");
        assertTrue(backend.server.state.getJSONObject("uploads").has(uploaded));

        // a resident request takes the resident's property and unit
        creator = open(springboard, 2, new Bundle());
        type(creator, R.id.edit_subject, "Broken window");
        // Picking requester 300 must fill unit 20 without it being chosen on screen.
        select(creator, R.id.spinner_requested_by, 300);
        save(creator);
        task = last("tasks");
        assertEquals(300, task.getLong("RequestedByUserId"));
        assertEquals(20, task.getLong("UnitId"));

        // a rental owner request offers the owner's properties
        creator = open(springboard, 4, new Bundle());
        type(creator, R.id.edit_subject, "Owner statement");
        select(creator, R.id.spinner_requested_by, 301);
        // Property 11 must be on offer once owner 301 is picked.
        select(creator, R.id.spinner_property, 11);
        save(creator);
        task = last("tasks");
        assertEquals(301, task.getLong("RequestedByUserId"));
        assertEquals(11, task.getLong("PropertyId"));

        // a contact request keeps the contact's details
        creator = open(springboard, 1, new Bundle());
        type(creator, R.id.edit_subject, "Question about parking");
        type(creator, R.id.edit_first_name, "Cora");
        type(creator, R.id.edit_last_name, "Contact");
        type(creator, R.id.edit_email, "cora@example.com");
        save(creator);
        task = last("tasks");
        assertEquals("Cora Contact", task.getString("RequestedByContactName"));
        assertEquals("cora@example.com", task.getString("RequestedByContactEmail"));
        // The stored type id matches the type number the creator was opened with.
        assertEquals(1, task.getJSONObject("TaskType").getLong("Id"));
    }

    private static TaskCreatorActivity open(Activity from, int type, Bundle extras) {
        // Launches the creator from the given screen; the rule then returns the screen that launch
        // produced.
        TaskCreatorActivity.start(from, type, extras, "Property");
        return BackendRule.next(from, TaskCreatorActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void select(Activity activity, int id, long itemId) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // Selects the row whose adapter id matches; with no match the selection is unchanged and
        // the wait below never sees the id.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItemId(i) == itemId) {
                spinner.setSelection(i);
            }
        }
        BackendRule.idleUntil(() -> spinner.getSelectedItemId() == itemId);
    }

    private static TaskActivity save(TaskCreatorActivity creator) {
        ((android.app.ActionBar) creator.getActionBar()).getCustomView().findViewById(R.id.actionbar_save).performClick();
        TaskActivity opened = BackendRule.next(creator, TaskActivity.class);
        // The opened task screen is returned only once the creator is finishing.
        BackendRule.idleUntil(creator::isFinishing);
        return opened;
    }

    private JSONObject last(String key) throws Exception {
        // The last element of the server's array under the key, i.e. the one just added; on an
        // empty array the index is -1 and the read throws.
        return backend.server.state.getJSONArray(key).getJSONObject(backend.server.state.getJSONArray(key).length() - 1);
    }
}
