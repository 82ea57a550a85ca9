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

public class UnitAdapter extends BaseImagePresenter<UnitInfo>
{
    /**
     * Keeps the last non-null property; an item without one doesn't clear it.
     */
    private PropertyInfo property = null;

    public UnitAdapter(BaseImagePresenter.PropertyImageView view, BaseImagePresenter.ImageCallback<UnitInfo> callback,
        int loaderId, int layoutRes, int imageRes, int countRes, int singleRes, int doubleRes,
        PermissionLevels permissionMap)
    {
        super(view, callback, loaderId, layoutRes, imageRes, countRes, singleRes, doubleRes, permissionMap);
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
