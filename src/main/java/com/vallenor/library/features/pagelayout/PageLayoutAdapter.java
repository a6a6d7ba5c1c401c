package com.vallenor.library.features.pagelayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.area.PageLayoutArea;
import com.vallenor.library.databinding.GriditemFeaturedcontentCardsPageLayoutBinding;
import com.vallenor.library.databinding.GriditemFeaturedcontentHorizontalPageLayoutBinding;
import com.vallenor.library.databinding.GriditemFeaturedcontentVerticalPageLayoutBinding;
import com.vallenor.library.databinding.GriditemListviewPageLayoutBinding;
import com.vallenor.library.databinding.GriditemSquarePageLayoutBinding;
import com.vallenor.library.databinding.GriditemStackedPageLayoutBinding;
import com.vallenor.library.databinding.GriditemThumbnailPageLayoutBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.model.MenuItem;
import com.vallenor.library.util.ThemeHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The tiles of a page layout. The holder of each tile follows the area's menu type, and for
 * featured content the style of the tile's group. Stored state (heights, scroll positions) is
 * handed to the holders: to those bound when it is stored or restored, and to each holder when it
 * is bound the first time after a restore.
 */
public class PageLayoutAdapter extends AbstractAreaItemsAdapter<MenuItem, PageLayoutArea, AbstractPageLayoutItemHolder<? extends ViewBinding>, PageLayoutFragment> {
    private static final String TAG = PageLayoutAdapter.class.getSimpleName();

    private static final int VIEWTYPE_STACKED = 1;
    private static final int VIEWTYPE_SQUARE = 2;
    private static final int VIEWTYPE_THUMBNAIL = 3;
    private static final int VIEWTYPE_LISTVIEW = 4;
    private static final int VIEWTYPE_FEATURED_HORIZONTAL = 5;
    private static final int VIEWTYPE_FEATURED_VERTICAL = 6;
    private static final int VIEWTYPE_FEATURED_CARDS = 7;

    public final ThemeHelper themeHelper;

    /**
     * Holders created by this adapter; only those with a bound entry store or restore state.
     */
    private final Set<AbstractPageLayoutItemHolder<? extends ViewBinding>> holders = new HashSet<>();

    @Nullable
    private Bundle savedState;
    /**
     * Entries whose holder already took the saved state, so a later re-bind does not apply it again.
     */
    private final Set<String> restoredEntryIds = new HashSet<>();

    public PageLayoutAdapter(PageLayoutFragment fragment, @Nullable Bundle savedInstanceState) {
        super(fragment);
        themeHelper = new ThemeHelper(getActivity());
        savedState = savedInstanceState;
    }

    /**
     * @return the number of grid columns the tile at position spans: of 6 in the Stacked layout
     * (6 a row, 3 a half, 2 a third), 1 otherwise
     */
    public int getItemSpan(int position) {
        PageLayoutArea area = getArea();
        MenuItem item = getItem(position);
        if (area == null || item == null || area.getMenuType() != PageLayoutArea.MENUTYPE.Stacked) {
            return 1;
        }
        MenuItem.STACKEDTILESIZE size = item.getStackedTileSize();
        if (size == null) {
            return 2;
        }
        switch (size) {
            case Full:
            case Feature:
            case FullHalfTall:
            case FullThirdTall:
                return 6;
            case Half:
            case HalfSquare:
                return 3;
            case Third:
            default:
                return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        PageLayoutArea area = getArea();
        PageLayoutArea.MENUTYPE menuType = area != null ? area.getMenuType() : PageLayoutArea.MENUTYPE.None;
        switch (menuType) {
            case Stacked:
                return VIEWTYPE_STACKED;
            case Square:
                return VIEWTYPE_SQUARE;
            case Thumbnail:
                return VIEWTYPE_THUMBNAIL;
            case FeaturedContent: {
                MenuItem item = getItem(position);
                MenuItem.GroupInfo group = item != null ? item.getGroupInfo() : null;
                // A featured-content tile without a group is a plain row.
                if (group == null) {
                    return VIEWTYPE_LISTVIEW;
                }
                switch (group.getStyle()) {
                    case Vertical:
                        return VIEWTYPE_FEATURED_VERTICAL;
                    case Cards:
                        return VIEWTYPE_FEATURED_CARDS;
                    case Horizontal:
                    default:
                        return VIEWTYPE_FEATURED_HORIZONTAL;
                }
            }
            case ListView:
            default:
                return VIEWTYPE_LISTVIEW;
        }
    }

    @NonNull
    @Override
    public AbstractPageLayoutItemHolder<? extends ViewBinding> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        AbstractPageLayoutItemHolder<? extends ViewBinding> holder;
        switch (viewType) {
            case VIEWTYPE_STACKED:
                holder = new PageLayoutStackedHolder(GriditemStackedPageLayoutBinding.inflate(inflater, parent, false), fragment, this);
                break;
            case VIEWTYPE_SQUARE:
                holder = new PageLayoutSquareHolder(GriditemSquarePageLayoutBinding.inflate(inflater, parent, false), fragment, this);
                break;
            case VIEWTYPE_THUMBNAIL:
                holder = new PageLayoutThumbnailHolder(GriditemThumbnailPageLayoutBinding.inflate(inflater, parent, false), fragment, this);
                break;
            case VIEWTYPE_FEATURED_HORIZONTAL:
                holder = new PageLayoutFeaturedContentHorizontalHolder(GriditemFeaturedcontentHorizontalPageLayoutBinding.inflate(inflater, parent, false), fragment, this, savedState);
                break;
            case VIEWTYPE_FEATURED_VERTICAL:
                holder = new PageLayoutFeaturedContentVerticalHolder(GriditemFeaturedcontentVerticalPageLayoutBinding.inflate(inflater, parent, false), fragment, this);
                break;
            case VIEWTYPE_FEATURED_CARDS:
                holder = new PageLayoutFeaturedContentCardsHolder(GriditemFeaturedcontentCardsPageLayoutBinding.inflate(inflater, parent, false), fragment, this, savedState);
                break;
            case VIEWTYPE_LISTVIEW:
            default:
                holder = new PageLayoutListViewHolder(GriditemListviewPageLayoutBinding.inflate(inflater, parent, false), fragment, this);
                break;
        }
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AbstractPageLayoutItemHolder<? extends ViewBinding> holder, int position) {
        super.onBindViewHolder(holder, position);
        MenuItem entry = holder.getEntry();
        if (savedState != null && entry != null && restoredEntryIds.add(entry.getId())) {
            holder.restoreState(savedState);
            holder.applyStoredState();
        }
    }

    /**
     * Applies the state the bound holders took on restore (heights, scroll positions).
     */
    public void applyStoredState() {
        for (AbstractPageLayoutItemHolder<? extends ViewBinding> holder : holders) {
            if (holder.getEntry() != null) {
                holder.applyStoredState();
            }
        }
    }

    /**
     * Takes a saved state: the bound holders restore from it now, the others when next bound.
     */
    public void restoreState(@Nullable Bundle state) {
        savedState = state;
        restoredEntryIds.clear();
        if (state == null) {
            return;
        }
        for (AbstractPageLayoutItemHolder<? extends ViewBinding> holder : holders) {
            MenuItem entry = holder.getEntry();
            if (entry != null) {
                restoredEntryIds.add(entry.getId());
                holder.restoreState(state);
            }
        }
    }

    /**
     * Stores the state of the bound holders into state (or only into the holders when null).
     */
    public void storeState(@Nullable Bundle state) {
        for (AbstractPageLayoutItemHolder<? extends ViewBinding> holder : holders) {
            if (holder.getEntry() != null) {
                holder.storeState(state);
            }
        }
    }
}
