package com.vallenor.library.area

import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.newsfeed.NewsFeedFragment
import com.vallenor.library.features.newsfeed.NewsFeedRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.FeedRepository

/**
 * The church's news feed: the recent entries of all its areas (the church's recent feed,
 * NewsFeedRepository) as a timeline (NewsFeedFragment). Its type is the one of the news feed's
 * tutorial card ("home").
 */
class NewsFeedArea(church: Church, id: String) : AbstractFeedArea<RecentEntry, NewsFeedFragment>(
    church,
    AREA_TYPE,
    id,
    LibApplication.getInstance().getString(R.string.default_church_recent_url, church.id)
) {

    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<RecentEntry>, RecentEntry> =
        NewsFeedRepository as FeedRepository<AbstractBasicFeedArea<RecentEntry>, RecentEntry>

    override fun getFragment(): NewsFeedFragment = NewsFeedFragment.newInstance(arguments)

    companion object {
        const val AREA_TYPE = "home"
    }
}
