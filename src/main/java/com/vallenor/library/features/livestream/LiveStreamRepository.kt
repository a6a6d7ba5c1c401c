package com.vallenor.library.features.livestream

import arrow.core.Either
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.vallenor.library.LibApplication
import com.vallenor.library.model.Church
import com.vallenor.library.model.LiveStream
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.IOUtils
import com.vallenor.library.repository.moshi.InstantWithMicroAdapter
import com.vallenor.library.util.XMLUtils
import org.w3c.dom.Element
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The church's live streams: the streams of its live streams feed (JSON, read with
 * LivestreamFeedResponseDTOJsonAdapter), and the broadcasts of a stream's RSS feed, the newest
 * first, whose first gives the stream its current title and address.
 */
object LiveStreamRepository {

    private val moshi: Moshi = Moshi.Builder()
        .add(InstantWithMicroAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The streams of the live streams feed by id, in the feed's order.
     */
    @JvmStatic
    fun decodeLiveStreams(json: String): Map<String, LiveStream> {
        val feed = LivestreamFeedResponseDTOJsonAdapter(moshi).fromJson(json)
        return feed?.livestreams.orEmpty().associate {
            it.id to LiveStream(it.id, it.title.orEmpty(), it.url, it.feedUrl?.takeIf { url -> url.isNotBlank() }, it.chatUrl)
        }
    }

    /**
     * Reads the stream's RSS feed (its items, with their enclosure or link as the address) and
     * gives the stream the title and address of the newest broadcast.
     */
    suspend fun getAllLiveStreamsFromRSS(church: Church, stream: LiveStream, feedURL: String): Either<ErrorResult, List<LiveStream>> =
        withContext(Dispatchers.IO) {
            try {
                val root = LibApplication.getInstance().getLoader().getXMLContent(feedURL, IOUtils.SOURCE.LATEST_CONTENT)
                val items = root.getElementsByTagName("item")
                val broadcasts = (0 until items.length).mapNotNull { i ->
                    val item = items.item(i) as Element
                    val enclosure = item.getElementsByTagName("enclosure").item(0) as Element?
                    val url = enclosure?.getAttribute("url")?.takeIf { it.isNotBlank() } ?: text(item, "link")
                    url?.let { LiveStream(text(item, "guid") ?: it, text(item, "title") ?: stream.title, it, null, stream.chatURL) }
                }
                broadcasts.firstOrNull()?.let {
                    stream.title = it.title
                    stream.url = it.url
                }
                Either.Right(broadcasts)
            } catch (e: Exception) {
                Either.Left(ErrorResult("Connection Error", e.localizedMessage))
            }
        }

    private fun text(item: Element, tag: String): String? =
        item.getElementsByTagName(tag).item(0)?.textContent?.let { XMLUtils.getFromXML(it).trim() }?.takeIf { it.isNotEmpty() }
}
