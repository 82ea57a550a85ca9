/*
 * Checks, under Robolectric but without the backend, three things: TaskUtils' edit and manage
 * rules, the query map built by TaskApi.buildTaskQuery, and the day header and due colour of a
 * task row. Each permission test installs a session through SignInPrefs.setLogin before calling
 * canEdit and canManage. task() builds the Task those calls judge, from an assignee id and an
 * optional work order. The query tests compare single keys of the returned map, so keys that are
 * not asserted are not checked.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.storage.SignInPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules the task screens rest on: who may edit or manage a task, the task-list query and its day headers. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

    /** Signs in user 100 with the given {securable item, level} pairs. */
    private static void signIn(int... itemsAndLevels) throws Exception {
        // Each pair becomes one permission whose Permission and AccessLevel objects carry the same
        // number as both Id and Value.
        JSONArray permissions = new JSONArray();
        // The loop steps by two, reading the arguments as {item, level} pairs. An odd count would
        // throw ArrayIndexOutOfBoundsException when it reads the last level.
        for (int i = 0; i < itemsAndLevels.length; i += 2) {
            permissions.put(new JSONObject()
                    .put("Permission", new JSONObject().put("Id", itemsAndLevels[i]).put("Value", itemsAndLevels[i]))
                    .put("AccessLevel", new JSONObject().put("Id", itemsAndLevels[i + 1]).put("Value", itemsAndLevels[i + 1])));
        }
        // The session is for user 100, so a task assigned to 100 belongs to the signed-in user and
        // a task assigned to 7 belongs to someone else.
        SignInPrefs.setLogin(UserSession.fromJson(new JSONObject().put("UserId", 100)
                .put("UserPermissions", new JSONObject().put("Permissions", permissions))));
    }

    private static Task task(long assignedTo, boolean workOrder) throws Exception {
        JSONObject json = new JSONObject().put("Id", 1).put("AssignedToUserId", assignedTo);
        // The JSON carries a WorkOrder object (Id 9) only when workOrder is true; otherwise the
        // key is absent.
        if (workOrder) {
            json.put("WorkOrder", new JSONObject().put("Id", 9));
        }
        return Task.fromJson(json);
    }

    @Test
    public void nobodySignedInMayNeitherEditNorManage() throws Exception {
        // This test makes no signIn call, and both checks return false even for a task assigned to
        // user 100.
        assertFalse(TaskUtils.canEdit(task(100, false)));
        assertFalse(TaskUtils.canManage(task(100, false)));
    }

    @Test
    public void allTasksPermissionGivesEveryTask() throws Exception {
        // Item 5030 at level 2 lets the user edit user 7's task but not manage it. The same item
        // at level 3 allows both.
        signIn(5030, 2);
        assertTrue(TaskUtils.canEdit(task(7, false)));
        assertFalse(TaskUtils.canManage(task(7, false)));
        signIn(5030, 3);
        assertTrue(TaskUtils.canManage(task(7, false)));
    }

    @Test
    public void myTasksPermissionGivesOnlyMyTasks() throws Exception {
        // Item 5010 at level 3 covers only tasks assigned to the signed-in user 100; both checks
        // refuse user 7's task.
        signIn(5010, 3);
        assertTrue(TaskUtils.canEdit(task(100, false)));
        assertTrue(TaskUtils.canManage(task(100, false)));
        assertFalse(TaskUtils.canEdit(task(7, false)));
        assertFalse(TaskUtils.canManage(task(7, false)));
    }

    @Test
    public void workOrderPermissionGivesTasksWithWorkOrders() throws Exception {
        // Item 6070 reaches another user's task only when that task has a work order. At level 3
        // the task can be managed; at level 2 it cannot.
        signIn(6070, 3);
        assertTrue(TaskUtils.canEdit(task(7, true)));
        assertTrue(TaskUtils.canManage(task(7, true)));
        assertFalse(TaskUtils.canEdit(task(7, false)));
        signIn(6070, 2);
        assertFalse(TaskUtils.canManage(task(7, true)));
    }

    @Test
    public void taskListQueryForTheListsOfAllTasks() {
        HashMap<String, String> mine = TaskApi.buildTaskQuery(0, PersonRole.ALL, -1, TaskListMode.MY_TASKS, null,
                "TaskPriority/Id+desc,LastUpdated+desc", false, true);
        // With the seventh argument false, MY_TASKS gives search option type 1 and keeps the order
        // string it is given.
        assertEquals("1", mine.get("taskSearchOptionTypeId"));
        assertEquals("TaskPriority/Id+desc,LastUpdated+desc", mine.get("$orderby"));
        assertEquals("50", mine.get("$top"));
        assertEquals("0", mine.get("$skip"));
        assertEquals("TaskCategory,TaskPriority,TaskStatus,TaskType,WorkOrder,WorkOrder/Details", mine.get("$expand"));
        // The filter embeds today's date formatted in GMT, so the expected string is built the
        // same way at run time. Statuses 3 and 5 count only if they were updated after the start
        // of that GMT day.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals("(TaskStatus/Id+eq+1+or+TaskStatus/Id+eq+2+or+TaskStatus/Id+eq+4)+or+((TaskStatus/Id+eq+3+or+TaskStatus/Id+eq+5)"
                + "+and+LastUpdated+gt+DateTime'" + gmt.format(new Date()) + "T00:00:00')", mine.get("$filter"));

        // INCOMING_TASKS with the seventh argument true gives search option 0 and assignedToUserId
        // 0. Its filter is just statuses 3 and 5, with no date condition.
        HashMap<String, String> incoming = TaskApi.buildTaskQuery(2, PersonRole.ALL, -1, TaskListMode.INCOMING_TASKS, null, "x", true, true);
        assertEquals("0", incoming.get("taskSearchOptionTypeId"));
        assertEquals("0", incoming.get("assignedToUserId"));
        // With $top 50, page index 2 skips 2 × 50 = 100 rows.
        assertEquals("100", incoming.get("$skip"));
        assertEquals("TaskStatus/Id+eq+3+or+TaskStatus/Id+eq+5", incoming.get("$filter"));

        // without the all-tasks permission every list is the user's own
        assertEquals("1", TaskApi.buildTaskQuery(0, PersonRole.ALL, -1, TaskListMode.ASSIGNED_TASKS, null, "x", false, false)
                .get("taskSearchOptionTypeId"));
        // With ASSIGNED_TASKS, a non-null fifth argument becomes assignedToUserId.
        assertEquals("42", TaskApi.buildTaskQuery(0, PersonRole.ALL, -1, TaskListMode.ASSIGNED_TASKS, "42", "x", false, true)
                .get("assignedToUserId"));
        // With BY_CATEGORY, the fifth argument becomes categoryId and no assignedToUserId key is
        // set.
        HashMap<String, String> byCategory = TaskApi.buildTaskQuery(0, PersonRole.ALL, -1, TaskListMode.BY_CATEGORY, "2", "x", false, true);
        assertEquals("2", byCategory.get("categoryId"));
        assertNull(byCategory.get("assignedToUserId"));
    }

    @Test
    public void aTaskDueAtLocalMidnightTodayIsDueToday() throws Exception {
        // The default zone is saved so that the finally block can restore it. Later tests in the
        // same JVM read the default zone.
        TimeZone zone = TimeZone.getDefault();
        // ahead of UTC by half of what is left of the UTC day, so local midnight is on the UTC day before
        long day = 24 * 60 * 60 * 1000;
        // Example at 18:00 UTC: 6 hours of the UTC day remain, so the offset is 3 hours and local
        // time is 21:00 on the same date. Local midnight is then 21:00 UTC on the day before. The
        // offset is always less than what remains of the UTC day, so the local date never moves
        // past the UTC date.
        TimeZone.setDefault(new SimpleTimeZone((int) (day - System.currentTimeMillis() % day) / 2, "ahead"));
        try {
            Calendar now = Calendar.getInstance();
            // GregorianCalendar built from today's fields uses the default zone just set, so this
            // value is local midnight in milliseconds.
            long midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).getTimeInMillis();
            // Both dates use the /Date(millis)/ form that Task.fromJson parses.
            Task task = Task.fromJson(new JSONObject().put("Id", 1).put("DueDate", "/Date(" + midnight + ")/")
                    .put("SortableDueDate", "/Date(" + midnight + ")/"));
            String byDueDate = "SortableDueDate,TaskPriority/Id+desc,LastUpdated+desc";
            // The order passed here groups by SortableDueDate. A due date exactly at local
            // midnight must get the header Today.
            assertEquals("Today", TaskUtils.getGroupHeader(task, byDueDate, new SimpleDateFormat("MM/dd/yyyy", Locale.US)));
            // and its row's due date is not marked overdue
            Context context = RuntimeEnvironment.getApplication();
            View row = new TaskItem(context, task, byDueDate).getView(LayoutInflater.from(context), null);
            // A null convert view makes getView inflate a new row. Black is the colour this
            // expects for a due date that is not overdue.
            assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.text_due)).getCurrentTextColor());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void taskListQueryForOneEntity() {
        // For PROPERTY the entity id becomes propertyId and the order string "x" is replaced by
        // the due-date order. The search option is 0 even with MY_TASKS.
        HashMap<String, String> property = TaskApi.buildTaskQuery(0, PersonRole.PROPERTY, 10, TaskListMode.MY_TASKS, null, "x", true, true);
        assertEquals("10", property.get("propertyId"));
        assertEquals("SortableDueDate,TaskPriority/Id+desc,LastUpdated+desc", property.get("$orderby"));
        assertEquals("0", property.get("taskSearchOptionTypeId"));
        assertTrue(property.get("$filter").startsWith("(TaskStatus/Id+eq+1"));
        // Vendor, staff, tenant and owner ids go to vendorUserId, assignedToUserId and
        // requestingUserId. A null list mode is accepted for these roles.
        assertEquals("303", TaskApi.buildTaskQuery(0, PersonRole.VENDOR, 303, null, null, "x", false, true).get("vendorUserId"));
        assertEquals("100", TaskApi.buildTaskQuery(0, PersonRole.STAFF, 100, null, null, "x", false, true).get("assignedToUserId"));
        assertEquals("300", TaskApi.buildTaskQuery(0, PersonRole.TENANT, 300, null, null, "x", false, true).get("requestingUserId"));
        assertEquals("301", TaskApi.buildTaskQuery(0, PersonRole.OWNER, 301, null, null, "x", false, false).get("requestingUserId"));
    }
}
