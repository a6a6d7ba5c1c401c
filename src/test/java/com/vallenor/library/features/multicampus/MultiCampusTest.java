/*
 * Checks in Robolectric that choosing another campus of one organisation makes it the home church
 * and turns its push notifications on. open() builds a ChurchActivity from an intent and waits
 * until its church and area are loaded. shownAfterSelecting() switches to an area by id and waits
 * until that screen's view exists. The test first flips church 9001's switch in the notification
 * settings. It then picks the Hill campus from the campuses screen and opens the intent this
 * starts as a second activity. Finally it checks the application's home church id, the push status
 * map and the campus list seen from the new church.
 */
package com.vallenor.library.features.multicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.NotificationsSettingsArea;
import com.vallenor.library.features.NotificationSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Multi-campus: church 9001 (Harbour Campus) and 9002 (Hill Campus) of the stub server
 * are the campuses of one organisation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class MultiCampusTest {

    /**
     * setup() returns before the church has loaded. Callers read getChurch() and getArea() right
     * away, so the helper polls until both are there.
     */
    private static ChurchActivity open(Intent intent) {
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded() && activity.getArea() != null);
        return activity;
    }

    /**
     * The fragment is read from R.id.content_frame after the wait. That gives the screen the
     * selection produced, checked against the expected class.
     */
    private static Fragment shownAfterSelecting(ChurchActivity activity, String areaId, Class<?> screen) {
        activity.selectArea(activity.getChurch().getAreaById(areaId), null);
        // Both conditions are needed: a fragment can sit in the frame before its view is created,
        // and callers call requireView() at once.
        TestServer.idleUntil(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void aCampusChosenBecomesTheHomeChurchWithItsNotificationsOn() {
        TestServer.get();
        LibApplication app = (LibApplication) RuntimeEnvironment.getApplication();
        ChurchActivity harbour = open(new Intent(app, ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001"));

        // the notification settings have a switch per campus
        ViewGroup members = shownAfterSelecting(harbour, NotificationsSettingsArea.AREA_ID, NotificationSettingsFragment.class).requireView().findViewById(R.id.members);
        // The switches are added after the fragment's view exists, so the count is polled. Two
        // children means one switch per campus.
        TestServer.idleUntil(() -> members.getChildCount() == 2);
        SwitchCompat harbourSwitch = (SwitchCompat) members.getChildAt(0);
        assertEquals("Harbour Campus", harbourSwitch.getText().toString());
        assertFalse(harbourSwitch.isChecked());
        // The click writes true under the key "9001" in the settings' push status map, and the map
        // is read straight after it.
        harbourSwitch.performClick();
        assertTrue(app.getSettingsUtils().getAllMembersPushNotificationsStatus().get("9001"));

        // the campuses, the shown one checked; choosing the other opens it
        ViewGroup campuses = shownAfterSelecting(harbour, "campuses", MultiCampusFragment.class).requireView().findViewById(R.id.campuses);
        assertEquals(2, campuses.getChildCount());
        // Child 0 is the campus on screen, so it is the checked one; child 1 is the other campus.
        assertTrue(((CheckedTextView) campuses.getChildAt(0)).isChecked());
        assertEquals("Hill Campus", ((CheckedTextView) campuses.getChildAt(1)).getText().toString());
        assertFalse(((CheckedTextView) campuses.getChildAt(1)).isChecked());
        // Choosing a campus does not change the screen in place: it starts an activity, which the
        // shadow captures.
        campuses.getChildAt(1).performClick();

        Intent next = shadowOf(harbour).getNextStartedActivity();
        assertEquals("9002", next.getStringExtra(LibApplication.XTRA_CHURCH_ID));
        // The captured intent is opened as a fresh activity, as the system would do. The name
        // checked next is the church's own name, which differs from its campus label.
        ChurchActivity hill = open(next);
        assertEquals("Vallenor Hill Chapel", hill.getChurch().getName());
        assertEquals("9002", app.getHomeChurchId());
        // The 9002 entry was never switched on by a click, so it being true shows that choosing
        // the campus turned it on.
        assertTrue(app.getSettingsUtils().getAllMembersPushNotificationsStatus().get("9002"));
        assertTrue(app.getMultiCampusUtils().isMulticampusInitialized(hill.getChurch()));
        ViewGroup hillCampuses = shownAfterSelecting(hill, "campuses", MultiCampusFragment.class).requireView().findViewById(R.id.campuses);
        // The list keeps its order, so Hill stays at position 1. The check moves to it because
        // Hill is now the church on screen.
        assertTrue(((CheckedTextView) hillCampuses.getChildAt(1)).isChecked());
    }
}
