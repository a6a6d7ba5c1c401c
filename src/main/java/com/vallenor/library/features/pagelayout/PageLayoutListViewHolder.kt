package com.vallenor.library.features.pagelayout

import android.graphics.PorterDuff
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vallenor.library.R
import com.vallenor.library.area.PageLayoutArea
import com.vallenor.library.databinding.GriditemListviewPageLayoutBinding
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.model.Icon
import com.vallenor.library.util.ThemeHelper

/**
 * Provides a single cell in the ListView LayoutManager.
 */
class PageLayoutListViewHolder(binding: GriditemListviewPageLayoutBinding, fragment: PageLayoutFragment, menuItemsAdapter: PageLayoutAdapter) : AbstractPageLayoutItemHolder<GriditemListviewPageLayoutBinding>(binding, fragment, menuItemsAdapter) {

    var imageUrl: String? = null

    /**
     * Bind the data to the item view being displayed
     */
    public override fun bindViewEntry() {

        // Set on every bind because recycled views would otherwise keep the previous entry's
        // colour.
        itemView.setBackgroundColor(entry.backgroundColor)

        // Set the title
        val titleView = binding!!.itemTitle
        if (entry.title!=null && !entry.title!!.isBlank()) {
            titleView.visibility = View.VISIBLE
            setTitleAttributes(entry, titleView)
            // Runs after setTitleAttributes, so the title always ends up with no background
            // resource.
            titleView.setBackgroundResource(0)
        } else {
            titleView.visibility = View.GONE
        }

        // Set the subTitles
        val subTitle1View = binding.itemSubTitle1
        // Text spacers never show subtitles, even when subtitle text is present.
        if (!entry.isTextSpacer && entry.subTitle1!=null && !entry.subTitle1!!.isBlank()){
            subTitle1View.visibility = View.VISIBLE
            subTitle1View.text = entry.subTitle1
        } else {
            subTitle1View.visibility = View.GONE
        }
        val subTitle2View = binding.itemSubTitle2
        if (!entry.isTextSpacer && entry.subTitle2!=null && !entry.subTitle2!!.isBlank()){
            subTitle2View.visibility = View.VISIBLE
            subTitle2View.text = entry.subTitle2
        } else {
            subTitle2View.visibility = View.GONE
        }

        // Set the Icon
        if (!area.isDoNotDisplayIcons && !entry.isTextSpacer) {
            if (entry.icon != null) {
                binding.iconContainer.visibility = View.VISIBLE
                binding.icon.visibility = View.VISIBLE
                val icon = entry.icon
                binding.icon.setImageDrawable(icon!!.getDrawable(Icon.SIZE.PAGELAYOUT_LISTVIEW))
                binding.icon.setColorFilter(entry.iconColor, PorterDuff.Mode.SRC_IN)
            } else {
                // the entry has no icon, so use a blank placeholder to maintain consistent spacing
                binding.iconContainer.visibility = View.VISIBLE
                binding.icon.visibility = View.INVISIBLE
            }
        } else {
            // We're not displaying icons for this layout
            binding.iconContainer.visibility = View.GONE
        }

        // set the arrow if the entry has a goto type
        if (!entry.isTextSpacer && entry.gotoItemType !== ClickTarget.GOTOITEMTYPE.None) {
            binding.arrow.visibility = View.VISIBLE
            // The arrow is tinted with the icon colour so both match on the row.
            binding.arrow.setColorFilter(entry.iconColor, PorterDuff.Mode.SRC_IN)
        } else {
            binding.arrow.visibility = View.GONE
        }

        // set the divider
        if (entry.isTextSpacer) {
            // Invisible divider to provide consistent margin underneath text spacer entries
            binding.divider.visibility = View.INVISIBLE
        } else {
            binding.divider.visibility = View.VISIBLE
            // This height and colour only last in ButtonStyle areas; the non-button branch below
            // overwrites them. toInt() drops the fraction.
            binding.divider.layoutParams.height = ThemeHelper.dipToPixels(0.5f).toInt()
            binding.divider.setBackgroundColor(entry.shadowColor)
        }

        // If the area indicates a special list button style, then configure the layout for that
        if (area.listViewType === PageLayoutArea.LISTVIEWTYPE.ButtonStyle) {
            // Displaying a button style listview layout
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
            // Both branches assign bottomMargin, so a reused item view never keeps a margin from
            // another layout style.
            layoutParams.bottomMargin = fragment.resources.getDimensionPixelSize(R.dimen.pagelayout_listview_button_item_margin)
            val margin = ThemeHelper.dipToPixels(3f).toInt()
            // Sets 3dp horizontal padding and zero bottom padding and keeps the top. The other
            // branch leaves padding unchanged.
            itemView.setPadding(margin, itemView.paddingTop, margin, 0)
        } else {
            // standard section layout
            binding.divider.visibility = View.VISIBLE
            // This overrides the divider settings above: in non-button layouts every row, text
            // spacers included, gets a visible 1 px light gray divider.
            binding.divider.setBackgroundColor(fragment.resources.getColor(R.color.lightGray))
            binding.divider.layoutParams.height = 1
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
            layoutParams.bottomMargin = 0
        }

        // ensure all layouts are at correct dimensions
        titleView.requestLayout()
        // The margins were changed in place on the existing LayoutParams, so a new layout pass is
        // requested here.
        itemView.requestLayout()
        fragment.mRecyclerView.requestLayout()
    }

    companion object {
        private const val DEBUG = false
        private val TAG = PageLayoutListViewHolder::class.java.simpleName
    }

}
