/*
 * List row offering to load more items: it inflates item_load_more and puts into
 * android.R.id.text1 either the supplied text or the load_more string formatted with the label.
 */
package com.cyrarex.Buildium.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.views.DetailAdapter;

public class LoadMoreItem implements DetailAdapter.ListItem
{
    private String label = "";
    /**
     * Null until it is given or first bound; once computed from the label it is kept, so later
     * bindings reuse it.
     */
    private String loadMoreText = null;

    public LoadMoreItem(String label)
    {
        this.label = label;
    }

    public LoadMoreItem(String label, String loadMoreText)
    {
        this.label = label;
        this.loadMoreText = loadMoreText;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        // Recycled views are reused as they are, so any convertView passed in must contain
        // android.R.id.text1.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_load_more, null);
        }
        if (loadMoreText == null)
        {
            loadMoreText = convertView.getResources().getString(R.string.load_more, label);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(loadMoreText);

        return convertView;
    }

    @Override
    public int getViewType()
    {
        // Same constant for every instance, so all load-more rows share one view type.
        return 3;
    }
}
