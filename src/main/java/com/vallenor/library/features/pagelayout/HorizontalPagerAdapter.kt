/*
 * Creating the adapter starts loading the area. The init block gets a FeedAreaViewModel stored
 * under the area id, asks it to select that area for the current church, and observes its LiveData
 * with the fragment as lifecycle owner. Each value rebuilds the group's children in setLoadedArea
 * and redraws the list. getItemCount and onBindViewHolder both read those children, so the group
 * is the state shared between loading and display. Without an areaId, nothing loads and the
 * carousel shows whatever children the group already has.
 */
package com.vallenor.library.features.pagelayout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.AbstractBasicFeedArea
import com.vallenor.library.databinding.GriditemFeaturedcontentHorizontalItemLayoutBinding
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.model.Entry
import com.vallenor.library.model.MenuItem
import com.vallenor.library.util.ThemeHelper
import com.vallenor.library.viewmodel.FeedAreaViewModel
import java.lang.ref.WeakReference

/**
 * The carousel of a horizontal featured-content tile: the latest entries (up to the group's
 * maximum) of the feed area item.areaId, each a 16:9 image with its title, itemWidth by
 * itemHeight pixels. The area is loaded through a FeedAreaViewModel keyed by its id in the
 * fragment; the entries become the children of the item's group. A tap opens the entry.
 */
class HorizontalPagerAdapter(
    activity: ChurchActivity,
    fragment: PageLayoutFragment,
    val item: MenuItem,
    private val itemWidth: Int,
    private val itemHeight: Int
) : RecyclerView.Adapter<HorizontalPagerAdapter.HorizontalItemHolder>() {

    /**
     * Weak references keep the adapter and its holders from holding the activity or fragment
     * alive.
     */
    private val activityRef = WeakReference(activity)
    private val fragmentRef = WeakReference(fragment)
    private val themeHelper = ThemeHelper(activity)

    inner class HorizontalItemHolder(val binding: GriditemFeaturedcontentHorizontalItemLayoutBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        private var child: ClickTarget? = null

        fun bind(child: ClickTarget) {
            this.child = child
            // Children can be any ClickTarget, but only an Entry can supply its own image.
            val entry = child as? Entry
            binding.root.layoutParams = RecyclerView.LayoutParams(itemWidth, itemHeight)
            // The image is 16:9 of the item width, so 400 px gives 225 px, and the rest of
            // itemHeight is left for the title.
            binding.itemImage.layoutParams = LinearLayout.LayoutParams(itemWidth, itemWidth * 9 / 16)
            binding.itemTitle.text = child.title
            themeHelper.setComplementaryTextColor(item.backgroundColor, binding.itemTitle)
            fragmentRef.get()?.let { f ->
                val imageURL = if (entry?.hasImageURL() == true) entry.imageURL else f.getChurch()?.logoURL
                Glide.with(f).load(imageURL)
                    .placeholder(R.drawable.image_big_rounder_placeholder)
                    .transform(ThemeHelper.getCenterCropTransformation(), ThemeHelper.getBigRoundedCornersTransformation())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(binding.itemImage)
            }
            binding.root.setOnClickListener(if (child.gotoItemType != ClickTarget.GOTOITEMTYPE.None) this else null)
        }

        override fun onClick(v: View?) {
            val c = child ?: return
            activityRef.get()?.handleClick(c)
        }
    }

    init {
        val areaId = item.areaId
        if (areaId != null) {
            // The cast is unchecked because ViewModelProvider returns the class's raw type.
            @Suppress("UNCHECKED_CAST")
            val vm = ViewModelProvider(fragment).get(areaId, FeedAreaViewModel::class.java) as FeedAreaViewModel<AbstractBasicFeedArea<*>, Entry>
            val areaLiveData = vm.getArea()
            // With no church, no area is selected, but the observer below is still registered.
            fragment.getChurch()?.let { vm.selectArea(it, areaId) }
            // LiveData hands the latest value to a new active observer, so a value set before this
            // call still reaches setLoadedArea. Observation lasts as long as the fragment's
            // lifecycle.
            areaLiveData.observe(fragment) { setLoadedArea(it) }
        }
    }

    /**
     * Makes the first entries of the loaded area (up to the group's maximum) the group's children.
     */
    private fun setLoadedArea(area: AbstractBasicFeedArea<*>?) {
        // Without a group there is nowhere to store the entries, and the list is not redrawn.
        val group = item.groupInfo ?: return
        // Clearing first makes each value replace the children instead of appending to them. A
        // null area leaves the carousel empty.
        group.clearChildren()
        if (area != null) {
            // With a maximum of 5, twelve entries give 5 children and three entries give 3.
            val len = minOf(group.maxItemsToDisplay, area.getEntriesCount())
            for (pos in 0 until len) {
                (area.entries[pos] as? ClickTarget)?.let { group.addChildren(it) }
            }
        }
        // The whole list is redrawn because all of its contents may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = item.groupInfo?.childrenCount ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalItemHolder =
        HorizontalItemHolder(GriditemFeaturedcontentHorizontalItemLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: HorizontalItemHolder, position: Int) {
        // A position only exists when the count was read from a non-null group, so the group is
        // present here.
        holder.bind(item.groupInfo!!.children[position])
    }
}
