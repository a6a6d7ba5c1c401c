/*
 * Tests PageLayoutFragment on church 9001's screen against the stub server's page layouts: menu
 * types, spans, tile heights, banners, taps, "view all", refresh, recreation, toolbar flags,
 * adapter change reports and rebinding. open() builds the activity on a given area and keeps its
 * ActivityController in a field for recreation. It then waits through loaded() until the page has
 * an area with a menu type other than None and bound rows. select() switches areas as a tab would
 * and waits the same way, also checking the shown area id. holder() scrolls a position into view
 * and idles so a bound holder exists. The other helpers read titles, spans, texts and toolbar
 * flags from bound views, or rebind a holder with a changed MenuItem.
 */
package com.vallenor.library.features.pagelayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.VideoPlayerActivity;
import com.vallenor.library.area.PageLayoutArea;
import com.vallenor.library.model.MenuItem;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.NetworkState;
import com.vallenor.library.util.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The page layout: the church screen with the stub server's page layouts
 * (stubs/data/churches/9001.xml, areas home, explore, thisweek, connect, quicklinks, featured).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PageLayoutTest {
    /**
     * The base of church 9001 on the local stub server; the expected targets of tiles are built
     * from it.
     */
    private static final String BASE = "http://127.0.0.1:8765/churches/9001/";

    /**
     * Set by each open() call so the recreate test can rebuild the same activity.
     */
    private ActivityController<ChurchActivity> controller;

    @Test
    public void eachMenuTypeLaysOutTheTilesOfItsFeed() {
        ChurchActivity activity = open("home");
        PageLayoutFragment home = shownPageLayout(activity);
        // assertTiles also checks that every row of the Stacked page is bound by
        // PageLayoutStackedHolder, and compares the titles in adapter order.
        assertTiles(home, PageLayoutArea.MENUTYPE.Stacked, PageLayoutStackedHolder.class, "Latest Sermon", "Events",
                "Harbour Picnic", "New Here?", "Call Us", "Text Us", "E-mail", "Youth Night Highlights", "Give", "Videos",
                "Church Blog", "More ways to connect");
        // Feature, Half, Half, Full, Third x3, HalfSquare x2, FullHalfTall, FullThirdTall, Full: of six columns
        assertEquals(Arrays.asList(6, 3, 3, 6, 2, 2, 2, 3, 3, 6, 6, 6), spans(home));
        // The spans fill whole six-column rows: 6, then 3+3, 6, 2+2+2, 3+3, 6, 6 and 6.
        assertEquals(6, ((GridLayoutManager) home.mRecyclerView.getLayoutManager()).getSpanCount());

        PageLayoutFragment explore = select(activity, "explore");
        assertTiles(explore, PageLayoutArea.MENUTYPE.Square, PageLayoutSquareHolder.class, "Sermons", "Videos", "Photos", "Our Website");
        // Square tiles use a two-column grid instead of the six columns of Stacked tiles.
        assertEquals(2, ((GridLayoutManager) explore.mRecyclerView.getLayoutManager()).getSpanCount());

        assertTiles(select(activity, "thisweek"), PageLayoutArea.MENUTYPE.Thumbnail, PageLayoutThumbnailHolder.class,
                "Light on the Harbour", "Harbour Picnic", "Church Office");

        PageLayoutFragment connect = select(activity, "connect");
        assertTiles(connect, PageLayoutArea.MENUTYPE.ListView, PageLayoutListViewHolder.class,
                "Get in touch", "Call the office", "Send a text", "Write to us", "Small Groups", "More", "Alerts",
                "Service Times", "Sunday Live", "Midweek Live", "Sermon Series", "Holy Bible", "My Downloads", "Our Campuses",
                "New Here?", "Share Our App", "Settings", "Explore", "This Week", "Quick Links", "Featured");
        // A plain list has no side padding and shows its icons, unlike the button style checked
        // below.
        assertEquals(0, connect.mRecyclerView.getPaddingLeft());
        assertEquals(View.VISIBLE, holder(connect, 1).itemView.findViewById(R.id.icon).getVisibility());

        // button style: padded list, icons hidden by the layout
        PageLayoutFragment buttons = select(activity, "quicklinks");
        assertTiles(buttons, PageLayoutArea.MENUTYPE.ListView, PageLayoutListViewHolder.class,
                "Give online", "Watch the latest video", "Sermon notes");
        // The button style pads the list by the pagelayout_listview_button_margin dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.pagelayout_listview_button_margin), buttons.mRecyclerView.getPaddingLeft());
        // The cast reaches the binding's icon container, which the button style hides.
        assertEquals(View.GONE, ((PageLayoutListViewHolder) holder(buttons, 0)).binding.iconContainer.getVisibility());

        // featured content: a carousel of the videos, a list of the blog, a row of cards, and a list of the
        // sermons (its area is not built yet: the list's holder shows nothing)
        PageLayoutFragment featured = select(activity, "featured");
        // Only the first three groups' titles are compared. The fourth group is checked below by
        // its holder class alone.
        assertEquals(Arrays.asList("Latest Videos", "From the Blog", "Get Involved"), groupTitles(featured).subList(0, 3));
        PageLayoutFeaturedContentHorizontalHolder carousel = (PageLayoutFeaturedContentHorizontalHolder) holder(featured, 0);
        // The carousel's pager gets its items after binding, so their count is polled. Idling
        // afterwards lays out the pages before their titles are read.
        TestServer.idleUntil(() -> carousel.binding.horizontalViewPager.getAdapter().getItemCount() == 2);
        idle();
        assertEquals(Arrays.asList("Youth Night Highlights", "Baptism Sunday"), texts(carousel.binding.horizontalViewPager, R.id.itemTitle));
        PageLayoutFeaturedContentVerticalHolder blog = (PageLayoutFeaturedContentVerticalHolder) holder(featured, 1);
        // The blog list fills after binding too, so it is polled until both entries are children.
        TestServer.idleUntil(() -> blog.binding.list.getChildCount() == 2);
        assertEquals(Arrays.asList("Volunteers Wanted", "A Week of Prayer"), texts(blog.binding.list, R.id.itemTitle));
        PageLayoutFeaturedContentCardsHolder cards = (PageLayoutFeaturedContentCardsHolder) holder(featured, 2);
        assertEquals(Arrays.asList("Serve", "Events", "Call us"), texts(cards.binding.cardsViewPager, R.id.cardTitle));
        // Per the comment above, the sermons group only gets a holder of the right class.
        assertEquals(PageLayoutFeaturedContentVerticalHolder.class, holder(featured, 3).getClass());
    }

    @Test
    public void theBannerShowsAboveListTilesButNotAboveStackedTiles() {
        ChurchActivity activity = open("explore");
        // The container wraps the banner image; its visibility is what hides the banner.
        View container = shownPageLayout(activity).getView().findViewById(R.id.banner_container);
        ImageView banner = container.findViewById(R.id.banner);
        // The banner image loads after the page is shown, so the test polls for its drawable.
        TestServer.idleUntil(() -> banner.getDrawable() != null);
        assertEquals(View.VISIBLE, container.getVisibility());
        // A height above zero shows the banner was given room, not just made visible.
        assertTrue(banner.getLayoutParams().height > 0);
        // the layout's banner opens its target (the events)
        banner.performClick();
        // Idling runs the area change the click started before the current area is read.
        idle();
        assertEquals("events", activity.getCurrentArea().getId());

        // the home layout gives a banner too, but Stacked tiles show none
        View homeContainer = select(activity, "home").getView().findViewById(R.id.banner_container);
        // The looper is idled after select() so the container's visibility for the home layout is
        // settled.
        idle();
        assertEquals(View.GONE, homeContainer.getVisibility());
        assertNull(((ImageView) homeContainer.findViewById(R.id.banner)).getDrawable());
    }

    @Test
    public void aTileTapOpensItsTarget() {
        ChurchActivity activity = open("home");
        PageLayoutFragment home = shownPageLayout(activity);
        // the partner apps feed (the Give tile's app) is decoded after the church
        TestServer.idleUntil(() -> activity.getChurch().getExternalAppForUrl(BASE + "give/") != null);

        // Each row holds a tile title, the action the started intent must have, and its data as
        // scheme, colon and scheme-specific part.
        String[][] leaveTheApp = {
                {"New Here?", Intent.ACTION_VIEW, BASE + "pages/welcome.html"},
                {"Call Us", Intent.ACTION_DIAL, "tel:+15550100"},
                {"Text Us", Intent.ACTION_SENDTO, "smsto:+15550199"},
                {"E-mail", Intent.ACTION_SENDTO, "mailto:office@vallenor-church.test"},
        };
        for (String[] row : leaveTheApp) {
            tap(home, row[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(row[0], started);
            assertEquals(row[0], row[1], started.getAction());
            // The data is rebuilt from scheme and scheme-specific part, so "tel" and "+15550100"
            // compare equal to "tel:+15550100". The title is the failure message, naming the tile
            // that failed.
            assertEquals(row[0], row[2], started.getData().getScheme() + ":" + started.getData().getSchemeSpecificPart());
        }

        tap(home, "Youth Night Highlights");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // A video tile opens the in-app player, with the media URL in an extra keyed by its full
        // string name.
        assertEquals(BASE + "media/video-3.mp4", video.getStringExtra("com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_URL"));

        // the partner app is not installed: its store dialog
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(home, "Give");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Install Vallenor Give from Play Store to open this link.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the dialog is not over the screen for the remaining taps.
        dialog.dismiss();

        tap(home, "Events");
        // An Events tile switches areas inside the app instead of starting an activity.
        assertEquals("events", activity.getCurrentArea().getId());

        // the last tile opens the Connect page, which lists the areas no other tile reaches
        tap(select(activity, "home"), "More ways to connect");
        assertEquals("connect", activity.getCurrentArea().getId());
    }

    @Test
    public void theMenuTypeAndScrollPositionSurviveARecreate() {
        ChurchActivity activity = open("home");
        PageLayoutFragment before = shownPageLayout(activity);
        // Bringing position 9 into view scrolls the list. The assertion below makes sure the
        // restored position is not simply 0.
        holder(before, 9);
        int firstVisible = ((LinearLayoutManager) before.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(firstVisible > 0);

        // recreate() destroys the activity and builds a new one through the same controller.
        // Fragment and list are new instances, so equal values afterwards come from saved state.
        controller.recreate();
        ChurchActivity recreated = controller.get();
        // The recreated activity loads its page again, so loaded() is polled on it before anything
        // is compared.
        TestServer.idleUntil(() -> loaded(recreated));
        idle();
        PageLayoutFragment after = shownPageLayout(recreated);
        assertEquals("home", recreated.getCurrentArea().getId());
        assertEquals(6, ((GridLayoutManager) after.mRecyclerView.getLayoutManager()).getSpanCount());
        assertEquals(firstVisible, ((LinearLayoutManager) after.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void stackedTileHeightsFollowTheirSize() {
        ChurchActivity activity = open("home");
        PageLayoutFragment home = shownPageLayout(activity);
        // Heights are derived from the display width, the area's margin and the list's height.
        // Both must be positive for the expected values to differ.
        int width = DeviceUtil.getDisplayWidth(activity);
        int margin = home.getArea().getMargin();
        int listHeight = home.mRecyclerView.getHeight();
        assertTrue(margin > 0 && listHeight > 0);

        // Integer division truncates. For a width of 1080 and a margin of 12, row is (1080 - 24) /
        // 3 = 352, Feature 720, Full 540 and HalfSquare 528.
        int row = (width - 2 * margin) / 3;
        List<Integer> expected = Arrays.asList(
                width * 2 / 3,                  // Feature
                row, row,                       // Half: as tall as a third
                width / 2,                      // Full
                row, row, row,                  // Third
                (width - 2 * margin) / 2,       // HalfSquare: square
                (width - 2 * margin) / 2,
                (listHeight - margin) / 2,      // FullHalfTall: two fill the list's height
                (listHeight - 2 * margin) / 3,  // FullThirdTall: three fill it
                width / 2);                     // Full
        List<Integer> heights = new ArrayList<>();
        for (int i = 0; i < expected.size(); i++) {
            // Layout params hold the heights the holders set, not measured sizes.
            heights.add(holder(home, i).itemView.getLayoutParams().height);
        }
        assertEquals(expected, heights);
    }

    @Test
    public void viewAllShowsForACarouselOfFewerThan500ItemsAndAlwaysForAList() {
        ChurchActivity activity = open("featured");
        PageLayoutFragment featured = shownPageLayout(activity);
        PageLayoutFeaturedContentHorizontalHolder carousel = (PageLayoutFeaturedContentHorizontalHolder) holder(featured, 0);
        // With two items the carousel shows its "view all" button under the layout's own limit.
        assertEquals(View.VISIBLE, carousel.binding.viewAllButton.getVisibility());   // 2 items
        // At a limit of ALL_ITEMS the carousel hides the button but keeps its space. One below
        // that limit it shows it.
        assertEquals(View.INVISIBLE, viewAllWithLimit(carousel, MenuItem.GroupInfo.STYLE.Horizontal, MenuItem.GroupInfo.ALL_ITEMS));
        assertEquals(View.VISIBLE, viewAllWithLimit(carousel, MenuItem.GroupInfo.STYLE.Horizontal, MenuItem.GroupInfo.ALL_ITEMS - 1));

        PageLayoutFeaturedContentVerticalHolder list = (PageLayoutFeaturedContentVerticalHolder) holder(featured, 1);
        assertEquals(View.VISIBLE, list.binding.viewAllButton.getVisibility());   // 2 items
        // A vertical list shows the button even at ALL_ITEMS.
        assertEquals(View.VISIBLE, viewAllWithLimit(list, MenuItem.GroupInfo.STYLE.Vertical, MenuItem.GroupInfo.ALL_ITEMS));

        // "view all" opens the group's area
        carousel.binding.viewAllButton.performClick();
        idle();
        assertEquals("videos", activity.getCurrentArea().getId());
    }

    @Test
    public void pullToRefreshReloadsTheHomeArea() throws Exception {
        ChurchActivity activity = open("home");
        PageLayoutFragment home = shownPageLayout(activity);
        List<NetworkState.Status> statuses = new ArrayList<>();
        // observeForever records every status change; LiveData passes its current value to a new
        // observer at once.
        home.getAreaViewModel().networkStatus.observeForever(statuses::add);
        // The list is cleared so only statuses caused by the pull are counted.
        statuses.clear();

        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swipe_refresh);
        // pull() calls the refresh listener the way a swipe gesture would.
        pull(swipe);
        // (RUNNING is posted from the loading thread and may be overtaken by SUCCESS)
        TestServer.idleUntil(() -> statuses.contains(NetworkState.Status.SUCCESS));
        idle();

        // The last status is SUCCESS, the spinner has stopped, and the 12 home tiles are still
        // there.
        assertEquals(NetworkState.Status.SUCCESS, statuses.get(statuses.size() - 1));
        assertTrue(!swipe.isRefreshing());
        assertEquals(12, home.mRecyclerView.getAdapter().getItemCount());
    }

    // Lists and holders that are loaded or bound again --------------------------------------------

    @Test
    public void aListThatFitsOnScreenKeepsItsToolbarFromCollapsing() {
        ChurchActivity activity = open("quicklinks");
        PageLayoutFragment buttons = shownPageLayout(activity);
        // The three button rows are polled as bound children before the toolbar flags are read,
        // since the flags depend on whether the rows fit.
        TestServer.idleUntil(() -> buttons.mRecyclerView.getChildCount() == 3);
        idle();
        // Only SCROLL_FLAG_SNAP is set, without SCROLL_FLAG_SCROLL, so the toolbar does not
        // collapse.
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP, scrollFlags(buttons));

        // the Connect page's 21 rows do not fit: its toolbar collapses as the list scrolls
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED,
                scrollFlags(select(activity, "connect")));
    }

    @Test
    public void theFirstLoadOfAPageReportsItsTilesAsInserted() {
        ChurchActivity activity = open("home");
        // the page's adapter is watched from its creation, before the page shows its area
        List<String> changes = new ArrayList<>();
        // With recursive false, only fragments of the activity's own manager are watched. The cast
        // assumes each fragment whose view is created here is a PageLayoutFragment. The observer
        // is attached when the view is created, before the page gets its area, so the first load
        // is seen.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                ((PageLayoutFragment) f).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        // Records inserts as "inserted start+count".
                        changes.add("inserted " + positionStart + "+" + itemCount);
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        // Records removals as "removed start+count".
                        changes.add("removed " + positionStart + "+" + itemCount);
                    }
                });
            }
        }, false);

        select(activity, "explore");
        // The four explore tiles come as one insert at 0 with no removal. onChanged is not
        // overridden, so a full data-set change would not be recorded.
        assertEquals(Collections.singletonList("inserted 0+4"), changes);
    }

    @Test
    public void aFeaturedHolderBoundAgainShowsItsEntryAsAFreshHolderWould() {
        ChurchActivity activity = open("featured");
        PageLayoutFragment featured = shownPageLayout(activity);

        // cards without a title: 3dp above the cards, however often the holder is bound
        PageLayoutFeaturedContentCardsHolder cards = (PageLayoutFeaturedContentCardsHolder) holder(featured, 2);
        // The title is cleared only for the two binds and then restored on the shared entry, so
        // later binds see it again.
        MenuItem cardsTile = cards.getEntry();
        String title = cardsTile.getTitle();
        cardsTile.setTitle(null);
        cards.bindView(cardsTile, cards.getBindingAdapterPosition());
        // Binding twice checks that the top padding is set anew each time, not added to.
        cards.bindView(cardsTile, cards.getBindingAdapterPosition());
        cardsTile.setTitle(title);
        // 3dp is turned into pixels and cast to int, as padding is stored.
        assertEquals((int) ThemeHelper.dipToPixels(3), cards.itemView.getPaddingTop());

        // the blog's list holder, once bound to the cards (no feed area: hidden), shows the blog again
        PageLayoutFeaturedContentVerticalHolder list = (PageLayoutFeaturedContentVerticalHolder) holder(featured, 1);
        MenuItem blog = list.getEntry();
        // The cards tile has no feed area, so the list holder hides its title bar.
        list.bindView(cardsTile, 2);
        assertEquals(View.GONE, list.binding.titleBar.getVisibility());
        // Rebinding to the blog entry must make the title bar and list visible again, not keep the
        // state from the earlier bind.
        list.bindView(blog, 1);
        assertEquals(View.VISIBLE, list.binding.titleBar.getVisibility());
        assertEquals(View.VISIBLE, list.binding.list.getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    /** The church screen of church 9001 on the given area, once its tiles are shown. */
    private ChurchActivity open(String areaId) {
        // Obtained before the activity is built, as in the other tests here.
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class)
                .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
                .putExtra(LibApplication.XTRA_AREA_ID, areaId);
        // The controller is kept in the field for recreate().
        controller = Robolectric.buildActivity(ChurchActivity.class, intent).setup();
        ChurchActivity activity = controller.get();
        TestServer.idleUntil(() -> loaded(activity));
        idle();
        // Confirms that the area id extra chose the page shown first.
        assertEquals(areaId, activity.getCurrentArea().getId());
        return activity;
    }

    /** Shows an area as its tab would (ChurchActivity.selectArea), once its tiles are shown. */
    private PageLayoutFragment select(ChurchActivity activity, String areaId) {
        activity.selectArea(activity.getChurch().getAreaById(areaId), null);
        // The id check keeps the helper from returning the previous area's page while it is still
        // in the frame and loaded.
        TestServer.idleUntil(() -> loaded(activity) && areaId.equals(shownPageLayout(activity).getArea().getId()));
        idle();
        return shownPageLayout(activity);
    }

    /**
     * A page counts as loaded once its list has an adapter with items and laid-out children, and
     * its area has a menu type other than None. It returns false while the frame holds any other
     * kind of fragment.
     */
    private static boolean loaded(ChurchActivity activity) {
        Object f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(f instanceof PageLayoutFragment)) {
            return false;
        }
        PageLayoutFragment page = (PageLayoutFragment) f;
        return page.mRecyclerView != null && page.mRecyclerView.getAdapter() != null && page.getArea() != null
                && page.getArea().getMenuType() != PageLayoutArea.MENUTYPE.None
                && page.mRecyclerView.getAdapter().getItemCount() > 0 && page.mRecyclerView.getChildCount() > 0;
    }

    private static PageLayoutFragment shownPageLayout(ChurchActivity activity) {
        return (PageLayoutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The holder of the tile at position, scrolled into view. */
    private static AbstractPageLayoutItemHolder<?> holder(PageLayoutFragment page, int position) {
        // Scrolling and idling lay the row out. findViewHolderForAdapterPosition returns null for
        // a position with no bound holder.
        page.mRecyclerView.scrollToPosition(position);
        idle();
        AbstractPageLayoutItemHolder<?> holder = (AbstractPageLayoutItemHolder<?>) page.mRecyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull("no holder at " + position, holder);
        return holder;
    }

    /**
     * Each row is scrolled into view and checked for the holder class. A row whose title is not
     * visible is entered as null, so it must be expected as null.
     */
    private static void assertTiles(PageLayoutFragment page, PageLayoutArea.MENUTYPE menuType, Class<?> holderClass, String... titles) {
        assertEquals(menuType, page.getArea().getMenuType());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < page.mRecyclerView.getAdapter().getItemCount(); i++) {
            AbstractPageLayoutItemHolder<?> holder = holder(page, i);
            assertEquals(holderClass, holder.getClass());
            TextView title = holder.itemView.findViewById(R.id.itemTitle);
            shown.add(title.getVisibility() == View.VISIBLE ? title.getText().toString() : null);
        }
        assertEquals(Arrays.asList(titles), shown);
    }

    private static List<Integer> spans(PageLayoutFragment page) {
        // getItemSpan(i) returns the number of grid columns the adapter gives the tile at position
        // i.
        PageLayoutAdapter adapter = (PageLayoutAdapter) page.mRecyclerView.getAdapter();
        List<Integer> spans = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            spans.add(adapter.getItemSpan(i));
        }
        return spans;
    }

    private static List<String> groupTitles(PageLayoutFragment page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.mRecyclerView.getAdapter().getItemCount(); i++) {
            // Reads the group header, R.id.title, not the item title the other helpers use.
            titles.add(((TextView) holder(page, i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The texts of the views with the given id in the children of a group, in order. */
    private static List<String> texts(ViewGroup group, int id) {
        List<String> texts = new ArrayList<>();
        // Only children that exist are read, so pagers and lists give only the pages or rows laid
        // out at that moment.
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void tap(PageLayoutFragment page, String title) {
        // Scrolls through the tiles in order and clicks the first whose entry title matches. It
        // idles so the click's effect is done. If no tile matches it fails with an AssertionError.
        for (int i = 0; i < page.mRecyclerView.getAdapter().getItemCount(); i++) {
            AbstractPageLayoutItemHolder<?> holder = holder(page, i);
            if (title.equals(holder.getEntry().getTitle())) {
                holder.itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** The visibility of the "view all" button once the holder's tile is bound with the given limit. */
    private static int viewAllWithLimit(AbstractPageLayoutItemHolder<?> holder, MenuItem.GroupInfo.STYLE style, int maxItems) {
        // The tile's GroupInfo is changed in place and the holder rebound at its own position. The
        // change stays on the entry afterwards.
        MenuItem tile = holder.getEntry();
        tile.setGroupInfo(new MenuItem.GroupInfo(style, maxItems));
        holder.bindView(tile, holder.getBindingAdapterPosition());
        return holder.itemView.findViewById(R.id.viewAllButton).getVisibility();
    }

    private static int scrollFlags(PageLayoutFragment page) {
        View toolbar = page.getView().findViewById(R.id.collapsing_toolbar);
        // The scroll flags sit on the collapsing toolbar's AppBarLayout layout params.
        return ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags();
    }

    /** What a pull on the list does: the swipe layout calls its refresh listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read from the private mListener field. setRefreshing(true) only shows
        // the spinner and does not call the listener, so onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
