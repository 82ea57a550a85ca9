/*
 * Attaches three header views from the inflated layout to a TasksListFragment's fields after the
 * inherited list bindings, and clears them on unbind. The inherited bind runs first, and the
 * inherited unbind runs before this class nulls its own fields.
 */
package com.cyrarex.Buildium.tasks;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.utils.ListFragment$$ViewBinder;

public class TasksListFragment$$ViewBinder<T extends TasksListFragment> extends ListFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    // Each lookup is required, so a layout missing one of these ids fails at bind time; the error
    // names the field.
    target.mHeader = (View) finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mTextNew = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text_label_new, "field 'mTextNew'"), R.id.text_label_new, "field 'mTextNew'");
    target.mButtonNew = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.button_new, "field 'mButtonNew'"), R.id.button_new, "field 'mButtonNew'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mHeader = null;
    target.mTextNew = null;
    target.mButtonNew = null;
  }
}
