/*
 * Lists tenants so the user can pick whom a payment is recorded against. onTenantsRefreshed, the
 * TenantRefreshListener callback, starts a TenantForPaymentLoader and hands its ListResult to the
 * presenter's onDataLoaded. The base-list overrides matches and openItem cast each item to a
 * SortableEntry of TenantForPayment. Opening an item starts the payment detail screen for that
 * tenant's value.
 */
package com.cyrarex.Buildium.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.payments.messages.ResourcePaymentMessages;
import com.cyrarex.Buildium.payments.presenters.TenantSelectPresenter;
import com.cyrarex.Buildium.utils.BaseIndexedListActivity;
import com.cyrarex.Buildium.utils.BaseSearchPresenter;
import com.cyrarex.Buildium.utils.DataAccessLabelProvider;
import com.cyrarex.Buildium.utils.ListResult;
import com.cyrarex.Buildium.utils.LoadingMessages;

import java.util.List;

public class SelectTenantForPaymentActivity extends BaseIndexedListActivity implements TenantSelectPresenter.TenantRefreshListener {
    @Override
    public boolean matches(Object item) {
        return isTenantSelectable((SortableEntry<TenantForPayment>) item);
    }

    @Override
    public void openItem(Object selectedItem) {
        onTenantSelected((SortableEntry<TenantForPayment>) selectedItem);
    }

    /**
     * The caller receives the outcome in its onActivityResult under the requestCode it passed
     * here.
     */
    public static void startForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, SelectTenantForPaymentActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onTenantsRefreshed() {
        // restartLoader with id 0 discards any earlier loader for that id, so each refresh builds
        // a new TenantForPaymentLoader, which enqueues a fresh units request in its constructor.
        getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<ListResult<List<SortableEntry<TenantForPayment>>>>() {
            @Override
            public Loader<ListResult<List<SortableEntry<TenantForPayment>>>> onCreateLoader(int id, Bundle bundle) {
                return new TenantForPaymentLoader(SelectTenantForPaymentActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<ListResult<List<SortableEntry<TenantForPayment>>>> listLoader, ListResult<List<SortableEntry<TenantForPayment>>> result) {
                getPresenter().onDataLoaded(result);
            }

            // Nothing from the loader's data is held here, so there is nothing to release on
            // reset.
            @Override
            public void onLoaderReset(Loader<ListResult<List<SortableEntry<TenantForPayment>>>> listLoader) {

            }
        });
    }

    public void onTenantSelected(SortableEntry<TenantForPayment> tenant) {
        EnterDetailForPaymentActivity.start(this, tenant.getValue());
    }

    @Override
    protected BaseSearchPresenter<SortableEntry<TenantForPayment>> createPresenter() {
        return new TenantSelectPresenter(this,
                BuildiumApplication.getDataSyncManager(),
                BuildiumApplication.getAnalyticsTracker(),
                this,
                new LoadingMessages(this),
                new DataAccessLabelProvider(this),
                new ResourcePaymentMessages(this), this);
    }

    /**
     * Every tenant is selectable, so matches never filters any entry out.
     */
    public boolean isTenantSelectable(SortableEntry<TenantForPayment> tenant) {
        return true;
    }
}
