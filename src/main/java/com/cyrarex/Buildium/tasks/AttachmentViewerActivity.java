/*
 * Shows a task update's attachments in a swipeable pager and, when opened as an editor, lets the
 * user add pictures from the camera or gallery and delete pages. Existing attachments and new
 * files arrive as intent extras and are kept in two lists. Every change rebuilds the adapter's
 * pages from those lists, old ones first. Each rebuild also sets the activity result to copies of
 * both lists, so the caller receives the latest state however the screen closes. Adding goes
 * through the storage permission check, a rationale or denied dialog when needed, and then a photo
 * source dialog whose choice starts the matching picker.
 */
package com.cyrarex.Buildium.tasks;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.attachment.ui.CameraCapturer;
import com.cyrarex.Buildium.attachment.ui.GalleryPicker;
import com.cyrarex.Buildium.attachment.ui.ImagePicker;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.dialogs.PhotoSourceDialog;
import com.cyrarex.Buildium.utils.AppSettings;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttachmentViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, ImagePicker.Callback, PhotoSourceDialog.PhotoSourceListener {

    /**
     * Files picked in this session; they are paged after oldAttachments and returned under the
     * new-attachments extra.
     */
    private final ArrayList<File> newAttachments = new ArrayList<>();

    private final ArrayList<TaskUpdate.Attachment> oldAttachments = new ArrayList<>();

    /**
     * The camera picker serves onTakePhoto and the gallery picker serves onChoosePhoto; both
     * receive every activity result and the saved state.
     */
    private final ImagePicker cameraPicker = new CameraCapturer(this);

    private final ImagePicker galleryPicker = new GalleryPicker(this);

    @Bind(R.id.viewpager)
    ViewPager mPager;

    private AttachmentViewerActivity.AttachmentPagerAdapter pagerAdapter;

    /**
     * Read from the intent in onCreate; false unless startEditor opened the screen, and when false
     * the add and delete actions are hidden.
     */
    private boolean editable;

    /**
     * Null until onCreateOptionsMenu runs, which is why refreshPages checks it before use.
     */
    private MenuItem newItemMenu;

    public static void startViewer(Activity parent, TaskUpdate taskUpdate, List<TaskUpdate.Attachment> attachments) {
        Intent intent = new Intent(parent, AttachmentViewerActivity.class);
        // The list is copied into an ArrayList, which is Serializable, and an empty new list is
        // sent so onCreate finds both extras.
        intent.putExtra("extra_old_attach", new ArrayList(attachments));
        intent.putExtra("extra_new_attach", new ArrayList<>());
        // Both launchers use request code 883, and the caller gets the lists back through the
        // result set in refreshPages.
        parent.startActivityForResult(intent, 883);
    }

    public static void startEditor(Activity parent, TaskUpdate taskUpdate, ArrayList<TaskUpdate.Attachment> oldAttachments, ArrayList<File> newAttachments, boolean openCamera) {
        Intent intent = new Intent(parent, AttachmentViewerActivity.class);
        intent.putExtra("extra_old_attach", oldAttachments);
        intent.putExtra("extra_new_attach", newAttachments);
        intent.putExtra("extra_editable", true);
        intent.putExtra("extra_camera", openCamera);
        parent.startActivityForResult(intent, 883);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_attachment_viewer);
        ButterKnife.bind(this);

        // Both extras must be present, as both launchers always put them; the bind above must
        // follow setContentView so that mPager exists.
        oldAttachments.addAll((ArrayList<TaskUpdate.Attachment>) getIntent().getSerializableExtra("extra_old_attach"));
        newAttachments.addAll((ArrayList<File>) getIntent().getSerializableExtra("extra_new_attach"));
        editable = getIntent().getBooleanExtra("extra_editable", false);

        final boolean openCamera = getIntent().getBooleanExtra("extra_camera", false);

        pagerAdapter = new AttachmentViewerActivity.AttachmentPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(this);

        // Builds the first pages and sets an initial result before any edit is made.
        refreshPages();

        if (openCamera) {
            addAttachment();
            // After the flag is removed, any later read of this intent no longer asks for the
            // camera.
            getIntent().removeExtra("extra_camera");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPager.clearOnPageChangeListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 0 is the one requestStoragePermission uses; other codes are ignored here.
            case 0: handlePermissionResult(permissions, grantResults);
        }
    }

    private void refreshPages() {
        // The adapter is detached while its page list is rebuilt and attached again afterwards.
        mPager.setAdapter(null);
        pagerAdapter.clearPages();
        for (TaskUpdate.Attachment attachment : oldAttachments) {
            pagerAdapter.addAttachmentPage(attachment);
        }
        for (File file : newAttachments) {
            pagerAdapter.addFilePage(file);
        }
        mPager.setAdapter(pagerAdapter);
        // Updates the action bar title for the current position after the rebuild.
        onPageSelected(mPager.getCurrentItem());
        pagerAdapter.notifyDataSetChanged();
        // The add action stays visible only while editing and with fewer than ten pages; for
        // example, at 10 pages it is hidden.
        if (newItemMenu != null) newItemMenu.setVisible(editable && pagerAdapter.getCount() < 10);

        final Intent data = new Intent();
        // Copies are returned so the result does not share the activity's own lists.
        final ArrayList<File> files = new ArrayList<>(newAttachments);
        final ArrayList<TaskUpdate.Attachment> attachments = new ArrayList<>(oldAttachments);
        DebugLog.info("attach", "Sending: Result OK N: " + files.size() + " O: " + attachments.size());
        // Put under the same keys the launchers use.
        data.putExtra("extra_new_attach", files);
        data.putExtra("extra_old_attach", attachments);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageSelected(int position) {
        if (pagerAdapter.getCount() > 0) {
            // Position is zero-based, so position 0 of 3 pages shows Attachment 1 of 3; with no
            // pages the title invites adding a picture.
            getActionBar().setTitle(String.format(Locale.US, "Attachment %d of %d", (position + 1), pagerAdapter.getCount()));
        } else {
            getActionBar().setTitle("Add a picture...");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_attachment, menu);
        newItemMenu = menu.findItem(R.id.action_new);
        newItemMenu.setVisible(editable && pagerAdapter.getCount() < 10);
        // Delete is shown only in edit mode, with no page-count limit.
        menu.findItem(R.id.action_delete).setVisible(editable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: onBackPressed(); break;
            case R.id.action_previous: mPager.setCurrentItem(mPager.getCurrentItem() - 1, true); break;
            case R.id.action_next: mPager.setCurrentItem(mPager.getCurrentItem() + 1, true); break;
            case R.id.action_new: addAttachment(); break;
            case R.id.action_delete: showDeleteDialog(); break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showDeleteDialog() {
        if (pagerAdapter.getCount() > 0) {
            buildDeleteDialog().show();
        }
    }

    private android.support.v7.app.AlertDialog buildDeleteDialog() {
        return new android.support.v7.app.AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
                    .setTitle("Delete Attachment")
                    .setMessage(getString(R.string.confirm_delete, "attachment"))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the item at the pager's current position; getPageItem returns
                            // null only when there are no pages.
                            final Object attachment = pagerAdapter.getPageItem(mPager.getCurrentItem());
                            if ( attachment != null ) removeAttachment(attachment);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
    }

    private void removeAttachment(Object attachment) {
        // The item is either a File or an Attachment, so it leaves whichever list holds it and the
        // other remove has no effect.
        newAttachments.remove(attachment);
        oldAttachments.remove(attachment);
        refreshPages();
        // Deleting the last attachment closes the screen.
        if (pagerAdapter.getCount() < 1) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each picker stores its own state in the shared bundle and reads it back in
        // onRestoreInstanceState.
        cameraPicker.saveState(outState);
        galleryPicker.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cameraPicker.restoreState(savedInstanceState);
        galleryPicker.restoreState(savedInstanceState);
    }

    private void addAttachment() {
        // With permission granted the photo source dialog opens; otherwise a rationale is shown if
        // the platform asks for one, and if not the permission is requested directly.
        if (hasWriteStoragePermission()) {
            buildCameraDialog().show();
        } else if (shouldShowStorageRationale()) {
            buildRationaleDialog().show();
        } else {
            requestStoragePermission();
        }
    }

    private android.support.v7.app.AlertDialog buildCameraDialog() {
        return PhotoSourceDialog
                    .buildPhotoSourceDialog(this, false);
    }

    @Override
    public void onError() {
        Toast.makeText(this, R.string.error_photos_upload_loading, Toast.LENGTH_SHORT).show();
        // After a picker error the screen closes only if no attachments remain.
        finishIfEmpty();
    }

    @Override
    public void onImageSelected(File file) {
        newAttachments.add(file);
        // The new file becomes the last page and is included in the result.
        refreshPages();
    }

    private boolean hasWriteStoragePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowStorageRationale() {
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private android.support.v7.app.AlertDialog buildRationaleDialog() {
        return new android.support.v7.app.AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
                    .setMessage(R.string.permission_rationale_file_upload)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the rationale, by button or by cancelling the dialog,
                            // closes the screen when it has nothing to show.
                            finishIfEmpty();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishIfEmpty();
                        }
                    })
                    .create();
    }

    private android.support.v7.app.AlertDialog buildDeniedDialog() {
        return new android.support.v7.app.AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
                    .setMessage(R.string.permission_denied_storage)
                    .setPositiveButton(R.string.take_me_to_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the app settings and, when there are no attachments, also
                            // closes this screen.
                            AppSettings.openAppSettings(AttachmentViewerActivity.this);
                            finishIfEmpty();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishIfEmpty();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishIfEmpty();
                        }
                    })
                    .create();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        // This request code must match the case handled in onRequestPermissionsResult.
        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
    }

    private void handlePermissionResult(String[] permission, int[] grantResults) {
        if (PermissionUtils.allGranted(permission, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // On grant the add flow runs again and now reaches the photo source dialog; any
            // refusal shows the denied dialog.
            addAttachment();
        } else {
            buildDeniedDialog().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to both pickers in turn.
        cameraPicker.handleResult(this, requestCode, resultCode, data);
        galleryPicker.handleResult(this, requestCode, resultCode, data);
    }

    public void finishIfEmpty() {
        // Counts both lists, so a single old or new attachment keeps the screen open.
        if ((oldAttachments.size() + newAttachments.size()) < 1) finish();
    }

    @Override
    public void onTakePhoto(DialogInterface dialogInterface) {
        cameraPicker.start(this);
    }

    @Override
    public void onChoosePhoto(DialogInterface dialogInterface) {
        galleryPicker.start(this);
    }

    @Override
    public void onRemovePhoto(DialogInterface dialogInterface) {
    }

    @Override
    public void onPhotoSourceCancelled(DialogInterface dialogInterface) {
        finishIfEmpty();
    }

    private class AttachmentPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        /**
         * Holds a mix of Attachment and File items in display order; the fragment factory below
         * picks the overload by type and treats anything that is not an Attachment as a File.
         */
        private final ArrayList<Object> pages = new ArrayList<>();
        AttachmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void clearPages() {
            pages.clear();
            notifyDataSetChanged();
        }

        public Object getPageItem(int position) {
            // Returns null for an empty list, which the delete listener checks for.
            return pages.isEmpty() ? null : pages.get(position);
        }

        public void addAttachmentPage(TaskUpdate.Attachment attachment) {
            pages.add(attachment);
            notifyDataSetChanged();
        }

        public void addFilePage(File file) {
            pages.add(file);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            final Object page = pages.get(position);
            if ( page instanceof TaskUpdate.Attachment ) {
                return AttachmentFragment.newInstance((TaskUpdate.Attachment) page);
            } else {
                return AttachmentFragment.newInstance((File) page);
            }
        }

        @Override
        public int getCount() {
            // This page count drives the title, the ten-page limit and the empty checks.
            return pages.size();
        }
    }
}
