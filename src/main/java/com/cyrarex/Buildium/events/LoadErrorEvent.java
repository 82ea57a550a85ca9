/*
 * Event for a failed load of one type, carrying the throwables behind the failure and an optional
 * entity id.
 */
package com.cyrarex.Buildium.events;

import java.util.Arrays;
import java.util.List;

public class LoadErrorEvent {

	private final LoadType type;
	private final List<Throwable> throwables;
	private Long id = null;

	public LoadErrorEvent(LoadType type, List<Throwable> throwables) {
		this.type = type;
		this.throwables = throwables;
	}

	public LoadErrorEvent(LoadType type) {
		// The empty array resolves to the varargs constructor, giving an empty throwable list
		// rather than null.
		this(type, new Throwable[]{});
	}

	public LoadErrorEvent(LoadType type, Throwable... throwable) {
		this(type, Arrays.asList(throwable));
	}

	public LoadType getType() {
		return type;
	}

	public List<Throwable> getThrowables() {
		return throwables;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

}
