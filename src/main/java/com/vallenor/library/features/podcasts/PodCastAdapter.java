/*
 * Supplies podcast rows and keeps the current sort mode. changeSorting reorders the loaded items
 * in place and redraws them. PodCastDateHolder reads isSortByDate on each bind, so the date box
 * appears only in date order. The row layout for each new holder is chosen from the area's
 * thumbnail setting.
 */
package com.vallenor.library.features.podcasts;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.area.PodCastsArea;
import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.databinding.PodcastImageItemBinding;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.features.common.StylableAreaItemsAdapter;
import com.vallenor.library.model.PodCast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PodCastAdapter extends StylableAreaItemsAdapter<PodCast, PodCastsArea, AreaItemHolder<PodCast, ? extends ViewBinding,PodCastAdapter, PodCastsFragment>, PodCastsFragment> {
    private static final boolean DEBUG = false;
    private static final String TAG = PodCastAdapter.class.getSimpleName();

    /**
     * Starts as true, so date boxes show until changeSorting(false) is called.
     */
    private boolean sortByDate = true;

    public PodCastAdapter(PodCastsFragment fragment) {
        super(fragment);
    }

    public void changeSorting(boolean sortByDate) {
        this.sortByDate = sortByDate;
        // With no items loaded, only the flag is stored and nothing is sorted; items loaded
        // afterwards are not sorted by this method.
        if (getItems() != null) {
            List items;
            Comparator sorter;
            if (this.sortByDate) {
                items = getItems();
                sorter = PodCast.Companion.getDATE_COMPARATOR();
            } else {
                items = getItems();
                sorter = PodCast.Companion.getTITLE_ALPHA_COMPARATOR();
            }
            // Sorting can move every row, so the whole data set is reported as changed.
            Collections.sort(items, sorter);
            notifyDataSetChanged();
        }
    }

    public boolean isSortByDate() {
        return sortByDate;
    }

    @NonNull
    @Override
    public AreaItemHolder<PodCast, ? extends ViewBinding, PodCastAdapter, PodCastsFragment> onCreateListViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is ignored; the layout depends only on isShowThumbnails at creation time, and
        // holders already created keep the layout they were built with.
        if (getArea().isShowThumbnails()) {
            PodcastImageItemBinding rowBinding = PodcastImageItemBinding.inflate(inflater, parent, false);
            return new PodCastImageHolder(rowBinding, fragment);
        } else {
            ListitemGenericDateBinding rowBinding = ListitemGenericDateBinding.inflate(inflater, parent, false);
            // Only the date holder receives the adapter, because it queries isSortByDate when
            // binding.
            return new PodCastDateHolder(rowBinding, fragment, this);
        }
    }
}
