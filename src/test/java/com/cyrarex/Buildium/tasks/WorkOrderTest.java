/*
 * Drives a task's work-order page through the UI against the backend replacement. One test opens
 * an existing work order and e-mails it to the vendor. The other creates one with line items,
 * edits it and deletes it, and checks what the backend stored after each save. Each test also
 * draws a screenshot with Screens.capture. The helpers open the editor, fill the line-item dialog,
 * pick spinner entries by adapter id, and pass the editor's result back to the task activity.
 */
package com.cyrarex.Buildium.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/**
 * Native graphics mode is needed because Screens.capture draws real pixels into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkOrderTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** J36: the work-order icon opens the task on its work order, which is e-mailed to the vendor. */
    @Test
    public void viewWorkOrderAndEmailVendor() throws Exception {
        TaskActivity task = TaskScreens.openTask("Fix hallway light", R.id.image_work_order);
        WorkOrderListFragment page = TaskScreens.page(task, "Work order");
        // Opening the task through the work-order icon lands on pager page 1, not page 0.
        assertEquals(1, ((android.support.v4.view.ViewPager) task.findViewById(R.id.viewpager)).getCurrentItem());
        ListView list = page.getListView();
        // The rows arrive after loading, so the test waits until the adapter exists and holds more
        // than five rows.
        BackendRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        Screens.capture(task, "J36-work-order");
        List<String> texts = rowTexts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Replace the fixture", "Yes: Key at the office",
                "INV-7", "Owner", "Qty: 2.0", "$12.50", "$25.00", "Repairs", "Bulbs", "Call before coming",
                "Email vendor work order", "vic@example.com")));

        // The e-mail row is the last row of the list.
        int email = list.getAdapter().getCount() - 1;
        // The row view is built fresh from the adapter, and its position is passed as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(email, null, list), email, email);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is the sign that the send request finished and the server recorded it.
        BackendRule.idleUntil(() -> "Email Sent successful".equals(ShadowToast.getTextOfLatestToast()));
        // The server collects sent vendor e-mails in its state; the first one must be for task
        // 400, the one opened here.
        JSONObject sent = backend.server.state.getJSONArray("vendorEmails").getJSONObject(0);
        assertEquals(400, sent.getLong("TaskId"));
        assertEquals("vic@example.com", sent.getString("To"));

        // a vendor not stored on this device yet is named by the e-mail address
        new PersonStorage(task).replaceAll(new JSONArray());
        // With local person storage emptied, clicking again builds the confirm message from the
        // bare address.
        list.performItemClick(list.getAdapter().getView(email, null, list), email, email);
        assertEquals("Email work order to vic@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** J37: a work order is added with its line items (one added and deleted again), edited and deleted. */
    @Test
    public void createEditDeleteWorkOrder() throws Exception {
        TaskActivity task = TaskScreens.openTask("Leaking faucet", R.id.button_task);
        WorkOrderListFragment page = TaskScreens.page(task, "Work order");
        assertTrue(Screens.texts(page.getView()).contains("Add work order"));
        TaskWorkOrderEditorActivity editor = openEditor(task, page);
        // Vendor 303 is chosen by adapter item id and later shows up as VendorUserId in the stored
        // work order.
        select(editor, R.id.spinner_vendor, 303);
        ((EditText) editor.findViewById(R.id.edit_work_details)).setText("Replace the washer");
        ((Spinner) editor.findViewById(R.id.spinner_entry_allowed)).setSelection(1);
        editor.findViewById(R.id.button_add_item).performClick();
        // These are two items: 3 × 20 with account 11 ("Washers") and 1 × 5 ("Tape").
        fillItem(editor, "3", "20", 11, "Washers");
        editor.findViewById(R.id.button_add_item).performClick();
        fillItem(editor, "1", "5", 0, "Tape");
        ViewGroup items = (ViewGroup) editor.findViewById(R.id.layout_line_items);
        // The layout holds one view per item followed by the total row.
        assertEquals(3, items.getChildCount()); // two items and the total
        // Child 1 is the "Tape" item; its dialog's negative button removes it.
        items.getChildAt(1).performClick();
        itemDialog(editor).findViewById(R.id.button_negative).performClick(); // Delete
        // Child 0 is "Washers"; changing its price from 20 to 25 gives 3 × 25 = $75.00.
        items.getChildAt(0).performClick();
        ((EditText) itemDialog(editor).findViewById(R.id.edit_price)).setText("25");
        itemDialog(editor).findViewById(R.id.button_positive).performClick();
        assertTrue(Screens.texts(items).contains("$75.00"));
        ((CheckBox) editor.findViewById(R.id.chbk_send_email)).setChecked(true);
        Screens.capture(editor, "J37-work-order-editor");
        save(task, editor);

        // After the save, the backend's stored task 401 carries the work order that was sent.
        JSONObject workOrder = TaskScreens.stored(backend, "tasks", 401).getJSONObject("WorkOrder");
        assertEquals(303, workOrder.getLong("VendorUserId"));
        assertEquals(true, workOrder.getBoolean("EntryAllowed"));
        JSONArray details = workOrder.getJSONObject("Details").getJSONArray("results");
        // There is one detail, because "Tape" was deleted before saving.
        assertEquals(1, details.length());
        assertEquals(25.0, details.getJSONObject(0).getDouble("UnitPrice"), 0.001);
        assertEquals(11, details.getJSONObject(0).getLong("GLAccountId"));
        // The send-email checkbox made the save also record a vendor e-mail for task 401.
        assertEquals(401, backend.server.state.getJSONArray("vendorEmails").getJSONObject(0).getLong("TaskId"));

        // the reloaded task shows it; the editor changes it, then deletes it
        BackendRule.idleUntil(() -> rowTexts(page.getListView()).contains("Replace the washer"));
        // With a work order present, the same button opens the editor on it, so only the invoice
        // number changes.
        editor = openEditor(task, page);
        ((EditText) editor.findViewById(R.id.edit_invoice_number)).setText("INV-9");
        save(task, editor);
        assertEquals("INV-9", TaskScreens.stored(backend, "tasks", 401).getJSONObject("WorkOrder").getString("InvoiceNumber"));
        BackendRule.idleUntil(() -> rowTexts(page.getListView()).contains("INV-9"));
        editor = openEditor(task, page);
        // Locale.setDefault stays in force for the rest of the JVM; the null check that follows
        // shows the delete still reached the backend.
        Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finish(task, editor);
        // After the delete, the stored task has a null WorkOrder.
        assertTrue(TaskScreens.stored(backend, "tasks", 401).isNull("WorkOrder"));
        BackendRule.idleUntil(() -> Screens.texts(page.getView()).contains("Add work order"));
    }

    private static TaskWorkOrderEditorActivity openEditor(TaskActivity task, WorkOrderListFragment page) {
        // BackendRule.next waits for the intent the click starts and builds the editor as the
        // system would.
        page.getView().findViewById(R.id.button_new).performClick();
        return BackendRule.next(task, TaskWorkOrderEditorActivity.class);
    }

    /**
     * The account is picked by adapter item id; if no entry matches, the spinner keeps its current
     * selection.
     */
    private static void fillItem(Activity editor, String quantity, String price, long account, String memo) {
        Dialog dialog = itemDialog(editor);
        ((EditText) dialog.findViewById(R.id.edit_quantity)).setText(quantity);
        ((EditText) dialog.findViewById(R.id.edit_price)).setText(price);
        Spinner accounts = (Spinner) dialog.findViewById(R.id.spinner_account);
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            if (accounts.getAdapter().getItemId(i) == account) {
                accounts.setSelection(i);
            }
        }
        ((EditText) dialog.findViewById(R.id.edit_memo)).setText(memo);
        dialog.findViewById(R.id.button_positive).performClick();
    }

    /** The line-item dialog the editor shows. */
    static Dialog itemDialog(Activity editor) {
        // The dialog fragment is added through the fragment manager and appears only after the
        // looper runs, so the lookup waits until the tagged fragment has a showing dialog.
        BackendRule.idleUntil(() -> {
            DialogFragment fragment = (DialogFragment) editor.getFragmentManager().findFragmentByTag("work-order-item");
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        // The lookup is repeated because the wait condition can only return a boolean.
        return ((DialogFragment) editor.getFragmentManager().findFragmentByTag("work-order-item")).getDialog();
    }

    private static void save(TaskActivity task, TaskWorkOrderEditorActivity editor) {
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        finish(task, editor);
    }

    private static void finish(TaskActivity task, TaskWorkOrderEditorActivity editor) {
        // The editor finishes itself once its request is done; the result code must be RESULT_OK.
        BackendRule.idleUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Robolectric does not deliver a result to the starting activity, so receiveResult hands
        // the task the editor's result intent, matched by the editor's start intent.
        shadowOf(task).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    private static void select(Activity activity, int id, long itemId) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // If several entries match, the last one wins; if none match, the selection is left
        // unchanged.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItemId(i) == itemId) {
                spinner.setSelection(i);
            }
        }
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new java.util.ArrayList<>();
        // With no adapter yet the list is empty, so idleUntil conditions built on it stay false
        // until loading sets one.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes every row be built, including rows that are off screen.
            texts.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }
}
