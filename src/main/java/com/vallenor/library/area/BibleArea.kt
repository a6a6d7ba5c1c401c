package com.vallenor.library.area

import com.vallenor.library.features.bible.BibleFragment
import com.vallenor.library.features.bible.BibleRepository
import com.vallenor.library.model.BibleBook
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

/**
 * The Bible: its books, in book order, from the area's feed (BibleRepository; the `url` of the
 * area's element in the church document). Books find their neighbours through maxOrder and
 * getBookByOrder, so a feed that leaves books out (e.g. a New Testament only) still navigates.
 */
class BibleArea(church: Church, id: String) : AbstractBasicFeedArea<BibleBook>(church, AREA_TYPE, id, ""),
    AbstractArea.FragmentProviderArea<BibleFragment> {

    /**
     * BibleRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is BibleBook.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<BibleBook>, BibleBook> =
        BibleRepository as FeedRepository<AbstractBasicFeedArea<BibleBook>, BibleBook>

    override fun getFragment(): BibleFragment = BibleFragment()

    /**
     * The highest book order among the loaded books (the last book), 0 before any load.
     */
    val maxOrder: Int
        get() = entries.maxOfOrNull { it.order } ?: 0

    /**
     * The loaded book with this order, or null when the Bible has none (a gap in the orders).
     */
    fun getBookByOrder(order: Int): BibleBook? {
        return entries.firstOrNull { it.order == order }
    }

    companion object {
        const val AREA_TYPE = "bible"
    }
}
