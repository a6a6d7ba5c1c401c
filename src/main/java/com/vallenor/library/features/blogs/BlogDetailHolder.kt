/*
 * Fills a generic dated list row for a blog entry, with the month and day from its date, its
 * title, and its author in the first description line. The area's isHideDate flag is read twice:
 * once at construction, where its inverse goes to DateItemDetailHolder, and again on every bind.
 */
package com.vallenor.library.features.blogs

import android.text.format.DateFormat
import android.view.View

import com.vallenor.library.databinding.ListitemGenericDateBinding
import com.vallenor.library.features.common.DateItemDetailHolder
import com.vallenor.library.model.BlogEntry

class BlogDetailHolder(binding: ListitemGenericDateBinding, fragment: BlogFragment, adapter: BlogEntryAdapter) : DateItemDetailHolder<BlogEntry, BlogEntryAdapter, BlogFragment>(binding, fragment, !fragment.getArea()!!.isHideDate, false) {

    override fun bindViewEntry() {
        if (!fragment!!.getArea()!!.isHideDate) {
            // The "MMM" pattern gives the short month name and "dd" the zero-padded day, so 5
            // March shows as Mar and 05 in an English locale.
            binding.month.text = DateFormat.format("MMM", (entry!!).date)
            binding.day.text = DateFormat.format("dd", (entry!!).date)
        }

        binding.itemTitle.text = (entry!!).title
        // An author that is null or blank hides the line. Any other author makes it visible again,
        // since a recycled row may have been hidden.
        if ((entry!!).author == null || (entry!!).author!!.isBlank()) {
            binding.itemDescription1.visibility = View.GONE
        }
        else {
            binding.itemDescription1.visibility = View.VISIBLE
            binding.itemDescription1.text = (entry!!).author
        }
    }

}
