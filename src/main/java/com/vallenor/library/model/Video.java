package com.vallenor.library.model;

import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.VideoPlayerActivity;
import com.vallenor.library.media.Media;

/**
 * An entry of a videos feed; the author comes from the entry's {@code <author><name>}. Its video
 * link is a streaming video for the pages of video services (YouTube, Vimeo, Facebook), a video
 * file otherwise.
 */
public class Video extends RecentEntry implements Media.MediaProvider {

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

    /**
     * The summary as HTML, or "" when there is none.
     */
    @NonNull
    public CharSequence getSummaryHTML() {
        return getSummary() != null ? Html.fromHtml(getSummary(), Html.FROM_HTML_MODE_LEGACY) : "";
    }

    @NonNull
    @Override
    public Media getMedia() {
        Media media = new Media();
        media.url = getVideoURL();
        media.setType(Media.isHTML5Video(media.url) ? Media.TYPE.MEDIA_TYPE_STREAMING_VIDEO : Media.TYPE.MEDIA_TYPE_VIDEO);
        media.setTitle(getTitle());
        media.setThumbUrl(getImageURL());
        return media;
    }

    /**
     * The entry's arguments with the title the player shows.
     */
    @NonNull
    @Override
    public Bundle getMediaArguments() {
        Bundle args = getArguments();
        args.putString(VideoPlayerActivity.VIDEO_TITLE, getTitle());
        return args;
    }
}
