/*
 * ButterKnife binder for ListFragment: bind looks up and casts the empty text view and progress
 * bar, failing if either id is missing, and unbind sets both fields back to null. It has no base
 * binder, so only these two fields are handled.
 */
package com.cyrarex.Buildium.utils;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class ListFragment$$ViewBinder<T extends ListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.empty_text, "field 'mEmptyTextView'");
    target.mEmptyTextView = finder.castView(view, R.id.empty_text, "field 'mEmptyTextView'");
    view = finder.findRequiredView(source, R.id.empty_progress, "field 'mEmptyProgress'");
    target.mEmptyProgress = finder.castView(view, R.id.empty_progress, "field 'mEmptyProgress'");
  }

  @Override public void unbind(T target) {
    target.mEmptyTextView = null;
    target.mEmptyProgress = null;
  }
}
