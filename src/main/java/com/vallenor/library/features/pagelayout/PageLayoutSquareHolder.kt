/*
 * Binds one entry into a square grid cell, using the entry, area, binding and fragment inherited
 * from the base holder. The area margin sets both this cell's margins and the shared
 * RecyclerView's side padding. The title shows only when it is non-blank, and the entry's image
 * URL loads through Glide. It then requests a fresh layout.
 */
package com.vallenor.library.features.pagelayout

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.R
import com.vallenor.library.databinding.GriditemSquarePageLayoutBinding

/**
 * Provides a single square cell in the SQUARE LayoutManager.
 */
class PageLayoutSquareHolder(binding: GriditemSquarePageLayoutBinding, fragment: PageLayoutFragment, menuItemsAdapter: PageLayoutAdapter) : AbstractPageLayoutItemHolder<GriditemSquarePageLayoutBinding>(binding, fragment, menuItemsAdapter) {

    var imageUrl: String? = null

    /**
     * Bind the data to the item view being displayed
     */
    public override fun bindViewEntry() {

        val margin = area.margin
        // Half on each cell side plus half as RecyclerView padding makes inner gaps and outer
        // edges equal. For margin 10, sideMargin is 5, so the gap is 5+5=10. Integer division
        // drops odd remainders: margin 7 gives 3.
        val sideMargin = margin / 2
        fragment.mRecyclerView.setPadding(sideMargin, 0, sideMargin, 0)
        val layoutParams: ViewGroup.MarginLayoutParams = itemView.layoutParams as GridLayoutManager.LayoutParams
        layoutParams.leftMargin = sideMargin
        layoutParams.rightMargin = sideMargin
        // The full top margin with no bottom margin leaves exactly one margin between rows.
        layoutParams.topMargin = margin
        layoutParams.bottomMargin = 0
        itemView.layoutParams = layoutParams

        // Title
        if (entry.title!=null && !entry.title!!.isBlank()) {
            binding!!.itemTitle.visibility = View.VISIBLE
            setTitleAttributes(entry, binding.itemTitle)
        } else {
            binding!!.itemTitle.visibility = View.GONE
        }

        // Image
        val iconView = binding.itemImage
        if (entry.hasImageURL()) {
            iconView.visibility = View.VISIBLE
            // The request follows the fragment's lifecycle and shows the placeholder until the
            // crop cross-fades in.
            Glide.with(fragment)
                    .load(entry.imageURL)
                    .centerCrop()
                    .placeholder(R.drawable.image_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iconView)
        } else {
            // INVISIBLE rather than GONE keeps the image's space, so imageless cells keep their
            // shape.
            iconView.visibility = View.INVISIBLE
        }

        // ensure all layouts are at the correct measurements
        iconView.requestLayout()
        binding.itemTitle.requestLayout()
        itemView.requestLayout()

    }

    companion object {
        private const val DEBUG = false
        private val TAG = PageLayoutSquareHolder::class.java.simpleName
    }
}
