/*
 * Fetches one task: the request is queued in the constructor, and loadInBackground blocks on its
 * future and returns the task, or null on interrupt or error.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Task;

import java.util.concurrent.ExecutionException;

public class TaskLoader extends CachedLoader {

	private final com.android.volley.toolbox.RequestFuture<Task> taskFuture;

	@Override
	public Object loadInBackground() {
		return getTask();
	}

	public TaskLoader(Context context, long taskId) {
		super(context);

		taskFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		com.android.volley.Request request = TaskApi.getTask(taskId, taskFuture, taskFuture);

		BuildiumApplication.getRequestQueue().add(request);
	}

	public Task getTask(){

		try {

			// Unlike the other loaders here, the result is neither stored in cachedResult nor
			// written to a cache; errors post TASK with the cause.
			return taskFuture.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.TASK, e.getCause()));
		}

		return null;
	}

}
