package com.vallenor.library.area

import androidx.fragment.app.Fragment

import com.vallenor.library.features.photos.PhotosRepository
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

/**
 * The church's photo albums. Its feed (PhotosRepository) lists the albums; each album is a
 * PhotoAlbumArea of its own, added to the church, that loads its photos from the album's feed.
 */
class PhotosArea(church: Church, id: String) : AbstractFeedArea<PhotoAlbumArea, Fragment>(church, AREA_TYPE, id, "") {

    /**
     * PhotosRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is PhotoAlbumArea.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<PhotoAlbumArea>, PhotoAlbumArea> =
        PhotosRepository as FeedRepository<AbstractBasicFeedArea<PhotoAlbumArea>, PhotoAlbumArea>

    /**
     * The albums' list screen (PhotosFragment) comes with the photos feature; until then the area
     * has no screen of its own.
     */
    override fun getFragment(): Fragment? = null

    companion object {
        const val AREA_TYPE = "photoalbum"
    }
}
