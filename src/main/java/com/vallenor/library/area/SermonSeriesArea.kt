package com.vallenor.library.area

import androidx.fragment.app.Fragment

import com.vallenor.library.features.podcasts.PodCastsRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.PodCast
import com.vallenor.library.repository.FeedRepository

/**
 * One sermon series: a feed of episodes (PodCast entries, read by PodCastsRepository) whose
 * title is the series' title. The podcast detail screen shows that title above an episode of a
 * series.
 */
class SermonSeriesArea(church: Church, id: String) : AbstractFeedArea<PodCast, Fragment>(church, AREA_TYPE, id, null) {

    /**
     * PodCastsRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is PodCast.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<PodCast>, PodCast> =
        PodCastsRepository as FeedRepository<AbstractBasicFeedArea<PodCast>, PodCast>

    /**
     * The series' episode list (SermonSeriesFragment) comes with the sermon series feature; until
     * then the area has no screen of its own.
     */
    override fun getFragment(): Fragment? = null

    companion object {
        const val AREA_TYPE = "sermonseries"
    }
}
