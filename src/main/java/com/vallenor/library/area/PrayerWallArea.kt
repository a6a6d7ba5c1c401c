package com.vallenor.library.area

import com.vallenor.library.features.prayerwall.PrayerWallFragment
import com.vallenor.library.features.prayerwall.PrayerWallRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.PrayRequest
import com.vallenor.library.repository.FeedRepository

/**
 * The church's prayer wall: the prayer requests its members post (PrayerWallRepository), listed
 * by PrayerWallFragment.
 */
class PrayerWallArea(church: Church, id: String) : AbstractFeedArea<PrayRequest, PrayerWallFragment>(church, AREA_TYPE, id, "") {

    /**
     * PrayerWallRepository is one shared object. The cast is unchecked because of type erasure;
     * its item type is PrayRequest.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<PrayRequest>, PrayRequest> =
        PrayerWallRepository as FeedRepository<AbstractBasicFeedArea<PrayRequest>, PrayRequest>

    override fun getFragment(): PrayerWallFragment = PrayerWallFragment.newInstance(arguments)

    companion object {
        const val AREA_TYPE = "prayerwall"
    }
}
