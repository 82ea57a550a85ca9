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
import com.cyrarex.Buildium.utils.TimeFormatter;

public class PeopleListPresenter extends BaseSearchPresenter<SortableEntry<PersonSummary>> {

    private final PeopleListOwner owner;
    private final TimeFormatter syncStatus;

    public PeopleListPresenter(PageView<SortableEntry<PersonSummary>> pageView, DataSyncManager dataSyncManager, AnalyticsTracker analyticsTracker, Filter2<SortableEntry<PersonSummary>> filter, PeopleListOwner owner, TimeFormatter syncStatus, LoadingTextProvider loadingText, DataAccessTextProvider labelProvider) {
        super(pageView, dataSyncManager, analyticsTracker, filter, LoadType.PEOPLE_SUMMARIES, loadingText, labelProvider);
        this.owner = owner;
        this.syncStatus = syncStatus;
    }

    @Override
    protected void showAddedItem(PageView pageView, LoadStartedEvent loadEvent) {
        pageView.setQuery(syncStatus.now());
    }

    @Override
    protected void showRemovedItem(PageView pageView, LoadCompleteEvent loadEvent) {
        loadData(pageView);
    }

    @Override
    protected void showUpdatedItem(PageView pageView, LoadErrorEvent loadEvent) {
        loadData(pageView);
    }

    @Override
    protected void showAccessState(PageView pageView, DataSyncManager dataSyncManager) {
        dataSyncManager.loadPeopleSummaries();
    }

    @Override
    protected void loadData(PageView pageView) {
        pageView.setQuery(syncStatus.format2(owner.getLastSyncTime()));
        owner.invalidateList();
    }

    @Override
    protected boolean matchesFilter(Filter2<SortableEntry<PersonSummary>> filter) {
        return filter.matchesAny(3010, 2020, 4010, 6060, 9020);
    }

    @Override
    protected String getQuery() {
        return "People";
    }

    @Override
    protected AnalyticsTracker.AnalyticsScreen getEventType() {
        return AnalyticsTracker.AnalyticsScreen.PeopleListScreen;
    }

    public interface PeopleListOwner {
        long getLastSyncTime();

        void invalidateList();
    }

}
