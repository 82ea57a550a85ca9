/*
 * Names the kinds of queued task that failure records and per-type counts are tagged with.
 */
package com.cyrarex.Buildium.utils;

public enum QueuedTaskType {
    PAYMENT,
    UPLOAD_IMAGE
}
