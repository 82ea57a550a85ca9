/*
 * Drives the people list screen on top of the base search presenter, bound to the people-summaries
 * load type. When a sync starts, the subtitle switches to an updating message. When it completes
 * or fails, loadData runs, which shows the last-synced time taken from the owner and asks the
 * owner to redraw its list. A refresh only asks the sync manager to load people summaries. The
 * owner interface is how the presenter reaches the list, which it never holds itself.
 */
package com.cyrarex.Buildium.people;

import com.cyrarex.Buildium.data.PersonSummary;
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

public class PeopleListPresenter extends BaseSearchPresenter<SortableEntry<PersonSummary>> {

    /**
     * The screen that holds the list; it supplies the last sync time and redraws on request.
     */
    private final PeopleListOwner owner;
    private final SyncStatusTextProvider syncStatus;

    public PeopleListPresenter(PageView<SortableEntry<PersonSummary>> pageView, DataSyncManager dataSyncManager, AnalyticsTracker analyticsTracker, ItemAccess<SortableEntry<PersonSummary>> filter, PeopleListOwner owner, SyncStatusTextProvider syncStatus, LoadingTextProvider loadingText, DataAccessTextProvider labelProvider) {
        super(pageView, dataSyncManager, analyticsTracker, filter, LoadType.PEOPLE_SUMMARIES, loadingText, labelProvider);
        this.owner = owner;
        this.syncStatus = syncStatus;
    }

    @Override
    protected void showLoadStarted(PageView pageView, LoadStartedEvent loadEvent) {
        pageView.setSubtitle(syncStatus.updatingText());
    }

    @Override
    protected void showLoadComplete(PageView pageView, LoadCompleteEvent loadEvent) {
        loadData(pageView);
    }

    /**
     * An error is handled like a completion, so the subtitle leaves the updating text and goes
     * back to the last-synced time, and the list shows whatever is stored.
     */
    @Override
    protected void showLoadError(PageView pageView, LoadErrorEvent loadEvent) {
        loadData(pageView);
    }

    @Override
    protected void refreshData(PageView pageView, DataSyncManager dataSyncManager) {
        dataSyncManager.loadPeopleSummaries();
    }

    @Override
    protected void loadData(PageView pageView) {
        // The subtitle is set before the list is invalidated, so both reflect the same sync time.
        pageView.setSubtitle(syncStatus.lastSyncedText(owner.getLastSyncTime()));
        owner.invalidateList();
    }

    @Override
    protected boolean hasAccess(ItemAccess<SortableEntry<PersonSummary>> filter) {
        // Access is granted when the filter reports a view level for any one of these codes.
        return filter.hasAnyViewLevel(3010, 2020, 4010, 6060, 9020);
    }

    @Override
    protected String getAnalyticsLabel() {
        return "People";
    }

    @Override
    protected AnalyticsTracker.AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsTracker.AnalyticsScreen.PeopleListScreen;
    }

    /**
     * The presenter needs only these two calls from its host.
     */
    public interface PeopleListOwner {
        long getLastSyncTime();

        void invalidateList();
    }

}
