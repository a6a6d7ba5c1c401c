/*
 * Binds a featured-content entry as a horizontally scrolling row of cards, built inside a
 * WrapHeightLinearLayout rather than through a recycling adapter. bindViewEntry creates one card
 * view holder per child in the entry's groupInfo and keeps those holders while the same entry
 * object is rebound. On every bind it lays them out again in order. The row's horizontal scroll
 * offset is saved by storeState, read back by restoreState and applied once by applyStoredState.
 */
package com.vallenor.library.features.pagelayout

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.vallenor.library.databinding.GriditemFeaturedcontentCardsPageLayoutBinding
import com.vallenor.library.util.ThemeHelper

class PageLayoutFeaturedContentCardsHolder(binding: GriditemFeaturedcontentCardsPageLayoutBinding, pageLayoutFragment: PageLayoutFragment, pageLayoutAdapter: PageLayoutAdapter, savedInstanceState: Bundle?) :
    AbstractPageLayoutItemHolder<GriditemFeaturedcontentCardsPageLayoutBinding>(binding, pageLayoutFragment, pageLayoutAdapter) {

    /**
     * Card holders for the current entry, kept across binds so a rebind of the same entry only
     * rebinds them instead of inflating new views.
     */
    private val mViewHolders = ArrayList<CardsPagerAdapter.CardViewHolder>()

    private var pagerAdapter : CardsPagerAdapter? = null
    private var mLinearLayout : WrapHeightLinearLayout? = null
    /**
     * Scroll offset in pixels waiting to be applied; -1 means it has already been applied.
     */
    private var mSavedScrollPosition: Int = 0

    /**
     * topPadding is in dp and replaces the current top padding, so a rebound holder keeps it.
     */
    private fun setTopPadding(root: View, topPadding: Int) {
        root.setPadding(root.paddingLeft, ThemeHelper.dipToPixels(topPadding.toFloat()).toInt(), root.paddingRight, root.paddingBottom)
    }

    override fun applyStoredState() {
        super.applyStoredState()

        // Because the field starts at 0, the first call scrolls to the row's start; later calls do
        // nothing until storeState or restoreState sets a new offset.
        if (mSavedScrollPosition >= 0) {
            binding!!.cardsScroll.scrollTo(mSavedScrollPosition,0)
            mSavedScrollPosition = -1
        }
    }

    override fun bindViewEntry() {
        super.bindViewEntry()
        mLinearLayout = binding!!.cardsViewPager

        itemView.isClickable = false
        itemView.isEnabled = false

        val groupInfo = entry.groupInfo

        itemView.setBackgroundColor(entry.backgroundColor)

        if (entry.title.isNullOrBlank()) {
            binding.title.visibility = View.GONE

            setTopPadding(binding.root, 3)
        } else {
            binding.title.visibility = View.VISIBLE
            binding.title.text = entry.title

            setTopPadding(binding.root, 0)

            themeHelper.setComplementaryTextColor(entry.backgroundColor, binding.title)
        }

        // Compared by identity: a different entry object, even one with equal content, gets a new
        // adapter and a fresh set of holders.
        if (pagerAdapter?.item !== entry) {
            mLinearLayout!!.resetMeasures()

            pagerAdapter = CardsPagerAdapter(activity, fragment, entry)

            for (viewHolder in mViewHolders) {
                (viewHolder.itemView.parent as ViewGroup).removeView(viewHolder.itemView)
            }
            // Recreate view holders if the item has changed
            mViewHolders.clear()

            for(i in 0 until groupInfo!!.childrenCount) {
                val viewHolder = pagerAdapter!!.onCreateViewHolder(mLinearLayout!!)
                mViewHolders.add(viewHolder)
            }
        }

        // Every bind clears the layout and adds each holder's view back, bound to its index; for
        // example, three children give cards 0, 1 and 2.
        mLinearLayout!!.removeAllViews()

        for ((i,viewHolder) in mViewHolders.withIndex()) {
            viewHolder.bindCard(this.entry, i)
            mLinearLayout!!.addView(viewHolder.itemView)
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)

        mSavedScrollPosition = savedInstanceState!!.getInt(scrollPositionStoreId, 0)
    }

    override fun storeState(outState: Bundle?) {
        super.storeState(outState)

        // mLinearLayout is set only by bindViewEntry, so nothing is stored before the first bind.
        if (mLinearLayout != null) {
            mSavedScrollPosition = binding!!.cardsScroll.scrollX

            outState?.putInt(scrollPositionStoreId, mSavedScrollPosition)
        }
    }

    private val scrollPositionStoreId: String
        get() = baseStoreId + "SAVEDSTATE_SCROLL_POSITION"

    // #pragma mark - Accessors

    var imageUrl: String? = null

    companion object {
        private val TAG = PageLayoutFeaturedContentCardsHolder::class.java.simpleName
        private const val DEBUG = false
    }
}
