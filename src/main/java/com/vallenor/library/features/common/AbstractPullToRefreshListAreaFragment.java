/*
 * Shows an area's entries in a RecyclerView with pull-to-refresh, optional endless paging, a
 * banner in a collapsing app bar and an optional FAB helper. onCreateView builds the views, the
 * layout manager and the adapter. restoreArea then binds a FeedAreaViewModel whose area LiveData
 * feeds setArea, and setArea attaches the adapter, updates the banner and the grid decoration and
 * reports through onItemsLoadComplete. A pull calls refreshList(0); on the home area this
 * refreshes the church first through a one-shot observer, then the area. Scroll and banner state
 * are snapshotted by storeState on pause, on view destruction and on save, and applyStoredState
 * puts them back in onStart.
 */
package com.vallenor.library.features.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.FabHelper;
import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.R;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.model.Entry;
import com.vallenor.library.repository.ChurchRepository;
import com.vallenor.library.util.BannerHelper;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.NetworkState;
import com.vallenor.library.view.EndlessRecyclerViewScrollListener;
import com.vallenor.library.view.NpaLinearLayoutManager;
import com.vallenor.library.viewmodel.FeedAreaViewModel;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPullToRefreshListAreaFragment<
    I extends Entry,
    A extends AbstractBasicFeedArea<I>,
    F extends AbstractFragment<?, ?>,
    VH extends AreaItemHolder<I, ?, ?, ?>>
    extends AbstractFragment<A, ChurchActivity>
{
    private static final boolean DEBUG = false;
    private static final String TAG = AbstractPullToRefreshListAreaFragment.class.getSimpleName();

    /**
     * The keys are prefixed with the fully qualified class name so they stay distinct from other
     * keys written into the same Bundle.
     */
    private final static String SAVEDSTATE_LAYOUT_ID = AbstractPullToRefreshListAreaFragment.class.getName() + ".SAVEDSTATE_LAYOUT_ID";
    private final static String SAVEDSTATE_RECYCLER = AbstractPullToRefreshListAreaFragment.class.getName() + ".SAVEDSTATE_RECYCLER";
    private final static String SAVEDSTATE_BGCOLOR = AbstractPullToRefreshListAreaFragment.class.getName() + ".SAVEDSTATE_BGCOLOR";
    private final static String SAVEDSTATE_BANNER_HEIGHT = AbstractPullToRefreshListAreaFragment.class.getName() + ".SAVEDSTATE_BANNER_HEIGHT";
    private final static String SAVEDSTATE_BANNER_URL = AbstractPullToRefreshListAreaFragment.class.getName() + ".SAVEDSTATE_BANNER_URL";

    protected View mRootView;
    public RecyclerView mRecyclerView;
    private RecyclerView.RecycledViewPool mRecycledViewPool;
    protected AbstractAreaItemsAdapter<I, A, VH, ? extends AbstractPullToRefreshListAreaFragment<I, A, F, VH>> mAdapter;
    protected SwipeRefreshLayout mSwipeLayout;
    protected AppBarLayout mAppBarLayout;
    protected CollapsingToolbarLayout mCollapsingToolbarLayout;
    protected EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Layout resource to inflate: it comes from getFragmentLayoutId on first creation and from the
     * saved Bundle after recreation, so a recreated fragment inflates the same layout.
     */
    private int mSavedLayoutId;
    /**
     * Layout manager snapshot written by storeState and consumed once by applyStoredState, which
     * clears it afterwards.
     */
    private Parcelable mSavedListState;
    private int mSavedBgColor;
    private String mSavedBannerUrl;
    private int mSavedBannerHeight;
    /**
     * Bitmap delivered by onBannerFinish and reused by applyStoredState; neither it nor the click
     * target goes into the Bundle, so after recreation the banner is loaded again from its URL.
     */
    private Bitmap mSavedBanner;
    private ClickTarget mSavedBannerClickTarget;
    /**
     * mAreaLastUpdated and mLastItemsCount record the last area that was accepted;
     * shouldAreaUpdate compares each new area against them.
     */
    protected long mAreaLastUpdated;
    /**
     * Church timestamp taken just before a home-area refresh and handed to shouldChurchUpdate when
     * the refreshed church arrives.
     */
    protected long mChurchLastUpdated;
    protected int mLastItemsCount;

    /**
     * Created in setArea only for FabAwareArea areas; fabInitialized makes onResume call
     * setupChurch once per new helper, and onDestroyView resets both fields.
     */
    private FabHelper fab = null;
    private boolean fabInitialized = false;

    /**
     * A {@link RecyclerView.ItemDecoration} that may be used to display a grid.
     *
     * Sub-classes may chose to override {@link #getGridItemDecoration(A)} to provide a
     * custom {@link RecyclerView.ItemDecoration}.
     */
    protected RecyclerView.ItemDecoration gridItemDecoration;

    /**
     * Observes {@link Church} updates triggered while the home area is being refreshed.
     *
     * When the {@link Church} itself needs no update, the area is refreshed; otherwise
     * the area refresh is abandoned.
     */
    private final Observer<Church> onChurchForAreaRefreshChange = new Observer<Church>() {
        @Override
        public void onChanged(Church church) {
            // The flag makes the observer act only once per refresh: the first delivery sets it
            // and detaches the observer, and refreshList sets it in advance when it wants
            // refreshArea called directly.
            if(!ignoreChurchUpdateEvent) {
                ignoreChurchUpdateEvent = true;

                owner.getChurchLiveData().removeObserver(onChurchForAreaRefreshChange);
                if (getArea().isHomeArea()) {
                    // The same flag later decides whether a failed load shows the not-updated
                    // snackbar in onItemsLoadComplete.
                    areaIdRefreshing = !LibAbstractActivity.shouldChurchUpdate(church.getId(), mChurchLastUpdated, church);

                    if (!areaIdRefreshing) {
                        return;
                    }
                }
            }
            areaViewModel.refreshArea();
        }
    };

    /**
     * Keyed by mAreaId inside this fragment's ViewModel store, so each area id gets its own
     * instance.
     */
    private FeedAreaViewModel<A, I> areaViewModel;
    boolean mLoadingError;
    /**
     * True while a user-started full refresh is pending; onItemsLoadComplete clears it whatever
     * the outcome.
     */
    private boolean areaIdRefreshing;
    private boolean ignoreChurchUpdateEvent;
    /**
     * At most one loading toast is held; a new load or a finished load cancels it.
     */
    protected Toast loadingMoreToast;

    public AbstractAreaItemsAdapter<I, A, VH, ?> getAdapter()
    {
        return mAdapter;
    }

    public FeedAreaViewModel<A, I> getAreaViewModel()
    {
        return areaViewModel;
    }

    protected void applyStoredState()
    {
        // Only runs when a list snapshot exists and the view is up, so the banner is also left
        // alone when no list state was saved.
        if(hasStoredState() && getView() != null) {
            if(mSavedListState != null) {
                if (mLayoutManager != null) {
                    mLayoutManager.onRestoreInstanceState(mSavedListState);
                    mSwipeLayout.setBackgroundColor(mSavedBgColor);
                }
                // Cleared so this snapshot is applied only once; the next storeState captures a
                // fresh one.
                mSavedListState = null;
            }

            // With a saved URL the banner view gets its saved height before any image: the cached
            // bitmap is reused when present, otherwise the URL is loaded again without animation;
            // with no URL the banner is hidden.
            if(!(mSavedBannerUrl==null || getView()==null)) {
                View bannerContainer = getView().findViewById(R.id.banner_container);
                if (bannerContainer != null) {
                    ImageView bannerImage = bannerContainer.findViewById(R.id.banner);
                    if (bannerImage != null) {
                        bannerImage.getLayoutParams().width = getBannerHelper().getBannerWidth();
                        bannerImage.getLayoutParams().height = mSavedBannerHeight;

                        if(mSavedBanner!=null) {
                            getBannerHelper().setImageViewSize(bannerImage, mSavedBanner, mSavedBannerClickTarget);
                            bannerImage.setImageBitmap(mSavedBanner);
                        } else {
                            setBanner(mSavedBannerUrl, mSavedBannerClickTarget, false);
                        }
                    }
                }
            } else {
                hideBanner();
            }
        }
    }

    protected void cancelLoadingMoreToast()
    {
        if(loadingMoreToast != null)
        {
            loadingMoreToast.cancel();
            loadingMoreToast = null;
        }
    }

    /**
     * Checks at once and again after the next layout pass, because item positions may change when
     * the RecyclerView lays out new data; the layout listener removes itself so it fires once.
     */
    public void checkScrollAvailable()
    {
        if(mCollapsingToolbarLayout!=null && mRecyclerView!=null && mLayoutManager!=null) {
            checkScrollAvailableAfterLayout();

            mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mRecyclerView.removeOnLayoutChangeListener(this);
                    checkScrollAvailableAfterLayout();
                }
            });
        }
    }

    protected void checkScrollAvailableAfterLayout()
    {
        if(mRecyclerView!=null) {
            boolean fillingListByLayout = false;

            // When every item already fits on screen, the app bar is expanded and set to snap
            // only, so it doesn't collapse over a list that can't scroll; otherwise it scrolls and
            // collapses as usual.
            if (fillingListByLayout = isLastItemDisplaying()) {

                mAppBarLayout.setExpanded(true, true);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mCollapsingToolbarLayout.getLayoutParams();
                // Layout params are set again only when the flags differ, which avoids requesting
                // a new layout on every check.
                if(params.getScrollFlags()!= AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP) {
                    params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                    mCollapsingToolbarLayout.setLayoutParams(params);
                }
            } else {
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mCollapsingToolbarLayout.getLayoutParams();
                if(params.getScrollFlags() != (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)) {
                    params.setScrollFlags((AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED));
                    mCollapsingToolbarLayout.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Called from onCreateView only while mAdapter is null; onDestroyView clears it, so each new
     * view gets a fresh adapter, which setArea attaches later.
     */
    protected abstract AbstractAreaItemsAdapter<I, A, VH, ? extends AbstractPullToRefreshListAreaFragment<I, A, F, VH>> createAdapter(Bundle savedInstanceState);

    protected int getFragmentLayoutId()
    {
        return R.layout.fragment_pulllist_fab;
    }

    /**
     * Override this method if your list should display as a Grid.
     *
     * The returned {@link RecyclerView.ItemDecoration} is added to the underlying
     * {@link RecyclerView} in {@link #setArea(A)} and stored in {@link #gridItemDecoration}.
     *
     * @param area The Area for which the decoration is intended.
     * @return A {@link RecyclerView.ItemDecoration} that is appropriate for the list of items in
     * the provided area, or null for a plain list.
     */
    protected RecyclerView.ItemDecoration getGridItemDecoration(A area)
    {
        return null;
    }

    /**
     * An existing manager is reused only when its class is exactly NpaLinearLayoutManager, so a
     * subclass is replaced. Because onDestroyView keeps mLayoutManager, a recreated view reuses it
     * together with its scroll state.
     */
    protected LinearLayoutManager getLayoutManager()
    {
        if(mLayoutManager != null && NpaLinearLayoutManager.class.equals(mLayoutManager.getClass())) {
            return mLayoutManager;
        }

        NpaLinearLayoutManager lm = new NpaLinearLayoutManager(owner);
        lm.setOrientation(RecyclerView.VERTICAL);

        return lm;
    }

    private final Observer<NetworkState.Status> onNetworkStateChange = status -> {
        // RUNNING shows the spinner and freezes layout; SUCCESS, FAILED and NO_CONNECTION clear
        // both, and NO_CONNECTION also shows a warning.
        switch (status) {
            case RUNNING:
                setListRefreshingState();
                break;
            case SUCCESS:
            case FAILED:
                clearListRefreshingState();
                break;
            case NO_CONNECTION:
                clearListRefreshingState();
                owner.warningToast(R.string.warning_no_connection);
                break;
        }
    };

    @Override
    protected void restoreArea()
    {
        super.restoreArea();
        // getViewLifecycleOwner throws when no view exists, so this override must run after
        // onCreateView.
        areaViewModel = new ViewModelProvider(this).get(mAreaId, FeedAreaViewModel.class);
        areaViewModel.networkStatus.observe(getViewLifecycleOwner(), onNetworkStateChange);
        restoreAreaView();
    }

    protected boolean restoreAreaView()
    {
        LiveData<A> areaLiveData = areaViewModel.getArea();
        // With no church there is nothing to select and the result is true; otherwise it is
        // whatever selectArea reports for mAreaId.
        boolean hasArea = (getChurch() == null || areaViewModel.selectArea(getChurch(), mAreaId));

        areaLiveData.observe(getViewLifecycleOwner(), onAreaChange);
        return hasArea;
    }

    public boolean hasStoredState()
    {
        return (mLayoutManager != null && mSavedListState != null);
    }

    protected void hideBanner()
    {
        setBanner(null, null, false);
    }

    /**
     * Example: with 10 items, a last fully visible position of 9 gives true and 7 gives false.
     * findLastCompletelyVisibleItemPosition returns -1 when no item is fully visible, which also
     * gives false.
     */
    protected boolean isLastItemDisplaying()
    {
        // A missing or empty adapter counts as showing the last item
        boolean lastItemDisplaying = true;
        if(mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter().getItemCount() != 0) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() < mRecyclerView.getAdapter().getItemCount() - 1) {
                lastItemDisplaying = false;
            }
        }

        return lastItemDisplaying;
    }

    /**
     * The scroll position is snapshotted before the page request. A page of 0 would turn into a
     * full refresh in refreshList.
     */
    public void loadMore(int page)
    {
        storeState(null);
        refreshList(page);
    }

    @Override
    public boolean onBackPressed()
    {
        // The FAB helper gets the back press first; the fragment's default handling runs only when
        // the helper doesn't consume it.
        if(fab!=null && fab.onBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }

    @NotNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // A new fragment takes its layout from getFragmentLayoutId; a recreated one reads the
        // layout id and the list and banner snapshots from the Bundle.
        if(savedInstanceState == null) {
            mSavedLayoutId = getFragmentLayoutId();
        } else {
            restoreState(savedInstanceState);
        }
        mRootView = inflater.inflate(mSavedLayoutId, container, false);

        setBannerHelper(new BannerHelper(owner));
        mSwipeLayout = mRootView.findViewById(R.id.swipe_refresh);
        mAppBarLayout = mRootView.findViewById(R.id.app_bar);
        mCollapsingToolbarLayout = mRootView.findViewById(R.id.collapsing_toolbar);

        // Setup recyclerView
        mRecyclerView = mRootView.findViewById(R.id.itemsRecyclerView);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = getLayoutManager();
        if(mLayoutManager != null) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        // The pool outlives onDestroyView, so view holders from an earlier RecyclerView of this
        // fragment can be reused by the next one.
        if(mRecycledViewPool != null) {
            mRecyclerView.setRecycledViewPool(mRecycledViewPool);
        } else {
            mRecycledViewPool = mRecyclerView.getRecycledViewPool();
        }

        if(mAdapter == null) {
            mAdapter = createAdapter(savedInstanceState);
        }

        setSwipeLayoutRefreshListener();

        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        // State is snapshotted while the views still exist. The layout manager is then detached
        // because it is kept for the next view, and a LayoutManager can only be attached to one
        // RecyclerView at a time.
        storeState(null);

        if(mRecyclerView != null){
            mRecyclerView.setLayoutManager(null);
        }

        mRootView = null;
        mRecyclerView = null;
        mAdapter = null;
        mSwipeLayout = null;
        mAppBarLayout = null;
        mCollapsingToolbarLayout = null;

        fab = null;
        fabInitialized = false;

        super.onDestroyView();
    }

    /**
     * Returns early once the views are gone or the fragment is no longer live.
     */
    public void onItemsLoadComplete(boolean success, int itemsCount)
    {
        if(mSwipeLayout==null || !isLiveFragment()) {
            return;
        }

        cancelLoadingMoreToast();

        if(success) {
            // setArea passes mLastItemsCount / 20: 45 entries give 2 and 15 entries give 0, and 0
            // resets the endless listener so paging can start over.
            if (itemsCount == 0) {
                if (mEndlessRecyclerViewScrollListener != null) {
                    mEndlessRecyclerViewScrollListener.resetState();
                }
            }

            if (mAdapter != null) {
                checkScrollAvailable();
                mAdapter.refreshAdapter(itemsCount, 0);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // A failure only surfaces as a snackbar for a pull-to-refresh the user started.
            if(areaIdRefreshing) {
                Snackbar.make(getView(), R.string.area_not_updated_snack_message, Snackbar.LENGTH_LONG).show();
            }
        }
        areaIdRefreshing = false;

        // After a successful load the FAB helper is given the current church again.
        if(fab != null && getChurch() != null && success) {
            fab.setupChurch(getChurch());
        }
    }

    @Override
    public void onPause()
    {
        if(fab != null) {
            fab.onPause();
        }
        super.onPause();

        // Snapshot taken on every pause, so the following onStart can restore the scroll position
        // and banner.
        storeState(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(fab != null) {
            // The first resume after setArea creates a helper sets the church up; later resumes
            // only forward onResume.
            if(!fabInitialized) {
                fabInitialized = true;
                fab.setupChurch(getChurch());
            }
            fab.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        storeState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Restores scroll and banner before the area view is logged.
        applyStoredState();

        if(getArea() != null) {
            Stats.logArea(getChurch(), getArea());
        }
    }

    protected void refreshList(int page)
    {
        mLoadingError = false;
        cancelLoadingMoreToast();

        // A positive page number asks for that page. Zero means a full refresh.
        if(page > 0) {
            showLoadingMoreToast();
        }

        if(page == 0) {
            // On a home-area pull the church is refreshed first and the one-shot observer decides
            // on its next delivery whether to go on. getArea() and, on this path, getChurch() must
            // be non-null.
            if(areaIdRefreshing && getArea().isHomeArea()) {
                LiveData<Church> churchLiveData = ChurchRepository.getChurchViewModel().getChurch();
                churchLiveData.removeObserver(onChurchForAreaRefreshChange);
                ignoreChurchUpdateEvent = false;
                mChurchLastUpdated = getChurch().getUpdated().getTime();
                churchLiveData.observe(getViewLifecycleOwner(), onChurchForAreaRefreshChange);
                owner.refreshChurch();
            } else {
                // Presetting the flag makes the observer skip its church check and call
                // refreshArea directly.
                ignoreChurchUpdateEvent = true;
                onChurchForAreaRefreshChange.onChanged(getChurch());
            }
        } else {
            areaViewModel.loadAreaPage(page);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // Background color is read here but isn't written by storeState, so after recreation it is
        // 0 unless setBackgroundColor runs again.
        if(savedInstanceState != null) {
            super.restoreState(savedInstanceState);
            mSavedLayoutId = savedInstanceState.getInt(SAVEDSTATE_LAYOUT_ID);
            mSavedListState = savedInstanceState.getParcelable(SAVEDSTATE_RECYCLER);
            mSavedBgColor = savedInstanceState.getInt(SAVEDSTATE_BGCOLOR);
            mSavedBannerHeight = savedInstanceState.getInt(SAVEDSTATE_BANNER_HEIGHT);
            mSavedBannerUrl = savedInstanceState.getString(SAVEDSTATE_BANNER_URL);
        }
    }

    public void selectEntry(I item)
    {
        // Selections are dropped once the fragment is no longer live; only ClickTarget entries
        // whose goto type is not None are passed to the activity.
        if(!AbstractFragment.Companion.isLiveFragment(owner, this)) {
            return;
        }

        if (item instanceof ClickTarget && ((ClickTarget)item).getGotoItemType() != ClickTarget.GOTOITEMTYPE.None) {
            owner.handleClick((ClickTarget)item);
        }
    }

    /**
     * Area banners animate in and have no click target; subclasses can override this to change
     * either.
     */
    protected void setAreaBanner(@NonNull A area)
    {
        setBanner(area.getBannerURL(), null, true);
    }

    public void setBackgroundColor(int color)
    {
        // The color is also kept in mSavedBgColor, which applyStoredState applies to the swipe
        // layout.
        mRootView.setBackgroundColor(mSavedBgColor = color);
    }

    protected void setBanner(String url, ClickTarget clickTarget, boolean animate)
    {
        // Does nothing without an app bar. Otherwise the URL and click target are stored even when
        // null, so hideBanner also clears what storeState will save.
        if(mAppBarLayout != null) {
            mSavedBannerUrl = url;
            mSavedBannerClickTarget = clickTarget;
            getBannerHelper().setBanner(this, mAppBarLayout, url, clickTarget, onBannerFinish, animate);
        }
    }

    private final BannerHelper.BannerListener onBannerFinish = new BannerHelper.BannerListener()
    {
        @Override
        public void onFinish(Bitmap resource)
        {
            // The bitmap is cached for applyStoredState, and scrolling is checked again because a
            // loaded banner changes the header height.
            mSavedBanner = resource;

            if(isLiveFragment()) {
                checkScrollAvailable();
            }
        }
    };

    @Override
    protected void setChurch(@Nullable Church church)
    {
        super.setChurch(church);

        // The refresh spinner and collapsed toolbar scrim take the church theme color; this is
        // skipped until the view exists.
        if(mSwipeLayout!=null && church!=null) {
            mSwipeLayout.setColorSchemeColors(church.getThemeColor());
            if (mCollapsingToolbarLayout != null) {
                mCollapsingToolbarLayout.setContentScrimColor(church.getThemeColor());
            }
        }
    }

    private final Observer<A> onAreaChange = new Observer<A>()
    {
        @Override
        public void onChanged(A area)
        {
            setArea(area);
            Stats.logArea(getChurch(), area);
        }
    };

    @Override
    public void setArea(@Nullable A area)
    {
        // Computed before super.setArea, so the area is compared with the previously accepted
        // snapshot.
        boolean hasEntries = shouldAreaUpdate(area);

        if(area != null) {

            // Banner, FAB and decoration are updated on every delivery, even when the entries did
            // not change.
            setAreaBanner(area);

            if(area instanceof AbstractArea.FabAwareArea && fab == null && !owner.isFinishing()) {
                fab = new FabHelper(owner, this, getView());
                fabInitialized = false;
            }

            // the decoration of the previous setArea goes first, or the spacing would pile up
            if (gridItemDecoration != null) {
                mRecyclerView.removeItemDecoration(gridItemDecoration);
            }
            // A null decoration keeps a plain list.
            gridItemDecoration = getGridItemDecoration(area);
            if (gridItemDecoration != null) {
                mRecyclerView.addItemDecoration(gridItemDecoration);
            }

            // The adapter is attached on the first area delivery, not in onCreateView.
            if(mAdapter != null && mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }

            if(hasEntries) {
                super.setArea(area);
                Stats.logArea(getChurch(), area);
                mAreaLastUpdated = area.getLastUpdate()!=null ? area.getLastUpdate().getTime() : 0;
                mLastItemsCount = area.getEntriesCount();
            }

            // An unchanged area passes success as false, so a pending pull-to-refresh ends with
            // the not-updated snackbar.
            onItemsLoadComplete(hasEntries, mLastItemsCount / 20);
        }
    }

    private void setListRefreshingState()
    {
        if(mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(true);
        }

        // Posted to run after the current message, and it only freezes layout if the spinner is
        // still showing by then.
        mRecyclerView.post(() -> {
            // Attempt to stop the list scrolling so we don't interrupt the user
            if (mRecyclerView != null && (mSwipeLayout == null || mSwipeLayout.isRefreshing())) {
                mRecyclerView.suppressLayout(true);
            }
        });
    }

    private void clearListRefreshingState()
    {
        if(mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
        }

        // Lets the list lay out again after setListRefreshingState froze it.
        mRecyclerView.suppressLayout(false);
    }

    protected void setSwipeLayoutRefreshListener()
    {
        // Both views must exist; the pull listener and the endless scroll listener are added to
        // the new RecyclerView on each view creation.
        if(mSwipeLayout!=null && mLayoutManager!=null) {
            mSwipeLayout.setOnRefreshListener(() -> {
                if(isAdded()) {
                    // Offline pulls show a dialog and stop the spinner at once; online pulls mark
                    // a user refresh and request a full reload.
                    if(DeviceUtil.isOnline(mApplication)) {
                        areaIdRefreshing = true;
                        refreshList(0);
                    } else {
                        owner.showNoConnectivityDialog();
                        clearListRefreshingState();
                    }
                }
            });

            // Paging is enabled when either the current area or the fragment implements
            // SupportsLoadMore.
            if (getArea() instanceof AbstractArea.SupportsLoadMore || this instanceof AbstractArea.SupportsLoadMore) {
                mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        LinearLayoutManager llm = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
                        int firstVisibleItem = llm.findFirstCompletelyVisibleItemPosition();
                        // Restore the scroll position before loading the next page.
                        mRecyclerView.getLayoutManager().scrollToPosition(firstVisibleItem);
                        loadMore(page);
                    }
                };
                mRecyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener);
            }
        }
    }

    public boolean shouldAreaUpdate(A area)
    {
        // Example: with a stored timestamp of 1000 and 40 entries, an area stamped 1000 with 60
        // entries updates, one stamped 1000 with 40 entries doesn't, and an area with no timestamp
        // always updates. A null area never does.
        return (area != null && (area.getLastUpdate()==null || area.getLastUpdate().getTime() != mAreaLastUpdated || mLastItemsCount != area.getEntriesCount()));
    }

    protected void showLoadingMoreToast()
    {
        // The previous toast is cancelled so only one is visible.
        cancelLoadingMoreToast();
        loadingMoreToast = owner.loadingToast(R.string.fragment_area_loading_more_results);
    }

    protected void storeState(@Nullable Bundle outState)
    {
        // With a null Bundle only the in-memory snapshot is refreshed; with a Bundle the values
        // are also written for recreation.
        if(outState != null) {
            outState.putInt(SAVEDSTATE_LAYOUT_ID, mSavedLayoutId);
        }

        if(mLayoutManager != null) {
            mSavedListState = mLayoutManager.onSaveInstanceState();
            if(outState != null) {
                outState.putParcelable(SAVEDSTATE_RECYCLER, mSavedListState);
            }
        }

        // The height falls back to 0 when the view or the banner image is missing.
        mSavedBannerHeight = 0;
        if(getView() != null) {
            View bannerContainer = getView().findViewById(R.id.banner_container);
            if (bannerContainer != null) {
                ImageView bannerImage = bannerContainer.findViewById(R.id.banner);
                if (bannerImage != null) {
                    mSavedBannerHeight = bannerImage.getLayoutParams().height;
                }
            }
        }

        if(outState != null) {
            outState.putInt(SAVEDSTATE_BANNER_HEIGHT, mSavedBannerHeight);
            outState.putString(SAVEDSTATE_BANNER_URL, mSavedBannerUrl);
        }
    }
}
