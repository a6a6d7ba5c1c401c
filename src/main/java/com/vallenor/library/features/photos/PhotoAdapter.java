package com.vallenor.library.features.photos;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.area.PhotoAlbumArea;
import com.vallenor.library.databinding.ListitemGenericImageBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;

/**
 * The albums of a photos area, one PhotosHolder row each.
 */
public class PhotoAdapter extends AbstractAreaItemsAdapter<PhotoAlbumArea, AbstractFeedArea<PhotoAlbumArea, PhotosFragment>, PhotosHolder, PhotosFragment> {

    /**
     * The rows' fragment: they load their images in its lifecycle and hand their taps to it.
     */
    private final PhotosFragment rowsFragment;

    public PhotoAdapter(PhotosFragment fragment, PhotosFragment rowsFragment) {
        super(fragment);
        this.rowsFragment = rowsFragment;
    }

    @NonNull
    @Override
    public PhotosHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ListitemGenericImageBinding binding = ListitemGenericImageBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new PhotosHolder(binding, rowsFragment);
    }
}
