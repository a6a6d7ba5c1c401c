package com.vallenor.library.features.newsfeed

import com.vallenor.library.area.AbstractArea
import com.vallenor.library.area.BlogsArea
import com.vallenor.library.area.EventsArea
import com.vallenor.library.area.NewsFeedArea
import com.vallenor.library.area.NotesArea
import com.vallenor.library.area.PhotosArea
import com.vallenor.library.area.PodCastsArea
import com.vallenor.library.area.PrayerWallArea
import com.vallenor.library.area.VideosArea
import com.vallenor.library.model.BlogEntry
import com.vallenor.library.model.Church
import com.vallenor.library.model.Event
import com.vallenor.library.model.Note
import com.vallenor.library.model.PhotoAlbum
import com.vallenor.library.model.PodCast
import com.vallenor.library.model.PrayRequest
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.model.Video
import com.vallenor.library.repository.AbstractXMLFeedRepository
import com.vallenor.library.util.XMLUtils
import org.w3c.dom.Element

/**
 * The church's recent feed: Atom entries of all its areas, newest first. Each entry names its
 * area with the attribute `c:areaId` and becomes an entry of that area's kind (an Event of the
 * events area, a PrayRequest of the prayer wall, ...), so that the news feed offers its action and
 * a tap opens it in its area. Entries of areas the church does not have are left out.
 */
object NewsFeedRepository : AbstractXMLFeedRepository<NewsFeedArea, RecentEntry>() {

    override fun buildEntryFromXML(church: Church?, e: Element?): RecentEntry? {
        val area: AbstractArea = church?.getAreaById(XMLUtils.getFromXML(e?.getAttribute("c:areaId"))) ?: return null
        val entry = when (area) {
            is EventsArea -> Event(church)
            is PrayerWallArea -> PrayRequest(church)
            is VideosArea -> Video(church)
            is BlogsArea -> BlogEntry(church)
            is PodCastsArea -> PodCast(church)
            is NotesArea -> Note(church)
            is PhotosArea -> PhotoAlbum(church)
            else -> RecentEntry(church)
        }
        entry.areaId = area.id
        return entry
    }

    override fun decodeRecentEntryFromXML(entry: RecentEntry, church: Church, e: Element, baseUrl: String?, useIgnore: Boolean): RecentEntry? {
        val decoded = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore)
        if (decoded is PrayRequest) {
            decoded.isAlreadyCommited = application.getPrayerWallUtils().isCommitted(church, decoded.id)
        }
        return decoded
    }
}
