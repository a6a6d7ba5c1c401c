package com.vallenor.library.area

import androidx.fragment.app.Fragment

import com.vallenor.library.features.videos.VideosRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.Video
import com.vallenor.library.repository.FeedRepository

/**
 * The church's videos: an Atom feed (VideosRepository) shown as a styled list or grid.
 */
class VideosArea(church: Church, id: String) : AbstractStylableFeedArea<Video, Fragment>(
    church = church,
    areaType = AREA_TYPE,
    id = id,
    defaultFeedHref = ""
) {

    /**
     * VideosRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is Video.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<Video>, Video> =
        VideosRepository as FeedRepository<AbstractBasicFeedArea<Video>, Video>

    /**
     * The videos' list screen (VideosFragment) comes with the videos feature; until then the area
     * has no screen of its own.
     */
    override fun getFragment(): Fragment? = null

    companion object {
        const val AREA_TYPE = "video"
    }
}
