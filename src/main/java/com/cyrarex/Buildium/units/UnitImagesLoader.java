/*
 * Loads a unit's images for a cached loader. It fires the image request as soon as the loader is
 * constructed, then blocks on the request's future in the background. The same future is passed as
 * both success and error listener, so get() either returns the image list or throws with the
 * request failure as its cause. The outcome is stored in the inherited cachedResult as a ListResult
 * holding either the list or an ApiError.
 */
package com.cyrarex.Buildium.units;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.api.UnitApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class UnitImagesLoader
    extends CachedLoader
{
    /**
     * One future per loader, so every fetch reads the result of the single request issued in the
     * constructor.
     */
    private final RequestFuture<List<PropertyImage>> imagesFuture = RequestFuture.newFuture();

    public UnitImagesLoader(Context context, long unitId)
    {
        super(context);
        UnitApi.create(new DefaultRequestFactory()).getUnitImages(unitId, imagesFuture, imagesFuture).enqueue();
    }

    @Override
    public Object loadInBackground()
    {
        return fetchImages();
    }

    /**
     * Blocks the calling thread until the request completes.
     */
    public ListResult<List<PropertyImage>> fetchImages()
    {
        try
        {
            cachedResult = new ListResult<>(imagesFuture.get());
        }
        catch (InterruptedException e)
        {
            // An interrupt is reported but leaves cachedResult untouched, so whatever it held before
            // is returned.
            BuildiumApplication.getCrashlyticsLogger().logException(e);
        }
        catch (ExecutionException e)
        {
            // The future wraps the request failure; its cause becomes the ApiError of the result.
            cachedResult = new ListResult<>(ApiError.fromThrowable(e.getCause()));
        }
        return (ListResult<List<PropertyImage>>) cachedResult;
    }
}
