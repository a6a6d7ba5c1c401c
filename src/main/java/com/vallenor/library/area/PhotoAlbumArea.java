package com.vallenor.library.area;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.features.photos.PhotosAlbumRepository;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.model.Entry;
import com.vallenor.library.model.Photo;
import com.vallenor.library.repository.FeedRepository;
import com.vallenor.library.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One photo album of a PhotosArea. It is an entry of the photos area (title, summary, cover
 * image, date) and an area of its own whose feed lists the album's photos
 * (PhotosAlbumRepository). PhotosRepository adds every album to the church, so the album can be
 * found by its id (see buildAlbumId). A tap on the album in the list opens it as an item of its
 * photos area (a ClickTarget of type AreaItem), in the album's grid.
 * <p>
 * Java, not Kotlin: the entry's church, id and title are AbstractArea's getters.
 */
public class PhotoAlbumArea extends AbstractBasicFeedArea<Photo> implements Entry, ClickTarget {

    public static final String AREA_TYPE = "photoalbum_album";

    @NonNull
    private final PhotosArea parent;
    private final Map<String, String> statLogParamters = new HashMap<>();

    private String areaId;
    private Date date;
    private String imageURL;
    private String summary;

    public PhotoAlbumArea(@NonNull PhotosArea parent, @NonNull String id, @NonNull String title) {
        super(parent.getChurch(), AREA_TYPE, id, null);
        this.parent = parent;
        this.areaId = parent.getId();
        setTitle(title);
        setLongTitle(title);
    }

    /**
     * The id of the album with the feed's itemId in the photos area parentAreaId, unique among
     * the church's areas.
     */
    @NonNull
    public static String buildAlbumId(@NonNull String parentAreaId, @NonNull String itemId) {
        return parentAreaId + "_" + itemId;
    }

    @NonNull
    public PhotosArea getParent() {
        return parent;
    }

    /**
     * PhotosAlbumRepository is one shared object. The cast is unchecked because of type erasure;
     * its item type is Photo.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @Override
    public FeedRepository<AbstractBasicFeedArea<Photo>, Photo> getRepository() {
        return (FeedRepository) PhotosAlbumRepository.INSTANCE;
    }

    // region Entry (church, id, title and arguments are the area's)

    @NonNull
    @Override
    public Map<String, String> getStatLogParamters() {
        return statLogParamters;
    }

    /**
     * As an entry, the album belongs to its photos area.
     */
    @Nullable
    @Override
    public String getAreaId() {
        return areaId;
    }

    @Override
    public void setAreaId(@Nullable String areaId) {
        this.areaId = areaId;
    }

    @Nullable
    @Override
    public String getSummary() {
        return summary;
    }

    public void setSummary(@Nullable String summary) {
        this.summary = summary;
    }

    @Nullable
    @Override
    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(@Nullable String imageURL) {
        this.imageURL = imageURL;
    }

    @Nullable
    @Override
    public String getVideoURL() {
        return null;
    }

    @Nullable
    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(@Nullable Date date) {
        this.date = date;
    }

    @Override
    public boolean hasImageURL() {
        return StringUtils.isNotBlank(imageURL);
    }

    @Override
    public boolean hasVideoURL() {
        return false;
    }

    // endregion

    // region ClickTarget (the album as an item of its photos area)

    @NonNull
    @Override
    public GOTOITEMTYPE getGotoItemType() {
        return GOTOITEMTYPE.AreaItem;
    }

    @NonNull
    @Override
    public String getAreaType() {
        return parent.getType();
    }

    @NonNull
    @Override
    public String getGotoItemId() {
        return getId();
    }

    @Nullable
    @Override
    public String getGotoUrl() {
        return null;
    }

    @Override
    public boolean isUseExternalBrowser() {
        return false;
    }

    // endregion
}
