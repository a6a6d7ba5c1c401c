/*
 * Shows the photos of one album in a three-column pull-to-refresh grid and opens a viewer when a
 * cell is tapped. The base fragment gets its adapter, layout manager and spacing decoration from
 * the overrides here. The nested adapter inflates one binding per cell, and each holder loads its
 * thumbnail with Glide. A tap on a cell goes back to the fragment's showPhoto, which starts
 * PhotosViewerActivity with the photo's arguments as extras. The column count of 3 is written both
 * in the layout manager and in the decorator, so the two must change together.
 */
package com.vallenor.library.features.photos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.vallenor.library.PhotosViewerActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.PhotoAlbumArea;
import com.vallenor.library.databinding.GriditemPhotoalbumBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.model.Photo;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.view.HideOnFailGlideTarget;
import com.vallenor.library.view.recyclerView.GridSpacingItemDecorator;
import com.vallenor.library.view.recyclerView.NpaGridLayoutManager;

public class PhotosAlbumFragment extends AbstractPullToRefreshListAreaFragment<Photo, PhotoAlbumArea, PhotosAlbumFragment, PhotosAlbumFragment.PhotosAlbumAdapter.PhotoAlbumHolder> {
    private static final boolean DEBUG = false;
    private static final String TAG = PhotosAlbumFragment.class.getSimpleName();

    @Override
    protected RecyclerView.ItemDecoration getGridItemDecoration(PhotoAlbumArea area) {
        // The spacing decorator is built for 3 columns, matching the span count in
        // getLayoutManager, with the gap size read from a dimension resource.
        return new GridSpacingItemDecorator(3, getResources().getDimensionPixelSize(R.dimen.photo_preview_margin));
    }

    /**
     * The extras are stored as fragment arguments, which the framework keeps when it re-creates
     * the fragment.
     */
    public static PhotosAlbumFragment newInstance(Bundle extras) {
        PhotosAlbumFragment fragment = new PhotosAlbumFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    protected static class PhotosAlbumAdapter extends AbstractAreaItemsAdapter<Photo, PhotoAlbumArea, PhotosAlbumAdapter.PhotoAlbumHolder, PhotosAlbumFragment> {

        public PhotosAlbumAdapter(PhotosAlbumFragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public PhotoAlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with attachToParent false lets the row's layout params resolve
            // against the RecyclerView, which attaches the view itself.
            GriditemPhotoalbumBinding rowBinding = GriditemPhotoalbumBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false
            );
            return new PhotoAlbumHolder(rowBinding, fragment);
        }

        static class PhotoAlbumHolder extends AreaItemHolder<Photo, GriditemPhotoalbumBinding, PhotosAlbumAdapter, PhotosAlbumFragment> implements View.OnClickListener {

            public PhotoAlbumHolder(GriditemPhotoalbumBinding binding, PhotosAlbumFragment fragment) {
                super(binding, fragment);
            }

            @Override
            public void bindView(Photo photo, int position) {
                // The bound photo is kept on the holder so onClick acts on whatever was bound
                // last; a recycled holder overwrites it here.
                entry = photo;
                // Visibility is set back on every bind because the view is recycled and the Glide
                // target below is handed this same view.
                binding.image.setVisibility(View.VISIBLE);

                // Glide.with(fragment) ties the request to the fragment's lifecycle; the image is
                // center-cropped first and its corners rounded afterwards.
                Glide.with(fragment)
                        .load(photo.getThumbnailURL())
                        .transform(ThemeHelper.getCenterCropTransformation(), ThemeHelper.getSmallRoundedCornersTransformation())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(new HideOnFailGlideTarget(binding.image));

            }

            @Override
            public void onClick(View view) {
                // Returns early unless isLiveFragment reports the activity and fragment as live,
                // so showPhoto and its startActivity are not reached from a stale view.
                if (!AbstractFragment.Companion.isLiveFragment(activity, fragment))
                    return;

                // entry is null until the first bindView, so a tap before any bind does nothing.
                if (entry != null) fragment.showPhoto(entry);
            }
        }
    }

    /**
     * The base class calls this to build the adapter; the extras are not needed for a photo grid.
     */
    @Override
    protected AbstractAreaItemsAdapter<Photo, PhotoAlbumArea, PhotosAlbumAdapter.PhotoAlbumHolder, ? extends AbstractPullToRefreshListAreaFragment<Photo, PhotoAlbumArea, PhotosAlbumFragment, PhotosAlbumAdapter.PhotoAlbumHolder>> createAdapter(Bundle extras) {
        return new PhotosAlbumAdapter(this);
    }

    @Override
    protected LinearLayoutManager getLayoutManager() {
        // Created on the first call and cached in mLayoutManager, so every later call returns the
        // same instance: 3 columns, vertical, not reversed.
        if (mLayoutManager == null)
            mLayoutManager = new NpaGridLayoutManager(owner, 3, LinearLayoutManager.VERTICAL, false);
        return mLayoutManager;
    }

    /**
     * Fragment.startActivity needs the fragment to be attached, which is why the holder's onClick
     * checks liveness first.
     */
    public void showPhoto(Photo photo) {
        Intent intent = new Intent(owner, PhotosViewerActivity.class);
        intent.putExtras(photo.getArguments());
        startActivity(intent);
    }
}
