/*
 * Exercises a task's Updates tab and the update editor against the backend held by BackendRule. It
 * lists updates, adds and edits them with photos, views and downloads attachments, and carries one
 * update's changes into the next. The private helpers play the user's steps: newUpdate opens the
 * editor from the Updates page, select and pickDueDate set fields, and save clicks save and relays
 * the editor's result. updates waits until the list holds a given count, which is how each test
 * knows a reload has finished. After each save the tests check the stored records and the server's
 * call log.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.people.PersonActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskUpdatesTest {
    /**
     * JUnit makes this rule anew for each test; the tests read and change the taskHistory and
     * tasks arrays of its server.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** J32: the Updates tab lists a task's updates; the assignee opens the person. */
    @Test
    public void updateHistoryListsUpdates() throws Exception {
        TaskActivity task = TaskScreens.openTask("Leaking faucet", R.id.button_task);
        // Waiting for one row before reading row 0 keeps getView off an empty adapter.
        ListView list = updates(task, 1);
        // A null convert view makes the adapter bind a new row from its current data.
        List<String> texts = Screens.texts(list.getAdapter().getView(0, null, list));
        assertTrue(texts.toString(), texts.containsAll(List.of("In Progress", "Assigned to Pat Manager",
                "The kitchen faucet drips", "Shared with Tess Tenant", "created by Pat Manager at Feb 1, 2025")));
        // Tapping the assignee starts PersonActivity for user 100, passed as extra_person_id.
        list.getAdapter().getView(0, null, list).findViewById(R.id.text_assigned_to).performClick();
        Intent person = shadowOf(task).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(100L, person.getLongExtra("extra_person_id", 0));

        // a row view first bound to an update that can't be edited shows the edit button for one that can
        TaskUpdate update = TaskUpdate.fromJson(new JSONObject().put("Id", 600));
        // The same row is then passed as convert view to an item that differs only in the fourth
        // argument. The test fails if rebinding keeps the edit button's visibility from the first
        // binding.
        View row = new TaskUpdateItem(null, update, true, false, false).getView(LayoutInflater.from(task), null);
        new TaskUpdateItem(null, update, true, true, false).getView(LayoutInflater.from(task), row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_edit).getVisibility());
    }

    /** J33: "Add update" sends a shared comment with a new status, priority, due date and a photo. */
    @Test
    public void addUpdate() throws Exception {
        TaskActivity task = TaskScreens.openTask("Leaking faucet", R.id.button_task);
        updates(task, 1);
        TaskHistoryEditorActivity editor = newUpdate(task);
        ((EditText) editor.findViewById(R.id.edit_comment)).setText("Plumber booked");
        // select matches spinner item ids, not positions, so 3 selects the status whose id is 3,
        // and the stored TaskStatus Id is 3.
        select(editor, R.id.spinner_status, 3);
        select(editor, R.id.spinner_priority, 3);
        // The month goes straight to DatePickerDialog.updateDate, which counts months from 0, so 1
        // is February.
        pickDueDate(editor, 2031, 1, 3);
        CheckBox share = (CheckBox) editor.findViewById(R.id.chbk_share);
        // The share label names the task's resident.
        assertEquals("Share with resident (Tess Tenant)", share.getText().toString());
        share.setChecked(true);
        // takePhoto has already handed the photo to this editor. The attachment editor it returns
        // is still open and is finished here.
        TaskScreens.takePhoto(editor, Color.GREEN).finish();
        Screens.capture(editor, "J33-add-update");
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        BackendRule.idleUntil(editor::isFinishing);

        JSONObject stored = TaskScreens.stored(backend, "tasks", 401);
        assertEquals(3, stored.getJSONObject("TaskStatus").getLong("Id"));
        assertEquals(3, stored.getJSONObject("TaskPriority").getLong("Id"));
        // dueYear takes the year from the /Date(millis)/ value in the default zone.
        assertEquals(2031, dueYear(stored.getString("DueDate")));
        // Relaying the result makes the task screen reload, after which two updates are listed and
        // row 0 is the new one.
        shadowOf(task).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ListView list = updates(task, 2);
        List<String> texts = Screens.texts(list.getAdapter().getView(0, null, list));
        assertTrue(texts.toString(), texts.containsAll(List.of("Completed", "Plumber booked", "Shared with Tess Tenant",
                "1 attached photo")));
    }

    /** J34: editing an update changes its comment, removes one attachment and adds a photo. */
    @Test
    public void editUpdate() throws Exception {
        TaskActivity task = TaskScreens.openTask("Fix hallway light", R.id.button_task);
        ListView list = updates(task, 1);
        // Edit opens the editor on update 600, the record checked at the end.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_edit).performClick();
        TaskHistoryEditorActivity editor = BackendRule.next(task, TaskHistoryEditorActivity.class);
        EditText comment = (EditText) editor.findViewById(R.id.edit_comment);
        assertEquals("The light flickers all night", comment.getText().toString());
        comment.setText("The light flickers at night");

        // a photo is added, then the first old attachment is deleted in the same editor
        AttachmentViewerActivity attachments = TaskScreens.takePhoto(editor, Color.RED);
        ((android.support.v4.view.ViewPager) attachments.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        shadowOf(attachments).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when extra_old_attach holds one entry: two old attachments minus the
        // deleted one.
        BackendRule.idleUntil(() -> ((List<?>) shadowOf(attachments).getResultIntent().getSerializableExtra("extra_old_attach")).size() == 1);
        // The update editor receives the deletion and the new photo through this relayed result.
        TaskScreens.returnResult(editor, attachments);
        Screens.capture(editor, "J34-edit-update");

        Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
        // a save that the server refuses leaves the editor open with the edits, to save again
        JSONArray history = (JSONArray) backend.server.state.remove("taskHistory");
        backend.server.state.put("taskHistory", new JSONArray());
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        BackendRule.idleUntil(() -> ShadowToast.showedToast("Error saving update"));
        // The editor stays open after the failure, and the second save sends the same edits.
        assertFalse(editor.isFinishing());
        backend.server.state.put("taskHistory", history);
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        BackendRule.idleUntil(editor::isFinishing);
        // The attachment delete is its own DELETE call and can arrive after the editor finishes,
        // so the call log is awaited separately.
        BackendRule.idleUntil(() -> backend.server.calls().contains("DELETE /Manager/api/v2/tasks/400/updates/600/attachments/7001"));

        JSONObject update = TaskScreens.stored(backend, "taskHistory", 600);
        assertEquals("The light flickers at night", update.getString("Comment"));
        JSONArray files = update.getJSONObject("Attachments").getJSONArray("results");
        // Two files remain: the old quote.pdf that was not deleted, plus the new photo, whose
        // server name starts with upload-.
        assertEquals(2, files.length());
        assertEquals("quote.pdf", files.getJSONObject(0).getString("OriginalFileName"));
        assertTrue(files.getJSONObject(1).getString("PhysicalFileName").startsWith("upload-"));
        assertTrue(update.getBoolean("IsModified"));
    }

    /** J35: an update's attachments open in the viewer, with the photo from the server, and download. */
    @Test
    public void viewAndDownloadAttachments() {
        TaskActivity task = TaskScreens.openTask("Fix hallway light", R.id.button_task);
        ListView list = updates(task, 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.text_attachment).performClick();
        // Robolectric records the started Intent without launching it, so the viewer is built from
        // that Intent here.
        AttachmentViewerActivity viewer = Robolectric.buildActivity(AttachmentViewerActivity.class,
                shadowOf(task).getNextStartedActivity()).setup().get();
        assertEquals("Attachment 1 of 2", viewer.getActionBar().getTitle().toString());
        // The image arrives asynchronously; the wait ends when the icon holds a bitmap 320 pixels
        // wide from the server.
        BackendRule.idleUntil(() -> {
            ImageView icon = (ImageView) viewer.findViewById(android.R.id.icon);
            return icon != null && icon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 320;
        });
        Screens.capture(viewer, "J35-attachment-viewer");

        // The permission and mounted storage are both set before the download is clicked.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(viewer).clickMenuItem(R.id.action_download);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE));
        // The last request is the one this click enqueued.
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        String uri = shadowOf(request).getUri().toString();
        // The URL uses the stored file name seed-hallway.jpg, while the title shows the original
        // name hallway.jpg.
        assertEquals("https://" + backend.server.host() + "/Manager/Upload/StreamFile.ashx?fileName=seed-hallway.jpg&cache=1", uri);
        assertEquals("hallway.jpg", shadowOf(request).getTitle().toString());
    }

    /** J33: a second update on the same task screen starts from the task as the first one left it. */
    @Test
    public void secondUpdateKeepsTheFirstOnesChanges() throws Exception {
        TaskActivity task = TaskScreens.openTask("Leaking faucet", R.id.button_task);
        updates(task, 1);
        TaskHistoryEditorActivity first = newUpdate(task);
        ((EditText) first.findViewById(R.id.edit_comment)).setText("Sam takes this over");
        // Item id 111 becomes AssignedToUserId 111, and the People page later lists that person as
        // Sam Staff.
        select(first, R.id.spinner_assigned_to, 111);
        select(first, R.id.spinner_status, 4);
        select(first, R.id.spinner_priority, 3);
        pickDueDate(first, 2032, 5, 7);
        save(task, first);
        updates(task, 2);
        // Waiting for Sam Staff on the People page shows the task screen has taken the new
        // assignee before the second editor opens.
        BackendRule.idleUntil(() -> rows(TaskScreens.page(task, "People")).contains("Sam Staff"));
        Screens.capture(task, "J33-reassigned");

        // The second update sets only a comment. The stored fields checked below must still carry
        // the first update's assignee, status, priority and due year.
        TaskHistoryEditorActivity second = newUpdate(task);
        ((EditText) second.findViewById(R.id.edit_comment)).setText("Parts ordered");
        save(task, second);
        JSONObject stored = TaskScreens.stored(backend, "tasks", 401);
        assertEquals(111, stored.getLong("AssignedToUserId"));
        assertEquals(4, stored.getJSONObject("TaskStatus").getLong("Id"));
        assertEquals(3, stored.getJSONObject("TaskPriority").getLong("Id"));
        assertEquals(2032, dueYear(stored.getString("DueDate")));
        // Three updates: the seeded one plus the two saved here.
        updates(task, 3);
    }

    /**
     * The Updates page is shown first, because the new button is in that fragment's view.
     */
    private static TaskHistoryEditorActivity newUpdate(TaskActivity task) {
        ((TaskHistoryListFragment) TaskScreens.page(task, "Updates")).getView().findViewById(R.id.button_new).performClick();
        return BackendRule.next(task, TaskHistoryEditorActivity.class);
    }

    private static void pickDueDate(TaskHistoryEditorActivity editor, int year, int month, int day) {
        editor.findViewById(R.id.button_due_date).performClick();
        // The latest dialog is the date picker the button just opened; the cast fails if another
        // dialog was shown after it.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the picker closes, so the chosen date is applied before the caller goes on.
        BackendRule.idleUntil(() -> !picker.isShowing());
    }

    /** Saves the update and hands its result back to the task screen. */
    private static void save(TaskActivity task, TaskHistoryEditorActivity editor) {
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        // Waiting for the editor to finish before relaying means the result code and Intent are
        // final.
        BackendRule.idleUntil(editor::isFinishing);
        shadowOf(task).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** The texts of all rows of a page's list, whether on screen or not. */
    private static List<String> rows(android.support.v4.app.ListFragment page) {
        List<String> texts = new java.util.ArrayList<>();
        // A page whose view is not created yet yields an empty list, because
        // ListFragment.getListView would throw.
        ListView list = page.getView() == null ? null : page.getListView();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is bound with a null convert view, so rows not on screen are included.
            texts.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The update rows of the task's Updates tab, once there are the given number. */
    private static ListView updates(TaskActivity task, int count) {
        // The page is fetched inside each poll, so the count is read from whatever fragment the
        // pager adapter currently returns for Updates.
        BackendRule.idleUntil(() -> {
            TaskHistoryListFragment history = TaskScreens.page(task, "Updates");
            return history.getView() != null && history.getListView().getAdapter() != null
                    && history.getListView().getAdapter().getCount() == count;
        });
        return ((TaskHistoryListFragment) TaskScreens.page(task, "Updates")).getListView();
    }

    private static int dueYear(String date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Example: "/Date(1234)/" gives substring(6, 10) = "1234". Index 6 skips "/Date(" and the
        // substring stops before ")".
        calendar.setTimeInMillis(Long.parseLong(date.substring(6, date.indexOf(')'))));
        return calendar.get(java.util.Calendar.YEAR);
    }

    private static void select(Activity activity, int id, long itemId) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // Each matching position is selected in turn, so the last match wins. If no item has the
        // id, the selection is unchanged.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItemId(i) == itemId) {
                spinner.setSelection(i);
            }
        }
    }
}
