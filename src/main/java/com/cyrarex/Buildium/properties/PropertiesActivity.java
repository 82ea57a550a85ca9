/*
 * Shows the indexed, searchable list of properties and opens a property's screen when a row is
 * tapped. The base activity gets its presenter from createPresenter: a PropertyListController that
 * is given this activity as its host, along with session state, prefs and helpers for sync status,
 * loading messages and data-access labels. When the controller calls loadList, loader 0 is
 * registered with callbacks that build a PropertyListLoader and pass its finished ListResult to
 * the same presenter's onDataLoaded. The controller therefore both starts the list load and
 * receives its result.
 */
package com.cyrarex.Buildium.properties;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.cache.PropertyListLoader;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.BaseIndexedListActivity;
import com.cyrarex.Buildium.utils.BaseSearchPresenter;
import com.cyrarex.Buildium.utils.DataAccessLabelProvider;
import com.cyrarex.Buildium.utils.ListResult;
import com.cyrarex.Buildium.utils.LoadingMessages;
import com.cyrarex.Buildium.utils.ResourceSyncStatusProvider;

import java.util.List;

public class PropertiesActivity extends BaseIndexedListActivity<PropertySummary> implements PropertyListController.PropertyListHost {
	@Override
	protected BaseSearchPresenter<SortableEntry<PropertySummary>> createPresenter() {
		return new PropertyListController(this, BuildiumApplication.getDataSyncManager(), BuildiumApplication.getAnalyticsTracker(), this, this,
				new ResourceSyncStatusProvider(this), new LoadingMessages(this), new DataAccessLabelProvider(this));
	}

	@Override
	public long getLastSyncTime() {
		return SignInPrefs.getLastSyncTimeProperties();
	}

	@Override
	public void loadList() {
		// Loader id 0 is the only loader here; the anonymous callbacks create a PropertyListLoader
		// bound to this activity and send each finished result back through getPresenter().
		getSupportLoaderManager().restartLoader(0,
				null,
				new LoaderManager.LoaderCallbacks<ListResult<List<SortableEntry<PropertySummary>>>>() {

					@Override
					public Loader<ListResult<List<SortableEntry<PropertySummary>>>> onCreateLoader(int id, Bundle args) {
						return new PropertyListLoader(PropertiesActivity.this);
					}

					@Override
					public void onLoadFinished(Loader<ListResult<List<SortableEntry<PropertySummary>>>> loader,
											   ListResult<List<SortableEntry<PropertySummary>>> data) {
						PropertiesActivity.this.getPresenter().onDataLoaded(data);
					}

					@Override
					public void onLoaderReset(Loader<ListResult<List<SortableEntry<PropertySummary>>>> loader) {

					}
				});
	}

	@Override
	public void openItem(SortableEntry<PropertySummary> item) {
		// Passes the id of the wrapped PropertySummary to PropertyActivity.start, which puts it in
		// the intent extra that screen reads back.
		PropertyActivity.start(this, item.getValue().getId());
	}

	@Override
	public boolean matches(SortableEntry<PropertySummary> item) {
		// Every row can be selected; no entry is blocked from being tapped.
		return true;
	}
}
