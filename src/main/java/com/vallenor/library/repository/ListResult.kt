package com.vallenor.library.repository

import java.util.Date

/**
 * One load of a feed: its items (null when the feed is unchanged since the date the caller knew,
 * an empty list when it really has none), the feed's own date of last update, and the total count
 * the server reports (the number of items when it reports none).
 */
data class ListResult<I>(
    val items: List<I>?,
    val lastUdated: Date?,
    val total: Int = items?.size ?: 0
)
