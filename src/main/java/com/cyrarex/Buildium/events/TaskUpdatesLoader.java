/*
 * Loads the update history of one task: the constructor queues a task-history request on the
 * application request queue right away, and getResult, reached through d(), reads the outcome from
 * the shared future, passing any ExecutionException cause on as a TASK_UPDATES LoadErrorEvent.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.base.CachedLoader;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class TaskUpdatesLoader extends CachedLoader {
    private final com.a.a.a.l<List<TaskUpdate>> future = com.a.a.a.l.a();

    @Override
    public Object d() {
        return getResult();
    }

    public TaskUpdatesLoader(Context context, Task task) {
        super(context);

        // The same future fills both trailing arguments of getTaskHistory, so getResult reads
        // every outcome from that one object.
        com.a.a.l request = TaskApi.getTaskHistory(task, future, future);
        BuildiumApplication.getRequestQueue().a(request);
    }

    public List<TaskUpdate> getResult() {
        try {
            result = future.get();

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            a.a.a.c.a().e(new LoadErrorEvent(LoadType.TASK_UPDATES, e.getCause()));
        }

        // On failure the previously loaded result is handed back
        return (List<TaskUpdate>) result;
    }
}
