/*
 * Runs church searches against the stub server's directory, started from church 9001's search box,
 * from the near-me menu item, or by opening SearchActivity directly. The tests then check the
 * result rows, the empty message and the intent a tap starts. searchFromChurchScreen and
 * openSearch bring up a SearchActivity and answer its location permission request with a refusal.
 * Without that answer no search runs. The list helper lays the RecyclerView out at a fixed size so
 * its rows exist as child views. Each test waits with TestServer.idleUntil because results arrive
 * asynchronously.
 */
package com.vallenor.library.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.SearchActivity;
import com.vallenor.library.ShadowFusedLocationProviderClient;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The church search from the church screen's search box: results of the stub server's church directory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class ChurchSearchTest {

    // Each test needs the stub server before any activity asks it for data.
    @Before
    public void setUp() {
        // Only the call's effect is needed, not its result.
        TestServer.get();
    }

    /** Types the text in church 9001's search box and opens the search screen it starts, the user refusing the location. */
    private static SearchActivity searchFromChurchScreen(String text) {
        // Both this and the near-me test open church 9001 first, because the church screen's menu
        // starts the search.
        Intent church = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, church).setup().get();
        // The church must be loaded before the options menu is read.
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded());
        // The search box is the action view of the menu item.
        SearchView box = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search_churches).getActionView();
        // Submitting the query makes the church screen start SearchActivity instead of searching
        // itself, which the assertion below checks.
        box.setQuery(text, true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());

        return openSearch(started);
    }

    private static SearchActivity openSearch(Intent intent) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // SearchActivity asks for location as it starts. Answering with two denials lets it search
        // without a location.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        return search;
    }

    private static RecyclerView list(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.itemsRecyclerView);
        // Measures and lays the list out at exactly 1080 by 1920. Without a layout pass the
        // RecyclerView creates no child views and getChildAt returns null. It runs again on every
        // poll, so rows bound after the results arrive are laid out too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void aTextSearchListsTheMatchingChurchesAndATapOpensOneFromSearch() {
        // "hill" matches a single church in the directory.
        SearchActivity search = searchFromChurchScreen("hill");
        TestServer.idleUntil(() -> list(search).getAdapter().getItemCount() > 0);

        RecyclerView list = list(search);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Vallenor Hill Chapel", ((TextView) row.findViewById(R.id.church_name)).getText().toString());
        assertEquals("Vallenor", ((TextView) row.findViewById(R.id.church_place)).getText().toString());
        // With results present, the no-church message stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.empty).getVisibility());

        row.performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ChurchActivity.class.getName(), opened.getComponent().getClassName());
        // A tap opens the matched church, 9002, in a new church screen flagged as opened from
        // search.
        assertEquals("9002", opened.getStringExtra(LibApplication.XTRA_CHURCH_ID));
        assertTrue(opened.getBooleanExtra(LibAbstractActivity.XTRA_FROM_SEARCH, false));
    }

    @Test
    public void nearMeListsTheNearestChurchFirstAndATapOpensIt() {
        // The location is fed to the LocationManager shadow and fine location is granted before
        // the screens start. This way the near-me search gets a position without the refusal the
        // other tests give.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7138);
        here.setLongitude(-74.0060);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent church = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, church).setup().get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded());
        shadowOf(activity).clickMenuItem(R.id.menu_search_churches_near_me);
        // The near-me item starts SearchActivity; the test builds it from that started intent.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> list(search).getAdapter().getItemCount() > 0);

        View first = list(search).getChildAt(0);
        assertEquals("Vallenor Community Church", ((TextView) first.findViewById(R.id.church_name)).getText().toString());
        // Rows in a near-me search also carry a distance label, here "0.1 km away" for the nearest
        // church.
        assertEquals("0.1 km away", ((TextView) first.findViewById(R.id.church_distance)).getText().toString());
        first.performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals("9001", opened.getStringExtra(LibApplication.XTRA_CHURCH_ID));
        assertTrue(opened.getBooleanExtra(LibAbstractActivity.XTRA_FROM_SEARCH, false));
    }

    @Test
    public void anEmptySearchAndOneWithoutMatchShowTheNoChurchMessage() {
        // the search box submits no blank text: the empty search is the search screen started without any
        SearchActivity[] searches = {
                searchFromChurchScreen("no such church"),
                openSearch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class))};
        // Each searchActivity is a separate loop variable, so the lambda below captures the right
        // one on every pass.
        for (SearchActivity search : searches) {
            // The wait ends when the empty view shows, and the list must then be empty.
            TestServer.idleUntil(() -> search.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            assertEquals(0, list(search).getAdapter().getItemCount());
            assertEquals("No churches found.", ((TextView) search.findViewById(R.id.empty)).getText().toString());
        }
    }

    @Test
    public void aSwipeBeforeTheFirstResultsLeavesTheSearchToComeAndItsResults() throws Exception {
        // Starts the search screen directly with the text, so the swipe comes before any search
        // has run.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchActivity.XTRA_SEARCH_TEXT, "hill");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // the location question is not answered yet: no search has run
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(search.findViewById(R.id.swipe_refresh))).onRefresh();

        // The permission answer comes after the swipe, so the search that follows must still run.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Exactly one row, the single "hill" match, shows that the early swipe neither lost the
        // search nor added its results twice.
        TestServer.idleUntil(() -> list(search).getAdapter().getItemCount() == 1);
    }
}
