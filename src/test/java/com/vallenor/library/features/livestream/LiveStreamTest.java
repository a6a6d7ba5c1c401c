/*
 * Robolectric tests that open church 9001 in ChurchActivity against the shared TestServer and
 * check which stream the Watch item plays and how the chat panel behaves. Each test goes through
 * openArea, which waits until the church has loaded and its sunday stream exists, and then until
 * the panel given for that area is visible. The watched helper clicks Watch and reads the stream
 * address and title back out of the recorded VideoPlayerActivity intent. One test goes further,
 * building the player screen from that intent and waiting on the ExoPlayer state.
 */
package com.vallenor.library.features.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.VideoPlayerActivity;
import com.vallenor.library.media.ExoPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The live streams: church 9001's areas "live" (stream "sunday" of livestreams.json,
 * refreshed from its RSS feed, with a chat page) and "midweeklive" (stream "midweek", neither).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class LiveStreamTest {
    /**
     * Base address of the stream files on the test server; each expected address appends a file
     * name, such as midweek.mp4, to it.
     */
    private static final String STREAMS = "http://127.0.0.1:8765/churches/9001/livestreams/";

    private static ChurchActivity openArea(String areaId, int panel) {
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        // Selecting an area before this point would look it up in a church that has not finished
        // loading, so the wait covers the loaded church, a current area and the fetched sunday
        // stream.
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded() && activity.getArea() != null
                && activity.getChurch().getLiveStream("sunday") != null);
        activity.selectArea(activity.getChurch().getAreaById(areaId), null);
        // The panel id is how the caller tells that the area screen has finished switching, for
        // example noChatPanel for midweeklive or noUsernamePanel for live.
        TestServer.idleUntil(() -> activity.findViewById(panel) != null && activity.findViewById(panel).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The stream the screen's Watch item plays: its address and title. */
    private static String watched(ChurchActivity activity) {
        // Robolectric only records started activities, so the player intent is read here instead
        // of a player being opened.
        shadowOf(activity).clickMenuItem(R.id.menu_livestream_watch);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Joins address and title with a space, so a test compares one string, e.g. STREAMS +
        // "midweek.mp4 Midweek Prayer Live".
        return player.getStringExtra("com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_URL") + " " + player.getStringExtra(VideoPlayerActivity.VIDEO_TITLE);
    }

    @Test
    public void aStreamOfTheJsonFeedPlaysAndWithoutAChatShowsTheNoChatPanel() {
        ChurchActivity activity = openArea("midweeklive", R.id.noChatPanel);
        assertEquals(View.GONE, activity.findViewById(R.id.chatPanel).getVisibility());
        assertEquals(STREAMS + "midweek.mp4 Midweek Prayer Live", watched(activity));
    }

    @Test
    public void watchLivePlaysTheStreamInTheMediaPlayerWithoutError() {
        ChurchActivity activity = openArea("live", R.id.noUsernamePanel);
        shadowOf(activity).clickMenuItem(R.id.menu_livestream_watch);
        // The recorded intent is handed to a freshly built VideoPlayerActivity so the real player
        // path runs.
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The video fragment may attach after setup, so the test waits for it before casting.
        TestServer.idleUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.videoPanel) != null);
        ExoPlayerFragment fragment = (ExoPlayerFragment) screen.getSupportFragmentManager().findFragmentById(R.id.videoPanel);
        Player player = ((PlayerView) fragment.requireView().findViewById(R.id.player_view)).getPlayer();
        // The item is the dated broadcast from the RSS feed, not a fixed sunday file.
        assertEquals(STREAMS + "sunday-2025-06-01.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());

        // Waits for ready, ended or an error, so the test stops in every outcome and the error
        // check below is meaningful.
        TestServer.idleUntil(() -> player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertNull(player.getPlayerError());
    }

    @Test
    public void aStreamWithAnRssFeedPlaysItsCurrentBroadcastAndItsChatOpensUnderTheChosenUsername() {
        ChurchActivity activity = openArea("live", R.id.noUsernamePanel);
        assertEquals(STREAMS + "sunday-2025-06-01.mp4 Sunday Service, June 1", watched(activity));

        ((EditText) activity.findViewById(R.id.username)).setText("Sam");
        activity.findViewById(R.id.setUsernameButton).performClick();
        WebView chat = activity.findViewById(R.id.chatPanel);
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noUsernamePanel).getVisibility());
        // The chat address carries the stream id and the chosen username as query parameters.
        assertEquals(STREAMS + "chat.html?stream=sunday&username=Sam", shadowOf(chat).getLastLoadedUrl());
    }
}
