/*
 * Shows the units of one property as a titled tab. newInstance stores the property id in the
 * arguments, and onCreate reads it back. On each resume the fragment restarts loader 0 (a
 * UnitsOfPropertyLoader for that id), clears the list and asks the DataSyncManager to sync the
 * property's units. While started, it is registered on EventBus and restarts the loader when a
 * TOP_LEVEL or UNITS_OF_PROPERTY load completes. onLoadFinished fills the adapter and sets a
 * different empty text for a failed load than for an empty one.
 */
package com.cyrarex.Buildium.properties;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.cache.UnitsOfPropertyLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.units.UnitActivity;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListFragment;

import java.util.List;

public class UnitListFragment extends ListFragment implements android.slidingtabsbasic.TabTitleProvider,
        LoaderManager.LoaderCallbacks<List<UnitSummary>> {


    /**
     * Stays -1 until onCreate reads the argument, and stays -1 when the fragment has no arguments;
     * the loader and the sync request then receive -1.
     */
    private long propertyId = -1;
    private boolean canEdit;
    private UnitAdapter adapter = null;
    private PermissionLevels permissions;

    public static UnitListFragment newInstance(long propertyId, boolean canEdit) {
        UnitListFragment fragment = new UnitListFragment();
        Bundle args = new Bundle();
        args.putLong("property_id", propertyId);
        args.putBoolean("can_edit", canEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            // This is logged every time the tab becomes visible, so switching back and forth logs
            // repeated events.
            BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PropertyOverviewUnits, "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.propertyId = args.getLong("property_id");
            this.canEdit = args.getBoolean("can_edit", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissions = SignInPrefs.getPermissionMap();
        // The adapter is created here, before onResume starts the loader, so onLoadFinished can
        // use it without a null check.
        adapter = new UnitAdapter(view.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so the onEventMainThread handlers only receive
        // events while the fragment is started.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is restarted first to show current data. resetUnits then detaches the adapter
        // and requests a fresh sync, and the UNITS_OF_PROPERTY completion for that sync restarts
        // the loader again.
        reloadUnits();
        resetUnits();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is attached again in onLoadFinished once the view is recreated.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Every row comes from UnitAdapter, whose items are UnitSummary objects, so the cast holds
        // for any position.
        UnitSummary item = (UnitSummary) l.getItemAtPosition(position);
        UnitActivity.start(getActivity(), item.getId());
    }

    @Override
    public CharSequence getTitle() {
        return "Units";
    }

    @Override
    public Loader<List<UnitSummary>> onCreateLoader(int id, Bundle args) {
        // Only id 0 is ever requested, by reloadUnits; any other id gets no loader.
        switch (id) {
            case 0:
                return new UnitsOfPropertyLoader(getActivity(), propertyId);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<UnitSummary>> loader, List<UnitSummary> data) {
        // Clearing first means a null or empty result leaves no rows, so the empty text set below
        // is what shows. A null result reads as a failure: null shows failed_loading_units, while
        // an empty list shows no_units.
        adapter.clear();
        if (data == null) {
            setEmptyText(getResources().getText(R.string.failed_loading_units));
        } else {
            if (data.isEmpty()) {
                setEmptyText(getResources().getText(R.string.no_units));
            } else {
                adapter.replaceItems(data);
            }
        }
        // Attaching here also undoes the null adapter that resetUnits sets, so rows reappear after
        // each load.
        setListAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<UnitSummary>> loader) {
        // do nothing, adapter gets cleared automatically when new data is supplied
    }

    public void onEventMainThread(LoadStartedEvent startEvent) {
    }

    public void onEventMainThread(LoadCompleteEvent completeEvent) {
        // No property id is compared here, so any TOP_LEVEL or UNITS_OF_PROPERTY completion
        // restarts this property's loader.
        if (completeEvent.getType() == LoadType.TOP_LEVEL || completeEvent.getType() == LoadType.UNITS_OF_PROPERTY) {
            reloadUnits();
        }
    }

    public void onEventMainThread(LoadErrorEvent errorEvent) {
    }

    private void resetUnits() {
        setListAdapter(null);
        BuildiumApplication.getDataSyncManager().loadUnits(propertyId);
    }

    private void reloadUnits() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private static class UnitAdapter extends ArrayAdapter<UnitSummary> {

        public UnitAdapter(Context context) {
            // The base ArrayAdapter fills text_number in item_unit with each unit's toString.
            super(context, R.layout.item_unit, R.id.text_number);
        }

        public void replaceItems(List<UnitSummary> units) {
            // Change notification is off during clear and addAll so the interim empty state is not
            // announced. Turning it back on does not notify by itself; the caller attaches the
            // adapter right after.
            setNotifyOnChange(false);
            clear();
            addAll(units);
            setNotifyOnChange(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            UnitSummary unit = getItem(position);
            TextView name = (TextView) view.findViewById(R.id.text_name);
            String residents = unit.getCurrentResidents();
            // Null or empty residents mark the unit vacant in the highlight colour; otherwise the
            // residents show in the content colour. Both branches set the colour because recycled
            // rows keep the previous one.
            if (TextUtils.isEmpty(residents)) {
                name.setText(R.string.vacant);
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.high_priority_highlight));
            } else {
                name.setText(residents);
                name.setTextColor(view.getResources().getColor(R.color.content_text));
            }
            return view;
        }

    }

}
