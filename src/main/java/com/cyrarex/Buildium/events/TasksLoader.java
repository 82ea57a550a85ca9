/*
 * Loads a list of tasks and turns it into list rows with section headers. The constructor queues a
 * TaskApi.getTasks request at once, and loadInBackground() delegates to getResult. getResult reads the task list
 * from taskFuture and walks it in the order received, adding a SectionHeaderItem each time the
 * group header from TaskUtils changes and a TaskItem for every task. A failed request is reported
 * as a LoadType.TASK LoadErrorEvent.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.tasks.PersonRole;
import com.cyrarex.Buildium.tasks.TaskItem;
import com.cyrarex.Buildium.tasks.TaskListMode;
import com.cyrarex.Buildium.tasks.TaskUtils;
import com.cyrarex.Buildium.views.DetailAdapter.ListItem;
import com.cyrarex.Buildium.views.DetailAdapter.SectionHeaderItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TasksLoader extends CachedLoader {
    private final String sortOrder;

    private final String listName;
    final DateFormat dateFormat = BuildiumApplication.getShortDateFormat();

    private final com.android.volley.toolbox.RequestFuture<List<Task>> taskFuture;

    @Override
    public Object loadInBackground() {
        return getResult();
    }

    public TasksLoader(Context context,
                       int page,
                       PersonRole personRole,
                       long id,
                       TaskListMode listMode,
                       String selectedFilterId,
                       String sortBy,
                       boolean includeCompleted,
                       String listName) {
        super(context);

        // The sort order is kept as sortOrder and passed to TaskUtils.getGroupHeader for
        // every task.
        sortOrder = sortBy;
        this.listName = listName;

        taskFuture = com.android.volley.toolbox.RequestFuture.newFuture();
        com.android.volley.Request request = TaskApi.getTasks(page, personRole, id, listMode, selectedFilterId, sortBy, includeCompleted, taskFuture, taskFuture);

        BuildiumApplication.getRequestQueue().add(request);
    }

    public List<ListItem> getResult() {
        try {
            List<Task> tasks = taskFuture.get();
            List<ListItem> taskList = new ArrayList<>(tasks.size());
            // result is replaced only after the get succeeds; an empty task list yields an empty
            // row list with no headers.
            cachedResult = taskList;

            String previousHeader;
            // Starting from null makes the first task always open a section; for example headers
            // A, A, B give the rows header A, task, task, header B, task.
            previousHeader = null;

            for (Task task : tasks) {
                String header = TaskUtils.getGroupHeader(task, sortOrder, dateFormat);
                // Completed and Closed headers gain the suffix before the comparison below, so
                // consecutive tasks under the same suffixed header still share one section.
                if(header.equals("Completed") || header.equals("Closed")) {
                    header = header + " today";
                }

                // Start a new section whenever the group header changes
                if (!header.equals(previousHeader)) {
                    taskList.add(new SectionHeaderItem(header));
                    previousHeader = header;
                }

                taskList.add(new TaskItem(BuildiumApplication.getInstance(), task, listName));
            }

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.TASK, e.getCause()));
        }

        return (List<ListItem>) cachedResult;
    }
}
