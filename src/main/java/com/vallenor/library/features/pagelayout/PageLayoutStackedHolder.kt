/*
 * Sizes and fills one tile of a stacked page layout grid from the holder's current entry.
 * bindViewEntry first picks a tile height and a right margin from the entry's stacked tile size,
 * using the display width or the RecyclerView's height, the fragment's span lookup over a span
 * count of 6, and the area margin. It then styles the title, image and icon views, which all
 * depend on that height or on whether a title is shown. Because holders are reused, each branch
 * sets or clears every property it touches, so no setting carries over from a previous entry.
 */
package com.vallenor.library.features.pagelayout

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.R
import com.vallenor.library.databinding.GriditemStackedPageLayoutBinding
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.model.Icon
import com.vallenor.library.model.MenuItem
import com.vallenor.library.model.MenuItem.STACKEDTILESIZE
import com.vallenor.library.model.MenuItem.TEXTPLACEMENTVERTICAL
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.ThemeHelper

class PageLayoutStackedHolder(binding: GriditemStackedPageLayoutBinding, fragment: PageLayoutFragment, menuItemsAdapter: PageLayoutAdapter) : AbstractPageLayoutItemHolder<GriditemStackedPageLayoutBinding>(binding, fragment, menuItemsAdapter)
{
  private var imageUrl: String? = null // The url of the image (if present).

  override fun bindViewEntry()
  {
    // Entries with no go-to target are made neither clickable nor enabled; both flags are set back
    // to true otherwise because the view may be reused.
    if (entry.gotoItemType === ClickTarget.GOTOITEMTYPE.None)
    {
      itemView.isClickable = false
      itemView.isEnabled = false
    }
    else
    {
      itemView.isClickable = true
      itemView.isEnabled = true
    }

    // The span group index of the last adapter position is the index of the grid's last row, so a
    // tile whose own group index matches it sits in that row and gets no bottom margin.
    val totalRows = fragment.mSpanSizeLookup.getSpanGroupIndex(adapter.itemCount - 1, 6)
    val isLastRowInGrid = fragment.mSpanSizeLookup.getSpanGroupIndex(bindingAdapterPosition, 6) == totalRows
    val bottomMargin = if (isLastRowInGrid) 0 else area.getMargin()// bottom margin is 0px if it's the last row
    val screenWidth = DeviceUtil.getDisplayWidth(fragment.activity)
    val recyclerViewHeight = fragment.mRecyclerView.height

    // A span index of 0 marks the leftmost tile of a row; the Third case instead gives a right
    // margin to any tile that starts before span 4 of the 6.
    val isFirstItemInRow = fragment.mSpanSizeLookup.getSpanIndex(bindingAdapterPosition, 6) < 1
    val isFirstItemIn3ColRow = fragment.mSpanSizeLookup.getSpanIndex(bindingAdapterPosition, 6) < 4

    var tileHeight: Int
    var rightMarginPx = 0
    val tileSize: STACKEDTILESIZE? = entry.stackedTileSize
    // Worked heights for a 1080 px display, an 1800 px RecyclerView and a 12 px margin: Half and
    // Third (1080-24)/3 = 352, HalfSquare (1080-24)/2 = 528, Full 540, Feature 720, FullHalfTall
    // (1800-12)/2 = 894, FullThirdTall (1800-24)/3 = 592. Only height and margins are set here.
    when (tileSize)
    {
      STACKEDTILESIZE.Half ->
      {
        tileHeight = (screenWidth - area.getMargin() * 2) / 3
        if (isFirstItemInRow)
        {
          rightMarginPx = area.getMargin()
        }
      }

      STACKEDTILESIZE.Full ->
      {
        tileHeight = screenWidth / 2
      }

      STACKEDTILESIZE.Feature ->
      {
        tileHeight = (screenWidth * 2) / 3
      }

      STACKEDTILESIZE.HalfSquare ->
      {
        val tileWidth = (screenWidth - area.getMargin() * 2) / 2
        tileHeight = tileWidth
        if (isFirstItemInRow)
        {
          rightMarginPx = area.getMargin()
        }
      }

      STACKEDTILESIZE.FullHalfTall ->
      {
        tileHeight = (recyclerViewHeight - area.getMargin()) / 2
      }

      STACKEDTILESIZE.FullThirdTall ->
      {
        tileHeight = (recyclerViewHeight - area.getMargin() * 2) / 3
      }

      else ->
      { // Third
        if (isFirstItemIn3ColRow)
        {
          rightMarginPx = area.getMargin()
        }
        tileHeight = (screenWidth - area.getMargin() * 2) / 3
      }
    }

    // set height, right margin and bottom margin programmatically
    val layoutParams = itemView.layoutParams as GridLayoutManager.LayoutParams
    layoutParams.height = tileHeight
    layoutParams.rightMargin = rightMarginPx
    layoutParams.bottomMargin = bottomMargin
    itemView.layoutParams = layoutParams

    // background color
    itemView.setBackgroundColor(entry.backgroundColor)

    // image
    val hasImage = entry.hasImageURL()

    // icon
    val hasIcon = entry.icon != null
    val textView = binding!!.itemTitle

    // title
    val showName = entry.title != null && !entry.title!!.isBlank()
    if (showName)
    {
      setTitleAttributes(entry, textView)
      // we support titles + icons, so if it's both we'll force text centered under the icon
      if (hasIcon)
      {
        // These writes change the entry itself, so the placement switch below takes the bottom
        // branch for every titled icon tile, and the entry keeps Bottom/Center afterwards.
        entry.textPlacementVertical = TEXTPLACEMENTVERTICAL.Bottom
        entry.textPlacementHorizontal = MenuItem.TEXTPLACEMENTHORIZONTAL.Center
        textView.isSingleLine = false
        textView.maxLines = 2
        textView.minLines = 2
        val padding = ThemeHelper.dipToPixels(5f).toInt()
        // The bottom padding equals the text size in pixels, leaving room under the two fixed
        // lines.
        textView.setPadding(padding, 0, padding, entry.textSize.toInt())
        textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
      }
      else
      {
        val hPadding = ThemeHelper.dipToPixels(8f).toInt()
        val vPadding = ThemeHelper.dipToPixels(2f).toInt()
        textView.setPadding(hPadding, vPadding, hPadding, vPadding)
        textView.isSingleLine = true
        textView.maxLines = 1
      }

      val textLayoutParams = textView.layoutParams as RelativeLayout.LayoutParams
      // Rules set for an earlier entry stay on a reused view, so each branch clears the other two
      // with a value of 0 while adding its own; any placement other than Top or Middle anchors to
      // the bottom.
      when (entry.textPlacementVertical)
      {
        TEXTPLACEMENTVERTICAL.Top ->
        {
          textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
          textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0) // remove center
          textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0) // remove bottom
        }

        TEXTPLACEMENTVERTICAL.Middle ->
        {
          textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0) // remove top
          textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
          textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0) // remove bottom
        }

        else ->
        {
          textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0) // remove top
          textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0) // remove center
          textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        }
      }
      textView.layoutParams = textLayoutParams
    }

    textView.visibility = if (showName) View.VISIBLE else View.GONE

    // Text drop shadow
    if (showName)
    {
      // The non-shadow branch sets the radius to 0 and the colour to transparent, which removes
      // any shadow left from a previously bound entry.
      if (entry.isShowTextDropShadow)
      {
        val radius = 10f
        val dx = 0f
        val dy = 0f
        textView.setShadowLayer(radius, dx, dy, entry.textDropShadowColor)
      }
      else
      {
        val radius = 0f
        val dx = 0f
        val dy = 0f
        textView.setShadowLayer(radius, dx, dy, Color.TRANSPARENT)
      }
    }

    // image
    val imageView = binding.itemImage
    val imageLayoutParams = imageView.layoutParams as RelativeLayout.LayoutParams
    imageLayoutParams.height = tileHeight
    if (hasImage)
    {
      imageView.visibility = View.VISIBLE // show only if image url
      imageUrl = entry.imageURL
      imageView.tag = entry.imageURL
      imageView.left = 0
      imageView.right = 0
      Glide.with(fragment).load(entry.imageURL).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.image_placeholder).into(imageView)
    }
    else
    {
      imageView.visibility = View.GONE
    }


    // icon (might need to fit below title)
    if (hasIcon)
    {
      val icon = entry.icon!!
      // The icon size comes from the tile size through ICONS; several tile sizes share the Third
      // or Feature icon size.
      val iconSize = ICONS[entry.stackedTileSize]!!
      val drawable = icon.getDrawable(iconSize)

      // icon - see if we need to make it smaller to fit with the title text
      binding.icon.visibility = View.VISIBLE
      binding.icon.setImageDrawable(drawable)
      binding.icon.setColorFilter(entry.iconColor, PorterDuff.Mode.SRC_IN)
      // The icon is padded by the text size on all sides; with a title the bottom is 3.1 times
      // that, e.g. a text size of 16 gives 49 px, which clears space for the two-line title
      // beneath.
      val padding = entry.textSize.toInt()
      var bottomPadding = padding
      if (showName)
      {
        bottomPadding = (padding * 3.1).toInt()
      }
      binding.icon.setPadding(padding, padding, padding, bottomPadding)
      binding.icon.tag = null
    }
    else
    {
      // A missing icon is hidden with INVISIBLE rather than GONE, so the icon view keeps its space
      // in the layout.
      binding.icon.visibility = View.INVISIBLE
    }
  }

  companion object
  {
    private val TAG: String = PageLayoutStackedHolder::class.java.simpleName
    private const val DEBUG: Boolean = false

    // Maps each stacked tile size to the icon size passed to Icon.getDrawable.
    private val ICONS: Map<STACKEDTILESIZE, Icon.SIZE> = mapOf(
      STACKEDTILESIZE.Half to Icon.SIZE.PAGELAYOUT_STACKED_HALF,
      STACKEDTILESIZE.Full to Icon.SIZE.PAGELAYOUT_STACKED_FULL,
      STACKEDTILESIZE.Third to Icon.SIZE.PAGELAYOUT_STACKED_THIRD,
      STACKEDTILESIZE.Feature to Icon.SIZE.PAGELAYOUT_STACKED_FEATURE,
      STACKEDTILESIZE.FullHalfTall to Icon.SIZE.PAGELAYOUT_STACKED_FEATURE,
      STACKEDTILESIZE.HalfSquare to Icon.SIZE.PAGELAYOUT_STACKED_THIRD,
      STACKEDTILESIZE.FullThirdTall to Icon.SIZE.PAGELAYOUT_STACKED_THIRD
    )
  }
}
