/*
 * Pairs a QueuedTaskType with a count, both fixed at construction. toString prints them as, for
 * example, "UPLOAD_IMAGE 2".
 */
package com.cyrarex.Buildium.utils;

public class TaskTypeCount {
    private final QueuedTaskType type;
    private final int count;

    public TaskTypeCount(QueuedTaskType type, int count) {
        this.type = type;
        this.count = count;
    }

    public QueuedTaskType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return String.format("%s %s", type, count);
    }
}
