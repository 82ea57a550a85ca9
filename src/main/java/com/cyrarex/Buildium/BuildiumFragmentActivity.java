/*
 * Base support FragmentActivity that logs each lifecycle callback to the crash logger from
 * BuildiumApplication, plus its intent on creation. It drives a SyncStatusPresenter: register in
 * onStart, update in onResume and unregister in onStop. It serves as the presenter's host,
 * returning itself as the context and the bound refresh indicator as the view.
 */
package com.cyrarex.Buildium;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import butterknife.Bind;

import com.cyrarex.Buildium.events.SyncStatusPresenter;

public abstract class BuildiumFragmentActivity extends FragmentActivity implements SyncStatusPresenter.SyncStatusHost {
    public static final String TAG = BuildiumFragmentActivity.class.getSimpleName();
    private final SyncStatusPresenter helper = new SyncStatusPresenter(this);
    @Bind({R.id.refreshIndicator})
    View mRefreshIndicator;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public View getView() {
        return this.mRefreshIndicator;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Logging runs before super.onCreate, so it relies on the application's logger already
        // being created.
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onCreate(savedInstanceState=%s)", new Object[]{this, (bundle == null ? "NULL" : "NOT NULL") + ")"}));
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s intent: %s", new Object[]{this, getIntent()}));
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onDestroy()", new Object[]{this}));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onPause()", new Object[]{this}));
        super.onPause();
    }

    @Override
    protected void onRestart() {
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onRestart()", new Object[]{this}));
        super.onRestart();
    }

    @Override
    protected void onResume() {
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onResume()", new Object[]{this}));
        super.onResume();
        // Refreshes the sync status on every resume, after the presenter was registered in
        // onStart.
        this.helper.update();
    }

    @Override
    protected void onStart() {
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onStart()", new Object[]{this}));
        super.onStart();
        // The presenter stays registered only between onStart and the unregister in onStop.
        this.helper.register();
    }

    @Override
    protected void onStop() {
        BuildiumApplication.getCrashlyticsLogger().log(2, TAG, String.format("%s onStop()", new Object[]{this}));
        super.onStop();
        this.helper.unregister();
    }
}
