/*
 * Shows a dialog for adding or editing one work order line item, starting blank for a new item or
 * filled from the item passed in its arguments. The positive button checks the quantity, price,
 * account and memo fields and builds a new LineItem, which it hands to the host activity's
 * saveItem together with the original index. The negative button cancels for a new item or calls
 * the host's deleteItem for an existing one. The host must implement
 * OnWorkOrderDetailEditedListener, which onActivityCreated enforces before any click can cast
 * getActivity() to it.
 */
package com.cyrarex.Buildium.tasks;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.NamedEntity;
import com.cyrarex.Buildium.data.Task;
import com.cyrarex.Buildium.storage.LookupStore;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;

import java.util.List;

public class WorkOrderItemEditDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_work_detail_edit, null);

        // These keys must match the ones written by newInstance; a missing index reads as -1 and
        // is passed back unchanged to saveItem or deleteItem.
        final int index = getArguments().getInt("index", -1);
        final Task.WorkOrder.LineItem state = (Task.WorkOrder.LineItem) getArguments().getSerializable(
                "detail");

        final EditText quant = (EditText) view.findViewById(R.id.edit_quantity);
        final EditText price = (EditText) view.findViewById(R.id.edit_price);
        final EditText memo = (EditText) view.findViewById(R.id.edit_memo);
        final Spinner account = (Spinner) view.findViewById(R.id.spinner_account);
        final Button positive = (Button) view.findViewById(R.id.button_positive);
        final Button negative = (Button) view.findViewById(R.id.button_negative);

        // The placeholder is inserted at position 0, so every looked-up account sits one position
        // later in the spinner than in the lookup result.
        final List<NamedEntity> accountList = new LookupStore(getActivity()).getLookups(LookupStore.LookupType.EXPENSE_ACCOUNTS);
        NamedEntity defaultEntry = new NamedEntity();
        defaultEntry.setName("Select Account...");
        accountList.add(0, defaultEntry);
        final IdSpinnerAdapter<NamedEntity> accountAdapter = new IdSpinnerAdapter<>(getActivity(), accountList);
        account.setAdapter(accountAdapter);

        if (state != null) {
            quant.setText(String.valueOf(state.getQuantity()));
            price.setText(String.valueOf(state.getUnitPrice()));
            memo.setText(state.getMemo());
            // The spinner position comes from the adapter's lookup of the stored account id rather
            // than from a list index, so the offset the placeholder adds does not matter here.
            account.setSelection(accountAdapter.getPositionForId(state.getAccountId()));
        } else {
            // Default to 1 quantity
            quant.setText("1.0");
        }

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from an earlier attempt are cleared first, so only the current problem is
                // shown.
                quant.setError(null);
                price.setError(null);
                memo.setError(null);
                double quantity = 0;
                Double itemPrice = null;
                // Text that does not parse leaves quantity at 0, which the check below reports as
                // a missing quantity instead of throwing.
                try {
                    quantity = Double.valueOf(quant.getText().toString());
                } catch (Exception ignore) {
                }
                try {
                    itemPrice = Double.valueOf(price.getText().toString());
                } catch (Exception ignore) {
                }
                // An empty price field always means no price, and a price that does not parse also
                // stays null, so setPrice is skipped in both cases.
                if (price.getText().length() < 1) {
                    itemPrice = null;
                }
                // Any selected id of zero or below counts as no account and is stored as -1, the
                // value the required-field check below tests against.
                long accountId = account.getSelectedItemId();
                if (accountId <= 0) {
                    accountId = -1;
                }
                String memoStr = null;
                // An empty memo stays null, so it cannot meet the account-or-description rule;
                // non-empty text is passed to TextHelper.ellipsize with a limit of 250.
                if (memo.getText().length() > 0) {
                    memoStr = TextHelper.ellipsize(memo, 250);
                }
                // Example: quantity "2.5", empty price, account id 7 and no memo passes both
                // checks and saves quantity 2.5 with account 7, no memo and no price set.
                if (quantity <= 0) {
                    // No quantity.  Show an error.
                    quant.setError("Quantity needed");
                } else if ((accountId < 1)
                        && (memoStr == null)) {
                    Toast t = Toast.makeText(getActivity(),
                            "Expense account or description is required",
                            Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    memo.requestFocus();
                } else {
                    // A fresh LineItem is built on every save, so fields not set here are not
                    // carried over from the original item.
                    Task.WorkOrder.LineItem item = new Task.WorkOrder.LineItem();
                    if (itemPrice != null) {
                        item.setUnitPrice(itemPrice);
                    }
                    item.setQuantity(quantity);
                    item.setMemo(memoStr);
                    item.setAccountId(accountId);
                    ((OnWorkOrderDetailEditedListener) getActivity()).saveItem(index, item);

                    dismiss();
                }
            }
        });

        // Whether detail arguments were supplied decides the negative button: Cancel for a new
        // item, Delete for an existing one.
        if (state == null) {
            negative.setText("Cancel");
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Just dismiss the dialog.
                    dismiss();
                }
            });
        } else {
            negative.setText("Delete");
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete the item, then dismiss the dialog.
                    ((OnWorkOrderDetailEditedListener) getActivity()).deleteItem(index);
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(R.string.text_work_order_item_title);
        return d;
    }

    /**
     * Returns only the argument Bundle, not a dialog; the caller sets it as this fragment's
     * arguments under the same keys onCreateView reads.
     */
    public static Bundle newArguments(int index, Task.WorkOrder.LineItem detailState) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putSerializable("detail", detailState);
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checking the host here makes the listener casts in the click handlers fail early, when
        // the dialog is created, rather than on a click.
        if (!(getActivity() instanceof OnWorkOrderDetailEditedListener)) {
            throw new RuntimeException(
                    "Activity must implement OnWorkOrderDetailEditedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is logged on start, and onStop asks for the previous screen to be logged
        // again once the dialog goes away.
        BuildiumApplication.getAnalyticsTracker().logScreenOnce(AnalyticsTracker.AnalyticsScreen.WorkOrderPartsAndLaborLineItemEditScreen);
    }

    @Override
    public void onStop() {
        super.onStop();
        BuildiumApplication.getAnalyticsTracker().resendLastScreen();
    }

    public interface OnWorkOrderDetailEditedListener {
        void saveItem(int index, Task.WorkOrder.LineItem item);

        void deleteItem(int index);
    }

}
