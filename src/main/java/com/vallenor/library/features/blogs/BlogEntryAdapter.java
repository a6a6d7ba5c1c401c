/*
 * Builds blog list rows, choosing the row layout from the blogs area's thumbnail setting each time
 * a new holder is requested.
 */
package com.vallenor.library.features.blogs;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.area.BlogsArea;
import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.databinding.ListitemGenericImageBinding;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.features.common.StylableAreaItemsAdapter;
import com.vallenor.library.model.BlogEntry;

public class BlogEntryAdapter extends StylableAreaItemsAdapter<BlogEntry, BlogsArea, AreaItemHolder<BlogEntry, ? extends ViewBinding, BlogEntryAdapter, BlogFragment>, BlogFragment> {

    public BlogEntryAdapter(BlogFragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public AreaItemHolder<BlogEntry, ? extends ViewBinding, BlogEntryAdapter, BlogFragment> onCreateListViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // With thumbnails on, rows use the image layout and a BlogImageHolder that gets only the
        // fragment; otherwise the date layout and a BlogDetailHolder that also gets this adapter.
        // The viewType argument plays no part in the choice.
        if (getArea().isShowThumbnails()) {
            ListitemGenericImageBinding binding = ListitemGenericImageBinding.inflate(inflater, parent, false);
            return new BlogImageHolder(binding, fragment);
        } else {
            ListitemGenericDateBinding binding = ListitemGenericDateBinding.inflate(inflater, parent, false);
            return new BlogDetailHolder(binding, fragment, this);
        }
    }
}
