/*
 * Generic row holder for an area's entries: the adapter calls bindView to attach an entry,
 * subclasses fill their views in bindViewEntry, and a tap hands the bound entry to the fragment's
 * selectEntry. unbindViewEntry drops the entry when the row is recycled, so a tap on a recycled
 * row selects nothing.
 */
package com.vallenor.library.features.common;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.model.Entry;

/**
 * Holder for an area entry; a click selects the bound entry in the fragment.
 */
public class AreaItemHolder<I extends Entry, VDB extends ViewBinding, A extends AbstractAreaItemsAdapter<I, ?,?,?>, F extends AbstractPullToRefreshListAreaFragment<I, ?,?,?>>
        extends AbstractViewHolder<VDB> {
    private static final String TAG = "AreaItemHolder";
    private static final boolean DEBUG = false;
    protected final ChurchActivity activity;
    protected final F fragment;
    protected final A adapter;
    protected I entry;
    protected int viewHolderPosition;

    public AreaItemHolder(View itemView, F fragment, A adapter) {
        super(itemView);
        // The fragment must already be attached to a ChurchActivity when the holder is built; the
        // cast runs once, here.
        activity = (ChurchActivity) fragment.getActivity();
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public AreaItemHolder(VDB binding, F fragment) {
        // Leaves adapter null, so holders built this way must not use it.
        this(binding, fragment, null);
    }

    public AreaItemHolder(VDB binding, F fragment, A adapter) {
        super(binding);
        activity = (ChurchActivity) fragment.getActivity();
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public void bindView(I entry, int viewHolderPosition) {
        this.entry = entry;
        if (entry != null) {
            // The position argument is ignored in favour of the holder's current binding position;
            // with a null entry, bindViewEntry is skipped and the old position is kept.
            this.viewHolderPosition = getBindingAdapterPosition();
            bindViewEntry();
        }
    }

    public void bindViewEntry() {
        // sub classes override
    }

    public I getEntry() {
        return entry;
    }

    /**
     * Called when a view created by this holder has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (entry != null) {
            fragment.selectEntry(entry);
        }
    }

    public void unbindViewEntry() {
        entry = null;
    }

}
