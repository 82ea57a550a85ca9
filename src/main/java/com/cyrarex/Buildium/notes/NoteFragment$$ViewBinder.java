/*
 * Fills NoteFragment's three text view fields and clears them again: bind finds each required view
 * by id in source and casts it into the matching field, and unbind sets the fields back to null.
 */
package com.cyrarex.Buildium.notes;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class NoteFragment$$ViewBinder<T extends com.cyrarex.Buildium.notes.NoteFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The quoted description names the field in the error findRequiredView raises when the id is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.text_info, "field 'mTextInfo'");
    target.mTextInfo = finder.castView(view, R.id.text_info, "field 'mTextInfo'");
    view = finder.findRequiredView(source, R.id.text_entity, "field 'mTextEntity'");
    target.mTextEntity = finder.castView(view, R.id.text_entity, "field 'mTextEntity'");
    view = finder.findRequiredView(source, R.id.text_desc, "field 'mTextDesc'");
    target.mTextDesc = finder.castView(view, R.id.text_desc, "field 'mTextDesc'");
  }

  @Override public void unbind(T target) {
    target.mTextInfo = null;
    target.mTextEntity = null;
    target.mTextDesc = null;
  }
}
