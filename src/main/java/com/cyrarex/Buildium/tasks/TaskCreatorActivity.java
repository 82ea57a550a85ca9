/*
 * Builds a form screen for creating a task of one of four types, taken from the launching intent,
 * and posts it to the server. onCreate fills the spinners from local storage, hides fields that
 * don't apply to the type, and preselects values from an optional extras bundle. On save the form
 * is validated. With no attachments the task is posted at once; otherwise the files are stored and
 * uploaded through the upload cache, and the task is posted only when an event-bus event for the
 * matching upload id reports completion. After a successful post the new task is fetched and its
 * detail screen opened, and uploadId is kept in saved state so events still match after the
 * activity is recreated.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.people.PersonRoles;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.upload.cache.UploadCache;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.FailedTaskInfo;
import com.cyrarex.Buildium.utils.QueuedTaskType;
import com.cyrarex.Buildium.utils.TaskTypeCount;
import com.cyrarex.Buildium.utils.TaskTypeTally;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.ActionBarButtons;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the action bar listener so the edit bar's save action arrives in onSave. The activity
 * is registered on the default event bus only between onStart and onStop, so upload events reach
 * it only while it is started.
 */
public class TaskCreatorActivity extends Activity implements ActionBarButtons.ActionBarListener {
    private EditText subjectInput;
    private EditText descriptionInput;
    private TextView firstNameLabel;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private TextView phonesLabel;
    private EditText workPhoneInput;
    private EditText homePhoneInput;
    private EditText mobilePhoneInput;
    private TextView emailLabel;
    private EditText emailInput;
    private Spinner requestedBySpinner;
    private Spinner propertySpinner;
    private Spinner unitSpinner;
    private Spinner categorySpinner;
    private Spinner assignedToSpinner;
    private Spinner statusSpinner;
    private Button dueDateButton;
    private Spinner prioritySpinner;
    private TextView attachmentText;

    /**
     * The titles set in onCreate give 1 as contact request, 2 as resident request, 3 as to-do and
     * 4 as rental owner request. 3 is also the fallback when the intent has no type extra.
     */
    private int taskTypeId = 3;

    /**
     * Fixed priority choices with ids 1 to 3. onCreate adds them to priorityItems in low, normal,
     * high order, so list index 1 is Normal.
     */
    private final TypeIdText lowPriorityItem = new TypeIdText();
    private final TypeIdText normalPriorityItem = new TypeIdText();
    private final TypeIdText highPriorityItem = new TypeIdText();
    private final ArrayList<TypeIdText> priorityItems = new ArrayList<>();

    /**
     * dueDate starts at the current time only to seed the date picker, so this flag alone decides
     * whether saveTask sends a due date.
     */
    private boolean dueDateSet = false;
    private Calendar dueDate = null;
    /**
     * Temporary files picked in the attachment editor. Each editor result replaces the whole list,
     * and the files are deleted through tempFileStore when the screen is left by back or after
     * saving.
     */
    private final ArrayList<File> attachedFiles = new ArrayList<>();
    /**
     * Id returned by uploadStore.store for the current batch, or -1 before any upload. The event
     * handlers act only on events whose count equals it, and it survives recreation through
     * onSaveInstanceState.
     */
    private int uploadId = -1;
    /**
     * Unit id from the extras bundle, applied by the property listener once the chosen property's
     * units are loaded. It is 0 when no unit was passed.
     */
    private long extraUnitId = 0;

    private final TempFileStore tempFileStore = BuildiumApplication.getTempFileStore();
    private final UploadCache uploadStore = BuildiumApplication.getUploadCache();

    /**
     * Last progress tally that matched uploadId, kept so its sticky event can be removed once the
     * upload ends.
     */
    private TaskTypeTally pendingUploadEvent = null;
    private ProgressDialog progressDialog = null;

    /**
     * Launches the form for a result with request code 55. It passes the type id, an optional
     * bundle of preselected ids (keys property, unit, assigned_to and requested_by) and an
     * analytics label.
     */
    public static void start(Activity context, int taskTypeId, Bundle extras, String analyticsContext) {
        final Intent newTask = new Intent(context, TaskCreatorActivity.class);
        newTask.putExtra("extra_type_id", taskTypeId);
        newTask.putExtra("extra_extras", extras);
        newTask.putExtra("extra_analytics_context", analyticsContext);
        context.startActivityForResult(newTask, 55);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarButtons.setupEditActionBar(this);
        setContentView(R.layout.activity_task_new);

        // The items are added before their ids and texts are set. This works because the list
        // holds the same objects that are filled in below.
        priorityItems.add(lowPriorityItem);
        priorityItems.add(normalPriorityItem);
        priorityItems.add(highPriorityItem);
        highPriorityItem.setId(3L);
        highPriorityItem.setText("High");
        normalPriorityItem.setId(2L);
        normalPriorityItem.setText("Normal");
        lowPriorityItem.setId(1L);
        lowPriorityItem.setText("Low");

        // Set task type title or default to To-Do request
        taskTypeId = getIntent().getIntExtra("extra_type_id", 3);
        if (taskTypeId == 1) {
            ((TextView)findViewById(android.R.id.title)).setText("Add contact request");
        } else if (taskTypeId == 3) {
            ((TextView)findViewById(android.R.id.title)).setText("Add to do");
        } else if (taskTypeId == 4) {
            ((TextView)findViewById(android.R.id.title)).setText("Add rental owner request");
        } else if (taskTypeId == 2) {
            ((TextView)findViewById(android.R.id.title)).setText("Add resident request");
        }

        firstNameLabel = (TextView)findViewById(R.id.text_label_first_name);
        firstNameInput = (EditText)findViewById(R.id.edit_first_name);
        lastNameInput = (EditText)findViewById(R.id.edit_last_name);
        phonesLabel = (TextView)findViewById(R.id.text_label_phones);
        workPhoneInput = (EditText)findViewById(R.id.edit_phone_work);
        homePhoneInput = (EditText)findViewById(R.id.edit_phone_home);
        mobilePhoneInput = (EditText)findViewById(R.id.edit_phone_mobile);
        emailLabel = (TextView)findViewById(R.id.text_label_email);
        emailInput = (EditText)findViewById(R.id.edit_email);

        // Each phone field gets its own formatting watcher, which reformats the number as it is
        // typed.
        workPhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        homePhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mobilePhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        subjectInput = (EditText)findViewById(R.id.edit_subject);
        descriptionInput = (EditText)findViewById(R.id.edit_description);
        attachmentText = (TextView)findViewById(R.id.text_attachment);
        // Hidden until the attachment editor returns at least one file. INVISIBLE keeps the view's
        // space in the layout.
        attachmentText.setVisibility(View.INVISIBLE);

        propertySpinner = (Spinner)findViewById(R.id.spinner_property);
        unitSpinner = (Spinner)findViewById(R.id.spinner_unit);
        categorySpinner = (Spinner)findViewById(R.id.spinner_category);
        requestedBySpinner = (Spinner)findViewById(R.id.spinner_requested_by);
        assignedToSpinner = (Spinner)findViewById(R.id.spinner_assigned_to);
        dueDateButton = (Button)findViewById(R.id.button_due_date);
        statusSpinner = (Spinner)findViewById(R.id.spinner_status);
        prioritySpinner = (Spinner)findViewById(R.id.spinner_priority);

        // Seeds the picker with today's date. Calendar and DatePicker both use zero-based months,
        // so the picked month is stored unchanged. Only year, month and day are set, so the time
        // of day stays the moment the screen was created.
        dueDate = Calendar.getInstance();
        dueDateButton.setText("Set Due Date...");
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(TaskCreatorActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        dueDate.set(year, month, day);
                        dueDateSet = true;
                        dueDateButton.setText(BuildiumApplication.getDefaultDateFormat().format(dueDate.getTime()));
                    }
                }, dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // INITIALIZE DATA ADAPTERS FOR VARIOUS SPINNER CONTROLS
        final LookupStore lookupStore = new LookupStore(this);
        final PropertyStorage propertyStorage = new PropertyStorage(this);
        final UnitStorage unitStorage = new UnitStorage(this);
        final PersonStorage personStorage = new PersonStorage(this);

        // The property list starts with every stored property. For rental owner requests the
        // requested-by listener later replaces it with the selected owner's properties.
        final IdSpinnerAdapter<PropertySummary> propertyAdapter = new IdSpinnerAdapter<>(this, propertyStorage.getAll());

        //Insert "Select Property.." option at the first position
        final PropertySummary noProperty = new PropertySummary();
        noProperty.setName("Select Property...");
        propertyAdapter.insert(noProperty, 0);
        propertySpinner.setAdapter(propertyAdapter);

        // Until a property is selected, the unit list holds only the prompt.
        final IdSpinnerAdapter<UnitSummary> unitAdapter = new IdSpinnerAdapter<>(this, new ArrayList<UnitSummary>());
        final UnitSummary noUnit = new UnitSummary();
        noUnit.setNumber("Select Unit...");
        unitAdapter.add(noUnit);
        unitSpinner.setAdapter(unitAdapter);
        unitSpinner.setVisibility(View.GONE); // Hide by default (no property selected)

        // Depending on task type, show list of owners or tenants, otherwise hide control
        final ArrayList<PersonSummary> persons = new ArrayList<>();
        // The prompt entry stays at position 0, so it is the default selection. Validation
        // requires a selected id above zero, so leaving the prompt selected fails whenever this
        // spinner is visible.
        final PersonSummary noPerson = new PersonSummary();
        persons.add(noPerson);
        if (taskTypeId == 4) {
            // Rental owner requests list stored people of type 4, and resident requests list type
            // 1. Other task types keep only the prompt, and this spinner is hidden for them
            // further down.
            persons.addAll(personStorage.getByTypes(4));
            noPerson.setNameOverride("Select rental owner...");
        } else if (taskTypeId == 2) {
            final SignInPrefs.NameOrder nameOrder = SignInPrefs.getPersonNameOrder();
            final boolean firstNameFirst = nameOrder == SignInPrefs.NameOrder.FIRST_NAME_FIRST;
            // Each resident is labelled with their display name in the signed-in name order, a
            // dash, and the role text looked up for their id.
            for (PersonSummary person : personStorage.getByTypes(1)) {
                final String role = PersonRoles.getPersonNameById(this, person.getId());
                person.setNameOverride(person.getDisplayName(firstNameFirst) + " - " + role);
                persons.add(person);
            }
            noPerson.setNameOverride("Select a resident...");
        }

        final IdSpinnerAdapter<PersonSummary> personAdapter = new IdSpinnerAdapter<>(this, persons);
        requestedBySpinner.setAdapter(personAdapter);

        // Set event listener for changes on the person spinner to reveal the property spinner
        // for rental owners
        requestedBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long itemId) {
                // Only rental owner requests tie the property list to the requester. For every
                // other type, a selection here changes nothing.
                if (taskTypeId != 4) {
                    return;
                }

                // Show or hide property spinner based on selected owner
                final PersonSummary owner = (PersonSummary)adapterView.getItemAtPosition(pos);
                // An id above zero means a real owner rather than the prompt. In that case the
                // property list is rebuilt as the prompt followed by that owner's properties and
                // shown. Otherwise it falls back to the prompt alone, and the property and unit
                // controls are hidden.
                if (owner.getId() > 0) {
                    final List<PropertySummary> properties = personStorage.getPropertiesOf(owner.getId());
                    propertyAdapter.clear();
                    propertyAdapter.add(noProperty);
                    propertyAdapter.addAll(properties);
                    findViewById(R.id.text_label_property).setVisibility(View.VISIBLE);
                    propertySpinner.setVisibility(View.VISIBLE);
                } else {
                    propertyAdapter.clear();
                    propertyAdapter.add(noProperty);
                    findViewById(R.id.text_label_property).setVisibility(View.GONE);
                    propertySpinner.setVisibility(View.GONE);
                    unitSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        ArrayList<PersonSummary> assignedToPeople = new ArrayList<>();
        // Assignable people are stored people of type 2. There is no prompt row, so a person is
        // selected even when the signed-in user is not in the list.
        assignedToPeople.addAll(personStorage.getByTypes(2));
        IdSpinnerAdapter<PersonSummary> assignedToAdapter = new IdSpinnerAdapter<>(this, assignedToPeople);
        assignedToSpinner.setAdapter(assignedToAdapter);

        //Select user so that it will be default option which get used if user don't want to update
        UserSession session = SignInPrefs.getLogin();
        assignedToSpinner.setSelection(assignedToAdapter.getPositionForId(session.getUserId()));

        propertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long itemId) {
                // Runs after every property selection, including the first one made when the
                // adapter is laid out and the one requested from the extras bundle. The unit list
                // is rebuilt each time, so it never keeps units from a previous property.
                final PropertySummary property = (PropertySummary)adapterView.getSelectedItem();
                DebugLog.debug("task", "Running");
                unitAdapter.clear();
                unitAdapter.add(noUnit);
                unitSpinner.setVisibility(property != null ? View.VISIBLE : View.GONE);
                unitSpinner.setSelection(0);
                if (property != null) {
                    final List<UnitSummary> units = unitStorage.getByProperty(property.getId());
                    unitAdapter.addAll(units);
                    // With fewer than two units, the spinner stays hidden and the choice is made
                    // here. One unit makes the list the prompt plus that unit, and
                    // setSelection(min(1, 2)) = 1 picks that unit. No units leaves position 0, the
                    // prompt, so saveTask sends no unit id.
                    if (units == null || units.size() < 2) {
                        unitSpinner.setSelection(Math.min(units.size(), 2));
                        unitSpinner.setVisibility(View.GONE);
                    } else {
                        // With two or more units the user chooses, and the unit named in the
                        // extras bundle is preselected.
                        unitSpinner.setSelection(unitAdapter.getPositionForId(extraUnitId));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Falls back to the prompt alone, so no unit from a previous property can be
                // saved.
                unitAdapter.clear();
                unitAdapter.add(noUnit);
            }
        });

        // Load task categories spinner, and prompt user with a default item
        IdSpinnerAdapter<TypeIdText> categoryAdapter = new IdSpinnerAdapter<>(this, lookupStore.getTypeIdTexts(LookupStore.LookupType.TASK_CATEGORIES));
        //Text "Select Category" has been added for the default selection option
        TypeIdText category = categoryAdapter.getItem(categoryAdapter.getPositionForId(1l)) ;
        // The category with id 1 is reused as the prompt: it is moved to the front and relabelled.
        // Its id 1 is therefore what gets saved if the user leaves the prompt selected.
        categoryAdapter.remove(category);
        category.setText("Select Category...");
        categoryAdapter.insert(category, 0);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(categoryAdapter.getPositionForId(1l)); // Select the prompt item by default

        // Statuses are shown in reverse order
        final List<TypeIdText> statuses = lookupStore.getTypeIdTexts(LookupStore.LookupType.TASK_STATUSES);
        // The list from the lookup store is reversed before the adapter is built. Status id 1 is
        // then selected wherever it ends up.
        Collections.reverse(statuses);
        final IdSpinnerAdapter<TypeIdText> statusAdapter = new IdSpinnerAdapter<>(this, statuses);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setSelection(statusAdapter.getPositionForId(1l));

        // Priorities are a static list, so we just set them here
        final IdSpinnerAdapter<TypeIdText> priorityAdapter = new IdSpinnerAdapter<>(this, priorityItems);
        prioritySpinner.setAdapter(priorityAdapter);
        prioritySpinner.setSelection(1); // Select 'Normal' by default

        // Configure view visibility ---------------------------------------------------------------
        // Contact details are shown only for contact requests
        if (taskTypeId != 1) {
            firstNameLabel.setVisibility(View.GONE);
            firstNameInput.setVisibility(View.GONE);
            lastNameInput.setVisibility(View.GONE);
            phonesLabel.setVisibility(View.GONE);
            homePhoneInput.setVisibility(View.GONE);
            mobilePhoneInput.setVisibility(View.GONE);
            workPhoneInput.setVisibility(View.GONE);
            emailLabel.setVisibility(View.GONE);
            emailInput.setVisibility(View.GONE);
        }

        // The Requested By spinner is hidden for to-dos and contact requests
        if (taskTypeId == 3 ||
                taskTypeId == 1) {
            findViewById(R.id.text_label_requested_by).setVisibility(View.GONE);
            requestedBySpinner.setVisibility(View.GONE);
        }

        // Property & unit are hidden for tenant and rental owner requests
        if (taskTypeId == 4 || taskTypeId == 2) {
            // For rental owner requests, the requested-by listener can show the property spinner
            // again once an owner is chosen. For resident requests, saveTask takes property and
            // unit from the selected tenant instead.
            findViewById(R.id.text_label_property).setVisibility(View.GONE);
            propertySpinner.setVisibility(View.GONE);
            unitSpinner.setVisibility(View.GONE);
        }

        // Populate fields when passed an extras Bundle -------------------------------------------
        final Bundle extras = getIntent().getBundleExtra("extra_extras");
        if (extras != null) {
            if (extras.containsKey("property")) {
                // The property listener runs later than this call, so by then extraUnitId below is
                // already set and the matching unit can be picked.
                propertySpinner.setSelection(propertyAdapter.getPositionForId(extras.getLong("property")));
            }
            if (extras.containsKey("unit")) {
                // Selected once the property's selection has listed its units
                extraUnitId = extras.getLong("unit");
            }
            if (extras.containsKey("assigned_to")) {
                // Overrides the earlier default of the signed-in user.
                assignedToSpinner.setSelection(assignedToAdapter.getPositionForId(extras.getLong("assigned_to")));
            }
            if (extras.containsKey("requested_by")) {
                requestedBySpinner.setSelection(personAdapter.getPositionForId(extras.getLong("requested_by")));
            }
        }

        // Display attachment editing activity
        attachmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the attachment editor on the current files. Tapping the summary passes
                // false as the last argument, while the camera button passes whether fewer than 10
                // files are attached.
                AttachmentViewerActivity.startEditor((Activity)view.getContext(), null, new ArrayList<TaskUpdate.Attachment>(), attachedFiles, false);
            }
        });

        findViewById(R.id.button_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AttachmentViewerActivity.startEditor((Activity) view.getContext(), null, new ArrayList<TaskUpdate.Attachment>(), attachedFiles, attachedFiles.size() < 10);
            }
        });

        if (savedInstanceState != null) {
            // Restores the upload id so upload events for a batch started before recreation still
            // match.
            uploadId = savedInstanceState.getInt("image_upload_id");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("TaskCreatorActivity", "onStart()");

        // Cleared before registerSticky, because registering delivers stored sticky events at
        // once. Those events can set it again through the tally handler.
        pendingUploadEvent = null;
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
        BuildiumApplication.getAnalyticsTracker().logScreenWithTitle(AnalyticsTracker.AnalyticsScreen.CreateTaskScreen, getAnalyticsContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("TaskCreatorActivity", "onStop()");
        // Sticky events posted while the screen is stopped are delivered by registerSticky on the
        // next onStart.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Leaving without saving deletes the temporary attachment files. The home button in
        // onOptionsItemSelected also comes through here.
        tempFileStore.deleteFiles(attachedFiles.toArray(new File[attachedFiles.size()]));
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("image_upload_id", uploadId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request code 883 are handled. The returned list replaces
        // attachedFiles entirely, so files removed in the editor drop out here too, and the
        // summary shows only while files remain.
        if (requestCode == 883 && resultCode == RESULT_OK) {
            if (data == null) {
                Toast.makeText(getApplicationContext(), "Error returning attachments", Toast.LENGTH_SHORT).show();
            } else {
                attachedFiles.clear();
                attachedFiles.addAll((ArrayList<File>)data.getSerializableExtra("extra_new_attach"));
                attachmentText.setText(TaskUtils.getAttachmentSummary(null, attachedFiles));
                attachmentText.setVisibility(attachedFiles.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSave() {
        // A form that fails validation returns without posting, and the analytics event is logged
        // only for a form that passes.
        if (validateForm()) {
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.CreateTask, getAnalyticsContext());
            uploadAttachmentsThenSave();
        }
    }

    /**
     * The event bus delivers this on the main thread. A tally for an image upload whose count
     * equals uploadId shows the progress dialog, and the tally is kept so its sticky event can be
     * removed later.
     */
    public void onEventMainThread(TaskTypeTally tally) {
        if (tally.getType() == QueuedTaskType.UPLOAD_IMAGE && uploadId == tally.getCount()) {
            pendingUploadEvent = tally;
            showProgress(getString(R.string.photos_upload_multiple_text_progress));
        }
    }

    public void onEventMainThread(final TaskTypeCount typeCount) {
        // The sticky event is removed before it is checked. Even an event for another upload is
        // therefore consumed and is not redelivered on the next registration.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(typeCount);
        if (typeCount.getType() == QueuedTaskType.UPLOAD_IMAGE && uploadId == typeCount.getCount()) {
            // When this screen's upload completes, the task is saved with the uploaded files. The
            // stored progress tally is then removed so a later registration won't show the dialog
            // again.
            onAttachmentsUploaded();
            if (pendingUploadEvent != null) {
                de.greenrobot.event.EventBus.getDefault().removeStickyEvent(pendingUploadEvent);
                pendingUploadEvent = null;
            }
        }
    }

    public void onEventMainThread(final FailedTaskInfo task) {
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(task);
        // A failure only hides the progress and shows a message. attachedFiles stays as it was, so
        // saving again stores and uploads the files once more.
        if (task.getType() == QueuedTaskType.UPLOAD_IMAGE && uploadId == task.getCount()) {
            onAttachmentsUploadFailed();
            if (pendingUploadEvent != null) {
                de.greenrobot.event.EventBus.getDefault().removeStickyEvent(pendingUploadEvent);
                pendingUploadEvent = null;
            }
        }
    }

    private void uploadAttachmentsThenSave() {
        if (attachedFiles.isEmpty()) {
            saveTask(null);
        } else {
            // Files upload asynchronously; the task is saved when the upload completes
            uploadId = uploadStore.store(attachedFiles.toArray(new File[attachedFiles.size()]));
            // uploadId is assigned before the upload starts, so events for this batch can already
            // be matched.
            uploadStore.upload(uploadId);
        }
    }

    private void onAttachmentsUploaded() {
        hideProgress();
        // Each uploaded file becomes a JSON object with OriginalFileName, PhysicalFileName and
        // Size. The resulting array goes into the task data under attachments.
        final List<UploadedFile> files = uploadStore.getUploadedFiles(uploadId);
        final JSONArray uploads = new JSONArray();
        for (UploadedFile file : files) {
            final HashMap<String, Object> attachment = new HashMap<>();
            attachment.put("OriginalFileName", file.getOriginalFileName());
            attachment.put("PhysicalFileName", file.getPhysicalFileName());
            attachment.put("Size", file.getSize());
            uploads.put(new JSONObject(attachment));
        }
        saveTask(uploads);
    }

    private void onAttachmentsUploadFailed() {
        hideProgress();
        Toast.makeText(this, "Error uploading attachment(s)", Toast.LENGTH_SHORT).show();
    }

    private void saveTask(JSONArray attachments) {
        final HashMap<String, Object> data = new HashMap<>();
        // Contact fields are read for every task type, even when hidden, so other types send their
        // empty text. The name is first and last name joined by a space and cut to 100 characters.
        // The other text fields pass through TextHelper with the limits shown.
        data.put("requestedByContactName", TextHelper.truncate(firstNameInput.getText().toString() + " " + lastNameInput.getText().toString(), 100));
        data.put("requestedByContactEmail", TextHelper.ellipsize(emailInput, 127));
        data.put("requestedByContactHomePhone", TextHelper.ellipsize(homePhoneInput, 255));
        data.put("requestedByContactWorkPhone", TextHelper.ellipsize(workPhoneInput, 255));
        data.put("requestedByContactMobilePhone", TextHelper.ellipsize(mobilePhoneInput, 255));
        data.put("subject", TextHelper.ellipsize(subjectInput, 100));
        data.put("description", TextHelper.ellipsize(descriptionInput, 65500));
        data.put("taskTypeId", String.valueOf(taskTypeId));

        // Only ids above zero are sent. A prompt row, or an empty spinner whose selected id is
        // negative, leaves the key out.
        final long propertyId = propertySpinner.getSelectedItemId();
        if (propertyId > 0) {
            data.put("propertyId", String.valueOf(propertyId));
        }
        final long unitId = unitSpinner.getSelectedItemId();
        if (unitId > 0) {
            data.put("unitId", String.valueOf(unitId));
        }
        // Category, status and priority are always sent. A category left on its prompt sends that
        // item's id 1.
        data.put("categoryId", String.valueOf(categorySpinner.getSelectedItemId()));
        data.put("statusId", String.valueOf(statusSpinner.getSelectedItemId()));
        data.put("priorityId", String.valueOf(prioritySpinner.getSelectedItemId()));
        if (dueDateSet) {
            // Sent as milliseconds since the epoch inside /Date(...)/; for example, 1000 ms gives
            // /Date(1000)/. Locale.US keeps the number in ASCII digits.
            data.put("dueDate", String.format(Locale.US, "/Date(%d)/", dueDate.getTimeInMillis()));
        }

        final long assignedToId = assignedToSpinner.getSelectedItemId();
        if (assignedToId > 0) {
            data.put("assignedToUserId", String.valueOf(assignedToId));
        }

        final long requestedById = requestedBySpinner.getSelectedItemId();
        if (requestedById > 0) {
            data.put("requestedByUserId", String.valueOf(requestedById));
        }

        // Resident requests hide the property spinner. For them, the tenant's property and unit,
        // when above zero, overwrite any ids put into the map above.
        if (taskTypeId == 2) {
            // If requested by a resident, use the selected tenant's unit & property
            final PersonSummary tenant = (PersonSummary) requestedBySpinner.getSelectedItem();
            if (tenant.getPropertyId() > 0) {
                data.put("propertyId", String.valueOf(tenant.getPropertyId()));
            }
            if (tenant.getUnitId() > 0) {
                data.put("unitId", String.valueOf(tenant.getUnitId()));
            }
        }

        if (attachments != null) {
            data.put("attachments", attachments);
        }

        showProgress(getString(R.string.dialog_saving_task));
        // The server answers with the new task's id as text. That id is parsed so the full task
        // can be fetched before its detail screen opens.
        TaskApi.addTask(data, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String taskId) {
                // Fetch task from server and open task detail screen
                TaskApi.fetchTask(Long.parseLong(taskId), new com.android.volley.Response.Listener<Task>() {
                    @Override
                    public void onResponse(Task task) {
                        hideProgress();
                        TaskActivity.start(TaskCreatorActivity.this, task, false, getAnalyticsContext());
                        cleanupAndFinish();
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // The task is already saved, so just close the screen if fetching it fails
                        hideProgress();
                        cleanupAndFinish();
                    }
                });
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On a failed post the screen stays open with its attachments, so the user can
                // save again.
                hideProgress();
                Toast.makeText(getApplicationContext(), "Error saving task", Toast.LENGTH_SHORT).show();
                DebugLog.debugResponse("new-task-error", error);
            }
        });
    }

    private boolean validateForm() {
        // Every check runs, so each invalid field shows its error. Only the first invalid control
        // in check order (requested by, assigned to, email, subject) gets focus.
        View firstInvalidInput = null;
        // Clears errors from an earlier attempt before the checks run again.
        subjectInput.setError(null);
        emailInput.setError(null);
        descriptionInput.setError(null);

        // Requested By is required when it is shown
        if (requestedBySpinner.getVisibility() == View.VISIBLE && requestedBySpinner.getSelectedItemId() <= 0) {
            final Toast requestedByError = Toast.makeText(this, "Requested By is invalid", Toast.LENGTH_SHORT);
            requestedByError.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            requestedByError.show();
            if (firstInvalidInput == null) {
                firstInvalidInput = requestedBySpinner;
            }
        }

        // Assigned To is a required control
        if (assignedToSpinner.getVisibility() == View.VISIBLE && assignedToSpinner.getSelectedItemId() <= 0) {
            final Toast assignedToError = Toast.makeText(this, "Assigned to is invalid", Toast.LENGTH_SHORT);
            assignedToError.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            assignedToError.show();
            if (firstInvalidInput == null) {
                firstInvalidInput = assignedToSpinner;
            }
        }

        // Email field can be left blank, but if filled out must be a valid format
        if (emailInput.getVisibility() == View.VISIBLE && !emailInput.getText().toString().isEmpty() && !TextHelper.isValidEmail(emailInput.getText())) {
            emailInput.setError("Email is not valid");
            if (firstInvalidInput == null) {
                firstInvalidInput = emailInput;
            }
        }

        // Subject field is a required control; users are alerted if task needs a subject
        if (subjectInput.getText().toString().isEmpty()) {
            subjectInput.setError(getString(R.string.error_edit_task_empty_subject));
            if (firstInvalidInput == null) {
                firstInvalidInput = subjectInput;
            }
        }

        boolean valid;
        if (firstInvalidInput != null) {
            valid = false;
            firstInvalidInput.requestFocusFromTouch();
            // A spinner is also opened, so the user can pick a value right away.
            if (firstInvalidInput instanceof Spinner) {
                ((Spinner)firstInvalidInput).performClick();
            }
        } else {
            valid = true;
        }
        return valid;
    }

    private void showProgress(String message) {
        // Any open dialog is dismissed first, so the upload and saving messages never stack.
        hideProgress();
        progressDialog = new ProgressDialog(this, R.style.BuildiumAlertDialogStyle);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // Does nothing when no dialog has been created yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private String getAnalyticsContext() {
        // A missing analytics label becomes the empty string, so the analytics calls never receive
        // null.
        final String analyticsContext = getIntent().getStringExtra("extra_analytics_context");
        return analyticsContext == null ? "" : analyticsContext;
    }

    private void cleanupAndFinish() {
        // Deletes the local temporary copies once the task has been posted. This runs whether or
        // not fetching the saved task succeeds.
        tempFileStore.deleteFiles(attachedFiles.toArray(new File[attachedFiles.size()]));
        finish();
    }
}
