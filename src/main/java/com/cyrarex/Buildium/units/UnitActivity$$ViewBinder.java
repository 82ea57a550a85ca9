/*
 * Assigns UnitActivity's six bound view fields from the layout and sets them back to null on
 * unbind, after the base binder handles the superclass fields.
 */
package com.cyrarex.Buildium.units;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumFragmentActivity$$ViewBinder;
import com.cyrarex.Buildium.R;

public class UnitActivity$$ViewBinder<T extends UnitActivity> extends BuildiumFragmentActivity$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // The superclass fields are bound first, so a missing base view fails before these lookups
        // run.
        super.bind(finder, target, source);
        View view;
        // Each lookup is required, and its string names the field in the library's error if the
        // view is missing.
        view = finder.findRequiredView(source, R.id.text_name, "field 'mTextName'");
        target.mTextName = finder.castView(view, R.id.text_name, "field 'mTextName'");
        view = finder.findRequiredView(source, R.id.text_prop_type, "field 'mTextType'");
        target.mTextType = finder.castView(view, R.id.text_prop_type, "field 'mTextType'");
        view = finder.findRequiredView(source, R.id.button_map, "field 'mTextAddr'");
        target.mTextAddr = finder.castView(view, R.id.button_map, "field 'mTextAddr'");
        view = finder.findRequiredView(source, R.id.image_photo, "field 'mPhoto'");
        target.mPhoto = finder.castView(view, R.id.image_photo, "field 'mPhoto'");
        view = finder.findRequiredView(source, R.id.image_photo_clipper, "field 'mPhotoFrame'");
        // mPhotoFrame and mDetailsButton are declared as plain View, so no cast is needed.
        target.mPhotoFrame = view;
        view = finder.findRequiredView(source, R.id.button_details, "field 'mDetailsButton'");
        target.mDetailsButton = view;
    }

    @Override
    public void unbind(T target) {
        // Clearing the fields lets code after unbind see null instead of views that are no longer
        // attached.
        super.unbind(target);
        target.mTextName = null;
        target.mTextType = null;
        target.mTextAddr = null;
        target.mPhoto = null;
        target.mPhotoFrame = null;
        target.mDetailsButton = null;
    }
}
