package com.cyrarex.Buildium.events;

import com.a.a.s;

public class LoadCallback implements com.a.a.n.a_2, com.a.a.n.b_2<Boolean>, DataSyncManager.Completable {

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
	public void a(Boolean result) {
		synchronized (this) {
			loaded = true;
		}

		if (result){
			postComplete(new LoadCompleteEvent(type));
		}
		else{
			postError(new LoadErrorEvent(type));
		}
	}

	@Override
	public void a(s error) {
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
            a.a.a.c.a().f(event);
		} else {
            a.a.a.c.a().e(event);
		}
	}

}
