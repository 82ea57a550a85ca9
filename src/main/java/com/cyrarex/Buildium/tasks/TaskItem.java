/*
 * Builds one row of a task list: the constructor works out the status icon, priority color, short
 * type label, due text and overdue flag from a Task once, and getView binds them into a new or
 * recycled layout. The same object listens for clicks on the status icon, the row button and the
 * work-order icon. onClick dispatches on the clicked view's id and does nothing unless
 * TaskUtils.canEdit allows the task. The sort order given at construction is passed on to
 * TaskActivity when the task is opened.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.views.DetailAdapter;

/**
 * ListItem implementation to represent information about a task including due date, subject, etc.
 */
public class TaskItem implements View.OnClickListener, DetailAdapter.ListItem {
    
    private final Task task;
    private final String typeLabel;
    /**
     * Not used for display; only passed to TaskActivity.start so the opened screen gets the list's
     * sort order.
     */
    private final String sortOrder;
    
    // adapted information to display
    private String dueText = null;
    /**
     * Drawable resource id chosen by TaskUtils.getIconResource from the task status.
     */
    private int statusIcon = 0;
    /**
     * A color resource id, not a color value; getView resolves it with ContextCompat.
     */
    private int priorityColor = android.R.color.transparent;
    private boolean overdue = false;

    /**
     * Construction does storage lookups through TaskUtils.getTypeLabelShort. Overdue compares
     * whole local days, so a task due yesterday at 23:00 is overdue, but one due at 08:00 today is
     * not, even at 17:00.
     */
    public TaskItem(Context context, Task task, String sortOrder) {
        this.task = task;
        this.typeLabel = TaskUtils.getTypeLabelShort(context, task);

        // icon representing the task state
        statusIcon = TaskUtils.getIconResource(task);

        // color indicating priority
        priorityColor = TaskUtils.getPriorityColor(task);

        // due date
        BDate due = task.getDueDate();
        // A task without a due date keeps dueText null, which getView turns into a hidden due
        // field.
        if (due != null) {
            dueText = due.formatDefault();
        }

        // overdue
        overdue = TaskUtils.localDay(task.getSortableDueDate().getTimeMillis()) < TaskUtils.localDay(System.currentTimeMillis());

        this.sortOrder = sortOrder;
    }

    public Task getTask() {
        return task;
    }

    @Override
    public void onClick(View v) {
        // The permission check guards all three click targets, so a task the user cannot edit
        // ignores every tap on the row.
        if(!TaskUtils.canEdit(task)) {
            return;
        }
        
        switch (v.getId()) {
            case R.id.image_status:
                TaskHistoryEditorActivity.start(v.getContext(), getTask());
                break;

            case R.id.button_task:
                // The view's context is cast to Activity, so this row must be shown inside an
                // Activity; the flag passed is false here and true when the work-order icon is
                // tapped.
                TaskActivity.start((Activity)v.getContext(), getTask(), false, sortOrder);
                break;

            case R.id.image_work_order:
                TaskActivity.start((Activity)v.getContext(), getTask(), true, sortOrder);
                break;
            default:
                break;
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Recycled rows keep the previous task's state, so every view and listener below is set
        // again on each call.
        if (convertView == null) { 
            convertView = inflater.inflate(R.layout.item_task, null);        
        }
        
        View colorView = convertView.findViewById(R.id.view_priority);
        // Resolves the stored resource id to an actual color before painting the priority strip.
        colorView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), priorityColor));

        ImageButton statusImage = (ImageButton) convertView.findViewById(R.id.image_status);
        statusImage.setImageResource(statusIcon);
        // This item listens for clicks itself; onClick tells the targets apart by view id.
        statusImage.setOnClickListener(this);

        View taskButton = convertView.findViewById(R.id.button_task);
        taskButton.setOnClickListener(this);

        // title & strikethrough (closed status)
        TextView title = (TextView) convertView.findViewById(R.id.text_title);
        title.setText(task.getSubject());
        long statusId = task.getStatus().getId();

        // Status ids 4 and 5 are named Deferred and Closed by TaskUtils.getStatusName; both are
        // dimmed, and only 5 is struck through.
        if (statusId == 4) {
            title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.content_text));
            title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else if (statusId == 5) {
            title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.content_text));
            title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // The strike-through flag is cleared explicitly because a recycled view may still have
            // it from a closed task.
            title.setTextColor(Color.BLACK);
            title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // type label
        TextView type = (TextView) convertView.findViewById(R.id.text_type);
        type.setText(typeLabel);

        // due date
        TextView due = (TextView) convertView.findViewById(R.id.text_due);
        if (dueText == null) {
            // INVISIBLE rather than GONE keeps the due field's space, so rows with and without a
            // due date line up.
            due.setVisibility(View.INVISIBLE);
        } else {
            due.setVisibility(View.VISIBLE);
            due.setText(dueText);
        }
        // The color is set on every bind so a recycled row does not stay red after showing an
        // overdue task.
        due.setTextColor(overdue ? ContextCompat.getColor(due.getContext(), R.color.high_priority_highlight) : Color.BLACK);

        View workOrderDiv = convertView.findViewById(R.id.view_work_order_divider);
        View workOrderImage = convertView.findViewById(R.id.image_work_order);

        // if the task has an associated work order, show the divider and the work order icon
        workOrderDiv.setVisibility(task.hasWorkOrder() ? View.VISIBLE : View.GONE);
        workOrderImage.setVisibility(task.hasWorkOrder() ? View.VISIBLE : View.GONE);
        // The listener is attached even when the icon is GONE; a GONE view takes no taps, so
        // nothing fires for tasks without a work order.
        workOrderImage.setOnClickListener(this);

        return convertView;
    }

    @Override
    public int getViewType() {
        // View type reported to DetailAdapter for this row layout, distinct from the 2 used by
        // TaskUpdateItem.
        return 4;
    }
}
