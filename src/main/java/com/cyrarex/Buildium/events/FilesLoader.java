/*
 * Loads the file list of one entity: the constructor queues the request into a Volley
 * RequestFuture at once, and loadInBackground blocks on that future and stores the result in the
 * inherited cachedResult.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.FileRequests;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.File;
import com.cyrarex.Buildium.data.ResultList;

import java.util.concurrent.ExecutionException;

public class FilesLoader extends CachedLoader{

	private final long entityId;
	private final long entityTypeId;

	private final com.android.volley.toolbox.RequestFuture<ResultList<File>> filesFuture;

	@Override
	public Object loadInBackground() {
		return getFiles();
	}

	public FilesLoader(Context context, long entityTypeId, long entityId) {
		super(context);

		this.entityTypeId = entityTypeId;
		this.entityId = entityId;

		filesFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		com.android.volley.Request request = FileRequests.getFileList(entityTypeId, entityId,  filesFuture, filesFuture);

		BuildiumApplication.getRequestQueue().add(request);

	}

	public ResultList<File> getFiles() {
		try {
			// On interrupt or error cachedResult keeps its earlier value, possibly null, and that
			// value is returned; an error also posts FILES_FOR_ENTITY with the underlying cause.
			cachedResult = filesFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.FILES_FOR_ENTITY, e.getCause()));
		}

		return (ResultList<File>) cachedResult;
	}

}
