/*
 * Image presenter for units. It records the property of the latest item that has one, and shows
 * images only while that property exists and isn't an association (type id 0). Everything else comes from the base
 * presenter through the constructor arguments passed on.
 */
package com.cyrarex.Buildium.units.images;

import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.properties.images.BaseImagePresenter;

public class UnitImagePresenter extends BaseImagePresenter<UnitInfo>
{
    /**
     * Keeps the last non-null property; an item without one doesn't clear it.
     */
    private PropertyInfo property = null;

    public UnitImagePresenter(BaseImagePresenter.PropertyImageView view, BaseImagePresenter.ImageCallback<UnitInfo> callback,
        int cameraCount, int singleImageRes, int twoImagesRes, int manyImagesRes, int noCameraPlaceholderRes,
        int placeholderRes, PermissionLevels permissions)
    {
        super(view, callback, cameraCount, singleImageRes, twoImagesRes, manyImagesRes, noCameraPlaceholderRes,
            placeholderRes, permissions);
    }

    @Override
    public void setItem(UnitInfo item)
    {
        super.setItem(item);
        if (item.getProperty() != null)
        {
            property = item.getProperty();
        }
    }

    @Override
    protected boolean isShowable(UnitInfo item)
    {
        // Ignores the item argument and decides from the stored property alone, so nothing is
        // showable until an item with a property has arrived.
        return property != null && !property.getPropertyType().isIdZero();
    }

    @Override
    protected boolean isDifferentItem(UnitInfo expected, UnitInfo real)
    {
        return expected.getId() != real.getId();
    }

}
