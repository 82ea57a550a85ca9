/*
 * Builds the HTTP calls for tasks, their history updates and work orders, all against the host
 * from BuildiumApi.getHostUrl(). Methods that return a Volley request leave queuing to the caller.
 * Methods returning void add their request to the shared application queue themselves. Reads go to
 * the DataServices endpoints and unwrap the reply with JsonUtils.getDataObject before building
 * model objects. Writes send JSON bodies to the Api endpoints and hand back the raw string reply,
 * and deletes use the v2 paths and report success as null. buildTaskQuery and the work-order
 * serializers are the public helpers that getTasks and saveWorkOrder depend on.
 */
package com.cyrarex.Buildium.api;

import android.content.Context;

import com.android.volley.Request;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.JsonConvertible;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.tasks.PersonRole;
import com.cyrarex.Buildium.tasks.TaskListMode;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskApi {

    /**
     * Body for editing an existing task history entry; editTaskResponse nests its JSON under a
     * "model" key, and the keys use the server's PascalCase names.
     */
    public static class TaskHistoryModel implements JsonConvertible {

        public long taskId;
        public long taskHistoryId;
        public String comment;
        public boolean showUpdateToUser;
        public boolean sendNotifications;
        public List<UploadedFile> attachments;

        @Override
        public JSONObject toJson() {
            HashMap<String, Object> map = new HashMap<>();

            map.put("TaskId", taskId);
            map.put("TaskHistoryId", taskHistoryId);
            map.put("Comment", comment);
            map.put("ShowUpdateToUser", showUpdateToUser);
            map.put("SendNotifications", sendNotifications);

            // A null or empty attachment list leaves the Attachments key out entirely instead of
            // sending an empty array.
            List<JSONObject> attachmentsJson = new ArrayList<>();
            if (attachments != null) {
                for (UploadedFile attachment : attachments) {
                    attachmentsJson.add(attachment.toJson());
                }
            }

            if (!attachmentsJson.isEmpty()) {
                map.put("Attachments", new JSONArray(attachmentsJson));
            }

            return new JSONObject(map);
        }
    }

    /**
     * Returns an unqueued GET for one page of up to 50 tasks, so the caller must add it to a
     * queue. Paging, sorting and filtering all come from buildTaskQuery, and only the items of the
     * parsed ResultList are passed to the listener.
     */
    public static com.android.volley.Request<?> getTasks(int page, PersonRole role, long roleId,
                                     TaskListMode mode, String selectedFilterId,
                                     String sortBy, boolean includeCompleted,
                                     final com.android.volley.Response.Listener<List<Task>> listener,
                                     final com.android.volley.Response.ErrorListener errorListener) {

        // This flag picks taskSearchOptionTypeId in buildTaskQuery: "0" when the user holds any
        // view level for this permission, "1" otherwise, except that MY_TASKS under the ALL role
        // always uses "1".
        boolean hasUserTasks = SignInPrefs.getPermissionMap().hasAnyViewLevel(5030);
        HashMap<String, String> urlParams = buildTaskQuery(page, role, roleId, mode, selectedFilterId, sortBy,
                includeCompleted, hasUserTasks);

        return BuildiumApi.jsonRequest(Request.Method.GET, BuildiumApi.getHostUrl() +
                "/Manager/DataServices/Public/Task.svc/GetTasks?" + BuildiumApi.toQueryString(urlParams),
                null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        ResultList<Task> tasks = Task.listFromJson(JsonUtils.getDataObject(jsonObject));
                        listener.onResponse(tasks.getItems());
                    }
                },
                errorListener
        );
    }

    /**
     * Fetches one task by id with the same $expand set as the list query, so category, priority,
     * status, type and the work order with its details come back inline.
     */
    public static com.android.volley.Request<?> getTask(long taskId, final com.android.volley.Response.Listener<Task> listener, com.android.volley.Response.ErrorListener errorListener) {
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("$expand", "TaskCategory,TaskPriority,TaskStatus,TaskType,WorkOrder,WorkOrder/Details");
        urlParams.put("$format", "JSON");

        // The id is substituted after the query string is built; Locale.US keeps the %d digits
        // ASCII whatever the device locale.
        String pattern = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Task.svc/Tasks(%d)?" + BuildiumApi.toQueryString(urlParams);

        return BuildiumApi.jsonRequest(Request.Method.GET, String.format(Locale.US, pattern, taskId), null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        Task task = Task.fromJson(JsonUtils.getDataObject(obj));
                        listener.onResponse(task);
                    }
                },
                errorListener);
    }

    /**
     * Builds the request through getTask and enqueues it at once; the caller gets no request
     * handle back to cancel it.
     */
    @Deprecated
    public static void fetchTask(long id, final com.android.volley.Response.Listener<Task> listener, com.android.volley.Response.ErrorListener errorListener) {

        com.android.volley.Request<?> request = TaskApi.getTask(id, listener, errorListener);

        BuildiumApplication.getRequestQueue().add(request);
    }

    /**
     * Sends the caller's map as the JSON body with PUT to AddTask and enqueues it immediately; the
     * listener receives the server's reply body as a string.
     */
    public static void addTask(HashMap<String, Object> parameters, final com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        String requestJson = new JSONObject(parameters).toString();

        DebugLog.debug("new-task", requestJson);

        com.android.volley.toolbox.JsonRequest<String> request = BuildiumApi.stringRequest(
                Request.Method.PUT,
                BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/AddTask",
                requestJson,
                listener,
                errorListener
        );

        BuildiumApplication.getRequestQueue().add(request);
    }

    /**
     * Same flow as addTask but with POST to UpdateTask, and the map holds only strings, so every
     * field goes out as a JSON string value.
     */
    public static void updateTask(HashMap<String, String> parameters, final com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        String requestJson = new JSONObject(parameters).toString();

        DebugLog.debug("update-task", requestJson);

        com.android.volley.toolbox.JsonRequest<String> request = BuildiumApi.stringRequest(
                Request.Method.POST,
                BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/UpdateTask",
                requestJson,
                listener,
                errorListener
        );

        BuildiumApplication.getRequestQueue().add(request);
    }

    /**
     * Returns an unqueued DELETE on the v2 task path; the reply body is ignored and the listener
     * is called with null on success.
     */
    public static com.android.volley.Request<?> deleteTask(long taskId, final com.android.volley.Response.Listener<Void> listener,
                                       com.android.volley.Response.ErrorListener errorListener) {
        return BuildiumApi.stringRequest(Request.Method.DELETE,
                BuildiumApi.getHostUrl() + String.format(Locale.US, "/Manager/api/v2/tasks/%d", taskId),
                null,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        listener.onResponse(null);
                    }
                },
                errorListener);
    }

    /**
     * The attachment is addressed through both its task and its history entry, e.g. task 7, update
     * 12, attachment 3 gives /Manager/api/v2/tasks/7/updates/12/attachments/3.
     */
    public static com.android.volley.Request<?> deleteTaskAttachment(long taskId, long historyId, long attachmentId,
                                                 final com.android.volley.Response.Listener<Void> listener,
                                                 com.android.volley.Response.ErrorListener errorListener) {
        return BuildiumApi.stringRequest(Request.Method.DELETE,
                BuildiumApi.getHostUrl() + String.format(Locale.US, "/Manager/api/v2/tasks/%d/updates/%d/attachments/%d",
                        taskId, historyId, attachmentId),
                null,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        listener.onResponse(null);
                    }
                },
                errorListener);
    }

    /**
     * Requests a task's full history, hidden updates included, with status and attachments
     * expanded; the task object is used only for its id.
     */
    public static com.android.volley.Request<?> getTaskHistory(Task task, final com.android.volley.Response.Listener<List<TaskUpdate>> listener, com.android.volley.Response.ErrorListener errorListener) {

        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("$expand", "TaskStatus,Attachments");
        urlParams.put("$format", "JSON");
        urlParams.put("taskId", String.valueOf(task.getId()));
        urlParams.put("getHiddenUpdates", "true");

        String pattern = BuildiumApi.getHostUrl() + "/Manager/DataServices/Public/Task.svc/GetTaskHistory?" + BuildiumApi.toQueryString(urlParams);

        return BuildiumApi.jsonRequest(Request.Method.GET, pattern, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        ResultList<TaskUpdate> taskUpdates = TaskUpdate.listFromJson(JsonUtils.getDataObject(obj));
                        listener.onResponse(taskUpdates.getItems());
                    }
                },
                errorListener);
    }

    /**
     * Posts a new history entry built from the caller's map to RespondToTask and enqueues it right
     * away; the listener receives the raw reply string.
     */
    public static void respondToTask(Context ctx, HashMap<String, Object> parameters, final com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {

        ctx.getApplicationContext();

        String requestJson = new JSONObject(parameters).toString();

        DebugLog.debug("new-task-history", requestJson);

        com.android.volley.toolbox.JsonRequest<String> respondRequest = BuildiumApi.stringRequest(
                Request.Method.POST,
                BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/RespondToTask",
                requestJson,
                listener,
                errorListener
        );

        BuildiumApplication.getRequestQueue().add(respondRequest);
    }

    /**
     * Wraps the model in a single "model" property, giving a body like
     * {"model":{"TaskId":...,"Comment":...}}, then posts it to EditTaskResponse and enqueues it.
     */
    public static void editTaskResponse(Context ctx, TaskHistoryModel model, final com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {

        ctx.getApplicationContext();

        HashMap<String, Object> requestMap = new HashMap<>(1);
        requestMap.put("model", model.toJson());

        String requestJson = new JSONObject(requestMap).toString();

        DebugLog.debug("edit-task-history", requestJson);

        com.android.volley.toolbox.JsonRequest<String> editRequest = BuildiumApi.stringRequest(
                Request.Method.POST,
                BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/EditTaskResponse",
                requestJson,
                listener,
                errorListener
        );

        BuildiumApplication.getRequestQueue().add(editRequest);
    }

    /**
     * Picks the endpoint from the work order id: a positive id means an existing record, sent by
     * POST to UpdateWorkOrder, while zero or a negative id means a new one, sent by PUT to
     * AddWorkOrder. Both branches send the same body from toWorkOrderRequest and enqueue
     * immediately.
     */
    public static void saveWorkOrder(long taskId, Task.WorkOrder workOrder, boolean sendEmail,
                               final com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        String wo = toWorkOrderRequest(taskId, workOrder, sendEmail).toString();

        DebugLog.debug("save-work-order", wo);

        com.android.volley.toolbox.JsonRequest<String> workOrderRequest;

        if (workOrder.getId() > 0) {
            // update existing
            workOrderRequest = BuildiumApi.stringRequest(
                    Request.Method.POST,
                    BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/UpdateWorkOrder",
                    wo,
                    listener,
                    errorListener
            );
            } else {
            // create new WO
            workOrderRequest = BuildiumApi.stringRequest(
                    Request.Method.PUT,
                    BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/AddWorkOrder",
                    wo,
                    listener,
                    errorListener
            );
        }

        BuildiumApplication.getRequestQueue().add(workOrderRequest);
    }

    /**
     * Deletes a task's work order, addressed by the task id alone with no work order id in the
     * path; the listener gets null on success.
     */
    public static com.android.volley.Request<?> deleteWorkOrder(long taskId, final com.android.volley.Response.Listener<Void> listener,
                                            com.android.volley.Response.ErrorListener errorListener) {
        return BuildiumApi.stringRequest(Request.Method.DELETE,
                BuildiumApi.getHostUrl() + String.format(Locale.US, "/Manager/api/v2/tasks/%d/workorder", taskId),
                null,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        listener.onResponse(null);
                    }
                },
                errorListener);
    }

    /**
     * The task id is put in as a string, so the body is e.g. {"taskId":"42"} rather than a JSON
     * number.
     */
    public static void sendVendorEmail(long taskId, final com.android.volley.Response.Listener<String> listener,
                                 com.android.volley.Response.ErrorListener errorListener) {

        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("taskId", String.valueOf(taskId));

        String requestJson = new JSONObject(requestMap).toString();

        com.android.volley.toolbox.JsonRequest<String> workOrderRequest = BuildiumApi.stringRequest(
                Request.Method.POST,
                BuildiumApi.getHostUrl() + "/Manager/Api/Public/Task.svc/JSON/SendVendorEmail",
                requestJson,
                listener,
                errorListener
        );

        BuildiumApplication.getRequestQueue().add(workOrderRequest);
    }
    
    /**
     * Shared body for both work-order endpoints: the task id, the serialized work order under
     * workOrderModel and the email flag.
     */
    public static JSONObject toWorkOrderRequest(long taskId, Task.WorkOrder workOrder, boolean sendEmail) {
        HashMap<String, Object> modelJson = new HashMap<>();
        modelJson.put("taskId", taskId);
        modelJson.put("workOrderModel", workOrderToJson(workOrder));
        modelJson.put("sendWorkOrderEmail", sendEmail);
        return new JSONObject(modelJson);
    }

    /**
     * Copies the work order's getters onto the server's PascalCase keys. Details is sent as an
     * array even when there are no line items, in which case it is empty. getDetails() must return
     * a non-null value or this throws.
     */
    public static JSONObject workOrderToJson(Task.WorkOrder workOrder) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("Id", workOrder.getId());
        map.put("VendorUserId", workOrder.getVendorUserId());
        map.put("InvoiceNumber", workOrder.getInvoiceNumber());
        map.put("ChargeableTo", workOrder.getChargeableTo());
        map.put("EntryAllowed", workOrder.getEntryAllowed());
        map.put("EntryNotes", workOrder.getEntryNotes());
        map.put("EntryContactUserId", workOrder.getEntryContactUserId());
        map.put("WorkDetails", workOrder.getWorkDetails());
        map.put("VendorNotes", workOrder.getVendorNotes());
        map.put("IsBilled", workOrder.isBilled());

        List<JSONObject> lineItems = new ArrayList<>();
        for (Task.WorkOrder.LineItem item : workOrder.getDetails().getItems()) {
            lineItems.add(item.toJson());
        }
        map.put("Details", new JSONArray(lineItems));

        return new JSONObject(map);
    }
    
    /**
     * Builds the query map for one task list page. Under the ALL role it uses the caller's sortBy,
     * list mode, filter id and includeCompleted. Any other role ignores all four, applies a fixed
     * order and the open-or-updated-today filter, and scopes by roleId instead. Both branches
     * finish with the shared $expand, $format and paging keys.
     */
    public static HashMap<String, String> buildTaskQuery(int pageNum, PersonRole role, long roleId, TaskListMode mode,
                                                          String selectedFilterId, String sortBy, boolean includeCompleted,
                                                          boolean hasUserTasks) {

        HashMap<String, String> urlParams = new HashMap<>();

        if (role == PersonRole.ALL) {
            urlParams.put("$orderby", sortBy);

            String searchOptionTypeId;
            // MY_TASKS fixes the search type at "1"; every other mode follows the permission flag.
            if (mode == TaskListMode.MY_TASKS) {
                searchOptionTypeId = "1";
            } else {
                searchOptionTypeId = hasUserTasks ? "0" : "1";
            }
            urlParams.put("taskSearchOptionTypeId", searchOptionTypeId);

            // INCOMING_TASKS asks for tasks assigned to user "0". ASSIGNED_TASKS uses the selected
            // user id, and a null filter id leaves assignedToUserId out, so the list is not
            // narrowed by assignee.
            if (mode == TaskListMode.INCOMING_TASKS) {
                urlParams.put("assignedToUserId", "0");
            }

            if (mode == TaskListMode.ASSIGNED_TASKS && selectedFilterId != null) {
                urlParams.put("assignedToUserId", selectedFilterId);
            }

            // A null filter id under BY_CATEGORY likewise sends no categoryId.
            if (mode == TaskListMode.BY_CATEGORY && selectedFilterId != null) {
                urlParams.put("categoryId", selectedFilterId);
            }


            // With includeCompleted only statuses 3 and 5 are requested, with no date limit.
            if (includeCompleted) {
                urlParams.put("$filter", "TaskStatus/Id+eq+3+or+TaskStatus/Id+eq+5");
            } else {
                // The cutoff is midnight in GMT, not device time: at 21:00 on a device five hours
                // behind GMT it is already the next day in GMT, so the cutoff is that next day's
                // midnight.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                String gmtDate = dateFormatter.format(new Date());
                // statuses 1, 2 and 4, or statuses 3 and 5 updated since the start of today (GMT)
                urlParams.put("$filter", "(TaskStatus/Id+eq+1+or+TaskStatus/Id+eq+2+or+TaskStatus/Id+eq+4)+or+((TaskStatus/Id+eq+3+or+TaskStatus/Id+eq+5)+and+LastUpdated+gt+DateTime'" + gmtDate + "T00:00:00')");
            }

        } else {
            // Fixed order: ascending sortable due date, then descending priority id, then most
            // recently updated first.
            urlParams.put("$orderby", "SortableDueDate,TaskPriority/Id+desc,LastUpdated+desc");

            String searchOptionTypeId = hasUserTasks ? "0" : "1";
            urlParams.put("taskSearchOptionTypeId", searchOptionTypeId);

            // Same GMT-midnight cutoff as the ALL branch, applied whatever includeCompleted says.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String gmtDate = dateFormatter.format(new Date());

            urlParams.put("$filter", "(TaskStatus/Id+eq+1+or+TaskStatus/Id+eq+2+or+TaskStatus/Id+eq+4)+or+((TaskStatus/Id+eq+3+or+TaskStatus/Id+eq+5)+and+LastUpdated+gt+DateTime'" + gmtDate + "T00:00:00')");

            // roleId goes under a key chosen by role. TENANT and OWNER both use requestingUserId,
            // and any role not listed adds no scoping key.
            switch (role) {
                case PROPERTY:
                    urlParams.put("propertyId", String.valueOf(roleId));

                    break;
                case VENDOR:
                    urlParams.put("vendorUserId", String.valueOf(roleId));
                    break;
                case STAFF:
                    urlParams.put("assignedToUserId", String.valueOf(roleId));
                    break;
                case TENANT:
                case OWNER:
                    urlParams.put("requestingUserId", String.valueOf(roleId));
                    break;
                default:
                    break;
            }
        }


        urlParams.put("$expand", "TaskCategory,TaskPriority,TaskStatus,TaskType,WorkOrder,WorkOrder/Details");
        urlParams.put("$format", "JSON");
        // Pages hold a fixed 50 rows and are zero-based: page 0 skips 0 rows, page 3 skips 150.
        urlParams.put("$top", String.valueOf(50));
        urlParams.put("$skip", String.valueOf(pageNum * 50));
        return urlParams;
    }
}
