package com.cyrarex.Buildium.events;

/**
 * EventBus messages for subscribing to refresh events
 */
public class LoadStartedEvent {

	private final LoadType type;

	public LoadStartedEvent(LoadType type) {
		this.type = type;
	}

	public LoadType getType() {
		return type;
	}

}
