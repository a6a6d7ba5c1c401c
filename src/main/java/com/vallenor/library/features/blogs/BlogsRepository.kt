/*
 * Reads blog entries from an XML feed on top of AbstractXMLFeedRepository. Each entry starts as a
 * bare BlogEntry tied to the church, the superclass decodes the shared fields, and this object
 * then adds the author. Only direct child elements named author are examined. From each one, the
 * text of the first nested name element, passed through XMLUtils.getFromXML, becomes the entry's
 * author.
 */
package com.vallenor.library.features.blogs

import com.vallenor.library.area.BlogsArea
import com.vallenor.library.model.BlogEntry
import com.vallenor.library.model.Church
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.util.XMLUtils

import org.w3c.dom.Element
import org.w3c.dom.Node

object BlogsRepository : AbstractXMLFeedRepository<BlogsArea, BlogEntry>() {

    /** The feed URL paged as the events feed is. */
    override fun getProcessedFeedURL(area: BlogsArea, page: Int): String = getPagedFeedURL(area, page)

    /**
     * The element is ignored here; the result carries only the church.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): BlogEntry {
        return BlogEntry(church)
    }

    override fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        // The superclass may return null, in which case no author is read and null is returned.
        // The cast requires the decoded entry to be a BlogEntry.
        val entry = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore) as BlogEntry?
        if (entry != null) {
            val children = e.childNodes
            for (i in 0 until children.length) {
                val node = children.item(i)
                if (node.nodeType == Node.ELEMENT_NODE) {
                    val childElement = node as Element

                    // With several author children, each later one that has a name overwrites the
                    // earlier value. An author element with no name child leaves the value
                    // unchanged.
                    if (childElement.tagName == "author") {
                        val nameList = childElement.getElementsByTagName("name")
                        if (nameList.length > 0) {
                            entry.author = XMLUtils.getFromXML(nameList.item(0).textContent)
                        }
                    }
                }
            }
        }
        return entry
    }

    private val TAG = BlogsRepository::class.java.simpleName
    private val DEBUG = false

}
