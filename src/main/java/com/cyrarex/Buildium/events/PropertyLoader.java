/*
 * Fetches one property: the request is queued in the constructor, and loadInBackground waits for
 * it, writes it to the cache and returns it, or null on failure.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.PropertiesApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertyInfo;

import java.util.concurrent.ExecutionException;

public class PropertyLoader extends CachedLoader {

	private final com.android.volley.toolbox.RequestFuture<Property> propertyFuture;

	@Override
	public Object loadInBackground() {
		return getProperty();
	}

	public PropertyLoader(Context context, long propertyId) {
		super(context);

		propertyFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		com.android.volley.Request request = PropertiesApi.getProperty(propertyId, propertyFuture, propertyFuture);

		BuildiumApplication.getRequestQueue().add(request);
	}

	public PropertyInfo getProperty() {
		Property property = null;
		try {
			property = propertyFuture.get();
			// The cache write reports to a new PROPERTY_DETAILS callback that is never started nor
			// stored in DataSyncManager, so isLoading does not track it; cachedResult is not set
			// here.
			BuildiumApplication.getCacheWriter().cacheProperty(property, new LoadCallback(LoadType.PROPERTY_DETAILS));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.PROPERTY_DETAILS, e.getCause()));
		}

		return property;
	}

}
