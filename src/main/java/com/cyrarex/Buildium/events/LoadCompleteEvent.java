/*
 * Event for a successful load of one type; id stays null unless the posting callback had an entity
 * id.
 */
package com.cyrarex.Buildium.events;

public class LoadCompleteEvent {

	private final LoadType type;

	private Long id = null;

	public LoadCompleteEvent(LoadType type) {
		this.type = type;
	}

	public LoadType getType() {
		return type;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

}
