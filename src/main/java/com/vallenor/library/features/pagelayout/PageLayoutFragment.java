package com.vallenor.library.features.pagelayout;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;
import com.vallenor.library.area.PageLayoutArea;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.MenuItem;
import com.vallenor.library.view.recyclerView.NpaGridLayoutManager;

public class PageLayoutFragment
        extends AbstractPullToRefreshListAreaFragment<MenuItem, PageLayoutArea, PageLayoutFragment, AbstractPageLayoutItemHolder<? extends ViewBinding>> {
    private static final String TAG = PageLayoutFragment.class.getSimpleName();
    private static final String SAVEDSTATE_PAGELAYOUT_MENUTYPE = "SAVEDSTATE_PAGELAYOUT_MENUTYPE";   // Saved state key for the menu type
    private static final boolean DEBUG = false;     // DEBUG ON or OFF

    @NonNull
    PageLayoutArea.MENUTYPE storedMenuType = PageLayoutArea.MENUTYPE.None;	// By default the menu type is None

    private Bundle itemsStore = new Bundle();	// Latest stored state, handed to the adapter on store and restore.
    /**
     * Grid SpanSizeLookup. We use this to indicate how many columns each page menu item will span across the grid.
     */
    public final GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Returns the number of grid columns this position spans, as given by the adapter;
            // before an adapter exists it returns 0.
            return null != mAdapter ? ((PageLayoutAdapter) mAdapter).getItemSpan(position) : 0;
        }
    };

    @Override
    protected PageLayoutAdapter createAdapter(Bundle bundle) {
        return new PageLayoutAdapter(this, bundle);
    }

    @Override
    protected void setAreaBanner(@NonNull final PageLayoutArea area) {
        //We don't set banner here because each MENUTYPE may require its own handling. See onItemsLoadComplete.
    }

    /**
     * Sets the Area for this fragment, remembering its menu type.
     * @param area
     */
    @Override
    public void setArea(@Nullable PageLayoutArea area) {
        // A null area keeps the previous menu type, so a restored type is not lost.
        if(null != area) storedMenuType = area.getMenuType();	// Keep the menu type outside the area so it can be stored and restored.
        super.setArea(area);
    }

    public static PageLayoutFragment newInstance(Bundle bundle) {
        PageLayoutFragment pageFragment = new PageLayoutFragment();
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    /**
     * Applies the stored state to the adapter, if it exists, and then to the fragment.
     */
    @Override
    protected void applyStoredState() {
        // The adapter applies its stored state before the fragment does.
        if(null != mAdapter) ((PageLayoutAdapter)mAdapter).applyStoredState();
        super.applyStoredState();
    }

    /**
     * Gets the Layout Manager according to the stored menu type.
     * @return Returns the Layout Manager for this RecyclerView fragment, or null if there is no menu type.
     */
    @Override
    protected LinearLayoutManager getLayoutManager(){
        GridLayoutManager newGridLayoutManager = null;
        // A null result means onItemsLoadComplete leaves the RecyclerView's current layout manager
        // in place.
        if(storedMenuType == PageLayoutArea.MENUTYPE.None) return null;

        switch(storedMenuType) {
            case Stacked: {   // Six column grid
                // The current manager is reused only when its class is exactly
                // NpaGridLayoutManager with six spans; a subclass or other span count gets a new
                // six-column grid.
                if(null != mLayoutManager && NpaGridLayoutManager.class.equals(mLayoutManager.getClass()) && ((GridLayoutManager)mLayoutManager).getSpanCount()==6)
                    return mLayoutManager;
                else
                    newGridLayoutManager = new NpaGridLayoutManager(owner, 6, RecyclerView.VERTICAL, false);    // Do not reverse layout
                break;
            }
            case Square:
            {   // Two Column Grid
                // The current manager is reused only when its class is exactly
                // NpaGridLayoutManager with two spans.
                if(null != mLayoutManager && NpaGridLayoutManager.class.equals(mLayoutManager.getClass()) && ((GridLayoutManager)mLayoutManager).getSpanCount()==2)
                    return mLayoutManager;
                else
                    newGridLayoutManager = new NpaGridLayoutManager(owner, 2, RecyclerView.VERTICAL, false);    // Do not reverse layout
                break;
            }
            case Thumbnail:
            case ListView:
            case FeaturedContent:
                return super.getLayoutManager(); // use super class to get linear layout
            default:
                return null;
        }

        // Each item's width comes from the adapter's span. In the six-column grid a span of 6
        // fills a row, 3 fills half and 2 fills a third.
        if(null != newGridLayoutManager)
            newGridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
        return newGridLayoutManager;
    }

    @Override
    public void onItemsLoadComplete(boolean bSuccess, int numPages) {
        // Returning here also skips the super call and the refresh listener setup.
        if(!isLiveFragment()) return;   // Do not do anything if the fragment is dead.

        if(bSuccess) {
            PageLayoutArea pg = getArea();  // save local for ease of use

            switch(getArea().getMenuType()) {
                case Square:
                case FeaturedContent:
                    // The banner is only set when there is no stored state.
                    if(!hasStoredState()) {
                        // Inside this branch hasStoredState() is false, so the last argument is
                        // always true.
                        setBanner(getArea().getBannerURL(), pg.getBanners().size() > 0 ? pg.getBanners().get(0) : null, false == hasStoredState());
                    }
                    break;
                case ListView:
                case Thumbnail:
                    // The banner is only set when there is no stored state.
                    if(!hasStoredState()) {
                        setBanner(getArea().getBannerURL(), pg.getBanners().size() > 0 ? pg.getBanners().get(0) : null, false == hasStoredState());
                    }
                    break;
                case Stacked:
                default:
                    hideBanner();   // Other menu types show no banner.
                    break;
            }
            setBackgroundColor(getArea().getBackgroundScreenColor());
            // Only the button-style list gets padding. Every other type resets it to zero so
            // earlier padding does not carry over.
            if(getArea().getMenuType() == PageLayoutArea.MENUTYPE.ListView && getArea().getListViewType()== PageLayoutArea.LISTVIEWTYPE.ButtonStyle) {
                int spacing = getResources().getDimensionPixelSize(R.dimen.pagelayout_listview_button_margin);
                mRecyclerView.setPadding(spacing, spacing, spacing, spacing);
            } else {
                mRecyclerView.setPadding(0,0,0,0);
            }

            owner.setTitle(getArea());            // always make sure the main toolbar title is updated
            // Rebuilt after each successful load because the area's menu type decides grid or
            // list.
            mLayoutManager = getLayoutManager();
            if(null != mLayoutManager) mRecyclerView.setLayoutManager(mLayoutManager);
        }

        // Runs whether or not the load succeeded.
        super.onItemsLoadComplete(bSuccess, numPages);
        setSwipeLayoutRefreshListener();
    }

    /**
     *  Restores the Fragment's previous stored state, including the menu type, and passes it to the adapter if it exists.
     *  @param savedInstanceState The stored instance bundle containing the previous state.
     **/
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Takes the given bundle even when it is null, replacing the earlier store.
        itemsStore = savedInstanceState;    // Keep a copy of the stored state.
        if(savedInstanceState != null)
            storedMenuType = PageLayoutArea.MENUTYPE.valueOf(savedInstanceState.getString(SAVEDSTATE_PAGELAYOUT_MENUTYPE, PageLayoutArea.MENUTYPE.None.name()));
        // The menu type is already restored before the superclass and the adapter restore theirs.
        super.restoreState(savedInstanceState);
        if(null != mAdapter) ((PageLayoutAdapter)mAdapter).restoreState(savedInstanceState);
    }

    @Override
    protected void storeState(Bundle savedInstanceState) {
        // The superclass writes its state first, then the menu type is added to the same bundle.
        super.storeState(savedInstanceState);
        if(savedInstanceState != null) {
            itemsStore = savedInstanceState;    // Keep a copy of the latest stored state.
            savedInstanceState.putString(SAVEDSTATE_PAGELAYOUT_MENUTYPE, storedMenuType.name());
        }

        // The adapter receives the new bundle when one is given, or else the last kept store.
        if(null != mAdapter) ((PageLayoutAdapter)mAdapter).storeState(itemsStore);    // save it to the old store or the new one if given
    }

}
