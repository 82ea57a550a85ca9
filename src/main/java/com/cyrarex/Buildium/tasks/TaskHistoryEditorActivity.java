/*
 * Lets the user post a new update on a task or edit an existing update's comment, sharing flags
 * and attachments. onCreate fills the views from the Task in the intent; an optional TaskUpdate
 * extra switches the screen to edit mode, which hides the assignee, due date, status and priority
 * fields. Saving runs validateInput, then saveChanges, which in edit mode first queues deletes for
 * removed attachments. uploadNewAttachments then either submits at once or hands new files to the
 * upload cache and waits for EventBus events tagged with uploadId. Once those files are known,
 * submitWithAttachments calls createTask or updateTask, and a successful response finishes with a
 * result. The attachment lists, uploadId and the progress dialog are shared by these steps, and
 * the event handlers only work while the activity is registered between onStart and onStop.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.upload.cache.UploadCache;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.views.ActionBarButtons;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.ErrorListenerBuilder;
import com.cyrarex.Buildium.utils.FailedTaskInfo;
import com.cyrarex.Buildium.utils.QueuedTaskType;
import com.cyrarex.Buildium.utils.TaskTypeCount;
import com.cyrarex.Buildium.utils.TaskTypeTally;
import com.cyrarex.Buildium.utils.TextHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity for editing task history
 */
public class TaskHistoryEditorActivity extends Activity implements ActionBarButtons.ActionBarListener {
    /**
     * Log tag passed to the error listener of attachment delete requests.
     */
    private static final String TAG = TaskHistoryEditorActivity.class.getSimpleName();

    /**
     * Intent extra keys: EXTRA_TASK must be present because onCreate calls getId on it;
     * EXTRA_TASK_HISTORY is optional, and its presence selects edit mode.
     */
    private static final String EXTRA_TASK = "extra_task";
    private static final String EXTRA_TASK_HISTORY = "extra_task_history";

    /**
     * Null taskHistory means a new update is being created, and most branches in this class switch
     * on that.
     */
    private Task task;
    private TaskUpdate taskHistory;
    private long taskId;

    private EditText commentField;
    private Spinner assignedToSpinner;
    private Spinner prioritySpinner;
    private Spinner statusSpinner;
    private CheckBox shareCheckBox;
    private CheckBox sendEmailCheckBox;
    private Button dueDateButton;

    private TextView attachmentText;

    /**
     * Fixed priority choices; onCreate gives them ids 1 to 3, and the list order (low, normal,
     * high) is the spinner order.
     */
    private final TypeIdText lowPriority = new TypeIdText();
    private final TypeIdText normalPriority = new TypeIdText();
    private final TypeIdText highPriority = new TypeIdText();
    private final ArrayList<TypeIdText> priorityOptions = new ArrayList<TypeIdText>();

    /**
     * Set when the task already has a due date or the user picks one; createTask only sends a due
     * date while this is true.
     */
    private boolean dueDateChanged = false;
    /**
     * Only onActivityResult sets this, and it never resets it; validateInput reads it to decide
     * whether anything changed.
     */
    private boolean attachmentsChanged = false;
    private Calendar dueDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * newAttachments holds local files not yet uploaded; existingAttachments holds server
     * attachments the user is keeping.
     */
    private final ArrayList<File> newAttachments = new ArrayList<File>();
    private final ArrayList<TaskUpdate.Attachment> existingAttachments = new ArrayList<TaskUpdate.Attachment>();

    /**
     * Id of the pending upload in the upload cache, or -1 when none; the event handlers compare
     * incoming event ids against it, and it survives recreation through the saved state.
     */
    private int uploadId = -1;

    private final TempFileStore tempFileManager = BuildiumApplication.getTempFileStore();
    private final UploadCache uploadManager = BuildiumApplication.getUploadCache();
    /**
     * Last sticky progress event for the current upload, kept so it can be removed once the upload
     * ends.
     */
    private TaskTypeTally uploadProgressEvent = null;

    private ProgressDialog progressDialog = null;

    /**
     * With an Activity context the screen is started for a result under request code 11243 so the
     * caller learns about the save; any other context starts it plainly and the result is lost.
     */
    public static void start(Context context, Task task) {
        final Intent intent = new Intent(context, TaskHistoryEditorActivity.class);
        intent.putExtra(EXTRA_TASK, task);

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 11243);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Same as the other start method, but also passes the update to edit, so onCreate enters edit
     * mode.
     */
    public static void start(Context context, Task task, TaskUpdate taskUpdate) {
        final Intent intent = new Intent(context, TaskHistoryEditorActivity.class);
        intent.putExtra(EXTRA_TASK, task);
        intent.putExtra(EXTRA_TASK_HISTORY, taskUpdate);

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 11243);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns the custom action bar view, used further down to find the save button's label.
        final View restoredActionBar = ActionBarButtons.setupEditActionBar(this);
        setContentView(R.layout.activity_task_history_edit);

        priorityOptions.add(lowPriority);
        priorityOptions.add(normalPriority);
        priorityOptions.add(highPriority);

        highPriority.setId(3);
        highPriority.setText("High");

        normalPriority.setId(2);
        normalPriority.setText("Normal");

        lowPriority.setId(1);
        lowPriority.setText("Low");

        // Both extras are deserialized copies; only the task is required.
        task = (Task) getIntent().getSerializableExtra(EXTRA_TASK);
        taskHistory = (TaskUpdate) getIntent().getSerializableExtra(EXTRA_TASK_HISTORY);
        taskId = task.getId();

        commentField = (EditText) findViewById(R.id.edit_comment);
        attachmentText = (TextView) findViewById(R.id.text_attachment);
        attachmentText.setVisibility(View.INVISIBLE);
        shareCheckBox = (CheckBox) findViewById(R.id.chbk_share);
        sendEmailCheckBox = (CheckBox) findViewById(R.id.chbk_send_email);
        assignedToSpinner = (Spinner) findViewById(R.id.spinner_assigned_to);
        dueDateButton = (Button) findViewById(R.id.button_due_date);
        statusSpinner = (Spinner) findViewById(R.id.spinner_status);
        prioritySpinner = (Spinner) findViewById(R.id.spinner_priority);

        // The share checkbox starts hidden and is only shown for task types 2 and 4.
        long taskType = task.getType().getId();
        ((TextView) findViewById(R.id.text_title)).setText("Update: " + task.getSubject());
        ((TextView) findViewById(R.id.text_type)).setText(TaskUtils.getTypeLabel(this, task));

        shareCheckBox.setVisibility(View.GONE);
        if ((taskType == 2) || (taskType == 4)){
            PropertyStorage propertyStorage = new PropertyStorage(this);
            PersonStorage personStorage = new PersonStorage(this);
            final List<PersonSummary> shareList = new ArrayList<PersonSummary>();
            int numRecipients  = 0;
            int pluralResId = R.plurals.task_share_owners;

            // Add requesting user if available
            if(task.getRequestedByUserId()>0) {
                PersonSummary requestedByUserTenant;
                requestedByUserTenant = personStorage.getById(task.getRequestedByUserId());
                numRecipients++;
                shareList.add(requestedByUserTenant);
            }
            
            // For type 2, the plural resource depends on the property: a property type whose id is
            // zero gives the association-owners wording, otherwise tenants. Without property data,
            // the requesting user's association-owner flag decides. Type 4 keeps the owners
            // wording.
            if (taskType == 2) {
                PropertySummary taskProperty = propertyStorage.getById(task.getPropertyId());
                if(taskProperty != null && taskProperty.getPropertyType() != null) {
                	pluralResId = taskProperty.getPropertyType().isIdZero() ? R.plurals.task_share_assoc_owners : 
                		                                                      R.plurals.task_share_tenants;
                } else {
                	pluralResId = personStorage.getById(task.getRequestedByUserId()).isAssociationOwner() ?
                			  R.plurals.task_share_assoc_owners : R.plurals.task_share_tenants;
                }
            }

            // Math.min(1, numRecipients) caps the quantity at 1, so only the 0 and 1 forms are
            // used; for example, one requester gives quantity 1 and the label gets " (name)"
            // appended, while no requester gives the bare phrase.
            String phrasePrefix = getResources().getQuantityString(pluralResId, Math.min(1, numRecipients), Math.min(1, numRecipients));
            String humanPhrase = numRecipients > 0 ? phrasePrefix+ String.format(Locale.US, " (%s)", TextUtils.join(", ", shareList)) : phrasePrefix;
            shareCheckBox.setText(humanPhrase);
            shareCheckBox.setVisibility(View.VISIBLE);
        }

        // setup due date
        dueDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (task.getDueDate() != null) {
            dueDateChanged = true;
            dueDate.setTimeInMillis(task.getDueDate().getTimeMillis());
            dueDateButton.setText(BuildiumApplication.getDefaultDateFormat().format(dueDate.getTime()));
        }

        // New-update mode: the due date, assignee, status and priority can all be edited.
        if (taskHistory == null) {
            ((TextView) findViewById(android.R.id.title)).setText("Update task");

            // setup due date button
            dueDateButton.setHint("Select due date...");
            // The picker opens on the current dueDate. onDateSet only changes year, month and day,
            // so the time of day stays as it was; picking the same day leaves the millis
            // unchanged.
            dueDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DatePickerDialog dialog = new DatePickerDialog(TaskHistoryEditorActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            dueDate.set(year, monthOfYear, dayOfMonth);
                            dueDateChanged = true;
                            dueDateButton.setText(BuildiumApplication.getDefaultDateFormat().format(dueDate.getTime()));
                        }
                    }, dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });

            final LookupStore lookupStore = new LookupStore(this);

            // set people
            final PersonStorage personStorage = new PersonStorage(this);
            // A blank PersonSummary is put at position 0 as a prompt; validateInput rejects any
            // selected id at or below 0.
            List<PersonSummary> vendorList = personStorage.getByTypes(2);
            PersonSummary vendor = new PersonSummary();
            vendor.setNameOverride("Select assigned to...");
            vendorList.add(0, vendor);
            final IdSpinnerAdapter<PersonSummary> vendorAdapter = new IdSpinnerAdapter<PersonSummary>(this, vendorList);
            assignedToSpinner.setAdapter(vendorAdapter);
            // Preselects the task's current assignee through the adapter's id lookup; the same
            // lookup is used for status and priority below.
            assignedToSpinner.setSelection(vendorAdapter.getPositionForId(task.getAssignedToUserId()));

            // set status
            List<TypeIdText> statusList = lookupStore.getTypeIdTexts(LookupStore.LookupType.TASK_STATUSES);
            // The stored status list is reversed before it is shown.
            Collections.reverse(statusList);
            final IdSpinnerAdapter<TypeIdText> statusAdapter = new IdSpinnerAdapter<TypeIdText>(this, statusList);
            statusSpinner.setAdapter(statusAdapter);
            statusSpinner.setSelection(statusAdapter.getPositionForId(task.getStatus().getId()));

            // set priority
            final IdSpinnerAdapter<TypeIdText> priorityAdapter = new IdSpinnerAdapter<TypeIdText>(this, priorityOptions);
            prioritySpinner.setAdapter(priorityAdapter);
            prioritySpinner.setSelection(priorityAdapter.getPositionForId(task.getPriority().getId()));
        } else {
            ((TextView) findViewById(android.R.id.title)).setText("Edit update");

            // set share comment checkbox
            shareCheckBox.setChecked(!taskHistory.getSharedWith().isEmpty());
            sendEmailCheckBox.setVisibility(View.VISIBLE);

            // set edit fields
            commentField.setText(taskHistory.getComment());

            // hide stuff
            findViewById(R.id.text_label_assigned_to).setVisibility(View.GONE);
            assignedToSpinner.setVisibility(View.GONE);

            findViewById(R.id.text_label_due_date).setVisibility(View.GONE);
            dueDateButton.setVisibility(View.GONE);

            findViewById(R.id.text_label_status).setVisibility(View.GONE);
            statusSpinner.setVisibility(View.GONE);

            findViewById(R.id.text_label_priority).setVisibility(View.GONE);
            prioritySpinner.setVisibility(View.GONE);

            // Attachments are copied into existingAttachments, and the original list in
            // taskHistory is left alone so saveChanges can work out which ones were removed.
            List<TaskUpdate.Attachment> currentAttachments = taskHistory.getAttachments().getItems();
            if( !currentAttachments.isEmpty()){
                existingAttachments.addAll(currentAttachments);
                attachmentText.setText(TaskUtils.getAttachmentSummary(existingAttachments, null));
                attachmentText.setVisibility(View.VISIBLE);
            }

        }

        // Tapping the summary opens the attachment editor with the add flag false; its result
        // arrives in onActivityResult.
        attachmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachmentViewerActivity.startEditor((Activity) v.getContext(), taskHistory, existingAttachments, newAttachments, false);
            }
        });

        final View cameraButton = findViewById(R.id.button_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add flag is true only while there are fewer than 10 attachments in total,
                // e.g. 6 existing and 3 new gives 9 and true, while 7 and 3 gives false.
                AttachmentViewerActivity.startEditor((Activity) v.getContext(), taskHistory, existingAttachments, newAttachments, existingAttachments.size() + newAttachments.size() < 10);
            }
        });

        // The save button's label is its FrameLayout's first child, and it switches to "Save and
        // Share" while the share box is checked.
        final FrameLayout saveLayout = (FrameLayout) restoredActionBar.findViewById(R.id.actionbar_save);
        final TextView saveText = (TextView) saveLayout.getChildAt(0);

        shareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveText.setText(isChecked ? "Save and Share" : "Save");
            }
        });
        saveText.setText(shareCheckBox.isChecked() ? "Save and Share" : "Save");

        // Restoring uploadId lets events for an upload started before recreation still match this
        // instance.
        if (savedInstanceState != null) {
            uploadId = savedInstanceState.getInt("image_upload_id");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // registerSticky delivers any pending sticky upload events at once, so an upload that
        // ended while the activity was stopped is still handled.
        uploadProgressEvent = null;
        EventBus.getDefault().registerSticky(this);
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.TaskUpdateEditScreen);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Events posted as sticky while the activity is unregistered stay queued for the next
        // registerSticky.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Leaving without saving deletes the temporary files of new attachments.
        tempFileManager.deleteFiles(newAttachments.toArray(new File[newAttachments.size()]));
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("image_upload_id", uploadId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button goes through onBackPressed so the temporary files are also
                // removed.
                onBackPressed();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 883 carries the attachment editor's result; both lists are replaced by the
        // lists it returns. attachmentsChanged only ever turns on: any new file sets it, and so
        // does a change in the existing count, e.g. 3 kept before and 2 returned.
        if(requestCode == 883 && resultCode == RESULT_OK){
            if(data == null){
                Toast.makeText(getApplicationContext(), "Error returning attachments", Toast.LENGTH_SHORT).show();
            }else{
                newAttachments.clear();//replace with the list sent back
                newAttachments.addAll((ArrayList<File>) data.getSerializableExtra("extra_new_attach"));
                attachmentsChanged |= newAttachments.size() > 0;
                int existingSize = existingAttachments.size();
                existingAttachments.clear();//replace with the list sent back
                existingAttachments.addAll((ArrayList<TaskUpdate.Attachment>) data.getSerializableExtra("extra_old_attach"));
                attachmentsChanged |= existingSize != existingAttachments.size();
                int totalAttachments = newAttachments.size() + existingAttachments.size();
                attachmentText.setText(TaskUtils.getAttachmentSummary(existingAttachments, newAttachments));
                attachmentText.setVisibility( totalAttachments > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    
    @Override
    public void onSave() {
        // Nothing is sent unless validation passes.
        if(validateInput()) {
            saveChanges();
        }
    }

    /**
     * Progress events carry the upload id in getCount. Only the event matching uploadId is stored
     * and shows the dialog; showProgress replaces any dialog already open.
     */
    public void onEventMainThread(TaskTypeTally event) {
        final QueuedTaskType type = event.getType();

        if (type == QueuedTaskType.UPLOAD_IMAGE) {
            final int currUploadId = event.getCount();

            if (uploadId == currUploadId) {
                uploadProgressEvent = event;

                showProgress(getString(R.string.photos_upload_multiple_text_progress));
            }
        }
    }

    public void onEventMainThread(TaskTypeCount event) {
        // Removed from the sticky store first so it is not delivered again at the next
        // registration.
        EventBus.getDefault().removeStickyEvent(event);

        final QueuedTaskType type = event.getType();

        if (type == QueuedTaskType.UPLOAD_IMAGE) {
            final int currUploadId = event.getCount();

            if (uploadId == currUploadId) {
                // Continues the save with the uploaded file data, then drops the stored progress
                // event so it won't replay.
                onUploadSucceeded();

                if (uploadProgressEvent != null) {
                    EventBus.getDefault().removeStickyEvent(uploadProgressEvent);
                    uploadProgressEvent = null;
                }
            }
        }
    }

    public void onEventMainThread(FailedTaskInfo event) {
        // Cleared from the sticky store like the success event. The save then stops with a toast,
        // and pressing save again stores the files under a new upload id.
        EventBus.getDefault().removeStickyEvent(event);

        final QueuedTaskType type = event.getType();

        if (type == QueuedTaskType.UPLOAD_IMAGE) {
            final int currUploadId = event.getCount();

            if (uploadId == currUploadId) {
                onUploadFailed();

                if (uploadProgressEvent != null) {
                    EventBus.getDefault().removeStickyEvent(uploadProgressEvent);
                    uploadProgressEvent = null;
                }
            }
        }
    }

    /**
     * Edit mode computes the attachments to delete as the original list minus the ones kept, using
     * removeAll's equals matching. Each delete is queued on its own with its response ignored and
     * errors only logged, and the upload starts without waiting for them.
     */
    private void saveChanges() {
        if (taskHistory == null) {
            uploadNewAttachments();
        } else {
            final List<TaskUpdate.Attachment> attachmentsToRemove = new ArrayList<TaskUpdate.Attachment>();
            attachmentsToRemove.addAll(taskHistory.getAttachments().getItems());
            attachmentsToRemove.removeAll(existingAttachments);

            for (TaskUpdate.Attachment attachment : attachmentsToRemove) {
                BuildiumApplication.getRequestQueue().add(TaskApi.deleteTaskAttachment(
                        taskHistory.getTaskId(),
                        taskHistory.getId(),
                        attachment.getId(),
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                // do nothing
                            }
                        },
                        new ErrorListenerBuilder()
                                .setLogInfo(TAG, new StringBuilder("Tried to delete an Attachment with id: ").append(attachment.getId())
                                        .append(", with updateId: ").append(taskHistory.getId()).append(", with taskId: ").append(taskHistory.getTaskId()))
                                .createErrorListener()));
            }

            uploadNewAttachments();
        }
    }

    /**
     * With no new files, the update is submitted at once with an empty list. Otherwise the files
     * are stored in the upload cache under a new id and uploaded, and the flow resumes in the
     * TaskTypeCount or FailedTaskInfo handler.
     */
    private void uploadNewAttachments() {
        if (newAttachments.isEmpty()) {
            submitWithAttachments(Collections.<UploadedFile>emptyList());
        } else {
            uploadId = uploadManager.store(newAttachments.toArray(new File[newAttachments.size()]));
            uploadManager.upload(uploadId);
        }
    }

    /**
     * Looks up the server-side file details recorded for this upload id.
     */
    private void onUploadSucceeded() {
        hideProgress();

        final List<UploadedFile> uploadedFiles = uploadManager.getUploadedFiles(uploadId);
        submitWithAttachments(uploadedFiles);
    }

    private void onUploadFailed() {
        hideProgress();

        Toast.makeText(this, "Error uploading attachment(s)", Toast.LENGTH_SHORT).show();
    }

    /**
     * The mode decides the endpoint: a new update is created, while an existing one is edited.
     */
    private void submitWithAttachments(List<UploadedFile> uploadedAttachments) {
        if (taskHistory == null) {
            createTask(uploadedAttachments);
        } else {
            updateTask(uploadedAttachments);
        }
    }

    /**
     * Values are sent as strings. shareComment goes only when the checkbox is visible (task types
     * 2 and 4), while status and priority are always included.
     */
    private void createTask(List<UploadedFile> uploadedAttachments) {
        final HashMap<String, Object> taskData = new HashMap<String, Object>();
        taskData.put("taskId", String.valueOf(taskId));
        taskData.put("comment", commentField.getText().toString());
        if(shareCheckBox.getVisibility() == View.VISIBLE){
            taskData.put("shareComment", String.valueOf(shareCheckBox.isChecked()));
        }

        // optional params
        taskData.put("statusId", String.valueOf(statusSpinner.getSelectedItemId()));
        taskData.put("priorityId", String.valueOf(prioritySpinner.getSelectedItemId()));

        if (dueDateChanged && dueDate != null) {
            // The due date is sent as epoch millis wrapped as "/Date(millis)/".
            taskData.put("dueDate", String.format(Locale.US, "/Date(%d)/", dueDate.getTimeInMillis()));
        }

        // The assignee is only sent for a positive id, so the position-0 prompt is never sent.
        long assignedTo = assignedToSpinner.getSelectedItemId();
        if (assignedTo > 0) {
            taskData.put("assignedToUserId", String.valueOf(assignedTo));
        }

        // Each uploaded file becomes a JSON object with OriginalFileName, PhysicalFileName and
        // Size.
        if (!uploadedAttachments.isEmpty()) {
            final JSONArray attachmentsData = new JSONArray();

            for (UploadedFile uploadedAttachment : uploadedAttachments) {
                final Map<String, Object> attachmentData = new HashMap<String, Object>();
                attachmentData.put("OriginalFileName", uploadedAttachment.getOriginalFileName());
                attachmentData.put("PhysicalFileName", uploadedAttachment.getPhysicalFileName());
                attachmentData.put("Size", uploadedAttachment.getSize());

                attachmentsData.put(new JSONObject(attachmentData));
            }

            taskData.put("attachments", attachmentsData);
        }

        // Both callbacks hide the dialog; only success closes the screen, and failure keeps the
        // input so the user can retry.
        showProgress(getString(R.string.dialog_saving_task));

        TaskApi.respondToTask(
                this,
                taskData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        finishWithResult();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        Toast.makeText(getApplicationContext(), "Error saving update", Toast.LENGTH_SHORT).show();
                        DebugLog.debugResponse("new-task-error", error);
                    }
                });
    }

    /**
     * The edit model carries the full attachment list, with kept attachments converted to
     * UploadedFile first and newly uploaded ones appended after them. The comment goes through
     * TextHelper.ellipsize with a limit of 65500.
     */
    private void updateTask(List<UploadedFile> uploadedAttachments) {
        final TaskApi.TaskHistoryModel model = new TaskApi.TaskHistoryModel();
        model.taskId = taskId;
        model.taskHistoryId = taskHistory.getId();
        model.comment = TextHelper.ellipsize(commentField, 65500);
        model.showUpdateToUser = shareCheckBox.isChecked();
        model.sendNotifications = sendEmailCheckBox.isChecked();
        model.attachments = new ArrayList<UploadedFile>();

        for (TaskUpdate.Attachment attachment : existingAttachments) {
            model.attachments.add(new UploadedFile(attachment.getId(), attachment.getOriginalFileName(), attachment.getPhysicalFileName(), attachment.getSize()));
        }

        model.attachments.addAll(uploadedAttachments);

        showProgress(getString(R.string.dialog_saving_task));

        TaskApi.editTaskResponse(
                this,
                model,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        finishWithResult();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        Toast.makeText(getApplicationContext(), "Error saving update", Toast.LENGTH_SHORT).show();
                        DebugLog.debugResponse("new-task-error", error);
                    }
                });
    }

    /**
     * Returns the selected assignee id to the caller under "newAssigneeId".
     */
    private void finishWithResult() {
        // return a result through the intent
        final Intent result = new Intent();
        result.putExtra("newAssigneeId", assignedToSpinner.getSelectedItemId());
        setResult(RESULT_OK, result);

        cleanupAndFinish();
    }

    /**
     * Fails if a visible assignee spinner has no real choice, or if nothing differs from the task:
     * an empty comment, the same assignee, status and priority, unchanged attachments and an
     * unchanged due date. If the task had no due date, a date counts as changed only when one was
     * picked; otherwise the millis are compared with the task's.
     */
    private boolean validateInput() {
        View focusView = null;
        boolean result = true;
        commentField.setError(null);

        if (assignedToSpinner.getVisibility() == View.VISIBLE) {
            if (assignedToSpinner.getSelectedItemId() <= 0) { //required
                focusView = assignedToSpinner;
                Toast toast = Toast.makeText(this, "Assigned to user is required", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }

        BDate currentDueDate = task.getDueDate();
        boolean isDueDateChanged = currentDueDate == null ? dueDateChanged :
                (dueDate == null ? false : dueDate.getTimeInMillis() != currentDueDate.getTimeMillis());
        if (commentField.getText().toString().isEmpty()
                && assignedToSpinner.getSelectedItemId() == task.getAssignedToUserId()
                && statusSpinner.getSelectedItemId() == task.getStatus().getId()
                && prioritySpinner.getSelectedItemId() == task.getPriority().getId()
                && !attachmentsChanged && !isDueDateChanged) {
            // The assignee error takes focus ahead of the no-changes message.
            if (focusView == null) {
                focusView = commentField;
            }
            Toast toast = Toast.makeText(this, "No changes have been made", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }

        // Focus moves to the offending field; a spinner also opens its dropdown through
        // performClick.
        if (focusView != null) {
            focusView.requestFocusFromTouch();
            // if this is a spinner, it needs this focus call as well
            if (focusView instanceof Spinner){
                ((Spinner) focusView).performClick();
            }

            result = false;
        }

        return result;
    }

    /**
     * Any earlier dialog is dismissed first, so only one is ever shown; it cannot be cancelled by
     * the user.
     */
    private void showProgress(String message) {
        hideProgress();

        progressDialog = new ProgressDialog(this, R.style.BuildiumAlertDialogStyle);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
         if (progressDialog != null) {
             progressDialog.dismiss();
         }
    }

    /**
     * After a successful save the local attachment copies are no longer needed, so they are
     * deleted before finishing.
     */
    private void cleanupAndFinish(){
        tempFileManager.deleteFiles(newAttachments.toArray(new File[newAttachments.size()]));
        finish();
    }

}
