/*
 * Robolectric tests of church 9001's alerts against the stub server: the three-row list, its
 * archive and mark-read swipe buttons, undo from the snackbar, the detail screen, mark all read,
 * migration of read alerts out of an older setting, and alert pushes that raise notifications and
 * badge counts. setUp empties the read and archived alerts kept in the database, and openAlerts
 * forces a fresh load of the alerts file, so each test starts from three unread alerts. Database
 * reads go through offMain, and asynchronous work is awaited with TestServer.idleUntil on the
 * unread count, the adapter or the stub server's app data.
 */
package com.vallenor.library.features.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.ImageViewerActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.AlertsArea;
import com.vallenor.library.features.common.ItemListSwipeHelper;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.features.thub.THubTestSignIn;
import com.vallenor.library.model.Alert;
import com.vallenor.library.notifications.FCMessagesListenerService;
import com.vallenor.library.repository.HttpClientFactory;
import com.vallenor.library.view.BadgeTextDrawable;

import org.junit.Before;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The alerts of church 9001: list, swipe buttons, detail, mark all read and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class AlertsTest {

    /**
     * The application under test, taken in setUp; it owns the alerts utilities, the unread view
     * model, the settings and the database used below.
     */
    private LibApplication app;

    @Before
    public void setUp() throws Exception {
        // Gets the stub server that the app's requests go to before anything in the app is
        // touched.
        TestServer.get();
        app = (LibApplication) RuntimeEnvironment.getApplication();
        // the read and archived alerts are kept in the app's database: start from none
        offMain(() -> {
            app.getAlertsNotificationUtils().deleteAllReadAlerts();
            return null;
        });
    }

    /** Room refuses the main thread: database reads and writes of a test run on another one. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // Submits the work to a new single-thread executor and blocks on the Future until it ends;
        // a failure inside the work surfaces as an ExecutionException from get.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private AlertsFragment openAlerts() {
        // Opens the church screen for church 9001 and waits until the church has loaded, since the
        // alerts area is read from it.
        Intent intent = new Intent(app, ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded());
        // the church outlives a test (ChurchRepository keeps it): its alerts are loaded afresh, as
        // a pushed alert has them loaded (AlertsNotificationUtils.showAndResetAlertDialog)
        HttpClientFactory.invalidateCachedFile(app.getString(R.string.default_church_alerts_url, "9001"));
        AlertsArea area = (AlertsArea) activity.getChurch().getAreaById("alerts");
        // Clearing the area's entries makes the selection below load the alerts again rather than
        // show entries kept from an earlier test.
        area.clearEntries();
        activity.selectArea(area, null);
        // Waits for the alerts fragment, its adapter holding all three alerts, and a bound first
        // row, which tapSwipeButton and the row clicks need.
        TestServer.idleUntil(() -> shown(activity) instanceof AlertsFragment && recycler(shown(activity)).getAdapter() != null
                && recycler(shown(activity)).getAdapter().getItemCount() == 3
                && recycler(shown(activity)).findViewHolderForAdapterPosition(0) != null);
        return (AlertsFragment) shown(activity);
    }

    private static Fragment shown(ChurchActivity activity) {
        // The fragment in the activity's content frame, where a selected area shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static RecyclerView recycler(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.itemsRecyclerView);
    }

    private static AlertsAdapter adapter(AlertsFragment fragment) {
        return (AlertsAdapter) recycler(fragment).getAdapter();
    }

    private int unreadCount() {
        // Returns -1 while the live data has no value yet, so a wait for an expected count cannot
        // pass on null.
        Integer count = app.getUnreadAlertsViewModel().getUnreadAlerts().getValue();
        return count != null ? count : -1;
    }

    /** Taps the swipe button of the row at the index (0: archive, 1: mark read), drawn as a swipe shows it. */
    private static void tapSwipeButton(AlertsFragment fragment, int row, int button) throws Exception {
        // The swipe helper is a private field of the fragment, read by reflection; renaming that
        // field breaks this helper.
        Field field = AlertsFragment.class.getDeclaredField("itemListSwipeHelper");
        field.setAccessible(true);
        ItemListSwipeHelper helper = (ItemListSwipeHelper) field.get(fragment);
        RecyclerView.ViewHolder holder = recycler(fragment).findViewHolderForAdapterPosition(row);
        List<ItemListSwipeHelper.UnderlayButton> buttons = new ArrayList<>();
        // Asks the helper for the buttons it would draw under this row; the test expects exactly
        // two.
        helper.instantiateUnderlayButton(holder, buttons);
        assertEquals(2, buttons.size());
        // Each button gets its own 100 by 100 region side by side: button 1 spans x 100 to 200, so
        // the click at its centre (150, 50) must hit the button drawn there, with onClick
        // returning true.
        RectF region = new RectF(100 * button, 0, 100 * button + 100, 100);
        buttons.get(button).onDraw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)), region, row);
        assertTrue(buttons.get(button).onClick(region.centerX(), region.centerY()));
        // Idles the main looper so the button's action and any adapter change it posts run before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-in user's app data as the stub server keeps it. */
    private String serverAppData() throws Exception {
        // Reads the signed-in user's app data straight from the stub server over HTTP, outside the
        // app, so the test sees what the server stored.
        java.net.URL url = new java.net.URL(app.getString(R.string.config_server_url) + "apps/users/me/appdata");
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void archivingRemovesTheAlertAndUndoRestoresIt() throws Exception {
        // with a user signed in, each change of the alerts' state is sent to the apps server
        THubTestSignIn.signIn("alerts@example.org", "501");
        AlertsFragment fragment = openAlerts();
        Alert first = adapter(fragment).getItem(0);
        assertEquals("Parking lot closed Sunday", first.getTitle());

        // Row 0, button 0 archives the first alert, leaving two rows with the next alert on top.
        tapSwipeButton(fragment, 0, 0);
        assertEquals(2, adapter(fragment).getItemCount());
        assertEquals("Picnic registration open", adapter(fragment).getItem(0).getTitle());
        // Waits until the archive is both in the local database and in the server's app data; the
        // condition cannot throw checked exceptions, so those from offMain and the HTTP read are
        // rethrown as AssertionError.
        TestServer.idleUntil(() -> {
            try {
                return offMain(() -> app.getAlertsNotificationUtils().getArchivedAlerts("9001")).contains("alert-3")
                        && serverAppData().contains("\"archived_alerts\":[\"alert-3\"]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the snackbar names the alert; its undo puts it back in its place, archived no more
        View decor = fragment.requireActivity().getWindow().getDecorView();
        TextView text = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Archived: Parking lot closed Sunday", text.getText().toString());
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter(fragment).getItemCount());
        // Undo puts back an alert equal to the one first read, at its old index 0.
        assertEquals(first, adapter(fragment).getItem(0));
        TestServer.idleUntil(() -> {
            try {
                return offMain(() -> app.getAlertsNotificationUtils().getArchivedAlerts("9001")).isEmpty()
                        && serverAppData().contains("\"archived_alerts\":[]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Logs out so this test's sign-in does not carry into the following tests.
        THubManager.INSTANCE.logout();
    }

    @Test
    public void undoOfTheSecondOfTwoArchivesRestoresItsAlert() throws Exception {
        AlertsFragment fragment = openAlerts();
        // Two archives in a row; the second alert is read between them so it can be compared after
        // the undo.
        tapSwipeButton(fragment, 0, 0);
        Alert second = adapter(fragment).getItem(0);
        tapSwipeButton(fragment, 0, 0);
        assertEquals(1, adapter(fragment).getItemCount());

        // the first snackbar gives way to the second, whose undo puts the second alert back
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View decor = fragment.requireActivity().getWindow().getDecorView();
        TextView text = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Archived: " + second.getTitle(), text.getText().toString());
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter(fragment).getItemCount());
        assertEquals(second, adapter(fragment).getItem(0));
    }

    @Test
    public void openingAnAlertMarksItReadAndTheUnreadCountDrops() throws Exception {
        AlertsFragment fragment = openAlerts();
        // All three alerts start unread, because setUp deleted the read ones.
        TestServer.idleUntil(() -> unreadCount() == 3);
        ChurchActivity activity = (ChurchActivity) fragment.requireActivity();

        // Opens the second alert, the one with a link and a banner image.
        recycler(fragment).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Waits until the detail fragment has replaced the list and its title is bound.
        TestServer.idleUntil(() -> shown(activity) instanceof AlertDetailFragment && shown(activity).getView() != null
                && ((TextView) shown(activity).requireView().findViewById(R.id.title)).getText().length() > 0);
        View detail = shown(activity).requireView();
        assertEquals("Picnic registration open", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.link).getVisibility());
        // its image opens full screen
        detail.findViewById(R.id.banner).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());

        // Opening the detail marks that alert read: the count drops from 3 to 2 and alert-2 is the
        // only stored read id.
        TestServer.idleUntil(() -> unreadCount() == 2);
        assertEquals(List.of("alert-2"), offMain(() -> app.getAlertsNotificationUtils().getReadAlerts("9001")));

        // the menu turns it unread again
        MenuItem toggle = activity.getToolbar().getMenu().findItem(R.id.menu_alert_mark_unread);
        assertEquals("Mark unread", toggle.getTitle().toString());
        // The menu item is handed to the detail fragment directly, as a toolbar tap would hand it.
        shown(activity).onOptionsItemSelected(toggle);
        TestServer.idleUntil(() -> unreadCount() == 3);
        assertTrue(offMain(() -> app.getAlertsNotificationUtils().getReadAlerts("9001")).isEmpty());
    }

    @Test
    public void markAllReadAfterTheConfirmationEmptiesTheCount() throws Exception {
        AlertsFragment fragment = openAlerts();
        ChurchActivity activity = (ChurchActivity) fragment.requireActivity();
        // one alert read with its swipe button first
        tapSwipeButton(fragment, 2, 1);
        TestServer.idleUntil(() -> unreadCount() == 2);

        MenuItem allRead = activity.getToolbar().getMenu().findItem(R.id.menu_alerts_mark_all_read);
        assertTrue(allRead.isEnabled());
        fragment.onOptionsItemSelected(allRead);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mark every alert as read?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog marks the remaining unread alerts read, leaving three read ids and
        // a count of 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestServer.idleUntil(() -> unreadCount() == 0);
        assertEquals(3, offMain(() -> app.getAlertsNotificationUtils().getReadAlerts("9001")).size());
        // With nothing unread the menu item becomes disabled and is retitled.
        TestServer.idleUntil(() -> !activity.getToolbar().getMenu().findItem(R.id.menu_alerts_mark_all_read).isEnabled());
        assertEquals("All alerts read",
                activity.getToolbar().getMenu().findItem(R.id.menu_alerts_mark_all_read).getTitle().toString());
        // the rows lose their unread marks
        TestServer.idleUntil(() -> recycler(fragment).findViewHolderForAdapterPosition(0) != null
                && recycler(fragment).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.readStatus).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void readAlertsOfTheOldSettingCountForTheChurchUntilMarkedUnread() throws Exception {
        SharedPreferences settings = app.getSettings();
        // Writes read ids as one newline-separated string under the older setting's key, with
        // commit so it is stored before the migration reads it.
        settings.edit().putString("PREFS_READ_ALERTS", "alert-1\nalert-2").commit();
        offMain(() -> {
            SharedPreferences.Editor editor = settings.edit();
            // The migration moves the ids into the database through the writable database and
            // removes the key through the editor, which is committed off the main thread with it.
            app.getAlertsNotificationUtils().migrateSettingToDb(app.getDatabase().getOpenHelper().getWritableDatabase(), settings, editor);
            editor.commit();
            return null;
        });
        assertFalse(settings.contains("PREFS_READ_ALERTS"));

        AlertsFragment fragment = openAlerts();
        // Two of the three alerts migrated as read, so one unread remains.
        TestServer.idleUntil(() -> unreadCount() == 1);
        // The alert at index 2 is alert-1, as the read list left after marking it unread shows.
        Alert alert1 = adapter(fragment).getItem(2);
        assertTrue(alert1.isRead());

        // Marking it unread drops it from the stored read ids and raises the count to 2.
        app.getAlertsNotificationUtils().setAlertRead(alert1, false);
        TestServer.idleUntil(() -> unreadCount() == 2);
        assertEquals(List.of("alert-2"), offMain(() -> app.getAlertsNotificationUtils().getReadAlerts("9001")));
    }

    /** Firebase's delivery is outside: an alert push is built here as the platform hands it on. */
    private static RemoteMessage alertPush(String subject, String text) {
        // Delegates with a null badge, so no badge key is put in the data.
        return alertPush(subject, text, null);
    }

    /** An alert push with the church's badge count, when badge is not null. */
    private static RemoteMessage alertPush(String subject, String text, String badge) {
        // Builds the data map the push listener reads: type alert, orgId, subject and alert text,
        // plus the badge count when one is given.
        Map<String, String> data = new HashMap<>();
        data.put("type", "alert");
        data.put("orgId", "9001");
        data.put("subject", subject);
        data.put("alert", text);
        if (badge != null) {
            data.put("badge", badge);
        }
        return new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void anArchivedAlertStaysOutOfTheListOpenedAgain() throws Exception {
        AlertsFragment fragment = openAlerts();
        ChurchActivity activity = (ChurchActivity) fragment.requireActivity();
        // Archives the first alert, then leaves for settings and comes back; the rebuilt list must
        // still lack the archived alert.
        tapSwipeButton(fragment, 0, 0);

        // the alerts left for the settings and opened again in the same session
        activity.selectArea(activity.getChurch().getAreaById("settings"), null);
        TestServer.idleUntil(() -> !(shown(activity) instanceof AlertsFragment));
        activity.selectArea(activity.getChurch().getAreaById("alerts"), null);
        TestServer.idleUntil(() -> shown(activity) instanceof AlertsFragment && shown(activity).getView() != null
                && recycler(shown(activity)).findViewHolderForAdapterPosition(0) != null);
        AlertsAdapter adapter = adapter((AlertsFragment) shown(activity));
        assertEquals(2, adapter.getItemCount());
        assertEquals("Picnic registration open", adapter.getItem(0).getTitle());
    }

    @Test
    public void eachAlertNotificationOpensItsOwnAlert() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the push listener service directly and feeds it messages, as the platform would.
        FCMessagesListenerService service = Robolectric.setupService(FCMessagesListenerService.class);
        service.onMessageReceived(alertPush("Youth night", "Pizza at seven."));
        TestServer.idleUntil(() -> shadowOf(manager).size() == 1);
        service.onMessageReceived(alertPush("Bake sale", "Bring a cake."));
        TestServer.idleUntil(() -> shadowOf(manager).size() == 2);

        // the first notification tapped: the church screen opens on its alert, not the newer one
        Notification first = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Youth night".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
        Intent tapped = shadowOf(first.contentIntent).getSavedIntent();
        // Starting the church screen with the tapped notification's saved intent shows that alert
        // in a dialog, whose message is subject and text joined by a newline.
        Robolectric.buildActivity(ChurchActivity.class, tapped).setup();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Youth night\nPizza at seven.", message.getText().toString());
    }

    @Test
    public void aPushedAlertIsNotifiedOnceWithinItsWindow() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same message object is delivered twice.
        RemoteMessage message = alertPush("Choir practice moved", "Practice is on Thursday this week.");
        FCMessagesListenerService service = Robolectric.setupService(FCMessagesListenerService.class);

        service.onMessageReceived(message);
        TestServer.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification goes to the alerts channel with the subject as title and the alert text
        // as body.
        assertEquals("alerts", notification.getChannelId());
        assertEquals("Choir practice moved", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Practice is on Thursday this week.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // it reopens the church screen on the alert
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChurchActivity.class.getName(), reopen.getComponent().getClassName());

        // the same alert again within two minutes: no second notification
        service.onMessageReceived(message);
        // Waits three seconds of wall-clock time so any late second notification has time to
        // appear before checking there is still one.
        long until = System.currentTimeMillis() + 3000;
        TestServer.idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // No activity was started, so the app counts as in the background throughout this test.
        assertFalse(app.isAppOnForeground());
    }

    @Test
    public void aPushedBadgeCountShowsOnTheAlertsActionUntilTheAlertsOpen() {
        Intent intent = new Intent(app, ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ActivityController<ChurchActivity> controller = Robolectric.buildActivity(ChurchActivity.class, intent).setup();
        ChurchActivity activity = controller.get();
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded());

        // the app in the background gets an alert push with a badge count
        controller.pause().stop();
        Robolectric.setupService(FCMessagesListenerService.class)
                .onMessageReceived(alertPush("Picnic moved", "The picnic is on Sunday.", "3"));
        // The badge value 3 from the push is stored for church 9001.
        TestServer.idleUntil(() -> app.getBadgetCount("9001") == 3);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        MenuItem alerts = alertsAction(activity);
        assertTrue(alerts.isVisible());
        // With a count, the alerts action's icon is a LayerDrawable whose second layer is the
        // badge showing 3.
        assertEquals(3, ((BadgeTextDrawable) ((LayerDrawable) alerts.getIcon()).getDrawable(1)).getNumber());

        // a tap opens the alerts, which clears the count
        activity.onOptionsItemSelected(alerts);
        TestServer.idleUntil(() -> shown(activity) instanceof AlertsFragment);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the alerts resets the stored count to 0, and the icon is no longer layered.
        assertEquals(0, app.getBadgetCount("9001"));
        assertFalse(alertsAction(activity).getIcon() instanceof LayerDrawable);
    }

    /**
     * The alerts action in the church toolbar's menu.
     */
    private static MenuItem alertsAction(ChurchActivity activity) {
        return activity.getToolbar().getMenu().findItem(R.id.menu_church_alerts);
    }
}
