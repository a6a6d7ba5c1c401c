package com.vallenor.library.features.sermonseries;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.util.UnstableApi;

import com.vallenor.library.area.SermonSeriesArea;
import com.vallenor.library.downloadManager.DownloadItemViewModel;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.PodCast;

/**
 * The episodes of one sermon series (SermonSeriesPodcastHolder rows: play, download, progress),
 * all of them or, when the series list was showing downloads only, the downloaded ones.
 */
@UnstableApi
public class SermonSeriesFragment extends AbstractPullToRefreshListAreaFragment<PodCast, SermonSeriesArea, SermonSeriesFragment, SermonSeriesPodcastHolder> {

    /** The extra of the list's filter, "FILTER_BY_DOWNLOAD" or "FILTER_BY_ALL". */
    public static final String XTRA_FILTER = "com.vallenor.library.fragment.sermonseries.SermonSerieFragment.XTRA_FILTER";
    public static final String FILTER_BY_DOWNLOAD = "FILTER_BY_DOWNLOAD";

    public DownloadItemViewModel mDownloadItemViewModel;

    public static SermonSeriesFragment newInstance(Bundle args) {
        SermonSeriesFragment fragment = new SermonSeriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mDownloadItemViewModel = new ViewModelProvider(this).get(DownloadItemViewModel.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AbstractAreaItemsAdapter<PodCast, SermonSeriesArea, SermonSeriesPodcastHolder, SermonSeriesFragment> createAdapter(Bundle savedInstanceState) {
        boolean onlyDownloaded = getArguments() != null && FILTER_BY_DOWNLOAD.equals(getArguments().getString(XTRA_FILTER));
        return new SermonSeriesAdapter(this, onlyDownloaded);
    }

    /**
     * Stops a running download, or deletes a downloaded file, with its record.
     */
    public void cancelDownload(@Nullable DownloadItem downloadItem) {
        if (downloadItem != null && getChurch() != null && getArea() != null) {
            mDownloadItemViewModel.deleteDownloadItemsFromArea(getChurch(), getArea().getId(), downloadItem);
        }
    }
}
