package com.vallenor.library.features.videos;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vallenor.library.area.VideosArea;
import com.vallenor.library.databinding.ListitemGenericImageBinding;
import com.vallenor.library.features.common.StylableAreaItemsAdapter;
import com.vallenor.library.model.Video;

/**
 * Video list adapter: thumbnail rows in a list (VideoHolder), tiles in a grid.
 */
public class VideoAdapter extends StylableAreaItemsAdapter<Video, VideosArea, VideoHolder, VideosFragment> {

    private final VideosFragment rowsFragment;

    /**
     * @param fragment     the list screen, whose area the adapter shows
     * @param rowsFragment the screen the rows hand their taps to
     */
    public VideoAdapter(VideosFragment fragment, VideosFragment rowsFragment) {
        super(fragment);
        this.rowsFragment = rowsFragment;
    }

    @NonNull
    @Override
    public VideoHolder onCreateListViewHolder(@NonNull ViewGroup parent, int viewType) {
        ListitemGenericImageBinding binding = ListitemGenericImageBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new VideoHolder(binding, rowsFragment);
    }
}
