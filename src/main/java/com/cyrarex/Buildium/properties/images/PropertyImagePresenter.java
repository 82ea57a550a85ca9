/*
 * Adapts the image presenter to properties: a property counts as a different item when its id
 * changes, and only properties whose type id is not zero are shown and have images requested.
 */
package com.cyrarex.Buildium.properties.images;

import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;

public class PropertyImagePresenter extends BaseImagePresenter<PropertyInfo> {

    @Override
    protected boolean isDifferentItem(PropertyInfo oldItem, PropertyInfo newItem) {
        return hasChangedId(oldItem, newItem);
    }

    @Override
    protected boolean isShowable(PropertyInfo item) {
        return supportsImages(item);
    }

    public PropertyImagePresenter(PropertyImageView view, ImageCallback<PropertyInfo> callback,
                                  int cameraCount, int singleImageRes, int twoImagesRes, int manyImagesRes,
                                  int noCameraPlaceholderRes, int placeholderRes, PermissionLevels permissions) {
        super(view, callback, cameraCount, singleImageRes, twoImagesRes, manyImagesRes, noCameraPlaceholderRes, placeholderRes,
                permissions);
    }

    protected boolean supportsImages(PropertyInfo summary) {
        // Type id zero is the case PropertyPermissions sends to its 4050 branch; such properties
        // get a hidden image view and no image request.
        return !summary.getPropertyType().isIdZero();
    }

    protected boolean hasChangedId(PropertyInfo oldItem, PropertyInfo newItem) {
        // Only ids are compared, so a PropertyInfo whose other fields changed keeps the loaded
        // images and triggers no new request.
        return oldItem.getId() != newItem.getId();
    }

}
