/*
 * Builds Video entries from an XML feed. The base repository does the generic decoding, and this
 * object adds the author's name taken from the entry element.
 */
package com.vallenor.library.features.videos

import com.vallenor.library.area.VideosArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.model.Video
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.util.XMLUtils
import org.w3c.dom.Element
import org.w3c.dom.Node

object VideosRepository : AbstractXMLFeedRepository<VideosArea, Video>() {
    private val TAG = VideosRepository::class.java.simpleName
    private const val DEBUG = false

    /**
     * The entry starts with only its church set; the element itself is not read here.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): Video {
        return Video(church)
    }

    override fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        val newEntry = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore)
        if (newEntry != null) {
            val video = newEntry as Video
            val nodeList = e.childNodes
            // Only direct child elements of the entry are checked, and within each author child
            // the first name element found at any depth is used.
            for (x in 0 until nodeList.length) {
                val item = nodeList.item(x)
                if (item.nodeType == Node.ELEMENT_NODE) {
                    val childElement = item as Element
                    if (childElement.tagName == "author") {
                        val nameList = childElement.getElementsByTagName("name")
                        if (nameList.length > 0) {
                            // When an entry has two author elements, the loop visits both and the
                            // second one's name overwrites the first.
                            video.author = XMLUtils.getFromXML(nameList.item(0).textContent)
                        }
                    }
                }
            }
        }
        // A null result from the base decoder passes through unchanged.
        return newEntry
    }

}
