/*
 * Switches a pull-to-refresh list between a list and a grid layout according to its area's display
 * type. After each load, `onItemsLoadComplete` picks the layout manager. In grid mode it also
 * attaches a styled grid decoration once, applies the area's background color and keeps half the
 * area margin. In list mode it drops that decoration. The RecyclerView's default item animator is
 * captured at view creation. `restoreAreaView` turns animations off for a restored view, and the
 * next load completion puts the default back. The kept margin survives through `storeState` and
 * `restoreState`.
 */
package com.vallenor.library.features.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.area.AbstractStylableFeedArea;
import com.vallenor.library.model.Entry;
import com.vallenor.library.view.recyclerView.NpaGridLayoutManager;

public abstract class StylableAbstractPullToRefreshListAreaFragment<I extends Entry, A extends AbstractStylableFeedArea<I, F>, F extends AbstractFragment<?, ?>,
        VH extends AreaItemHolder<I, ?, ?, ?>>
        extends AbstractPullToRefreshListAreaFragment<I, A, F, VH> {
    private static final boolean DEBUG = false;

    private static final String TAG = "StylableAbstractPullToRefreshListAreaFragment";
    private static final String SAVEDSTATE_MARGIN = "SAVEDSTATE_MARGIN";
    /**
     * The RecyclerView's own animator, captured at view creation so it can be put back after a
     * restore.
     */
    private RecyclerView.ItemAnimator mDefaultItemAnimator;

    /**
     * Half the area's margin in grid mode, carried across saved state under `SAVEDSTATE_MARGIN`.
     */
    private int mSavedMargin = 0;

    @Override
    protected AbstractAreaItemsAdapter<I, A, VH, ? extends AbstractPullToRefreshListAreaFragment<I, A, F, VH>> createAdapter(Bundle savedInstanceState) {
        return createListAdapter(savedInstanceState);
    }

    /**
     * The subclass supplies the adapter that `createAdapter` returns.
     */
    protected abstract <VH2 extends AreaItemHolder<I, ?, ?, ?>> AbstractAreaItemsAdapter<I, A, VH, ? extends AbstractPullToRefreshListAreaFragment<I, A, F, VH>> createListAdapter(Bundle savedInstanceState);

    @Override
    protected LinearLayoutManager getLayoutManager() {
        LinearLayoutManager layoutManager = null;
        // Returns null while the area or its display type is unknown; callers then leave the
        // current layout manager in place.
        if (getArea() == null || (getArea()).getDisplayType() == null) return null;
        switch ((getArea()).getDisplayType()){
            case GRID:
                // Only an exact `NpaGridLayoutManager` is reused; any other manager is replaced by
                // a new two-column vertical grid.
                if (mLayoutManager != null && NpaGridLayoutManager.class.equals(mLayoutManager.getClass())){
                    layoutManager = mLayoutManager;
                }
                else {
                    layoutManager = new NpaGridLayoutManager(owner, 2, LinearLayoutManager.VERTICAL, false);
                }
                break;
            case LIST:
                // List mode uses the base class manager; display types other than grid and list
                // fall through and return null.
                layoutManager = super.getLayoutManager();
                break;
        }
        return layoutManager;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mRecyclerView != null){
            // Captured once the base class has created the list, as the animator to restore later.
            mDefaultItemAnimator = mRecyclerView.getItemAnimator();
        }
        return view;
    }

    @Override
    protected void applyStoredState() {
        // Before the base class applies stored state, a known grid decoration is re-added unless
        // the same instance is already on the list.
        if (gridItemDecoration != null){
            boolean foundDecoration = false;
            for (int itemDecorationIndex = 0; itemDecorationIndex < mRecyclerView.getItemDecorationCount(); itemDecorationIndex++) {
                RecyclerView.ItemDecoration itemDecorationAt = mRecyclerView.getItemDecorationAt(itemDecorationIndex);
                if (itemDecorationAt == gridItemDecoration){
                    foundDecoration = true;
                    break;
                }
            }
            if (!foundDecoration){
                mRecyclerView.addItemDecoration(gridItemDecoration);
            }
        }
        super.applyStoredState();
    }

    @Override
    protected RecyclerView.ItemDecoration getGridItemDecoration(A area) {
        // The decoration is built once, only after the area has loaded in grid mode; otherwise the
        // current value, possibly null, is returned.
        if (gridItemDecoration == null && area != null && area.isLoaded() && area.getDisplayType() == AbstractStylableFeedArea.DISPLAY_TYPE.GRID){
            gridItemDecoration = new StyleableGridItemDecoration(area);
        }
        return gridItemDecoration;
    }

    @Override
    public void onItemsLoadComplete(boolean success, int itemsCount) {
        // Does nothing once the fragment is no longer live.
        if (!isLiveFragment()) return;
        if ((getArea()).getDisplayType() == AbstractStylableFeedArea.DISPLAY_TYPE.GRID) {
            // For example, an area margin of 20 is kept as 10.
            mSavedMargin = (getArea()).getMargin() / 2;
            setBackgroundColor((getArea()).getBackgroundColor());
        }
        owner.setTitle(getArea());
        // The manager is recomputed on every load; when it is null, decorations and the list's
        // manager are left as they are.
        mLayoutManager = getLayoutManager();
        if (mLayoutManager != null){
            // set item decoration
            boolean foundDecoration = false;
            // Grid mode keeps exactly one instance of the grid decoration on the list, adding it
            // only if it is missing.
            if ((getArea()).getDisplayType() == AbstractStylableFeedArea.DISPLAY_TYPE.GRID) {
                if (gridItemDecoration != null){
                    for (int itemDecorationIndex = 0; itemDecorationIndex < mRecyclerView.getItemDecorationCount(); itemDecorationIndex++) {
                        RecyclerView.ItemDecoration itemDecorationAt = mRecyclerView.getItemDecorationAt(itemDecorationIndex);
                        if (itemDecorationAt == gridItemDecoration){
                            foundDecoration = true;
                            break;
                        }
                    }
                    if (!foundDecoration){
                        mRecyclerView.addItemDecoration(gridItemDecoration);
                    }
                }
                else {
                    // No decoration exists yet, so one is built from the loaded area; it stays
                    // null if the area does not qualify.
                    gridItemDecoration = getGridItemDecoration(getArea());
                    if (gridItemDecoration != null){
                        mRecyclerView.addItemDecoration(gridItemDecoration);
                    }
                }
            } else {
                // List mode removes the grid decoration and forgets it, so a later switch back to
                // grid builds a new one.
                if (gridItemDecoration != null) {
                    mRecyclerView.removeItemDecoration(gridItemDecoration);
                    gridItemDecoration = null;
                }
            }
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        // The refresh listener is set before the base class finishes handling the load.
        setSwipeLayoutRefreshListener();
        super.onItemsLoadComplete(success, itemsCount);
        // restore default item animator
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Puts back the animator that `restoreAreaView` may have removed, once the base class has
        // handled the load.
        if (itemAnimator != mDefaultItemAnimator) {
            mRecyclerView.setItemAnimator(mDefaultItemAnimator);
        }
    }

    @Override
    protected boolean restoreAreaView() {
        boolean areaRestored = super.restoreAreaView();
        if (areaRestored){
            // Item animations stay off for a restored view until the next `onItemsLoadComplete`
            // restores them.
            mRecyclerView.setItemAnimator(null);
        }
        return areaRestored;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // A missing saved value restores as 0.
        mSavedMargin = savedInstanceState.getInt(SAVEDSTATE_MARGIN, 0);
    }

    @Override
    protected void storeState(Bundle outState) {
        super.storeState(outState);
        // The margin is saved only when a layout manager has been chosen.
        if (mLayoutManager != null && outState != null){
            outState.putInt(SAVEDSTATE_MARGIN, mSavedMargin);
        }
    }
}
