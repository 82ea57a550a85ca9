/*
 * Lets the user change a Task's subject, property, unit and category, and delete the task when
 * allowed, then sends the change to the server through TaskApi. onCreate fills three spinners from
 * local storage, each with a prompt at position 0, and preselects them from the Task in the
 * Intent; picking a property refills the unit spinner and shows or hides it. onSave validates the
 * subject and builds a string map of request parameters from the task and the spinners. It then
 * shows a progress dialog, which the success callback dismisses and which is also handed to the
 * error listener. Success finishes with RESULT_OK after a save and with 100 after a delete, and
 * TaskDetailsActivity forwards the 100 to its own caller.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ErrorListenerBuilder;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.ActionBarButtons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskEditorActivity extends Activity
        implements ActionBarButtons.ActionBarDeleteListener
{
    /**
     * Log tag handed to the error listeners for failed delete and save requests.
     */
    private static final String TAG = TaskEditorActivity.class.getSimpleName();

    /**
     * Uses the same extra keys and request code as TaskDetailsActivity.start.
     */
    public static void start(Activity activity, Task task, final String analyticsContext) {
        Intent intent = new Intent(activity, TaskEditorActivity.class);
        intent.putExtra("extra_task", task);
        intent.putExtra("extra_analytics_context", analyticsContext);
        activity.startActivityForResult(intent, 55);
    }

    private Task task = null;
    private PermissionLevels permissions;
    /**
     * True only when the permission check passes and the task has no work order. It controls
     * whether the delete button is shown.
     */
    private boolean canDelete;
    private EditText subjectField;
    private Spinner propertySpinner;
    private Spinner unitSpinner;
    private Spinner categorySpinner;
    /**
     * Holds the progress dialog most recently shown by a save or delete, so the callbacks can
     * dismiss it. It is null until the first request.
     */
    private Dialog progressDialog =null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned bar view is kept so the delete button can be reached after the layout is
        // set.
        final View actionbar = ActionBarButtons.setupEditActionBar(this);

        setContentView(R.layout.activity_task_edit);

        TextView titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(getTitle());

        // Callers must pass a Task, because the permission and type checks below dereference it.
        task = (Task) getIntent().getSerializableExtra("extra_task");

        // Enable the delete action only if the user has permission
        permissions = SignInPrefs.getPermissionMap();
        if ( permissions.hasAllFullLevel(5030) )
            canDelete = true;
        else
            canDelete = false;

        // Tasks with a work order cannot be deleted
        canDelete = canDelete & !task.hasWorkOrder();

        // GONE rather than INVISIBLE, so the hidden button takes up no space in the bar.
        actionbar.findViewById(R.id.actionbar_delete).setVisibility(canDelete ? View.VISIBLE : View.GONE);

        subjectField = (EditText) findViewById(R.id.edit_subject);

        // Spinners
        propertySpinner = (Spinner) findViewById(R.id.spinner_property);
        unitSpinner = (Spinner) findViewById(R.id.spinner_unit);
        categorySpinner = (Spinner) findViewById(R.id.spinner_category);

        PropertyStorage propertyStorage = new PropertyStorage(this);
        final UnitStorage unitStorage = new UnitStorage(this);
        PersonStorage personStorage = new PersonStorage(this);

        // Property spinner
        final IdSpinnerAdapter<PropertySummary> propertyAdapter = new IdSpinnerAdapter<>(this);
        // A blank PropertySummary is added first as the prompt. The listener treats any selected
        // item whose id is below 1 as no property.
        final PropertySummary propertyPrompt = new PropertySummary();
        propertyPrompt.setName("Select Property...");
        propertyAdapter.add(propertyPrompt);
        propertySpinner.setAdapter(propertyAdapter);
        // Type id 4 lists the properties that PersonStorage links to the requesting user; every
        // other type lists all stored properties.
        if ( task.getType().getId() == 4L ) {
            propertyAdapter.addAll(personStorage.getPropertiesOf(task.getRequestedByUserId()));
        } else {
            propertyAdapter.addAll(propertyStorage.getAll());
        }

        // Unit spinner
        final IdSpinnerAdapter<UnitSummary> unitAdapter = new IdSpinnerAdapter<>(this, new ArrayList<UnitSummary>());
        final UnitSummary unitPrompt = new UnitSummary();
        unitPrompt.setNumber("Select Unit...");
        unitAdapter.add(unitPrompt);
        unitSpinner.setAdapter(unitAdapter);
        // Starts hidden. The listener shows it only when a real property is selected and that
        // property has two or more units.
        unitSpinner.setVisibility(View.GONE);

        // On selection of a property, refill the unit list
        propertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The unit list is rebuilt from the prompt on every property change, so units from
                // a previously chosen property never remain.
                PropertySummary item = (PropertySummary) parent.getSelectedItem();
                if ( item.getId() < 1 )
                    item = null;
                unitAdapter.clear();
                unitAdapter.add(unitPrompt);
                unitSpinner.setVisibility(item == null ? View.GONE : View.VISIBLE);
                unitSpinner.setSelection(0);
                if ( item != null ) {
                    final List<UnitSummary> unitsInProperty = unitStorage.getByProperty(item.getId());
                    unitAdapter.addAll(unitsInProperty);

                    if ( unitsInProperty == null || unitsInProperty.size() < 2 ) {
                        // With fewer than two units the spinner is hidden but still holds a
                        // selection. Zero units selects position 0, the prompt. One unit selects
                        // position 1, that unit, because the prompt sits at 0, so a lone unit is
                        // chosen without the user seeing the spinner.
                        unitSpinner.setSelection(Math.min(unitsInProperty.size(), 2));
                        unitSpinner.setVisibility(View.GONE);
                    } else if ( task != null ) {
                        // Set selection based on existing Task data
                        unitSpinner.setSelection(unitAdapter.getPositionForId(task.getUnitId()));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Show as if nothing is selected
                unitAdapter.clear();
                unitAdapter.add(unitPrompt);
            }
        });

        // Category spinner
        final LookupStore lookupStore = new LookupStore(this);
        List<TypeIdText> categoryPrompt = lookupStore.getTypeIdTexts(LookupStore.LookupType.TASK_CATEGORIES);
        final IdSpinnerAdapter<TypeIdText> categoryAdapter = new IdSpinnerAdapter<>(this, categoryPrompt);
        // The category with id 1 is taken out, relabelled as the prompt and put back at position
        // 0. The unselected category thus serves as the prompt and keeps id 1, which matches how
        // TaskDetailsActivity blanks ids of 1 or less.
        TypeIdText unselected = categoryAdapter.getItem(categoryAdapter.getPositionForId(1L));
        categoryAdapter.remove(unselected);
        unselected.setText( "Select Category..." );
        categoryAdapter.insert(unselected, 0);
        categorySpinner.setAdapter(categoryAdapter);

        if ( task != null ) {
            subjectField.setText(task.getSubject());

            // Set selection based on existing Task data
            propertySpinner.setSelection(propertyAdapter.getPositionForId(task.getPropertyId()));
            // After refilling the list, the property listener also selects the task's unit when
            // the property has two or more units.
            unitSpinner.setSelection(unitAdapter.getPositionForId(task.getUnitId()));
            categorySpinner.setSelection(categoryAdapter.getPositionForId(task.getCategory().getId()));

            // Hide the property and unit spinners for this task type
            if ( task.getType().getId() == 2L ) {
                // With both spinners hidden, onSave leaves out propertyId and unitId, because it
                // checks the property spinner's visibility.
                findViewById(R.id.text_label_property).setVisibility(View.GONE);
                propertySpinner.setVisibility(View.GONE);
                unitSpinner.setVisibility(View.GONE);
            }
        } else {
            categorySpinner.setSelection(categoryAdapter.getPositionForId(1L));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_delete, "Task"));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                deleteTask(task.getId());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void deleteTask(final long taskId) {
        final Context context = getApplicationContext();
        // This dialog is cancelable, unlike the save dialog, so the user can dismiss it while the
        // request runs.
        progressDialog = ProgressDialog.show(this, null,
                "Deleting Task...", true, true);
        // The request built by TaskApi.deleteTask is passed to the application's request queue.
        // The first listener handles success, and the ErrorListenerBuilder result handles failure
        // using the same dialog.
        BuildiumApplication.getRequestQueue().add(TaskApi.deleteTask(taskId, new Response.Listener<Void>() {
            @Override
            public void onResponse(final Void response) {
                if ( progressDialog != null )
                    progressDialog.dismiss();
                Toast.makeText(context, "Task Deleted", Toast.LENGTH_SHORT).show();
                // Result 100 is set before finishing so TaskDetailsActivity can report the
                // deletion to its own caller.
                setResult(100);
                finish();
            }
        }, new ErrorListenerBuilder()
                .setDialog(progressDialog)
                .setToastMessage(R.string.error_deleting_task)
                .setLogInfo(TAG, new StringBuilder("Tried to delete a Task with id: ").append(taskId))
                .createErrorListener()));
    }

    @Override
    public void onSave() {
        // Nothing is tracked or sent when validation fails.
        if (validateForm()) {
            // Track event
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UpdateTask, getAnalyticsContext());

            final HashMap<String, String> mapParams = new HashMap<String, String>();
            // The contact fields are copied unchanged from the original task, so the update
            // resends them even though this screen never edits them.
            mapParams.put("requestedByContactName", task.getRequestedByContactName());
            mapParams.put("requestedByContactEmail", task.getRequestedByContactEmail());
            mapParams.put("requestedByContactHomePhone", task.getRequestedByContactHomePhone());
            mapParams.put("requestedByContactWorkPhone", task.getRequestedByContactWorkPhone());
            mapParams.put("requestedByContactMobilePhone", task.getRequestedByContactMobilePhone());
            mapParams.put("taskId", String.valueOf(task.getId()));
            // The subject is passed through TextHelper.ellipsize with a limit of 100 before
            // sending.
            mapParams.put("subject", TextHelper.ellipsize(subjectField, 100));
            final long selectedProperty = propertySpinner.getSelectedItemId();
            // propertyId is sent only for a positive id from a visible spinner. Example: a chosen
            // property with id 7 sends "7"; the prompt or a hidden spinner sends nothing.
            if (selectedProperty > 0 && propertySpinner.getVisibility() == View.VISIBLE)
                mapParams.put("propertyId", String.valueOf(selectedProperty));
            final long selectedUnit = unitSpinner.getSelectedItemId();
            // Whether unitId is sent depends on the property spinner's visibility, not the unit
            // spinner's. A hidden single-unit list therefore still sends its unit, and any
            // non-positive id is sent as "0".
            if (propertySpinner.getVisibility() == View.VISIBLE)
                mapParams.put("unitId", selectedUnit > 0 ? String.valueOf(selectedUnit) : "0");
            // categoryId is sent in every case, whatever is selected.
            mapParams.put("categoryId", String.valueOf(categorySpinner.getSelectedItemId()));

            final Context context = getApplicationContext();
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.dialog_saving_task), true, false);
            TaskApi.updateTask(mapParams, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    if ( progressDialog != null )
                        progressDialog.dismiss();
                    Toast.makeText(context, "Task Saved", Toast.LENGTH_SHORT).show();
                    // RESULT_OK rather than 100, so the caller sees an edit, not a deletion.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }, new ErrorListenerBuilder()
                    .setDialog(progressDialog)
                    .setToastMessage(R.string.error_saving_task)
                    .setLogInfo(TAG,
                            new StringBuilder("Tried to save a Task with id: ").append(task.getId())
                            .append(", updating: ").append(mapParams.keySet()))
                    .createErrorListener());
        }
    }

    /**
     * Clears the previous error before checking, so a corrected subject stops showing it. An empty
     * subject sets an error, takes focus and returns false; focusView records the first field that
     * failed.
     */
    private boolean validateForm() {
        View focusView = null;

        subjectField.setError(null);
        if (subjectField.getText().toString().isEmpty()) {
            subjectField.setError(getString(R.string.error_edit_task_empty_subject));
            if (focusView == null)
                focusView = subjectField;
        }

        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("TaskEditorActivity", "onStart()");
        // The screen view is logged together with the analytics context the caller supplied.
        BuildiumApplication.getAnalyticsTracker().logScreenWithTitle(AnalyticsTracker.AnalyticsScreen.TaskEditScreen,
                getAnalyticsContext());
    }

    @Override
    protected void onStop() {
        Log.d("TaskEditorActivity", "onStop()");
        super.onStop();
    }

    private String getAnalyticsContext() {
        // Returns an empty string when the extra is absent, so analytics calls never receive null.
        String context = getIntent().getStringExtra("extra_analytics_context");
        return (context == null ? "" : context);
    }

}
