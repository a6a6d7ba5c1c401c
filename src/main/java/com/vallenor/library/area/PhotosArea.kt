package com.vallenor.library.area

import android.os.Bundle

import com.vallenor.library.features.photos.PhotosAlbumFragment
import com.vallenor.library.features.photos.PhotosFragment
import com.vallenor.library.features.photos.PhotosRepository
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

/**
 * The church's photo albums. Its feed (PhotosRepository) lists the albums; each album is a
 * PhotoAlbumArea of its own, added to the church, that loads its photos from the album's feed.
 * The list (PhotosFragment) opens an album in its grid (PhotosAlbumFragment) over the list.
 */
class PhotosArea(church: Church, id: String) : AbstractFeedArea<PhotoAlbumArea, PhotosFragment>(church, AREA_TYPE, id, ""),
    AbstractFeedArea.ItemDetailFragmentProvider<PhotosAlbumFragment> {

    /**
     * PhotosRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is PhotoAlbumArea.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<PhotoAlbumArea>, PhotoAlbumArea> =
        PhotosRepository as FeedRepository<AbstractBasicFeedArea<PhotoAlbumArea>, PhotoAlbumArea>

    override fun getFragment(): PhotosFragment = PhotosFragment.newInstance(arguments)

    /**
     * The arguments are the album's: its own area id is the grid's area.
     */
    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<PhotosAlbumFragment> {
        return object : AbstractArea.FragmentProviderArea<PhotosAlbumFragment> {
            override fun getFragment(): PhotosAlbumFragment = PhotosAlbumFragment.newInstance(args)
        }
    }

    companion object {
        const val AREA_TYPE = "photoalbum"
    }
}
