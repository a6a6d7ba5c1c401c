/*
 * Supplies event entries from an XML feed, relying on AbstractXMLFeedRepository for the base
 * decoding. After that decoding, an event with no registration URL gets one from its content text
 * when the text holds a link matching registrationLinkPattern.
 */
package com.vallenor.library.features.events

import com.vallenor.library.area.EventsArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.Event
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.AbstractXMLFeedRepository
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.w3c.dom.Element

object EventsRepository : AbstractXMLFeedRepository<EventsArea, Event>() {
    private const val DEBUG = false

    private val TAG = EventsRepository::class.java.simpleName

    /**
     * Returns an Event for the church without reading the element.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): Event {
        return Event(church)
    }

    /**
     * Returns the feed URL with paging parameters applied.
     */
    override fun getProcessedFeedURL(area: EventsArea, page: Int): String = getPagedFeedURL(area, page)

    override fun decodeRecentEntryFromXML(
        entry: RecentEntry,
        church: Church,
        e: Element,
        baseUrl: String?,
        useIgnore: Boolean,
    ): RecentEntry? {
        val rentry = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore)

        if (rentry is Event) {
            // A registration URL already set by the base decoding is kept; the content is searched
            // only when the URL is null or blank.
            if (rentry.registrationUrl.isNullOrBlank()) {
                // Parse the content to find the registration link
                val contentText = rentry.contentText
                if (!contentText.isNullOrBlank()) {
                    val matcher: Matcher = registrationLinkPattern.matcher(rentry.contentText!!)
                    // find scans anywhere in the text and stops at the first match. Only the first
                    // form link is used, and the whole match, including any trailing slash,
                    // becomes the URL.
                    if (matcher.find()) {
                        rentry.registrationUrl = matcher.group(0)
                    }
                }
            }
        }

        return rentry
    }

    /**
     * The subdomain part is \w*, so an empty label also matches. The path must be /form/ followed
     * by letters, digits, underscores or hyphens.
     */
    private val registrationLinkPattern: Pattern = Pattern.compile("https:\\//(\\w*)\\.((elvanto)|(breezechms)|(breezeqa))\\.((com)|(eu)|(com\\.au))\\/form/([\\w\\-]+)\\/?")
}
