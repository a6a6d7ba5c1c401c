/*
 * Creates and binds card views without being a RecyclerView adapter. Callers inflate a holder with
 * onCreateViewHolder and call bindCard with the tile's item and the card's index. Card width and
 * margin are computed once, from the activity and the fragment passed at construction. Both are
 * held weakly, so a holder never keeps them alive. A tap reaches the activity's handleClick only
 * while the activity still exists.
 */
package com.vallenor.library.features.pagelayout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.ChurchActivity
import com.vallenor.library.Config
import com.vallenor.library.R
import com.vallenor.library.databinding.GriditemFeaturedcontentCardLayoutBinding
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.model.MenuItem
import com.vallenor.library.util.ThemeHelper
import java.lang.ref.WeakReference

/**
 * Makes the cards of a featured-content cards tile: card i shows child i of the item's group (its
 * image, title and first subtitle); a tap follows the card's own click target. Cards are 3/4 of
 * the banner width, so the next card peeks in.
 */
class CardsPagerAdapter(activity: ChurchActivity, fragment: PageLayoutFragment, val item: MenuItem) {

    private val activityRef = WeakReference(activity)
    private val fragmentRef = WeakReference(fragment)
    private val themeHelper = ThemeHelper(activity)
    /**
     * With a banner width of 1080 px, each card is 810 px wide and its image is 810 * 9 / 16 = 455
     * px tall, because integer division drops the fraction.
     */
    private val cardWidth = (Config.getBannerViewWidth(activity) * 0.75f).toInt()
    /**
     * Each side of a card gets half the dimension, so the right margin of one card plus the left
     * margin of the next add up to the full gap.
     */
    private val cardMargin = fragment.resources.getDimensionPixelSize(R.dimen.pagelayout_featuredcontent_cards_margin) / 2

    inner class CardViewHolder(val binding: GriditemFeaturedcontentCardLayoutBinding) : View.OnClickListener {
        val itemView: View = binding.root
        private var card: MenuItem? = null

        fun bindCard(item: MenuItem, index: Int) {
            // The item must have a group, index must be within its children, and that child must
            // be a MenuItem. Otherwise this line throws.
            val card = item.groupInfo!!.children[index] as MenuItem
            this.card = card
            val params = LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The first card gets no left margin, so it lines up with the tile's start edge.
            params.leftMargin = if (index == 0) 0 else cardMargin
            params.rightMargin = cardMargin
            itemView.layoutParams = params
            binding.cardImage.layoutParams = LinearLayout.LayoutParams(cardWidth, cardWidth * 9 / 16)

            binding.cardTitle.text = card.title
            // A blank title or subtitle is hidden rather than left as an empty line.
            binding.cardTitle.visibility = if (card.title.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.cardSubTitle.text = card.subTitle1
            binding.cardSubTitle.visibility = if (card.subTitle1.isNullOrBlank()) View.GONE else View.VISIBLE
            // The title color is chosen to contrast with the tile's background color, not the
            // card's.
            themeHelper.setComplementaryTextColor(item.backgroundColor, binding.cardTitle)

            val fragment = fragmentRef.get()
            // If the fragment has been collected or the card has no image, the image is hidden and
            // the card shows only its text.
            if (fragment != null && card.hasImageURL()) {
                binding.cardImage.visibility = View.VISIBLE
                Glide.with(fragment).load(card.imageURL)
                    .placeholder(R.drawable.image_big_rounder_placeholder)
                    .transform(ThemeHelper.getCenterCropTransformation(), ThemeHelper.getBigRoundedCornersTransformation())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(binding.cardImage)
            } else {
                binding.cardImage.visibility = View.GONE
            }
            // A card whose target type is None gets no listener. This also drops the listener a
            // recycled view had for an earlier card.
            itemView.setOnClickListener(if (card.gotoItemType != ClickTarget.GOTOITEMTYPE.None) this else null)
        }

        override fun onClick(v: View?) {
            // Before the first bindCard there is no card, so a tap is ignored.
            val c = card ?: return
            activityRef.get()?.handleClick(c)
        }
    }

    fun onCreateViewHolder(parent: ViewGroup): CardViewHolder =
        CardViewHolder(GriditemFeaturedcontentCardLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false))
}
