/*
 * Turns the prayer wall feed into PrayRequest entries. The base repository decodes each entry.
 * This object supplies an empty request to hold each one, then adds two things to it: whether the
 * user already committed to it, read from PrayerWallUtils' settings, and the poster's name.
 */
package com.vallenor.library.features.prayerwall

import com.vallenor.library.area.PrayerWallArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.PrayRequest
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.util.XMLUtils

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * The prayer wall feed: Atom entries, one per request, with the poster in `<author><name>`.
 * Members post to it, so it is read from the network on every load.
 */
object PrayerWallRepository : AbstractXMLFeedRepository<PrayerWallArea, PrayRequest>() {

    /**
     * The element is not read here; a request starts with only its church.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): PrayRequest {
        return PrayRequest(church)
    }

    /**
     * Marks the feed as written by members, which is why it is loaded from the network each time.
     */
    override fun getUserGeneratedFeed(): Boolean = true

    override fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        val request = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore) as PrayRequest?
        if (request != null) {
            // The committed state is local to the device and looked up by request id, so a reload
            // keeps the "already praying" note for that request.
            request.isAlreadyCommited = application.getPrayerWallUtils().isCommitted(church, request.id)
            val children = e.childNodes
            for (i in 0 until children.length) {
                val node = children.item(i)
                // Only direct child elements named author are checked, and of each one only its
                // first name descendant. If there are several author elements, the last one sets
                // the name.
                if (node.nodeType == Node.ELEMENT_NODE && (node as Element).tagName == "author") {
                    val nameList = node.getElementsByTagName("name")
                    if (nameList.length > 0) {
                        request.author = XMLUtils.getFromXML(nameList.item(0).textContent)
                    }
                }
            }
        }
        return request
    }
}
