/*
 * Connects the optional refresh indicator view to a BuildiumListActivity and clears it on unbind,
 * leaving the field null when the layout has no such view.
 */
package com.cyrarex.Buildium;

import android.view.View;

import butterknife.ButterKnife;

public class BuildiumListActivity$$ViewBinder<T extends BuildiumListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.mRefreshIndicator = (View) finder.findOptionalView(source, R.id.refreshIndicator, null);
  }

  @Override public void unbind(T target) {
    target.mRefreshIndicator = null;
  }
}
