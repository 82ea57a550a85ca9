/*
 * Holds, without change after construction, how many queued tasks of one QueuedTaskType failed and
 * the ApiError behind the failure. toString joins the three values, for example "PAYMENT 3 TIMEOUT
 * no message".
 */
package com.cyrarex.Buildium.utils;

public class FailedTaskInfo {
    private final QueuedTaskType type;
    private final ApiError error;
    private final int count;

    public FailedTaskInfo(QueuedTaskType type, ApiError error, int count) {
        this.type = type;
        this.error = error;
        this.count = count;
    }

    public QueuedTaskType getType() {
        return type;
    }

    public ApiError getError() {
        return error;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", type, count, error);
    }
}
