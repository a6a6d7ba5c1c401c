/*
 * A grid tile holder that takes the area's colours once, when it is created, and fills the image
 * and title on each bind.
 */
package com.vallenor.library.features.common;

import com.vallenor.library.area.AbstractStylableFeedArea;
import com.vallenor.library.databinding.ListitemGenericGridBinding;
import com.vallenor.library.model.Entry;

/**
 * Grid tile of a stylable area: the entry's image with its title below, in the area's grid
 * background and text colours.
 */
public class StylableGridItemHolder<I extends Entry, A extends AbstractAreaItemsAdapter<I, ?, ?, ?>, F extends AbstractPullToRefreshListAreaFragment<I, ?, ?, ?>>
        extends AreaItemHolder<I, ListitemGenericGridBinding, A, F> {

    public StylableGridItemHolder(ListitemGenericGridBinding binding, F fragment, A adapter) {
        super(binding, fragment, adapter);
        // The cast requires the fragment's area to be a stylable feed area; without an area the
        // layout's own colours stay.
        AbstractStylableFeedArea<?, ?> area = (AbstractStylableFeedArea<?, ?>) fragment.getArea();
        if (area != null) {
            binding.getRoot().setBackgroundColor(area.getBackgroundColor());
            binding.itemTitle.setTextColor(area.getTextColor());
        }
    }

    @Override
    public void bindViewEntry() {
        // Only the image and title change as the holder is reused; the colours stay as set when it
        // was made.
        setSmallImage(fragment, entry.getImageURL(), binding.itemImage);
        binding.itemTitle.setText(entry.getTitle());
    }
}
