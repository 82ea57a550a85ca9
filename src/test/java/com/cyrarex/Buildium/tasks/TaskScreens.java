package com.cyrarex.Buildium.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;
import com.cyrarex.Buildium.utils.PhotoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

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

    /**
     * Takes a photo as the user does from an editor's camera button: the attachment editor opens on
     * the camera, the camera returns a JPEG, and the editor's result goes back to the host. Returns
     * the attachment editor, still open.
     */
    static AttachmentViewerActivity takePhoto(Activity host, int color) throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.findViewById(R.id.button_camera).performClick();
        Intent editorIntent = shadowOf(host).getNextStartedActivity();
        AttachmentViewerActivity editor = Robolectric.buildActivity(AttachmentViewerActivity.class, editorIntent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        File photo = PhotoUtils.listTempPhotos(editor)[PhotoUtils.listTempPhotos(editor).length - 1];
        for (File file : PhotoUtils.listTempPhotos(editor)) {
            photo = file.length() == 0 ? file : photo;
        }
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        BackendRule.idleUntil(() -> ((ViewGroup) editor.findViewById(R.id.viewpager)).getChildCount() > 0);
        returnResult(host, editor);
        return editor;
    }

    /** Hands the attachment editor's current result back to the screen that opened it. */
    static void returnResult(Activity host, AttachmentViewerActivity editor) {
        shadowOf(host).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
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
