/*
 * Tracks one single load: it serves as the Volley response and error listener, sets loaded once
 * either arrives, and turns the outcome into events on the default EventBus. Those events are
 * sticky when startSticky was used and carry the entity id when one was set.
 */
package com.cyrarex.Buildium.events;

import com.android.volley.VolleyError;

public class LoadCallback implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<Boolean>, DataSyncManager.Completable {

	private final LoadType type;

	// Guarded by this
	private boolean loaded = false;
	private boolean sticky = false;
	private Long entityId = null;

	public LoadCallback(LoadType type) {
		this.type = type;
	}

	public void start() {
		post(new LoadStartedEvent(type));
	}

	public void startSticky() {
		sticky = true;
		post(new LoadStartedEvent(type));
	}

	@Override
	public void onResponse(Boolean result) {
		synchronized (this) {
			// Set before any event is posted, so subscribers checking isLoading already see the
			// load as finished.
			loaded = true;
		}

		if (result){
			postComplete(new LoadCompleteEvent(type));
		}
		else{
			// A false result is reported as an error with an empty throwable list.
			postError(new LoadErrorEvent(type));
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		synchronized (this) {
			loaded = true;
		}

		postError(new LoadErrorEvent(type, error));
	}

	@Override
    public boolean isComplete() {
		synchronized (this) {
			return loaded;
		}
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}

	private void postError(LoadErrorEvent event) {
		if (entityId != null) event.setId(entityId.longValue());
		post(event);
	}

	private void postComplete(LoadCompleteEvent event) {
		if (entityId != null) event.setId(entityId.longValue());
		post(event);
	}

	private void post(Object event) {
		if (sticky) {
            de.greenrobot.event.EventBus.getDefault().postSticky(event);
		} else {
            de.greenrobot.event.EventBus.getDefault().post(event);
		}
	}

}
