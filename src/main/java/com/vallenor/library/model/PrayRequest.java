package com.vallenor.library.model;

import androidx.annotation.Nullable;

/**
 * A post of the church's prayer wall; the author comes from the entry's {@code <author><name>}.
 */
public class PrayRequest extends RecentEntry {

    private String author;
    private boolean alreadyCommited;

    public PrayRequest(@Nullable Church church) {
        super(church);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * True once the user has committed to pray for this request.
     */
    public boolean isAlreadyCommited() {
        return alreadyCommited;
    }

    public void setAlreadyCommited(boolean alreadyCommited) {
        this.alreadyCommited = alreadyCommited;
    }
}
