package com.vallenor.library.features.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.features.photos.PhotosAlbumFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The news feed: church 9001's "news" area lists the recent feed of the stub server
 * (feeds/recent.xml), entries of several areas, each with the action of its kind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class NewsFeedTest {

    /** Opens church 9001's news feed and waits for its rows. */
    static NewsFeedFragment openNewsFeed(ChurchActivity activity) {
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded() && activity.getArea() != null);
        activity.selectArea(activity.getChurch().getAreaById("news"), null);
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFeedFragment
                && ((NewsFeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mRecyclerView.getChildCount() > 0);
        return (NewsFeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The row of each entry title, bound on screen (scrolled to). */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the latest toast (the app's toasts have a view of their own). */
    public static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString();
    }

    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void entriesOfSeveralAreasGetTheActionOfTheirKindAndCommitToPrayReachesTheServer() throws Exception {
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        RecyclerView list = openNewsFeed(activity).mRecyclerView;

        // area title -> action glyph ("" without action), "play" for the video's overlay
        Map<String, String> actions = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView action = row.findViewById(R.id.action);
            String area = ((TextView) row.findViewById(R.id.area)).getText().toString();
            actions.put(area, action.getVisibility() == View.VISIBLE ? action.getText().toString()
                    : row.findViewById(R.id.playAction).getVisibility() == View.VISIBLE ? "play" : "");
        }
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Prayer", "\uf08a");
        expected.put("Events", "\uf271");
        expected.put("Sermons", "");
        expected.put("Videos", "play");
        expected.put("Blog", "\uf045");
        expected.put("Photos", "\uf083");
        assertEquals(expected, actions);
        assertEquals("Sat 12pm", ((TextView) row(list, 1).findViewById(R.id.date)).getText().toString());

        // an event goes to the calendar, a blog post is shared
        row(list, 1).findViewById(R.id.action).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
        row(list, 4).findViewById(R.id.action).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // commit to pray: the server counts the prayer, the user is thanked, the button is spent
        View prayer = row(list, 0).findViewById(R.id.action);
        prayer.performClick();
        TestServer.idleUntil(() -> "Thank you for praying!".equals(latestToast()));
        assertTrue(get("http://127.0.0.1:8765/churches/9001/prayerwall").contains("{\"id\": \"prayer-3\", \"pending\": false, \"count\": 1}"));
        assertTrue(!row(list, 0).findViewById(R.id.action).isEnabled());

        // the photo album opens in its photos area
        row(list, 5).findViewById(R.id.action).performClick();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PhotosAlbumFragment);
        assertEquals("photos_3", ((PhotosAlbumFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getArea().getId());
    }
}
