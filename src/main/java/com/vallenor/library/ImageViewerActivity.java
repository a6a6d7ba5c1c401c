/*
 * Displays one remote image full screen with its title, zoomable through PhotoView. showImage
 * packs the URL and title into the intent, and onCreate reads them back to set the title and load
 * the image with Glide. The action bar hides itself three seconds after resume or after the last
 * tap on or beside the photo. onPause cancels any pending hide.
 */
package com.vallenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageViewerActivity extends LibAbstractActivity {
    private static final String TAG = ImageViewerActivity.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG && false;

    public static final String XTRA_IMAGE_URL = "com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_URL";
    public static final String XTRA_IMAGE_TITLE = "com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_TITLE";

    private Toast toast;
    private final Handler handler = new Handler();
    /**
     * Kept as a single instance so removeCallbacks can find and cancel the exact runnable that was
     * posted.
     */
    private final Runnable actionBarHidder = () -> actionBar.hide();

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Removing the pending hide before posting restarts the count rather than stacking hides, so
     * taps at 0 s and 2 s hide the bar at 5 s.
     */
    private void hideActionBarDelayed() {
        handler.removeCallbacks(actionBarHidder);
        handler.postDelayed(actionBarHidder, AUTO_HIDE_DELAY_MILLIS);
    }

    public final OnPhotoTapListener mOnPhotoTapListener = (view, x, y) -> {
        actionBar.show();
        hideActionBarDelayed();
    };

    public final OnOutsidePhotoTapListener mOnOutsidePhotoTapListener = view -> {
        actionBar.show();
        hideActionBarDelayed();
    };


    public static void showImage(final Activity activity, final String imageUrl, final String title) {
        final Intent i = new Intent(activity, ImageViewerActivity.class);
        i.putExtra(XTRA_IMAGE_URL, imageUrl);
        i.putExtra(XTRA_IMAGE_TITLE, title);
        activity.startActivity(i);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);

        setContentView(R.layout.activity_image_viewer);

        setUpIndicator();

        PhotoView imageView = findViewById(R.id.image);
        imageView.setOnPhotoTapListener(mOnPhotoTapListener);
        imageView.setOnOutsidePhotoTapListener(mOnOutsidePhotoTapListener);

        setTitle(getIntent().getStringExtra(XTRA_IMAGE_TITLE));
        String url = getIntent().getStringExtra(XTRA_IMAGE_URL);
        // ALL caches both the downloaded data and the resized result; thumbnail(0.5f) shows a
        // half-size version of the same image while the full one loads.
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.5f)
                .into(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No menu is inflated, so the toolbar shows no items, but the home button still reaches
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Other items are not passed to the base class.
        return false;
    }

    @Override
    protected void onPause() {
        // Stops a queued hide from firing while the activity is paused; onResume schedules a new
        // one.
        handler.removeCallbacks(actionBarHidder);
        if (toast != null) {
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideActionBarDelayed();
    }
}
