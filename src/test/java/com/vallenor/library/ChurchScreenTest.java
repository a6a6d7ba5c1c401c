/*
 * Robolectric tests that drive ChurchActivity and the screens it starts for church 9001 of the
 * local test server. Each test builds an activity from an intent carrying the church id, and waits
 * until the church is loaded and an area is chosen. It then acts as a user would: menu taps,
 * drawer cards, Back, click targets. Results are read from the activity's area, its shown
 * fragment, dialogs and the intents Robolectric records as started. The offline screen and the
 * church map are reached from the same intents and checked the same way.
 */
package com.vallenor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vallenor.library.features.pagelayout.PageLayoutFragment;
import com.vallenor.library.features.peoplegroups.GroupsFragment;
import com.vallenor.library.model.BasicClickTarget;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.navigation.tutorialcards.StandardCardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The church screen: areas, bottom menu, drawer, Back, tap routing, offline and map screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ChurchScreenTest {

    /**
     * Application under test, used to build intents and to switch on Robolectric's intent
     * resolution check in the partner app case.
     */
    private LibApplication app;

    @Before
    public void setUp() {
        TestServer.get();
        app = (LibApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Carries only the church id, so the activity opens its default area, which the first test
     * expects to be home.
     */
    private static Intent churchIntent(String churchId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class);
        intent.putExtra(LibApplication.XTRA_CHURCH_ID, churchId);
        return intent;
    }

    /**
     * The activity is usable only once all three hold: a church exists, it has finished loading
     * and an area has been selected. The activity itself is returned so the call can wrap a build
     * chain.
     */
    private static <T extends LibAbstractActivity<?>> T whenLoaded(T activity) {
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded()
                && activity.getArea() != null);
        return activity;
    }

    /**
     * The area's fragment always lives in content_frame, so this is what the screen currently
     * shows.
     */
    private static Fragment shownFragment(ChurchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void opensTheHomeAreaInTheChurchsColours() {
        // The cast to ColorDrawable fails if the toolbar background is any other drawable, which
        // would mean the church colour was not applied as a plain fill.
        ChurchActivity activity = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup().get());

        assertEquals("home", activity.getArea().getId());
        assertTrue(shownFragment(activity) instanceof PageLayoutFragment);
        Church church = activity.getChurch();
        assertEquals(church.getNavBarColor(), ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
    }

    @Test
    public void theAreaOfTheIntentIsShownWithItsTitle() {
        // An area id in the intent overrides the default, so this opens explore instead of home.
        Intent intent = churchIntent("9001").putExtra(LibApplication.XTRA_AREA_ID, "explore");
        ChurchActivity activity = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, intent).setup().get());

        assertEquals("explore", activity.getArea().getId());
        // a page layout gives its title once its tiles are loaded
        TestServer.idleUntil(() -> "Explore".equals(String.valueOf(activity.getToolbar().getTitle())));
    }

    @Test
    public void bottomMenuAndDrawerSelectAreasAndBackReturnsThroughThem() {
        ActivityController<ChurchActivity> controller = Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup();
        ChurchActivity activity = whenLoaded(controller.get());

        BottomNavigationView menu = activity.findViewById(R.id.bottom_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // contentEquals compares the item's CharSequence title by content, and only the item
        // titled Videos gets selected.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if ("Videos".contentEquals(menu.getMenu().getItem(i).getTitle())) {
                menu.setSelectedItemId(menu.getMenu().getItem(i).getItemId());
            }
        }
        assertEquals("videos", activity.getArea().getId());

        // the drawer's standard card of the blog area opens it
        TestServer.idleUntil(() -> findCard(activity, "blog") != null);
        findCard(activity, "blog").requireView().findViewById(R.id.button_goto_tutorial_area).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("blog", activity.getArea().getId());

        // Each Back undoes one area switch in reverse order: blog goes to videos, then videos to
        // home. Back on home finishes the activity instead of switching again.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("videos", activity.getArea().getId());
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("home", activity.getArea().getId());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Scans every attached fragment for a card whose view exists and whose argument names the
     * area, and returns null when there is none yet. requireArguments throws for a card without
     * arguments.
     */
    private static StandardCardFragment findCard(ChurchActivity activity, String areaId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StandardCardFragment && fragment.getView() != null
                    && areaId.equals(fragment.requireArguments().getString("ARG_CARD_AREA_ID"))) {
                return (StandardCardFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void theGroupsAreaShowsItsListAndAsksToSignIn() {
        ChurchActivity activity = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup().get());
        // The second argument is null here, as in the FeedAreasTest helpers.
        activity.selectArea(activity.getChurch().getAreaById("groups"), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof GroupsFragment);

        // nobody is signed in: the groups cannot be loaded and the snackbar says why
        TestServer.idleUntil(() -> {
            TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && text.getText().toString().contains("Sign in to see the groups of this church.");
        });
    }

    @Test
    public void eachKindOfTargetLeadsToItsIntentOrScreen() {
        ChurchActivity activity = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup().get());
        Church church = activity.getChurch();

        // Each row holds the link, the expected intent action and the expected data string. The
        // plus of a phone number comes back as %2B, and an sms link is started as smsto with
        // ACTION_SENDTO.
        String[][] cases = {
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:%2B15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "smsto:%2B15550100"},
                {"mailto:office@vallenor-church.test", Intent.ACTION_SENDTO, "mailto:office@vallenor-church.test"},
                {"http://127.0.0.1:8765/churches/9001/pages/welcome.html", Intent.ACTION_VIEW, "http://127.0.0.1:8765/churches/9001/pages/welcome.html"},
        };
        for (String[] c : cases) {
            activity.handleClick(BasicClickTarget.Companion.buildClickTargetFromURL(activity, church, c[0], false));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent of its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(c[0], started);
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], started.getDataString());
        }

        // A video link goes to VideoPlayerActivity instead of a plain ACTION_VIEW intent.
        activity.handleClick(BasicClickTarget.Companion.buildClickTargetFromURL(activity, church, "https://vimeo.com/76979871", false));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());

        // A link in the app's own scheme with an area path becomes an Area target. Handling it
        // switches the area at once, with no idling before the check.
        ClickTarget area = BasicClickTarget.Companion.buildClickTargetFromURL(activity, church, "vallenorchurchapp://area/events", false);
        assertEquals(ClickTarget.GOTOITEMTYPE.Area, area.getGotoItemType());
        activity.handleClick(area);
        assertEquals("events", activity.getArea().getId());

        // a partner app that is not installed: the dialog offering its store page
        TestServer.idleUntil(() -> church.getExternalAppForUrl("vallenorgive://give") != null);
        // From here, starting an intent that no installed activity resolves fails, as on a device
        // without the partner app. The install dialog is what the test then expects.
        shadowOf(app).checkActivities(true); // no app of this device takes the app's scheme
        activity.handleClick(BasicClickTarget.Companion.buildClickTargetFromURL(activity, church, "vallenorgive://give", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Install Vallenor Give from Play Store to open this link.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aChurchThatCannotBeLoadedOpensTheOfflineScreen() {
        // No church can be loaded for this id. The activity finishes itself and starts the offline
        // screen instead.
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, churchIntent("424242")).setup().get();
        TestServer.idleUntil(activity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineChurchActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aChurchOpenedAfterOneThatFailedStaysOnTheChurchScreen() {
        // A failed church first, then a good one: the later activity must neither finish nor start
        // anything. This shows the earlier failure is not carried over to it.
        ChurchActivity failed = Robolectric.buildActivity(ChurchActivity.class, churchIntent("424242")).setup().get();
        TestServer.idleUntil(failed::isFinishing);
        assertEquals(OfflineChurchActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());

        ChurchActivity activity = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup().get());
        assertEquals("9001", activity.getChurch().getId());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theOfflineScreenHidesTheButtonsOfBlankContacts() {
        Intent intent = new Intent(app, OfflineChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9002");
        OfflineChurchActivity activity = Robolectric.buildActivity(OfflineChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded());

        // Church 9002's data leaves these contacts blank, so their buttons are GONE; email and web
        // have values and stay VISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.twitter_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.facebook_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.phone_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.directions_button).getVisibility());
    }

    @Test
    public void theOfflineScreensDirectionsButtonOpensTheChurchMap() {
        Intent intent = new Intent(app, OfflineChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        OfflineChurchActivity activity = Robolectric.buildActivity(OfflineChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded());

        View directions = activity.findViewById(R.id.directions_button);
        assertEquals(View.VISIBLE, directions.getVisibility());
        // The directions button opens the church map for the same church id and does not go to an
        // outside maps app.
        directions.performClick();
        Intent mapIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChurchMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        assertEquals("9001", mapIntent.getStringExtra(LibApplication.XTRA_CHURCH_ID));
    }

    @Test
    public void theChurchMapShowsTheChurchAndGivesDirections() {
        ChurchActivity church = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup().get());
        // The null argument is accepted; the map intent still names the church.
        church.openChurchDirectionMap(null);
        Intent mapIntent = shadowOf(church).getNextStartedActivity();
        assertEquals(ChurchMapActivity.class.getName(), mapIntent.getComponent().getClassName());

        ChurchMapActivity map = Robolectric.buildActivity(ChurchMapActivity.class, mapIntent).setup().get();
        TestServer.idleUntil(() -> map.getChurch() != null && map.getChurch().isLoaded());
        assertEquals("Vallenor Community Church", map.getToolbar().getTitle().toString());

        // the bubble of the church marker (the map itself is the host's)
        TextView title = new TextView(map);
        TextView address = new TextView(map);
        // With a null marker the bubble is filled for the church: its name, and its address lines
        // joined with newlines.
        map.fillBubbleData(null, title, address);
        assertEquals("Vallenor Community Church", title.getText().toString());
        assertEquals("12 Harbour Street\nSuite 3\nVallenor, VL 10001", address.getText().toString());

        // A tap on the bubble title starts an ACTION_VIEW geo intent. It carries the church's
        // coordinates both as the centre, at zoom 16, and as the query.
        map.onBubbleTitleClick(null);
        Intent directions = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:40.7128,-74.006?z=16&q=40.7128,-74.006", directions.getDataString());
    }

    @Test
    public void theDrawerClosedByBackIsUnlockedForSwipesAgain() {
        ChurchActivity activity = whenLoaded(Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).setup().get());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation; while the drawer is open it is locked open.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(GravityCompat.START));

        // Back starts the closing animation. computeScroll advances it frame by frame until the
        // drawer is no longer visible, and only after that is the lock mode expected back at
        // unlocked.
        activity.onBackPressed();
        // the display's frames move the drawer out
        TestServer.idleUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void buttonsThemedBeforeTheChurchIsLoadedStayAsTheyAre() {
        // Only create() runs, so the church is not loaded yet. Theming a button at this point must
        // leave it without a colour filter.
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, churchIntent("9001")).create().get();
        android.widget.ImageButton button = new android.widget.ImageButton(activity);
        activity.getThemeHelper().setBackgroundShadowedColor(button);
        assertNull(button.getColorFilter());
    }
}
