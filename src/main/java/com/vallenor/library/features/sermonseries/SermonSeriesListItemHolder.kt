/*
 * Binds one sermon series area entry into a generic image-and-title list row and adds a delete
 * entry to the row's long-press context menu. bindViewEntry picks an image, sets title and
 * summary, and then registers the holder itself as the context menu listener. onCreateContextMenu
 * then puts the row's adapter position into the menu item's group id.
 */
package com.vallenor.library.features.sermonseries

import android.view.ContextMenu
import android.view.View
import com.vallenor.library.R
import com.vallenor.library.area.SermonSeriesArea
import com.vallenor.library.databinding.ListitemGenericImageTitleBinding
import com.vallenor.library.features.common.AreaItemHolder

/**
 * Generic supposed to map a given item to a view
 */
class SermonSeriesListItemHolder(binding: ListitemGenericImageTitleBinding, fragment: SermonSeriesListFragment) : AreaItemHolder<SermonSeriesArea, ListitemGenericImageTitleBinding, SermonSeriesListAdapter, SermonSeriesListFragment>(binding, fragment), View.OnCreateContextMenuListener {

    companion object {
        private const val DEBUG = false
        private val TAG = SermonSeriesListItemHolder::class.java.simpleName
    }

    override fun bindViewEntry() {
        // Falls back to squareImageURL when imageURL is null or blank, so an entry with imageURL
        // "" shows its square image.
        val imageUrl = if (entry!!.imageURL.isNullOrBlank()) entry!!.squareImageURL else entry!!.imageURL
        setSmallImage(fragment, imageUrl, binding!!.itemImage)
        binding.itemTitle.text = entry!!.title

        // Show the summary, if one exists. otherwise hide the view
        if (entry!!.summary.isNullOrBlank()) {
            binding.itemDescription.visibility = View.GONE
        } else {
            // Visibility is reset explicitly because recycled holders may still be GONE from an
            // earlier entry without a summary.
            binding.itemDescription.visibility = View.VISIBLE
            binding.itemDescription.text = entry!!.summary
        }
        // Finally set a listener
        itemView.setOnCreateContextMenuListener(this)
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Add a "remove from list" menu item
        menu?.add(bindingAdapterPosition, R.id.menu_sermonserielist_item_delete, 0, R.string.menu_sermonserieslist_item_delete)
    }
}
