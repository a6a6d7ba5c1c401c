/*
 * Blog list screen: the generic styled pull-to-refresh list fragment, given an adapter that builds
 * its rows from the blogs area.
 */
package com.vallenor.library.features.blogs;

import android.os.Bundle;

import androidx.viewbinding.ViewBinding;

import com.vallenor.library.area.BlogsArea;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.features.common.StylableAbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.BlogEntry;

public class BlogFragment extends StylableAbstractPullToRefreshListAreaFragment<BlogEntry, BlogsArea, BlogFragment, AreaItemHolder<BlogEntry, ? extends ViewBinding, BlogEntryAdapter, BlogFragment>> {

    private static final String TAG = "BlogFragment";

    @Override
    protected BlogEntryAdapter createListAdapter(Bundle savedInstanceState) {
        // Each call builds a new adapter bound to this fragment; the saved state is not used.
        return new BlogEntryAdapter(this);
    }

}
