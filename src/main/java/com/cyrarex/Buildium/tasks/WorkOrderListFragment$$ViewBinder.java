/*
 * Binds the views of WorkOrderListFragment: the superclass binder binds its views first, then the
 * header, the new/edit label and the new/edit button are found by id and cast. The quoted field
 * names appear in ButterKnife's error when a required view is missing. unbind clears the same
 * three fields after the superclass has cleared its own.
 */
package com.cyrarex.Buildium.tasks;

import android.view.View;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class WorkOrderListFragment$$ViewBinder<T extends com.cyrarex.Buildium.tasks.WorkOrderListFragment> extends com.cyrarex.Buildium.utils.ListFragment$$ViewBinder<T> { @Override
public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = view;
    view = finder.findRequiredView(source, R.id.text_label_new, "field 'mTextNewOrEdit'");
      target.mTextNewOrEdit = (android.widget.TextView) finder.castView(view, R.id.text_label_new, "field 'mTextNewOrEdit'");
    view = finder.findRequiredView(source, R.id.button_new, "field 'mButtonNewOrEdit'");
      target.mButtonNewOrEdit = (android.widget.ImageButton) finder.castView(view, R.id.button_new, "field 'mButtonNewOrEdit'");
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    // Clearing these lets the fragment drop its references to the destroyed view hierarchy.
    target.mHeader = null;
    target.mTextNewOrEdit = null;
    target.mButtonNewOrEdit = null;
  } }
