package com.vallenor.library.area;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.vallenor.library.R;
import com.vallenor.library.features.pagelayout.PageLayoutFragment;
import com.vallenor.library.features.pagelayout.PageLayoutRepository;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.model.MenuItem;
import com.vallenor.library.repository.FeedRepository;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen of tiles (the usual home screen of a church). The church document only gives the
 * area's feed ({@code url}); the feed (see PageLayoutRepository) gives the layout: its menu type,
 * list style, margin, background colour, banners, and the tiles (MenuItem) as its entries.
 * Until the feed is loaded the menu type is None.
 */
public class PageLayoutArea extends AbstractBasicFeedArea<MenuItem>
        implements AbstractArea.FragmentProviderArea<PageLayoutFragment> {
    public static final String AREA_TYPE = "pagelayout";

    /**
     * How the tiles are laid out; the names are the values of the feed's menuType attribute and
     * are also kept in saved state.
     */
    public enum MENUTYPE {
        None,
        Stacked,
        Square,
        Thumbnail,
        ListView,
        FeaturedContent
    }

    /**
     * Row style of the ListView menu type.
     */
    public enum LISTVIEWTYPE {
        Standard,
        ButtonStyle
    }

    /**
     * Margin between tiles when the feed gives none, in dp.
     */
    private static final float DEFAULT_MARGIN_DP = 4f;

    @NonNull
    private volatile MENUTYPE menuType = MENUTYPE.None;
    @NonNull
    private volatile LISTVIEWTYPE listViewType = LISTVIEWTYPE.Standard;
    private volatile int margin = (int) ThemeHelper.dipToPixels(DEFAULT_MARGIN_DP);
    private volatile boolean doNotDisplayIcons;
    private volatile int backgroundScreenColor = ContextCompat.getColor(getApplication(), R.color.pagelayout_background);
    @Nullable
    private volatile String layoutBannerURL;
    @NonNull
    private volatile List<ClickTarget> banners = Collections.emptyList();

    public PageLayoutArea(@NonNull Church church, @NonNull String id) {
        super(church, AREA_TYPE, id, null);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public FeedRepository<AbstractBasicFeedArea<MenuItem>, MenuItem> getRepository() {
        return (FeedRepository<AbstractBasicFeedArea<MenuItem>, MenuItem>) (FeedRepository<?, ?>) PageLayoutRepository.INSTANCE;
    }

    @Override
    public PageLayoutFragment getFragment() {
        return PageLayoutFragment.newInstance(getArguments());
    }

    /**
     * Sets the layout read from the page layout feed. Called by PageLayoutRepository before the
     * feed's tiles are handed to the area.
     *
     * @param bannerURL the first banner's image, or null to keep the area's own banner
     */
    public void setLayout(@NonNull MENUTYPE menuType, @NonNull LISTVIEWTYPE listViewType, int margin,
                          boolean doNotDisplayIcons, int backgroundScreenColor,
                          @Nullable String bannerURL, @NonNull List<ClickTarget> banners) {
        this.menuType = menuType;
        this.listViewType = listViewType;
        this.margin = margin;
        this.doNotDisplayIcons = doNotDisplayIcons;
        this.backgroundScreenColor = backgroundScreenColor;
        this.layoutBannerURL = bannerURL;
        this.banners = Collections.unmodifiableList(new ArrayList<>(banners));
    }

    @NonNull
    public MENUTYPE getMenuType() {
        return menuType;
    }

    @NonNull
    public LISTVIEWTYPE getListViewType() {
        return listViewType;
    }

    /**
     * @return the space between tiles, in pixels
     */
    public int getMargin() {
        return margin;
    }

    public boolean isDoNotDisplayIcons() {
        return doNotDisplayIcons;
    }

    public int getBackgroundScreenColor() {
        return backgroundScreenColor;
    }

    /**
     * The image of the layout's first banner, else the banner of the area's element in the
     * church document.
     */
    @Nullable
    @Override
    public String getBannerURL() {
        return StringUtils.isNotBlank(layoutBannerURL) ? layoutBannerURL : super.getBannerURL();
    }

    /**
     * @return where a tap on each banner leads, in feed order
     */
    @NonNull
    public List<ClickTarget> getBanners() {
        return banners;
    }
}
