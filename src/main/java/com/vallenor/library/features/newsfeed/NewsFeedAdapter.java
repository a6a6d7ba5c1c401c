package com.vallenor.library.features.newsfeed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vallenor.library.area.NewsFeedArea;
import com.vallenor.library.databinding.ListitemNewsfeedBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.model.RecentEntry;
import com.vallenor.library.util.BannerHelper;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * The rows of the news feed, with the banner loader of their images and the sizes of the banners
 * already loaded (per URL), so that rows scrolled back into view keep their size.
 */
public class NewsFeedAdapter extends AbstractAreaItemsAdapter<RecentEntry, NewsFeedArea, NewsFeedItemHolder, NewsFeedFragment> {

    private static final Pair<Integer, Integer> UNKNOWN_SIZE = new Pair<>(-1, -1);

    private final BannerHelper bannerHelper;
    private final Map<String, Pair<Integer, Integer>> imageSizes = new HashMap<>();

    public NewsFeedAdapter(NewsFeedFragment fragment) {
        super(fragment);
        bannerHelper = new BannerHelper(fragment.owner);
    }

    @NonNull
    public BannerHelper getBannerHelper() {
        return bannerHelper;
    }

    /**
     * The banner size of the image: (-1, -1) while unknown, (0, 0) when it failed to load.
     */
    @NonNull
    public Pair<Integer, Integer> getCachedImageSize(@NonNull String url) {
        Pair<Integer, Integer> size = imageSizes.get(url);
        return size != null ? size : UNKNOWN_SIZE;
    }

    public void setCachedImageSize(@NonNull String url, int width, int height) {
        imageSizes.put(url, new Pair<>(width, height));
    }

    @NonNull
    @Override
    public NewsFeedItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NewsFeedItemHolder(ListitemNewsfeedBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false), fragment, this);
    }
}
