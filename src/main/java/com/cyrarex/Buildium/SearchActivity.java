/*
 * Runs a global search for the query in a search intent and lists matching properties and people.
 * The query is first saved to recent suggestions, then searched on a background thread, and the
 * results are mapped to list items shown through a DetailAdapter. While the search runs, a
 * progress view is the list's empty view; afterwards an empty-text view takes its place. A tapped
 * row handles its own click when it implements the click listener.
 */
package com.cyrarex.Buildium;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.data.Labeled;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.people.PersonListItem;
import com.cyrarex.Buildium.properties.PropertyListItem;
import com.cyrarex.Buildium.storage.GlobalSearch;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

public class SearchActivity extends BuildiumListActivity {

    public static final String TAG = SearchActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        ButterKnife.bind(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // Only a search intent runs a query; other launches show an empty list with no subtitle.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            // The authority must match the one RecentSearchesProvider sets up, or the query would
            // not reach that provider.
            new SearchRecentSuggestions(this, "com.cyrarex.Buildium.RecentSearchesProvider", RecentSearchesProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
            doMySearch(query);
            getActionBar().setSubtitle("Query: " + query);
        }
    }

    @Override
    public void handleStart(LoadStartedEvent event) {

    }

    @Override
    public void handleComplete(LoadCompleteEvent event) {

    }

    @Override
    public void handleError(LoadErrorEvent event) {

    }

    private void doMySearch(String query) {
        DebugLog.debug(TAG, "doMySearch('"+ query +"')");

        // In debug builds, two exact queries trigger test errors: one throws a fatal exception,
        // the other only logs a non-fatal error and the search carries on.
        if (BuildFlags.isDebug) {
            // test queries that force crashes
            if (query.equals("CrashAppPlease")) {
                BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, "Forcing a fatal exception...");
                throw new EmptyStackException();
            }
            else if (query.equals("NonFatalErrorPlease")) {
                BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, "Forcing a non-fatal exception...");
                BuildiumApplication.getCrashlyticsLogger().logException(new StackOverflowError());
            }
        }

        final View emptyProgress = findViewById(R.id.empty_progress);
        final View emptyText = findViewById(R.id.empty_text);
        // Until results arrive, the progress view acts as the list's empty view, so an empty
        // adapter shows a spinner and not the empty text.
        emptyText.setVisibility(View.GONE);
        emptyProgress.setVisibility(View.VISIBLE);
        getListView().setEmptyView(emptyProgress);

        final Context context = getApplicationContext();
        // The adapter is attached empty and filled once the background search finishes.
        final DetailAdapter adapter = new DetailAdapter(SearchActivity.this);
        setListAdapter(adapter);

        new AsyncTask<Void, Void, List<DetailAdapter.ListItem>>() {
            @Override
            protected List<DetailAdapter.ListItem> doInBackground(Void... params) {
                return this.loadResults(params);
            }

            @Override
            protected void onPostExecute(List<DetailAdapter.ListItem> results) {
                showResults(results);
            }

            protected List<DetailAdapter.ListItem> loadResults(Void... params) {
                List<DetailAdapter.ListItem> listItems = new ArrayList<DetailAdapter.ListItem>();
                final PersonStorage storage = new PersonStorage(context);
                // Results that are neither PropertySummary nor PersonSummary are skipped, so the
                // list holds only those two kinds.
                for (Labeled result : GlobalSearch.searchAll(context, query)) {
                    if (result instanceof PropertySummary) {
                        listItems.add(new PropertyListItem((PropertySummary) result));
                    }
                    else if (result instanceof PersonSummary) {
                        // Each person row gets display text from PersonStorage based on that
                        // person's type code.
                        listItems.add(new PersonListItem((PersonSummary) result,
                                storage.getDisplayText(
                                        (PersonSummary) result,
                                        ((PersonSummary) result).getTypeCode())));
                    }
                }
                return listItems;
            }

            protected void showResults(List<DetailAdapter.ListItem> results) {
                super.onPostExecute(results);
                try {
                    // After the results are added, the empty view switches to the empty text, so a
                    // search with no matches shows that text instead of the spinner.
                    adapter.addAll(results);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyProgress.setVisibility(View.GONE);
                    getListView().setEmptyView(emptyText);
                } catch (Exception e) {
                    // errors while showing the results are ignored
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Items that implement the click listener handle their own taps; other rows ignore clicks.
        Object item = listView.getItemAtPosition(position);
        if (item instanceof AdapterView.OnItemClickListener) {
            ((AdapterView.OnItemClickListener) item).onItemClick(listView, view, position, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            // The home button acts like back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
