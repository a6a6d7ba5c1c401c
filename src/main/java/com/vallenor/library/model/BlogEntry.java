package com.vallenor.library.model;

import androidx.annotation.Nullable;

/**
 * An entry of a blog feed; the author comes from the entry's {@code <author><name>}.
 * A blog post is shared from the news feed.
 */
public class BlogEntry extends RecentEntry implements RecentEntry.SharableItem {

    private String author;

    public BlogEntry(@Nullable Church church) {
        super(church);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
