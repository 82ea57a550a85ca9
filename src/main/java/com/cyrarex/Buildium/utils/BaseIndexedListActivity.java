/*
 * Base activity for searchable, section-indexed lists. It owns the list view, an IndexedAdapter, a
 * refresh header row and a search view, while a presenter from createPresenter drives loading,
 * searching and selection. The presenter calls back through the view and filter interfaces to show
 * items, messages, progress dialogs and query text. The activity forwards lifecycle, menu, click
 * and load events to it. Subclasses supply createPresenter, which is called at the end of onCreate
 * and must not return null, since every later callback uses its result.
 */
package com.cyrarex.Buildium.utils;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumListActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.views.IndexedAdapter;
import android.widget.SearchView;

import java.util.List;

public abstract class BaseIndexedListActivity<T> extends BuildiumListActivity
    implements BaseSearchPresenter.ItemAccess<SortableEntry<T>>, BaseSearchPresenter.PageView<SortableEntry<T>>
{
    /**
     * Created on the first showAlert call and reused afterwards.
     */
    private AlertDialog dialog;
    private IndexedAdapter adapter;
    /**
     * Set at the end of onCreate; lifecycle, menu and event methods assume it exists.
     */
    private BaseSearchPresenter<SortableEntry<T>> presenter;

    @Override
    public SortableEntry<T> getItem(int position)
    {
        // Takes an adapter position, without the header offset that onListItemClick removes.
        return getEntry(position);
    }

    @Override
    public boolean hasAnyViewLevel(int... levels)
    {
        // True when the signed-in user has any of the given view levels; permissions are read
        // again on each call.
        return SignInPrefs.getPermissionMap().hasAnyViewLevel(levels);
    }

    @Override
    public void showAlert(String message, boolean springboard, boolean requestClose)
    {
        // Only the first call builds the dialog, so later calls show it again with its original
        // message and close flags; a second call with a new message still shows the first one.
        if (dialog == null)
        {
            dialog = createAlert(message, springboard, requestClose);
        }
        dialog.show();
    }

    @Override
    public void showMessage(String message)
    {
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyText.setText(message);
    }

    @Override
    public void showList()
    {
        mEmptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setProgressVisibility(int visibility)
    {
        mProgressIndicator.setVisibility(visibility);
    }

    @Override
    public void refreshMenu()
    {
        invalidateOptionsMenu();
    }

    @Override
    public void stopRefreshAnimation()
    {
        refreshIcon.clearAnimation();
    }

    @Override
    public void startRefreshAnimation()
    {
        final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.refresh_inverse_rotation);
        refreshIcon.startAnimation(rotation);
    }

    /**
     * Shows the query as the action bar subtitle; without an action bar nothing happens.
     */
    @Override
    public void setSubtitle(String query)
    {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setSubtitle(query);
        }
    }

    @Override
    public void clearSearchFocus()
    {
        searchView.clearFocus();
    }

    @Override
    public void focusList()
    {
        getListView().requestFocus();
    }

    @Override
    public void showItems(List<SortableEntry<T>> list)
    {
        // The adapter groups the entries under section headers as it inserts them.
        adapter.setItems(list);
    }

    public SortableEntry<T> getEntry(int index)
    {
        // Unchecked cast: the adapter is assumed to hold only SortableEntry<T> at data positions.
        return (SortableEntry<T>) adapter.getItem(index);
    }

    @Override
    public void filterItems(String newText)
    {
        // Android's Filter.filter runs asynchronously, so the list changes after this returns.
        adapter.getFilter().filter(newText);
    }

    @Override
    public void handleStart(LoadStartedEvent event)
    {
        presenter.onLoadStarted(event);
    }

    @Override
    public void handleComplete(LoadCompleteEvent event)
    {
        presenter.onLoadComplete(event);
    }

    @Override
    public void handleError(LoadErrorEvent error)
    {
        presenter.onLoadError(error);
    }

    /**
     * Assigned in setupSearch, so it stays null until the options menu has been created.
     */
    SearchView searchView;
    /**
     * Icon inside the refresh header row; startRefreshAnimation rotates it and stopRefreshAnimation
     * clears it.
     */
    View refreshIcon;

    @Bind(R.id.progressBar)
    View mProgressIndicator;

    @Bind(R.id.empty_text)
    TextView mEmptyText;

    @Bind(R.id.empty)
    View mEmptyView;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        getMenuInflater().inflate(com.cyrarex.Buildium.R.menu.activity_list, menu);
        setupSearch(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case com.cyrarex.Buildium.R.id.action_search:
                // The presenter is told about the search first, and the item still goes on to the
                // base handler.
                getPresenter().onSearch();
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must contain the views bound below; binding fails if any is missing.
        setContentView(com.cyrarex.Buildium.R.layout.activity_list);
        ButterKnife.bind(this);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(com.cyrarex.Buildium.R.drawable.tool_buildium);
        }

        // Fast scroll stays visible, so the section index is always reachable.
        getListView().setFastScrollEnabled(true);
        getListView().setFastScrollAlwaysVisible(true);
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        View refresh = View.inflate(this, R.layout.item_refresh_header, null);

        refreshIcon = refresh.findViewById(com.cyrarex.Buildium.R.id.icon_refresh);
        // Added before setListAdapter, which makes the header position 0 and shifts every data row
        // by one.
        getListView().addHeaderView(refresh, null, true);

        adapter = new IndexedAdapter(this, true);
        setListAdapter(adapter);

        // Created after the adapter exists, so presenter callbacks find it ready.
        presenter = createPresenter();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Passed on at every start, while resume and stop map to the presenter's resume and pause.
        presenter.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        presenter.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // Position 0 is the refresh header; other rows are passed with the header removed, so the
        // first data row becomes index 0.
        if (position == 0)
        {
            presenter.onManualRefresh();
        }
        else
        {
            presenter.selectItem(position - 1);
        }
    }

    protected abstract BaseSearchPresenter<SortableEntry<T>> createPresenter();

    protected BaseSearchPresenter<SortableEntry<T>> getPresenter()
    {
        return presenter;
    }

    /**
     * Does nothing when the menu has no search item; otherwise the presenter receives query text
     * events.
     */
    private void setupSearch(android.view.Menu menu)
    {
        MenuItem searchItem = menu.findItem(com.cyrarex.Buildium.R.id.action_search);
        if (searchItem != null)
        {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setSubmitButtonEnabled(true);
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(presenter);
        }
    }

    /**
     * On dismiss, a requested close first launches the springboard if asked, then finishes this
     * activity; without a close request, dismissing only hides the dialog.
     */
    private AlertDialog createAlert(String message, final boolean springboard, final boolean requestedClosed)
    {
        return new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (requestedClosed && springboard)
                    {
                        SpringboardActivity.launch(BaseIndexedListActivity.this);
                    }
                    if (requestedClosed)
                    {
                        finish();
                    }
                }
            }).create();
    }
}
