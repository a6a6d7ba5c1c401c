/*
 * Shows a feed row's entries as a horizontally scrolling RecyclerView of cards. `bindView` sizes
 * and pads that inner list from `pageMargin` and `topMargin`. It creates one card adapter and one
 * spacing decoration per holder on first need and reuses them on later binds. The three setters
 * only store values, which take effect at the next `bindView`. `createAdapter` is protected so a
 * subclass can supply its own card adapter, which receives the image size computed at the first
 * bind.
 */
package com.vallenor.library.features.common;

import android.graphics.Color;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.Config;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.databinding.HorizontalCardListBinding;
import com.vallenor.library.model.Entry;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.view.recyclerView.HorizontalSpacingtemDecorator;

public class HorizontalCardListHolder<I extends Entry, AD extends AbstractAreaItemsAdapter<I, ?, ?, ?>,
        F extends AbstractPullToRefreshListAreaFragment<I, ?, ?, ?>> extends AreaItemHolder<I, HorizontalCardListBinding, AD, F> {

    private static final String TAG = "HorizontalCardListHolder";
    private static final boolean DEBUG = false;
    /**
     * Pool read from the inner list on the first bind and set back on it at every later bind.
     */
    private RecyclerView.RecycledViewPool mRecycledViewPool;
    /**
     * Built once on the first bind, so it keeps the card size computed then even if the margins
     * change later.
     */
    private HorizontalAreaItemsCardAdapter<?> adapter;
    private int pageMargin;
    private RecyclerView.ItemDecoration horizontalItemOffsetDecoration;
    /**
     * Applied to the inner list at each bind; white until `setBackgroundColor` is called.
     */
    private int backgroundColor = Color.WHITE;
    private int topMargin;
    /**
     * Passed to the adapter so that card taps reach the owner of this holder.
     */
    private final OnClickListener onClickListener;
    private final AbstractBasicFeedArea<?> providerArea;

    @Override
    public void bindView(I item, int pos) {
        RecyclerView horizontalViewPager = binding.horizontalViewPager;
        horizontalViewPager.setBackgroundColor(backgroundColor);
        RecyclerView.LayoutManager layoutManager = horizontalViewPager.getLayoutManager();
        if (mRecycledViewPool == null){
            mRecycledViewPool = horizontalViewPager.getRecycledViewPool();
        }
        else {
            horizontalViewPager.setRecycledViewPool(mRecycledViewPool);
        }

        ViewGroup.LayoutParams layoutParams = horizontalViewPager.getLayoutParams();
        // Half the page margin; the side padding below subtracts half of it again. For example, a
        // `pageMargin` of 32 gives a margin of 16 and a side padding of 32 - 8 = 24.
        int margin = (int) (pageMargin / 2f);
        // extra spacing between viewpager items
        if (horizontalViewPager.getItemDecorationCount() == 0){
            horizontalViewPager.addItemDecoration(getHorizontalItemOffsetDecoration());
        }

        // Cards are 55% of the banner width less half the page margin. For example, a width of
        // 1000 with a margin of 32 gives 550 - 16 = 534 px, and a 16:9 image height of about 300
        // px.
        int maxImageViewWidth = (int) (Config.getBannerViewWidth(fragment.getActivity()) * 0.55f - pageMargin / 2);
        // 16:9 image plus title text and spacing
        int titleTextSize = fragment.getResources().getDimensionPixelSize(R.dimen.pagelayout_featuredcontent_horizontal_text_size);
        int maxImageViewHeight = (int) (maxImageViewWidth * 9f / 16f + titleTextSize + ThemeHelper.dipToPixels(10));

        // The sizes are only passed in here, so later binds cannot resize the cards of an existing
        // adapter.
        if (adapter == null){
            adapter = createAdapter((ChurchActivity) fragment.getActivity(), fragment, providerArea, onClickListener, maxImageViewWidth, maxImageViewHeight);
        }
        if (horizontalViewPager.getAdapter() != adapter){
            horizontalViewPager.setAdapter(adapter);
        }
        // The list is as tall as one card plus top and bottom padding; with the default
        // `topMargin` of 0 it is exactly one card tall.
        layoutParams.height = maxImageViewHeight + 2 * topMargin; // top and bottom margins
        horizontalViewPager.setLayoutParams(layoutParams);
        // Turning off clip-to-padding lets cards scroll through the side padding instead of being
        // cut at its edge.
        horizontalViewPager.setClipToPadding(false);
        horizontalViewPager.setPadding(pageMargin - (int) (margin / 2f), topMargin, pageMargin - (int) (margin / 2f), topMargin);
        horizontalViewPager.setHasFixedSize(true);
    }

    // leave open for overriding
    @NonNull
    protected HorizontalAreaItemsCardAdapter<?> createAdapter(ChurchActivity activity, AbstractPullToRefreshListAreaFragment<?, ?, ?, ?> fragment, AbstractBasicFeedArea<?> area, OnClickListener onClickListener, int maxImageViewWidth, int maxImageViewHeight) {
        return new HorizontalAreaItemsCardAdapter<>(activity, fragment, onClickListener, maxImageViewWidth, maxImageViewHeight, area);
    }

    /**
     * The decoration is built once, with a gap of a quarter of `detail_margin`; for example, 16 px
     * gives 16 / 2 / 2 = 4 px.
     */
    private RecyclerView.ItemDecoration getHorizontalItemOffsetDecoration() {
        if (horizontalItemOffsetDecoration == null){
            int normalOffset = fragment.getResources().getDimensionPixelSize(R.dimen.detail_margin);
            int smallOffset = normalOffset / 2;
            int additionalPaddingBetweenItems = (int) (smallOffset / 2f);
            horizontalItemOffsetDecoration = new HorizontalSpacingtemDecorator(additionalPaddingBetweenItems);
        }
        return horizontalItemOffsetDecoration;
    }

    /**
     * Starts with no top margin and a page margin equal to `detail_margin` until the setters
     * override them.
     */
    public HorizontalCardListHolder(HorizontalCardListBinding binding, F fragment, AbstractBasicFeedArea<I> providerArea, OnClickListener onClickListener) {
        super(binding, fragment);
        this.providerArea = providerArea;
        this.onClickListener = onClickListener;
        topMargin = 0;
        pageMargin = fragment.getResources().getDimensionPixelSize(R.dimen.detail_margin);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPageMargin(int margin) {
        this.pageMargin = margin;
    }

    public void setTopMargin(int topBottom) {
        this.topMargin = topBottom;
    }

    public interface OnClickListener {
        void onClick(Entry entry);
    }
}
