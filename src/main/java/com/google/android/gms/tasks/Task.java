/*
 * Abstract result type handed to ListenerQueue's completion listeners.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
