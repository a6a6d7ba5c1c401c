/*
 * Robolectric tests of church 9001's services list, the preferred service it keeps, how that
 * choice is shared with the church edit sheet of the user details area, and the share us area's
 * chooser intent. Each test opens the church through WebBrowserTest.openChurch, then moves between
 * areas with select or selectArea. showServices lays the list out at a fixed size so its rows
 * exist as children that row and performItemClick can reach. Signing in changes THubManager's
 * shared state, so tearDown logs out after every test.
 */
package com.vallenor.library.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.area.ServicesArea;
import com.vallenor.library.area.UserDetailsArea;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.features.thub.THubTestSignIn;
import com.vallenor.library.features.webbrowser.WebBrowserTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The service times of church 9001 (its document's services) and its share us area. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ServiceTimesTest {

    /**
     * Selects the services area and lays its list out at 480 by 800 pixels; without the explicit
     * measure and layout the ListView creates no child rows, so getChildAt would return null.
     */
    private static ListView showServices(ChurchActivity activity) {
        Fragment fragment = WebBrowserTest.select(activity, "services");
        assertTrue(fragment instanceof ServiceTimesFragment);
        ListView list = fragment.requireView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Reads a text view of a laid-out row; position is a child index, which matches the adapter
     * position only while the list is unscrolled, as it is here with two rows in 800 pixels.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theServicesOfTheChurchDocumentShowAndTheOneTappedIsKept() {
        ChurchActivity activity = WebBrowserTest.openChurch();
        ListView list = showServices(activity);
        assertEquals(2, list.getCount());
        assertEquals("SUN", row(list, 0, R.id.service_day));
        assertEquals("Morning Worship", row(list, 0, R.id.service_title));
        assertEquals("10:00 - 11:30", row(list, 0, R.id.service_start));
        assertEquals("Midweek Prayer", row(list, 1, R.id.service_title));
        // Before any tap the stored preferred title is the prompt text, so the later assertion
        // proves that the tap changed it.
        assertEquals("Choose your service", ServicesArea.Companion.getPreferredServiceTitle("9001"));

        // performItemClick runs the list's item click listener for the second row, which stores
        // that service's title, day and time as the church's preferred service.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("Midweek Prayer, Wednesday 19:00", ServicesArea.Companion.getPreferredServiceTitle("9001"));

        // shown again, the kept service is the checked one
        WebBrowserTest.select(activity, "home");
        // Leaving for home and selecting services again builds a fresh list, so the checked
        // position 1 comes from the stored preference and not from the earlier list.
        list = showServices(activity);
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void aServiceChosenHereIsTheEditSheetsAndOneSavedThereIsCheckedHere() {
        ChurchActivity activity = WebBrowserTest.openChurch();
        // The user details area's edit sheet needs a signed-in user.
        THubTestSignIn.signIn("sam@example.org", "501");
        ListView list = showServices(activity);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        // my details' church edit sheet: a blank row, then the services
        activity.selectArea(activity.getChurch().getAreaByType(UserDetailsArea.AREA_TYPE), null);
        // Idling the main looper lets the area's fragment transaction commit before its sheet is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity).requireView().findViewById(R.id.church_info_edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner services = sheet(activity).requireView().findViewById(R.id.edit_preferred_service);
        // Position 2 is the second service, because the spinner's position 0 is the blank row;
        // this shows the list's choice carried over.
        assertEquals(2, services.getSelectedItemPosition());
        // Position 1 is the first service, so after ok the list should check position 0.
        services.setSelection(1);
        sheet(activity).requireView().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, showServices(activity).getCheckedItemPosition());
    }

    /**
     * The fragment in the authentication content container, where the user details area shows its
     * sheet; it is looked up again after each idle rather than kept.
     */
    private static Fragment sheet(ChurchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.authentication_content);
    }

    @After
    public void tearDown() {
        // Logs out after each test so a sign-in does not carry into the next one.
        THubManager.INSTANCE.logout();
    }

    @Test
    public void shareUsSharesTheAppTextWithTheChurchsDownloadLink() {
        ChurchActivity activity = WebBrowserTest.openChurch();
        activity.selectArea(activity.getChurch().getAreaById("shareus"), null);
        shadowOf(Looper.getMainLooper()).idle();

        // Selecting the share us area starts a chooser rather than showing a screen; the send
        // intent inside it carries the share text, and the area shown stays home.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Get our church app: https://vallenor-church.test/app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("home", activity.getArea().getId());
    }
}
