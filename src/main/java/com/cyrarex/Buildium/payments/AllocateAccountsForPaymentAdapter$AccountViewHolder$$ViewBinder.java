/*
 * Connects the four widgets of an account allocation row to the holder's fields, looking each one
 * up by resource id, and later lets go of them. bind finds each view in the source with
 * findRequiredView and then casts it to the field's widget type with castView. unbind sets the
 * same four fields back to null.
 */
package com.cyrarex.Buildium.payments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class AllocateAccountsForPaymentAdapter$AccountViewHolder$$ViewBinder<T extends com.cyrarex.Buildium.payments.AllocateAccountsForPaymentAdapter.AccountViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for each lookup. Each quoted field name is passed in so that a failed
    // lookup or cast can report which field it was for.
    View view;
    view = finder.findRequiredView(source, R.id.payment_allocate_picker_switch_account, "field 'mGlAccountPicker'");
    target.mGlAccountPicker = (AutoCompleteTextView) finder.castView(view, R.id.payment_allocate_picker_switch_account, "field 'mGlAccountPicker'");
    view = finder.findRequiredView(source, R.id.payment_allocate_button_switch_account, "field 'mGlAccountButton'");
    target.mGlAccountButton = (ImageButton) finder.castView(view, R.id.payment_allocate_button_switch_account, "field 'mGlAccountButton'");
    view = finder.findRequiredView(source, R.id.payment_allocate_label_account_balance, "field 'mGlAccountBalance'");
    target.mGlAccountBalance = (TextView) finder.castView(view, R.id.payment_allocate_label_account_balance, "field 'mGlAccountBalance'");
    view = finder.findRequiredView(source, R.id.payment_allocate_entry_amount, "field 'mAmountEntry'");
    target.mAmountEntry = (EditText) finder.castView(view, R.id.payment_allocate_entry_amount, "field 'mAmountEntry'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields stops the holder from keeping references to views it no longer shows.
    target.mGlAccountPicker = null;
    target.mGlAccountButton = null;
    target.mGlAccountBalance = null;
    target.mAmountEntry = null;
  }
}
