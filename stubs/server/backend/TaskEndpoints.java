/*
 * Backend replacement: the task endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer. Tasks (T1-T9), work orders (T10-T13), attachment uploads (FL3)
 * and the file stream (IM5). Tasks are kept whole in state "tasks" (with their WorkOrder), updates
 * in "taskHistory", uploaded bytes in "uploads" (base64 by physical file name), e-mails sent to
 * vendors in "vendorEmails".
 */
package backend;

import static backend.Endpoints.find;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


final class TaskEndpoints {
    private static final String DATA = "/Manager/DataServices/Public/Task.svc/";
    private static final String RPC = "/Manager/Api/Public/Task.svc/JSON/";
    /** Sortable due date of a task without one: last. */
    private static final long NO_DUE_DATE = 4102444800000L;

    private TaskEndpoints() {
    }

    static void register(final BackendServer server) {
        // T1: a page of tasks, filtered and sorted as the query asks
        server.route(DATA + "GetTasks", true, call -> {
            List<JSONObject> found = new ArrayList<>();
            JSONArray tasks = call.state.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (matches(task, call.query, call.userId)) {
                    found.add(withVendorEmail(call.state, task));
                }
            }
            found.sort(order(call.query.get("$orderby")));
            int skip = Integer.parseInt(call.query.getOrDefault("$skip", "0"));
            int top = Integer.parseInt(call.query.getOrDefault("$top", "50"));
            JSONArray page = new JSONArray();
            for (int i = skip; i < found.size() && i < skip + top; i++) {
                page.put(found.get(i));
            }
            return BackendServer.Reply.json(Endpoints.envelope(page));
        });

        // T2: one task
        server.route(DATA + "Tasks\\((\\d+)\\)", true, call -> {
            JSONObject task = find(call.state.getJSONArray("tasks"), call.id(1));
            return task == null ? BackendServer.Reply.text(404, "")
                    : BackendServer.Reply.json(new JSONObject().put("d", withVendorEmail(call.state, task)));
        });

        // T3: a new task; the answer is its id, bare digits
        server.route(RPC + "AddTask", true, call -> {
            JSONObject body = call.json();
            long now = System.currentTimeMillis();
            long id = nextId(call.state.getJSONArray("tasks"), 400);
            JSONObject task = new JSONObject()
                    .put("Id", id)
                    .put("TaskType", lookup(call.state, "TaskTypes", body.getLong("taskTypeId")))
                    .put("DateCreated", date(now))
                    .put("HasWorkOrder", false)
                    .put("WorkOrder", JSONObject.NULL);
            setContact(task, body);
            task.put("Subject", body.optString("subject"));
            task.put("PropertyId", body.optLong("propertyId"));
            task.put("UnitId", body.optLong("unitId"));
            task.put("TaskCategory", lookup(call.state, "TaskCategories", body.getLong("categoryId")));
            task.put("RequestedByUserId", body.optLong("requestedByUserId"));
            applyResponse(call.state, task, body, now);
            call.state.getJSONArray("tasks").put(task);
            // the description and the photos become the task's first update
            JSONObject update = newUpdate(call.state, task, call.userId, now)
                    .put("Comment", body.optString("description"))
                    .put("Attachments", Endpoints.results(attachments(body.optJSONArray("attachments"), null)));
            call.state.getJSONArray("taskHistory").put(update);
            return BackendServer.Reply.text(200, String.valueOf(id));
        });

        // T4: the task's subject, contact, property, unit and category
        server.route(RPC + "UpdateTask", true, call -> {
            JSONObject body = call.json();
            JSONObject task = existing(call.state, body.getLong("taskId"));
            task.put("Subject", body.optString("subject"));
            setContact(task, body);
            if (body.has("propertyId")) {
                task.put("PropertyId", body.getLong("propertyId"));
            }
            if (body.has("unitId")) {
                task.put("UnitId", body.getLong("unitId"));
            }
            task.put("TaskCategory", lookup(call.state, "TaskCategories", body.getLong("categoryId")));
            task.put("LastUpdated", date(System.currentTimeMillis()));
            return BackendServer.Reply.text(200, "");
        });

        // T5: a task goes, with its updates
        server.route("/Manager/api/v2/tasks/(\\d+)", true, call -> {
            if (!"DELETE".equals(call.method)) {
                return BackendServer.Reply.text(405, "");
            }
            existing(call.state, call.id(1));
            remove(call.state.getJSONArray("tasks"), "Id", call.id(1));
            remove(call.state.getJSONArray("taskHistory"), "TaskId", call.id(1));
            return BackendServer.Reply.text(200, "");
        });

        // T6: the updates of a task, newest first
        server.route(DATA + "GetTaskHistory", true, call -> {
            long taskId = Long.parseLong(call.query.get("taskid"));
            List<JSONObject> found = new ArrayList<>();
            JSONArray history = call.state.getJSONArray("taskHistory");
            for (int i = 0; i < history.length(); i++) {
                if (history.getJSONObject(i).getLong("TaskId") == taskId) {
                    found.add(history.getJSONObject(i));
                }
            }
            found.sort(Comparator.comparingLong((JSONObject u) -> millis(u.optString("DateCreated"), 0))
                    .thenComparingLong(u -> u.optLong("Id")).reversed());
            return BackendServer.Reply.json(Endpoints.envelope(new JSONArray(found)));
        });

        // T7: a new update, whose status, priority, due date and assignee the task takes
        server.route(RPC + "RespondToTask", true, call -> {
            JSONObject body = call.json();
            JSONObject task = existing(call.state, body.getLong("taskId"));
            long now = System.currentTimeMillis();
            applyResponse(call.state, task, body, now);
            JSONObject update = shared(call.state, task, newUpdate(call.state, task, call.userId, now),
                    Boolean.parseBoolean(body.optString("shareComment", "false")))
                    .put("Comment", body.optString("comment"))
                    .put("Attachments", Endpoints.results(attachments(body.optJSONArray("attachments"), null)));
            call.state.getJSONArray("taskHistory").put(update);
            return BackendServer.Reply.text(200, "");
        });

        // T8: one attachment of an update goes
        server.route("/Manager/api/v2/tasks/(\\d+)/updates/(\\d+)/attachments/(\\d+)", true, call -> {
            JSONObject update = find(call.state.getJSONArray("taskHistory"), call.id(2));
            if (update == null || update.getLong("TaskId") != call.id(1)) {
                return BackendServer.Reply.text(404, "");
            }
            remove(update.getJSONObject("Attachments").getJSONArray("results"), "Id", call.id(3));
            return BackendServer.Reply.text(200, "");
        });

        // T9: an update's comment, sharing and attachments change
        server.route(RPC + "EditTaskResponse", true, call -> {
            JSONObject model = call.json().getJSONObject("model");
            JSONObject update = find(call.state.getJSONArray("taskHistory"), model.getLong("TaskHistoryId"));
            if (update == null || update.getLong("TaskId") != model.getLong("TaskId")) {
                return BackendServer.Reply.text(404, "");
            }
            JSONObject user = person(call.state, call.userId);
            shared(call.state, existing(call.state, model.getLong("TaskId")), update, model.optBoolean("ShowUpdateToUser"))
                    .put("Comment", model.optString("Comment"))
                    .put("Attachments", Endpoints.results(attachments(model.optJSONArray("Attachments"),
                            update.getJSONObject("Attachments").getJSONArray("results"))))
                    .put("IsModified", true)
                    .put("DateModified", date(System.currentTimeMillis()))
                    .put("LastModifiedByUserId", call.userId)
                    .put("LastModifiedByFullName", fullName(user));
            return BackendServer.Reply.text(200, "");
        });

        // T10, T11: the task's work order is written whole
        server.route(RPC + "(AddWorkOrder|UpdateWorkOrder)", true, call -> {
            JSONObject body = call.json();
            JSONObject task = existing(call.state, body.getLong("taskId"));
            JSONObject model = body.getJSONObject("workOrderModel");
            JSONObject previous = task.optJSONObject("WorkOrder");
            long id = model.optLong("Id");
            if (id <= 0) {
                id = previous != null ? previous.getLong("Id") : 900 + task.getLong("Id");
            }
            JSONArray details = model.optJSONArray("Details");
            JSONArray items = new JSONArray();
            long nextDetail = details == null ? id * 10 : Math.max(id * 10, nextId(details, 0) - 1);
            for (int i = 0; details != null && i < details.length(); i++) {
                JSONObject item = details.getJSONObject(i);
                long detailId = item.optLong("Id");
                items.put(Endpoints.pick(item, "Quantity", "GLAccountId", "Memo", "UnitPrice")
                        .put("Id", detailId > 0 ? detailId : ++nextDetail));
            }
            JSONObject workOrder = Endpoints.pick(model, "VendorUserId", "InvoiceNumber", "ChargeableTo",
                    "EntryAllowed", "EntryNotes", "EntryContactUserId", "WorkDetails", "VendorNotes", "IsBilled")
                    .put("Id", id)
                    .put("Details", Endpoints.results(items));
            task.put("WorkOrder", workOrder)
                    .put("HasWorkOrder", true)
                    .put("VendorId", model.optLong("VendorUserId"))
                    .put("LastUpdated", date(System.currentTimeMillis()));
            if (body.optBoolean("sendWorkOrderEmail")) {
                sendVendorEmail(call.state, task);
            }
            return BackendServer.Reply.text(200, "");
        });

        // T12: the task's work order goes
        server.route("/Manager/api/v2/tasks/(\\d+)/workorder", true, call -> {
            JSONObject task = existing(call.state, call.id(1));
            task.put("WorkOrder", JSONObject.NULL).put("HasWorkOrder", false).put("VendorId", 0);
            return BackendServer.Reply.text(200, "");
        });

        // T13: the work order is e-mailed to its vendor
        server.route(RPC + "SendVendorEmail", true, call -> {
            JSONObject task = existing(call.state, Long.parseLong(call.json().getString("taskId")));
            if (task.optJSONObject("WorkOrder") == null) {
                return BackendServer.Reply.text(400, "");
            }
            sendVendorEmail(call.state, task);
            return BackendServer.Reply.text(200, "");
        });

        // FL3: uploaded files are kept; the answer names them
        server.route("/Manager/Upload/Public/UploadHandler.ashx", false, call -> {
            JSONArray files = new JSONArray();
            JSONObject uploads = uploads(call.state);
            for (Part part : parts(call.body)) {
                long id = 5000 + uploads.length() + 1;
                String physical = "upload-" + id + "-" + part.fileName;
                uploads.put(physical, Base64.getEncoder().encodeToString(part.data));
                files.put(new JSONObject().put("Id", id).put("OriginalFileName", part.fileName)
                        .put("PhysicalFileName", physical).put("Size", part.data.length));
            }
            return BackendServer.Reply.json(new JSONObject().put("files", files));
        });

    }

    /** Whether the task passes the T1 query: its $filter, the user's tasks and the named ids. */
    static boolean matches(JSONObject task, java.util.Map<String, String> query, long userId) throws JSONException {
        long status = task.getJSONObject("TaskStatus").getLong("Id");
        String filter = query.getOrDefault("$filter", "");
        boolean closed = status == 3 || status == 5;
        Matcher since = Pattern.compile("LastUpdated gt DateTime'([0-9-]+)T").matcher(filter);
        if (since.find()) {
            if (closed && millis(task.optString("LastUpdated"), 0) <= day(since.group(1))) {
                return false;
            }
        } else if (filter.contains("TaskStatus/Id eq 3") && !closed) {
            return false;
        }
        if ("1".equals(query.get("tasksearchoptiontypeid")) && task.optLong("AssignedToUserId") != userId) {
            return false;
        }
        return same(query, "assignedtouserid", task.optLong("AssignedToUserId"))
                && same(query, "categoryid", task.getJSONObject("TaskCategory").getLong("Id"))
                && same(query, "propertyid", task.optLong("PropertyId"))
                && same(query, "vendoruserid", task.optLong("VendorId"))
                && same(query, "requestinguserid", task.optLong("RequestedByUserId"));
    }

    private static boolean same(java.util.Map<String, String> query, String key, long value) {
        String wanted = query.get(key);
        return wanted == null || Long.parseLong(wanted.trim()) == value;
    }

    /** The $orderby of T1: keys SortableDueDate, LastUpdated, TaskPriority/Id, TaskStatus/Text, each maybe desc. */
    static Comparator<JSONObject> order(String orderBy) {
        Comparator<JSONObject> result = (a, b) -> 0;
        if (orderBy == null) {
            return result;
        }
        for (String term : orderBy.split(",")) {
            String[] words = term.trim().split(" +");
            Comparator<JSONObject> key;
            switch (words[0]) {
                case "SortableDueDate":
                    key = Comparator.comparingLong(t -> millis(t.optString("SortableDueDate"), NO_DUE_DATE));
                    break;
                case "LastUpdated":
                    key = Comparator.comparingLong(t -> millis(t.optString("LastUpdated"), 0));
                    break;
                case "TaskPriority/Id":
                    key = Comparator.comparingLong(t -> t.optJSONObject("TaskPriority").optLong("Id"));
                    break;
                case "TaskStatus/Text":
                    key = Comparator.comparing(t -> t.optJSONObject("TaskStatus").optString("Text"));
                    break;
                default:
                    continue;
            }
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? key.reversed() : key);
        }
        return result;
    }

    /** Status, priority, due date and assignee of AddTask / RespondToTask. */
    private static void applyResponse(JSONObject state, JSONObject task, JSONObject body, long now) throws JSONException {
        task.put("TaskStatus", lookup(state, "TaskStatuses", body.getLong("statusId")));
        task.put("TaskPriority", lookup(state, "TaskPriorities", body.getLong("priorityId")));
        if (body.has("dueDate")) {
            task.put("DueDate", body.getString("dueDate"));
        }
        task.put("SortableDueDate", task.has("DueDate") ? task.getString("DueDate") : date(NO_DUE_DATE));
        if (body.has("assignedToUserId")) {
            task.put("AssignedToUserId", body.getLong("assignedToUserId"));
        } else if (!task.has("AssignedToUserId")) {
            task.put("AssignedToUserId", 0);
        }
        task.put("LastUpdated", date(now));
    }

    private static void setContact(JSONObject task, JSONObject body) throws JSONException {
        task.put("RequestedByContactName", body.optString("requestedByContactName").trim())
                .put("RequestedByContactEmail", body.optString("requestedByContactEmail"))
                .put("RequestedByContactHomePhone", body.optString("requestedByContactHomePhone"))
                .put("RequestedByContactWorkPhone", body.optString("requestedByContactWorkPhone"))
                .put("RequestedByContactMobilePhone", body.optString("requestedByContactMobilePhone"));
    }

    private static JSONObject newUpdate(JSONObject state, JSONObject task, long userId, long now) throws JSONException {
        JSONObject assigned = person(state, task.optLong("AssignedToUserId"));
        return new JSONObject()
                .put("Id", nextId(state.getJSONArray("taskHistory"), 600))
                .put("TaskId", task.getLong("Id"))
                .put("DateCreated", date(now))
                .put("TaskStatus", task.getJSONObject("TaskStatus"))
                .put("CreatedByUserId", userId)
                .put("CreatedByFullName", fullName(person(state, userId)))
                .put("AssignedToUserId", task.optLong("AssignedToUserId"))
                .put("AssignedToFullName", fullName(assigned))
                .put("ShowUpdateToUser", false)
                .put("IsModified", false);
    }

    /** Whether the update is shown to the task's resident (its requester), and the line that says so. */
    private static JSONObject shared(JSONObject state, JSONObject task, JSONObject update, boolean shared) throws JSONException {
        String resident = fullName(person(state, task.optLong("RequestedByUserId")));
        return update.put("ShowUpdateToUser", shared)
                .put("SharedText", shared ? ("Shared with " + resident).trim() : "");
    }

    /** ATT records for the attachments of a request; those whose Id is among the old ones stay as they were. */
    private static JSONArray attachments(JSONArray given, JSONArray old) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject file = given.getJSONObject(i);
            JSONObject kept = old == null ? null : find(old, file.optLong("Id"));
            if (kept != null) {
                result.put(kept);
                continue;
            }
            String physical = file.getString("PhysicalFileName");
            Matcher number = Pattern.compile("upload-(\\d+)-").matcher(physical);
            String original = file.optString("OriginalFileName", physical);
            String lower = original.toLowerCase(Locale.US);
            boolean image = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
            result.put(new JSONObject()
                    .put("Id", number.find() ? Long.parseLong(number.group(1)) : file.optLong("Id"))
                    .put("FileName", original)
                    .put("FileType", image ? "Image" : "File")
                    .put("ThumbnailFileName", physical)
                    .put("FileSize", String.valueOf(file.optInt("Size")))
                    .put("OriginalFileName", original)
                    .put("PhysicalFileName", physical)
                    .put("Size", file.optInt("Size")));
        }
        return result;
    }

    private static void sendVendorEmail(JSONObject state, JSONObject task) throws JSONException {
        JSONObject workOrder = task.getJSONObject("WorkOrder");
        JSONObject vendor = person(state, workOrder.optLong("VendorUserId"));
        if (!state.has("vendorEmails")) {
            state.put("vendorEmails", new JSONArray());
        }
        state.getJSONArray("vendorEmails").put(new JSONObject()
                .put("TaskId", task.getLong("Id"))
                .put("To", vendor == null ? "" : vendor.optString("EmailAddress")));
    }

    /** A copy of the task whose work order carries its vendor's e-mail address. */
    private static JSONObject withVendorEmail(JSONObject state, JSONObject task) throws JSONException {
        JSONObject copy = new JSONObject(task.toString());
        JSONObject workOrder = copy.optJSONObject("WorkOrder");
        if (workOrder != null) {
            JSONObject vendor = person(state, workOrder.optLong("VendorUserId"));
            workOrder.put("VendorEmail", vendor == null ? "" : vendor.optString("EmailAddress"));
        }
        return copy;
    }

    private static JSONObject existing(JSONObject state, long taskId) throws JSONException {
        JSONObject task = find(state.getJSONArray("tasks"), taskId);
        if (task == null) {
            throw new JSONException("No task " + taskId);
        }
        return task;
    }

    private static JSONObject lookup(JSONObject state, String list, long id) throws JSONException {
        JSONObject found = find(state.getJSONObject("lookups").getJSONArray(list), id);
        return found != null ? found : new JSONObject().put("Id", id).put("Text", "");
    }

    private static JSONObject person(JSONObject state, long id) throws JSONException {
        return find(state.getJSONArray("people"), id);
    }

    private static String fullName(JSONObject person) {
        return person == null ? "" : (person.optString("FirstName") + " " + person.optString("LastName")).trim();
    }

    private static void remove(JSONArray items, String key, long id) throws JSONException {
        for (int i = items.length() - 1; i >= 0; i--) {
            if (items.getJSONObject(i).optLong(key) == id) {
                items.remove(i);
            }
        }
    }

    private static long nextId(JSONArray items, long first) throws JSONException {
        long max = first - 1;
        for (int i = 0; i < items.length(); i++) {
            max = Math.max(max, items.getJSONObject(i).optLong("Id"));
        }
        return max + 1;
    }

    static JSONObject uploads(JSONObject state) throws JSONException {
        if (!state.has("uploads")) {
            state.put("uploads", new JSONObject());
        }
        return state.getJSONObject("uploads");
    }

    static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    private static long millis(String date, long otherwise) {
        return date.startsWith("/Date(") ? Long.parseLong(date.substring(6, date.indexOf(')'))) : otherwise;
    }

    private static long day(String yyyyMmDd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(yyyyMmDd).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** One file part of a multipart body. */
    private static final class Part {
        String fileName;
        byte[] data;
    }

    /** The file parts of a multipart/form-data body; the boundary is its first line. */
    private static List<Part> parts(byte[] body) {
        List<Part> parts = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        if (lineEnd < 0) {
            return parts;
        }
        String delimiter = "\r\n" + text.substring(0, lineEnd);
        int start = lineEnd + 2;
        while (true) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf(delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, headersEnd));
            if (name.find()) {
                Part part = new Part();
                part.fileName = name.group(1);
                part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
                parts.add(part);
            }
            start = next + delimiter.length() + 2;
        }
        return parts;
    }
}
