/*
 * Feeds the sermon series list, a grid or list of series. It can add one "continue listening" row
 * at position 0. While that row is shown, every adapter position is one past the base adapter's
 * index, so getItem, getItemCount, the item id, the view type and the span all handle position 0
 * first. In DOWNLOADS mode the series are filtered by the area ids of completed download records.
 * Those ids come from an observer on the activity-wide DownloadItemViewModel, and a change to them
 * reloads the list while that mode is on.
 */
package com.vallenor.library.features.sermonseries;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.tonyodev.fetch2.Status;
import com.vallenor.library.LibApplication;
import com.vallenor.library.area.SermonSeriesArea;
import com.vallenor.library.area.SermonSeriesListArea;
import com.vallenor.library.databinding.ListitemGenericImageTitleBinding;
import com.vallenor.library.databinding.ListitemSermonserieslistLastplayedBinding;
import com.vallenor.library.downloadManager.DownloadItemViewModel;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.features.common.StylableAreaItemsAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The series of a sermon series list, all of them or only those with downloaded episodes, with
 * an optional first "continue listening" row (SermonSeriesLastPlayedHolder) for the episode the
 * fragment chose.
 */
public class SermonSeriesListAdapter extends StylableAreaItemsAdapter<SermonSeriesArea, SermonSeriesListArea,
        AreaItemHolder<SermonSeriesArea, ? extends ViewBinding, SermonSeriesListAdapter, SermonSeriesListFragment>, SermonSeriesListFragment> {

    /**
     * ALL shows every series of the list area. DOWNLOADS keeps only series with a completed
     * download.
     */
    public enum DISPLAY_FILTER {ALL, DOWNLOADS}

    private static final int VIEWTYPE_LAST_PLAYED = 2;

    private DISPLAY_FILTER displayFilter;
    /**
     * Whether position 0 is the "continue listening" row. It is changed only by showLastPlayedItem
     * and hideLastPlayedItem, which also send the matching insert, change or remove notice.
     */
    private boolean showLastPlayedItem = false;
    /** The ids of the series with a completed download. */
    private final Set<String> downloadedAreaIds = new HashSet<>();

    public SermonSeriesListAdapter(SermonSeriesListFragment fragment, DISPLAY_FILTER displayFilter) {
        super(fragment);
        this.displayFilter = displayFilter;
        String churchId = fragment.requireArguments().getString(LibApplication.XTRA_CHURCH_ID);
        // The view model comes from the activity, so this adapter shares its download records with
        // the activity's other users of DownloadItemViewModel. The observer stops with the
        // fragment.
        new ViewModelProvider(fragment.requireActivity()).get(DownloadItemViewModel.class)
                .getDownloadItems(churchId).observe(fragment, items -> {
                    downloadedAreaIds.clear();
                    for (DownloadItem item : items) {
                        // Records without an area id cannot be matched to a series and are
                        // skipped.
                        if (item.getDownloadStatus() == Status.COMPLETED.getValue() && item.getAreaId() != null) {
                            downloadedAreaIds.add(item.getAreaId());
                        }
                    }
                    // In ALL mode the list does not depend on downloads, so a change in the
                    // records does not reload it.
                    if (this.displayFilter == DISPLAY_FILTER.DOWNLOADS) {
                        refreshContent();
                    }
                });
    }

    public DISPLAY_FILTER getDisplayFilter() {
        return displayFilter;
    }

    /**
     * Shows all series, or only those with downloads, at once.
     */
    public void setDisplayFilter(DISPLAY_FILTER displayFilter) {
        // The new filter applies at once: refreshContent filters the area's entries again.
        this.displayFilter = displayFilter;
        refreshContent();
    }

    /**
     * Takes the area's series again, through the filter.
     */
    public void refreshContent() {
        if (getArea() != null) {
            // The area's entries are copied and sent through setItems, so the current filter
            // applies. The whole list may change, hence notifyDataSetChanged.
            setItems(new ArrayList<>(getArea().getEntries()));
            notifyDataSetChanged();
        }
    }

    @Override
    public void setItems(List<SermonSeriesArea> data) {
        // Null data and the ALL filter go to the base class unfiltered.
        if (data == null || displayFilter != DISPLAY_FILTER.DOWNLOADS) {
            super.setItems(data);
            return;
        }
        List<SermonSeriesArea> downloaded = new ArrayList<>();
        for (SermonSeriesArea series : data) {
            // A series stays when some completed record has an area id equal to the series id.
            if (downloadedAreaIds.contains(series.getId())) {
                downloaded.add(series);
            }
        }
        super.setItems(downloaded);
    }

    /**
     * Adds the "continue listening" row, or rebinds it when shown already.
     *
     * @return true when the row was added
     */
    public boolean showLastPlayedItem() {
        // Calling this a second time does not insert a second row. It only rebinds position 0 and
        // returns false.
        if (showLastPlayedItem) {
            notifyItemChanged(0);
            return false;
        }
        showLastPlayedItem = true;
        // Setting the flag before the insert notice makes getItemCount already count the new row
        // when the RecyclerView asks.
        notifyItemInserted(0);
        return true;
    }

    public void hideLastPlayedItem() {
        if (showLastPlayedItem) {
            showLastPlayedItem = false;
            // The row is removed only if it is shown, so calling this twice sends no second
            // removal.
            notifyItemRemoved(0);
        }
    }

    public boolean isShowLastPlayedItem() {
        return showLastPlayedItem;
    }

    /**
     * The grid columns an item takes: the "continue listening" row takes the whole width.
     */
    public int getItemSpan(int position) {
        // The span depends on the current layout manager. A missing recycler view or a layout
        // manager that is not a grid gives every item a span of 1.
        RecyclerView.LayoutManager layoutManager = fragment.mRecyclerView != null ? fragment.mRecyclerView.getLayoutManager() : null;
        // With a grid of 3 columns, the "continue listening" row takes 3 and each series takes 1.
        if (showLastPlayedItem && position == 0 && layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        return 1;
    }

    /**
     * The series at the adapter position (past the "continue listening" row), null for that row.
     */
    @Override
    public SermonSeriesArea getItem(int position) {
        // With the row shown, position 3 maps to the base adapter's item 2, and position 0 gives
        // null.
        if (showLastPlayedItem) {
            return position > 0 ? super.getItem(position - 1) : null;
        }
        return super.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Adds one to the base count only while the row is shown. For example, 5 series give 6
        // positions.
        return super.getItemCount() + (showLastPlayedItem ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // The "continue listening" row always has the id 0.
        return showLastPlayedItem && position == 0 ? 0 : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only while the row is shown, gets the "continue listening" view
        // type.
        return showLastPlayedItem && position == 0 ? VIEWTYPE_LAST_PLAYED : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public AreaItemHolder<SermonSeriesArea, ? extends ViewBinding, SermonSeriesListAdapter, SermonSeriesListFragment> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The "continue listening" type is built here. Every other type goes to the base class.
        if (viewType == VIEWTYPE_LAST_PLAYED) {
            return new SermonSeriesLastPlayedHolder(ListitemSermonserieslistLastplayedBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false), fragment);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull AreaItemHolder<SermonSeriesArea, ? extends ViewBinding, SermonSeriesListAdapter, SermonSeriesListFragment> holder, int position) {
        // The "continue listening" row has no series, so it is bound with null.
        if (holder instanceof SermonSeriesLastPlayedHolder) {
            holder.bindView(null, position);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @NonNull
    @Override
    public AreaItemHolder<SermonSeriesArea, ? extends ViewBinding, SermonSeriesListAdapter, SermonSeriesListFragment> onCreateListViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Builds the holder for the series rows, with an image and a title.
        return new SermonSeriesListItemHolder(ListitemGenericImageTitleBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false), fragment);
    }
}
