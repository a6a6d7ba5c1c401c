/*
 * Base activity that shows a map and a bottom-sheet bubble describing the tapped marker. Every
 * setContentView variant, addContentView and onCreate call setUpMapFragment, which asks the
 * fragment with id map for its map once; onMapReady then stores the map and requests location
 * permission. Subclasses call initializeBubbleSupport only after onMapReady, because it puts
 * listeners on the stored map. They also supply fillBubbleData and onBubbleTitleClick. The
 * bubble's listeners share currentMarker: a marker click sets it, and closing or hiding the sheet
 * clears it.
 */
package com.vallenor.library;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenor.library.features.common.AbstractFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Base class for map activities.
 */
public abstract class AbstractMapActivity<A extends LibApplication> extends LibAbstractActivity<A> implements OnMapReadyCallback {

  private static final String TAG = AbstractMapActivity.class.getSimpleName();
  private static final boolean DEBUG = false;

  // Set once the map fragment has been asked for its map, so it is only requested once.
  private boolean mIsMapRequested = false;

  /**
   * Null until onMapReady runs, so getMap also returns null before then.
   */
  private GoogleMap mMap;
  private BottomSheetBehavior bottomSheetBehavior;
  private TextView titleView;
  private TextView descriptionView;
  /**
   * The marker whose data the bubble shows, or null when the sheet is hidden or was closed.
   */
  private Marker currentMarker;

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    setUpMapFragment();
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    setUpMapFragment();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    setUpMapFragment();
  }

  /**
   * Safe to call repeatedly. If the layout has no map fragment yet, findFragmentById returns null,
   * the flag stays false, and a later content call retries.
   */
  private void setUpMapFragment() {
    if (!mIsMapRequested) {
      SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

      if (mapFragment != null) {
        // The flag is set before getMapAsync so that later content calls do not register this
        // activity a second time.
        mIsMapRequested = true;
        mapFragment.getMapAsync(this);
      }
    }
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    super.addContentView(view, params);
    setUpMapFragment();
  }

  /**
   * Called on each marker click, after the sheet is expanded, to fill the two bubble text views.
   */
  protected abstract void fillBubbleData(Marker marker, TextView titleView, TextView descriptionView);

  protected GoogleMap getMap() {
    return mMap;
  }

  /**
   * Initializes the bottom sheet bubble shown for markers and sets up its listeners.
   * @param hasClickListener true if the client callback onBubbleTitleClick() needs to be called.
   */
  protected void initializeBubbleSupport(boolean hasClickListener) {
    // Requires a layout containing bottom_sheet, title, description and button_bubbleclose, and a
    // map already delivered to onMapReady.
    ViewGroup bubble = findViewById(R.id.bottom_sheet);
    bottomSheetBehavior = BottomSheetBehavior.from(bubble);
    // setPeekHeight takes pixels, so the collapsed height does not scale with screen density.
    bottomSheetBehavior.setPeekHeight(200);
    bottomSheetBehavior.setHideable(true);
    // The sheet starts hidden, so the bubble appears only after the first marker click.
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

      @Override
      public void onStateChanged(@NonNull View bottomSheet, int newState) {
        // Hiding also happens on a swipe or a map click, so the marker is cleared on every path
        // that dismisses the bubble.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          currentMarker = null;
        }
      }

      @Override
      public void onSlide(@NonNull View bottomSheet, float slideOffset) {
      }
    });

    // Set title click on request
    titleView = bubble.findViewById(R.id.title);
    descriptionView = bubble.findViewById(R.id.description);
    if (hasClickListener) {
      // Reads currentMarker when the title is clicked, so the marker currently shown is passed.
      titleView.setOnClickListener(view -> onBubbleTitleClick(currentMarker));
    }
    else {
      titleView.setClickable(false);
    }
    ((ImageButton) bubble.findViewById(R.id.button_bubbleclose)).setOnClickListener(view -> {
      currentMarker = null;
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    });

    // Set marker click callback for button bubble
    mMap.setOnMarkerClickListener(marker -> {
      // Stored before expanding, so that a title click made while the sheet opens already sees
      // this marker.
      currentMarker = marker;
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      fillBubbleData(marker, titleView, descriptionView);
      // rather than return false, we return true which makes sure we don't drop through
      // to the marker focus.
      return true;
    });

    // Set callback for click on any other place in map
    mMap.setOnMapClickListener(primaryLatLng -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
  }

  protected abstract void onBubbleTitleClick(Marker marker);

  @Override
  protected void onCreate(Bundle savedInstanceState, boolean observeLiveChurch) {
    super.onCreate(savedInstanceState, observeLiveChurch);

    // Harmless if a setContentView call already requested the map, because the flag blocks a
    // second request.
    setUpMapFragment();
  }

  @Override
  public void onMapReady(@NonNull GoogleMap googleMap) {
    mMap = googleMap;

    // Get location permission, and request if necessary
    getPermissionsUtils().checkLocationPermission(
        () -> {
          googleMap.setMyLocationEnabled(true);
          // The built-in button is hidden because the menu_show_myself item does the same job.
          googleMap.getUiSettings().setMyLocationButtonEnabled(false);
          // This makes onPrepareOptionsMenu run again, so menu_show_myself becomes visible now
          // that permission is granted.
          invalidateOptionsMenu();       // Remember there's some menu options on the maps activity
        },
        R.string.activity_church_map_position_fine_rationale,
        R.string.activity_church_map_position_coarse_rationale,
        R.string.activity_church_map_position_not_available);
  }

  /**
   * The lint check is suppressed because menu_show_myself is only visible when
   * onPrepareOptionsMenu finds location permission.
   */
  @SuppressLint("MissingPermission")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.menu_show_myself) {
      FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
      fusedLocationClient.getLastLocation().addOnCompleteListener(
          task -> {
            if (task.isSuccessful() && task.getResult() != null) {
              Location myLocation = task.getResult();
              // Quick sanity check that we're 'live' in the lifecycle of the activity.
              if (AbstractFragment.isLiveActivity(this)) {
                LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(myLatLng)
                    .build();
                getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
              }
            }
            else {
              // Reached when the task failed or the device has no last known location.
              infoToast(R.string.text_info_setting_my_location);
            }
          }
      );
      // Returns at once; any camera move happens later in the completion listener.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.menu_show_myself);
    if (menuItem != null) {
      menuItem.setVisible(getPermissionsUtils().hasLocationPermission());
    }

    return super.onPrepareOptionsMenu(menu);
  }
}
