/*
 * Drives a searchable list screen: it reacts to lifecycle calls, to load events from a
 * DataSyncManager and to search-box input, and pushes the results into a PageView. Subclasses
 * supply the loading, the refresh, the access check, the analytics names and the text shown when a
 * load starts, ends or fails. Every load event refreshes the menu, but only events of this
 * presenter's own LoadType or of LoadType.TOP_LEVEL change the page or its refresh animation. A
 * list result arrives through onDataLoaded, which picks an error, failure, empty or list state
 * before handing the items to the view.
 */
package com.cyrarex.Buildium.utils;

import android.view.View;

import com.cyrarex.Buildium.events.DataSyncManager;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import android.widget.SearchView;

import java.util.Collections;
import java.util.List;

public abstract class BaseSearchPresenter<T> implements SearchView.OnQueryTextListener {
    protected final PageView<T> view;
    protected final DataSyncManager source;
    /**
     * The one LoadType this screen follows; it decides which load events apply and which label and
     * message texts are requested.
     */
    private final LoadType dataType;
    protected final AnalyticsTracker eventTracker;
    /**
     * Used in two places: it is passed to the subclass access check on start, and it is consulted
     * for each tapped item before that item is opened.
     */
    private final ItemAccess<T> filter;
    private final LoadingTextProvider loadingText;
    private final DataAccessTextProvider labelProvider;

    public BaseSearchPresenter(PageView<T> view,
                               DataSyncManager source,
                               AnalyticsTracker eventTracker,
                               ItemAccess<T> filter,
                               LoadType dataType,
                               LoadingTextProvider loadingText,
                               DataAccessTextProvider labelProvider) {
        this.view = view;
        this.source = source;
        this.eventTracker = eventTracker;
        this.dataType = dataType;
        this.filter = filter;
        this.loadingText = loadingText;
        this.labelProvider = labelProvider;
    }

    public void onStart() {
        // Without access the alert is shown, but the screen is still logged below; both flags are
        // passed as true, and their meaning is up to the view.
        if (!hasAccess(filter)) {
            view.showAlert(labelProvider.getLabel(dataType), true, true);
        }

        eventTracker.logScreen(getAnalyticsScreen());
    }

    protected abstract AnalyticsTracker.AnalyticsScreen getAnalyticsScreen();

    protected abstract boolean hasAccess(ItemAccess<T> filter);

    public void onResume() {
        // The load is requested first and the source's loading state is read afterwards, so the
        // animation starts only if a load of this type is in progress at that moment.
        loadData(view);

        boolean isLoading = source.isLoading(dataType);
        if (isLoading) {
            view.startRefreshAnimation();
        }
        view.refreshMenu();
    }

    protected abstract void loadData(PageView<T> view);

    public void onPause() {
        // Pausing always stops the animation; onResume starts it again if the source still reports
        // a load of this type.
        view.stopRefreshAnimation();
    }

    public void onLoadStarted(LoadStartedEvent event) {
        // The menu is refreshed for every event, whatever its type, whereas the page text and the
        // spinner change only for TOP_LEVEL or for this screen's own type.
        view.refreshMenu();
        if (event.getType() == LoadType.TOP_LEVEL || dataType == event.getType()) {
            showLoadStarted(view, event);
            view.startRefreshAnimation();
        }
    }

    public void onLoadComplete(LoadCompleteEvent event) {
        view.refreshMenu();
        if (event.getType() == LoadType.TOP_LEVEL || dataType == event.getType()) {
            showLoadComplete(view, event);
            view.stopRefreshAnimation();
        }
    }

    public void onLoadError(LoadErrorEvent event) {
        view.refreshMenu();
        if (event.getType() == LoadType.TOP_LEVEL || dataType == event.getType()) {
            showLoadError(view, event);
            view.stopRefreshAnimation();
        }
    }

    protected abstract void showLoadError(PageView<T> view, LoadErrorEvent event);

    protected abstract void showLoadComplete(PageView<T> view, LoadCompleteEvent event);

    protected abstract void showLoadStarted(PageView<T> view, LoadStartedEvent event);

    public void onSearch() {
        eventTracker.logEvent(AnalyticsTracker.AnalyticsEvent.SearchPerformed, getAnalyticsLabel());
    }

    protected abstract String getAnalyticsLabel();

    public void onManualRefresh() {
        eventTracker.logEvent(AnalyticsTracker.AnalyticsEvent.ManualDataRefresh, getAnalyticsLabel());
        refreshData(view, source);
    }

    protected abstract void refreshData(PageView<T> view, DataSyncManager source);

    /**
     * A tap opens the item only when filter.matches accepts it; otherwise the tap does nothing.
     * The position is passed to the view as given.
     */
    public void selectItem(int position) {
        T item = view.getItem(position);

        if (filter.matches(item)) {
            openItem(item);
        }
    }

    /**
     * Overridable hook; by default the opening is delegated to the view.
     */
    protected void openItem(T item) {
        view.openItem(item);
    }

    public void onDataLoaded(ListResult<List<T>> result) {
        ApiError error = result.getError();
        List<T> items = result.getValue();

        // An error that carries a message wins over everything, even when items were also
        // returned. Otherwise a null list shows the failure text for dataType, an empty list shows
        // the empty text, and only a non-empty list calls showList.
        if (error != null && error.hasMessage()) {
            view.showMessage(result.getError().getMessage());
        } else if (items == null) {
            view.showMessage(loadingText.getLoadFailedMessage(dataType));
        } else if (items.isEmpty()) {
            view.showMessage(loadingText.getEmptyMessage(dataType));
        } else {
            view.showList();
        }

        view.setProgressVisibility(View.GONE);
        // showItems always receives a list, with Collections.emptyList() replacing null, so a view
        // never has to check for null.
        view.showItems(items == null ? Collections.<T>emptyList() : items);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke filters the list; returning true tells SearchView that the event was
        // handled.
        view.filterItems(query);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // On submit the list is filtered once more, then focus moves out of the search box and
        // onto the list.
        view.filterItems(query);
        view.clearSearchFocus();
        view.focusList();

        return true;
    }

    public static interface PageView<T> {
        void showItems(List<T> items);

        void showMessage(String message);

        void showAlert(String message, boolean springboard, boolean requestClose);

        /**
         * Takes an android.view.View visibility constant such as View.GONE.
         */
        void setProgressVisibility(int visibility);

        void setSubtitle(String subtitle);

        void openItem(T item);

        void filterItems(String query);

        T getItem(int position);

        void showList();

        void refreshMenu();

        void stopRefreshAnimation();

        void startRefreshAnimation();

        void clearSearchFocus();

        void focusList();
    }

    public interface ItemAccess<T> {
        boolean matches(T item);

        boolean hasAnyViewLevel(int... roles);
    }

}
