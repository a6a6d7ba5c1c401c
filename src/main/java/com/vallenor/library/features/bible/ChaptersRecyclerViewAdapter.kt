/*
 * Lists one button per chapter of the current book, labelled 1 to numberOfChapters, and tints the
 * button whose number matches the current chapter's id. The book and the chapter count start from
 * the constructor's chapter. setBook replaces them together and redraws every row with
 * notifyDataSetChanged. A tap hands that button's chapter number to the fragment's onChapterClick,
 * but only while the fragment passes AbstractFragment.isLiveFragment.
 */
package com.vallenor.library.features.bible

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.BibleBook
import com.vallenor.library.model.BibleChapter

import java.lang.ref.WeakReference

class ChaptersRecyclerViewAdapter(activity: ChurchActivity, fragment: BibleFragment, chapter: BibleChapter) : RecyclerView.Adapter<ChaptersRecyclerViewAdapter.ViewHolder>() {

    private val fragmentRef: WeakReference<BibleFragment?>
    private val mInflater: LayoutInflater
    private var book: BibleBook
    private var numberOfChapters: Int
    var chapter: BibleChapter

    init {
        // With stable ids on, getItemId must give each row a distinct id for as long as the book
        // and the chapter stay unchanged.
        setHasStableIds(true)
        this.fragmentRef = WeakReference(fragment)
        this.mInflater = LayoutInflater.from(activity)
        this.chapter = chapter
        this.book = chapter.book
        this.numberOfChapters = book.numberOfChapters
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions are zero-based and chapter numbers start at 1, so position 4 binds chapter 5.
        holder.bindView(position + 1, chapter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.listitem_bible_chapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return numberOfChapters
    }

    override fun getItemId(position: Int): Long {
        // Combines the row, the current chapter and the book order into one id. For example,
        // position 0, chapter id 5 and book order 3 give 0 + 500 + 30000 = 30500. Choosing a
        // different current chapter therefore changes every row's id.
        return (position + 100 * chapter.id + 10000 * book.order).toLong()
    }

    /**
     * When currentChapter is null, the previous chapter is kept, and its id still decides which
     * button is tinted.
     */
    fun setBook(newBook: BibleBook, currentChapter: BibleChapter?) {
        this.book = newBook
        numberOfChapters = newBook.numberOfChapters
        if (currentChapter != null) {
            this.chapter = currentChapter
        }
        notifyDataSetChanged()
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val myTextView: Button = itemView as Button
        /**
         * The 1-based number from the last bind; onClick sends this value, not the adapter
         * position.
         */
        private var chapterId: Int = 0

        init {
            itemView.isClickable = true
            itemView.setOnClickListener(this)
        }


        fun bindView(chapterId: Int, currentChapter: BibleChapter) {
            myTextView.text = chapterId.toString()
            this.chapterId = chapterId

            // Compares the button number with the chapter's id, so the highlight appears only when
            // chapter ids are numbered within the book.
            if (chapterId == currentChapter.id) {
                myTextView.backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(fragmentRef.get()!!.resources, R.color.lighterGray, null))
            }
            else {
                // Both branches set a tint because views are recycled; otherwise a reused button
                // could keep the gray highlight.
                myTextView.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            }
        }

        override fun onClick(view: View) {
            val fragment = fragmentRef.get()
            // Taps that arrive when the fragment is gone or no longer live are dropped.
            if (AbstractFragment.isLiveFragment(fragment)) {
                fragment!!.onChapterClick(chapterId)
            }
        }

    }

    companion object {

        private val TAG = ChaptersRecyclerViewAdapter::class.java.simpleName
        private val DEBUG = false
    }
}
