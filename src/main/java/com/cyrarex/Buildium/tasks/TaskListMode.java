package com.cyrarex.Buildium.tasks;

/**
 * Modes in which a task list can be shown
 */
public enum TaskListMode {
	MY_TASKS,
	INCOMING_TASKS,
	ASSIGNED_TASKS,
	BY_CATEGORY
}
