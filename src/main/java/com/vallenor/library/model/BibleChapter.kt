/*
 * Holds one chapter of a BibleBook. Verses are appended through addVerse and rendered as HTML, and
 * neighbouring chapters come from the book's getChapter, which returns the book's cached
 * instances.
 */
package com.vallenor.library.model

import android.os.Bundle

class BibleChapter(val church: Church, book: BibleBook, id: Int) {
    var book: BibleBook
    var id: Int

    private val word: MutableList<BibleVerse>

    var isLoaded: Boolean = false

    val title: String
        get() = id.toString()

    init {
        this.book = book
        this.id = id

        word = ArrayList()
    }

    fun addVerse(verse: BibleVerse) {
        word.add(verse)
    }

    val arguments: Bundle
        get() {
            val bundle = Bundle()
            // Identifies the chapter by its book id plus its number; for example, chapter 3 is the
            // book's id with index 3.
            bundle.putString("com.vallenor.XTRA_ENTRY_ID", book.id)
            bundle.putInt("com.vallenor.XTRA_ENTRY_INDEX", id)
            return bundle
        }

    fun getNext(): BibleChapter? {
        var result: BibleChapter? = null
        if (!isLast) {
            val targetIdx = id + 1
            // Stays within the book: the last chapter returns null rather than moving on to the
            // next book.
            result = book.getChapter(targetIdx)
        }
        return result
    }

    fun getPrevious(): BibleChapter? {
        var result: BibleChapter? = null
        if (!isFirst) {
            val targetIdx = id - 1
            result = book.getChapter(targetIdx)
        }
        return result
    }


    /**
     * Output for verse "1", "In the beginning" is " <sup><small>1</small></sup>&nbsp;In the
     * beginning". Verse text goes in as-is, and an empty chapter yields "".
     */
    fun getWordAsHTML(): String {
        val result = StringBuilder()
        // Verses are written in the order addVerse received them; nothing sorts them by number.
        for (verse in word) {
            result.append(" <sup><small>").append(verse.number).append("</small></sup>&nbsp;")
                .append(verse.verse)
        }
        return result.toString()
    }

    val isFirst: Boolean
        get() = id == 1

    /**
     * Compares against the book's chapter count, matching the range that getChapter accepts.
     */
    val isLast: Boolean
        get() = id == book.numberOfChapters

    class BibleVerse(val number: String, var verse: String)

    companion object {
        // region Constants
        private val DEBUG = false
        private val TAG = RecentEntry::class.java.simpleName
        // endregion
    }
}
