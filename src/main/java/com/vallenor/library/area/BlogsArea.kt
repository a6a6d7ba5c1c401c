package com.vallenor.library.area

import com.vallenor.library.features.blogs.BlogFragment
import com.vallenor.library.features.blogs.BlogsRepository
import com.vallenor.library.model.BlogEntry
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

import org.w3c.dom.Element

/**
 * The church's blog: an Atom feed of posts (BlogsRepository), each opening its web page.
 * The element's `hideDate="true"` hides the posts' dates in the list.
 */
class BlogsArea(church: Church, id: String) : AbstractStylableFeedArea<BlogEntry, BlogFragment>(
    church = church,
    areaType = AREA_TYPE,
    id = id,
    defaultFeedHref = ""
) {

    var isHideDate = false
        private set

    /**
     * BlogsRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is BlogEntry.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<BlogEntry>, BlogEntry> =
        BlogsRepository as FeedRepository<AbstractBasicFeedArea<BlogEntry>, BlogEntry>

    override fun getFragment(): BlogFragment? {
        val fragment = BlogFragment()
        fragment.arguments = arguments
        return fragment
    }

    override fun initFromXML(e: Element) {
        super.initFromXML(e)

        // Only "true", in any letter case, hides dates.
        isHideDate = e.getAttribute("hideDate").toBoolean()
    }

    companion object {
        const val AREA_TYPE = "blog"
    }
}
