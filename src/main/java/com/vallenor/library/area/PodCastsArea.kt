/*
 * Defines the podcast feed area for one church and builds its list and detail fragments. The area
 * hands a default feed address, made from a string resource and the church id, to its stylable
 * feed base class. It answers to the detail and player area types as aliases and reads one extra
 * flag from its XML element. Before its own first load, it runs the first load of the church's
 * notes area.
 */
package com.vallenor.library.area

import android.os.Bundle

import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.podcasts.PodCastDetailFragment
import com.vallenor.library.features.podcasts.PodCastsFragment
import com.vallenor.library.features.podcasts.PodCastsRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.PodCast
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.util.NetworkState

import org.w3c.dom.Element

class PodCastsArea(
    church: Church,
    id: String
) : AbstractStylableFeedArea<PodCast, PodCastsFragment>(
    church = church,
    areaType = AREA_TYPE,
    id = id,
    defaultFeedHref = LibApplication.getInstance().getString(
        R.string.default_church_podcasts_url,
        church.id
    )
), AbstractFeedArea.ItemDetailFragmentProvider<PodCastDetailFragment> {
    companion object {
        private val TAG = PodCastsArea::class.java.simpleName

        const val AREA_TYPE = "podcast"

        const val AREA_TYPE_ALT = "sermon"
        const val AUDIO_PLAYER_AREA_TYPE = "podcast_audio_player"
        const val VIDEO_PLAYER_AREA_TYPE = "podcast_video_player"
        const val DETAIL_AREA_TYPE = "podcast_detail"

        private const val DEBUG = false
    }

    /**
     * Set only in initFromXML from "hideDate". It stays false when that attribute is absent,
     * because any text other than "true" (in any case) parses to false.
     */
    var isHideDate = false
        private set

    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<PodCast>, PodCast> =
        PodCastsRepository as FeedRepository<AbstractBasicFeedArea<PodCast>, PodCast>

    override val areaTypeAlias = arrayOf(
        DETAIL_AREA_TYPE,
        AUDIO_PLAYER_AREA_TYPE,
        VIDEO_PLAYER_AREA_TYPE
    )

    override fun getFragment(): PodCastsFragment? {
        return PodCastsFragment.newInstance(arguments)
    }

    /**
     * Each call returns a new provider that keeps args, and every getFragment call on it creates a
     * fresh detail fragment.
     */
    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<PodCastDetailFragment> {
        return object : AbstractArea.FragmentProviderArea<PodCastDetailFragment> {
            override fun getFragment(): PodCastDetailFragment {
                return PodCastDetailFragment.newInstance(args)
            }
        }
    }

    override fun initFromXML(e: Element) {
        super.initFromXML(e)

        isHideDate = e.getAttribute("hideDate").toBoolean()
    }

    override suspend fun loadInitial(): NetworkState.Status {
        // Load the notes area first, if the church has one
        (church.getAreaByType("notedoc") as NotesArea?)?.loadInitial()

        return super.loadInitial()
    }
}
