package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.PropertiesApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertyInfo;

import java.util.concurrent.ExecutionException;

public class PropertyLoader extends CachedLoader {

	private final com.a.a.a.l<Property> propertyFuture;

	@Override
	public Object d() {
		return getProperty();
	}

	public PropertyLoader(Context context, long propertyId) {
		super(context);

		propertyFuture = com.a.a.a.l.a();
		com.a.a.l request = PropertiesApi.getProperty(propertyId, propertyFuture, propertyFuture);

		BuildiumApplication.getRequestQueue().a(request);
	}

	public PropertyInfo getProperty() {
		Property property = null;
		try {
			property = propertyFuture.get();
			BuildiumApplication.getCacheWriter().cachePersonResult(property, new LoadCallback(LoadType.PROPERTY_DETAILS));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
            a.a.a.c.a().e(new LoadErrorEvent(LoadType.PROPERTY_DETAILS, e.getCause()));
		}

		return property;
	}

}
