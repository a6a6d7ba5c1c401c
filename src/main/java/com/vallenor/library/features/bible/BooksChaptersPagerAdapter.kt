/*
 * Supplies a two-page pager. Position 0 shows a single-choice list of the book titles from the
 * fragment's area, and position 1 shows the fragment's own chapters RecyclerView. Because
 * getItemViewType returns the position, each page gets its own view type, so onCreateViewHolder
 * builds a ListView for type 0 and hands over the existing chapters view for type 1. Only page 0
 * is filled in bindView. Tapping a title passes the tapped row index to the fragment's
 * onBookClick.
 */
package com.vallenor.library.features.bible

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.model.BibleBook
import com.vallenor.library.model.BibleChapter

import java.lang.ref.WeakReference

class BooksChaptersPagerAdapter(activity: ChurchActivity, fragment: BibleFragment, chapter: BibleChapter?, book: BibleBook?) : RecyclerView.Adapter<BooksChaptersPagerAdapter.ViewHolder>() {

    /**
     * Held weakly, but onCreateViewHolder and bindView dereference these with !!, so the activity
     * and fragment must still be reachable whenever a page is created or bound.
     */
    private val activityRef: WeakReference<ChurchActivity?>
    private val fragmentRef: WeakReference<BibleFragment?>
    /**
     * Built once in init and attached to the book list on every bind, so each bind of page 0
     * routes taps to the same fragment.
     */
    val onClickListener: AdapterView.OnItemClickListener
    /**
     * The book whose row is selected when the list is bound; it is located with indexOf in the
     * area's entries.
     */
    val book: BibleBook?

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: ViewGroup
        if (viewType == 0) {
            view = ListView(fragmentRef.get()!!.activity)
            view.choiceMode = ListView.CHOICE_MODE_SINGLE
        }
        else {
            // Page 1 uses the fragment's existing chaptersRecyclerView instead of an inflated
            // layout; like page 0, it then gets full-size layout params below.
            view = fragmentRef.get()!!.chaptersRecyclerView
        }
        view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        // The position doubles as the view type (0 or 1), and that value picks the branch in
        // onCreateViewHolder.
        return position
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(position: Int) {
            if (position == 0) {
                val activity = activityRef.get()
                val fragment = fragmentRef.get()
                val view = itemView as ListView
                val bookTitles = ArrayList<String>()
                // Rows follow the order of the area's entries, so the row index given to
                // onBookClick is also that book's index in entries.
                for (bibleBook in fragment!!.getArea()!!.entries) {
                    bookTitles.add(bibleBook.title)
                }
                val adapter = ArrayAdapter(activity!!, R.layout.listitem_bible_book, android.R.id.text1, bookTitles.toTypedArray<String>())
                view.adapter = adapter
                view.onItemClickListener = onClickListener
                view.setSelection(fragment.getArea()!!.entries.indexOf(book))

            }
        }
    }

    companion object {

        private val TAG = BooksChaptersPagerAdapter::class.java.simpleName
        private val DEBUG = false
    }


    init {
        activityRef = WeakReference(activity)
        fragmentRef = WeakReference(fragment)
        this.book = book
        onClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> fragment.onBookClick(position) }
    }

}
