package com.vallenor.library.model;

import androidx.annotation.NonNull;

/**
 * A church the user follows (the home church is always one).
 */
public class FavChurch {

    @NonNull
    private final String id;

    public FavChurch(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
