package com.vallenor.library.util;

/**
 * State of a network operation, published through LiveData by areas and view models.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public enum Status {
        /** nothing requested yet */
        IDLE,
        /** a request is under way */
        RUNNING,
        /** the last request succeeded */
        SUCCESS,
        /** the last request failed */
        FAILED,
        /** the device is offline, nothing was requested */
        NO_CONNECTION
    }
}
