/*
 * Robolectric tests of the photos screen for a property or unit, opened by an intent carrying
 * holder_type_id and holder_id. Each test signs a user in against the BackendRule fake server and
 * opens PhotosActivity through open or photos. It then polls with BackendRule.idleUntil on the
 * action bar title ("Photo n of m") or the visible texts until requests finish. Camera and gallery
 * flows are driven by answering the activity's started-for-result intents. GalleryProvider answers
 * the gallery's media query from two static fields that the test sets before each result. The last
 * test calls ImageApi.loadBitmap directly and counts StreamFile.ashx downloads to check the
 * on-disk cache.
 */
package com.cyrarex.Buildium.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.PhotosActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.ImageApi;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Runs before every test: registers one camera and grants storage permission so the add-photo
     * paths can go ahead. interruptedPermissionRequestCountsAsRefused takes the grant back.
     */
    @Before
    public void deviceWithCameraAndStorage() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void viewPhotosOfProperty() {
        SignedIn.springboard("manager@example.com");
        PhotosActivity photos = open(2, 10);
        // Waits for both the title and a BitmapDrawable in the main image view, so the capture
        // happens only once the image has been decoded.
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(photos.getActionBar().getTitle())
                && ((ImageView) photos.findViewById(R.id.image_photo_main)).getDrawable() instanceof BitmapDrawable);
        Screens.capture(photos, "J19-photos");
        assertTrue(texts(photos).contains("Front entrance"));

        // the list fails to load: a message, and the screen closes
        backend.server.expireSessions();
        // With the server's sessions expired, this second screen's photo request fails. The test
        // then expects the error toast and the activity finishing.
        PhotosActivity failed = open(2, 10);
        BackendRule.idleUntil(failed::isFinishing);
        assertEquals("Error getting photos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captionAnsweredAfterTheScreenTurnsAndPhotosComeBack() {
        SignedIn.springboard("manager@example.com");
        List<String> answered = new ArrayList<>();
        // Records the URL of every request the app's queue finishes. This lets the final wait see
        // that /UpdateFileAsset completed even though the activity that sent it has been replaced.
        BuildiumApplication.getRequestQueue().addRequestFinishedListener(request -> answered.add(request.getUrl()));
        ActivityController<PhotosActivity> controller = photos(2, 10);
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(controller.get().getActionBar().getTitle()));
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) caption.findViewById(R.id.text)).setText("Main entrance");
        PhotosActivity turned;
        synchronized (backend.server) {
            // the replacement answers the caption only after the screen has turned
            caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main looper, so the caption request is already
            // sent before the activity is recreated.
            shadowOf(Looper.getMainLooper()).idle();
            // recreate() returns the same controller, whose get() now gives the new instance. The
            // caption dialog and the earlier activity belong to the destroyed one.
            turned = controller.recreate().get();
        }
        // Passes only when the new instance shows its photos again and a finished request URL ends
        // in /UpdateFileAsset.
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(turned.getActionBar().getTitle())
                && answered.stream().anyMatch(url -> url.endsWith("/UpdateFileAsset")));
    }

    @Test
    public void interruptedPermissionRequestCountsAsRefused() {
        // Overrides the grant made in the @Before method, so the screen has to ask for storage
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignedIn.springboard("manager@example.com");
        PhotosActivity photos = open(2, 11);
        BackendRule.idleUntil(() -> shadowOf(photos).getLastRequestedPermission() != null);
        // Delivers empty permission and result arrays, which is what Android passes when a
        // permission request is interrupted. The screen must treat this as a refusal and show the
        // storage-denied message.
        photos.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(photos.getString(R.string.permission_denied_storage), Dialogs.message(Dialogs.showing()));
    }

    @Test
    public void addPhotoFromCamera() throws IOException {
        SignedIn.springboard("manager@example.com");
        // no photos yet: the add flow opens by itself
        PhotosActivity photos = open(2, 11);
        // The dialog that opens here is a support-library AlertDialog, so the click casts to that
        // class, unlike the framework AlertDialog used for captions.
        BackendRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(() -> shadowOf(photos).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a 400x300 JPEG to the URI the app put in EXTRA_OUTPUT, where a camera app would
        // save its picture, before the result is sent.
        try (OutputStream out = photos.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(Color.rgb(200, 120, 40)).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result Intent carries no data; the picture exists only in the file written above.
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        BackendRule.idleUntil(() -> "Photo 1 of 1".contentEquals(photos.getActionBar().getTitle()));

        // A fresh screen for the same holder must count one photo and decode it, which shows the
        // upload reached the fake server.
        PhotosActivity again = open(2, 11);
        BackendRule.idleUntil(() -> "Photo 1 of 1".contentEquals(again.getActionBar().getTitle())
                && ((ImageView) again.findViewById(R.id.image_photo_main)).getDrawable() instanceof BitmapDrawable);
        Screens.capture(again, "J19-photo-added");
    }

    @Test
    public void addPhotoOfUnitFromGallery() throws IOException {
        SignedIn.springboard("manager@example.com");
        PhotosActivity photos = open(3, 20);
        BackendRule.idleUntil(() -> "Photo 1 of 1".contentEquals(photos.getActionBar().getTitle()));
        shadowOf(photos).clickMenuItem(R.id.action_camera);
        BackendRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // In this photo-source dialog the neutral button picks the gallery; addPhotoFromCamera
        // uses the positive button for the camera.
        captureView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "J19-photo-source");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        BackendRule.idleUntil(() -> shadowOf(photos).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gallery = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        // a media item the gallery has no row for, or no file column for, is reported as an error
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // A null path gives an empty cursor with no row: the first error case.
        GalleryProvider.path = null;
        GalleryProvider.column = MediaStore.Images.Media.DATA;
        shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        assertTrue(ShadowToast.showedToast(photos.getString(R.string.error_photos_upload_loading)));
        // Clears the recorded toasts so the next showedToast check sees only the second case.
        ShadowToast.reset();
        // A row now exists, but its only column is TITLE rather than DATA: the second error case.
        GalleryProvider.path = "Picnic";
        GalleryProvider.column = MediaStore.Images.Media.TITLE;
        shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        assertTrue(ShadowToast.showedToast(photos.getString(R.string.error_photos_upload_loading)));

        // the gallery answers with a media item whose file the test writes
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(Color.rgb(40, 160, 90)).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Third answer: the DATA column holds the path of the JPEG just written, so this pick
        // uploads and the count goes from 1 to 2.
        GalleryProvider.path = file.getAbsolutePath();
        GalleryProvider.column = MediaStore.Images.Media.DATA;
        shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(photos.getActionBar().getTitle()));
        // Checks that the upload leaves the gallery's own file on disk.
        assertTrue(file.exists());

        PhotosActivity again = open(3, 20);
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(again.getActionBar().getTitle()));
    }

    @Test
    public void editCaptionAndDeletePhoto() {
        SignedIn.springboard("manager@example.com");
        PhotosActivity photos = open(2, 10);
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(photos.getActionBar().getTitle()));

        shadowOf(photos).clickMenuItem(R.id.action_edit);
        AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
        // Waits until the dialog is laid out, because Bitmap.createBitmap in captureView throws
        // for a zero width.
        BackendRule.idleUntil(() -> caption.getWindow().getDecorView().getWidth() > 0);
        captureView(caption.getWindow().getDecorView(), "J19-caption");
        ((EditText) caption.findViewById(R.id.text)).setText("Main entrance");
        caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(() -> texts(photos).contains("Main entrance"));

        Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
        shadowOf(photos).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the shown photo leaves one of the two, "Courtyard".
        BackendRule.idleUntil(() -> "Photo 1 of 1".contentEquals(photos.getActionBar().getTitle()));
        assertTrue(texts(photos).contains("Courtyard"));

        // what the replacement now serves
        PhotosActivity again = open(2, 10);
        BackendRule.idleUntil(() -> "Photo 1 of 1".contentEquals(again.getActionBar().getTitle()));
        assertTrue(texts(again).contains("Courtyard"));
        // The exact path, with ASCII digits even though the default locale is Arabic (Egypt),
        // shows that photo 800 of property 10 was sent as expected.
        assertTrue(backend.server.calls().contains("DELETE /Manager/api/v2/properties/10/images/800"));
    }

    @Test
    public void photoMenusFollowEditAndFullLevels() {
        // edit level on rental properties: may add photos, but not edit captions or delete
        SignedIn.springboard("rentals@example.com");
        PhotosActivity photos = open(2, 10);
        BackendRule.idleUntil(() -> "Photo 1 of 2".contentEquals(photos.getActionBar().getTitle()));
        // The options menu is read after loading finishes, so item visibility reflects the user's
        // level.
        Menu menu = shadowOf(photos).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_camera).isVisible());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void viewerCannotAddPhotos() {
        SignedIn.springboard("viewer@example.com");
        PhotosActivity photos = open(2, 11);
        // With no photos the title reads "Add a picture...". For a viewer the camera item is
        // hidden and, unlike addPhotoFromCamera, no add dialog opens by itself.
        BackendRule.idleUntil(() -> "Add a picture...".contentEquals(photos.getActionBar().getTitle()));
        assertFalse(shadowOf(photos).getOptionsMenu().findItem(R.id.action_camera).isVisible());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imagesAreCachedForAnHourWithinFiveMegabytes() throws IOException {
        // Signs in without opening any screen; the cache is exercised through ImageApi alone.
        SignedIn.as("manager@example.com");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        Bitmap first = load("p10-front.png");
        assertEquals(1, downloads());
        // Cache files are named prefix + name + ".png", so "p10-front.png" becomes
        // "buildium_image_p10-front.png.png" and "buildium_thumb_image_p10-front.png.png".
        File image = new File(cache, "buildium_image_p10-front.png.png");
        File thumb = new File(cache, "buildium_thumb_image_p10-front.png.png");
        assertTrue(image.exists() && thumb.exists());
        // A second load of the same name is served from the cache, so the download count stays at
        // 1.
        assertEquals(first.getWidth(), load("p10-front.png").getWidth());
        assertEquals(1, downloads());

        // older than an hour: fetched again
        image.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
        thumb.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
        // Both files were backdated by 2 * 3600 * 1000 = 7,200,000 ms, twice the one-hour limit,
        // so this load downloads again and the count becomes 2.
        load("p10-front.png");
        assertEquals(2, downloads());

        // over 5 MB: the oldest other files go first, the image asked for stays
        File old = new File(cache, "old.bin");
        File newer = new File(cache, "newer.bin");
        try (OutputStream out = new FileOutputStream(old)) {
            out.write(new byte[4 * 1024 * 1024]);
        }
        try (OutputStream out = new FileOutputStream(newer)) {
            out.write(new byte[2 * 1024 * 1024]);
        }
        old.setLastModified(System.currentTimeMillis() - 60000);
        // The thumbnail is made older than old.bin yet must survive, because it belongs to the
        // image being loaded. Deleting old.bin alone cuts the filler from 6 MB to 2 MB, so
        // newer.bin stays. The still-fresh image is not downloaded again.
        thumb.setLastModified(System.currentTimeMillis() - 120000);
        load("p10-front.png");
        assertFalse(old.exists());
        assertTrue(newer.exists() && thumb.exists());
        assertEquals(2, downloads());
    }

    /**
     * Counts image downloads, which are the server calls ending in StreamFile.ashx.
     */
    private int downloads() {
        return (int) backend.server.calls().stream().filter(c -> c.endsWith("StreamFile.ashx")).count();
    }

    private static Bitmap load(String name) {
        // A one-element array holds the callback's bitmap, because a lambda cannot assign a local
        // variable. The helper idles until it is set, making the asynchronous load blocking.
        Bitmap[] result = new Bitmap[1];
        ImageApi.loadBitmap(name, bitmap -> result[0] = bitmap);
        BackendRule.idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** The media store of a gallery app, holding one picture (none while path is null) in the column. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static fields, because Robolectric creates the provider instance itself. A test sets
         * both before each gallery result it delivers.
         */
        static String path;
        static String column;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's only column is named by column, so a caller asking for DATA finds it
            // only when column is DATA.
            MatrixCursor cursor = new MatrixCursor(new String[]{column});
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Draws the view at its current size into a bitmap and writes target/screens/<name>.png. Any
     * IOException, such as a missing directory, fails the test as an AssertionError.
     */
    private static void captureView(android.view.View view, String name) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target/screens/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A 400x300 bitmap filled with one colour, used as the camera or gallery picture.
     */
    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static List<String> texts(Activity activity) {
        return Screens.texts(activity.getWindow().getDecorView());
    }

    static PhotosActivity open(long typeId, long id) {
        return photos(typeId, id).get();
    }

    /**
     * setup() takes the new activity through create, start and resume. open() returns just the
     * activity, while the caption test keeps the controller so it can recreate it.
     */
    static ActivityController<PhotosActivity> photos(long typeId, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class)
                .putExtra("holder_type_id", typeId).putExtra("holder_id", id);
        return Robolectric.buildActivity(PhotosActivity.class, intent).setup();
    }
}
