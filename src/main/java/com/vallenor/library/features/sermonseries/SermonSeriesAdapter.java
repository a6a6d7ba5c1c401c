/*
 * Lists the episodes of one sermon series. In download-only mode it observes the church's download
 * records and keeps the audio URLs of the completed ones. Every setItems call is then filtered
 * against that set. When the records change, the area's entries are filtered again and the list is
 * redrawn. Without that mode, the items pass through unchanged.
 */
package com.vallenor.library.features.sermonseries;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.media3.common.util.UnstableApi;

import com.tonyodev.fetch2.Status;
import com.vallenor.library.LibApplication;
import com.vallenor.library.area.SermonSeriesArea;
import com.vallenor.library.databinding.ListitemSermonSerieItemBinding;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.model.PodCast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The episodes of a sermon series, or only the downloaded ones.
 */
@UnstableApi
public class SermonSeriesAdapter extends AbstractAreaItemsAdapter<PodCast, SermonSeriesArea, SermonSeriesPodcastHolder, SermonSeriesFragment> {

    /**
     * Fixed at construction. Switching between all and downloaded episodes means building a new
     * adapter.
     */
    private final boolean onlyDownloaded;
    /** The audio URLs of the series' completed downloads. */
    private final Set<String> downloadedUrls = new HashSet<>();

    public SermonSeriesAdapter(SermonSeriesFragment fragment, boolean onlyDownloaded) {
        super(fragment);
        this.onlyDownloaded = onlyDownloaded;
        if (onlyDownloaded) {
            // The observer is tied to the fragment's lifecycle and only receives the download
            // records of the church named in the fragment's arguments.
            fragment.mDownloadItemViewModel.getDownloadItems(fragment.requireArguments().getString(LibApplication.XTRA_CHURCH_ID)).observe(fragment, items -> {
                downloadedUrls.clear();
                for (DownloadItem item : items) {
                    // A download counts only once it has completed. Queued, running or failed
                    // downloads keep the episode out of the list.
                    if (item.getDownloadStatus() == Status.COMPLETED.getValue()) {
                        downloadedUrls.add(item.getUrl());
                    }
                }
                // The records can arrive before the area is loaded. In that case the filtering
                // waits for the area's own setItems call.
                if (getArea() != null) {
                    // The entries are copied so that filtering never changes the area's own list.
                    setItems(new ArrayList<>(getArea().getEntries()));
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void setItems(List<PodCast> data) {
        // Null data and the show-all mode go to the base class untouched.
        if (data == null || !onlyDownloaded) {
            super.setItems(data);
            return;
        }
        List<PodCast> downloaded = new ArrayList<>();
        for (PodCast podCast : data) {
            // Episodes are matched by audio URL. Until the first download records arrive, the set
            // is empty and the filtered list is empty too.
            if (downloadedUrls.contains(podCast.getAudioURL())) {
                downloaded.add(podCast);
            }
        }
        super.setItems(downloaded);
    }

    @NonNull
    @Override
    public SermonSeriesPodcastHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SermonSeriesPodcastHolder(ListitemSermonSerieItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false), fragment);
    }
}
