/*
 * Binds the task history fragment's header view, its "new" label and its "new" button from the
 * inflated layout into the target's fields, and nulls the same three fields on unbind. The parent
 * list binder runs first in both directions. Each quoted field description names the field in the
 * error reported when the view cannot be found.
 */
package com.cyrarex.Buildium.tasks;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.utils.ListFragment$$ViewBinder;

public class TaskHistoryListFragment$$ViewBinder<T extends com.cyrarex.Buildium.tasks.TaskHistoryListFragment> extends ListFragment$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = view;
    view = finder.findRequiredView(source, R.id.text_label_new, "field 'mTextNew'");
    target.mTextNew = (TextView) finder.castView(view, R.id.text_label_new, "field 'mTextNew'");
    view = finder.findRequiredView(source, R.id.button_new, "field 'mButtonNew'");
    target.mButtonNew = (ImageButton) finder.castView(view, R.id.button_new, "field 'mButtonNew'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Clearing these fields after unbind drops the references to views from the destroyed layout.
    target.mHeader = null;
    target.mTextNew = null;
    target.mButtonNew = null;
  }
}
