/*
 * Turns Atom-style XML feeds into lists of entries for a feed area, returning either an error or
 * the list with the feed's last-updated date. loadInitial and loadPage fetch the XML root through
 * the application's loader, read the root's updated date, and pass the root to processFeedXML.
 * That method finds each entry element, lets the subclass build the typed entry, then fills it in
 * decodeRecentEntryFromXML. Link and content children go through decodeContentLinkFromXML, which
 * sorts them by type and rel into alternate, content, image, audio or video fields, with URLs
 * resolved against the root's xml:base.
 */
package com.vallenor.library.repository

import android.net.Uri
import android.util.Log
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.area.AbstractBasicFeedArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry
import com.vallenor.library.model.Event
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.util.ISO8601DateParser
import com.vallenor.library.util.XMLUtils
import java.net.MalformedURLException
import java.net.URL
import java.text.ParseException
import java.util.Date
import org.w3c.dom.Element

abstract class AbstractXMLFeedRepository<A : AbstractBasicFeedArea<I>, I: Entry>: FeedRepository<A, I> {

    companion object {
        @Suppress("PrivatePropertyName", "Unused")
        private val TAG = AbstractXMLFeedRepository::class.java.simpleName
        private const val DEBUG = false
    }

    /**
     * Application instance taken once per repository object; its loader fetches and parses every
     * feed this class reads.
     */
    val application: LibApplication = LibApplication.getInstance()

    /**
     * Reads src when present, else href, passes it through XMLUtils.getFromXML and resolves it
     * against baseURL; a malformed URL gives null instead of throwing, so one bad link does not
     * drop the whole entry.
     */
    private fun decodeURLFromXML(baseURL: String?, element: Element): String? {
        return try {
            val rawURL =
                if (element.hasAttribute("src")) element.getAttribute("src") else element.getAttribute("href")
            val url = XMLUtils.getFromXML(rawURL)
            decodeURL(baseURL, url).toString()
        } catch (ignored: MalformedURLException) {
            null
        }
    }

    /**
     * Subclasses return the typed entry for one entry element, or null for an element they do not
     * recognise; processFeedXML logs and skips nulls and casts non-null results to RecentEntry.
     */
    protected abstract fun buildEntryFromXML(church: Church?, e: Element?): I?

    protected open fun decodeContentLinkFromXML(entry: RecentEntry, element: Element, baseURL: String?, useIgnore: Boolean) {
        // With useIgnore, an element marked ignore="true" is skipped entirely; processFeedXML
        // always passes true.
        if (useIgnore && "true" == element.getAttribute("ignore")) {
            return
        }
        val attrType = element.getAttribute("type")
        val attrRel = element.getAttribute("rel")
        // Untyped elements: rel="related" sets the alternate URL, an element with neither src nor
        // href carries inline text, and otherwise only a content element or rel="alternate" sets
        // the alternate URL. Example: an untyped link with rel="enclosure" and an href sets
        // nothing.
        if (attrType == null || attrType.isBlank()) {
            if ("related" == attrRel) {
                entry.onceAlternateURL = decodeURLFromXML(baseURL, element)
                return
            }
            if (!element.hasAttribute("src") && !element.hasAttribute("href")) {
                entry.onceContentText = XMLUtils.getPreformattedFromXML(element.textContent)
                return
            } else if ("content" == element.tagName || "alternate" == attrRel) {
                entry.onceAlternateURL = decodeURLFromXML(baseURL, element)
            }
        } else if ("alternate" == attrRel || "related" == attrRel) {
            entry.onceAlternateURL = decodeURLFromXML(baseURL, element)
        } else if (attrType.startsWith("text")) {
            if (element.hasAttribute("src") || element.hasAttribute("href")) {
                entry.onceAlternateURL = decodeURLFromXML(baseURL, element)
            } else {
                entry.contentText = XMLUtils.getPreformattedFromXML(element.textContent)
            }

        } else if (attrType.startsWith("image")) {
            entry.onceImageURL = decodeURLFromXML(baseURL, element)
        } else if (attrType.startsWith("audio")) {
            entry.onceAudioURL = decodeURLFromXML(baseURL, element)
        } else if (attrType.startsWith("video") || "application/octet-stream" == attrType) {
            // application/octet-stream is also treated as video.
            entry.onceVideoURL = decodeURLFromXML(baseURL, element)
        }
    }

    /**
     * Walks only the direct children of the entry element, in document order, so a later child can
     * overwrite what an earlier one set; it returns the same entry object it was given.
     */
    protected open fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        // A c:id attribute is applied first, so a child id element fills the id only when this
        // left it null or blank.
        if (e.hasAttribute("c:id")) {
            entry.setId(XMLUtils.getFromXML(e.getAttribute("c:id")))
        }
        val childNodes = e.childNodes
        var i = 0
        val length = childNodes.length
        while (i < length) {
            val node = childNodes.item(i)
            // Text, comment and other non-element nodes are skipped.
            if (node.nodeType.toInt() == Element.ELEMENT_NODE.toInt()) {
                val child = node as Element
                if ("id" == child.tagName) {
                    if (entry.id == null || entry.id?.isBlank() == true) {
                        entry.setId(XMLUtils.getFromXML(child.textContent))
                    }
                } else if ("link" == child.tagName) {
                    decodeContentLinkFromXML(entry, child, baseUrl, useIgnore)
                } else if ("title" == child.tagName) {
                    // title fills only an empty title while titleV2 always replaces it, so titleV2
                    // wins when it comes after title, and a title after a non-blank titleV2 is
                    // ignored.
                    if (entry.title == null || entry.title?.isBlank() == true) {
                        entry.setTitle(XMLUtils.getFromXML(child.textContent))
                    }
                } else if ("titleV2" == child.tagName) {
                    entry.setTitle(XMLUtils.getFromXML(child.textContent))
                } else if ("content" == child.tagName) {
                    decodeContentLinkFromXML(entry, child, baseUrl, useIgnore)
                } else if ("summary" == child.tagName) {
                    entry.setSummary(XMLUtils.getPreformattedFromXML(child.textContent))
                } else if ("updated" == child.tagName) {
                    // An unparseable date is logged and left unset; the rest of the entry keeps
                    // decoding.
                    try {
                        entry.setUpdated(ISO8601DateParser.parse(XMLUtils.getFromXML(child.textContent)))
                    } catch (e: Exception) {
                        Log.w(TAG, "decodeRecentEntryFromXML() Invalid updated date format: " + child.textContent)
                    }

                } else if ("published" == child.tagName) {
                    try {
                        entry.setDate(ISO8601DateParser.parse(XMLUtils.getFromXML(child.textContent)))
                    } catch (e: Exception) {
                        Log.w(TAG, "decodeRecentEntryFromXML() Invalid published date format: " + child.textContent)
                    }

                } else if ("c:event" == child.tagName && entry is Event) {
                    val eventEntry = entry as Event
                    try {
                        eventEntry.setStart(ISO8601DateParser.parse(XMLUtils.getFromXML(child.getAttribute("start"))))
                    } catch (e: Exception) {
                        Log.w(TAG, "decodeRecentEntryFromXML() Invalid event start date format: " + child.getAttribute("start"))
                    }

                    if (child.hasAttribute("end")) {
                        try {
                            eventEntry.setEnd(ISO8601DateParser.parse(XMLUtils.getFromXML(child.getAttribute("end"))))
                        } catch (e: Exception) {
                            Log.w(TAG, "Invalid event end date format: " + child.getAttribute("end"))
                        }

                    }
                    if (child.hasAttribute("shortDisplay")) {
                        eventEntry.setDisplayDate(XMLUtils.getFromXML(child.getAttribute("shortDisplay")))
                    }
                    if (child.hasAttribute("isAllDay")) {
                        // parseBoolean gives true only for "true" in any letter case; values such
                        // as "1" or "yes" give false.
                        eventEntry.setAllDay(java.lang.Boolean.parseBoolean(XMLUtils.getFromXML(child.getAttribute("isAllDay"))))
                    }
                    if (child.hasAttribute("isMultiDay")) {
                        eventEntry.setMultiDay(java.lang.Boolean.parseBoolean(XMLUtils.getFromXML(child.getAttribute("isMultiDay"))))
                    }
                    if (child.hasAttribute("isHomeLocation")) {
                        eventEntry.setHomeLocation(java.lang.Boolean.parseBoolean(XMLUtils.getFromXML(child.getAttribute("isHomeLocation"))))
                    }
                    if (child.hasAttribute("registrationUrl")) {
                        eventEntry.setRegistrationUrl(XMLUtils.getFromXML(child.getAttribute("registrationUrl")))
                    }
                    // Home-location events take coordinates from the church and ignore lat and lng
                    // attributes; otherwise both lat and lng must be present for either to be set.
                    if (eventEntry.isHomeLocation()) {
                        eventEntry.setLatitude(church.getLatitude())
                        eventEntry.setLongitude(church.getLongitude())
                    } else if (child.hasAttribute("lat") && child.hasAttribute("lng")) {
                        eventEntry.setLatitude(XMLUtils.getFromXML(child.getAttribute("lat")))
                        eventEntry.setLongitude(XMLUtils.getFromXML(child.getAttribute("lng")))
                    }
                    if (child.hasAttribute("address")) {
                        eventEntry.setAddress(XMLUtils.getFromXML(child.getAttribute("address")))
                    }
                }
            }
            i += 1
        }

        return entry
    }

    // Trims the url and resolves it against baseURL when one is given.
    @Throws(MalformedURLException::class)
    protected fun decodeURL(baseURL: String?, url: String): URL {
        if (baseURL == null || baseURL.isBlank()) {
            return URL(url.trim { it <= ' ' })
        } else {
            val urlBase = URL(baseURL)
            return URL(urlBase, url.trim { it <= ' ' })
        }
    }

    /**
     * Tag name that processFeedXML searches for at any depth below the feed root.
     */
    open fun getEntityElementName(): String? {
        return "entry"
    }

    /**
     * Returns null when the root has no updated value; a present but unparseable value throws
     * ParseException, which loadInitial and loadPage turn into an error result.
     */
    @Throws(ParseException::class)
    protected open fun getLastUpdateFromXML(root: Element?): Date? {
        val updated = XMLUtils.getFirstChildrenValue(root, "updated")
        return if (updated == null || updated.isEmpty()) null else ISO8601DateParser.parse(XMLUtils.getFromXML(updated))
    }

    /**
     * By default the page is ignored and the area's feed URL is used as is; subclasses that page
     * can return getPagedFeedURL here.
     */
    protected open fun getProcessedFeedURL(area: A, page: Int): String {
        return area.feedURL ?: ""
    }

    /**
     * The feed URL with paging parameters applied, for feeds that page: 20 entries, and an offset
     * once the area has entries.
     */
    protected fun getPagedFeedURL(area: A, page: Int): String {
        val builder = Uri.parse(area.feedURL).buildUpon()
            .appendQueryParameter("count", "20")
        // Example: page 2 on an area that already has entries gives count=20&offset=40; an area
        // with no entries gets only count=20 whatever page is asked for.
        if (!area.isEntriesEmpty()) {
            builder.appendQueryParameter("offset", "" + page * 20)
        }

        return builder.toString()
    }

    /**
     * When true, loadInitial always requests the latest content instead of allowing a valid cached
     * copy.
     */
    protected open fun getUserGeneratedFeed(): Boolean = false

    /**
     * Each entry is built, given the area id when it has none, decoded and collected; an exception
     * on one node is logged and that node skipped, so the result is Right with whatever entries
     * decoded.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(MalformedURLException::class, ParseException::class)
    protected open fun processFeedXML(area: A, root: Element, page: Int, lastUpdated: Date): Either<ErrorResult, ListResult<I>> {
        val entries = ArrayList<I>()
        // The root's xml:base is the base for every relative link in the feed.
        val baseURL = root.getAttribute("xml:base")

        // getElementsByTagName matches descendants at any depth, not only direct children of the
        // root.
        val entryNodes = root.getElementsByTagName(getEntityElementName())
        var i = 0
        val length = entryNodes.length
        while (i < length) {
            val node = entryNodes.item(i)
            if (node.nodeType.toInt() == Element.ELEMENT_NODE.toInt()) {
                val entryElement = node as Element
                try {
                    val entry = buildEntryFromXML(area.getChurch(), entryElement)
                    if (entry != null) {
                        if (entry is RecentEntry) {
                            if (entry.areaId == null || entry.areaId?.isBlank() == true) {
                                entry.areaId = area.getId()
                            }
                        }
                        // The cast assumes each built entry is a RecentEntry; if it is not, the
                        // exception is caught below and the node skipped.
                        decodeRecentEntryFromXML(entry as RecentEntry, area.getChurch(), entryElement, baseURL, true)?.let { e -> entries.add(e as I) }
                    } else {
                        Log.w(TAG, "processFeedXML() Unknown activity entry: $entryElement")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "processFeedXML() Exception processing a node", e)
                }

            }
            i += 1
        }
        return Either.Right(ListResult(entries, lastUpdated))
    }

    override suspend fun loadInitial(area: A, lastUpdated: Date?): Either<ErrorResult, ListResult<I>> {
        val feedURL = getProcessedFeedURL(area, 0)
        try {
            val userGeneratedFeed = getUserGeneratedFeed()
            // A first load, with no lastUpdated, or a user-generated feed goes to the network;
            // later refreshes may use a still-valid cached copy.
            val source = if(userGeneratedFeed || lastUpdated == null)
                IOUtils.SOURCE.LATEST_CONTENT else IOUtils.SOURCE.VALID_CACHED_THEN_NETWORK_CONTENT
            val xmlRoot = application.getLoader().getXMLContent(feedURL, source)
            val newLastUpdated = getLastUpdateFromXML(xmlRoot)
            // An unchanged feed date returns a null list with the same date. Example: lastUpdated
            // T and feed updated T give ListResult(null, T). A missing feed date is replaced with
            // the current time before processing.
            return if(lastUpdated != null && lastUpdated == newLastUpdated) {
                Either.Right(ListResult(null, lastUpdated))
            } else {
                processFeedXML(area, xmlRoot, 0, newLastUpdated ?: Date())
            }
        } catch (e: Exception) {
            // Any failure, from the loader, date parsing or processing, becomes a Left carrying
            // "Connection Error" and the exception's message.
            e.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Always fetches the latest content and never compares dates, so a page is processed even when
     * the feed is unchanged; page only affects the URL from getProcessedFeedURL.
     */
    override suspend fun loadPage(area: A, page: Int): Either<ErrorResult, ListResult<I>> {
        val feedURL = getProcessedFeedURL(area, page)
        try {
            val xmlRoot = application.getLoader().getXMLContent(feedURL, IOUtils.SOURCE.LATEST_CONTENT)
            val newLastUpdated = getLastUpdateFromXML(xmlRoot)
            return processFeedXML(area, xmlRoot, 0, newLastUpdated ?: Date())
        } catch (e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }
}
