/*
 * Fills NotesListFragment's header, new-item label and new-item button fields from the view, after
 * the ListFragment binder has bound its own fields, and clears them again on unbind.
 */
package com.cyrarex.Buildium.notes;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.utils.ListFragment$$ViewBinder;

public class NotesListFragment$$ViewBinder<T extends com.cyrarex.Buildium.notes.NotesListFragment> extends ListFragment$$ViewBinder<T> {

  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails with the quoted field name if the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = view;
    view = finder.findRequiredView(source, R.id.text_label_new, "field 'mTextNew'");
    target.mTextNew = finder.castView(view, R.id.text_label_new, "field 'mTextNew'");
    view = finder.findRequiredView(source, R.id.button_new, "field 'mButtonNew'");
    target.mButtonNew = finder.castView(view, R.id.button_new, "field 'mButtonNew'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Nulling the fields lets updateButtonsEnabled's null checks skip unbound views.
    target.mHeader = null;
    target.mTextNew = null;
    target.mButtonNew = null;
  }
}
