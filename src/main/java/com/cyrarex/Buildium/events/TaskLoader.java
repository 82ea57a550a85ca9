package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Task;

import java.util.concurrent.ExecutionException;

public class TaskLoader extends CachedLoader {

	private final com.a.a.a.l<Task> taskFuture;

	@Override
	public Object d() {
		return getTask();
	}

	public TaskLoader(Context context, long taskId) {
		super(context);

		taskFuture = com.a.a.a.l.a();
		com.a.a.l request = TaskApi.getTask(taskId, taskFuture, taskFuture);

		BuildiumApplication.getRequestQueue().a(request);
	}

	public Task getTask(){

		try {

			return taskFuture.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
            a.a.a.c.a().e(new LoadErrorEvent(LoadType.TASK, e.getCause()));
		}

		return null;
	}

}
