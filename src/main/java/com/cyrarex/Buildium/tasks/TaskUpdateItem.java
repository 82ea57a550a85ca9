/*
 * Renders one entry of a task's update history. The constructor formats the assigned, edited,
 * created and attachment texts once. getView binds them, together with the status, comment and
 * sharing text, into a new or recycled layout and hides each text that is null or empty. Taps on
 * the assignee open the person screen when personClickable is set, taps on attachments open the
 * viewer, and the edit button opens the history editor when editable is set. The edit button is
 * disabled while the data sync manager reports any loading.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.people.PersonActivity;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.List;
import java.util.Locale;

/**
 * List item that displays the progress of a task
 */
public class TaskUpdateItem implements DetailAdapter.ListItem {

    private final TaskUpdate update;
    private final Task task;

    /**
     * Controls whether the assignee line looks like a link and opens the person screen.
     */
    private boolean personClickable = false;

    /**
     * Styled text from Html.fromHtml, so the name shows in bold; null means the line is hidden.
     */
    private CharSequence assignedText = null;
    private String updatedText = null;
    private String createdText = null;
    private String attachmentsText = null;
    
    private boolean editable = false;

    /**
     * first switches the creator line between created by and updated by wording.
     */
    public TaskUpdateItem(Task task, TaskUpdate update, boolean first, boolean editable, boolean personClickable) {
        this.editable = editable;
        this.update = update;
        this.task = task;
        this.personClickable = personClickable;

        // A null, empty or whitespace-only assignee leaves assignedText null, which hides the
        // line.
        if (update.getAssignedTo() != null && !update.getAssignedTo().trim().isEmpty()) {
            assignedText = Html.fromHtml("Assigned to <b>" + update.getAssignedTo() + "</b>");
        }

        // The edited line needs all three: the edited flag, an edit time and a positive editor id.
        if (update.isEdited() && update.getEditedAt() != null && update.getEditorId() > 0) {
            updatedText = String.format(Locale.US, "last edited by %s at %s",
                    update.getEditedByName(),
                    BuildiumApplication.getDefaultDateFormat().format(update.getEditedAt().getTimeMillis()));
        }

        // Without a creation time or a positive creator id, createdText stays null and the line is
        // hidden.
        if (update.getCreatedAt() != null && update.getCreatorId() > 0) {
            String createText = first ? "created by %s at %s" : "updated by %s at %s";
            createdText = String.format(Locale.US, createText,
                    update.getCreatedByName(),
                    BuildiumApplication.getDefaultDateFormat().format(update.getCreatedAt().getTimeMillis()));
        }

        List<TaskUpdate.Attachment> attachments = update.getAttachments().getItems();
        // No pending files are passed, so one image yields 1 attached photo and two images and a
        // document yield 3 attached files and photos.
        if (attachments.size() >= 1) {
            attachmentsText = TaskUtils.getAttachmentSummary(attachments, null);
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_task_update, null);
        }

        // status
        TextView statusText = (TextView) convertView.findViewById(R.id.text_status);
        statusText.setText(update.getStatus().getTextValue());

        // person assigned to the task at that update
        TextView assignedText = (TextView) convertView.findViewById(R.id.text_assigned_to);
        // The local TextView shares its name with the field; this.assignedText is the precomputed
        // text.
        assignedText.setVisibility(this.assignedText == null ? View.GONE : View.VISIBLE);
        assignedText.setText(this.assignedText);
        // Both branches reset the background, color and listener so a recycled view never keeps
        // another row's link styling.
        if (personClickable) {
            assignedText.setBackgroundResource(R.drawable.list_selector_holo_light);
            assignedText.setTextColor(ContextCompat.getColor(assignedText.getContext(), R.color.link_text));

            assignedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersonActivity.open(v.getContext(), update.getAssignedToUserId(), -1L);
                }
            });
        } else {
            assignedText.setBackgroundResource(0);
            assignedText.setTextColor(Color.BLACK);
            assignedText.setOnClickListener(null);
        }

        // comment string given by user
        TextView commentText = (TextView) convertView.findViewById(R.id.text_comment);
        commentText.setText(update.getComment());
        commentText.setVisibility(update.getComment().isEmpty() ? View.GONE : View.VISIBLE);

        TextView sharedText = (TextView) convertView.findViewById(R.id.text_shared);
        sharedText.setText(update.getSharedWith());
        sharedText.setVisibility(update.getSharedWith().isEmpty() ? View.GONE : View.VISIBLE);

        // alternative background for updates that aren't shared
        if(update.getSharedWith().isEmpty()) {
            convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.alternative_grid_background));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        // attachments
        TextView attachment = (TextView) convertView.findViewById(R.id.text_attachment);
        attachment.setText(attachmentsText);
        attachment.setVisibility(attachmentsText == null ? View.GONE : View.VISIBLE);

        // Attached even when the attachment line is GONE; hidden views receive no taps.
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachmentViewerActivity.startViewer((Activity) v.getContext(), update, update.getAttachments().getItems());
            }
        });

        // updated
        TextView updateText = (TextView) convertView.findViewById(R.id.text_updated);
        updateText.setText(updatedText);
        updateText.setVisibility(updatedText == null ? View.GONE : View.VISIBLE);

        // created
        TextView createText = (TextView) convertView.findViewById(R.id.text_created);
        createText.setText(createdText);
        createText.setVisibility(createdText == null ? View.GONE : View.VISIBLE);

        // edit button
        View editButton = convertView.findViewById(R.id.button_edit);
        // Evaluated only at bind time, so the enabled state changes only when the row is bound
        // again.
        editButton.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        // The listener is set only for editable rows; for the rest the button is hidden.
        if (editable) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskHistoryEditorActivity.start((Activity) v.getContext(), task, update);
                }
            });
        } else {
            editButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        // View type reported to DetailAdapter for this layout, distinct from TaskItem's 4.
        return 2;
    }

}
