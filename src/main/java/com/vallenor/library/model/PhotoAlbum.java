package com.vallenor.library.model;

import androidx.annotation.Nullable;

import com.vallenor.library.area.PhotoAlbumArea;
import com.vallenor.library.util.StringUtils;

/**
 * A photo album as an entry of the church's recent feed. The album itself is the PhotoAlbumArea
 * of its photos area; this entry carries the album's item id, and its id is the album's area id
 * (PhotoAlbumArea.buildAlbumId), so that a tap opens the album in its photos area.
 */
public class PhotoAlbum extends RecentEntry {

    public PhotoAlbum(@Nullable Church church) {
        super(church);
    }

    @Override
    public void setId(String id) {
        super.setId(StringUtils.isNotBlank(getAreaId()) && StringUtils.isNotBlank(id) ? PhotoAlbumArea.buildAlbumId(getAreaId(), id) : id);
    }
}
