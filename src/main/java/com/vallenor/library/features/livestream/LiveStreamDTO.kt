package com.vallenor.library.features.livestream

/**
 * One stream of the live streams feed: its id (a live-stream area's directId), title, where it
 * plays, the RSS feed of its current broadcast and the web page of its chat (both optional).
 */
class LiveStreamDTO(
    val id: String,
    val title: String? = null,
    val url: String,
    val feedUrl: String? = null,
    val chatUrl: String? = null
)
