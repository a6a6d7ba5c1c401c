/*
 * Turns an album feed into Photo entries. Each list element's text is a line-separated list of
 * relative image paths. Every non-blank path becomes one Photo whose image and thumbnail URLs are
 * resolved against the root's xml:base. The photos come back as a successful ListResult whose
 * total is the number of photos built.
 */
package com.vallenor.library.features.photos

import android.util.Log
import arrow.core.Either
import com.vallenor.library.area.PhotoAlbumArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.Photo
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.ListResult
import java.net.URL
import java.util.Date
import org.w3c.dom.Element

object PhotosAlbumRepository: AbstractXMLFeedRepository<PhotoAlbumArea, Photo>() {
    private val TAG = PhotosAlbumRepository::class.java.simpleName
    private const val DEBUG = false

    override fun processFeedXML(
        area: PhotoAlbumArea,
        root: Element,
        page: Int,
        lastUpdated: Date
    ): Either<ErrorResult, ListResult<Photo>> {
        val church = area.church
        val entries: MutableList<Photo> = ArrayList()
        // Stays null when the root has no xml:base or its value is not a valid URL.
        var xmlBaseURL: URL? = null

        try {
            if (root.hasAttribute("xml:base")) {
                xmlBaseURL = URL(root.getAttribute("xml:base"))
            }
        } catch (e: Exception) {
            // An invalid base is ignored; photo URLs are then resolved without it
        }

        val listElements = root.getElementsByTagName("list")
        for(x in 0 until listElements.length) {
            val listElement = listElements.item(x) as Element
            // Only the &amp; and &quot; entities are turned back into characters, and tabs are
            // dropped. Splitting on both \n and \r makes a CRLF line end leave an empty piece,
            // which the blank check below skips.
            val urls = listElement.textContent
                .replace("&amp;".toRegex(), "&")
                .replace("&quot;".toRegex(), "\"")
                .replace("\t", "")
                .split("\n", "\r")
            for(i in urls.indices) {
                // The trim removes every character up to and including space, so control
                // characters at either end go too.
                val relativeURL = urls[i].trim { it <= ' ' }
                if(relativeURL.isNotBlank()) {
                    // the photo's index is its position among the album's entries
                    val photo = Photo(church, area.id, entries.size)
                    // When there is no base, the path must already be an absolute URL, or the URL
                    // constructor throws and the whole feed fails.
                    photo.imageURL = URL(xmlBaseURL, relativeURL).toString()
                    photo.thumbnailURL = URL(xmlBaseURL, "thumbs/" + relativeURL.replace("\\.png$".toRegex(), ".jpg")).toString()

                    entries.add(photo)
                    if (DEBUG) Log.v(TAG, "[$x,$i] Saved " + photo.imageURL + " thumbnail " + photo.thumbnailURL)
                }
            }
        }
        // The page argument is not used, so one call returns the whole album.
        return Either.Right(ListResult(entries, lastUpdated, entries.size))
    }

    override fun getLastUpdateFromXML(root: Element?): Date {
        // The current time is returned, not a date read from the feed.
        return Date()
    }

    override fun buildEntryFromXML(church: Church?, e: Element?): Photo? {
        return null
    }
}
