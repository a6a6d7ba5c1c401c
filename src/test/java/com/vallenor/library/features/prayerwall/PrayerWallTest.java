/*
 * Opens church 9001's prayer wall from a Robolectric church screen and waits for the stub server's
 * three requests to show. It then posts requests through the new-request dialog, once while the
 * church moderates and once without, and finally prays for a request. The helpers read row texts
 * and fill and submit the dialog. Between steps the test polls with TestServer.idleUntil, because
 * loading, posting and the toasts all finish asynchronously.
 */
package com.vallenor.library.features.prayerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.features.newsfeed.NewsFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The prayer wall: church 9001's wall (feeds/prayerwall.xml of the stub server, whose
 * PrayerWallApi keeps the posted requests); the church moderates new requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PrayerWallTest {

    /**
     * The id must name a TextView inside the row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the new-request dialog from the options menu and submits it. A null name leaves the
     * name field as the dialog filled it; the second post relies on this to reuse the name kept
     * for the church. The content text is the same for every post.
     */
    private static void postRequest(ChurchActivity activity, String name, String title) {
        shadowOf(activity).clickMenuItem(R.id.menu_prayerwall_new_request);
        // The menu click shows the dialog at once, so the latest dialog is the one it opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.prayerwall_name)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.prayerwall_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.prayerwall_content)).setText("Please pray with us.");
        // Submitting only starts the post; callers wait for its toast or for the new row.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aNewRequestWaitsForTheChurchsApprovalOrIsOnTheWallAtOnce() throws Exception {
        // The stub server is obtained before the activity first asks it for church 9001.
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        // selectArea needs the loaded church and its area list, so the test waits for both and for
        // the first area.
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded() && activity.getArea() != null);
        activity.selectArea(activity.getChurch().getAreaById("prayerwall"), null);
        // Waits until the content frame holds the wall and its RecyclerView has laid out three
        // rows, the three stored requests.
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrayerWallFragment
                && ((PrayerWallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mRecyclerView.getChildCount() == 3);
        RecyclerView list = ((PrayerWallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mRecyclerView;
        View first = list.getChildAt(0);
        // The first row reads month, day, title and author, e.g. "May 29", then the title, then
        // "Lena".
        assertEquals("May 29 For my mother's surgery Lena", text(first, R.id.month) + " " + text(first, R.id.day) + " "
                + text(first, R.id.itemTitle) + " " + text(first, R.id.itemDescription1));

        // church 9001 moderates its wall: the request waits, off the wall
        postRequest(activity, "Sam", "Safe travels home");
        // The toast is the only sign in the UI that the request was held back for approval.
        TestServer.idleUntil(() -> "Thank you! Your request will appear once the church has approved it.".equals(NewsFeedTest.latestToast()));
        // The server keeps the request marked pending, while the wall's adapter still holds just
        // its three rows.
        assertTrue(NewsFeedTest.get("http://127.0.0.1:8765/churches/9001/prayerwall").contains("\"title\": \"Safe travels home\", \"author\": \"Sam\", \"pending\": true"));
        assertEquals(3, list.getAdapter().getItemCount());

        // without moderation the request is on the wall at once, under the name kept for the church
        activity.getChurch().setModerateNewPrayerWallPosts(false);
        // The newest request takes the top row, so the wait checks row 0's title as well as the
        // count of four.
        postRequest(activity, null, "Thanks for the harvest");
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 4 && list.getChildAt(0) != null
                && "Thanks for the harvest".equals(text(list.getChildAt(0), R.id.itemTitle)));
        // The null name in postRequest kept "Sam", the name given in the first post.
        assertEquals("Sam", text(list.getChildAt(0), R.id.itemDescription1));

        // a tap on a request offers to pray for it
        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends the prayer; the toast shows it was accepted.
        TestServer.idleUntil(() -> "Thank you for praying!".equals(NewsFeedTest.latestToast()));
    }
}
