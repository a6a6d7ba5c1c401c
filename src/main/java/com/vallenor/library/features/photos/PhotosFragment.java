/*
 * Lists photo albums, each a PhotoAlbumArea item, on a pull-to-refresh list. The base fragment
 * calls createAdapter, which passes this fragment to both PhotoAdapter constructor arguments.
 * newInstance stores the given extras as the fragment's arguments.
 */
package com.vallenor.library.features.photos;

import android.os.Bundle;

import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.area.PhotoAlbumArea;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;

public class PhotosFragment extends AbstractPullToRefreshListAreaFragment<PhotoAlbumArea, AbstractFeedArea<PhotoAlbumArea, PhotosFragment>, PhotosFragment, PhotosHolder> {
    private static final boolean DEBUG = false;
    private static final String TAG = PhotosFragment.class.getSimpleName();

    @Override
    protected PhotoAdapter createAdapter(Bundle extras) {
        return new PhotoAdapter(this, this);
    }

    public static PhotosFragment newInstance(Bundle extras) {
        PhotosFragment fragment = new PhotosFragment();
        fragment.setArguments(extras);
        return fragment;
    }
}
