/*
 * Loads the update history of one task: the constructor queues a task-history request on the
 * application request queue right away, and getResult, reached through loadInBackground(), reads the outcome from
 * the shared future, passing any ExecutionException cause on as a TASK_UPDATES LoadErrorEvent.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class TaskUpdatesLoader extends CachedLoader {
    private final com.android.volley.toolbox.RequestFuture<List<TaskUpdate>> future = com.android.volley.toolbox.RequestFuture.newFuture();

    @Override
    public Object loadInBackground() {
        return getResult();
    }

    public TaskUpdatesLoader(Context context, Task task) {
        super(context);

        // The same future fills both trailing arguments of getTaskHistory, so getResult reads
        // every outcome from that one object.
        com.android.volley.Request request = TaskApi.getTaskHistory(task, future, future);
        BuildiumApplication.getRequestQueue().add(request);
    }

    public List<TaskUpdate> getResult() {
        try {
            cachedResult = future.get();

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.TASK_UPDATES, e.getCause()));
        }

        // On failure the previously loaded result is handed back
        return (List<TaskUpdate>) cachedResult;
    }
}
