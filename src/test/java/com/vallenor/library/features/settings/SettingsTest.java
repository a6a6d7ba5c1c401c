/*
 * Drives church 9001's settings area and its notification settings inside a Robolectric
 * ChurchActivity, with the Google API availability and Firebase messaging shadows installed. Every
 * test starts from openSettings. It builds the activity for the church, waits for the church to
 * load with its two notification groups, then selects the settings area and waits for the version
 * text. openNotificationSettings moves on to the notification screen and waits for its two group
 * switches, and switchAt picks a switch out of either list by position. The last test reads the
 * stub server's device calls over HTTP to see what stopping the activity reported.
 */
package com.vallenor.library.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowFirebaseMessaging;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.features.NotificationSettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Church 9001's settings and notification settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFirebaseMessaging.class})
public class SettingsTest {

    // The application under test. Tests use it to build the intent, read saved notification
    // settings and resolve the stub server's URL.
    private LibApplication app;

    @Before
    public void setUp() {
        // Called only for its effect before any activity is built; the returned server is not
        // kept.
        TestServer.get();
        app = (LibApplication) RuntimeEnvironment.getApplication();
    }

    private ActivityController<ChurchActivity> openSettings() {
        // The church id extra decides which church the activity loads, and "9001" is also the key
        // the saved notification settings are checked under below.
        Intent intent = new Intent(app, ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        // setup() takes the activity through create, start and resume, so the returned controller
        // is live; the reporting test later pauses and stops it through this controller.
        ActivityController<ChurchActivity> controller = Robolectric.buildActivity(ChurchActivity.class, intent).setup();
        ChurchActivity activity = controller.get();
        // the notification groups come with the church's follow-up feeds
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded()
                && activity.getChurch().getNotificationGroups().size() == 2);
        // The settings area is looked up by its id "settings" on the loaded church, so the wait
        // above has to finish first or getChurch() could still be null.
        activity.selectArea(activity.getChurch().getAreaById("settings"), null);
        // A non-empty version text is the sign that the settings screen has bound its data; the
        // first test then checks that it starts with "Version ".
        TestServer.idleUntil(() -> shown(activity) instanceof SettingsFragment && shown(activity).getView() != null
                && ((TextView) shown(activity).requireView().findViewById(R.id.version)).getText().length() > 0);
        return controller;
    }

    private static Fragment shown(ChurchActivity activity) {
        // Returns null while no fragment is in the content frame, and every instanceof check in
        // the waits treats that as not ready yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String snackbarText(ChurchActivity activity) {
        // Searches the whole decor view for the Material snackbar's text view and returns null
        // when none is showing, so a wait can poll it.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }

    @Test
    public void theSettingsShowTheChurchsButtonsAboutTextAndVersion() {
        ChurchActivity activity = openSettings().get();
        View settings = shown(activity).requireView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.email_button).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.support_button).getVisibility());
        assertTrue(((TextView) settings.findViewById(R.id.version)).getText().toString().startsWith("Version "));
        assertEquals(activity.getChurch().getAboutAppDescription(), ((TextView) settings.findViewById(R.id.developed)).getText().toString());

        // e-mail the church
        settings.findViewById(R.id.email_button).performClick();
        // The e-mail button's click starts an activity whose data must be "mailto:" followed by
        // the church's address.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:" + activity.getChurch().getEmail(), email.getDataString());
    }

    @Test
    public void refreshReloadsTheChurchAndSaysSo() {
        ChurchActivity activity = openSettings().get();
        View refresh = shown(activity).requireView().findViewById(R.id.refresh_button);

        refresh.performClick();
        // Waits for the snackbar message after the refresh; the church has to be loaded again once
        // the message shows.
        TestServer.idleUntil(() -> "The church is up to date".equals(snackbarText(activity)));
        assertTrue(activity.getChurch().isLoaded());
    }

    /** The notification settings, opened with the settings screen's button. */
    private static View openNotificationSettings(ChurchActivity activity) {
        shown(activity).requireView().findViewById(R.id.settings_group_notifications).performClick();
        // Idles the main looper so the fragment transaction started by the click runs before the
        // wait begins polling.
        shadowOf(Looper.getMainLooper()).idle();
        TestServer.idleUntil(() -> shown(activity) instanceof NotificationSettingsFragment && shown(activity).getView() != null
                && ((ViewGroup) shown(activity).requireView().findViewById(R.id.groups)).getChildCount() == 2);
        return shown(activity).requireView();
    }

    private static SwitchCompat switchAt(View screen, int listId, int index) {
        // The cast assumes every child of the list is a SwitchCompat; index 0 is the first group
        // or campus in the list.
        return (SwitchCompat) ((ViewGroup) screen.findViewById(listId)).getChildAt(index);
    }

    @Test
    public void theNotificationSwitchesShowWhatWasSaved() {
        ChurchActivity activity = openSettings().get();
        View screen = openNotificationSettings(activity);
        // Turns the first group on, so the reopened screen at the end can be checked for it.
        switchAt(screen, R.id.groups, 0).performClick();

        // this church's campus switch shows what its tap saved
        SwitchCompat harbour = switchAt(screen, R.id.members, 0);
        assertEquals("Harbour Campus", harbour.getText().toString());
        harbour.performClick();
        // After the click, the switch's checked state must equal the saved members status under
        // church key "9001".
        assertEquals(app.getSettingsUtils().getAllMembersPushNotificationsStatus().get("9001"), harbour.isChecked());

        // the screen left and opened again: the group turned on shows on
        activity.onBackPressed();
        // Back leaves the notification screen; the test waits for the settings fragment's view
        // before opening the notifications again.
        TestServer.idleUntil(() -> shown(activity) instanceof SettingsFragment && shown(activity).getView() != null);
        // The reopened screen has new switch views, so an on switch here has to come from the
        // saved settings.
        assertTrue(switchAt(openNotificationSettings(activity), R.id.groups, 0).isChecked());
    }

    @Test
    public void aNotificationSwitchIsSavedAndReportedToTheServerOnStop() throws Exception {
        ActivityController<ChurchActivity> controller = openSettings();
        ChurchActivity activity = controller.get();
        View screen = openNotificationSettings(activity);
        assertEquals("Notifications", activity.getTitle().toString());

        SwitchCompat push = screen.findViewById(R.id.settings_push_notifications);
        // Push notifications start on, and the first group switch starts enabled but off.
        assertTrue(push.isChecked());
        SwitchCompat youth = (SwitchCompat) ((ViewGroup) screen.findViewById(R.id.groups)).getChildAt(0);
        assertEquals("Youth Ministry", youth.getText().toString());
        assertTrue(youth.isEnabled());
        assertFalse(youth.isChecked());

        youth.performClick();
        assertTrue(youth.isChecked());
        // A single click both checks the switch and adds "9001" to the saved "youth" entry.
        assertTrue(app.getSettingsUtils().getAllGroupNotifications().get("youth").contains("9001"));

        // leaving the screen reports the change: the device's registration is pinged with it
        int before = deviceCalls().length();
        // Pausing and then stopping the activity is what sends the report; the wait below polls
        // the server until a new call appears.
        controller.pause().stop();
        TestServer.idleUntil(() -> deviceCalls().length() > before);
        JSONObject ping = deviceCalls().getJSONObject(before);
        assertEquals("PING", ping.getString("type"));
        assertEquals(ShadowFirebaseMessaging.TOKEN, ping.getString("device_id"));
        // The message argument is the string itself, so a failure shows what was actually sent.
        assertTrue(ping.getString("all_group_notifications"), ping.getString("all_group_notifications").contains("youth:9001"));
    }

    /**
     * The calls the stub server's devices API got, read over HTTP: a test class with other shadows
     * runs in a sandbox of its own, where another sandbox's server may hold the address.
     */
    private JSONArray deviceCalls() {
        try {
            // GET of config_server_url plus "apps/devices" returns the stub server's recorded
            // device calls as a JSON array.
            URL url = new URL(app.getString(R.string.config_server_url) + "apps/devices");
            try (InputStream in = url.openStream()) {
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any network or JSON failure becomes an AssertionError, so callers fail the test
            // without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
