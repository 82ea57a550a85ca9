/*
 * Shows a filterable, indexed list of people and opens a person screen when an entry is picked.
 * createPresenter builds a PeopleListPresenter and passes this activity as its list owner.
 * invalidateList registers loader callbacks under id 0: they build a PersonSummariesLoader and pass
 * each result unchanged to the presenter's onDataLoaded. The presenter then asks matches
 * about each entry, which checks the stored permission map. openItem passes the entry's
 * person and lease ids to PersonActivity.
 */
package com.cyrarex.Buildium.people;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.cache.PersonSummariesLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.BaseIndexedListActivity;
import com.cyrarex.Buildium.utils.BaseSearchPresenter;
import com.cyrarex.Buildium.utils.DataAccessLabelProvider;
import com.cyrarex.Buildium.utils.ListResult;
import com.cyrarex.Buildium.utils.LoadingMessages;
import com.cyrarex.Buildium.utils.ResourceSyncStatusProvider;

import java.util.List;

public class PeopleActivity extends BaseIndexedListActivity
    implements PeopleListPresenter.PeopleListOwner
{
    @Override
    public boolean matches(Object item)
    {
        // Unchecked cast: the base list is expected to pass only SortableEntry<PersonSummary>
        // items here, and any other type throws ClassCastException.
        return canViewPerson((SortableEntry< PersonSummary >) item);
    }

    @Override
    public void openItem(Object item) {
        openPerson((SortableEntry< PersonSummary >) item);
    }

    @Override
    public long getLastSyncTime()
    {
        // Read from sign-in prefs on every call, so a new sync time is seen on the next query
        // without any caching here.
        return SignInPrefs.getLastSyncTimePeople();
    }

    @Override
    public void invalidateList()
    {
        // Id 0 with no arguments; the anonymous callbacks below are the only link between the
        // loaded data and the presenter.
        getSupportLoaderManager().restartLoader(
            0,
            null,
            new LoaderManager.LoaderCallbacks< ListResult< List< SortableEntry< PersonSummary > > > >()
            {

                @Override
                public Loader< ListResult< List< SortableEntry< PersonSummary > > > > onCreateLoader(
                    int id,
                    Bundle args)
                {
                    return new PersonSummariesLoader(PeopleActivity.this);
                }

                @Override
                public void onLoadFinished(
                    Loader<
                    ListResult<
                        List<
                            SortableEntry< PersonSummary > > > > loader,
                    ListResult< List< SortableEntry< PersonSummary > > >
                        property)
                {
                    // Nothing is filtered here; visibility per entry is decided afterwards through
                    // matches.
                    getPresenter().onDataLoaded(property);
                }


                // Left empty because the activity keeps no reference to the loaded list that would
                // need clearing.
                @Override
                public void onLoaderReset(
                    Loader<
                    ListResult<
                        List<
                            SortableEntry< PersonSummary > > > > loader)
                {
                }
            });
    }

    public void openPerson(SortableEntry< PersonSummary > item)
    {
        PersonSummary person = item.getValue();
        // The summary's lease id is forwarded as-is; PersonActivity falls back to the
        // relationships' lease when it is negative.
        PersonActivity.open(PeopleActivity.this, person.getId(), person.getLeaseId());
    }

    @Override
    protected BaseSearchPresenter< SortableEntry< PersonSummary > > createPresenter()
    {
        // The activity itself fills three of the constructor's arguments; the remaining helpers
        // are new instances bound to this context.
        return new PeopleListPresenter(this, BuildiumApplication.getDataSyncManager(),
            BuildiumApplication.getAnalyticsTracker(), this,
            this,
            new ResourceSyncStatusProvider(this),
            new LoadingMessages(this),
                new DataAccessLabelProvider(this));
    }

    public boolean canViewPerson(SortableEntry< PersonSummary > item)
    {

        // Fetched per item so visibility always reflects the permission map currently in sign-in
        // prefs.
        PermissionLevels permissionmap = SignInPrefs.getPermissionMap();
        // An entry is opened only when hasViewPermission passes for its summary.
        return PersonRoles.hasViewPermission(permissionmap, item.getValue());
    }
}
