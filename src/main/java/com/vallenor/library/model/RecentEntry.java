/*
 * Holds one feed entry of a church, filled field by field through its setters and read through the
 * Entry and ClickTarget views. The "once" setters assign only while their field is still null, so
 * the first link of each kind wins and later ones are ignored. getArguments and the ClickTarget
 * methods both hand out the entry id and area id, and getAreaType resolves the area through the
 * church. The HTML getters turn content or summary into styled text, falling back to "" instead of
 * null.
 */
package com.vallenor.library.model;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.LibApplication;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An entry of an Atom-like feed (news, events, alerts, videos, ...). Tapping it opens it in its
 * area, so it is also a ClickTarget of type AreaItem.
 * <p>
 * The "once" setters keep the first value: the first link of each kind in an entry wins.
 */
public class RecentEntry implements Entry, ClickTarget {

    /**
     * Marks the entries that can be shared from the news feed.
     */
    public interface SharableItem {
    }

    /**
     * May be null, as the constructor allows; getAreaType then yields null instead of looking up
     * an area.
     */
    private final Church church;
    /**
     * The same mutable map is returned on every call, so callers put their logging parameters
     * straight into this entry's map.
     */
    private final Map<String, String> statLogParamters = new HashMap<>();

    private String id;
    private String areaId;
    private String title;
    private String summary;
    private String contentText;
    private Date date;
    private Date updated;
    private String alternateURL;
    private String imageURL;
    private String audioURL;
    private String videoURL;

    public RecentEntry(@Nullable Church church) {
        this.church = church;
    }

    /**
     * Push payloads carry links URL-encoded; a blank link gives null.
     */
    @Nullable
    public static String decodeAppLinkUrl(@Nullable String webLink) {
        // Blank covers null, "" and whitespace-only input, so "   " gives null rather than an
        // empty link.
        if (StringUtils.isBlank(webLink)) {
            return null;
        }
        // Trimmed first, then percent escapes are decoded, e.g. " a%20b " becomes "a b".
        return Uri.decode(webLink.trim());
    }

    // region Entry

    @Override
    public Church getChurch() {
        return church;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Stores the id unchanged; PhotoAlbum overrides this to build its album id from the area id.
     */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @NonNull
    @Override
    public Map<String, String> getStatLogParamters() {
        return statLogParamters;
    }

    @Override
    public String getAreaId() {
        return areaId;
    }

    @Override
    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    @Override
    public String getVideoURL() {
        return videoURL;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Bundle getArguments() {
        // Only the area id and entry id go in; the church id is not put in, and a null id is
        // stored as null.
        Bundle bundle = new Bundle();
        bundle.putString(LibApplication.XTRA_AREA_ID, areaId);
        bundle.putString(LibApplication.XTRA_ENTRY_ID, id);
        return bundle;
    }

    @Override
    public boolean hasImageURL() {
        // A link of only spaces counts as no image.
        return StringUtils.isNotBlank(imageURL);
    }

    @Override
    public boolean hasVideoURL() {
        return StringUtils.isNotBlank(videoURL);
    }

    // endregion

    // region ClickTarget

    @NonNull
    @Override
    public GOTOITEMTYPE getGotoItemType() {
        return GOTOITEMTYPE.AreaItem;
    }

    @Override
    public String getAreaType() {
        // A null church, an unknown area id or a null area id all end in a null type.
        AbstractArea area = church != null ? church.getAreaById(areaId) : null;
        return area != null ? area.getType() : null;
    }

    @Override
    public String getGotoItemId() {
        return id;
    }

    @Override
    public String getGotoUrl() {
        // Points at the alternate link, so an entry with no alternate link has a null goto URL.
        return alternateURL;
    }

    @Override
    public boolean isUseExternalBrowser() {
        // Fixed at false, so entries always open inside the app.
        return false;
    }

    // endregion

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getAlternateURL() {
        return alternateURL;
    }

    public String getAudioURL() {
        return audioURL;
    }

    // region "once" properties: set only while no value is set yet

    public String getOnceAlternateURL() {
        return alternateURL;
    }

    public void setOnceAlternateURL(String alternateURL) {
        // Only null counts as unset, so a first "" also blocks later values;
        // setOnceAlternateURL("a") then setOnceAlternateURL("b") keeps "a".
        if (this.alternateURL == null) {
            this.alternateURL = alternateURL;
        }
    }

    public String getOnceContentText() {
        return contentText;
    }

    public void setOnceContentText(String contentText) {
        if (this.contentText == null) {
            this.contentText = contentText;
        }
    }

    public String getOnceImageURL() {
        return imageURL;
    }

    public void setOnceImageURL(String imageURL) {
        if (this.imageURL == null) {
            this.imageURL = imageURL;
        }
    }

    public String getOnceAudioURL() {
        return audioURL;
    }

    public void setOnceAudioURL(String audioURL) {
        if (this.audioURL == null) {
            this.audioURL = audioURL;
        }
    }

    public String getOnceVideoURL() {
        return videoURL;
    }

    public void setOnceVideoURL(String videoURL) {
        if (this.videoURL == null) {
            this.videoURL = videoURL;
        }
    }

    // endregion

    /**
     * The content text as HTML, or "" when there is none.
     */
    @NonNull
    public CharSequence getContentHTML() {
        // Gives "" rather than null when there is no content, so callers can show the result
        // directly.
        return contentText != null ? Html.fromHtml(contentText, Html.FROM_HTML_MODE_LEGACY) : "";
    }

    /**
     * The content text, or the summary for entries without content.
     */
    public String getContentOrSummary() {
        // Blank content such as "  " falls back to the summary, which may itself be null.
        return StringUtils.isNotBlank(contentText) ? contentText : summary;
    }

    @NonNull
    public CharSequence getContentOrSummaryHTML() {
        String text = getContentOrSummary();
        // When both content and summary are missing, text is null and "" is returned.
        return text != null ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : "";
    }
}
