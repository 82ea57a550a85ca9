/*
 * Connects the add row's button and label to the holder's fields by resource id in bind, with
 * findRequiredView followed by a cast through castView. unbind nulls both fields again.
 */
package com.cyrarex.Buildium.payments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class AllocateAccountsForPaymentAdapter$AddViewHolder$$ViewBinder<T extends com.cyrarex.Buildium.payments.AllocateAccountsForPaymentAdapter.AddViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field names only serve to make errors from the lookups and casts readable.
    view = finder.findRequiredView(source, R.id.button_new, "field 'mAddAccountButton'");
    target.mAddAccountButton = (ImageButton) finder.castView(view, R.id.button_new, "field 'mAddAccountButton'");
    view = finder.findRequiredView(source, R.id.text_label_new, "field 'mLabel'");
    target.mLabel = (TextView) finder.castView(view, R.id.text_label_new, "field 'mLabel'");
  }

  @Override
  public void unbind(T target) {
    target.mAddAccountButton = null;
    target.mLabel = null;
  }
}
