/*
 * Represents one Bible book as a church Entry, holding its chapters and linking to neighbouring
 * books. Chapters are created lazily and cached. The owning BibleArea is resolved whenever areaId
 * is set, and getNext, getPrevious and isLast depend on it, so areaId must be set first.
 */
package com.vallenor.library.model

import android.os.Bundle
import com.vallenor.library.area.BibleArea
import java.util.Date

class BibleBook(
    override val church: Church,
    val damId: String,
    override val id: String,
    override val title: String,
    val order: Int,
    numberOfChapters: Int
) : Entry {

    override val statLogParamters: MutableMap<String, String> = HashMap()

    override var areaId: String? = null
        set(value) {
            field = value
            // The area is looked up on each assignment. An unknown id gives null, and a found area
            // that is not a BibleArea makes the cast throw.
            area = church.getAreaById(areaId) as BibleArea?
        }

    override val summary: String?
        get() = null

    override val imageURL: String?
        get() = null

    override val videoURL: String?
        get() = null

    override val date: Date?
        get() = null

    val numberOfChapters: Int

    protected var area: BibleArea? = null

    private val chapters: Array<BibleChapter?>

    init {
        this.numberOfChapters = numberOfChapters
        // The array is sized numberOfChapters + 1 so that chapter numbers index it directly; slot
        // 0 is never used.
        this.chapters = arrayOfNulls(numberOfChapters + 1)
    }

    override fun getArguments(): Bundle {
        val bundle = Bundle()
        bundle.putString("com.vallenor.XTRA_ENTRY_ID", id)
        return bundle
    }

    override fun hasImageURL(): Boolean {
        return false
    }

    override fun hasVideoURL(): Boolean {
        return false
    }

    fun getChapter(chapterId: Int): BibleChapter? {
        var result: BibleChapter? = null
        // Numbers outside 1..numberOfChapters return null. A valid chapter is built once and then
        // reused; for example, chapter 3 always comes from chapters[3].
        if (chapterId >= 1 && chapterId <= numberOfChapters) {
            result = chapters[chapterId]
            if (result == null) {
                result = BibleChapter(church, this, chapterId)
                chapters[chapterId] = result
            }
        }
        return result
    }

    fun getNext(): BibleBook? {
        var result: BibleBook? = null
        if (!isLast) {
            val targetIdx = order + 1
            // Scans up to maxOrder and keeps the first book found, so gaps are skipped: from order
            // 3 with no book at 4, the book at 5 is returned.
            for (idx in targetIdx..area!!.maxOrder) {
                if (result == null) {
                    result = area!!.getBookByOrder(idx)
                }
            }
        }
        return result
    }

    fun getPrevious(): BibleBook? {
        var result: BibleBook? = null
        if (!isFirst) {
            val targetIdx = order - 1
            // Scans down to order 1 and keeps the first book found, mirroring getNext.
            for (idx in targetIdx downTo 1) {
                if (result == null) {
                    result = area!!.getBookByOrder(idx)
                }
            }
        }
        return result
    }

    val isLast: Boolean
        get() = order == area!!.maxOrder

    private val isFirst: Boolean
        get() = order == 1

    companion object {
        // region Constants
        private val DEBUG = false
        private val TAG = RecentEntry::class.java.simpleName
        // endregion

        val BOOK_COMPARATOR: Comparator<BibleBook> =
            Comparator { bk1, bk2 -> bk1.order - bk2.order }
    }
}
