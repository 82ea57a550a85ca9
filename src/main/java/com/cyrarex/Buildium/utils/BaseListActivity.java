/*
 * Rebuilds ListActivity behaviour on FragmentActivity. Whenever content changes, it finds the
 * ListView with id android.R.id.list, wires its empty view and item clicks to onListItemClick, and
 * keeps the adapter attached. If no content was set when the list is first needed, a stock list
 * layout is inflated.
 */
package com.cyrarex.Buildium.utils;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class BaseListActivity extends android.support.v4.app.FragmentActivity
{
    private Handler handler = new Handler();

    protected ListAdapter listAdapter;
    protected ListView listView;
    private boolean listShown = false;

    /**
     * Posted rather than run directly, so focus is offered after the current main-thread message,
     * once the new view hierarchy is in place.
     */
    private Runnable focusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            listView.focusableViewAvailable(listView);
        }
    };

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        // A ListView must exist before the base class restores view state, so the list's saved
        // state has a target.
        ensureListView();
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        // Content without android.R.id.list fails at once.
        if (listView == null)
        {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        if (emptyView != null)
        {
            listView.setEmptyView(emptyView);
        }
        listView.setOnItemClickListener(itemClickListener);
        // False on the first content change; on later ones the stored adapter is attached to the
        // new ListView.
        if (listShown)
        {
            setListAdapter(listAdapter);
        }
        handler.post(focusRunnable);

        listShown = true;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            onListItemClick((ListView) parent, v, position, id);
        }
    };


    public void setListAdapter(ListAdapter adapter)
    {
        // Synchronized on the activity; ensureListView may set default content first.
        synchronized (this)
        {
            ensureListView();
            listAdapter = adapter;
            listView.setAdapter(adapter);
        }
    }

    public ListView getListView()
    {
        ensureListView();
        return listView;
    }

    private void ensureListView()
    {
        if (listView == null)
        {
            // setContentView triggers onContentChanged, which assigns listView.
            setContentView(android.R.layout.list_content);
        }
    }
}
