/*
 * Binds the caption text, main image and progress bar of an ImageFragment from its inflated view,
 * and clears them on unbind. All three views are required, so a missing id or a view of the wrong
 * type makes binding fail, with the field name in the message.
 */
package com.cyrarex.Buildium;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ImageFragment$$ViewBinder<T extends ImageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_comment, "field 'mTestCaption'");
    target.mTestCaption = finder.castView(view, R.id.text_comment, "field 'mTestCaption'");
    view = finder.findRequiredView(source, R.id.image_photo_main, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image_photo_main, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
  }

  /**
   * Nulls the fields so the fragment stops holding views that are gone.
   */
  @Override public void unbind(T target) {
    target.mTestCaption = null;
    target.mImage = null;
    target.mProgress = null;
  }
}
