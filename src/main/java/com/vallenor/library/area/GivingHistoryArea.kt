package com.vallenor.library.area

import com.vallenor.library.features.thub.GivingHistoryFragment
import com.vallenor.library.features.thub.GivingHistoryItem
import com.vallenor.library.features.thub.GivingHistoryRepository
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

/**
 * The signed-in user's gifts to the church (GivingHistoryFragment, in the user bottom sheet); the
 * decoder adds it with the id "giving-history".
 */
class GivingHistoryArea(church: Church, id: String) : AbstractFeedArea<GivingHistoryItem, GivingHistoryFragment>(church, AREA_TYPE, id, ""),
    UserSheetArea, AbstractArea.UserProtectedContent {

    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<GivingHistoryItem>, GivingHistoryItem> =
        GivingHistoryRepository as FeedRepository<AbstractBasicFeedArea<GivingHistoryItem>, GivingHistoryItem>

    override fun getFragment(): GivingHistoryFragment = GivingHistoryFragment.newInstance(arguments)

    override fun onUserLogin() {}

    /** Another user's gifts are not kept. */
    override fun onUserLogout() {
        clearEntries()
    }

    companion object {
        const val AREA_TYPE = "giving-history"
    }
}
