/*
 * Lists the tenants a payment can be entered for, with the search behavior of BaseSearchPresenter
 * applied to the TENANTS_FOR_PAYMENT load type. Load completion and refreshData both go through
 * loadData, which starts the refresh animation and hands the reload to the TenantRefreshListener.
 * The animation stops when onDataLoaded receives the result. Load-start and load-error events
 * cause no view change here, and hasAccess returns true for every filter.
 */
package com.cyrarex.Buildium.payments.presenters;

import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.DataSyncManager;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.LoadType;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.payments.messages.PaymentMessages;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ListResult;
import com.cyrarex.Buildium.utils.BaseSearchPresenter;
import com.cyrarex.Buildium.utils.DataAccessTextProvider;
import com.cyrarex.Buildium.utils.LoadingTextProvider;

import java.util.List;

public class TenantSelectPresenter extends BaseSearchPresenter<SortableEntry<TenantForPayment>> {
    private final PaymentMessages messages;
    private final TenantRefreshListener refreshListener;

    public TenantSelectPresenter(PageView<SortableEntry<TenantForPayment>> view, DataSyncManager manager,
                                 AnalyticsTracker analytics, ItemAccess<SortableEntry<TenantForPayment>> defaultFilter,
                                 LoadingTextProvider loadingText, DataAccessTextProvider accessText,
                                 PaymentMessages messages, TenantRefreshListener refreshListener) {
        super(view, manager, analytics, defaultFilter, LoadType.TENANTS_FOR_PAYMENT, loadingText, accessText);
        this.messages = messages;
        this.refreshListener = refreshListener;
    }

    @Override
    protected void showLoadStarted(PageView<SortableEntry<TenantForPayment>> view, LoadStartedEvent event) {
    }

    @Override
    protected void showLoadComplete(PageView<SortableEntry<TenantForPayment>> view, LoadCompleteEvent event) {
        loadData(view);
    }

    /**
     * Empty, so a load error causes no view change from this class.
     */
    @Override
    protected void showLoadError(PageView<SortableEntry<TenantForPayment>> view, LoadErrorEvent event) {
    }

    @Override
    protected void refreshData(PageView<SortableEntry<TenantForPayment>> view, DataSyncManager manager) {
        loadData(view);
    }

    @Override
    protected void loadData(PageView<SortableEntry<TenantForPayment>> view) {
        // Uses the presenter's own view field rather than the parameter; the listener does the
        // actual reload.
        this.view.startRefreshAnimation();
        refreshListener.onTenantsRefreshed();
    }

    @Override
    protected boolean hasAccess(ItemAccess<SortableEntry<TenantForPayment>> activeFilters) {
        return true;
    }

    @Override
    protected String getAnalyticsLabel() {
        return "CurrentResidents";
    }

    @Override
    protected AnalyticsTracker.AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsTracker.AnalyticsScreen.SelectTenantForPaymentScreen;
    }

    @Override
    protected void openItem(SortableEntry<TenantForPayment> entry) {
        // A tenant whose lease has a pending eviction is not opened; an alert with the eviction
        // message is shown instead.
        if (entry.getValue().getLease().isEvictionPending()) {
            view.showAlert(messages.getEvictionMessage(), false, false);
        } else {
            view.openItem(entry);
        }
    }

    @Override
    public void onDataLoaded(ListResult<List<SortableEntry<TenantForPayment>>> result) {
        // Stops the animation that loadData started, before the base class handles the result.
        view.stopRefreshAnimation();
        super.onDataLoaded(result);
    }

    public interface TenantRefreshListener {
        void onTenantsRefreshed();
    }
}
