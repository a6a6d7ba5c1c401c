package com.vallenor.library.features.bible

import android.util.Log
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.area.BibleArea
import com.vallenor.library.model.BibleBook
import com.vallenor.library.model.BibleChapter
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.repository.IOUtils
import com.vallenor.library.repository.ListResult
import org.json.JSONArray
import java.net.URI
import java.util.Date

/**
 * The books of a Bible area: a JSON array at the area's feed URL, one object per book in the
 * form of a Bible text library's book list (numbers may come as strings):
 * ```
 * [{"dam_id": "ENGESVO2ET", "book_id": "Gen", "book_name": "Genesis",
 *   "book_order": "1", "number_of_chapters": "50"}, …]
 * ```
 * dam_id names the text volume the book belongs to (the Old and New Testament are separate
 * volumes). The books come back sorted by book order. The list has no date of its own, so every
 * load counts as new, and it is one document: there are no further pages.
 */
object BibleRepository : FeedRepository<BibleArea, BibleBook> {

    override suspend fun loadInitial(area: BibleArea, lastUpdated: Date?): Either<ErrorResult, ListResult<BibleBook>> {
        try {
            // The first load goes to the network; later ones may use a still valid cached copy.
            val source = if (lastUpdated == null)
                IOUtils.SOURCE.LATEST_CONTENT else IOUtils.SOURCE.VALID_CACHED_THEN_NETWORK_CONTENT
            val json = JSONArray(LibApplication.getInstance().getLoader().getJSONContent(area.feedURL ?: "", source))
            val books = ArrayList<BibleBook>()
            for (i in 0 until json.length()) {
                val b = json.getJSONObject(i)
                val book = BibleBook(
                    area.getChurch(),
                    b.getString("dam_id"),
                    b.getString("book_id"),
                    b.getString("book_name"),
                    b.getInt("book_order"),
                    b.getInt("number_of_chapters")
                )
                book.areaId = area.getId()
                books.add(book)
            }
            books.sortWith(BibleBook.BOOK_COMPARATOR)
            return Either.Right(ListResult(books, Date()))
        } catch (e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Loads the verses of the chapter unless they are loaded: a JSON array beside the books list,
     * at bible/{dam_id}/{book_id}/{chapter}.json, one object per verse in verse order:
     * ```
     * [{"verse_id": "1", "verse_text": "In the beginning…"}, …]
     * ```
     * Runs on the calling thread (not the main one).
     *
     * @return false when the verses could not be loaded
     */
    @JvmStatic
    fun loadChapter(area: BibleArea, chapter: BibleChapter): Boolean {
        synchronized(chapter) {
            if (chapter.isLoaded) {
                return true
            }
            try {
                val book = chapter.book
                val url = URI(area.feedURL ?: "").resolve("bible/${book.damId}/${book.id}/${chapter.id}.json").toString()
                val json = JSONArray(LibApplication.getInstance().getLoader().getJSONContent(url, IOUtils.SOURCE.VALID_CACHED_THEN_NETWORK_CONTENT))
                for (i in 0 until json.length()) {
                    val v = json.getJSONObject(i)
                    chapter.addVerse(BibleChapter.BibleVerse(v.getString("verse_id"), v.getString("verse_text")))
                }
                chapter.isLoaded = true
                return true
            } catch (e: Exception) {
                Log.w(BibleRepository::class.java.simpleName, "loadChapter() ${chapter.book.id} ${chapter.id}", e)
                return false
            }
        }
    }

    override suspend fun loadPage(area: BibleArea, page: Int): Either<ErrorResult, ListResult<BibleBook>> {
        return Either.Right(ListResult(emptyList(), null))
    }
}
