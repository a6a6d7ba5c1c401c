/*
 * Binds a featured-content entry as a vertical list with a title bar and view-all button, but only
 * when the entry's area, looked up on the activity's church, is an AbstractFeedArea. For any other
 * area it logs a warning and hides both the title bar and the list. With no church it changes
 * nothing.
 */
package com.vallenor.library.features.pagelayout

import android.util.Log
import android.view.View
import android.widget.TextView
import com.vallenor.library.R
import com.vallenor.library.area.AbstractFeedArea
import com.vallenor.library.databinding.GriditemFeaturedcontentVerticalPageLayoutBinding

class PageLayoutFeaturedContentVerticalHolder(binding: GriditemFeaturedcontentVerticalPageLayoutBinding, pageLayoutFragment: PageLayoutFragment, pageLayoutAdapter: PageLayoutAdapter) : AbstractPageLayoutItemHolder<GriditemFeaturedcontentVerticalPageLayoutBinding>(binding, pageLayoutFragment, pageLayoutAdapter) {

    private var pagerAdapter: VerticalPagerAdapter? = null

    override fun bindViewEntry() {
        itemView.isClickable = false
        itemView.isEnabled = false

        val church = activity.church
        if (church != null) {
            val area = church.getAreaById(entry.areaId)
            if (area is AbstractFeedArea<*, *>) {

                val groupInfo = entry.groupInfo

                itemView.setBackgroundColor(entry.backgroundColor)
                // shown again, in case the holder last showed an entry whose area isn't a feed
                binding!!.titleBar.visibility = View.VISIBLE
                binding.list.visibility = View.VISIBLE

                val titleTV = itemView.findViewById<TextView>(R.id.title)!!
                titleTV.text = entry.title
                themeHelper.setComplementaryTextColor(entry.backgroundColor, titleTV)

                binding.viewAllButton.visibility = View.VISIBLE
                binding.viewAllButton.setOnClickListener(this)
                themeHelper.setBackgroundShadowedColor(entry.backgroundColor, binding.viewAllButton)

                // The adapter receives binding.list itself and is rebuilt only when a different
                // entry object is bound, compared by identity.
                if (pagerAdapter?.item !== entry)
                    pagerAdapter = VerticalPagerAdapter(activity, fragment, binding.list, entry)
            } else {
                // The item view's background colour and title are left as they were, since only
                // the feed branch sets them.
                Log.w(TAG, "Area with id: " + entry.areaId + " is not a valid area for church id " + church.id)
                binding!!.titleBar.visibility = View.GONE
                binding.list.visibility = View.GONE
            }
        }
    }

    // #pragma mark - Accessors

    var imageUrl: String? = null

    companion object {
        private val TAG = PageLayoutFeaturedContentVerticalHolder::class.java.simpleName
        private const val DEBUG = false
    }
}
