/*
 * STAND-IN for the download status of the Fetch2 download library, which is not served by the
 * build's repositories. Written from its callers (DownloadItem, DownloadManager, the podcast and
 * sermon-series screens): the statuses they name, a stored int value and the lookup back from it.
 */
package com.tonyodev.fetch2;

public enum Status {
    NONE,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    REMOVED,
    DELETED,
    ADDED;

    /** The value DownloadItem stores in its download_status column. */
    public int getValue() {
        return ordinal();
    }

    /**
     * The status with this stored value; an unknown value is NONE.
     */
    public static Status valueOf(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
