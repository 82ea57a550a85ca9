/*
 * Robolectric tests that drive a property's notes tab against the server held by BackendRule. They
 * page in older notes and files, download a file once the storage permission is granted, refuse an
 * empty new note, and step through, edit and delete notes in the viewer. Every test starts with
 * notesTabOfProperty, and the other helpers act on the fragment or the dialogs it leads to. Each
 * click is followed by idling the main looper so that queued UI work runs before anything is
 * asserted. Results are checked both on screen and in the server's state JSON, which shows what
 * the app actually sent.
 */
package com.cyrarex.Buildium.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.properties.PropertyActivity;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;
import com.cyrarex.Buildium.utils.LoadMoreItem;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics mode makes the screen captures draw real pixels, and the qualifier fixes the
 * device at 360 by 1200 dp for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class NotesTest {
    /**
     * The rule supplies the server whose host and state the assertions read after the app has
     * talked to it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** Signs in as the user, opens a property and its Notes tab, and waits for the notes and files. */
    static NotesListFragment notesTabOfProperty(String email, long propertyId) {
        SpringboardActivity springboard = SignedIn.springboard(email);
        // BackendRule.next returns the activity that the springboard launched, so it has to come
        // after the start call.
        PropertyActivity.start(springboard, propertyId);
        PropertyActivity property = BackendRule.next(springboard, PropertyActivity.class);
        // Searching for the tab before a Notes label exists would click nothing, so the test waits
        // for that label first.
        BackendRule.idleUntil(() -> Screens.texts(property.findViewById(R.id.sliding_tabs)).contains("Notes"));
        // The loop has no break, so every touchable text tab labeled Notes gets clicked.
        for (View tab : property.findViewById(R.id.sliding_tabs).getTouchables()) {
            if (tab instanceof TextView && "Notes".contentEquals(((TextView) tab).getText())) {
                tab.performClick();
            }
        }
        // lets the clock run past the pager's smooth scroll to the tab
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The last NotesListFragment found wins; if none is attached, notes stays null and
        // getListView below throws, which fails the test.
        NotesListFragment notes = null;
        for (Fragment fragment : property.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotesListFragment) {
                notes = (NotesListFragment) fragment;
            }
        }
        ListView list = notes.getListView();
        // The test waits for both an adapter and a Files heading, so the files section has loaded
        // as well as the notes.
        BackendRule.idleUntil(() -> list.getAdapter() != null && Screens.texts(list).contains("Files"));
        return notes;
    }

    /** Taps the row whose item the test picks. */
    static void tap(ListView list, java.util.function.Predicate<Object> which) {
        // Only the first matching adapter item is clicked, with its position passed as both
        // position and id and no row view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                // Idling lets whatever the click posted run before the caller asserts.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // A predicate that matches no row fails the test instead of passing silently.
        throw new AssertionError("no such row");
    }

    @Test
    public void notesTabShowsNewestNotesAndFilesAndDownloadsAFile() {
        NotesListFragment notes = notesTabOfProperty("manager@example.com", 10);
        ListView list = notes.getListView();
        Screens.capture(notes.getActivity(), "J38-notes-tab");
        List<String> texts = Screens.texts(list);
        // The first page shows the newest note and file, and the older ones only appear after load
        // more.
        assertTrue(texts.toString(), texts.contains("Roof inspected, no leaks found") && texts.contains("Front of building"));
        assertFalse(texts.contains("Parking lot repainted") || texts.contains("Key list"));

        // Each load-more row is told apart by its label, and tapping both fetches the next page of
        // notes and of files.
        tap(list, item -> item instanceof LoadMoreItem && "notes".equals(((LoadMoreItem) item).getLabel()));
        tap(list, item -> item instanceof LoadMoreItem && "files".equals(((LoadMoreItem) item).getLabel()));
        texts = Screens.texts(list);
        assertTrue(texts.toString(), texts.contains("Parking lot repainted") && texts.contains("Key list"));

        // a file is downloaded once the storage permission is granted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(list, item -> item instanceof FileItem && ((FileItem) item).getFile().getTitle().equals("Management agreement"));
        // The grant is passed back by calling onRequestPermissionsResult directly; granting alone
        // does not deliver the callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(notes.getActivity()).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked.requestedPermissions[0]);
        shadowOf(notes.getActivity()).grantPermissions(asked.requestedPermissions);
        notes.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) notes.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the most recent request, at index count minus one, is checked.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
        assertEquals("https://" + backend.server.host() + "/Manager/Upload/StreamFile.ashx?fileName=f950-agreement.pdf&cache=1",
                request.getUri().toString());
        // The title drops the leading part of the stored name up to the dash, so
        // f950-agreement.pdf becomes agreement.pdf.
        assertEquals("agreement.pdf", request.getTitle().toString());
    }

    /** The dialog showing now, its text field set to the text, and its OK button tapped. */
    static AlertDialog typeAndOk(String text) {
        // The cast assumes the latest dialog is an AlertDialog with an EditText of id text, and
        // any other dialog throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        // Idling after the positive click runs the dialog's handler; the dialog is returned so the
        // caller can check whether it stayed open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void addNoteRefusesAnEmptyOne() throws Exception {
        // a user other than the first seeded one, whose name the new note carries
        NotesListFragment notes = notesTabOfProperty("rentals@example.com", 10);
        // The new-note button opens the input dialog, and idling lets it show.
        notes.getView().findViewById(R.id.button_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With empty text the dialog stays open and carries an error on its field.
        AlertDialog dialog = typeAndOk("");
        // The write fails with an IOException if target/screens does not exist.
        captureDialog(dialog, "J39-add-note");
        assertTrue(dialog.isShowing());
        assertEquals("Note can not be empty", String.valueOf(((EditText) dialog.findViewById(R.id.text)).getError()));

        // The dialog is still the latest one, so this second call fills in and confirms the same
        // dialog.
        typeAndOk("Gutters cleaned");
        assertFalse(dialog.isShowing());
        ListView list = notes.getListView();
        BackendRule.idleUntil(() -> Screens.texts(list).contains("Gutters cleaned"));
        List<String> texts = Screens.texts(list);
        // The new row ends with " - " and the signed-in user's name, not the first seeded user's.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.endsWith(" - Rita Rentals")));
        JSONArray stored = backend.server.state.getJSONArray("notes");
        // The newest stored note is the last element, and its entity id 10 matches the property
        // that was opened.
        JSONObject added = stored.getJSONObject(stored.length() - 1);
        assertEquals("Gutters cleaned", added.getString("Description"));
        assertEquals(10, added.getLong("AssociatedEntityId"));
        assertEquals(2, added.getJSONObject("AssociatedEntityType").getLong("Id"));
    }

    /** The text of the note page showing now. */
    static String shownNote(NoteViewerActivity viewer) {
        // The pager is looked up by the id the viewer gives it.
        ViewPager pager = (ViewPager) viewer.findViewById(android.R.id.addToDictionary);
        // Running the clock for a second lets a smooth scroll finish, and computeScroll then
        // applies the final offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Child order need not be page order, so the page shown is the child whose left edge
            // equals the scroll x. For example, with pages 360 wide and a scroll x of 720, the
            // child at left 720 is chosen. It returns null mid-scroll, and the idleUntil callers
            // retry in that case.
            if (page.getLeft() == pager.getScrollX()) {
                return ((TextView) page.findViewById(R.id.text_desc)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void readNotesPageByPageEditAndDelete() throws Exception {
        NotesListFragment notes = notesTabOfProperty("manager@example.com", 10);
        // Tapping the second-newest note opens the viewer on that note.
        tap(notes.getListView(), item -> item instanceof NoteItem
                && ((NoteItem) item).getNote().getDescription().equals("Pool opens on Memorial Day"));
        NoteViewerActivity viewer = BackendRule.next(notes.getActivity(), NoteViewerActivity.class);
        // The title counts pages from 1, so the second of four notes reads "Note 2 of 4".
        BackendRule.idleUntil(() -> "Note 2 of 4".contentEquals(viewer.getActionBar().getTitle()));
        assertEquals("Pool opens on Memorial Day", shownNote(viewer));
        Screens.capture(viewer, "J40-note-viewer");

        // The next action moves one page on, to 3 of 4.
        shadowOf(viewer).clickMenuItem(R.id.action_next);
        BackendRule.idleUntil(() -> "Note 3 of 4".contentEquals(viewer.getActionBar().getTitle()));
        assertEquals("New lock boxes on every door", shownNote(viewer));

        // The edit action opens the same kind of text dialog, which typeAndOk fills in and
        // confirms.
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        typeAndOk("New lock boxes on every door and gate");
        // the edited note is now the newest, so it comes first
        BackendRule.idleUntil(() -> "New lock boxes on every door and gate".equals(shownNote(viewer)));
        assertEquals("Note 1 of 4", viewer.getActionBar().getTitle().toString());
        // On the server the edit changes the note in place at index 2 rather than appending it.
        assertEquals("New lock boxes on every door and gate",
                backend.server.state.getJSONArray("notes").getJSONObject(2).getString("Description"));

        // In this locale default number formatting yields non-ASCII digits, so "Note 1 of 3" only
        // matches if the title keeps ASCII digits.
        Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
        // Delete asks for confirmation first, and its positive button is clicked below.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(() -> "Note 1 of 3".contentEquals(viewer.getActionBar().getTitle()));
        JSONArray stored = backend.server.state.getJSONArray("notes");
        // No remaining stored note may have id 902.
        for (int i = 0; i < stored.length(); i++) {
            assertTrue(stored.getJSONObject(i).getLong("Id") != 902);
        }

        // paused and resumed twice while the notes reload: no progress dialog stays once they are shown
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(viewer);
        instrumentation.callActivityOnResume(viewer);
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        instrumentation.callActivityOnPause(viewer);
        instrumentation.callActivityOnResume(viewer);
        // The test waits until the latest dialog is hidden, then checks that the earlier one is
        // hidden too.
        BackendRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(loading.isShowing());
    }

    /** Draws a dialog's window into target/screens/NAME.png. */
    static void captureDialog(android.app.Dialog dialog, String name) throws java.io.IOException {
        View root = dialog.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so a window with no layout gives a 1 by 1
        // image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream is closed by try-with-resources, and PNG is lossless, so the quality of 100
        // has no effect.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
