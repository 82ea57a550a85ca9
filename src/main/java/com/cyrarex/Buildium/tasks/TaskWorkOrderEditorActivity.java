/*
 * Adds or edits the work order of a task: vendor, work to be performed, entry allowed and entry
 * notes, invoice number, chargeable to, vendor notes and the parts-and-labor line items. Line items
 * are listed with the work order screen's rows; tapping one, or the add button, opens
 * WorkOrderItemEditDialog, whose saveItem and deleteItem change the list here. onSave copies the
 * fields into the work order and sends it with TaskApi.saveWorkOrder, which adds it when its id is
 * 0 or below and updates it otherwise; an existing work order can also be deleted. Both finish
 * with RESULT_OK, which makes TaskActivity reload the task (request code 11233).
 */
package com.cyrarex.Buildium.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.TaskApi;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ErrorListenerBuilder;
import com.cyrarex.Buildium.views.ActionBarButtons;

import java.text.NumberFormat;
import java.util.List;

/**
 * workOrder is the one copy being edited. The line item callbacks change its details list at once,
 * while the text fields and spinners are copied into it only in onSave.
 */
public class TaskWorkOrderEditorActivity extends Activity
        implements ActionBarButtons.ActionBarDeleteListener, WorkOrderItemEditDialog.OnWorkOrderDetailEditedListener {
    private static final String TAG = TaskWorkOrderEditorActivity.class.getSimpleName();

    private static final String EXTRA_TASK = "extra_task";
    private static final String EXTRA_WORK_ORDER = "extra_work_order";

    private Task task;
    private Task.WorkOrder workOrder;
    /**
     * Computed once in onCreate and passed to every part row and to the total row.
     */
    private String currencySymbol;

    private Spinner vendorSpinner;
    private Spinner entryAllowedSpinner;
    private EditText workDetailsField;
    private EditText entryNotesField;
    private EditText invoiceNumberField;
    private EditText chargeableToField;
    private EditText vendorNotesField;
    private CheckBox sendEmailCheckBox;
    private LinearLayout lineItemsLayout;

    /**
     * Stays null until a save or delete starts; the success listeners check it before dismissing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Starts with request code 11233; a null work order opens the editor for a new one.
     */
    public static void start(Activity activity, Task task, Task.WorkOrder workOrder) {
        Intent intent = new Intent(activity, TaskWorkOrderEditorActivity.class);
        intent.putExtra(EXTRA_TASK, task);
        intent.putExtra(EXTRA_WORK_ORDER, workOrder);
        activity.startActivityForResult(intent, 11233);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View actionbar = ActionBarButtons.setupEditActionBar(this);
        setContentView(R.layout.activity_work_order_edit);

        // The task is always read from the intent, even after a recreation, because it is never
        // edited here.
        task = (Task) getIntent().getSerializableExtra(EXTRA_TASK);
        // Saved state comes first so that line items added, changed or removed before a recreation
        // survive; the intent copy would bring back the original list.
        if (savedInstanceState != null) {
            workOrder = (Task.WorkOrder) savedInstanceState.getSerializable(EXTRA_WORK_ORDER);
        } else {
            workOrder = (Task.WorkOrder) getIntent().getSerializableExtra(EXTRA_WORK_ORDER);
        }
        // A null extra from start() means a new work order; its id then decides isNew below.
        if (workOrder == null) {
            workOrder = new Task.WorkOrder();
        }

        final boolean isNew = workOrder.getId() <= 0;
        ((TextView) actionbar.findViewById(android.R.id.title)).setText(
                isNew ? R.string.text_label_new_workorder : R.string.text_label_edit_workorder);
        // Only a saved work order can be deleted.
        actionbar.findViewById(R.id.actionbar_delete).setVisibility(
                !isNew && SignInPrefs.getPermissionMap().hasAllFullLevel(6070) ? View.VISIBLE : View.GONE);

        // The symbol of the app locale's currency, written in that locale, for example "$" for a
        // US locale.
        currencySymbol = NumberFormat.getCurrencyInstance(BuildiumApplication.getLocale(this)).getCurrency()
                .getSymbol(BuildiumApplication.getLocale(this));

        vendorSpinner = (Spinner) findViewById(R.id.spinner_vendor);
        entryAllowedSpinner = (Spinner) findViewById(R.id.spinner_entry_allowed);
        workDetailsField = (EditText) findViewById(R.id.edit_work_details);
        entryNotesField = (EditText) findViewById(R.id.edit_entry_notes);
        invoiceNumberField = (EditText) findViewById(R.id.edit_invoice_number);
        chargeableToField = (EditText) findViewById(R.id.edit_chargeable_to);
        vendorNotesField = (EditText) findViewById(R.id.edit_vendor_notes);
        sendEmailCheckBox = (CheckBox) findViewById(R.id.chbk_send_email);
        lineItemsLayout = (LinearLayout) findViewById(R.id.layout_line_items);

        // vendors (people of type 16) after a prompt
        final List<PersonSummary> vendorList = new PersonStorage(this).getByTypes(16);
        final PersonSummary vendorPrompt = new PersonSummary();
        vendorPrompt.setNameOverride("Select vendor...");
        // The prompt goes first, ahead of the stored vendors, so every vendor's position is
        // shifted by one.
        vendorList.add(0, vendorPrompt);
        final IdSpinnerAdapter<PersonSummary> vendorAdapter = new IdSpinnerAdapter<PersonSummary>(this, vendorList);
        vendorSpinner.setAdapter(vendorAdapter);
        vendorSpinner.setSelection(vendorAdapter.getPositionForId(workOrder.getVendorUserId()));

        // entry allowed: unknown (null), yes, no
        final ArrayAdapter<String> entryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[] { "Unknown", "Yes", "No" });
        entryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entryAllowedSpinner.setAdapter(entryAdapter);
        final Boolean entryAllowed = workOrder.getEntryAllowed();
        // Maps null, true and false to positions 0, 1 and 2; onSave reverses this mapping.
        entryAllowedSpinner.setSelection(entryAllowed == null ? 0 : (entryAllowed ? 1 : 2));

        workDetailsField.setText(workOrder.getWorkDetails());
        entryNotesField.setText(workOrder.getEntryNotes());
        invoiceNumberField.setText(workOrder.getInvoiceNumber());
        chargeableToField.setText(workOrder.getChargeableTo());
        vendorNotesField.setText(workOrder.getVendorNotes());

        // Index -1 with no item tells the dialog this is a new line item, which saveItem then
        // appends.
        findViewById(R.id.button_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemDialog(-1, null);
            }
        });

        // Fills the rows from the restored or passed work order.
        refreshLineItems();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the fields restore themselves; the line items live only in the work order
        outState.putSerializable(EXTRA_WORK_ORDER, workOrder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.WorkOrderEditScreen);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Home behaves like back and sets no result, so the caller sees RESULT_CANCELED and does
        // not reload.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Lists the line items with the work order screen's part rows, then their total.
     */
    private void refreshLineItems() {
        // The rows are rebuilt from scratch on each call, so every row's captured index matches
        // the list after an add, replace or remove.
        lineItemsLayout.removeAllViews();
        final LayoutInflater inflater = getLayoutInflater();
        final LookupStore lookupStore = new LookupStore(this);
        final List<Task.WorkOrder.LineItem> items = workOrder.getDetails().getItems();
        double total = 0;
        for (int i = 0; i < items.size(); i++) {
            // Captured for the click listener; it stays valid until the next refresh replaces the
            // row.
            final int index = i;
            final Task.WorkOrder.LineItem lineItem = items.get(i);
            // Each row shows the name of the item's expense account, looked up by its account id.
            final View row = new WorkOrderListFragment.PartRow(lineItem,
                    lookupStore.getLookup(lineItem.getAccountId(), LookupStore.LookupType.EXPENSE_ACCOUNTS),
                    currencySymbol).getView(inflater, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemDialog(index, lineItem);
                }
            });
            lineItemsLayout.addView(row);
            // Running total of unit price times quantity: two items at 12.50 plus one at 5 give
            // 30.0.
            total += (lineItem.getUnitPrice() * lineItem.getQuantity());
        }
        // The total row is always added last, even for an empty list, where it shows 0.
        lineItemsLayout.addView(new WorkOrderListFragment.TotalRow(total, currencySymbol).getView(inflater, null));
    }

    private void showItemDialog(int index, Task.WorkOrder.LineItem lineItem) {
        final WorkOrderItemEditDialog dialog = new WorkOrderItemEditDialog();
        dialog.setArguments(WorkOrderItemEditDialog.newArguments(index, lineItem));
        // The tag names the dialog in the fragment manager.
        dialog.show(getFragmentManager(), "work-order-item");
    }

    @Override
    public void saveItem(int index, Task.WorkOrder.LineItem item) {
        // index -1 is a new item
        final List<Task.WorkOrder.LineItem> items = workOrder.getDetails().getItems();
        // A negative index appends; any other index replaces the item in place, keeping its
        // position.
        if (index < 0) {
            items.add(item);
        } else {
            items.set(index, item);
        }
        refreshLineItems();
    }

    @Override
    public void deleteItem(int index) {
        // remove(int) removes by position, and the later items shift down; the refresh then
        // rebinds the row indexes.
        workOrder.getDetails().getItems().remove(index);
        refreshLineItems();
    }

    @Override
    public void onSave() {
        // The adapter id of the selected entry. The prompt, or any id of 0 or below, is stored as
        // -1.
        final long vendorId = vendorSpinner.getSelectedItemId();
        workOrder.setVendorUserId(vendorId > 0 ? vendorId : -1);
        final int entryPosition = entryAllowedSpinner.getSelectedItemPosition();
        // Reverses the spinner mapping: 0 becomes null, 1 becomes TRUE, 2 becomes FALSE.
        workOrder.setEntryAllowed(entryPosition == 0 ? null : Boolean.valueOf(entryPosition == 1));
        workOrder.setEntryNotes(entryNotesField.getText().toString());
        workOrder.setWorkDetails(workDetailsField.getText().toString());
        workOrder.setInvoiceNumber(invoiceNumberField.getText().toString());
        workOrder.setChargeableTo(chargeableToField.getText().toString());
        workOrder.setVendorNotes(vendorNotesField.getText().toString());

        // The application context keeps the toast usable after this activity finishes.
        final Context context = getApplicationContext();
        // Indeterminate and not cancelable, so the screen stays blocked while the request is in
        // flight.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_saving_work_order), true, false);
        // The task id chooses the task, and the checkbox decides whether an email is sent with the
        // save.
        TaskApi.saveWorkOrder(task.getId(), workOrder, sendEmailCheckBox.isChecked(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(context, "Work order saved", Toast.LENGTH_SHORT).show();
                // The result is set before finish so the caller receives it.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, new ErrorListenerBuilder()
                .setDialog(progressDialog)
                .setToastMessage(R.string.error_saving_work_order)
                .setLogInfo(TAG, new StringBuilder("Tried to save the work order of task: ").append(task.getId()))
                .createErrorListener());
    }

    @Override
    public void onDelete() {
        // Only the positive button deletes; cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The confirmation text is formatted with "work order" as its subject.
        builder.setMessage(getString(R.string.confirm_delete, "work order"));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                deleteWorkOrder();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void deleteWorkOrder() {
        final Context context = getApplicationContext();
        // Blocks the screen like the save does, until the delete request answers.
        progressDialog = ProgressDialog.show(this, null, "Deleting work order...", true, false);
        // The request is identified by the task id alone and must be added to the application's
        // queue to be sent.
        BuildiumApplication.getRequestQueue().add(TaskApi.deleteWorkOrder(task.getId(), new Response.Listener<Void>() {
            @Override
            public void onResponse(final Void response) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(context, "Work order deleted", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, new ErrorListenerBuilder()
                .setDialog(progressDialog)
                .setToastMessage(R.string.error_deleting_work_order)
                .setLogInfo(TAG, new StringBuilder("Tried to delete the work order of task: ").append(task.getId()))
                .createErrorListener()));
    }
}
