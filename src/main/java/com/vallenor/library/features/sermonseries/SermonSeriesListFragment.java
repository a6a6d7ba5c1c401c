/*
 * Lists a church's sermon series in a pull-to-refresh list or grid, with a menu toggle that
 * narrows it to series that have downloads and a context-menu action that deletes a series'
 * downloads. It also watches the church's download items and picks the most recently updated one
 * whose playback is in progress. It resolves that item's area through a separately keyed feed view
 * model, then finds the episode in that area's entries; the adapter can show this choice as an
 * extra first row. The grid's span lookup and item decoration treat that row separately. When the
 * downloads filter leaves nothing, a message sized to fill the space under the app bar replaces
 * the list.
 */
package com.vallenor.library.features.sermonseries;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.area.AbstractStylableFeedArea;
import com.vallenor.library.area.SermonSeriesArea;
import com.vallenor.library.area.SermonSeriesListArea;
import com.vallenor.library.downloadManager.DownloadItemViewModel;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.features.common.StylableAbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.common.StyleableGridItemDecoration;
import com.vallenor.library.model.Icon;
import com.vallenor.library.model.PodCast;
import com.vallenor.library.util.ChurchLogoLoadingTask;
import com.vallenor.library.view.AppBarLayoutNoEmptyScrollBehavior;
import com.vallenor.library.viewmodel.FeedAreaViewModel;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class SermonSeriesListFragment extends StylableAbstractPullToRefreshListAreaFragment
        <SermonSeriesArea, SermonSeriesListArea, SermonSeriesListFragment,
                AreaItemHolder<SermonSeriesArea, ? extends ViewBinding, SermonSeriesListAdapter, SermonSeriesListFragment>> {

    private static final String TAG = "SermonSeriesListFragment";

    private static final boolean DEBUG = false;
    /**
     * Put on the filter menu item while every series is listed; showDownloadedIcon takes its place
     * while only downloaded series are listed.
     */
    private final Icon showAllIcon = new Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf019);
    private final Icon showDownloadedIcon = new Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf0c2);
    private AppBarLayout mAppBarLayout;
    /**
     * True once an in-progress download has been resolved to a church area and handed on for
     * display; it decides whether hideLastPlayedItem must run when the choice is cleared, and
     * stops onItemsLoadComplete from repeating the lookup.
     */
    private boolean shownLastPlayed = false;
    @Nullable private DownloadItem lastPlayedItem = null;
    @Nullable private AbstractBasicFeedArea<PodCast> lastPlayedItemArea = null;
    @Nullable private PodCast lastPlayedSermon = null;
    /**
     * Kept under its own key on the owner, so it is separate from any other FeedAreaViewModel
     * there; it holds the area of the last played item.
     */
    private FeedAreaViewModel<AbstractBasicFeedArea<?>, ?> mLastPlayedSermonSerieAreaViewModel;
    private DownloadItemViewModel mLastPlayedItemViewModel;
    /**
     * Flipped only by the menu toggle; read when the adapter is created, when a series is opened
     * and when the empty message is checked.
     */
    private boolean showOnlyDownload = false;
    private View mTopView;
    private TextView mNoDownloadedMessage;
    private final Observer<AbstractBasicFeedArea> onLastPlayedPodcastAreaChange = new Observer<AbstractBasicFeedArea>() {
        @Override
        public void onChanged(AbstractBasicFeedArea area) {
            // The entries are observed with the fragment, not its view, as lifecycle owner, so
            // they keep being observed while the view is destroyed and rebuilt.
            if (area != null) {
                if (lastPlayedItem != null) {
                    area.getEntriesLiveData().observe(SermonSeriesListFragment.this, onLastPlayerSermonSeriesChange);
                }
            }
        }
    };
    private final Observer<List<PodCast>> onLastPlayerSermonSeriesChange = new Observer<List<PodCast>>() {
        @Override
        public void onChanged(List<PodCast> allPodCasts) {
            // The episode is looked up by the download item's id inside its area; it stays null
            // until that area's entries contain it, or while no item is chosen.
            lastPlayedSermon = lastPlayedItem != null ? lastPlayedItemArea.getEntryById(lastPlayedItem.getItemId()) : null;
            if (lastPlayedSermon != null) {
                // The list only scrolls back to the top when it was already at the top, so the
                // newly shown last played row becomes visible without moving a reader who has
                // scrolled down.
                int position = mLayoutManager.findFirstVisibleItemPosition();
                if (((SermonSeriesListAdapter) mAdapter).showLastPlayedItem() && position == 0) {
                    if (position == 0) {
                        mLayoutManager.scrollToPosition(0);
                    }
                }
            }
        }

    };
    private final Observer<List<DownloadItem>> onLastPlayedItemChange = new Observer<List<DownloadItem>>() {
        @Override
        public void onChanged(List<DownloadItem> downloadItems) {
            // An empty or null list falls through to the clearing code at the end.
            if (downloadItems != null && downloadItems.size() > 0) {
                // chosen afresh from this list: an earlier choice may have finished or been deleted
                lastPlayedItem = null;
                for (DownloadItem item : downloadItems) {
                    // If any item is playing right now, no last played row is shown at all; the
                    // loop stops there and lastPlayedItem stays null.
                    if (item.isPlaying()) {
                        lastPlayedItem = null;
                        break;
                    } else if (item.isPlayInProgress()) {
                        // Keeps the in-progress item with the latest play update; with A updated
                        // earlier than B, A is taken first and then replaced by B.
                        if (lastPlayedItem == null || item.getLastPlayUpdate().after(lastPlayedItem.getLastPlayUpdate())) {
                            lastPlayedItem = item;
                        }
                    }
                }
                if (lastPlayedItem != null && !lastPlayedItem.isPlaying()) {
                    // The area is looked up among the church's areas, which hold the series only
                    // after the list has loaded; until then this returns null and the choice is
                    // cleared.
                    lastPlayedItemArea = (AbstractBasicFeedArea<PodCast>) getChurch().getAreaById(lastPlayedItem.getAreaId());
                    if (lastPlayedItemArea != null) {
                        shownLastPlayed = true;
                        // When the area is already selected no new area event comes, so refresh directly
                        if (!mLastPlayedSermonSerieAreaViewModel.selectArea(getChurch(), lastPlayedItemArea.getId())) {
                            onLastPlayerSermonSeriesChange.onChanged(lastPlayedItemArea.getEntries());
                        }
                        return;
                    }
                }
            }
            // Reached when no item qualifies or its area is not found, so the three getters then
            // report no last played item.
            lastPlayedItem = null;
            if (shownLastPlayed) {
                shownLastPlayed = false;
                ((SermonSeriesListAdapter) mAdapter).hideLastPlayedItem();
            }
        }
    };
    /**
     * Lets the adapter decide how many columns each position spans, so the last played row can
     * span differently from a series cell; with no adapter yet it answers 0.
     */
    public final GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return mAdapter != null ? ((SermonSeriesListAdapter) mAdapter).getItemSpan(position) : 0;
        }
    };

    @Override
    protected int getFragmentLayoutId() { return R.layout.fragment_sermon_series_list; }

    /**
     * Read with the two getters below as one choice; each may be null while nothing is chosen or
     * the episode is not yet found.
     */
    public DownloadItem getLastPlayedItem() {
        return lastPlayedItem;
    }

    public AbstractBasicFeedArea<PodCast> getLastPlayedItemArea() {
        return lastPlayedItemArea;
    }

    public PodCast getLastPlayedSermon() {
        return lastPlayedSermon;
    }

    public static SermonSeriesListFragment newInstance(Bundle args) {
        SermonSeriesListFragment fragment = new SermonSeriesListFragment();
        fragment.setArguments(args);
        // Without this the options menu callbacks below would not run for this fragment.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is scoped to the owner, not the fragment, so these view models outlive the
        // fragment's view and are shared with the owner.
        ViewModelProvider mainViewModelProvider = new ViewModelProvider(owner);
        mLastPlayedSermonSerieAreaViewModel = mainViewModelProvider.get("LAST_PLAYED_PODCAST", FeedAreaViewModel.class);
        mLastPlayedItemViewModel = mainViewModelProvider.get(DownloadItemViewModel.class);
    }

    @Override
    protected SermonSeriesListAdapter createListAdapter (Bundle savedInstanceState) {
        // A recreated adapter starts with the filter that matches the current toggle state.
        SermonSeriesListAdapter.DISPLAY_FILTER filter = SermonSeriesListAdapter.DISPLAY_FILTER.ALL;
        if (showOnlyDownload) {
            filter = SermonSeriesListAdapter.DISPLAY_FILTER.DOWNLOADS;
        }
        return new SermonSeriesListAdapter(this, filter);
    };

    @Override
    public void selectEntry(SermonSeriesArea selectedEntry) {
        Bundle args = new Bundle();
        SermonSeriesListAdapter.DISPLAY_FILTER filter;
        // The filter in force is passed on, so the opened series shows either all its episodes or
        // only the downloaded ones.
        filter = ((SermonSeriesListAdapter)mAdapter).getDisplayFilter();
        String extra;
        if (filter == SermonSeriesListAdapter.DISPLAY_FILTER.DOWNLOADS) {
            extra = SermonSeriesFragment.FILTER_BY_DOWNLOAD;
        } else {
            extra = "FILTER_BY_ALL";
        }
        args.putString(SermonSeriesFragment.XTRA_FILTER, extra);
        owner.selectRightSubArea(selectedEntry, args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the list, so mRecyclerView is set before the app bar behavior
        // below is created from it.
        mTopView = super.onCreateView(inflater, container, savedInstanceState);
        mAppBarLayout = mTopView.findViewById(R.id.app_bar);
        mNoDownloadedMessage = mTopView.findViewById(R.id.no_downloaded);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        AppBarLayoutNoEmptyScrollBehavior appBarLayoutBehavior = new AppBarLayoutNoEmptyScrollBehavior(mAppBarLayout, mRecyclerView);
        params.setBehavior(appBarLayoutBehavior);
        // The area is observed with the view lifecycle, so each new view registers once and the
        // observer is dropped with the view.
        mLastPlayedSermonSerieAreaViewModel.getArea().observe(getViewLifecycleOwner(), onLastPlayedPodcastAreaChange);
        return mTopView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observed after the church (AbstractFragment), so a kept list that comes at once finds it.
        String churchId = getArguments().getString(LibApplication.XTRA_CHURCH_ID);
        mLastPlayedItemViewModel.getLastPlayedDownloadItems(churchId)
                .observe(getViewLifecycleOwner(), onLastPlayedItemChange);
    }

    @Override
    public void onResume() {
        super.onResume();
        SermonSeriesListAdapter adapter = (SermonSeriesListAdapter)mAdapter;
        // Content is refreshed on each return to the fragment, since downloads may have changed
        // while it was hidden, and the empty message is checked against the new count.
        adapter.refreshContent();
        checkEmptyDownloads();
    }

    @Override
    protected LinearLayoutManager getLayoutManager() {
        LinearLayoutManager layoutManager = super.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Compared by identity so repeated calls do not replace the lookup each time.
            if (gridLayoutManager.getSpanSizeLookup() != mSpanSizeLookup) {
                gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
            }
        }
        return layoutManager;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem aMenuItem) {
        // The group id of the context menu item carries the adapter position of the pressed
        // series.
        int position = aMenuItem.getGroupId();
        SermonSeriesArea sermonSerie = mAdapter.getItem(position);
        // The church logo is loaded by church id first; the confirmation dialog is built only when
        // the bitmap arrives, using it as the dialog icon.
        new ChurchLogoLoadingTask() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                owner.showDialog(new MaterialAlertDialogBuilder(owner)
                        .setTitle(R.string.menu_sermonserieslist_item_delete)
                        .setIcon(new BitmapDrawable(owner.getResources(), bitmap))
                        .setMessage(getString(R.string.dialog_sermonserieslist_item_delete_dialog_text,
                                sermonSerie.getTitle()))
                        .setPositiveButton(R.string.dialog_sermonserieslist_item_delete_dialog_yes, (dialog, which) -> {
                            // Deletes the download items stored for this series' area.
                            mLastPlayedItemViewModel.deleteDownloadItemsFromArea(getChurch(), sermonSerie.getId());
                            Snackbar.make(getView(), getString(R.string.menu_sermonserieslist_delete_all_message,
                                    sermonSerie.getTitle()), Snackbar.LENGTH_LONG).show();
                            // Re-applying the downloads filter makes the adapter rebuild its list,
                            // so a series with no downloads left can drop out before the empty
                            // check.
                            if (showOnlyDownload) {
                                ((SermonSeriesListAdapter)mAdapter).setDisplayFilter(SermonSeriesListAdapter.DISPLAY_FILTER.DOWNLOADS);
                            }
                            checkEmptyDownloads();
                        })
                        .setNegativeButton(R.string.cancel, null)
                );
            }
        }.execute(getChurch().getId());
        return true;
    }

    private void checkEmptyDownloads() {
        // Shows the message only in downloads mode and only when the adapter has no rows; in every
        // other case the list is restored.
        if (showOnlyDownload && mAdapter.getItemCount() <= 0) {
            mNoDownloadedMessage.setVisibility(View.VISIBLE);
            mSwipeLayout.setVisibility(View.GONE);
            // Sizing reads measured heights, which are zero before the first layout pass.
            if (mTopView.isLaidOut()) {
                showNoDownloadsMessage();
            } else {
                // Sizing needs the measured views, so wait for the first layout
                mTopView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed at once so the sizing runs a single time, not on every later
                        // layout change.
                        mTopView.removeOnLayoutChangeListener(this);
                        showNoDownloadsMessage();
                    }
                });
            }
        } else {
            hideNoDownloadsMessage();
        }
    }

    private void hideNoDownloadsMessage() {
        // Does nothing while the list is already visible, so calling it repeatedly is harmless.
        if (mSwipeLayout.getVisibility() != View.VISIBLE) {
            mNoDownloadedMessage.setVisibility(View.GONE);
            mSwipeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showNoDownloadsMessage() {
        // Expanded first so the header height and position used below are those of the full app
        // bar.
        mAppBarLayout.setExpanded(true, true);
        int height = mTopView.getHeight();
        int headerHeight = mAppBarLayout.getHeight();
        int top = (int) mAppBarLayout.getY();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mNoDownloadedMessage.getLayoutParams();
        // The message fills what is left below the app bar; for example a view height of 1000, an
        // app bar 200 high at y 0 and a top margin of 16 give a height of 784.
        params.height = height - headerHeight - top - params.topMargin;
        mNoDownloadedMessage.setLayoutParams(params);
    }

    @Override
    protected RecyclerView.ItemDecoration getGridItemDecoration(SermonSeriesListArea area) {
        // A decoration is made only when none exists yet and the loaded area is shown as a grid;
        // every other case returns null.
        if (gridItemDecoration == null && area != null && area.isLoaded()
            && area.getDisplayType() == AbstractStylableFeedArea.DISPLAY_TYPE.GRID) {
            return new StyleableGridItemDecoration(area) {
                @Override
                protected int getItemCount(View view, RecyclerView parent, RecyclerView.State state) {
                    // The last played row is left out of the count, so with 7 rows, one of them
                    // that row, the grid is laid out for 6 series.
                    return mAdapter.getItemCount() - (((SermonSeriesListAdapter) mAdapter).isShowLastPlayedItem() ? 1 : 0);
                }

                @Override
                protected int getPosition(View view, RecyclerView parent, RecyclerView.State state) {
                    // Shifts positions down by one while that row is shown, so the first series is
                    // treated as grid position 0.
                    return super.getPosition(view, parent, state) - (((SermonSeriesListAdapter) mAdapter).isShowLastPlayedItem() ? 1 : 0);
                }

                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Uses the unshifted position, so only the last played row at position 0 gets
                    // zero offsets and every series gets grid spacing.
                    int position = super.getPosition(view, parent, state);
                    if (((SermonSeriesListAdapter) mAdapter).isShowLastPlayedItem() && position <= 0) {
                        outRect.set(0, 0, 0, 0);
                    } else {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }
            };
        }
        return null;
    }

    @Override
    public void onItemsLoadComplete(boolean completeSuccess, int listSize) {
        // In grid mode the area's own colors are applied to the background and to the empty
        // message.
        if (getArea().getDisplayType() == AbstractStylableFeedArea.DISPLAY_TYPE.GRID) {
            setBackgroundColor(getArea().getBackgroundColor());
            mNoDownloadedMessage.setTextColor(getArea().getTextColor());
        }
        super.onItemsLoadComplete(completeSuccess, listSize);
        // The series are the church's areas only once the list is loaded: the last played item
        // is looked for again (after super, which gives the list its layout manager).
        List<DownloadItem> lastPlayed = mLastPlayedItemViewModel.getLastPlayedDownloadItems(getChurch().getId()).getValue();
        // Skipped when a last played row is already shown, so the lookup is not repeated after
        // every reload.
        if (!shownLastPlayed && lastPlayed != null) {
            onLastPlayedItemChange.onChanged(lastPlayed);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu aMenu, @NonNull MenuInflater aInflater) {
        aInflater.inflate(R.menu.menu_sermonserie, aMenu);
    }

    @Override
    public void onPrepareOptionsMenu (Menu aMenu) {
        super.onPrepareOptionsMenu(aMenu);
        MenuItem typeItem = aMenu.findItem(R.id.menu_sermonserieslist_type);
        int title;

        // Icon and title show the mode the toggle leads to: while downloads are shown, the title
        // offers viewing all.
        if (showOnlyDownload) {
            showDownloadedIcon.setAsMenuIcon(getChurch(), typeItem);
            title = R.string.menu_sermonserieslist_view_all;
        } else {
            showAllIcon.setAsMenuIcon(getChurch(), typeItem);
            title = R.string.menu_sermonserieslist_view_downloaded;
        }
        typeItem.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem aMenuItem) {
        if (aMenuItem.getItemId() == R.id.menu_sermonserieslist_type) {
            showOnlyDownload = !showOnlyDownload;
            // Invalidating makes onPrepareOptionsMenu run again, so icon and title follow the new
            // mode.
            owner.invalidateOptionsMenu();
            ((SermonSeriesListAdapter)mAdapter).setDisplayFilter((showOnlyDownload) ?
                    SermonSeriesListAdapter.DISPLAY_FILTER.DOWNLOADS : SermonSeriesListAdapter.DISPLAY_FILTER.ALL);
            checkEmptyDownloads();
            return true;
        }
        return super.onOptionsItemSelected(aMenuItem);
    }

}
