package com.vallenor.library.features.notes

import com.vallenor.library.area.NotesArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.Note
import com.vallenor.library.repository.AbstractXMLFeedRepository

import org.w3c.dom.Element

/**
 * The notes feed: Atom entries whose alternate link (rel="alternate" or "related") is the notes
 * page.
 */
object NotesRepository : AbstractXMLFeedRepository<NotesArea, Note>() {

    /**
     * Returns a bare note, and decodeRecentEntryFromXML fills in its fields.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): Note {
        return Note(church)
    }
}
