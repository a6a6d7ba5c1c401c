package com.vallenor.library.area

import android.os.Bundle

import com.vallenor.library.LibApplication
import com.vallenor.library.features.notes.NoteDetailFragment
import com.vallenor.library.features.notes.NotesFragment
import com.vallenor.library.features.notes.NotesRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.Note
import com.vallenor.library.repository.FeedRepository

/**
 * The church's fill-in sermon notes: an Atom feed (NotesRepository) whose entries link to the
 * notes pages. What the user fills in is stored on the device per page (saveNote, Note.getData),
 * and the address the notes are emailed to per church (getEmail, setEmail).
 */
class NotesArea(church: Church, id: String) : AbstractFeedArea<Note, NotesFragment>(church, AREA_TYPE, id, ""),
    AbstractFeedArea.ItemDetailFragmentProvider<NoteDetailFragment> {

    /**
     * NotesRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is Note.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<Note>, Note> =
        NotesRepository as FeedRepository<AbstractBasicFeedArea<Note>, Note>

    override fun getFragment(): NotesFragment = NotesFragment.newInstance(arguments)

    /**
     * A note opens in the fill-in notes page, args naming it (XTRA_ENTRY_ID).
     */
    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<NoteDetailFragment> {
        return object : AbstractArea.FragmentProviderArea<NoteDetailFragment> {
            override fun getFragment(): NoteDetailFragment = NoteDetailFragment.newInstance(args)
        }
    }

    /**
     * The loaded note whose page is at url (e.g. the notes link of a podcast), or null.
     */
    fun getNoteByUrl(url: String?): Note? {
        return entries.firstOrNull { it.alternateURL == url }
    }

    companion object {
        const val AREA_TYPE = "notedoc"

        /**
         * Settings key of the fill-ins of a notes page, with %1$s = the page URL.
         */
        const val PREFS_SERMON_NOTES_DATA_TEMPLATE = "PREFS_SERMON_NOTES_DATA_%1\$s"

        /**
         * Stores the fill-ins (the JSON the notes page gives) of the note.
         */
        fun saveNote(note: Note, data: String) {
            LibApplication.getInstance().settings.edit()
                .putString(String.format(PREFS_SERMON_NOTES_DATA_TEMPLATE, note.alternateURL), data)
                .apply()
        }

        /**
         * The address the user last sent this church's notes to, or null.
         */
        fun getEmail(churchId: String): String? {
            return LibApplication.getInstance().settings
                .getString(String.format(LibApplication.PREFS_SERMON_NOTES_EMAIL_TEMPLATE, churchId), null)
        }

        fun setEmail(churchId: String, email: String) {
            LibApplication.getInstance().settings.edit()
                .putString(String.format(LibApplication.PREFS_SERMON_NOTES_EMAIL_TEMPLATE, churchId), email)
                .apply()
        }
    }
}
