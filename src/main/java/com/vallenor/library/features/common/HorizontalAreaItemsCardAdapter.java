/*
 * A RecyclerView adapter that reads its entries straight from the area whenever it counts or
 * binds, so it always reflects the area's current contents. Each card is inflated and forced to
 * the given pixel size before a holder wraps it, and every holder shares the fragment and click
 * listener.
 */
package com.vallenor.library.features.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.databinding.HorizontalCardListItemBinding;
import com.vallenor.library.model.Entry;

/**
 * The entries of a feed area as a horizontal strip of cards of a fixed size (maxWidth x maxHeight
 * pixels). A tap on a card hands its entry to the listener.
 */
public class HorizontalAreaItemsCardAdapter<T extends Entry> extends RecyclerView.Adapter<HorizontalCardHolder<T>> {

    private final ChurchActivity activity;
    private final AbstractFragment<?, ?> fragment;
    private final HorizontalCardListHolder.OnClickListener onClickListener;
    private final int maxWidth;
    private final int maxHeight;
    private final AbstractBasicFeedArea<T> area;

    public HorizontalAreaItemsCardAdapter(ChurchActivity activity, AbstractFragment<?, ?> fragment,
                                          HorizontalCardListHolder.OnClickListener onClickListener,
                                          int maxWidth, int maxHeight, AbstractBasicFeedArea<T> area) {
        this.activity = activity;
        this.fragment = fragment;
        this.onClickListener = onClickListener;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.area = area;
    }

    @NonNull
    @Override
    public HorizontalCardHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        HorizontalCardListItemBinding binding = HorizontalCardListItemBinding.inflate(LayoutInflater.from(activity), parent, false);
        ViewGroup.LayoutParams params = binding.getRoot().getLayoutParams();
        // Overwrites the layout's own size, so every card has exactly the size passed to the
        // constructor.
        params.width = maxWidth;
        params.height = maxHeight;
        binding.getRoot().setLayoutParams(params);
        return new HorizontalCardHolder<>(fragment, onClickListener, binding, null);
    }

    @Override
    public void onBindViewHolder(@NonNull HorizontalCardHolder<T> holder, int position) {
        // With a null area getItemCount is 0, so no position is bound at all.
        holder.bindView(area != null ? area.getEntryAt(position) : null, position);
    }

    @Override
    public int getItemCount() {
        // Asked afresh on each call; after the area's entries change, the adapter must still be
        // notified for the strip to redraw.
        return area != null ? area.getEntriesCount() : 0;
    }
}
