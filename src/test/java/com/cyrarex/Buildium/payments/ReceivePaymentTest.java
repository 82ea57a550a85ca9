/*
 * End-to-end Robolectric tests of receiving a payment, against BackendRule's server: the
 * springboard tile, tenant selection, the details screen, account allocation, then saving. The
 * helpers chain together: selectTenant, enterDetails, loadedDetails, then payByCheck and
 * attachCheckPhoto fill in the details. Each step takes the activity its predecessor started
 * through BackendRule.next, so they must run in that order. The tests check the limits enforced on
 * the screen's fields, that Save stays disabled until every cent has an account, and what the
 * server stored for the payment, its upload and the balances.
 */
package com.cyrarex.Buildium.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes the screen captures draw real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivePaymentTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** Opens tenant selection from the springboard's "Receive payment" tile. */
    static SelectTenantForPaymentActivity selectTenant() {
        SpringboardActivity springboard = SignedIn.springboard("manager@example.com");
        GridView grid = (GridView) springboard.findViewById(android.R.id.list);
        // The tile is found by comparing each item's toString with the localized title, and every
        // match is clicked.
        String title = springboard.getString(R.string.title_receive_payment);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(grid.getAdapter().getItem(i).toString())) {
                grid.performItemClick(null, i, i);
            }
        }
        SelectTenantForPaymentActivity select = BackendRule.next(springboard, SelectTenantForPaymentActivity.class);
        ListView list = select.getListView();
        // More than one row means the tenants have loaded.
        BackendRule.idleUntil(() -> list.getCount() > 1);
        return select;
    }

    /** Taps the row of the tenant with that first name. */
    static void tapTenant(SelectTenantForPaymentActivity select, String firstName) {
        ListView list = select.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows that are not SortableEntry are skipped, and each entry's value is cast to
            // TenantForPayment to read its first name.
            if (item instanceof SortableEntry
                    && ((TenantForPayment) ((SortableEntry) item).getValue()).getTenant().getFirstName().equals(firstName)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + firstName);
    }

    /** Picks the tenant with a current lease and opens the details screen. */
    static EnterDetailForPaymentActivity enterDetails(SelectTenantForPaymentActivity select) {
        // This tenant has a current lease, so tapping the row opens the details screen.
        tapTenant(select, "Tess");
        return BackendRule.next(select, EnterDetailForPaymentActivity.class);
    }

    @Test
    public void pickTenantOpensDetailsAndEvictionPendingShowsMessage() {
        SelectTenantForPaymentActivity select = selectTenant();
        Screens.capture(select, "J41-select-tenant");
        List<String> rows = Screens.texts(select.getListView());
        assertTrue(rows.toString(), rows.contains("Tess Tenant") && rows.contains("Evan Eviction"));

        // the eviction-pending lease answers with its message instead of opening the details
        tapTenant(select, "Evan");
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the eviction-pending tenant shows the eviction message in a dialog and starts no
        // activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(select.getString(R.string.dialog_error_preparing_payment_detail_eviction),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(select).getNextStartedActivity());
        // The dialog is dismissed before the next tap, so it does not stay on top of the flow that
        // follows.
        dialog.dismiss();

        EnterDetailForPaymentActivity details = enterDetails(select);
        // The summary reads as tenant name, then " | ", then property and unit joined by " - ".
        assertEquals("Tess Tenant | Oak Street Apartments - 1A",
                ((TextView) details.findViewById(R.id.payment_summary)).getText().toString());
    }

    private static String repeat(char c, int count) {
        // A new char array is all '\0', so replacing that character gives count copies of c; a
        // count of 0 gives "".
        return new String(new char[count]).replace('\0', c);
    }

    /** Opens the details screen and waits for the lease's accounts and balances. */
    static EnterDetailForPaymentActivity loadedDetails() {
        EnterDetailForPaymentActivity details = enterDetails(selectTenant());
        TextView balance = (TextView) details.findViewById(R.id.payment_balance);
        // The balance text stays empty until the lease's accounts and balances arrive.
        BackendRule.idleUntil(() -> balance.getText().length() > 0);
        return details;
    }

    /** Picks "Check" as the payment method, which shows the check number row. */
    static void payByCheck(EnterDetailForPaymentActivity details) {
        ((Spinner) details.findViewById(R.id.payment_method)).setSelection(0);
        // The spinner's selection is handled through the looper, so the test waits for the check
        // number row to appear.
        BackendRule.idleUntil(() -> details.findViewById(R.id.payment_check_number_row).getVisibility() == View.VISIBLE);
    }

    @Test
    public void enterDetailsKeepsThePresenterLimits() {
        EnterDetailForPaymentActivity details = loadedDetails();
        // The balance of $1,250.00 is the rent and fee balances added together.
        assertEquals("$1,250.00", ((TextView) details.findViewById(R.id.payment_balance)).getText().toString());
        EditText amount = (EditText) details.findViewById(R.id.payment_amount);

        // typed digits are cents: $100,000,000.00 is over the limit, nothing is under it; Next does nothing
        amount.setText("10000000000");
        // 10000000000 cents is $100,000,000.00, which is over the limit, so the field shows the
        // range error and Next does nothing.
        assertEquals("Amount must be between $0.01 and $99,999,999.00", String.valueOf(amount.getError()));
        shadowOf(details).clickMenuItem(R.id.action_next);
        // Zero cents shows as an empty field, and Next still starts no activity.
        amount.setText("0");
        assertEquals("", amount.getText().toString());
        shadowOf(details).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(details).getNextStartedActivity());

        // 130000 cents shows as $1,300.00, and the error clears.
        amount.setText("130000");
        assertEquals("$1,300.00", amount.getText().toString());
        assertNull(amount.getError());
        EditText memo = (EditText) details.findViewById(R.id.payment_memo);
        memo.setText(repeat('m', 70));
        // The 70-character memo is cut to 65, and the remaining count reads 0.
        assertEquals(65, memo.getText().length());
        assertEquals("0 characters left", ((TextView) details.findViewById(R.id.payment_memo_remaining)).getText().toString());
        EditText checkNumber = (EditText) details.findViewById(R.id.payment_check_number);
        payByCheck(details);
        checkNumber.setText(repeat('7', 35));
        // The 35-digit check number is cut to 30.
        assertEquals(30, checkNumber.getText().length());
        Screens.capture(details, "J42-enter-details");

        shadowOf(details).clickMenuItem(R.id.action_next);
        // With a valid amount and loaded accounts, Next opens allocation.
        assertNotNull(BackendRule.next(details, AllocateAccountsForPaymentActivity.class));
    }

    /** Picks a photo of the check from the gallery and waits for its upload. */
    static void attachCheckPhoto(EnterDetailForPaymentActivity details) throws Exception {
        // A real 64 by 32 JPEG is written so that the picked image has a file behind it.
        File photo = File.createTempFile("check", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Uri picked = Uri.parse("content://gallery.example/images/7");
        // The cursor answers any column with index 0 and returns the temp file's path, which is
        // how the picked Uri resolves to that file.
        shadowOf(details.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return photo.getPath(); }
            @Override public void close() { }
        });
        details.findViewById(R.id.payment_image_attach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        TextView name = (TextView) details.findViewById(R.id.payment_image_name);
        // The shown name takes the "upload-" prefix once the upload finishes.
        BackendRule.idleUntil(() -> name.getText().toString().startsWith("upload-"));
    }

    @Test
    public void allocateAndSaveOnlyWhenFullyAllocated() throws Exception {
        EnterDetailForPaymentActivity details = loadedDetails();
        ((EditText) details.findViewById(R.id.payment_amount)).setText("130000");
        payByCheck(details);
        ((EditText) details.findViewById(R.id.payment_check_number)).setText("1042");
        attachCheckPhoto(details);
        shadowOf(details).clickMenuItem(R.id.action_next);
        AllocateAccountsForPaymentActivity allocate = BackendRule.next(details, AllocateAccountsForPaymentActivity.class);
        RecyclerView postings = (RecyclerView) allocate.findViewById(R.id.payment_allocate_list_of_postings);
        // rent 1,200 and late fees 50 are paid off; the other 50 waits in a row without an account
        BackendRule.idleUntil(() -> postings.getChildCount() >= 3);
        Screens.capture(allocate, "J43-allocate");

        // With 50 unassigned, Save is disabled, and clicking it anyway posts nothing to /payments.
        assertFalse(shadowOf(allocate).getOptionsMenu().findItem(R.id.action_save).isEnabled());
        shadowOf(allocate).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, backend.server.calls().stream().filter(c -> c.endsWith("/payments")).count());

        View open = postings.getChildAt(2);
        AutoCompleteTextView picker = (AutoCompleteTextView) open.findViewById(R.id.payment_allocate_picker_switch_account);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            Object item = picker.getAdapter().getItem(i);
            if (item instanceof SortableEntry && ((GLAccount) ((SortableEntry) item).getValue()).getId() == 201) {
                // The listener is called directly with the adapter position of account 201 instead
                // of through the dropdown.
                picker.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
        ((EditText) open.findViewById(R.id.payment_allocate_entry_amount)).setText("5000");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(allocate).getOptionsMenu().findItem(R.id.action_save).isEnabled());
        shadowOf(allocate).clickMenuItem(R.id.action_save);
        // The save ends with an AlertDialog showing, and the stored payment is read after that.
        BackendRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        JSONObject payment = backend.server.state.getJSONArray("payments").getJSONObject(0);
        assertEquals(700, payment.getLong("LeaseId"));
        assertEquals(300, payment.getLong("PayeeUserId"));
        assertEquals("1042", payment.getString("CheckNumber"));
        assertEquals(1, payment.getInt("PaymentMethod"));
        // compareTo ignores scale, so "1300" and "1300.00" both pass.
        assertEquals(0, new BigDecimal("1300.00").compareTo(new BigDecimal(payment.getString("TotalAmount"))));
        assertEquals(3, payment.getJSONArray("Postings").length());
        assertEquals(201, payment.getJSONArray("Postings").getJSONObject(2).getLong("GLAccountId"));
        // The attachment's PhysicalFileName must be a key in the server's uploads, which links the
        // photo upload to the payment.
        assertTrue(backend.server.state.getJSONObject("uploads").has(
                payment.getJSONArray("Attachments").getJSONObject(0).getString("PhysicalFileName")));
        // Once the payment is saved, the first stored account balance reads 0.00.
        assertEquals("0.00", backend.server.state.getJSONArray("glAccountBalances").getJSONObject(0).getString("Balance"));
    }
}
