/*
 * Parses a sermon series list feed into SermonSeriesArea entries, all in one pass and all in one
 * page. For each series element it builds an area under the list area, copies the title, date,
 * summary and URLs, and registers the area on the church. The per-entry builder of the base
 * repository is not used, because processFeedXML builds the entries itself.
 */
package com.vallenor.library.features.sermonseries

import arrow.core.Either
import com.vallenor.library.area.SermonSeriesArea
import com.vallenor.library.area.SermonSeriesListArea
import com.vallenor.library.model.Church
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.ListResult
import com.vallenor.library.util.ISO8601DateParser
import com.vallenor.library.util.XMLUtils
import java.util.Date
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads a sermon series list feed: one `<series itemId title updated feedUrl imageUri
 * squareImageUri>summary</series>` element a series, its URLs relative to the root's xml:base.
 * Every series becomes a SermonSeriesArea, registered on the church under the id
 * "{list area id}_{itemId}".
 */
object SermonSeriesListRepository : AbstractXMLFeedRepository<SermonSeriesListArea, SermonSeriesArea>() {

    override fun processFeedXML(area: SermonSeriesListArea, root: Element, page: Int, lastUpdated: Date): Either<ErrorResult, ListResult<SermonSeriesArea>> {
        val church = area.church
        val entries: MutableList<SermonSeriesArea> = ArrayList()
        // Each series' feed and image URLs are resolved against this base by decodeURL.
        val base: String = root.getAttribute("xml:base")
        // getElementsByTagName finds series elements at any depth below the root, not only its
        // direct children.
        val elements = root.getElementsByTagName("series")
        for (x in 0 until elements.length) {
            val node = elements.item(x)
            if (node.nodeType != Node.ELEMENT_NODE) continue
            val e = node as Element
            // The id joins the list area id and the itemId. For example, list area "list7" with
            // itemId "42" gives "list7_42".
            val series = SermonSeriesArea(church, area.id + "_" + XMLUtils.getFromXML(e.getAttribute("itemId")))
            series.setTitle(XMLUtils.getFromXML(e.getAttribute("title")))
            // The feed has only one title, so the long title is the same as the title.
            series.setLongTitle(series.title)
            series.areaId = area.id
            series.setDate(ISO8601DateParser.parse(XMLUtils.getFromXML(e.getAttribute("updated"))))
            series.setFeedURL(decodeURL(base, XMLUtils.getFromXML(e.getAttribute("feedUrl"))!!).toString())
            // The image attributes are optional. When one is missing, that URL is simply not set.
            if (e.hasAttribute("imageUri")) series.setImageURL(decodeURL(base, XMLUtils.getFromXML(e.getAttribute("imageUri"))!!).toString())
            if (e.hasAttribute("squareImageUri")) series.setSquareImageURL(decodeURL(base, XMLUtils.getFromXML(e.getAttribute("squareImageUri"))!!).toString())
            // The element's text, trimmed, becomes the summary.
            series.setSummary(e.textContent.trim())
            entries.add(series)
            church.addArea(series, -1)
        }
        // The page argument is not used. Every series is returned as one result, and its count is
        // the number parsed.
        return Either.Right(ListResult(entries, lastUpdated, entries.size))
    }

    /**
     * The feed is not read for a date. The last update is the moment of parsing.
     */
    override fun getLastUpdateFromXML(root: Element?): Date = Date()

    /**
     * Returns null because processFeedXML builds every series itself.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): SermonSeriesArea? = null
}
