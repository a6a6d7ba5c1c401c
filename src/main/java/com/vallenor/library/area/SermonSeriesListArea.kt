package com.vallenor.library.area

import com.vallenor.library.features.sermonseries.SermonSeriesListFragment
import com.vallenor.library.features.sermonseries.SermonSeriesListRepository
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

/**
 * The church's sermon series, as a list or a grid. Its feed (SermonSeriesListRepository) lists
 * the series; each one is a SermonSeriesArea of its own, added to the church, that loads its
 * episodes from the series' feed.
 */
class SermonSeriesListArea(church: Church, id: String) :
    AbstractStylableFeedArea<SermonSeriesArea, SermonSeriesListFragment>(church, AREA_TYPE, id, "") {

    /**
     * SermonSeriesListRepository is one shared object. The cast is unchecked because of type
     * erasure; its item type is SermonSeriesArea.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<SermonSeriesArea>, SermonSeriesArea> =
        SermonSeriesListRepository as FeedRepository<AbstractBasicFeedArea<SermonSeriesArea>, SermonSeriesArea>

    override fun getFragment(): SermonSeriesListFragment? = SermonSeriesListFragment.newInstance(arguments)

    companion object {
        const val AREA_TYPE = "sermonserieslist"
    }
}
