package com.tonyodev.fetch2;

/**
 * Download status values, as the Fetch2 download library numbers them (its artifact is not on the
 * build's repositories). DownloadItem stores getValue() in its download_status column.
 */
public enum Status {
    NONE(0),
    QUEUED(1),
    DOWNLOADING(2),
    PAUSED(3),
    COMPLETED(4),
    CANCELLED(5),
    FAILED(6),
    REMOVED(7),
    DELETED(8),
    ADDED(9);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The status with this stored value; an unknown value is NONE.
     */
    public static Status valueOf(int value) {
        for (Status status : values()) {
            if (status.value == value) return status;
        }
        return NONE;
    }
}
