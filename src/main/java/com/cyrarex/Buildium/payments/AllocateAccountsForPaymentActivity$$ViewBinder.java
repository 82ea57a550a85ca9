/*
 * Binds the five views the activity declares with @Bind. Each one is found in the source by its
 * layout id, cast to the field's type and assigned, and unbind sets every field back to null.
 * ButterKnife.bind in the activity's onCreate runs bind, so the fields are usable only between
 * that call and unbind.
 */
package com.cyrarex.Buildium.payments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class AllocateAccountsForPaymentActivity$$ViewBinder<T extends AllocateAccountsForPaymentActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    // The description string lets a failed lookup or cast name the field it was for. A required
    // view missing from the layout fails binding instead of leaving the field null.
    target.mOutstandingBalanceLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.amount_received_label_outstanding_balance, "field 'mOutstandingBalanceLabel'"), R.id.amount_received_label_outstanding_balance, "field 'mOutstandingBalanceLabel'");
    target.mAmountReceivedLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.amount_received_label_interpreted_amount, "field 'mAmountReceivedLabel'"), R.id.amount_received_label_interpreted_amount, "field 'mAmountReceivedLabel'");
    target.mAllocationsView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.payment_allocate_list_of_postings, "field 'mAllocationsView'"), R.id.payment_allocate_list_of_postings, "field 'mAllocationsView'");
    target.mTotalBalanceInterpretedLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.balance_total_amount, "field 'mTotalBalanceInterpretedLabel'"), R.id.balance_total_amount, "field 'mTotalBalanceInterpretedLabel'");
    target.mTotalAmountInterpretedLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.amount_total_amount, "field 'mTotalAmountInterpretedLabel'"), R.id.amount_total_amount, "field 'mTotalAmountInterpretedLabel'");
  }

  @Override
  public void unbind(T target) {
    // Nulling drops the view references, so show methods that touch these fields must not run
    // after unbind.
    target.mOutstandingBalanceLabel = null;
    target.mAmountReceivedLabel = null;
    target.mAllocationsView = null;
    target.mTotalBalanceInterpretedLabel = null;
    target.mTotalAmountInterpretedLabel = null;
  }
}
