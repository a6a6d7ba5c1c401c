package com.vallenor.library.model;

import androidx.annotation.Nullable;

/**
 * An entry of a videos feed; the author comes from the entry's {@code <author><name>}.
 */
public class Video extends RecentEntry {

    private String author;

    public Video(@Nullable Church church) {
        super(church);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
