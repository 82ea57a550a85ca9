/*
 * Binds the activity's mPager field to the viewpager view and clears it on unbind; binding fails
 * if the layout lacks that view.
 */
package com.cyrarex.Buildium.tasks;

import android.view.View;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

// Generated code from Butter Knife. Do not modify!
public class AttachmentViewerActivity$$ViewBinder<T extends com.cyrarex.Buildium.tasks.AttachmentViewerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.viewpager, "field 'mPager'");
  }

  @Override public void unbind(T target) {
    target.mPager = null;
  }
}
