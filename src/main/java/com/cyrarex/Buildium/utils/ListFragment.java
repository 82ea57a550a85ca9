/*
 * Support ListFragment whose empty area is a progress bar and text view bound by ButterKnife.
 * Setting an adapter switches between the list side and the progress bar, and setEmptyText writes
 * into the bound text view.
 */
package com.cyrarex.Buildium.utils;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;

import com.cyrarex.Buildium.R;

public class ListFragment extends android.support.v4.app.ListFragment
{
    @Bind(R.id.empty_progress) ProgressBar mEmptyProgress;
    @Bind(R.id.empty_text) TextView mEmptyTextView;

    @Override
    public void setEmptyText(CharSequence text)
    {
        // Guarded because the text view is null until binding has run and again after unbind.
        if(mEmptyTextView != null) {
            mEmptyTextView.setText(text);
        }
    }

    @Override
    public void setListShown(boolean shown)
    {
        setListShownNoAnimation(shown);
    }

    @Override
    public void setListShownNoAnimation(boolean shown)
    {
        // The two visibilities are opposite: shown makes the view from getListView() VISIBLE and the
        // progress bar GONE, and not shown does the reverse.
        getListView().setVisibility(shown ? View.VISIBLE : View.GONE);

        if(mEmptyProgress != null) {
            mEmptyProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        super.setListAdapter(adapter);
        // A null adapter counts as not loaded, so the progress bar shows; any adapter shows the
        // list.
        setListShown(adapter != null);
    }
}
