/*
 * ButterKnife binder for BaseIndexedListActivity. It fills the progress bar, empty text and empty
 * container fields from the inflated layout, and clears them again on unbind. The base class
 * binder runs first, so inherited fields are bound before these.
 */
package com.cyrarex.Buildium.utils;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumListActivity$$ViewBinder;
import com.cyrarex.Buildium.R;

public class BaseIndexedListActivity$$ViewBinder<T extends BaseIndexedListActivity> extends com.cyrarex.Buildium.BuildiumListActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails when the id is absent, naming the field in its message; only
    // mEmptyText is cast, since the other two fields are plain View.
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressIndicator'");
    target.mProgressIndicator = view;
    view = finder.findRequiredView(source, R.id.empty_text, "field 'mEmptyText'");
    target.mEmptyText = finder.castView(view, R.id.empty_text, "field 'mEmptyText'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
    target.mEmptyView = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Nulls the fields after the base unbind, so the activity no longer holds its views.
    target.mProgressIndicator = null;
    target.mEmptyText = null;
    target.mEmptyView = null;
  }
}
