/*
 * Exercises the podcast and sermon series areas of church 9001 against the stub server and the
 * app's Room download table. The tests cover playback through BackgroundAudioService and the mini
 * player bar, downloading and deleting an episode file, the series list's continue-listening row
 * and downloads filter, and the rebinding of an episode row. setUp empties the download table
 * before each test. Tests seed rows as DownloadItem objects and read them back through query,
 * which runs Room calls off the main thread. open, openFirstEpisode, shown and seriesList start a
 * ChurchActivity on an area and find the fragment in content_frame. Waits use TestServer.idleUntil
 * because loads, downloads and playback finish asynchronously.
 */
package com.vallenor.library.features.sermonseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.tonyodev.fetch2.Status;
import com.vallenor.library.BackgroundAudioService;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.MediaPlayerHelper;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.downloadManager.db.DownloadItemDao;
import com.vallenor.library.features.podcasts.PodCastDetailFragment;
import com.vallenor.library.model.PodCast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Podcast audio: the background audio service with the mini player, downloads, the
 * sermon series list and one series, on church 9001 of the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PodcastAudioTest {
    /**
     * Media URLs are this base plus a file name. Download rows are looked up by church id "9001"
     * and the full URL.
     */
    private static final String MEDIA = "http://127.0.0.1:8765/churches/9001/media/";

    /**
     * Set in setUp for each test and used by dao and the playback checks.
     */
    private LibApplication app;

    @Before
    public void setUp() {
        TestServer.get();
        app = (LibApplication) RuntimeEnvironment.getApplication();
        // the database outlives a test
        query(() -> {
            dao().deleteAll();
            return null;
        });
    }

    @Test
    public void playStartsTheServiceAndTheMiniPlayerShowsTheTitleStopHidesIt() {
        // the service as Android runs it: bound by the media browser, then started by the intent
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // The service is created but not started. Its binder is registered for binds to its
        // component, so the activity's media browser connects to this same instance.
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Robolectric's MediaInfo takes a duration and a preparation delay, so the episode plays
        // as 60,000 ms long and prepares at once. That length comes back later as the row's play
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "podcast-3.wav"), new ShadowMediaPlayer.MediaInfo(60_000, 0));

        try {
            ChurchActivity activity = open("podcasts");
            PodCastDetailFragment detail = openFirstEpisode(activity);
            detail.requireView().findViewById(R.id.playButton).performClick();
            // the media browser's binding is recorded too
            Intent started = shadowOf(app).getNextStartedService();
            // The started services also record the media browser's bind intent, so entries are
            // skipped until the play action. If none is found, started is null and the next line
            // fails.
            while (started != null && !BackgroundAudioService.ACTION_PLAY.equals(started.getAction())) {
                started = shadowOf(app).getNextStartedService();
            }
            assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
            // Delivers the play intent to the already created instance, as Android would when
            // starting a bound service.
            service.withIntent(started).startCommand(0, 1);

            // The view model's status is how the app learns that playback began.
            TestServer.idleUntil(() -> app.getPlayingPodcastViewModel().getPlayingStatus().getValue() == BackgroundAudioService.MPSTATUS.STARTED);
            assertTrue(app.getPlayingPodcastViewModel().getPlayingItem().getValue().isPlaying());
            View bar = activity.findViewById(R.id.mediaplayer_bar);
            TextView title = bar.findViewById(R.id.title);
            // The bar shows and carries the title of the first episode, podcast-3.
            TestServer.idleUntil(() -> bar.getVisibility() == View.VISIBLE && "Light on the Harbour".contentEquals(title.getText()));

            // the stop button's command reaches the service through the system's session
            // service, which the host lacks: the service stops as it would then
            service.destroy();
            TestServer.idleUntil(() -> bar.getVisibility() == View.GONE);
            assertEquals(BackgroundAudioService.MPSTATUS.STOPPED, app.getPlayingPodcastViewModel().getPlayingStatus().getValue());
            // the played position stays on the episode's row
            TestServer.idleUntil(() -> !query(() -> dao().getItem("9001", MEDIA + "podcast-3.wav")).isPlaying());
            assertEquals(60_000, query(() -> dao().getItem("9001", MEDIA + "podcast-3.wav")).getPlayDuration());
        } finally {
            // Destroys the service if a failed assertion left it started; after the normal path
            // the check keeps it from being destroyed twice.
            if (MediaPlayerHelper.getServiceStarted()) {
                service.destroy();
            }
        }
    }

    @Test
    public void aDownloadCompletesIntoAFileAndDeleteRemovesFileAndRow() {
        ChurchActivity activity = open("podcasts");
        PodCastDetailFragment detail = openFirstEpisode(activity);
        TextView button = detail.requireView().findViewById(R.id.downloadButton);
        String url = MEDIA + "podcast-3.wav";
        // The local path the download manager uses for this church and URL. It is checked after
        // the download and again after the delete.
        File file = app.getDownloadManager().getLocalFile("9001", url);

        button.performClick();
        // A row appears when the download is queued; only the COMPLETED status ends the wait.
        TestServer.idleUntil(() -> {
            DownloadItem row = query(() -> dao().getItem("9001", url));
            return row != null && row.getDownloadStatus() == Status.COMPLETED.getValue();
        });
        DownloadItem row = query(() -> dao().getItem("9001", url));
        // The row keeps the area and an item id derived from the episode, and 8044 bytes both as
        // its recorded size and as the file's length.
        assertEquals("podcasts", row.getAreaId());
        assertEquals("podcast-3", row.getItemId());
        assertEquals(8044, row.getSize());
        assertEquals(8044, file.length());
        // the detail's button follows the download: it now offers to delete it
        TestServer.idleUntil(() -> DownloadItem.getDeleteStatusIconAndLabel().status.contentEquals(button.getText()));

        // The same button, now a delete button, removes both the table row and the file.
        button.performClick();
        TestServer.idleUntil(() -> query(() -> dao().getItem("9001", url)) == null && !file.exists());
    }

    @Test
    public void theSeriesListContinuesAPartPlayedItemAndFiltersDownloadedSeries() {
        // A completed download in the psalms series, so the downloads filter has a series to keep.
        DownloadItem downloaded = new DownloadItem(MEDIA + "psalms-1.wav", "9001", "series_psalms", Status.COMPLETED.getValue());
        query(() -> {
            dao().insertAll(partPlayed(), downloaded);
            return null;
        });

        ChurchActivity activity = open("series");
        // Three children: the continue row plus two series rows. Without a part-played row the
        // list shows two, as the later tests wait for.
        TestServer.idleUntil(() -> seriesList(activity) != null && seriesList(activity).mRecyclerView.getChildCount() == 3);
        SermonSeriesListFragment list = seriesList(activity);
        SermonSeriesListAdapter adapter = (SermonSeriesListAdapter) list.mRecyclerView.getAdapter();
        assertTrue(adapter.isShowLastPlayedItem());
        RecyclerView.ViewHolder first = list.mRecyclerView.findViewHolderForAdapterPosition(0);
        assertTrue(first instanceof SermonSeriesLastPlayedHolder);
        assertEquals("Continue listening: The Harbour", ((TextView) first.itemView.findViewById(R.id.label)).getText().toString());
        assertEquals("Storm Warning", ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        // 120,000 ms minus 30,000 ms played leaves 90,000 ms, and the label reads "1 minute left".
        assertEquals("1 minute left", ((TextView) first.itemView.findViewById(R.id.playRemaining)).getText().toString());

        // The menu item switches the list to downloaded series only, which leaves two items.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sermonserieslist_type));
        assertEquals(SermonSeriesListAdapter.DISPLAY_FILTER.DOWNLOADS, adapter.getDisplayFilter());
        assertEquals(2, adapter.getItemCount());
        assertEquals("Songs of Ascent", adapter.getItem(1).getTitle());
    }

    @Test
    public void theSeriesListOpensAgainWithItsContinueRowAfterAnotherArea() {
        query(() -> {
            dao().insertAll(partPlayed());
            return null;
        });
        ChurchActivity activity = open("series");
        TestServer.idleUntil(() -> seriesList(activity) != null && seriesList(activity).mRecyclerView.getChildCount() == 3);

        // Leaving for another area and returning rebuilds the list. The main looper is idled
        // between the switches so the first fragment change runs before the second.
        activity.selectArea(activity.getChurch().getAreaById("podcasts"), null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.selectArea(activity.getChurch().getAreaById("series"), null);
        TestServer.idleUntil(() -> seriesList(activity) != null && seriesList(activity).mRecyclerView.getChildCount() == 3);
        // The continue row must come back on the rebuilt list, not only on the first one.
        assertTrue(seriesList(activity).mRecyclerView.findViewHolderForAdapterPosition(0) instanceof SermonSeriesLastPlayedHolder);
    }

    @Test
    public void theContinueRowFollowsTheEpisodesPlayback() throws Exception {
        // The Harbour's first episode played last, its second one earlier
        DownloadItem older = new DownloadItem(MEDIA + "harbour-2.wav", "9001", "series_harbour", Status.NONE.getValue());
        // Half played, 60,000 of 120,000 ms, and last played an hour (3,600,000 ms) ago. This
        // makes harbour-1, played just now, the more recent one.
        older.setItemId("harbour-2");
        older.setPlayDuration(120_000);
        older.setPlayProgress(60_000);
        older.setLastPlayUpdate(new Date(System.currentTimeMillis() - 3_600_000));
        query(() -> {
            dao().insertAll(partPlayed(), older);
            return null;
        });
        ChurchActivity activity = open("series");
        TestServer.idleUntil(() -> seriesList(activity) != null && seriesList(activity).mRecyclerView.getChildCount() == 3);
        SermonSeriesListFragment list = seriesList(activity);
        SermonSeriesListAdapter adapter = (SermonSeriesListAdapter) list.mRecyclerView.getAdapter();
        // The row offers the most recently played unfinished episode, harbour-1.
        assertEquals("Storm Warning", continueTitle(list));

        // the first episode played to its end: the row continues the second one
        DownloadItem finished = partPlayed();
        // Progress equal to the 120,000 ms duration marks harbour-1 finished. Inserted again under
        // the same church and URL, it is the row the list watches.
        finished.setPlayProgress(120_000);
        query(() -> {
            dao().insertAll(finished);
            return null;
        });
        // With harbour-1 finished, the continue row falls back to the older part-played harbour-2,
        // "Calm Waters".
        TestServer.idleUntil(() -> "Calm Waters".equals(continueTitle(list)));

        // the second episode plays: the row goes, and a refresh of its series leaves it gone
        older.setPlaying(true);
        query(() -> {
            dao().insertAll(older);
            return null;
        });
        TestServer.idleUntil(() -> !adapter.isShowLastPlayedItem());
        ((AbstractBasicFeedArea<?>) activity.getChurch().getAreaById("series_harbour")).loadInitialAsync().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isShowLastPlayedItem());
        assertNull(list.getLastPlayedSermon());
    }

    /** The title on the list's continue row, or null while it shows none. */
    private static String continueTitle(SermonSeriesListFragment list) {
        // Position 0 holds the continue row only while the adapter shows one; otherwise a series
        // row sits there.
        RecyclerView.ViewHolder first = list.mRecyclerView.findViewHolderForAdapterPosition(0);
        return first instanceof SermonSeriesLastPlayedHolder
                ? ((TextView) first.itemView.findViewById(R.id.title)).getText().toString() : null;
    }

    @Test
    public void aRecycledEpisodeRowDropsThePlayingEqualizer() {
        // Only harbour-2 gets a row, marked playing. harbour-1 has no download record, which the
        // rebinding below relies on.
        DownloadItem playing = new DownloadItem(MEDIA + "harbour-2.wav", "9001", "series_harbour", Status.NONE.getValue());
        playing.setItemId("harbour-2");
        playing.setPlaying(true);
        query(() -> {
            dao().insertAll(playing);
            return null;
        });
        // Publishing the item as STARTED makes its episode row show the animated equalizer icon.
        app.getPlayingPodcastViewModel().publish(playing, BackgroundAudioService.MPSTATUS.STARTED);
        ChurchActivity activity = open("series");
        // Two series rows and no continue row, since the only seeded episode is playing.
        TestServer.idleUntil(() -> seriesList(activity) != null && seriesList(activity).mRecyclerView.getChildCount() == 2);
        seriesList(activity).mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestServer.idleUntil(() -> shown(activity) instanceof SermonSeriesFragment
                && ((SermonSeriesFragment) shown(activity)).mRecyclerView.getChildCount() == 2);
        SermonSeriesFragment series = (SermonSeriesFragment) shown(activity);
        SermonSeriesPodcastHolder row = (SermonSeriesPodcastHolder) series.mRecyclerView.findViewHolderForAdapterPosition(0);
        MaterialButton play = row.itemView.findViewById(R.id.playAudio);
        // The playing episode's button icon is animatable while it plays.
        TestServer.idleUntil(() -> play.getIcon() instanceof Animatable);

        // the row bound again, as recycled, to the first episode, which has no download record
        ((SermonSeriesAdapter) series.mRecyclerView.getAdapter()).onBindViewHolder(row, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Storm Warning", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        assertFalse(play.getIcon() instanceof Animatable);
        // Clears the playing item and status this test published on the application's view model.
        app.getPlayingPodcastViewModel().publish(null, BackgroundAudioService.MPSTATUS.IDLE);
    }

    /** The first episode of The Harbour, a quarter played. */
    private static DownloadItem partPlayed() {
        // A new Date makes this the most recently played episode; 30,000 of 120,000 ms played is a
        // quarter.
        DownloadItem partPlayed = new DownloadItem(MEDIA + "harbour-1.wav", "9001", "series_harbour", Status.NONE.getValue());
        partPlayed.setItemId("harbour-1");
        partPlayed.setPlayDuration(120_000);
        partPlayed.setPlayProgress(30_000);
        partPlayed.setLastPlayUpdate(new Date());
        return partPlayed;
    }

    @Test
    public void aSeriesRowsDownloadButtonStartsItsDownload() {
        ChurchActivity activity = open("series");
        // Nothing is seeded here, so the list shows just the two series rows.
        TestServer.idleUntil(() -> seriesList(activity) != null && seriesList(activity).mRecyclerView.getChildCount() == 2);
        seriesList(activity).mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestServer.idleUntil(() -> shown(activity) instanceof SermonSeriesFragment
                && ((SermonSeriesFragment) shown(activity)).mRecyclerView.getChildCount() == 2);
        SermonSeriesFragment series = (SermonSeriesFragment) shown(activity);
        assertEquals("series_harbour", series.getArea().getId());
        SermonSeriesPodcastHolder row = (SermonSeriesPodcastHolder) series.mRecyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Calm Waters", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());

        // The row's own download button starts the download, with no detail screen opened.
        row.itemView.findViewById(R.id.download).performClick();
        String url = MEDIA + "harbour-2.wav";
        TestServer.idleUntil(() -> {
            DownloadItem item = query(() -> dao().getItem("9001", url));
            return item != null && item.getDownloadStatus() == Status.COMPLETED.getValue();
        });
        // The row is filed under the series area, not under podcasts.
        assertEquals("series_harbour", query(() -> dao().getItem("9001", url)).getAreaId());
        TextView download = row.itemView.findViewById(R.id.download);
        // The row's button shows the delete icon string, while the detail screen's button shows
        // the label.
        TestServer.idleUntil(() -> DownloadItem.getDeleteStatusIconAndLabel().iconString.contentEquals(download.getText()));
    }

    private ChurchActivity open(String areaId) {
        // The area id extra opens the church screen directly on that area.
        Intent intent = new Intent(app, ChurchActivity.class)
                .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
                .putExtra(LibApplication.XTRA_AREA_ID, areaId);
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        // Waits until the church is loaded and the current area is the one asked for, so callers
        // can cast getArea.
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded()
                && activity.getArea() != null && areaId.equals(activity.getArea().getId()));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private PodCastDetailFragment openFirstEpisode(ChurchActivity activity) {
        AbstractBasicFeedArea<PodCast> area = (AbstractBasicFeedArea<PodCast>) activity.getArea();
        // The podcast area is expected to hold three episodes; entry 0 is podcast-3, whose URL the
        // playback and download tests use.
        TestServer.idleUntil(() -> area.isLoaded() && area.getEntriesCount() == 3);
        area.showEntry(activity, area.getEntryAt(0), null);
        // Waits for the detail fragment and its view, then idles the main looper so posted work
        // has run before its buttons are clicked.
        TestServer.idleUntil(() -> shown(activity) instanceof PodCastDetailFragment && shown(activity).getView() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (PodCastDetailFragment) shown(activity);
    }

    private static Fragment shown(ChurchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static SermonSeriesListFragment seriesList(ChurchActivity activity) {
        Fragment f = shown(activity);
        // Returns null until the list fragment has a view, so callers can poll with a null check.
        return f instanceof SermonSeriesListFragment && f.getView() != null ? (SermonSeriesListFragment) f : null;
    }

    private DownloadItemDao dao() {
        return app.getDatabase().downloadItemDao();
    }

    /** Room refuses the main thread. */
    private static <T> T query(Callable<T> callable) {
        try {
            // Each call runs on a new single-thread executor and blocks for its result. Any
            // failure, including one thrown by the callable, becomes an AssertionError that fails
            // the test.
            return Executors.newSingleThreadExecutor().submit(callable).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
