/*
 * Lists an area's videos in a styleable pull-to-refresh list. The fragment only supplies the
 * arguments factory and a VideoAdapter.
 */
package com.vallenor.library.features.videos;

import android.os.Bundle;

import com.vallenor.library.area.VideosArea;
import com.vallenor.library.features.common.StylableAbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.Video;

public class VideosFragment extends StylableAbstractPullToRefreshListAreaFragment<Video, VideosArea, VideosFragment, VideoHolder> {

    private static final String TAG = "VideosFragment";
    private static final boolean DEBUG = false;

    @Override
    protected VideoAdapter createListAdapter( Bundle savedInstanceState){
        // The fragment is passed to the adapter twice, once in each constructor argument.
        return new VideoAdapter(this, this);
    }

    public static VideosFragment newInstance(Bundle args) {
        VideosFragment fragment = new VideosFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
