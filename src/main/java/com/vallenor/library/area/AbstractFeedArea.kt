package com.vallenor.library.area

import android.os.Bundle

import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry

/**
 * A feed area with a screen of its own: the fragment of type F lists the entries of type I.
 */
abstract class AbstractFeedArea<I : Entry, F>(
    church: Church,
    type: String,
    id: String,
    feedURL: String?
) : AbstractBasicFeedArea<I>(church, type, id, feedURL), AbstractArea.FragmentProviderArea<F> {

    abstract override fun getFragment(): F?

    /**
     * A feed area whose entries open in a detail fragment of type F.
     */
    interface ItemDetailFragmentProvider<F> {
        /**
         * @param args the arguments of the entry to show
         */
        fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<F>
    }
}
