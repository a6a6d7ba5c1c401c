package com.vallenor.library;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.VectorBitmapUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The church's location on a map (started by LibAbstractActivity.openChurchDirectionMap with the
 * church id among its extras): the church marker, a bubble with the church's name and address
 * whose title opens the external maps app, and the menu to show the church or the user.
 */
public class ChurchMapActivity extends AbstractMapActivity {
    private static final String TAG = ChurchMapActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    // Null until the map is ready and the church (with a position) is known.
    private Marker mChurchMarker;

    /**
     * Latitude and longitude go into both the geo point and the q query, so the external map app
     * centres on the church and also pins it, at zoom 16. Needs a church with a position.
     */
    private Uri getGMapsUri() {
        LatLng position = mChurch.getLatLng();
        return Uri.parse("geo:" + position.latitude + "," + position.longitude + "?z=16&q=" + position.latitude + "," + position.longitude);
    }

    /**
     * The address lines that the church document gives: street lines, then "city, state postcode".
     * Blank parts are left out.
     */
    private String getChurchAddress(String lineSeparator) {
        String region = joinNotBlank(" ", mChurch.getState(), mChurch.getPostalCode());
        String locality = joinNotBlank(", ", mChurch.getCity(), region);
        return joinNotBlank(lineSeparator, mChurch.getAddress1(), mChurch.getAddress2(), locality);
    }

    private static String joinNotBlank(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
                if (joined.length() > 0) {
                    joined.append(separator);
                }
                joined.append(part.trim());
            }
        }
        return joined.toString();
    }

    /**
     * Jumps without animation to the church. Does nothing before the map is ready or when the
     * church has no position.
     */
    private void moveCameraToChurch() {
        if (getMap() == null || mChurch == null || mChurch.getLatLng() == null) {
            return;
        }
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(mChurch.getLatLng())
                .zoom(16f)
                .build();

        getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Places (or replaces, when the church was updated) the church marker once both the map and
     * the church are there; the camera goes to the church the first time only.
     */
    private void showChurchOnMap() {
        if (getMap() == null || mChurch == null || mChurch.getLatLng() == null) {
            return;
        }
        boolean firstTime = mChurchMarker == null;
        if (!firstTime) {
            mChurchMarker.remove();
        }
        mChurchMarker = getMap().addMarker(new MarkerOptions()
                .title(mChurch.getName())
                .snippet(getChurchAddress(", "))
                .position(mChurch.getLatLng())
                .icon(VectorBitmapUtil.getBitmapDescriptor(this, R.drawable.ic_map_marker)));
        if (firstTime) {
            moveCameraToChurch();
        }
    }

    @Override
    protected void fillBubbleData(Marker marker, TextView titleTxt, TextView subTitleTxt) {
        titleTxt.setText(mChurch.getName());
        subTitleTxt.setText(getChurchAddress("\n"));
    }

    @Override
    protected void onBubbleTitleClick(Marker marker) {
        DeviceUtil.launchNativeApp(this, getGMapsUri());
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Goes through the base class's two-argument onCreate (observing the church of the
        // extras), so the lint check for a direct super call is suppressed.
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_church_map);
        setUpIndicator();
    }

    /**
     * Runs whenever the observed church arrives (or changes): the title is the church's name, and
     * the marker follows if the map is already ready (otherwise onMapReady places it).
     */
    @Override
    protected void setChurchUI() {
        super.setChurchUI();
        if (mChurch == null) {
            return;
        }
        setTitle(mChurch.getName());
        if (toolbar != null) {
            toolbar.showTitleText();
        }
        showChurchOnMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_church_map, menu);
        return true;
    }

    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // The bubble's title opens the external maps app.
        initializeBubbleSupport(true);
        showChurchOnMap();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_show_church) {
            moveCameraToChurch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
