/*
 * Shows the photos attached to one property or unit as swipeable pages, and lets the user add more
 * from the camera or the gallery. Images come from a loader chosen by the holder type code.
 * showImages copies them into both the images list and the pager adapter, and they are loaded
 * again after each upload. takePicture first secures permission to write external storage; a
 * source dialog then hands off to the camera or gallery picker. The picked file returns through
 * onImageSelected, is processed into a temporary file and uploaded, and the temp files are
 * deleted. One progress dialog field spans processing, upload and reload, and is cleared on
 * success or failure.
 */
package com.cyrarex.Buildium;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.api.ImageApi;
import com.cyrarex.Buildium.attachment.PhotoPermissions;
import com.cyrarex.Buildium.attachment.ui.CameraCapturer;
import com.cyrarex.Buildium.attachment.ui.GalleryPicker;
import com.cyrarex.Buildium.attachment.ui.ImagePicker;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.TypedEntity;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.dialogs.PhotoSourceDialog;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.properties.PropertyImagesLoader;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.units.UnitImagesLoader;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.AppSettings;
import com.cyrarex.Buildium.utils.ListResult;
import com.cyrarex.Buildium.utils.PermissionUtils;
import com.cyrarex.Buildium.utils.PhotoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the pager, the loader callbacks, the permission flow and the upload chain for
 * a single holder, identified by its type code and id.
 */
public class PhotosActivity extends BuildiumFragmentActivity
        implements ViewPager.OnPageChangeListener, ImageFragment.PhotoActionListener, ImagePicker.Callback
        , PhotoSourceDialog.PhotoSourceListener {

    /**
     * Public entry points accept only a property or a unit, so the private overload always
     * receives one of the two kinds the loader can handle.
     */
    public static void launch(Context context, PropertyInfo property) {
        launch(context, (TypedEntity) property);
    }

    public static void launch(Context context, UnitInfo unit) {
        launch(context, (TypedEntity) unit);
    }

    private static void launch(Context context, TypedEntity propertyOrUnit) {
        Intent intent = new Intent(context, PhotosActivity.class);
        // Both extras are read back in onCreate; if either is absent there, it defaults to -1.
        intent.putExtra("holder_type_id", propertyOrUnit.getTypeCode());
        intent.putExtra("holder_id", propertyOrUnit.getId());
        context.startActivity(intent);
    }

    /**
     * Type code and id of the property or unit whose photos are shown; they select the loader, the
     * upload target and the upload permission check.
     */
    private long holderTypeId;
    private long holderId;

    /**
     * Number of device cameras; it stays 0 until the first load finishes, so the camera menu item
     * remains hidden until then.
     */
    private int cameraCount;

    /**
     * Temporary files created for thumbnails, and the picked photos, are deleted through this
     * store once processing or upload ends.
     */
    private final TempFileStore tempFileStore = BuildiumApplication.getTempFileStore();
    /**
     * Both pickers are built with this activity and later receive every activity result and every
     * saved state bundle.
     */
    private final ImagePicker cameraHandler = new CameraCapturer(this);
    private final ImagePicker galleryHandler = new GalleryPicker(this);
    /**
     * The activity's own list of shown images, replaced by the filtered list on each load; the
     * adapter keeps a separate list that is rebuilt to match.
     */
    private List<PropertyImage> images;
    private ViewPager pager;
    private PhotoPagerAdapter adapter;
    /**
     * Non-null only while an upload is running; every path that dismisses it also sets it back to
     * null so it is never dismissed twice.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Built lazily by getPhotoSourceDialog and reused for every later request.
     */
    private AlertDialog photoSourceDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(0);

        // A missing extra yields -1, which the loader then matches against the property and unit
        // type codes.
        holderTypeId = getIntent().getLongExtra("holder_type_id", -1);
        holderId = getIntent().getLongExtra("holder_id", -1);

        adapter = new PhotoPagerAdapter(this, holderTypeId, holderId);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

        // Loading starts on every creation, so a recreated screen has its pages and images again;
        // the pickers' state is brought back in onRestoreInstanceState.
        startLoader();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same listener that onCreate registered on the pager, so the pager keeps
        // no reference to a destroyed activity.
        pager.removeOnPageChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 0 is the one requestStoragePermission passes, so only storage results reach
        // onStoragePermissionResult.
        switch (requestCode) {
            // storage permission request
            case 0:
                onStoragePermissionResult(permissions, grantResults);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Keeps the action bar title in step with the shown page; with 5 images and position 2 the
     * title reads "Photo 3 of 5", and with no images it asks for a picture.
     */
    @Override
    public void onPageSelected(int position) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(adapter.getCount() > 0
                    ? String.format(Locale.US, "Photo %d of %d", position + 1, adapter.getCount())
                    : "Add a picture...");
        }
    }

    /**
     * Called after every load and after each local delete or caption edit; it rebuilds the adapter
     * from the filtered list and, when nothing is left, may start the add-photo flow at once.
     */
    private void showImages(List<PropertyImage> images) {
        this.images = images == null ? null : PropertyImage.filterUnprovided(images);
        if (images == null) {
            Toast.makeText(this.getApplicationContext(), "Error getting photos", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // The adapter list is cleared and refilled rather than patched, so it always mirrors
            // this.images in the same order.
            adapter.clearImages();
            for (int i = 0; i < this.images.size(); i++) {
                final PropertyImage image = this.images.get(i);
                adapter.addImage(image);
            }
            // Refreshes the title for the current page, since the image count may have changed
            // without the page changing.
            onPageSelected(pager.getCurrentItem());

            // The camera count is read here so that updateMenu and the auto-start check below
            // share one value.
            cameraCount = Camera.getNumberOfCameras();
            // With no photos, an available camera and upload rights, the add-photo flow opens
            // right away; backing out of it later closes the activity through finishIfEmpty.
            if (this.images.isEmpty() && cameraCount > 0 && canUploadPhoto()) {
                takePicture();
            }
        }
    }

    /**
     * Removes every entry with the deleted id from both lists at the same index, then redraws.
     */
    @Override
    public void onPhotoDeleted(long id) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getId() == id) {
                images.remove(i);
                adapter.removeImageAt(i);
                // Stepping back rechecks the element that shifted into slot i; with ids [4,7,7,9]
                // and id 7, both sevens go, leaving [4,9].
                i--;
            }
        }
        showImages(images);
    }

    /**
     * The caption is changed on the shared image objects, and showImages rebuilds the pages so the
     * new caption appears.
     */
    @Override
    public void onCaptionUpdated(long id, String caption) {
        for (int i = 0; i < images.size(); i++) {
            PropertyImage image = images.get(i);
            if (image.getId() == id) {
                image.setCaption(caption);
            }
        }
        showImages(images);
    }

    /**
     * Runs after a successful upload; the progress dialog stays open while the list is reloaded
     * from the loader, and onLoadFinished closes it.
     */
    private void addImage(PropertyImage image) {
        if (progressDialog != null) {
            progressDialog.setMessage("Updating Information...");
        }
        images.add(image);
        startLoader();
    }

    /**
     * Pager adapter that keeps its own list of images; every change calls notifyDataSetChanged()
     * after changing the list.
     */
    public static class PhotoPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        /**
         * Filled only through clearImages, removeImageAt and addImage, which the activity calls in
         * step with its own list.
         */
        final List<PropertyImage> images = new ArrayList<PropertyImage>();
        private final long holderTypeId;
        private final long holderId;

        PhotoPagerAdapter(android.support.v4.app.FragmentActivity fm, long holderTypeId, long holderId) {
            super(fm.getSupportFragmentManager());
            this.holderTypeId = holderTypeId;
            this.holderId = holderId;
        }

        public void clearImages() {
            images.clear();
            notifyDataSetChanged();
        }

        public void removeImageAt(int i) {
            images.remove(i);
            notifyDataSetChanged();
        }

        public void addImage(PropertyImage image) {
            images.add(image);
            notifyDataSetChanged();
        }

        /**
         * Returning this for every page means no existing page is kept after a data change, so a
         * deleted or edited image never shows a stale fragment.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: pages are recreated whenever the data changes
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a fresh ImageFragment for the image at that position, carrying the
            // holder ids it needs.
            return ImageFragment.newInstance(images.get(position), holderTypeId, holderId);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // An IllegalStateException raised here is reported to the crash reporter and not
            // rethrown, so the pager keeps running.
            try { super.destroyItem(container, position, object); }
            catch (IllegalStateException e) { BuildiumApplication.getCrashlyticsLogger().logException(e); }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are the images' physical file names.
            return images.get(position).getPhysicalFileName();
        }
    }

    private void startLoader() {
        getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<ListResult<List<PropertyImage>>>() {

            @Override
            public Loader<ListResult<List<PropertyImage>>> onCreateLoader(int i, Bundle bundle) {
                // The holder type code decides whether property or unit images are fetched; both
                // loaders take the same holder id.
                if (Property.isValidTypeCode(holderTypeId)) {
                    return new PropertyImagesLoader(getApplicationContext(), holderId);
                }
                else if (Unit.isUnitTypeCode(holderTypeId)) {
                    return new UnitImagesLoader(getApplicationContext(), holderId);
                }
                return null;
            }

            @Override
            public void onLoadFinished(Loader<ListResult<List<PropertyImage>>> listLoader, ListResult<List<PropertyImage>> listResult) {
                // Every result closes the progress dialog; a result with an error carries no list,
                // so showImages reports it and closes the screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showImages(listResult.getValue());
            }

            @Override
            public void onLoaderReset(Loader<ListResult<List<PropertyImage>>> listLoader) {

            }
        });
    }

    /**
     * The camera item shows only when a camera exists and the user may upload for this holder, and
     * it is disabled while the session state reports loading.
     */
    private void updateMenu(Menu menu) {
        final MenuItem cameraItem = menu.findItem(R.id.action_camera);
        if (cameraItem != null) {
            cameraItem.setVisible(cameraCount > 0 && canUploadPhoto());
            cameraItem.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_photos, menu);
        updateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            case R.id.action_camera:
                takePicture();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Created once with the activity as listener; later calls return the same instance.
     */
    private AlertDialog getPhotoSourceDialog() {
        if (photoSourceDialog == null) {
            photoSourceDialog = PhotoSourceDialog.buildPhotoSourceDialog(this, false);
        }
        return photoSourceDialog;
    }

    /**
     * With storage permission the source dialog opens; otherwise the rationale dialog shows when
     * the platform asks for one, or else permission is requested directly.
     */
    private void takePicture() {
        if (hasStoragePermission()) {
            getPhotoSourceDialog().show();
        }
        else if (shouldShowStorageRationale()) {
            buildRationaleDialog().show();
        }
        else {
            requestStoragePermission();
        }
    }
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowStorageRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * OK leads to the permission request; Cancel or dismissing the dialog closes the activity if
     * there are no photos.
     */
    private AlertDialog buildRationaleDialog() {
        return new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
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

    /**
     * Shown after a refusal; every choice, including opening the app settings, ends in
     * finishIfEmpty.
     */
    private AlertDialog buildDeniedDialog() {
        return new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
                .setMessage(R.string.permission_denied_storage)
                .setPositiveButton(R.string.take_me_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.openAppSettings(PhotosActivity.this);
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

    /**
     * Uses the activity's own permission request with code 0, which onRequestPermissionsResult
     * routes back to onStoragePermissionResult.
     */
    @TargetApi(23)
    private void requestStoragePermission() {
        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * On a grant the flow restarts at takePicture, which now finds the permission and opens the
     * source dialog.
     */
    private void onStoragePermissionResult(String[] permissions, int[] grantResults) {
        if (PermissionUtils.allGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            takePicture();
        }
        else {
            buildDeniedDialog().show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both pickers write into and read from the same bundle, so their saved state comes back
        // when the activity is recreated.
        cameraHandler.saveState(outState);
        galleryHandler.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cameraHandler.restoreState(savedInstanceState);
        galleryHandler.restoreState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both pickers; whichever one acts on it decides that through its own
        // code.
        cameraHandler.handleResult(this, requestCode, resultCode, data);
        galleryHandler.handleResult(this, requestCode, resultCode, data);
    }

    /**
     * Closes the activity only when the pager has no pages, so leaving the add flow with existing
     * photos keeps the gallery open.
     */
    private void finishIfEmpty() {
        if (adapter.getCount() < 1) {
            finish();
        }
    }

    private boolean canUploadPhoto() {
        return PhotoPermissions.hasEditLevel(
                SignInPrefs.getPermissionMap(), holderTypeId);
    }

    /**
     * Shows the message as a toast and logs it as a RuntimeException, wrapping the cause when
     * there is one.
     */
    private void reportError(String message, Throwable cause) {
        Toast.makeText(PhotosActivity.this.getApplicationContext(),
                message, Toast.LENGTH_SHORT).show();

        final Throwable error = (cause != null)
                ? new RuntimeException(message, cause)
                : new RuntimeException(message);
        BuildiumApplication.getCrashlyticsLogger().logException(error);
    }

    /**
     * Creates a temp file for the processed output, shows a progress dialog that cannot be
     * cancelled, then processes the photo asynchronously; a failure to create the temp file stops
     * before the dialog appears.
     */
    private void uploadPhoto(final File photo) {
        final File thumbnail;
        try {
            thumbnail = tempFileStore.createTempFile();
        }
        catch (IOException cause) {
            reportError(getString(R.string.error_photos_upload_processing), cause);
            return;
        }

        progressDialog = ProgressDialog.show(this, null, getString(R.string.photos_upload_text_progress), true, false);

        PhotoUtils.processPhotoAsync(photo, thumbnail, 2, 70, new Response.Listener<PhotoUtils.PhotoResult>() {
            @Override
            public void onResponse(final PhotoUtils.PhotoResult result) {
                // Only a SUCCEEDED result moves on to upload; any other code deletes the output
                // file and the picked photo, closes the dialog and reports a processing error.
                if (result.getCode() == PhotoUtils.ResultCode.SUCCEEDED) {
                    uploadImage(result, photo);
                }
                else {
                    tempFileStore.deleteFiles(thumbnail, photo);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    reportError(getString(R.string.error_photos_upload_processing), null);
                }
            }
        });
    }

    private void uploadImage(final PhotoUtils.PhotoResult result, final File photo) {
        // Sends the processed file for this holder; on success and on failure both the processed
        // file and the original photo are deleted before anything else.
        ImageApi.uploadImage(holderId, holderTypeId, result.getFile(), new Response.Listener<PropertyImage>() {
            @Override
            public void onResponse(PropertyImage image) {
                tempFileStore.deleteFiles(result.getFile(), photo);
                // On success the progress dialog stays open, because addImage reloads the list and
                // onLoadFinished dismisses it.
                addImage(image);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tempFileStore.deleteFiles(result.getFile(), photo);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                reportError(getString(R.string.error_photos_upload_failure), error);
            }
        }).enqueue();
    }

    /**
     * All three load events only rebuild the menu, so updateMenu reapplies the loading state to
     * the camera item.
     */
    @Override
    public void handleStart(LoadStartedEvent event) {
        invalidateOptionsMenu();
    }

    @Override
    public void handleComplete(LoadCompleteEvent event) {
        invalidateOptionsMenu();
    }

    @Override
    public void handleError(LoadErrorEvent event) {
        invalidateOptionsMenu();
    }

    @Override
    public void onTakePhoto(DialogInterface dialog) {
        cameraHandler.start(this);
    }

    @Override
    public void onChoosePhoto(DialogInterface dialog) {
        galleryHandler.start(this);
    }

    @Override
    public void onRemovePhoto(DialogInterface dialog) {
    }

    /**
     * Dismissing the source dialog leaves the activity only when no photos exist.
     */
    @Override
    public void onPhotoSourceCancelled(DialogInterface dialog) {
        finishIfEmpty();
    }

    /**
     * A picker error shows a loading toast and, with no photos, closes the activity.
     */
    @Override
    public void onError() {
        Toast.makeText(PhotosActivity.this, R.string.error_photos_upload_loading, Toast.LENGTH_SHORT).show();
        finishIfEmpty();
    }

    @Override
    public void onImageSelected(File image) {
        // Logs the TakePhoto event for gallery picks as well, since both pickers report through
        // this callback.
        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.TakePhoto, "");
        uploadPhoto(image);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.PhotoGalleryScreen);
    }

}
