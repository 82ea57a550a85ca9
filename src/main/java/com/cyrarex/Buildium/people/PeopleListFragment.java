/*
 * Shows the people linked to one property or one unit as a tab. The factory methods store an
 * entity type code (2 for property, 3 for unit), the entity id and the property id. Each onResume
 * detaches the list and restarts loader 0, which builds a PeopleLoader from those arguments.
 * onLoadFinished refills the DetailAdapter created in onViewCreated, or sets an empty-text
 * message. Tapping a person row opens that person. Becoming visible logs an analytics event chosen
 * by the type code.
 */
package com.cyrarex.Buildium.people;

import android.os.Bundle;
import android.slidingtabsbasic.TabTitleProvider;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.events.PeopleLoader;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.List;

public class PeopleListFragment extends ListFragment implements TabTitleProvider, LoaderManager.LoaderCallbacks<List<DetailAdapter.ListItem>> {
    private DetailAdapter adapter;

    /**
     * For a property, the property id serves as both the entity id and the property id.
     */
    public static PeopleListFragment newPropertyInstance(long property) {
        Bundle args = new Bundle();
        args.putLong("property_id", property);
        args.putLong("ent_id", property);
        args.putLong("entity_type_id", 2L);
        PeopleListFragment fragment = new PeopleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For a unit, the unit is the entity and the parent property id is kept alongside it.
     */
    public static PeopleListFragment newUnitInstance(long property, long unit) {
        Bundle args = new Bundle();
        args.putLong("property_id", property);
        args.putLong("ent_id", unit);
        args.putLong("entity_type_id", 3L);
        PeopleListFragment fragment = new PeopleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getTitle() {
        return "People";
    }

    @Override
    public Loader<List<DetailAdapter.ListItem>> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is handled; any other id returns null.
        Loader<List<DetailAdapter.ListItem>> loader = null;
        switch (id) {
            case 0:
                loader = new PeopleLoader(getActivity(), getArguments().getLong("entity_type_id"), getArguments().getLong("ent_id"), getArguments().getLong("property_id"));
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<List<DetailAdapter.ListItem>> loader) {
    }

    @Override
    public void onLoadFinished(Loader<List<DetailAdapter.ListItem>> loader, List<DetailAdapter.ListItem> data) {
        // Clearing first keeps a reload from appending to the old rows. A null result is treated
        // as a failed load, which is distinct from an empty list.
        adapter.clear();
        if (data == null) {
            setEmptyText(getResources().getText(R.string.failed_loading_people));
        } else if (data.isEmpty()) {
            setEmptyText(getResources().getText(R.string.no_people));
        } else {
            adapter.addAll(data);
        }
        // The adapter is re-attached on every result because reloadPeople detaches it before
        // loading.
        setListAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object obj = l.getItemAtPosition(position);

        // Rows of any other item type are ignored on click.
        if (obj instanceof PersonListItem) {
            PersonSummary summary = ((PersonListItem) obj).getSummary();

            PersonActivity.open(getActivity(), summary.getId(), summary.getLeaseId());
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because onViewCreated runs before onResume starts the loader, so
        // onLoadFinished always finds an adapter.
        adapter = new DetailAdapter(view.getContext());
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);

        // The property check runs first. A type code that matches neither check logs nothing.
        if (menuVisible) {
            long id = getArguments().getLong("entity_type_id");
            if (Property.isValidTypeCode(id)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PropertyOverviewPeople, "");
            } else if (Unit.isUnitTypeCode(id)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UnitOverviewPeople, "");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the people are loaded again each time the fragment returns to
        // the foreground.
        reloadPeople();
    }

    private void reloadPeople() {
        // The list stays detached until onLoadFinished sets the adapter again. restartLoader drops
        // any earlier loader 0 rather than reusing its results.
        setListAdapter((ListAdapter) null);

        getLoaderManager().restartLoader(0, null, this);
    }
}
