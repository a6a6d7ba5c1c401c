/*
 * Binds one RecentEntry into a news feed row, filling in the area icon, the area title and date,
 * the title, optional content, an optional banner image and a type-specific action button.
 * bindViewEntry fills the views, resets the action state, lets one per-type bind method set
 * actionIcon and a listener through setActionButtonListener, and then applies the icon and its
 * color. Banner sizes come from the adapter's per-URL cache. A width of 0 hides the banner, a
 * positive size loads it through Glide, and -1 loads it through BannerHelper, which writes the
 * measured size back to the cache. The first measured banner size is kept in companion fields
 * shared by every holder, and unbindViewEntry restores it.
 */
package com.vallenor.library.features.newsfeed

import android.graphics.Bitmap
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.R
import com.vallenor.library.databinding.ListitemNewsfeedBinding
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.Church
import com.vallenor.library.model.Event
import com.vallenor.library.model.Icon
import com.vallenor.library.model.PhotoAlbum
import com.vallenor.library.model.PrayRequest
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.model.Video
import com.vallenor.library.util.BannerHelper
import com.vallenor.library.util.DateUtils
import com.vallenor.library.util.ImageUtils
import com.vallenor.library.util.ThemeHelper
import java.nio.charset.Charset
import java.security.MessageDigest

class NewsFeedItemHolder(
    binding: ListitemNewsfeedBinding,
    fragment: NewsFeedFragment?,
    adapter: NewsFeedAdapter
)
    : AreaItemHolder<RecentEntry, ListitemNewsfeedBinding, NewsFeedAdapter, NewsFeedFragment>(binding, fragment, adapter)
{
    companion object
    {
        private val TAG = NewsFeedItemHolder::class.java.simpleName
        private const val DEBUG = false

        // The first banner size measured after a BannerHelper load, shared across all holders. It
        // stays -1 until that happens and serves both as the fallback layout size and as the size
        // restored on unbind.
        private var initialImageWidth = -1
        private var initialImageHeight = -1

        // One shared instance. Its equals and hashCode make any two instances equal, so Glide can
        // reuse cached results across rows.
        private val verticalImageTransformation = VerticalImageTransformation()
    }

    /**
     * Holds an HTML character reference that is rendered with Html.fromHtml at the end of
     * bindViewEntry. Null hides the action button.
     */
    private var actionIcon: String? = null
    private var actionIconColor = 0

    private fun bindEvent(church: Church)
    {
        actionIcon = "&#xf271;"

        // The cast holds because bindEvent is only reached from the Event branch in bindViewEntry.
        setActionButtonListener(church) {_: View? -> activity.addEventToCalendar(entry as Event) }
    }

    private fun bindPhotoAlbum(church: Church)
    {
        actionIcon = "&#xf083;"

        try
        {
            setActionButtonListener(church) {_: View? -> activity.handleClick(entry) }
        }
        catch (e: Exception)
        {
            Log.w(TAG, e)
        }
    }

    private fun bindPrayerWallPost(church: Church)
    {
        actionIcon = "&#xf08a;"

        // An already committed request gets a null listener, which disables the button and turns
        // it light gray.
        val listener: View.OnClickListener? = if((entry as PrayRequest).isAlreadyCommited) null else
        View.OnClickListener { _ ->
            // The request tapped, so the result can tell whether the holder still shows it.
            val prayRequest = entry as PrayRequest
            val data = fragment!!.prayerWallViewModel.commitToPray(church, prayRequest)

            // The holder may have been rebound to another entry before the result arrives, so the
            // row is updated only when a positive id comes back and the holder still shows the
            // same request.
            data.observe(fragment.viewLifecycleOwner) { commitRequestId ->
                if(commitRequestId > 0 && entry == prayRequest)
                {
                    fragment.owner?.infoToast(R.string.prayerwall_commit_to_pray_thank_you)

                    // setActionButtonListener only stores the color. notifyItemChanged makes the
                    // adapter rebind the row, so the disabled state is drawn by bindViewEntry.
                    setActionButtonListener(church, null)
                    adapter!!.notifyItemChanged(bindingAdapterPosition)
                }
            }
        }

        setActionButtonListener(church, listener)
    }

    private fun bindSharable(church: Church)
    {
        actionIcon = "&#xf045;"

        setActionButtonListener(church) {_: View? -> activity.shareEntry(entry) }
    }

    /**
     * The enabled state and color follow whether a listener is given: the church theme color when
     * clickable, light gray otherwise. The color is stored here but applied to the button text
     * only in bindViewEntry.
     */
    internal fun setActionButtonListener(church: Church, listener: View.OnClickListener?)
    {
        binding.action.setOnClickListener(listener)
        binding.action.isEnabled = listener != null

        actionIconColor = if(listener != null) church.themeColor else fragment!!.resources.getColor(R.color.lightGray)
    }

    public override fun bindViewEntry()
    {
        val church = entry!!.church
        // Returns without binding when getAreaById gives null, which leaves the row's views as
        // they were from its previous entry.
        val area = entry?.let { church.getAreaById(it.areaId) } ?: return

        // Give only the first item's vertical line a top margin
        binding.verticalLine.layoutParams = (binding.verticalLine.layoutParams as CoordinatorLayout.LayoutParams).apply {
            // The top margin is set on every bind, not only at position 0, because recycled
            // holders would otherwise keep a margin from an earlier position.
            topMargin = if (bindingAdapterPosition == 0) ThemeHelper.dipToPixels(30f).toInt() else 0
        }

        // Set icon
        binding.icon.background = ImageUtils.drawCircle(
            binding.root.context,
            ThemeHelper.dipToPixels(50f).toInt(),
            ThemeHelper.dipToPixels(50f).toInt(),
            church.themeColor
        )

        // Assumes every area has an icon.
        val drawable = area.icon!!.getDrawable(Icon.SIZE.ACTIVITY_ICON, binding.root.context.getColor(R.color.lightGray))

        binding.icon.colorFilter = church.themeComplementaryColorFilter
        binding.icon.setImageDrawable(drawable)

        // Set area/date text
        binding.area.text = area.title

        // Events use their own displayDate. Other entries format their date, and a null date gives
        // an empty string.
        val date = if (entry is Event) (entry as Event).displayDate else entry!!.date?.let {
            DateUtils.formatMediumDateTime(binding.root.context, it)
        } ?: ""

        binding.date.text = date

        // Set title text
        binding.title.text = entry!!.title

        // Set content text
        entry!!.contentOrSummary.let {
            // The test uses the plain text, but the view shows the HTML version.
            if(it.isNullOrBlank())
            {
                binding.content.visibility = View.GONE
            }
            else
            {
                binding.content.visibility = View.VISIBLE
                binding.content.text = entry!!.contentOrSummaryHTML
            }
        }

        // Handle image
        if(entry!!.hasImageURL())
        {
            // A width of 0 marks an image that failed before, because onError caches 0x0, so the
            // banner is hidden.
            var (width, height) = adapter!!.getCachedImageSize(entry!!.imageURL!!)

            if(width != 0)
            {
                // The tag holds the URL of the last load started into this banner, so rebinding
                // the same entry does not restart the load or reset the placeholder.
                if(entry!!.imageURL != binding.banner.tag)
                {
                    binding.bannerContainer.visibility = View.VISIBLE

                    binding.banner.tag = entry!!.imageURL
                    binding.banner.scaleType = ImageView.ScaleType.CENTER_CROP
                    binding.banner.setImageResource(R.drawable.image_placeholder)

                    // Set the size of the ImageView
                    binding.banner.layoutParams.also {
                        // A positive cached size is applied directly. For example, a cached
                        // 1080x540 sets the banner to 1080x540 before any pixels arrive, so the
                        // row keeps its height while loading.
                        if (width > 0)
                        {
                            it.width = width
                            it.height = height
                            binding.banner.layoutParams = it
                        }
                        // Otherwise fall back to the first measured banner size, if there is one
                        else if (initialImageHeight != -1)
                        {
                            it.width = initialImageWidth
                            it.height = initialImageHeight
                            binding.banner.layoutParams = it
                        }
                    }

                    // If a valid cached size was found then set the banner
                    if (width > 0)
                    {
                        // Glide is bound to the fragment so the request follows its lifecycle. The
                        // center crop runs before the vertical scaling transformation.
                        fragment!!.let {
                            Glide.with(it)
                                .load(entry!!.imageURL)
                                .centerCrop()
                                .placeholder(R.drawable.image_placeholder)
                                .transform(ThemeHelper.getCenterCropTransformation(), verticalImageTransformation)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(binding.banner)
                        }
                    }
                    else if(width == -1)
                    {
                        adapter.bannerHelper.setBanner(fragment!!, binding.cardView, entry!!.imageURL, object: BannerHelper.BannerListener
                        {
                            override fun onImageReceived(imageView: ImageView, bitmap: Bitmap, targetWidth: Int, targetHeight: Int)
                            {
                                // Caching the target size sends later binds of this URL down the
                                // Glide path with a known size.
                                adapter.setCachedImageSize(entry!!.imageURL!!, targetWidth, targetHeight)

                                // Only the first successful load records the banner's size, and
                                // that size is then shared by all holders.
                                if (initialImageWidth == -1)
                                {
                                    initialImageWidth = binding.banner.width
                                    initialImageHeight = binding.banner.height
                                }
                            }

                            override fun onImageReceivedCheck(imageView: ImageView, bitmap: Bitmap, url: String) : Boolean
                            {
                                val size = adapter.bannerHelper.getSourceImageSize(url)
                                // The image is accepted only if its source width is at least an
                                // eighth of the screen width. On a 1080 px screen that means a
                                // width of 135 px or more. An unknown source size returns false.
                                return size != null && size.width >= fragment.screenWidth / 8
                            }

                            override fun onError(bannerView: ImageView, url: String)
                            {
                                // Remember that this image doesn't load so we don't try again
                                adapter.setCachedImageSize(url, 0, 0)
                            }
                        })
                    }
                }
            }
            else
            {
                binding.bannerContainer.visibility = View.GONE
            }
        }
        else
        {
            binding.bannerContainer.visibility = View.GONE
        }

        // Recycled holders keep the previous entry's action, so the action state is cleared before
        // the per-type bind decides it again.
        binding.action.setOnClickListener(null)
        actionIcon = null
        actionIconColor = fragment!!.resources.getColor(R.color.lightGray)

        // Handle any special case items here (Video, Event, etc)
        if(entry is Video)
        {
            // Videos show a play overlay only when they have an image, and they never get an
            // action button because the when block is skipped.
            if((entry as Video).hasImageURL())
            {
                binding.playAction.visibility = View.VISIBLE
            }
            else
            {
                binding.playAction.visibility = View.GONE
            }
        }
        else
        {
            binding.playAction.visibility = View.GONE

            // Branches are tested in order, so an entry matching several types gets the action of
            // the first matching branch.
            when (entry)
            {
                is Event -> bindEvent(church)
                is RecentEntry.SharableItem -> bindSharable(church)
                is PrayRequest -> bindPrayerWallPost(church)
                is PhotoAlbum -> bindPhotoAlbum(church)
            }
        }

        if(actionIcon != null)
        {
            binding.action.visibility = View.VISIBLE
            binding.action.text = Html.fromHtml(actionIcon)
            binding.action.setTextColor(actionIconColor)
        }
        else
        {
            binding.action.visibility = View.GONE
        }
    }

    override fun onClick(v: View)
    {
        // A tap on the row itself goes to the activity, separately from the action button.
        entry?.let {
            activity.handleClick(it)
        }
    }

    override fun unbindViewEntry()
    {
        // Cancelling first keeps a late banner result from landing in a holder that is being
        // reused.
        adapter!!.bannerHelper.cancelBanner(binding.banner)

        // Restores the banner's visibility and the first measured size. If no size was measured
        // yet, -1 equals LayoutParams.MATCH_PARENT.
        binding.bannerContainer.visibility = View.VISIBLE
        binding.banner.layoutParams.width = initialImageWidth
        binding.banner.layoutParams.height = initialImageHeight

        super.unbindViewEntry()
    }

    /**
     * Scales the bitmap to a fixed width of 851 px while keeping its aspect ratio. For a 1200x600
     * source, newHeight = 851 * 0.5 = 425, giving 851x425. Sources under 106 px tall are returned
     * unchanged.
     */
    private class VerticalImageTransformation : BitmapTransformation()
    {
        companion object
        {
            private val ID = VerticalImageTransformation::class.java.canonicalName
            private val ID_BYTES = ID.toByteArray(Charset.forName("UTF-8"))
        }

        override fun equals(other: Any?) = other is VerticalImageTransformation
        override fun hashCode() = ID.hashCode()

        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap
        {
            val targetWidth = 851

            if(toTransform.height >= 106)
            {
                val sourceWidth = toTransform.width
                val sourceHeight = toTransform.height

                // Scale to the target width while preserving the aspect ratio
                val newHeight = (targetWidth * (sourceHeight.toDouble() / sourceWidth)).toInt()

                // Make sure the size isn't 0
                return if(newHeight > 0)
                {
                    // A filter value of false turns off bilinear filtering when scaling.
                    Bitmap.createScaledBitmap(toTransform, targetWidth, newHeight, false)
                }
                else
                {
                    Log.w(TAG, "ImageView has no size! targetWidth: $targetWidth, targetHeight: $newHeight")
                    // newHeight truncates to 0 for very wide images. For example, a 100000x106
                    // source gives 851 * 0.00106 ≈ 0.9, which becomes 0, so the source is returned
                    // as is.
                    toTransform
                }
            }
            else
            {
                Log.w(TAG, "Image too small! targetWidth: $targetWidth, sourceWidth: ${toTransform.height}")
                return toTransform
            }
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest)
        {
            // The disk cache key uses only the class name, which matches equals and hashCode
            // treating all instances as one transformation.
            messageDigest.update(ID_BYTES)
        }
    }
}
