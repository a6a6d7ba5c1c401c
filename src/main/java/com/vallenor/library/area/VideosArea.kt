package com.vallenor.library.area

import android.os.Bundle

import com.vallenor.library.features.videos.VideoDetailFragment
import com.vallenor.library.features.videos.VideosFragment
import com.vallenor.library.features.videos.VideosRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.Video
import com.vallenor.library.repository.FeedRepository

/**
 * The church's videos: an Atom feed (VideosRepository) shown as a styled list or grid; a video
 * opens in VideoDetailFragment.
 */
class VideosArea(church: Church, id: String) : AbstractStylableFeedArea<Video, VideosFragment>(
    church = church,
    areaType = AREA_TYPE,
    id = id,
    defaultFeedHref = ""
), AbstractFeedArea.ItemDetailFragmentProvider<VideoDetailFragment> {

    /**
     * VideosRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is Video.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<Video>, Video> =
        VideosRepository as FeedRepository<AbstractBasicFeedArea<Video>, Video>

    override fun getFragment(): VideosFragment? = VideosFragment.newInstance(arguments)

    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<VideoDetailFragment> {
        return object : AbstractArea.FragmentProviderArea<VideoDetailFragment> {
            override fun getFragment(): VideoDetailFragment = VideoDetailFragment.newInstance(args)
        }
    }

    companion object {
        const val AREA_TYPE = "video"
    }
}
