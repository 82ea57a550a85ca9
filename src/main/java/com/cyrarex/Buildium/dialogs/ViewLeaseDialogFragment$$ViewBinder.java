/*
 * Connects each annotated view field of ViewLeaseDialogFragment to its view in an inflated layout,
 * and clears those fields again. bind looks up every id with findRequiredView, which fails at bind
 * time with a message naming the field when the id is absent. castView then converts the view to
 * the field's declared type. The two layout containers are stored as plain View with no cast.
 * unbind nulls the same eleven fields, so this set must always match the fragment's @Bind fields.
 */
package com.cyrarex.Buildium.dialogs;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

// Generated code from Butter Knife. Do not modify!
public class ViewLeaseDialogFragment$$ViewBinder<T extends ViewLeaseDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only labels the field in the error raised when the view is missing or
    // has the wrong type.
    view = finder.findRequiredView(source, R.id.text_lease_active, "field 'mTextLeaseActive'");
    target.mTextLeaseActive = finder.castView(view, R.id.text_lease_active, "field 'mTextLeaseActive'");
    view = finder.findRequiredView(source, R.id.text_lease_type, "field 'mTextLeaseType'");
    target.mTextLeaseType = finder.castView(view, R.id.text_lease_type, "field 'mTextLeaseType'");
    view = finder.findRequiredView(source, R.id.text_lease_date, "field 'mTextLeaseDate'");
    target.mTextLeaseDate = finder.castView(view, R.id.text_lease_date, "field 'mTextLeaseDate'");
    view = finder.findRequiredView(source, R.id.text_lease_flag, "field 'mTextLeaseFlag'");
    target.mTextLeaseFlag = finder.castView(view, R.id.text_lease_flag, "field 'mTextLeaseFlag'");
    view = finder.findRequiredView(source, R.id.text_lease_balance, "field 'mTextLeaseBalance'");
    target.mTextLeaseBalance = finder.castView(view, R.id.text_lease_balance, "field 'mTextLeaseBalance'");
    // mLayoutLeaseDeposit is declared as View, so the found view is assigned directly without
    // castView.
    view = finder.findRequiredView(source, R.id.layout_lease_deposit, "field 'mLayoutLeaseDeposit'");
    target.mLayoutLeaseDeposit = view;
    view = finder.findRequiredView(source, R.id.text_lease_deposit, "field 'mTextLeaseDeposits'");
    target.mTextLeaseDeposits = finder.castView(view, R.id.text_lease_deposit, "field 'mTextLeaseDeposits'");
    view = finder.findRequiredView(source, R.id.layout_lease_rent, "field 'mLayoutLeaseRent'");
    target.mLayoutLeaseRent = view;
    view = finder.findRequiredView(source, R.id.text_lease_rent, "field 'mTextLeaseRent'");
    target.mTextLeaseRent = finder.castView(view, R.id.text_lease_rent, "field 'mTextLeaseRent'");
    view = finder.findRequiredView(source, R.id.text_lease_late_fee, "field 'mTextLeaseLateFees'");
    target.mTextLeaseLateFees = finder.castView(view, R.id.text_lease_late_fee, "field 'mTextLeaseLateFees'");
    view = finder.findRequiredView(source, R.id.button_close_dialog, "field 'mCloseButton'");
    target.mCloseButton = finder.castView(view, R.id.button_close_dialog, "field 'mCloseButton'");
  }

  /**
   * After this runs, any use of these fields throws NullPointerException until bind runs again.
   */
  @Override public void unbind(T target) {
    target.mTextLeaseActive = null;
    target.mTextLeaseType = null;
    target.mTextLeaseDate = null;
    target.mTextLeaseFlag = null;
    target.mTextLeaseBalance = null;
    target.mLayoutLeaseDeposit = null;
    target.mTextLeaseDeposits = null;
    target.mLayoutLeaseRent = null;
    target.mTextLeaseRent = null;
    target.mTextLeaseLateFees = null;
    target.mCloseButton = null;
  }
}
