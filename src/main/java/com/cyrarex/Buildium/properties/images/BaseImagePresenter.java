/*
 * Drives a thumbnail for one selected item. setItem records the item and asks the callback to
 * fetch images when the item is new, has changed or has nothing loaded. setImages stores the
 * fetched list in an ImageState, and updateView pushes to the view the visibility, the first image
 * or a placeholder, and a frame background chosen by image count. ImageState is an inner class
 * that reads the presenter's resource ids, camera count, permissions and current item. Subclasses
 * decide what counts as a different item and whether an item shows images at all.
 */
package com.cyrarex.Buildium.properties.images;

import android.view.View;

import com.cyrarex.Buildium.attachment.PhotoPermissions;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.TypedEntity;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;

public abstract class BaseImagePresenter<T extends TypedEntity> {

    private final PropertyImageView view;
    private final ImageCallback<T> callback;
    private final int cameraCount;
    private final int placeholderRes;
    private final int noCameraPlaceholderRes;
    private final int singleImageRes;
    private final int twoImagesRes;
    private final int manyImagesRes;
    private final PermissionLevels permissions;
    /**
     * A null image list means images are still to be requested; reset returns to this state.
     */
    private ImageState state = new ImageState();
    private T item = null;

    public BaseImagePresenter(PropertyImageView view, ImageCallback<T> callback,
                                int cameraCount, int singleImageRes, int twoImagesRes, int manyImagesRes,
                                int noCameraPlaceholderRes, int placeholderRes, PermissionLevels permissions) {
        super();
        this.view = view;
        this.callback = callback;
        this.cameraCount = cameraCount;
        this.singleImageRes = singleImageRes;
        this.twoImagesRes = twoImagesRes;
        this.manyImagesRes = manyImagesRes;
        this.noCameraPlaceholderRes = noCameraPlaceholderRes;
        this.placeholderRes = placeholderRes;
        this.permissions = permissions;
    }

    protected abstract boolean isDifferentItem(T oldItem, T newItem);

    protected abstract boolean isShowable(T item);

    /**
     * When an item is already set, the new item goes straight into isDifferentItem, so it must be
     * non-null there; on the first call that check is skipped.
     */
    public void setItem(T item) {
        // request images again when the item changed or none have been loaded yet
        boolean shouldNotify = this.item == null || isDifferentItem(this.item, item) || state.isUnloaded();
        if (this.item != null && isDifferentItem(this.item, item)) {
            // the previous item's images don't belong to this one
            reset();
        }
        this.item = item;
        updateView();
        if (shouldNotify) {
            // The view is updated before the callback runs, so a changed item shows its
            // placeholder while its images are fetched.
            notifyItemSelected();
        }
    }

    public void setImages(ListResult<List<PropertyImage>> result) {
        // On error the previous state is kept: an earlier image list stays on screen, and an
        // unloaded state stays unloaded, so a later refresh requests images again.
        if (result.getError() == null) {
            state = new ImageState(result.getValue());
        }
        updateView();
    }

    public void reset() {
        this.state = new ImageState();
    }

    public void openPhotos() {
        // Photos open only when an image exists or the user may edit the current item's photos.
        // The reset makes the next refresh request images again.
        if (state.hasContent()) {
            reset();
            view.showPhotos();
        }
    }

    public void refresh() {
        updateView();
        if (state.isUnloaded()) {
            notifyItemSelected();
        }
    }

    private void notifyItemSelected() {
        // Items that are not showable never trigger a fetch, so their state stays unloaded.
        if (item != null && isShowable(item)) {
            callback.onItemSelected(item);
        }
    }

    private void updateView() {
        if (item != null) {
            // Visibility is left unchanged until an item has been set.
            view.setVisibility(isShowable(item) ? View.VISIBLE : View.GONE);
        }
        if (state.getFirstImage() != null) {
            view.showImage(state.getFirstImage());
        }
        else {
            view.setPlaceholderRes(state.getPlaceholderRes());
        }
        view.setFrameBackgroundRes(state.getCountRes());
    }

    public static interface ImageCallback<T> {
        public void onItemSelected(T item);
    }

    public static interface PropertyImageView {
        void setVisibility(int visibility);

        void showImage(PropertyImage firstImage);

        void setFrameBackgroundRes(int countRes);

        void setPlaceholderRes(int placeholderRes);

        void showPhotos();
    }

    private class ImageState {

        private final List<PropertyImage> images;

        ImageState() {
            this.images = null;
        }

        ImageState(List<PropertyImage> images) {
            // The count and the first image are both taken from the list returned by
            // PropertyImage.filterUnprovided.
            this.images = PropertyImage.filterUnprovided(images);
        }

        boolean isUnloaded() {
            return images == null;
        }

        PropertyImage getFirstImage() {
            if (images != null && !images.isEmpty()) {
                return images.get(0);
            }
            else {
                return null;
            }
        }

        int getPlaceholderRes() {
            // The placeholder depends only on the camera count, not on the images; zero cameras
            // gives the no-camera placeholder.
            return cameraCount == 0
                    ? noCameraPlaceholderRes
                    : placeholderRes;
        }

        int getCountRes() {
            // An unloaded or empty list counts as zero and shares the single-image background with
            // one image; 2 images gives twoImagesRes and 5 gives manyImagesRes.
            switch (images != null ? images.size() : 0) {
                case 0:
                case 1:
                    return singleImageRes;
                case 2:
                    return twoImagesRes;
                default:
                    return manyImagesRes;
            }
        }

        boolean canEditCurrent() {
            return item != null && PhotoPermissions.hasEditLevel(permissions, item.getTypeCode());
        }

        boolean hasContent() {
            return getFirstImage() != null || canEditCurrent();
        }

    }

}
