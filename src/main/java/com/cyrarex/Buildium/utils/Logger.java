/*
 * Minimal logging contract: a message with an android.util.Log priority and a tag, or a Throwable.
 */
package com.cyrarex.Buildium.utils;

public interface Logger {
    void log(int priority, String tag, String msg);

    void logException(Throwable t);
}
