/*
 * Mirrors load events on a host screen. After register, its handlers receive started, complete and
 * error events, including sticky ones posted earlier. Full-sync events toggle the host's progress
 * view and show toasts. Every event except an unauthorized error is forwarded to the host. update
 * resyncs the view from DataSyncManager, and unregister stops delivery and cancels the toast.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.utils.HttpErrorUtils;
import com.cyrarex.Buildium.utils.SyncErrorMessages;
import com.cyrarex.Buildium.utils.SyncErrorTextProvider;
import com.cyrarex.Buildium.utils.TextHelper;

/**
 * Reflects load events on the host's progress view and shows toasts or a sign-in dialog.
 */
public class SyncStatusPresenter {

	public static final String LOG_TAG = SyncStatusPresenter.class.getSimpleName();

	private final SyncStatusHost host;
	private Toast toast = null;
    private AlertDialog dialog = null;

	public SyncStatusPresenter(SyncStatusHost host) {

		this.host = host;
	}

	/**
	 * A duplicate registration is only logged; registerSticky is still called.
	 */
	public void register() {

        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
			// Log a duplicate registration
			BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG,
                    LOG_TAG,
                    String.format("%s for %s already registered on EventBus",
                            this,
                            host.getContext()));
		}

		// Sticky registration delivers the latest sticky event of each handled type at once, such
		// as a person save's events.
		de.greenrobot.event.EventBus.getDefault().registerSticky(this);
	}

	public void update() {
		View view = host.getView();
		if (view != null) {
			// Reads the current full-sync state directly, so the view is correct regardless of
			// which events this presenter has seen.
			if (BuildiumApplication.getDataSyncManager().isLoading(LoadType.TOP_LEVEL)) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void unregister() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);

		cancelToast();
	}

	public void onEventMainThread(LoadStartedEvent event) {
        // Each handler removes the event from the sticky store, so a presenter registering later
        // does not receive it again.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event);

		if (event.getType() == LoadType.TOP_LEVEL) {
			// No download toast on a first sync, while needsInitialSync is true.
			if (!BuildiumApplication.getDataSyncManager().needsInitialSync()) {
				showToast("Downloading latest data", Toast.LENGTH_SHORT);
			}
			View view = host.getView();
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}

		host.handleStart(event);
	}

	public void onEventMainThread(LoadCompleteEvent event) {
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event);

		if (event.getType() == LoadType.TOP_LEVEL) {
			showToast("Download complete", Toast.LENGTH_SHORT);

			View view = host.getView();
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
		}

		host.handleComplete(event);
	}

	public void onEventMainThread(LoadErrorEvent event) {
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event);

		if (event.getType() == LoadType.TOP_LEVEL) {
			View view = host.getView();
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
		}

        // An unauthorized failure shows the dialog instead of a toast and is not passed to
        // host.handleError; the dialog is built once per presenter and reused.
        if (HttpErrorUtils.containsUnauthorized(event.getThrowables())) {
            if (dialog == null) dialog = buildErrorDialog();
            dialog.show();

        } else {
            showToast(TextHelper.errorMessage(getErrorMessages(), event.getThrowables()), Toast.LENGTH_LONG);
            host.handleError(event);
        }
	}

	/**
	 * One Toast is reused, so a new message replaces the current one instead of queuing behind it.
	 */
	private void showToast(String text, int length) {
		if (toast == null) {
			toast = Toast.makeText(host.getContext(),
					text, length);

			toast.show();
		} else {
			toast.setText(text);
			toast.setDuration(length);

			toast.show();
		}
	}

	private void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

    /**
     * Dismissing the dialog in any way, including with OK, starts SignInActivity.
     */
    private AlertDialog buildErrorDialog() {
        return new AlertDialog.Builder(host.getContext(), R.style.BuildiumAlertDialogStyle)
                .setMessage(getErrorMessages().getErrorMessage(SyncErrorTextProvider.SyncError.AUTH_FAILURE_ERROR_UNAUTHORIZED))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SignInActivity.start(host.getContext());
                    }
                }).create();
    }

    /**
     * Built anew on each call from the host context.
     */
    private SyncErrorTextProvider getErrorMessages() {
        return new SyncErrorMessages(host.getContext());
    }

	public interface SyncStatusHost {
		public View getView();
		public Context getContext();
		public void handleStart(LoadStartedEvent event);
		public void handleComplete(LoadCompleteEvent event);
		public void handleError(LoadErrorEvent event);
	}
}
