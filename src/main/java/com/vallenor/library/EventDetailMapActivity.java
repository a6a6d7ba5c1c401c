/*
 * Shows one event on a map beside the church it belongs to. When the map is ready and a church is
 * set, a marker for the church is placed and the event is looked up off the main thread from the
 * church and the intent extras. On the main thread the result is stored in mEvent, which sets the
 * title, adds an event marker and moves the camera there when the event has a position. Until
 * mEvent is set, bubbles show the church and bubble clicks do nothing. Both marker handlers rely
 * on mChurchMarker to tell the church apart from the event.
 */
package com.vallenor.library;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenor.library.model.Event;
import com.vallenor.library.util.DateUtils;
import com.vallenor.library.util.VectorBitmapUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;

public class EventDetailMapActivity extends AbstractMapActivity {
    private static final String TAG = EventDetailMapActivity.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG && false;

    /**
     * Null until the background lookup finishes, and still null if no event was found, so every
     * use checks it first.
     */
    private Event mEvent;

    // Placed in onMapReady, once the church is known; its bubble shows the church, not the event.
    private Marker mChurchMarker;

    /**
     * Puts the same coordinates in both the path and the query so a maps app centres on them and
     * drops a pin there, for example "geo:48.1,11.5?z=16&q=48.1,11.5".
     */
    private Uri getGMapsUri() {
        return Uri.parse("geo:" + mEvent.getLatitude() + "," + mEvent.getLongitude() + "?z=16&q=" + mEvent.getLatitude() + "," + mEvent.getLongitude());
    }

    /**
     * Jumps without animation, at zoom 18, closer than the zoom 16 in the geo link; callers must
     * first check that the event and its position are not null.
     */
    private void moveCameraToEvent() {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(mEvent.getLatLng())
                .zoom(18f)
                .build();

        getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    protected void fillBubbleData(Marker marker, TextView titleTxt, TextView subTitleTxt) {
        // The church marker's bubble, and any bubble before the event is found, shows the church.
        if (mEvent == null || mChurchMarker.equals(marker)) {
            titleTxt.setText(mChurch.getName());
            subTitleTxt.setText(null);
            return;
        }
        titleTxt.setText(mEvent.getTitle());
        subTitleTxt.setText(DateUtils.formatEventStartMediumDateTime(this, mEvent.getStart()));
    }

    /**
     * The event's bubble title asks for directions to the event; the church's bubble title does
     * nothing.
     */
    @Override
    protected void onBubbleTitleClick(Marker marker) {
        if (mEvent != null && !mChurchMarker.equals(marker)) {
            startActivity(new Intent(Intent.ACTION_VIEW, getGMapsUri()));
        }
    }

    /**
     * onCreate calls the two-argument base overload rather than super.onCreate(Bundle), which lint
     * would flag.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_event_map);
        setUpIndicator();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_map, menu);
        return true;
    }

    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // With no church there is nothing to anchor, so no markers are added and the event is
        // never loaded.
        if (mChurch == null) {
            return;
        }

        initializeBubbleSupport(true);

        // Kept in a field because the event marker is not stored, and any marker other than this
        // one is treated as the event.
        mChurchMarker = googleMap.addMarker(new MarkerOptions()
                .title(mChurch.getName())
                .position(mChurch.getLatLng())
                .icon(VectorBitmapUtil.getBitmapDescriptor(this, R.drawable.ic_map_marker)));

        // The weak reference is taken in onPreExecute on the main thread, so a finished activity
        // is not held by the task through the lookup.
        new AsyncTask<Void, Void, Event>() {
            private WeakReference<EventDetailMapActivity> activityRef;

            @Override
            protected void onPreExecute() {
                activityRef = new WeakReference<>(EventDetailMapActivity.this);
            }

            @Override
            protected Event doInBackground(Void... params) {
                EventDetailMapActivity activity = activityRef.get();
                if (activity != null) {
                    return (Event) activity.getEntryFromIntent(activity.mChurch, getIntent().getExtras());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Event event) {

                EventDetailMapActivity activity = activityRef.get();

                if (activity != null) {
                    // Stored even when null, so the menu and bubble handlers see that no event was
                    // found.
                    activity.mEvent = event;

                    if (mEvent != null) {
                        activity.setTitle(mEvent.getTitle());
                    }
                    // Shows the title text whether or not an event was found, so a missing event
                    // leaves the existing title visible.
                    toolbar.showTitleText();

                    // An event without a position gets no marker, and the camera stays where the
                    // base setup put it.
                    if (mEvent != null && mEvent.getLatLng() != null) {
                        googleMap.addMarker(new MarkerOptions().title(mEvent.getTitle()).position(mEvent.getLatLng()).icon(VectorBitmapUtil.getBitmapDescriptor(activity, R.drawable.ic_map_marker)));

                        // Move camera to event
                        activity.moveCameraToEvent();
                    }
                }
            }

        }.execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_show_event) {
            // Nothing to show before the event is found, or when it has no position.
            if (mEvent != null && mEvent.getLatLng() != null) {
                moveCameraToEvent();
            }
            // Consumes the item even when the camera did not move.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
