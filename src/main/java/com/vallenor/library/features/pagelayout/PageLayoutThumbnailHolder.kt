/*
 * Fills one thumbnail-style page layout row from the holder's entry: a title, up to two subtitles
 * and an optional image with an arrow. Each text view is shown only when its value is non-blank
 * and is otherwise hidden with GONE, so it takes no space. After binding, layout is requested on
 * the image, the title, the item view and the whole RecyclerView, so the changed visibilities are
 * measured again.
 */
package com.vallenor.library.features.pagelayout

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.R
import com.vallenor.library.databinding.GriditemThumbnailPageLayoutBinding

class PageLayoutThumbnailHolder(binding: GriditemThumbnailPageLayoutBinding, fragment: PageLayoutFragment, menuItemsAdapter: PageLayoutAdapter) : AbstractPageLayoutItemHolder<GriditemThumbnailPageLayoutBinding>(binding, fragment, menuItemsAdapter)
{
  var imageUrl: String? = null // The url of the image (if present).

  override fun bindViewEntry()
  {
    // title
    val textView = binding!!.itemTitle
    // A blank or whitespace-only title counts as missing; setTitleAttributes applies the entry's
    // styling only when the title is shown.
    if (entry.title != null && !entry.title!!.isBlank())
    {
      textView.visibility = View.VISIBLE
      setTitleAttributes(entry, textView)
    }
    else
    {
      textView.visibility = View.GONE
    }

    // subtitle 1
    val subTitleTextView1 = binding.itemSubTitle1
    if (entry.subTitle1 != null && !entry.subTitle1.isBlank())
    {
      subTitleTextView1.visibility = View.VISIBLE
      subTitleTextView1.text = entry.subTitle1
    }
    else
    {
      subTitleTextView1.visibility = View.GONE
    }

    // subtitle 2
    val subTitleTextView2 = binding.itemSubTitle2
    if (entry.subTitle2 != null && !entry.subTitle2.isBlank())
    {
      subTitleTextView2.visibility = View.VISIBLE
      subTitleTextView2.text = entry.subTitle2
    }
    else
    {
      subTitleTextView2.visibility = View.GONE
    }

    // image stuff
    if (entry.hasImageURL())
    {
      binding.itemImage.visibility = View.VISIBLE
      // The arrow appears only alongside an image.
      binding.arrow.visibility = View.VISIBLE
      itemView.background = null
      Glide.with(fragment).load(entry.imageURL).centerCrop().placeholder(R.drawable.image_placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(binding.itemImage)
    }
    else
    {
      binding.itemImage.visibility = View.GONE
      // The background color is set only when there is no image; with an image the item has no
      // background, as the layout gives it.
      itemView.setBackgroundColor(entry.backgroundColor)
      binding.arrow.visibility = View.GONE
    }

    // force relayout
    binding.itemImage.requestLayout()
    textView.requestLayout()
    itemView.requestLayout()
    // Requesting layout on the RecyclerView too lets it remeasure this row, whose height can
    // change when subtitles or the image are shown or hidden.
    fragment.mRecyclerView.requestLayout()
  }

  companion object
  {
    private val TAG: String = PageLayoutThumbnailHolder::class.java.simpleName
    private const val DEBUG: Boolean = false
  }
}
