/*
 * Card holder for horizontal lists: bindView shows an item's title and, when it has one, its image
 * loaded with Glide, or a loading title for a null item. The last bound item is kept for clicks,
 * which go to a HorizontalCardListHolder listener given at construction. The three protected
 * getters let subclasses change the title and image for each item and index.
 */
package com.vallenor.library.features.common;

import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.vallenor.library.R;
import com.vallenor.library.databinding.HorizontalCardListItemBinding;
import com.vallenor.library.model.Entry;

public class HorizontalCardHolder<I extends Entry>
        extends AbstractViewHolder<HorizontalCardListItemBinding> {
    private static final boolean DEBUG = false;
    private static final String TAG = "HorizontalCardHolder";
    private final AbstractFragment<?, ?> fragment;
    private final HorizontalCardListHolder.OnClickListener onClickListener;
    /**
     * Item from the last bindView, or null while the card shows the loading state; it is passed as
     * it is to the click listener.
     */
    private I horozontalItem;

    public HorizontalCardHolder(AbstractFragment<?, ?> fragment,
                                View view, Bundle savedInstanceState) {
        super(HorizontalCardListItemBinding.bind(view));
        this.fragment = fragment;
        // No listener is given here, so the row takes no clicks, as the View-only base
        // constructor would leave it.
        itemView.setOnClickListener(null);
        this.onClickListener = null;
    }

    public HorizontalCardHolder(AbstractFragment<?, ?> fragment,
                                HorizontalCardListHolder.OnClickListener onClickListener,
                                HorizontalCardListItemBinding binding,
                                Bundle savedInstanceState) {
        super(binding);
        this.fragment = fragment;
        this.onClickListener = onClickListener;
    }

    public void bindView(I item, int index) {
        horozontalItem = item;
        // Each bind makes the row clickable and enabled again, whatever an earlier use of this
        // view left behind.
        this.itemView.setClickable(true);
        this.itemView.setEnabled(true);
        if (horozontalItem != null) {
            binding.title.setText(getItemTitle(item, index));
            if (hasItemImageUrl(item, index)) {
                // Clearing first keeps the previous item's picture off this card while the new
                // image loads.
                binding.image.setImageDrawable(null);

                Glide.with(fragment)
                        .load(getItemImageUrl(item, index))
                        .centerCrop()
                        .into(binding.image);
            } else {
                // Cancels the previous item's load, which would otherwise still land here.
                Glide.with(fragment).clear(binding.image);
                binding.image.setImageDrawable(null);
            }
        } else {
            // A null item gets the loading text, and any pending image load is cancelled, so the
            // card shows empty rather than stale.
            binding.title.setText(R.string.loading);
            Glide.with(fragment).clear(binding.image);
            binding.image.setImageDrawable(null);
        }
    }

    protected String getItemImageUrl(I item, int index) {
        return item.getImageURL();
    }

    protected String getItemTitle(I item, int index) {
        return item.getTitle();
    }

    protected boolean hasItemImageUrl(I item, int index) {
        return item.hasImageURL();
    }

    /**
     * Called when a view created by this holder has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // horozontalItem can be null if the card is tapped while it shows the loading state.
        onClickListener.onClick(horozontalItem);
    }
}
