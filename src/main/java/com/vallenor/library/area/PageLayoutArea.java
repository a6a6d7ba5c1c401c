package com.vallenor.library.area;

import androidx.annotation.NonNull;

import com.vallenor.library.model.Church;

/**
 * A screen of tiles (the usual home screen of a church). The tiles and their loading are not part
 * of this class yet, so the area never counts as loaded and its title is not shown.
 */
public class PageLayoutArea extends AbstractArea {
    public static final String AREA_TYPE = "pagelayout";

    public PageLayoutArea(@NonNull Church church, @NonNull String id) {
        super(church, AREA_TYPE, id);
    }

    /**
     * @return whether the tiles are loaded
     */
    public boolean isLoaded() {
        return false;
    }
}
