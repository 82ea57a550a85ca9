/*
 * Fills a list with a person's contact rows (phones, emails, addresses, emergency contact) and,
 * for type 2 persons, the properties they can access. setPerson and onResume both start a loader
 * that turns the owner's property-access relations into list items, then rebuild the rows at once.
 * When the loader finishes, it stores the items and rebuilds again. Rows are only built once both
 * a person and a host activity exist.
 */
package com.cyrarex.Buildium.people;

import android.os.Bundle;
import android.slidingtabsbasic.TabTitleProvider;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.cache.PropertiesForRelationsLoader;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.Address;
import com.cyrarex.Buildium.data.PersonPropertyRelation;
import com.cyrarex.Buildium.properties.PropertyListItem;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a person's contact info in a list view, plus property access for tenants.
 */
public class PersonContactFragment extends ListFragment
    implements TabTitleProvider,
    LoaderManager.LoaderCallbacks<List<PropertyListItem>> {

    /**
     * Last loader result; null until the first load finishes, so the first rebuild after setPerson
     * shows no property section.
     */
    private List<PropertyListItem> propertyAccessList = null;

    private AbstractPerson person = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, null);
        ButterKnife.bind(this, root);
        return root;
    }

    /**
     * Created in onActivityCreated and reused; populateContacts clears and refills it.
     */
    private DetailAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setItemsCanFocus(true);
        adapter = new DetailAdapter(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item instanceof AdapterView.OnItemClickListener) {
            ((AdapterView.OnItemClickListener) item).onItemClick(l, v, position, id);
        }
    }

    /**
     * Person is being changed; reload its property access and show its contact info.
     */
    public void setPerson(AbstractPerson person) {
        // reset is true here so the loader for the previous person is discarded and a new one is
        // built from this person's relations.
        this.person = person;
        restartLoader(true);
        populateContacts();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PersonOverviewContact, "");
        }
    }

    /**
     * Always re-run contacts for any onResume call.
     */
    @Override
    public void onResume() {
        super.onResume();
        // No reset: initLoader reuses an existing loader and its last result instead of reloading.
        restartLoader(false);
        populateContacts();
    }

    // Start the loader once a person and activity are present, destroying it first on reset.
    private void restartLoader(boolean reset) {
        if (null != person && null != getActivity()) {
            if (reset) {
                // Without destroying first, initLoader would keep the loader created for the
                // earlier person.
                getLoaderManager().destroyLoader(0);
            }
            getLoaderManager().initLoader(0, null, this);
        }
    }

    private void populateContacts() {
        if (null == person || null == getActivity()) {
            return;
        }

        adapter.clear();
        // The adapter is detached while rows are added and attached again at the end.
        setListAdapter((ListAdapter) null);

        AbstractPerson.Owner owner = person.getOwner();

        // Phone and email getters on the person are called directly, so they must return non-null
        // strings; empty ones are skipped.
        if (!person.getHomePhone().isEmpty()) {
            adapter.add(new DetailAdapter.PhoneItem(getActivity(), "home", person.getHomePhone()));
        }

        if (!person.getWorkPhone().isEmpty()) {
            adapter.add(new DetailAdapter.PhoneItem(getActivity(), "work", person.getWorkPhone()));
        }

        if (!person.getMobilePhone().isEmpty()) {
            adapter.add(new DetailAdapter.PhoneItem(getActivity(), "mobile", person.getMobilePhone()));
        }

        // Fax, alternate email, addresses and emergency contact come only from the owner view of
        // the person; with no owner none of them appear.
        String faxPhone = (null != owner) ? owner.getFax() : null;
        if (null != faxPhone && !faxPhone.isEmpty()) {
            adapter.add(new DetailAdapter.PhoneItem(getActivity(), "fax", owner.getFax()));
        }

        if (!person.getEmail().isEmpty()) {
            adapter.add(new DetailAdapter.EmailItem(getActivity(), person.getEmail()));
        }

        String secondaryEmail = (null != owner) ? owner.getAlternateEmailAddress() : null;
        if (null != secondaryEmail && !secondaryEmail.isEmpty()) {
            adapter.add(new DetailAdapter.EmailItem(getActivity(), owner.getAlternateEmailAddress()));
        }

        Address addr = (null != owner) ? owner.getAddress() : null;
        // An address with id 0 or below is treated as absent, e.g. id 0 is skipped.
        if (null != addr && addr.getId() > 0) {
            adapter.add(new DetailAdapter.AddressItem(getActivity(), owner.getAddress()));
        }

        Address altAddr = (null != owner) ? owner.getAlternateAddress() : null;
        if (null != altAddr && altAddr.getId() > 0) {
            adapter.add(new DetailAdapter.AddressItem(getActivity(), owner.getAlternateAddress()));
        }

        String emergencyPhone = (null != owner)? owner.getEmergencyPhone(): null;
        if (null != emergencyPhone && !emergencyPhone.isEmpty()) {
            // The emergency name goes on a second line of the title; the row depends only on the
            // phone being non-empty.
            String title = "Emergency contact\n" + owner.getEmergencyContactName();
            adapter.add(new DetailAdapter.PhoneItem(getActivity(), title, owner.getEmergencyPhone()));
        }

        // Property access is listed only for type 2 and only when the loaded list is non-empty; no
        // header is added for an empty list.
        if (person.getType() == 2) {
            if (null != propertyAccessList && !propertyAccessList.isEmpty()) {
                adapter.add(new DetailAdapter.SectionHeaderItem("Property access"));
                for (PropertyListItem item : propertyAccessList) {
                    adapter.add(item);
                }
            }
        }

        setListAdapter(adapter);
    }

    @Override
    public CharSequence getTitle() { return "Contact"; }

    /*---------------------------------- Loader Framework --------------------------------*/
    @Override
    public Loader<List<PropertyListItem>> onCreateLoader(int id, Bundle args) {
        Loader<List<PropertyListItem>> loader = null;

        switch (id) {
            case 0:
                // With no person or no owner the loader gets an empty relation list.
                loader = new PropertiesForRelationsLoader(getActivity(), (person != null && person.getOwner() != null)?person.getOwner().getPropertyIdsAuthorized().getItems():new ArrayList<PersonPropertyRelation>());
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<PropertyListItem>> loader, List<PropertyListItem> listItems) {
        // Stores the items and rebuilds all rows so the property section appears.
        propertyAccessList = listItems;
        populateContacts();
    }

    @Override
    public void onLoaderReset(Loader<List<PropertyListItem>> loader) {
        // nothing special
    }
}
