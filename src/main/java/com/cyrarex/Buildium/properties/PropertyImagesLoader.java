/*
 * Loads a property's image list through PropertiesApi for a Loader. The request is enqueued in the
 * constructor, with one RequestFuture acting as both the success and the error listener.
 * loadInBackground then blocks on that future and wraps the outcome in a ListResult.
 */
package com.cyrarex.Buildium.properties;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.api.PropertiesApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class PropertyImagesLoader extends CachedLoader<ListResult<List<PropertyImage>>> {
	/**
	 * There is one future per loader and the request is sent only once, so later background loads
	 * return the same completed outcome.
	 */
	private final RequestFuture<List<PropertyImage>> future = RequestFuture.newFuture();

	public PropertyImagesLoader(Context context, long propertyId) {
		super(context);
		PropertiesApi api = PropertiesApi.create(new DefaultRequestFactory());
		api.getPropertyImages(propertyId, future, future).enqueue();
	}

	public ListResult<List<PropertyImage>> loadPropertyImages() {
		try {
			cachedResult = new ListResult<List<PropertyImage>>(future.get());
		} catch (InterruptedException e) {
			BuildiumApplication.getCrashlyticsLogger().logException(e);
		} catch (ExecutionException e) {
			cachedResult = new ListResult<List<PropertyImage>>(ApiError.fromThrowable(e.getCause()));
		}
		return cachedResult;
	}

	@Override
	public ListResult<List<PropertyImage>> loadInBackground() {
		return loadPropertyImages();
	}
}
