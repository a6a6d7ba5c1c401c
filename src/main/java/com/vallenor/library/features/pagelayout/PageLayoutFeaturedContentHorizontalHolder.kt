/*
 * Binds a featured-content entry as a titled horizontal RecyclerView, with an optional rounded
 * banner image above it and a view-all button. bindViewEntry sizes each item from the banner width
 * and sets the list's height and side padding to match. It builds a HorizontalPagerAdapter only
 * when the bound entry object changes. The layout manager's saved state goes through storeState
 * and restoreState under a key derived from baseStoreId, and applyStoredState hands it back to the
 * layout manager.
 */
package com.vallenor.library.features.pagelayout

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.LayoutManager
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.Config
import com.vallenor.library.R
import com.vallenor.library.databinding.GriditemFeaturedcontentHorizontalPageLayoutBinding
import com.vallenor.library.util.ThemeHelper
import com.vallenor.library.view.recyclerView.HorizontalSpacingtemDecorator

class PageLayoutFeaturedContentHorizontalHolder(binding: GriditemFeaturedcontentHorizontalPageLayoutBinding, pageLayoutFragment: PageLayoutFragment, pageLayoutAdapter: PageLayoutAdapter, savedInstanceState: Bundle?) :
    AbstractPageLayoutItemHolder<GriditemFeaturedcontentHorizontalPageLayoutBinding>(binding, pageLayoutFragment, pageLayoutAdapter) {

    /**
     * Built on first use and added to the list at most once, so spacing does not stack across
     * rebinds.
     */
    private val horizontalItemOffsetDecoration by lazy { buildHorizontalItemOffsetDecoration() }

    private var layoutManager: LayoutManager? = null
    private var mSavedListState: Parcelable? = null
    private var mRecycledViewPool: RecycledViewPool? = null

    private var horizontalAdapter: HorizontalPagerAdapter? = null

    private fun buildHorizontalItemOffsetDecoration(): ItemDecoration {
        // The decorator gets a quarter of the margin: a 16 px margin gives 8 here and passes 4 on.
        val spacing = fragment.resources.getDimensionPixelSize(R.dimen.pagelayout_featuredcontent_margin) / 2
        return HorizontalSpacingtemDecorator(spacing / 2)
    }

    override fun applyStoredState() {
        // Does nothing, not even the superclass step, unless there is saved list state and a
        // layout manager from a bind; the state is applied once and then cleared.
        if (mSavedListState != null && layoutManager != null) {
            layoutManager!!.onRestoreInstanceState(mSavedListState)
            super.applyStoredState()
            mSavedListState = null
        }
    }

    override fun bindViewEntry() {
        super.bindViewEntry()
        // Any list state kept from before this bind is dropped, so only state stored or restored
        // afterwards is applied.
        mSavedListState = null

        itemView.isClickable = false
        itemView.isEnabled = false

        val groupInfo = entry.groupInfo

        itemView.setBackgroundColor(entry.backgroundColor)

        val titleTV = itemView.findViewById<TextView>(R.id.title)!!
        titleTV.text = entry.title
        themeHelper.setComplementaryTextColor(entry.backgroundColor, titleTV)

        // Groups limited to fewer than 500 items get a view-all button; otherwise it is made
        // INVISIBLE, which keeps its space in the layout.
        if (groupInfo!!.maxItemsToDisplay < 500) {
            binding!!.viewAllButton.visibility = View.VISIBLE
            binding.viewAllButton.setOnClickListener(this)
            themeHelper.setBackgroundShadowedColor(entry.backgroundColor, binding.viewAllButton)
        } else {
            binding!!.viewAllButton.visibility = View.INVISIBLE
        }

        layoutManager = binding.horizontalViewPager.layoutManager

        // Share one recycled view pool across binds
        if (mRecycledViewPool == null) {
            mRecycledViewPool = binding.horizontalViewPager.recycledViewPool
        } else {
            binding.horizontalViewPager.setRecycledViewPool(mRecycledViewPool)
        }

        val layoutParams = binding.horizontalViewPager.layoutParams as LinearLayout.LayoutParams

        val itemMargin = fragment.resources.getDimensionPixelSize(R.dimen.pagelayout_featuredcontent_cards_margin)
        val imageMargin = itemMargin / 2

        if (entry.hasImageURL()) {
            binding.bannerContainer.visibility = View.VISIBLE
            layoutParams.topMargin = imageMargin

            Glide.with(fragment).load(entry.imageURL)
                    .placeholder(R.drawable.image_big_rounder_placeholder)
                    .transform(ThemeHelper.getCenterCropTransformation(), ThemeHelper.getBigRoundedCornersTransformation())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(binding.banner)
        } else {
            binding.bannerContainer.visibility = View.GONE
            layoutParams.topMargin = 0
        }

        if (binding.horizontalViewPager.itemDecorationCount == 0) {
            binding.horizontalViewPager.addItemDecoration(horizontalItemOffsetDecoration)
        }

        // Calculate width for demanded resolutions
        val itemWidth = (Config.getBannerViewWidth(fragment.activity) * 0.55f - imageMargin).toInt()

        // 16:9 image ratio plus the title text height
        val itemHeight = (itemWidth * 9 / 16f + fragment.resources.getDimensionPixelSize(R.dimen.pagelayout_featuredcontent_horizontal_text_size) + ThemeHelper.dipToPixels(10f)).toInt()

        // A new adapter is built only when the entry object changes. It is reassigned only if it
        // differs, since setting an adapter makes RecyclerView discard its current item views.
        if (horizontalAdapter?.item !== entry)
            horizontalAdapter = HorizontalPagerAdapter(activity, fragment, entry, itemWidth, itemHeight)

        if (binding.horizontalViewPager.adapter !== horizontalAdapter)
            binding.horizontalViewPager.adapter = horizontalAdapter

        // Must set the layout height according to the item height
        layoutParams.height = itemHeight
        binding.horizontalViewPager.layoutParams = layoutParams

        binding.horizontalViewPager.clipToPadding = false

        // Side padding is itemMargin - imageMargin / 2, which is 12 px for a 16 px margin; with
        // clipToPadding off, items scroll through the padding instead of being clipped at it.
        binding.horizontalViewPager.setPadding(itemMargin - imageMargin / 2, 0, itemMargin - imageMargin / 2, 0)

        binding.horizontalViewPager.setHasFixedSize(true)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // Keeps the parcel until applyStoredState can hand it to the layout manager.
        mSavedListState = savedInstanceState!!.getParcelable(recyclerStoreId)
        super.restoreState(savedInstanceState)
    }

    override fun storeState(outState: Bundle?) {
        // Before any bind there is no layout manager, and then neither the list state nor the
        // superclass state is stored.
        if (layoutManager != null) {
            mSavedListState = layoutManager!!.onSaveInstanceState()

            outState?.putParcelable(recyclerStoreId, mSavedListState)

            super.storeState(outState)
        }
    }

    private val recyclerStoreId: String
        get() = baseStoreId + "SAVEDSTATE_RECYCLER"

    companion object {
        private val TAG = PageLayoutFeaturedContentHorizontalHolder::class.java.simpleName
        private const val DEBUG = false
    }
}
