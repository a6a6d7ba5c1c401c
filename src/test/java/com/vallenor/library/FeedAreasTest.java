/*
 * Robolectric tests of church 9001's blog, events, podcasts and videos areas on the local test
 * server. openChurch opens the church and waits for it to load; list and shownList then select an
 * area and hand back its RecyclerView. The row helpers tap and read rows as a user would. Loaded
 * pages persist across tests in one run, which is why some waits check only for rows, not an exact
 * count. The map tests build a GoogleMap over a dynamic proxy of its delegate that records
 * addMarker calls, after giving the maps factories proxies too. THubManager's static user is set
 * by reflection and reset after every test.
 */
package com.vallenor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallenor.library.area.EventsArea;
import com.vallenor.library.area.VideosArea;
import com.vallenor.library.features.WebBrowserFragment;
import com.vallenor.library.features.blogs.BlogFragment;
import com.vallenor.library.features.blogs.BlogImageHolder;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.events.EventDetailHolder;
import com.vallenor.library.features.events.EventsFragment;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.features.videos.VideoDetailFragment;
import com.vallenor.library.features.videos.VideoHolder;
import com.vallenor.library.features.videos.VideosFragment;
import com.vallenor.library.media.ExoPlayerFragment;
import com.vallenor.library.media.HTML5VideoFragment;
import com.vallenor.library.media.YoutubeFragment;
import com.vallenor.library.media.YoutubePreviewFragment;
import com.vallenor.library.model.Event;
import com.vallenor.library.model.User;
import com.vallenor.library.model.Video;
import com.vallenor.library.util.BannerHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The blog, events and videos areas of church 9001 on the stub server: their lists,
 * what a tap opens, the event map and the video players; a list's banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class FeedAreasTest {
    /**
     * Root of church 9001's URLs on the local server; the expected page and media URLs are built
     * from it.
     */
    private static final String BASE = "http://127.0.0.1:8765/churches/9001/";

    /**
     * THubManager keeps the user in a static field, so a sign-in in one test would otherwise still
     * hold in the next.
     */
    @After
    public void signOut() throws Exception {
        signIn(null);
    }

    /** Sets the THub user as a sign-in does, with the details that the registration link reads. */
    private static void signIn(User user) throws Exception {
        // set with a null target works only because the field is static. This puts the user in
        // place without going through any sign-in flow.
        java.lang.reflect.Field field = THubManager.class.getDeclaredField("user");
        field.setAccessible(true);
        field.set(null, user);
    }

    /**
     * The church must be loaded and an area chosen before any area can be selected.
     */
    private static ChurchActivity openChurch() {
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class);
        intent.putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded() && activity.getArea() != null);
        return activity;
    }

    private static Fragment shown(ChurchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Selects the area and waits for its list to show count rows. */
    private static RecyclerView list(ChurchActivity activity, String areaId, int count) {
        // The count must match exactly and at least one row must be laid out. After the blog's
        // second page is in, for example, a wait for 20 rows would never be satisfied, because the
        // adapter holds 23.
        RecyclerView list = shownList(activity, areaId);
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    /** Selects the area and returns its list, before the list is loaded. */
    private static RecyclerView shownList(ChurchActivity activity, String areaId) {
        // Idling lets the fragment transaction commit. The cast then fails if the area's fragment
        // is not a pull-to-refresh list.
        activity.selectArea(activity.getChurch().getAreaById(areaId), null);
        idle();
        return ((AbstractPullToRefreshListAreaFragment<?, ?, ?, ?>) shown(activity)).mRecyclerView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only the rows that are laid out, not the whole adapter, so a check on the first three
     * titles needs at least three visible rows.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
     * row is scrolled into view and the looper idled before the click.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void theBlogListsItsPostsAndATapOpensThePostInTheBrowser() {
        ChurchActivity activity = openChurch();
        // The first page has 20 posts, which matches the count=20 of the next page request.
        RecyclerView list = list(activity, "blog", 20);

        assertTrue(shown(activity) instanceof BlogFragment);
        assertEquals(Arrays.asList("Volunteers Wanted", "A Week of Prayer", "Welcome to Our Blog"), titles(list).subList(0, 3));
        // the area shows thumbnails: image rows with the author
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof BlogImageHolder);
        assertEquals("Maria Costa", ((TextView) list.getChildAt(0).findViewById(R.id.itemDescription1)).getText().toString());

        // Row 1 is the second post; its entry id and page name are both blog-2.
        tapRow(list, 1);
        Fragment post = shown(activity);
        assertTrue(post instanceof WebBrowserFragment);
        // The WebView is added at run time as the first child of the placeholder, not declared in
        // the layout.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) post.requireView().findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals(BASE + "pages/blog-2.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("blog-2", post.requireArguments().getString(LibApplication.XTRA_ENTRY_ID));
    }

    @Test
    public void aTabTappedOnAPostOpensItsAreaAndBackReturnsToTheBlogList() {
        ChurchActivity activity = openChurch();
        // the blog's loaded pages outlive a test: the next page test may have loaded 23 posts
        RecyclerView list = shownList(activity, "blog");
        TestServer.idleUntil(() -> list.getChildCount() > 1);
        tapRow(list, 1);
        assertTrue(shown(activity) instanceof WebBrowserFragment);

        com.google.android.material.bottomnavigation.BottomNavigationView menu = activity.findViewById(R.id.bottom_menu);
        android.view.MenuItem sermons = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if ("Sermons".contentEquals(menu.getMenu().getItem(i).getTitle())) {
                sermons = menu.getMenu().getItem(i);
            }
        }
        // Switching areas from a post replaces the post with the new area's list. The tapped item
        // becomes checked and the toolbar shows the area's title.
        menu.setSelectedItemId(sermons.getItemId());
        idle();
        assertEquals("podcasts", activity.getArea().getId());
        assertEquals("Sermon Podcasts", String.valueOf(activity.getToolbar().getTitle()));
        assertTrue(sermons.isChecked());

        // Back returns to the blog area and shows its list, not the post that was open before the
        // switch.
        activity.onBackPressed();
        idle();
        assertEquals("blog", activity.getArea().getId());
        assertTrue(shown(activity) instanceof BlogFragment);
    }

    @Test
    public void theBlogLoadsItsNextPageAtTheEnd() {
        RecyclerView list = list(openChurch(), "blog", 20);
        // the next page comes on scrolling to the end (count=20&offset=20)
        list.scrollToPosition(19);
        idle();
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 23);
    }

    @Test
    public void aListWithABannerComesBackWithItAfterARow() {
        ChurchActivity activity = openChurch();
        RecyclerView list = list(activity, "podcasts", 3);
        ImageView banner = shown(activity).requireView().findViewById(R.id.banner);
        // The banner image arrives after the list, so its drawable is awaited before the row is
        // tapped.
        TestServer.idleUntil(() -> banner.getDrawable() != null);

        tapRow(list, 0);
        activity.onBackPressed();
        idle();
        View back = shown(activity).requireView();
        // After Back, the list's view is built again; the banner must be loaded again into the new
        // view and its container visible.
        TestServer.idleUntil(() -> ((ImageView) back.findViewById(R.id.banner)).getDrawable() != null);
        assertEquals(View.VISIBLE, back.findViewById(R.id.banner_container).getVisibility());
    }

    @Test
    public void theEventsLoadTwentyAtATimeAndRegisterWithTheSignedInUsersDetails() throws Exception {
        ChurchActivity activity = openChurch();
        RecyclerView list = list(activity, "events", 20);
        EventsFragment fragment = (EventsFragment) shown(activity);
        assertEquals(Arrays.asList("Summer Picnic", "Men's Breakfast", "Family Camp"), titles(list).subList(0, 3));
        EventDetailHolder row = (EventDetailHolder) list.findViewHolderForAdapterPosition(0);
        Event picnic = row.getEntry();
        // The first description line is the event's formatted start, and the day box shows the
        // start's day of month.
        assertEquals(EventsArea.formatEventStartDate(activity, picnic).toString(), row.binding.itemDescription1.getText().toString());
        assertEquals("12", row.binding.day.getText().toString());

        // the second page comes on scrolling to the end (count=20&offset=20)
        list.scrollToPosition(19);
        idle();
        // As with the blog: position 19 triggers the next page and 20 become 23. Index 22 is the
        // last entry of the second page.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("Bible Study 20", fragment.getArea().getEntryAt(22).getTitle());

        // the breakfast's Breeze form (found in its content): as it is, then with the user's details
        list.scrollToPosition(1);
        idle();
        EventDetailHolder breakfast = (EventDetailHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, breakfast.binding.itemRegistrationButton.getVisibility());
        // With nobody signed in, the form link opens with no query string.
        breakfast.binding.itemRegistrationButton.performClick();
        assertEquals("https://vallenor.breezechms.com/form/mens-breakfast", shadowOf(activity).getNextStartedActivity().getDataString());

        // The user's first name, last name, email and city are appended as query parameters, in
        // that order. The @ of the email is percent-encoded as %40.
        User user = new User("u1", "ann@example.test", null, "Ann", "Lee");
        user.setAddressCity("Vallenor");
        signIn(user);
        breakfast.binding.itemRegistrationButton.performClick();
        assertEquals("https://vallenor.breezechms.com/form/mens-breakfast?firstname=Ann&lastname=Lee&email=ann%40example.test&city=Vallenor",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // an event without a link has no button
        assertEquals(View.GONE, ((EventDetailHolder) list.findViewHolderForAdapterPosition(2)).binding.itemRegistrationButton.getVisibility());

        // a tap offers the calendar
        tapRow(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers two choices. Item 0 starts an ACTION_INSERT calendar intent carrying
        // the event's title, and its start time in milliseconds as the begin time.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Summer Picnic", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(picnic.getStart().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void theEventMapShowsTheChurchAndTheEventAndGivesDirections() throws Exception {
        ChurchActivity activity = openChurch();
        RecyclerView list = list(activity, "events", 20);
        tapRow(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 opens the event's map, passing the event id as the entry id.
        shadowOf(dialog.getListView()).performItemClick(1);
        Intent mapIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        assertEquals("event-1", mapIntent.getStringExtra(LibApplication.XTRA_ENTRY_ID));

        EventDetailMapActivity map = Robolectric.buildActivity(EventDetailMapActivity.class, mapIntent).setup().get();
        TestServer.idleUntil(() -> map.getChurch() != null && map.getChurch().isLoaded());
        // the map is the host's: a stand-in of its delegate records the markers
        List<MarkerOptions> markers = new ArrayList<>();
        // The GoogleMap wraps a proxy of its delegate, so the activity's addMarker calls end up in
        // markers.
        GoogleMap googleMap = new GoogleMap(fake(IGoogleMapDelegate.class, markers));
        // These factories' static methods need a delegate before onMapReady uses them; initialise
        // gives each one a proxy.
        initialise(BitmapDescriptorFactory.class);
        initialise(CameraUpdateFactory.class);
        map.onMapReady(googleMap);
        // The church marker comes first and the event's second; the event latitude is checked to
        // within 1e-9.
        TestServer.idleUntil(() -> markers.size() == 2);
        assertEquals("Vallenor Community Church", markers.get(0).getTitle());
        assertEquals("Summer Picnic", markers.get(1).getTitle());
        assertEquals(40.715, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals("Summer Picnic", map.getTitle().toString());

        // the bubble of a marker: the event's title and date; a tap on it asks for directions
        View sheet = map.findViewById(R.id.bottom_sheet);
        TextView title = sheet.findViewById(R.id.title);
        TextView date = sheet.findViewById(R.id.description);
        // With a null marker the bubble is filled for the event: its title, and a date that is
        // only checked to be non-empty.
        map.fillBubbleData(null, title, date);
        assertEquals("Summer Picnic", title.getText().toString());
        assertTrue(date.getText().length() > 0);
        title.performClick();
        Intent directions = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The event's coordinates are written with four decimals, so 40.715 appears as 40.7150;
        // the URI uses zoom 16 and repeats them as the query.
        assertEquals("geo:40.7150,-74.0100?z=16&q=40.7150,-74.0100", directions.getDataString());
    }

    @Test
    public void aVideoOpensItsDetailWhoseStripSwitchesTheShownVideo() {
        ChurchActivity activity = openChurch();
        RecyclerView list = list(activity, "videos", 3);
        assertTrue(shown(activity) instanceof VideosFragment);
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof VideoHolder);
        assertEquals(Arrays.asList("Youth Night Highlights", "Baptism Sunday", "Welcome Video"), titles(list));

        tapRow(list, 1);
        VideoDetailFragment detail = (VideoDetailFragment) shown(activity);
        // The detail loads its selected item after the fragment is shown; idling after that lets
        // the switchers settle on it.
        TestServer.idleUntil(() -> detail.getSelectedItem() != null);
        idle();
        assertEquals("Baptism Sunday", current(detail, R.id.title));
        assertEquals("Celebrating five baptisms.", current(detail, R.id.summary));
        assertTrue(detail.getChildFragmentManager().findFragmentById(R.id.mediaContainer) instanceof YoutubePreviewFragment);

        RecyclerView strip = detail.requireView().findViewById(R.id.horizontalViewPager);
        assertEquals(3, strip.getAdapter().getItemCount());
        // Strip position 0 is a video file, so the media container switches to the ExoPlayer
        // fragment. The title is checked over both switcher children because the switch may not
        // have settled on the new one yet.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("Youth Night Highlights", detail.getSelectedItem().getTitle());
        assertTrue(texts(detail, R.id.title).contains("Youth Night Highlights"));
        assertTrue(detail.getChildFragmentManager().findFragmentById(R.id.mediaContainer) instanceof ExoPlayerFragment);

        // the YouTube preview of the first video plays it full screen
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        detail.getChildFragmentManager().findFragmentById(R.id.mediaContainer).requireView().performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=VallenorBap2", play.getStringExtra(VideoPlayerActivity.VIDEO_URL));
    }

    @Test
    public void eachKindOfVideoLinkPlaysInItsPlayer() {
        ChurchActivity activity = openChurch();
        list(activity, "videos", 3);
        // The three videos cover the three link kinds: video-2 YouTube, video-1 an embedded HTML5
        // player URL, video-3 a plain media file.
        VideosArea area = (VideosArea) activity.getChurch().getAreaById("videos");

        Fragment youtube = play(activity, area.getEntryById("video-2"));
        assertTrue(youtube instanceof YoutubeFragment);

        HTML5VideoFragment vimeo = (HTML5VideoFragment) play(activity, area.getEntryById("video-1"));
        assertEquals("https://player.vimeo.com/video/123456789", vimeo.requireArguments().getString("HTML5VideoFragment.VIDEO_URL"));

        ExoPlayerFragment file = (ExoPlayerFragment) play(activity, area.getEntryById("video-3"));
        Player player = ((PlayerView) file.requireView().findViewById(R.id.player_view)).getPlayer();
        assertNotNull(player);
        // The file player has its media item set to the file URL, has left the idle state and is
        // set to play when ready.
        assertEquals(BASE + "media/video-3.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void aYoutubeVideoBackFromTheBackgroundStillHandsOnItsPositionAtBack() {
        ChurchActivity activity = openChurch();
        list(activity, "videos", 3);
        activity.playVideo(((VideosArea) activity.getChurch().getAreaById("videos")).getEntryById("video-2"));
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        YoutubeFragment youtube = (YoutubeFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.videoPanel);
        // 42 is put into the shared model first, so the check after Back shows whether the player
        // wrote its own position over it.
        youtube.getModel().updateYoutubeSeekTo(42f);

        // to the background and back, then back: the player reports where it stopped
        screen.pause().stop().start().resume();
        screen.get().onBackPressed();
        idle();
        // After Back the value is 0 and not 42, so the player's report on Back still happens after
        // the background cycle.
        assertEquals(0f, youtube.getModel().getYoutubeSeekTo().getValue(), 0f);
    }

    /** Plays the video as a tap does and returns the player screen's fragment. */
    private static Fragment play(ChurchActivity activity, Video video) {
        // The intent is checked for the video's title before the player activity is built from it.
        activity.playVideo(video);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(video.getTitle(), intent.getStringExtra(VideoPlayerActivity.VIDEO_TITLE));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        idle();
        return player.getSupportFragmentManager().findFragmentById(R.id.videoPanel);
    }

    /**
     * Both children of the switcher are returned, because either of them may hold the new text
     * while a switch is in progress.
     */
    private static List<String> texts(VideoDetailFragment detail, int switcherId) {
        TextSwitcher switcher = detail.requireView().findViewById(switcherId);
        return Arrays.asList(((TextView) switcher.getChildAt(0)).getText().toString(), ((TextView) switcher.getChildAt(1)).getText().toString());
    }

    /**
     * Only the switcher's current child, the text that ends up shown.
     */
    private static String current(VideoDetailFragment detail, int switcherId) {
        TextSwitcher switcher = detail.requireView().findViewById(switcherId);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    /**
     * A stand-in of one of the maps library's remote interfaces: records addMarker's options and
     * answers every other call with an empty stand-in of its result type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<MarkerOptions> markers) {
        // Java passes null args for a method without parameters, so args is checked before reading
        // the first one.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker") && args != null && args[0] instanceof MarkerOptions) {
                markers.add((MarkerOptions) args[0]);
            }
            Class<?> r = method.getReturnType();
            // Primitive return types get their zero or false, since a proxy must not return null
            // for them.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            // An interface result gets another proxy sharing the same list, so markers added
            // through a returned object are recorded too. Any other class gets null.
            if (r.isInterface()) return fake(r, markers);
            return null;
        });
    }

    /** Hands the maps library's factory its (stand-in) remote delegate, as the host does. */
    private static void initialise(Class<?> factory) throws Exception {
        // Picks each public static void method with exactly one interface parameter, and calls it
        // with a proxy of that interface. A fresh list is used here, so factory calls never count
        // as markers.
        for (Method m : factory.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getReturnType() == void.class
                    && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
                m.invoke(null, fake(m.getParameterTypes()[0], new ArrayList<>()));
            }
        }
    }

    // ---- the event map before or without its event; a banner loaded again or failing ----

    @Test
    public void anEventMapWithoutItsEventShowsTheChurchAndItsShowEventItemDoesNothing() throws Exception {
        openChurch();
        // The entry id names no event of the area, so the map has only the church to show.
        Intent mapIntent = new Intent(RuntimeEnvironment.getApplication(), EventDetailMapActivity.class)
                .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
                .putExtra(LibApplication.XTRA_AREA_ID, "events")
                .putExtra(LibApplication.XTRA_ENTRY_ID, "no-such-event");
        EventDetailMapActivity map = Robolectric.buildActivity(EventDetailMapActivity.class, mapIntent).setup().get();
        TestServer.idleUntil(() -> map.getChurch() != null && map.getChurch().isLoaded());
        List<MarkerOptions> markers = new ArrayList<>();
        initialise(BitmapDescriptorFactory.class);
        initialise(CameraUpdateFactory.class);
        map.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class, markers)));
        idle();
        // Draws off the intent started during setup, so the null check at the end concerns only
        // the title tap and the menu item.
        shadowOf(map).getNextStartedActivity(); // the location permission request

        // the church marker's bubble names the church; its title gives no event directions
        View sheet = map.findViewById(R.id.bottom_sheet);
        TextView title = sheet.findViewById(R.id.title);
        map.fillBubbleData(null, title, sheet.findViewById(R.id.description));
        assertEquals("Vallenor Community Church", title.getText().toString());
        title.performClick();
        // clickMenuItem returns true, so the show event item is present and handled, yet neither
        // it nor the title tap starts anything.
        assertTrue(shadowOf(map).clickMenuItem(R.id.menu_show_event));
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    /** The list's own banner, once it is shown: the fragment and its helper load it again. */
    private static AbstractPullToRefreshListAreaFragment<?, ?, ?, ?> bannerList(ChurchActivity activity) {
        // The podcasts list has three rows and a banner; the banner's first load must have
        // finished before a test changes it.
        list(activity, "podcasts", 3);
        AbstractPullToRefreshListAreaFragment<?, ?, ?, ?> fragment = (AbstractPullToRefreshListAreaFragment<?, ?, ?, ?>) shown(activity);
        TestServer.idleUntil(() -> ((ImageView) fragment.requireView().findViewById(R.id.banner)).getDrawable() != null);
        return fragment;
    }

    @Test
    public void aBannerGivenAnImageThatCannotBeHadWhileItsLastIsOnItsWayIsHidden() {
        AbstractPullToRefreshListAreaFragment<?, ?, ?, ?> fragment = bannerList(openChurch());
        View view = fragment.requireView();
        BannerHelper helper = fragment.getBannerHelper();
        String square = BASE + "images/red.png";
        // The first image is one that loads. Waiting until its source size is known leaves its
        // bitmap still pending when the banner is changed.
        helper.setBanner(fragment, view, square);
        // the square image's size is known: its bitmap is on its way when the banner is given another
        TestServer.idleUntil(() -> helper.getSourceImageSize(square) != null);
        List<String> heard = new ArrayList<>();
        String missing = BASE + "images/missing.png";
        // Only this second call has a listener, so anything heard comes from the missing image's
        // load.
        helper.setBanner(fragment, view, missing, new BannerHelper.BannerListener() {
            @Override
            public void onError(ImageView banner, String reason) {
                heard.add("error " + reason);
            }

            @Override
            public void onFinish(Bitmap bm) {
                heard.add("finish");
            }
        });

        // A failed image hides the whole banner container.
        TestServer.idleUntil(() -> view.findViewById(R.id.banner_container).getVisibility() == View.GONE);
        // Idles for half a second more so that a late result from the first image would have time
        // to arrive.
        long end = System.currentTimeMillis() + 500;
        TestServer.idleUntil(() -> System.currentTimeMillis() > end);
        // The listener hears exactly one error, with the missing image's URL as the reason. It
        // hears no finish, so the first image's late bitmap does not count as this load's result.
        assertEquals(Arrays.asList("error " + missing), heard);
    }
}
