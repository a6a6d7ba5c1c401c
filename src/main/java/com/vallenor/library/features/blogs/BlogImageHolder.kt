/*
 * Binds a blog entry into a generic image row. It makes the image visible and loads the entry's
 * imageURL through setSmallImage, then sets the title. The author is shown only when it has
 * non-blank text, and the second description line is hidden every time.
 */
package com.vallenor.library.features.blogs

import android.view.View

import com.vallenor.library.databinding.ListitemGenericImageBinding
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.BlogEntry

class BlogImageHolder(binding: ListitemGenericImageBinding?, fragment: BlogFragment?) : AreaItemHolder<BlogEntry, ListitemGenericImageBinding, BlogEntryAdapter, BlogFragment>(binding, fragment) {

    override fun bindViewEntry() {
        (binding!!).itemImage.visibility = View.VISIBLE
        setSmallImage(fragment, (entry!!).imageURL, binding.itemImage)
        binding.itemTitle.text = (entry!!).title
        if ((entry!!).author == null || (entry!!).author!!.isBlank()) {
            binding.itemDescription1.visibility = View.GONE
        }
        else {
            binding.itemDescription1.visibility = View.VISIBLE
            binding.itemDescription1.text = (entry!!).author
        }
        // Blog rows have no second description, so this line is hidden on every bind, whatever a
        // recycled view showed before.
        binding.itemDescription2.visibility = View.GONE
    }
}
