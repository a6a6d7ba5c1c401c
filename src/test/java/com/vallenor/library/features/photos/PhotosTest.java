/*
 * Exercises church 9001's photo area under Robolectric against TestServer. Each test opens
 * ChurchActivity on an area, then moves from the explore tile to the album list, into an album's
 * grid and on to the photo viewer; one test opens ImageViewerActivity directly. Since every image
 * is a single plain colour, what was drawn is checked by rendering the drawable into a small
 * bitmap and mapping its centre pixel to the nearest of four colours. Native graphics mode makes
 * that drawing produce real pixels. Because loading is asynchronous, each helper polls with
 * idleUntil on fragment type, child counts and loaded drawables.
 */
package com.vallenor.library.features.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.ImageViewerActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.PhotosViewerActivity;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.PhotoAlbumArea;
import com.vallenor.library.features.pagelayout.PageLayoutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photos: church 9001's photo area on the stub server (feeds/photoalbums.xml and
 * its albums, whose images are plain colours: red, green, blue, yellow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    /**
     * Base of the album images, used both to compare thumbnail URLs and to open the viewer on one
     * image.
     */
    private static final String IMAGES = "http://127.0.0.1:8765/churches/9001/images/";

    @Test
    public void thePhotosTileShowsTheAlbumList() {
        ChurchActivity activity = open("explore");
        // The explore area is a page layout; the test waits until its list has a row titled
        // "Photos".
        TestServer.idleUntil(() -> shown(activity) instanceof PageLayoutFragment
                && rowWithText(((PageLayoutFragment) shown(activity)).mRecyclerView, "Photos") != null);
        rowWithText(((PageLayoutFragment) shown(activity)).mRecyclerView, "Photos").performClick();

        PhotosFragment albums = albumList(activity);
        // Tapping the tile switches the current area to the photo albums.
        assertEquals("photos", activity.getCurrentArea().getId());
        // texts reads the laid-out rows in child order, and albumList waits for all three, so this
        // list also checks the album order.
        assertEquals(Arrays.asList("Easter Sunday", "Spring Cleanup", "Choir Concert"), texts(albums.mRecyclerView, R.id.itemTitle));
        assertEquals(Arrays.asList("Photos from Easter Sunday", "Our church grounds, ready for summer", "The spring choir concert"),
                texts(albums.mRecyclerView, R.id.itemDescription1));
    }

    @Test
    public void anAlbumShowsItsPhotosThumbnailsAndBackReturnsToTheList() {
        ChurchActivity activity = open("photos");
        PhotosAlbumFragment grid = openAlbum(activity, "Spring Cleanup");

        // Opening the second album gives it its own area id.
        assertEquals("photos_2", grid.getArea().getId());
        // The grid lays thumbnails out in three columns.
        assertEquals(3, ((GridLayoutManager) grid.mRecyclerView.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.mRecyclerView.getChildCount());
        // one spacing between the columns, however often the album was set
        assertEquals(1, grid.mRecyclerView.getItemDecorationCount());
        // Each thumbnail is drawn and mapped to a plain colour, in the order of the grid's
        // children.
        assertEquals(Arrays.asList(Color.GREEN, Color.BLUE, Color.YELLOW), thumbnailColours(grid.mRecyclerView));
        // The second entry's thumbnail URL points into the thumbs folder under the images base.
        assertEquals(IMAGES + "thumbs/blue.jpg", ((PhotoAlbumArea) grid.getArea()).getEntries().get(1).getThumbnailURL());

        // Back removes the album grid, and the album list becomes visible again.
        activity.onBackPressed();
        assertTrue(albumList(activity).isVisible());
    }

    @Test
    public void tappingTheThirdPhotoOpensTheViewerOnIt() {
        ChurchActivity activity = open("photos");
        PhotosAlbumFragment grid = openAlbum(activity, "Easter Sunday");
        // Child 2 is the third photo, so the viewer should open at index 2.
        grid.mRecyclerView.getChildAt(2).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotosViewerActivity.class.getName(), intent.getComponent().getClassName());
        PhotosViewerActivity viewer = Robolectric.buildActivity(PhotosViewerActivity.class, intent).setup().get();
        ViewPager2 pager = viewer.findViewById(R.id.panelpager);
        // Waits until the pager has an adapter, the current page is bound and its image has
        // loaded.
        TestServer.idleUntil(() -> pager.getAdapter() != null && pageImage(pager) != null
                && pageImage(pager).getDrawable() != null);

        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(2, pager.getCurrentItem());
        // The third photo of that album is blue.
        assertEquals(Color.BLUE, colour(pageImage(pager)));
        assertEquals("Easter Sunday", viewer.getToolbar().getTitle().toString());
    }

    @Test
    public void theImageViewerShowsTheImageAndTitleAndHidesItsBarAfterADelay() {
        ChurchActivity activity = open("photos");
        // showImage starts the viewer activity with the image URL and title; the start is
        // recorded, and the activity is then built from its intent.
        ImageViewerActivity.showImage(activity, IMAGES + "red.png", "Easter Sunday");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        TestServer.idleUntil(() -> image.getDrawable() != null && colour(image) == Color.RED);
        assertEquals("Easter Sunday", viewer.getToolbar().getTitle().toString());
        assertEquals(View.VISIBLE, viewer.getToolbar().getVisibility());

        // Moving the looper clock forward three seconds runs the delayed task that hides the
        // toolbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, viewer.getToolbar().getVisibility());
    }

    private static ChurchActivity open(String areaId) {
        // Makes sure the server is running before the activity starts loading.
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class)
                .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
                .putExtra(LibApplication.XTRA_AREA_ID, areaId);
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        // Ready once the church has loaded, an area is current and the content frame holds a
        // fragment.
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded()
                && activity.getCurrentArea() != null && shown(activity) != null);
        return activity;
    }

    private static Fragment shown(ChurchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static PhotosFragment albumList(ChurchActivity activity) {
        // Three rows, one for each album, means the list is fully laid out.
        TestServer.idleUntil(() -> shown(activity) instanceof PhotosFragment
                && ((PhotosFragment) shown(activity)).mRecyclerView != null
                && ((PhotosFragment) shown(activity)).mRecyclerView.getChildCount() == 3);
        return (PhotosFragment) shown(activity);
    }

    private static PhotosAlbumFragment openAlbum(ChurchActivity activity, String title) {
        rowWithText(albumList(activity).mRecyclerView, title).performClick();
        // At least three cells must exist and each thumbnail must have a drawable, which
        // thumbnailColours signals with a non-null result.
        TestServer.idleUntil(() -> shown(activity) instanceof PhotosAlbumFragment
                && ((PhotosAlbumFragment) shown(activity)).mRecyclerView.getChildCount() >= 3
                && thumbnailColours(((PhotosAlbumFragment) shown(activity)).mRecyclerView) != null);
        return (PhotosAlbumFragment) shown(activity);
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows use either an itemTitle or a title view, so both are checked; instanceof also
            // rules out a row without that view.
            if (row.findViewById(R.id.itemTitle) instanceof TextView
                    && text.contentEquals(((TextView) row.findViewById(R.id.itemTitle)).getText())) {
                return row;
            }
            if (row.findViewById(R.id.title) instanceof TextView
                    && text.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        return null;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that are laid out are read, so rows beyond the screen would be missing.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The colours of the grid's thumbnails, or null while one is still loading. */
    private static List<Integer> thumbnailColours(RecyclerView grid) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.image);
            // A null result makes the waiting helpers keep polling until every thumbnail has
            // loaded.
            if (image.getDrawable() == null) {
                return null;
            }
            colours.add(colour(image));
        }
        return colours;
    }

    private static ImageView pageImage(ViewPager2 pager) {
        // ViewPager2's first child is its internal RecyclerView; the page holder's itemView is the
        // ImageView itself.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(pager.getCurrentItem());
        return holder != null ? (ImageView) holder.itemView : null;
    }

    /** The image's colour at its centre, to the nearest plain colour of the stub's images. */
    private static int colour(ImageView image) {
        Drawable drawable = image.getDrawable();
        while (drawable instanceof LayerDrawable) {
            // a cross-fade: its last layer is the loaded image
            drawable = ((LayerDrawable) drawable).getDrawable(((LayerDrawable) drawable).getNumberOfLayers() - 1);
        }
        // Draws the drawable into a 16 by 16 bitmap and samples the centre pixel at 8, 8.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 16, 16);
        drawable.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(8, 8);
        int[] plain = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        int nearest = Color.TRANSPARENT;
        // Uses the sum of absolute RGB differences and ignores alpha; for example, pixel (250, 5,
        // 5) is 15 from red and 260 from yellow, so red is chosen.
        int best = Integer.MAX_VALUE;
        for (int c : plain) {
            int d = Math.abs(Color.red(c) - Color.red(pixel)) + Math.abs(Color.green(c) - Color.green(pixel))
                    + Math.abs(Color.blue(c) - Color.blue(pixel));
            // Any distance is at most 765, so red always replaces the TRANSPARENT start; with
            // strict less-than, a tie keeps the colour listed first.
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        return nearest;
    }
}
