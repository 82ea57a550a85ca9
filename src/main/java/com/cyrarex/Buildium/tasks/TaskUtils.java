/*
 * Static helpers shared by the task screens. They map status and priority ids to drawable and
 * color resources and decide edit and manage rights from the stored sign-in and permission map.
 * They also build type labels and list group headers, convert instants to local day numbers and
 * word attachment counts. The label helpers query PropertyStorage and UnitStorage on each call.
 * canEdit and canManage return false when no login or no permission map is stored.
 */
package com.cyrarex.Buildium.tasks;

import android.content.Context;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This class contains common task logic.
 */
public class TaskUtils {

    /**
     * Status 2 and any unknown id keep the open icon; ids 1, 3, 4 and 5 get their own icons.
     */
    public static int getIconResource(Task task) {
        int result = R.drawable.icon_task_open;

        switch ((int) task.getStatus().getId()) {
            case 1:
                result = R.drawable.icon_task_new;
                break;
            case 3:
                result = R.drawable.icon_task_complete;
                break;
            case 4:
                result = R.drawable.icon_task_deferred;
                break;
            case 5:
                result = R.drawable.icon_task_closed;
                break;
        }

        return result;
    }

    /**
     * Returns a color resource id, not a color; priority 1 gets the low highlight, 3 the high
     * highlight, and any other id transparent.
     */
    public static int getPriorityColor(Task task) {
        int result = android.R.color.transparent;

        switch ((int) task.getPriority().getId()) {
            case 1:
                result = R.color.low_priority_highlight;
                break;
            case 3:
                result = R.color.high_priority_highlight;
                break;
        }

        return result;
    }

    public static boolean canEdit(Task task) {
        UserSession loginData = SignInPrefs.getLogin();
        PermissionLevels permissions = SignInPrefs.getPermissionMap();

        if (loginData == null || permissions == null) {
            return false;
        }

        long userId = loginData.getUserId();
        // && binds tighter than ||, so this is three alternatives: view level on 5030; a work
        // order plus 6070; or the user being the assignee plus 5010.
        return (permissions.hasAllViewLevel(5030) || task.getWorkOrder() != null && permissions.hasAllViewLevel(6070) || task.getAssignedToUserId() == userId && permissions.hasAllViewLevel(5010));
    }

    public static boolean canManage(Task task) {
        UserSession loginData = SignInPrefs.getLogin();
        PermissionLevels permissions = SignInPrefs.getPermissionMap();

        if (loginData == null || permissions == null) {
            return false;
        }

        long userId = loginData.getUserId();
        // Same three alternatives as canEdit, but checked against edit levels instead of view
        // levels.
        return (permissions.hasAllEditLevel(5030) || task.getWorkOrder() != null && permissions.hasAllEditLevel(6070) || task.getAssignedToUserId() == userId && permissions.hasAllEditLevel(5010));
    }

    /**
     * For type 2 with a property named Maple and unit 4B this gives Resident req., Maple - 4B; an
     * unknown type leaves the prefix empty, giving , Maple - 4B.
     */
    public static String getTypeLabelShort(Context context, Task task) {
        PropertyStorage propertyStorage = new PropertyStorage(context);
        PropertySummary property = propertyStorage.getById(task.getPropertyId());

        UnitStorage unitStorage = new UnitStorage(context);
        UnitSummary unit = unitStorage.getById(task.getUnitId());

        String result = "";

        long type = task.getType().getId();
        if (type == 1) result = "Contact req.";
        else if (type == 2) result = "Resident req.";
        else if (type == 4) result = "Rental owner req.";
        else if (type == 3) result = "To do";

        if (property != null) {
            result += ", " + property.getName();
        }

        // The unit is appended even when the property lookup failed, which gives a leading
        // separator.
        if (unit != null) {
            result += " - " + unit.getNumber();
        }

        return result;
    }

    /**
     * Same as getTypeLabelShort but with the unabbreviated type names.
     */
    public static String getTypeLabel(Context context, Task task) {
        PropertyStorage propertyStorage = new PropertyStorage(context);
        PropertySummary property = propertyStorage.getById(task.getPropertyId());

        UnitStorage unitStorage = new UnitStorage(context);
        UnitSummary unit = unitStorage.getById(task.getUnitId());

        String result = "";

        long type = task.getType().getId();
        if (type == 1) result = "Contact request";
        else if (type == 2) result = "Resident request";
        else if (type == 4) result = "Rental owner request";
        else if (type == 3) result = "To do";

        if (property != null) {
            result += ", " + property.getName();
        }

        if (unit != null) {
            result += " - " + unit.getNumber();
        }

        return result;
    }

    /**
     * Type name only, with no storage lookups; unknown types give an empty string.
     */
    public static String getTypeName(Task task) {
        String result = "";

        long type = task.getType().getId();
        if (type == 1) result = "Contact request";
        else if (type == 2) result = "Resident request";
        else if (type == 4) result = "Rental owner request";
        else if (type == 3) result = "To do";

        return result;
    }

    /** The number of the day, in the device's time zone, that the given moment falls on. */
    public static long localDay(long millis) {
        // Shifts by the zone offset at that instant, then divides by milliseconds per day; at
        // UTC-5, 93,600,000 ms (02:00 on day 1 UTC) becomes 75,600,000 and lands on day 0.
        return (millis + TimeZone.getDefault().getOffset(millis)) / (1000 * 60 * 60 * 24);
    }

    /**
     * Only the three listed sort strings produce headers; any other sort order gives an empty
     * header.
     */
    public static String getGroupHeader(Task task, String sortOrder, DateFormat dateFormat) {
        long today = localDay(System.currentTimeMillis());
        String header = "";

        if ("SortableDueDate,TaskPriority/Id+desc,LastUpdated+desc".equals(sortOrder)) {
            BDate dueDate = task.getDueDate();

            if (dueDate == null) {
                header = "No due date";
            } else {
                long taskDay = localDay(dueDate.getTimeMillis());

                // Future days show their formatted date, past days collapse into Overdue, and the
                // current local day is Today.
                if (taskDay > today) {
                    header = dueDate.formatDefault();
                } else if (taskDay < today) {
                    header = "Overdue";
                } else {
                    header = "Today";
                }
            }

            Calendar cal = Calendar.getInstance();
            // These checks only match when dateFormat produces the same text as
            // BDate.formatDefault; a task due tomorrow then turns from its date into Tomorrow.
            if (header.equals(dateFormat.format(cal.getTime()))) {
                header = "Today";
            }

            cal.add(Calendar.DATE, 1);
            if (header.equals(dateFormat.format(cal.getTime()))) {
                header = "Tomorrow";
            }
        } else if ("TaskPriority/Id+desc,LastUpdated+desc".equals(sortOrder)) {
            // Priority sort groups by the priority's text value.
            header = task.getPriority().getTextValue();
        } else if ("TaskStatus/Text+desc,TaskPriority/Id+desc,SortableDueDate,LastUpdated+desc".equals(sortOrder)) {
            // Status sort groups by the names below, so unknown status ids fall under an empty
            // header.
            header = getStatusName(task.getStatus().getId());
        }

        return header;
    }

    public static String getStatusName(long id) {
        String result = "";

        // Ids 1 to 5 have names; any other id returns an empty string.
        if (id == 1) result = "New";
        else if (id == 2) result = "In Progress";
        else if (id == 4) result = "Deferred";
        else if (id == 3) result = "Completed";
        else if (id == 5) result = "Closed";

        return result;
    }

    /**
     * Pending files always count as photos. Server files are classed by whether their type is
     * Image. An empty result means there are no attachments at all.
     */
    public static String getAttachmentSummary(List<TaskUpdate.Attachment> serverFiles, List<File> pendingFiles) {
        String attachmentSummary;

        if (serverFiles != null && !serverFiles.isEmpty()) {
            // One server file and no pending files gives the singular wording chosen by that
            // file's type.
            if ((pendingFiles == null || pendingFiles.isEmpty()) && serverFiles.size() == 1) {
                if ("Image".equals(serverFiles.get(0).getType())) {
                    return "1 attached photo";
                } else {
                    return "1 attached file";
                }
            }

            // bitmask tracking the presence of different data types: 1 = images, 2 = other files; pending files are photos
            int differentTypes = 0;
            if (pendingFiles != null && !pendingFiles.isEmpty()) differentTypes |= 1;

            for (TaskUpdate.Attachment currentAttachment : serverFiles) {
                String attachmentType = currentAttachment.getType();
                if ("Image".equals(attachmentType)) differentTypes |= 1;
                else differentTypes |= 2;
            }

            // The count covers both lists; two server images plus one pending file gives 3
            // attached photos.
            int count = 0;
            if (pendingFiles != null) count += pendingFiles.size();
            count += serverFiles.size();

            // Both bits set means a mix; for example one image and one document on the server give
            // 2 attached files and photos.
            if (differentTypes == 3) {
                attachmentSummary = count + " attached files and photos";
            } else if ((differentTypes & 1) != 0) {
                attachmentSummary = count + " attached photos";
            } else {
                attachmentSummary = count + " attached files";
            }
        } else if (pendingFiles != null && !pendingFiles.isEmpty()) {
            // Only pending files: one gives 1 attached photo, four give 4 attached photos.
            if (pendingFiles.size() == 1) {
                attachmentSummary = "1 attached photo";
            } else {
                attachmentSummary = pendingFiles.size() + " attached photos";
            }
        } else {
            attachmentSummary = "";
        }

        return attachmentSummary;
    }
}
