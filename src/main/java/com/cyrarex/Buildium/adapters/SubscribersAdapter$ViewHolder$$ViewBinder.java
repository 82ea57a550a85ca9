/*
 * Connects a SubscribersAdapter.ViewHolder to the two TextViews of a row: bind finds each view by
 * id through the finder and stores it in the holder's field, and unbind clears both fields.
 */
package com.cyrarex.Buildium.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class SubscribersAdapter$ViewHolder$$ViewBinder<T extends SubscribersAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the row layout lacks the id.
    view = finder.findRequiredView(source, R.id.text_name, "field 'mTextName'");
    target.mTextName = finder.castView(view, R.id.text_name, "field 'mTextName'");
    view = finder.findRequiredView(source, R.id.text_contact_name, "field 'mTextContactName'");
    target.mTextContactName = finder.castView(view, R.id.text_contact_name, "field 'mTextContactName'");
  }

  @Override public void unbind(T target) {
    target.mTextName = null;
    target.mTextContactName = null;
  }
}
