/*
 * Fills a generic image list row from a Video: its image, title, an optional author line and the
 * date in medium format.
 */
package com.vallenor.library.features.videos

import android.view.View
import com.vallenor.library.databinding.ListitemGenericImageBinding
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.Video
import com.vallenor.library.util.DateUtils

class VideoHolder (binding: ListitemGenericImageBinding, fragment: VideosFragment): AreaItemHolder<Video, ListitemGenericImageBinding, VideoAdapter, VideosFragment>(binding, fragment) {
    override fun bindViewEntry() {
        binding.itemImage.visibility = View.VISIBLE
        setSmallImage(fragment, entry!!.imageURL, binding.itemImage)
        binding.itemTitle.text = entry!!.title
        // A null author clears the text and hides the row, so a recycled row never keeps an
        // earlier video's author.
        binding.itemDescription1.text = if (entry!!.author != null) entry!!.author else ""
        binding.itemDescription1.visibility = if (entry!!.author != null) View.VISIBLE else View.GONE
        binding.itemDescription2.text = DateUtils.formatMediumDate(activity, entry!!.date)
    }
}
