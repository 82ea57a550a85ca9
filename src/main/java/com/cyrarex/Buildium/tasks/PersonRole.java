/*
 * Enumerates task roles and derives one from a person's flags.
 */
package com.cyrarex.Buildium.tasks;

import com.cyrarex.Buildium.data.AbstractPerson;

/**
 * List of valid roles associated with a particular task.
 */
public enum PersonRole {
	ALL,
	PROPERTY,
	VENDOR,
	STAFF,
	TENANT,
	OWNER;

	/**
	 * Flags are tested in order, so a person with flags 16 and 2 becomes VENDOR; ALL and PROPERTY
	 * are never returned, and no matching flag gives null.
	 */
	public static PersonRole fromPerson(AbstractPerson person) {
		if (person.hasFlag(16)) {
			return VENDOR;
		} else if(person.hasFlag(2)) {
			return STAFF;
		} else if(person.hasFlag(4)) {
			return OWNER;
		} else if(person.hasFlag(1)) {
			return TENANT;
		}
		
		return null;
	}
}
