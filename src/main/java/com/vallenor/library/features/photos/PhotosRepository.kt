/*
 * Turns a photos index feed into PhotoAlbumArea entries, the area type that PhotosAlbumRepository
 * parses. Each album element's attributes supply the album id, title, updated date, feed URL and
 * cover image. The two URLs are resolved against the root's xml:base through decodeURL, and the
 * element's text becomes the summary. Each album is also added to the area's church and then
 * returned in a successful ListResult whose total is the album count.
 */
package com.vallenor.library.features.photos

import android.util.Log
import arrow.core.Either
import com.vallenor.library.area.PhotoAlbumArea
import com.vallenor.library.area.PhotosArea
import com.vallenor.library.model.Church
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.ListResult
import com.vallenor.library.util.ISO8601DateParser
import com.vallenor.library.util.XMLUtils
import java.util.Date
import org.w3c.dom.Element
import org.w3c.dom.Node

object PhotosRepository: AbstractXMLFeedRepository<PhotosArea, PhotoAlbumArea>() {
    private val TAG = PhotosRepository::class.java.simpleName
    private const val DEBUG = false

    override fun processFeedXML(
        area: PhotosArea,
        root: Element,
        page: Int,
        lastUpdated: Date
    ): Either<ErrorResult, ListResult<PhotoAlbumArea>> {
        val church = area.church
        val entries: MutableList<PhotoAlbumArea> = ArrayList()

        // Read once and used as the base for both URLs of every album.
        val base: String = root.getAttribute("xml:base")
        val albumElements = root.getElementsByTagName("album")

        for(x in 0 until albumElements.length) {
            val albumNode = albumElements.item(x)
            if(albumNode.nodeType == Node.ELEMENT_NODE) {
                val albumElement = albumNode as Element
                val itemId = XMLUtils.getFromXML(albumElement.getAttribute("itemId"))
                val title = XMLUtils.getFromXML(albumElement.getAttribute("title"))

                // The id is built from the parent area's id and itemId. A missing itemId or title
                // fails the !! check, and the whole feed fails with it.
                val album = PhotoAlbumArea(area, PhotoAlbumArea.buildAlbumId(area.id, itemId!!), title!!)

                // updated is parsed as an ISO 8601 timestamp.
                album.setDate(ISO8601DateParser.parse(XMLUtils.getFromXML(albumElement.getAttribute("updated"))))

                var relativeURL = XMLUtils.getFromXML(albumElement.getAttribute("feedUrl"))
                album.setFeedURL(decodeURL(base, relativeURL).toString())

                relativeURL = XMLUtils.getFromXML(albumElement.getAttribute("imageUri"))
                album.setImageURL(decodeURL(base, relativeURL).toString())

                // textContent joins the text of all descendants, so nested markup ends up
                // flattened into the summary.
                album.setSummary(albumElement.textContent)

                if (DEBUG) Log.v(TAG, "[$x] Saved album " + album.id + " image " + album.imageURL)

                entries.add(album)
                // The album is added to the church as well as returned, so the church's areas
                // change each time a feed is processed.
                church.addArea(album, -1)
            }
        }

        return Either.Right(ListResult(entries, lastUpdated, entries.size))
    }

    override fun getLastUpdateFromXML(root: Element?): Date {
        // The current time is returned in place of any date in the feed.
        return Date()
    }

    override fun buildEntryFromXML(church: Church?, e: Element?): PhotoAlbumArea? {
        return null
    }
}
