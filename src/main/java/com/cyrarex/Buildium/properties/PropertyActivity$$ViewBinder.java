/*
 * Copies the header views of PropertyActivity's layout into its @Bind fields, after the parent
 * binder has bound its own fields. Each view is looked up by resource id with findRequiredView,
 * whose message names the target field. The text and image views go through castView to fill their
 * typed fields, while the frame and the details button are stored as plain View. unbind lets the
 * parent clear its fields first and then nulls all six, so the activity must not use them
 * afterwards.
 */
package com.cyrarex.Buildium.properties;

import android.view.View;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class PropertyActivity$$ViewBinder<T extends com.cyrarex.Buildium.properties.PropertyActivity> extends com.cyrarex.Buildium.BuildiumFragmentActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.text_name, "field 'mTextName'");
    target.mTextName = finder.castView(view, R.id.text_name, "field 'mTextName'");
    view = finder.findRequiredView(source, R.id.text_prop_type, "field 'mTextType'");
    target.mTextType = finder.castView(view, R.id.text_prop_type, "field 'mTextType'");
    view = finder.findRequiredView(source, R.id.button_map, "field 'mTextAddr'");
    target.mTextAddr = finder.castView(view, R.id.button_map, "field 'mTextAddr'");
    view = finder.findRequiredView(source, R.id.image_photo, "field 'mPhoto'");
    target.mPhoto = finder.castView(view, R.id.image_photo, "field 'mPhoto'");
    view = finder.findRequiredView(source, R.id.image_photo_clipper, "field 'mPhotoFrame'");
    target.mPhotoFrame = view;
    view = finder.findRequiredView(source, R.id.button_details, "field 'mDetailsButton'");
    target.mDetailsButton = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mTextName = null;
    target.mTextType = null;
    target.mTextAddr = null;
    target.mPhoto = null;
    target.mPhotoFrame = null;
    target.mDetailsButton = null;
  }
}
