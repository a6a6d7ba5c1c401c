package com.vallenor.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AlertsArea;
import com.vallenor.library.area.BibleArea;
import com.vallenor.library.area.BlogsArea;
import com.vallenor.library.area.DownloadsArea;
import com.vallenor.library.area.EventsArea;
import com.vallenor.library.area.LinkArea;
import com.vallenor.library.area.LiveStreamVideoArea;
import com.vallenor.library.area.MultiCampusArea;
import com.vallenor.library.area.NewsFeedArea;
import com.vallenor.library.area.NotesArea;
import com.vallenor.library.area.PageLayoutArea;
import com.vallenor.library.area.PeopleGroupsArea;
import com.vallenor.library.area.PhotosArea;
import com.vallenor.library.area.PodCastsArea;
import com.vallenor.library.area.PrayerWallArea;
import com.vallenor.library.area.ServicesArea;
import com.vallenor.library.area.NotificationsSettingsArea;
import com.vallenor.library.area.SermonSeriesListArea;
import com.vallenor.library.area.SettingsArea;
import com.vallenor.library.area.ShareUsArea;
import com.vallenor.library.area.UserDetailsArea;
import com.vallenor.library.area.UserProfileArea;
import com.vallenor.library.area.GivingHistoryArea;
import com.vallenor.library.area.VideosArea;
import com.vallenor.library.model.Church;

import org.w3c.dom.Element;

/**
 * Builds the areas of a church from their type (the {@code type} attribute of the {@code <a>}
 * elements of the church document) and adds them to the church. An app can give
 * LibApplication.createChurchAreaBuilder() a subclass that knows more types.
 *
 * @param <A> the application class
 */
public class ChurchAreaBuilder<A extends LibApplication> {
    @NonNull
    protected final A application;

    public ChurchAreaBuilder(@NonNull A application) {
        this.application = application;
    }

    /**
     * Builds an empty area of the given type; the caller initialises it from its element
     * (AbstractArea.initFromXML) when there is one.
     *
     * @param church  the church the area belongs to
     * @param type    the area type
     * @param id      the area id
     * @param element the area's element in the church document, null for areas the decoder makes
     *                itself (e.g. "services")
     * @return the area, or null when this builder does not know the type
     */
    @Nullable
    public AbstractArea buildArea(@NonNull Church church, @NonNull String type, @NonNull String id, @Nullable Element element) {
        switch (type) {
            case PageLayoutArea.AREA_TYPE:
                return new PageLayoutArea(church, id);
            case BlogsArea.AREA_TYPE:
                return new BlogsArea(church, id);
            case VideosArea.AREA_TYPE:
                return new VideosArea(church, id);
            case EventsArea.AREA_TYPE:
                return new EventsArea(church, id);
            case PhotosArea.AREA_TYPE:
                return new PhotosArea(church, id);
            case PodCastsArea.AREA_TYPE:
            case PodCastsArea.AREA_TYPE_ALT:
                return new PodCastsArea(church, id);
            case NotesArea.AREA_TYPE:
                return new NotesArea(church, id);
            case PrayerWallArea.AREA_TYPE:
                return new PrayerWallArea(church, id);
            case NewsFeedArea.AREA_TYPE:
                return new NewsFeedArea(church, id);
            case AlertsArea.AREA_TYPE:
                return new AlertsArea(church, id);
            case LiveStreamVideoArea.AREA_TYPE:
                return new LiveStreamVideoArea(church, id);
            case LinkArea.AREA_TYPE:
                return new LinkArea(church, id);
            case ShareUsArea.AREA_TYPE:
                return new ShareUsArea(church, id);
            case MultiCampusArea.AREA_TYPE:
                return new MultiCampusArea(church, id);
            case BibleArea.AREA_TYPE:
                return new BibleArea(church, id);
            case ServicesArea.AREA_TYPE:
                return new ServicesArea(church, id);
            case SettingsArea.AREA_TYPE:
                return new SettingsArea<>(church, id);
            case PeopleGroupsArea.AREA_TYPE:
                return new PeopleGroupsArea(church, id);
            case SermonSeriesListArea.AREA_TYPE:
                return new SermonSeriesListArea(church, id);
            case DownloadsArea.AREA_TYPE:
                return new DownloadsArea(church, id);
            case UserProfileArea.AREA_TYPE:
                return new UserProfileArea(church, id);
            case UserDetailsArea.AREA_TYPE:
                return new UserDetailsArea(church, id);
            case GivingHistoryArea.AREA_TYPE:
                return new GivingHistoryArea(church, id);
            default:
                // A type this app does not know: the area is left out.
                return null;
        }
    }

    /**
     * Whether an area of the church's previous content may be kept (re-initialised from its new
     * element) instead of being built again: it must belong to this church.
     */
    public boolean isValidArea(@NonNull Church church, @NonNull AbstractArea area) {
        return area.getChurch() == church;
    }

    /**
     * Adds the area after the church's other areas.
     */
    public void addAreaToChurch(@NonNull Church church, @NonNull AbstractArea area) {
        church.addArea(area, -1);
        // the settings' notification screen, which the settings screen opens by its id
        if (area instanceof SettingsArea && church.getAreaById(NotificationsSettingsArea.AREA_ID) == null) {
            church.addArea(new NotificationsSettingsArea(church, NotificationsSettingsArea.AREA_ID), -1);
        }
    }
}
