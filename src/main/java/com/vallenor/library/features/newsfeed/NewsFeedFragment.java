package com.vallenor.library.features.newsfeed;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.vallenor.library.area.NewsFeedArea;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.prayerwall.PrayerWallViewModel;
import com.vallenor.library.model.RecentEntry;

/**
 * The news feed: a timeline of the recent entries of all the church's areas
 * (NewsFeedItemHolder), each with the action of its kind; a tap opens the entry in its area.
 */
public class NewsFeedFragment extends AbstractPullToRefreshListAreaFragment<RecentEntry, NewsFeedArea, NewsFeedFragment, NewsFeedItemHolder> {

    private PrayerWallViewModel prayerWallViewModel;

    public static NewsFeedFragment newInstance(Bundle args) {
        NewsFeedFragment fragment = new NewsFeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AbstractAreaItemsAdapter<RecentEntry, NewsFeedArea, NewsFeedItemHolder, ? extends AbstractPullToRefreshListAreaFragment<RecentEntry, NewsFeedArea, NewsFeedFragment, NewsFeedItemHolder>> createAdapter(Bundle savedInstanceState) {
        return new NewsFeedAdapter(this);
    }

    /**
     * "Commit to pray" of the prayer requests in the feed.
     */
    @NonNull
    public PrayerWallViewModel getPrayerWallViewModel() {
        if (prayerWallViewModel == null) {
            prayerWallViewModel = new ViewModelProvider(this).get(PrayerWallViewModel.class);
        }
        return prayerWallViewModel;
    }

    /**
     * The screen's width in pixels (banners much narrower than it are not shown).
     */
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
