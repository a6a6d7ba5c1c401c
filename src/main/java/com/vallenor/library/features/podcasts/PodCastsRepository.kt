package com.vallenor.library.features.podcasts

import com.vallenor.library.area.PodCastsArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.PodCast
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.util.XMLUtils

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads a podcasts (sermons) feed. The base decoder fills the links (audio, video, image and the
 * alternate notes page), title, summary and dates; this adds the author's name.
 */
object PodCastsRepository : AbstractXMLFeedRepository<PodCastsArea, PodCast>() {
    private val TAG = PodCastsRepository::class.java.simpleName
    private const val DEBUG = false

    override fun buildEntryFromXML(church: Church?, e: Element?): PodCast {
        return PodCast(church)
    }

    override fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        val podCast = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore) as PodCast?
        if (podCast != null) {
            val children = e.childNodes
            // Only direct children are read; with several authors, the last one with a name wins.
            for (i in 0 until children.length) {
                val node = children.item(i)
                if (node.nodeType == Node.ELEMENT_NODE && (node as Element).tagName == "author") {
                    val nameList = node.getElementsByTagName("name")
                    if (nameList.length > 0) {
                        podCast.authorName = XMLUtils.getFromXML(nameList.item(0).textContent)
                    }
                }
            }
        }
        return podCast
    }
}
