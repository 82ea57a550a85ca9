/*
 * Presents the searchable property list by filling in the base presenter's hooks. A sync start
 * shows an updating subtitle, and both sync completion and sync error reload the list through the
 * host with a last-synced subtitle. A refresh asks the shared DataSyncManager for property
 * summaries, and the LoadType given to the base class ties this presenter to property-summary
 * loads. The host interface supplies the last sync time and does the actual list load, so this
 * class holds no list data of its own.
 */
package com.cyrarex.Buildium.properties;

import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.events.DataSyncManager;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.BaseSearchPresenter;
import com.cyrarex.Buildium.utils.DataAccessTextProvider;
import com.cyrarex.Buildium.utils.LoadingTextProvider;
import com.cyrarex.Buildium.utils.SyncStatusTextProvider;

public class PropertyListController extends BaseSearchPresenter<SortableEntry<PropertySummary>> {

    private final PropertyListHost host;
    private final SyncStatusTextProvider syncStatusText;

    public PropertyListController(PageView<SortableEntry<PropertySummary>> view, DataSyncManager syncManager,
                                  AnalyticsTracker tracker, ItemAccess<SortableEntry<PropertySummary>> filter,
                                  PropertyListHost host, SyncStatusTextProvider syncStatusText,
                                  LoadingTextProvider loadingText, DataAccessTextProvider labelProvider) {
        super(view, syncManager, tracker, filter, LoadType.PROPERTY_SUMMARIES, loadingText, labelProvider);
        this.host = host;
        this.syncStatusText = syncStatusText;
    }

    @Override
    protected void showLoadStarted(PageView view, LoadStartedEvent event) {
        view.setSubtitle(syncStatusText.updatingText());
    }

    @Override
    protected void showLoadComplete(PageView view, LoadCompleteEvent event) {
        // Completion and error both go through loadData, so the subtitle leaves the updating text
        // either way and the list shows whatever the host currently has.
        loadData(view);
    }

    @Override
    protected void showLoadError(PageView view, LoadErrorEvent event) {
        loadData(view);
    }

    @Override
    protected void refreshData(PageView view, DataSyncManager syncManager) {
        syncManager.loadPropertySummaries();
    }

    @Override
    protected void loadData(PageView view) {
        // The subtitle is built from the host's last sync time before the host reloads the list.
        view.setSubtitle(syncStatusText.lastSyncedText(host.getLastSyncTime()));
        host.loadList();
    }

    @Override
    protected boolean hasAccess(ItemAccess<SortableEntry<PropertySummary>> filter) {
        // Access is granted when the filter reports any of these view levels. They are the same
        // two levels PropertyPermissions picks between by property type, so a user who can view
        // either kind of property sees the list.
        return filter.hasAnyViewLevel(2010, 4050);
    }

    @Override
    protected String getAnalyticsLabel() {
        return "Properties";
    }

    @Override
    protected AnalyticsTracker.AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsTracker.AnalyticsScreen.PropertiesListScreen;
    }

    /**
     * Implemented by the owner of the list; getLastSyncTime feeds the subtitle, and loadList runs
     * on every loadData call, including after a failed sync.
     */
    public static interface PropertyListHost {

        public long getLastSyncTime();

        public void loadList();

    }

}
