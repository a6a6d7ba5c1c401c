package com.vallenor.library.repository

import arrow.core.Either
import com.vallenor.library.area.AbstractBasicFeedArea
import com.vallenor.library.model.Entry
import java.util.Date

/**
 * Source of the entries of a feed area.
 */
interface FeedRepository<A : AbstractBasicFeedArea<I>, I : Entry> {

    /**
     * Loads the first page. lastUpdated is the feed date the area already has (null before the
     * first load); a result with null entries means the feed has not changed since then.
     */
    suspend fun loadInitial(area: A, lastUpdated: Date?): Either<ErrorResult, ListResult<I>>

    /**
     * Loads a further page (page 1 is the one after the first).
     */
    suspend fun loadPage(area: A, page: Int): Either<ErrorResult, ListResult<I>>
}
