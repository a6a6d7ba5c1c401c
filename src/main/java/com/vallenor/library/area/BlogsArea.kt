package com.vallenor.library.area

import android.os.Bundle

import com.vallenor.library.LibApplication
import com.vallenor.library.features.WebBrowserFragment
import com.vallenor.library.features.blogs.BlogFragment
import com.vallenor.library.features.blogs.BlogsRepository
import com.vallenor.library.model.BlogEntry
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

import org.w3c.dom.Element

/**
 * The church's blog: an Atom feed of posts (BlogsRepository), each opening its web page in the
 * in-app browser.
 * The element's `hideDate="true"` hides the posts' dates in the list. The list pages as it is
 * scrolled (BlogsRepository asks for 20 posts a page).
 */
class BlogsArea(church: Church, id: String) : AbstractStylableFeedArea<BlogEntry, BlogFragment>(
    church = church,
    areaType = AREA_TYPE,
    id = id,
    defaultFeedHref = ""
), AbstractFeedArea.ItemDetailFragmentProvider<WebBrowserFragment<*>>, AbstractArea.SupportsLoadMore {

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

    /**
     * The post named by the arguments' entry id, on its link.
     */
    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<WebBrowserFragment<*>> {
        return object : AbstractArea.FragmentProviderArea<WebBrowserFragment<*>> {
            override fun getFragment(): WebBrowserFragment<*> {
                val entry = args?.getString(LibApplication.XTRA_ENTRY_ID)?.let { getEntryById(it) }
                return WebBrowserFragment.newInstance(entry?.gotoUrl, id)
            }
        }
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
