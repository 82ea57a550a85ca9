/*
 * Base class for list screens that show sync status through a SyncStatusPresenter and log each
 * lifecycle callback to the crash logger. The activity is the presenter's host and gives it the
 * refresh indicator view and itself as the context. The presenter is registered in onStart,
 * updated in onResume and unregistered in onStop, so it gets updates only between start and stop.
 */
package com.cyrarex.Buildium;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import butterknife.Bind;

import com.cyrarex.Buildium.events.SyncStatusPresenter;
import com.cyrarex.Buildium.utils.BaseListActivity;

public abstract class BuildiumListActivity
		extends BaseListActivity
		implements SyncStatusPresenter.SyncStatusHost
{
	public static final String TAG = BuildiumListActivity.class.getSimpleName();

	/**
	 * This view is bound as optional, so it stays null in layouts without a refresh indicator, and
	 * getView then hands null to the presenter.
	 */
	@Bind ( R.id.refreshIndicator )
	View mRefreshIndicator;

	private final SyncStatusPresenter presenter = new SyncStatusPresenter( this );

	@Override
	public View getView()
	{
		return mRefreshIndicator;
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onCreate(savedInstanceState=%s)", this, ( savedInstanceState == null ? "NULL" : "NOT NULL" ) + ")" ) );
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s intent: %s", this, getIntent() ) );

		super.onCreate( savedInstanceState );
	}

	@Override
	protected void onStart()
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onStart()", this ) );

		super.onStart();

		// Registration comes after super.onStart and pairs with the unregister in onStop.
		presenter.register();
	}

	@Override
	protected void onResume()
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onResume()", this ) );

		super.onResume();

		// Brings the indicator up to date each time the screen comes back to the foreground.
		presenter.update();
	}

	@Override
	protected void onPause()
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onPause()", this ) );

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onStop()", this ) );

		super.onStop();

		// Balances the register in onStart, so a stopped activity gets no sync updates.
		presenter.unregister();
	}

	@Override
	protected void onRestart()
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onRestart()", this ) );

		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		BuildiumApplication.getCrashlyticsLogger().log( Log.VERBOSE, TAG, String.format( "%s onDestroy()", this ) );

		super.onDestroy();
	}
}
