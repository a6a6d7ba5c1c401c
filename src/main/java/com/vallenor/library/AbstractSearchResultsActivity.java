package com.vallenor.library;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vallenor.library.model.Church;
import com.vallenor.library.util.ColorUtil;
import com.vallenor.library.util.NetworkState;
import com.vallenor.library.view.NpaLinearLayoutManager;
import com.vallenor.library.viewmodel.AbstractChurchSearchViewModel;
import com.vallenor.library.viewmodel.ChurchSearchParams;
import com.vallenor.library.viewmodel.ChurchSearchResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base class for a search manner in which the user searches for churches, either by location (near me) or other criteria provided.
 */
public abstract class AbstractSearchResultsActivity<A extends PagedListAdapter<ChurchSearchResult, ? extends RecyclerView.ViewHolder>, VM extends AbstractChurchSearchViewModel>
    extends LibAbstractActivity {

  /**
   * Generic over the adapter type and the view model class so subclasses supply both.
   */
  @SuppressWarnings("unused")
  private static final String TAG = AbstractSearchResultsActivity.class.getSimpleName();

  @SuppressWarnings("unused")
  private static final boolean DEBUG = false;

  public static final String SEARCH_MODE_NEAR_ME = "SEARCH_MODE_NEAR_ME";

  public static final String XTRA_SEARCH_TEXT = "com.vallenor.SearchActivity.extra.SEARCH_TEXT";

  public static final String XTRA_SEARCH_RESULTS = "com.vallenor.SearchActivity.extra.SEARCH_RESULTS";

  /**
   * String extra; the value {@link #SEARCH_MODE_NEAR_ME} indicates that the user wants to search by location.
   */
  public static final String XTRA_SEARCH_MODE = "com.vallenor.SearchActivity.extra.SEARCH_MODE";

  private FusedLocationProviderClient fusedLocationClient;

  private SwipeRefreshLayout mSwipeRefreshLayout;

  private LinearLayoutManager mLayoutManager;
  private RecyclerView.RecycledViewPool mRecycledViewPool;

  protected TextView mEmptyMessageText;
  protected RecyclerView mRecyclerView;

  protected A mAdapter;

  protected View mLoadingChurchWaitSpinner;
  protected AbstractChurchSearchViewModel searchViewModel;

  protected boolean isLocationPermissionRequested;
  protected String searchText;
  protected boolean isModeNearMe;
  protected Location myLocation = null;
  protected boolean mLoadingChurch;

  protected abstract A createAdapter();

  /**
   * Always ends in exactly one search() call, with or without a location.
   * isLocationPermissionRequested is set only when a location was obtained, so otherwise onStart
   * repeats this on the next start.
   */
  @SuppressLint("MissingPermission")
  private void setupLocationAndSearch() {
    /*
     * Fetch the last known location, then search with it if available,
     * otherwise proceed without location.
     */
    fusedLocationClient.getLastLocation()
        .addOnCompleteListener(task -> {
          // On error myLocation keeps its previous value, null unless an earlier lookup succeeded.
          if (task.getException() != null ) {
            Snackbar.make(getRootLayout(), "Seems like there are some errors trying to get your location. We'll proceed without location.",
                Snackbar.LENGTH_LONG).show();
          }
          else {
            Location location = task.getResult();
            if (location != null) {
              myLocation = location;
              isLocationPermissionRequested = true;
            }
            else {
              // No location known yet, proceed without location
              Snackbar.make(getRootLayout(), R.string.activity_search_results_snack_message_waiting_for_location,
                  Snackbar.LENGTH_LONG).show();
            }
          }
          search();
        });
  }

  /**
   * Reuses the existing manager only if it is exactly NpaLinearLayoutManager, not a subclass.
   * Subclasses may override this and return null; onCreate then leaves the layout manager unset.
   */
  protected LinearLayoutManager getLayoutManager() {
    // See if we can reuse
    if (mLayoutManager != null && NpaLinearLayoutManager.class.equals(mLayoutManager.getClass())) {
      return mLayoutManager;
    }

    // Otherwise create a new vertical layout manager
    NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    return layoutManager;
  }

  protected abstract Class<VM> getViewModelClass();

  public boolean hasLocationPermission() {
    // Either coarse or fine permission is enough.
    return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_results);
    setUpIndicator();

    searchText = getIntent().getStringExtra(AbstractSearchResultsActivity.XTRA_SEARCH_TEXT);
    // Never null from here on, so ChurchSearchParams always receives text.
    if (searchText == null) {
      searchText = "";
    }

    // Determine search mode
    String searchMode = getIntent().getStringExtra(AbstractSearchResultsActivity.XTRA_SEARCH_MODE);
    // A missing extra yields false, so the default mode is a normal search.
    isModeNearMe = AbstractSearchResultsActivity.SEARCH_MODE_NEAR_ME.equals(searchMode);

    mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
    mRecyclerView = findViewById(R.id.itemsRecyclerView);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    mRecyclerView.setHasFixedSize(true);
    mLayoutManager = getLayoutManager();
    if (mLayoutManager != null) { // Some sub-classes may have removed the layout manager
      mRecyclerView.setLayoutManager(mLayoutManager);
    }
    // On the first create the RecyclerView's own pool is kept; an existing pool is reused instead.
    if (mRecycledViewPool != null) {
      mRecyclerView.setRecycledViewPool(mRecycledViewPool);
    }
    else {
      mRecycledViewPool = mRecyclerView.getRecycledViewPool();
    }

    mEmptyMessageText = findViewById(R.id.empty);

    mLoadingChurchWaitSpinner = findViewById(R.id.waitSpinnerProgressBar);
    TextView spinnerText = mLoadingChurchWaitSpinner.findViewById(R.id.progressMessage);
    spinnerText.setText(R.string.activity_search_results_message_searching_churches);
    spinnerText.setVisibility(View.VISIBLE);

    setTitle(R.string.activity_search_results_title);

    // Initialize location provider
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    // Make sure empty message is not visible
    mEmptyMessageText.setVisibility(View.GONE);

    // Create adapter if not already
    if (mAdapter == null) {
      mAdapter = createAdapter();
    }

    // recyclerView uses sub-classes proper typed adapter
    RecyclerView.Adapter recyclerViewAdapter = mRecyclerView.getAdapter();
    // Avoids resetting the same adapter, which would discard current views.
    if (recyclerViewAdapter != mAdapter) {
      mRecyclerView.setAdapter(mAdapter);
    }

    // Now install view model
    searchViewModel = new ViewModelProvider(this).get(getViewModelClass());

    // This observes status of the search view model. If there is an error we will
    // display an error message.
    searchViewModel.getNetworkStatus().observe(this, new Observer<NetworkState.Status>() {

      @Override
      public void onChanged(NetworkState.Status newStatus) {
        switch (newStatus) {
          case RUNNING:
            // setRefreshing also hides the full-screen wait spinner, so the first status swaps it
            // for the swipe indicator.
            setRefreshing(true);
            break;

          case SUCCESS:
            setRefreshing(false);
            break;

          case FAILED:
            setRefreshing(false);
            showErrorSnackbar(getRootLayout(), "ERRORS in SEARCH", "");
            break;
        }
      }
    });

    // Swipe refresh invalidates the current data source so the results reload. Before the first
    // search has results there is nothing to reload: the pending search ends the refresh.
    mSwipeRefreshLayout.setOnRefreshListener(() -> {
      PagedList<ChurchSearchResult> results = searchViewModel.getResults().getValue();
      if (results != null) {
        results.getDataSource().invalidate();
      }
    });
  }

  /**
   * Receives every PagedList emitted by the view model's results.
   */
  protected abstract void onResults(PagedList<ChurchSearchResult> result);

  // One observer for every search(), so each PagedList reaches onResults once.
  private final Observer<PagedList<ChurchSearchResult>> resultsObserver = this::onResults;

  @Override
  public void onStart() {
    super.onStart();

    // Reset any pending goChurchFromSearch state
    mLoadingChurch = false;
    setWaitState(false);

    // Once a location has been obtained, later starts do not look it up or search again.
    if (!isLocationPermissionRequested) {
      setWaitState( true);

      if (!hasLocationPermission()) {
        getPermissionsUtils().checkLocationPermission(
            this::setupLocationAndSearch,
            () -> {
              // Near-me mode cannot work without location, so the activity closes; other modes
              // search without one.
              if (isModeNearMe) {
                warningToast(R.string.activity_search_results_location_no_permissions_exit);
                finish();
              }
              else {
                warningToast(R.string.activity_search_results_location_no_permissions);
                search();
              }
            },
            R.string.activity_search_results_location_fine_rationale,
            R.string.activity_search_results_location_coarse_rationale);
      }
      else {
        setupLocationAndSearch();
      }
    }
  }

  protected void search() {
    invalidateOptionsMenu();
    // postValue delivers the params on the main thread later, not during this call.
    searchViewModel.getSearchParams().postValue(new ChurchSearchParams(searchText, myLocation));

    // Observe updates to data and submit adapter when Paged List is available
    searchViewModel.getResults().observe(this, resultsObserver);
  }

  @Override
  public void setChurch(@Nullable Church church) {
    super.setChurch(church);

    if (church != null) {
      // The spinner is only themed when a church is set.
      getThemeHelper().setProgressBarTheme(mLoadingChurchWaitSpinner.findViewById(R.id.progressBar));
    }
  }

  protected void setRefreshing(boolean refreshing) {
    setWaitState(false);
    mSwipeRefreshLayout.setRefreshing(refreshing);
  }

  protected void setWaitState(boolean waiting) {
    mLoadingChurchWaitSpinner.setVisibility(waiting ? View.VISIBLE : View.GONE);
  }

  @Override
  public boolean shouldDisplayHomeUp() {
    return true;
  }

  @Override
  @ColorInt
  public int getMenuBackColor() {
    return getResources().getColor(R.color.tabBarBackgroundColor, null);
  }

  @Override
  public int getMenuItemColor() {
    // White items on a dark tab bar, black otherwise.
    return ColorUtil.isDarkColor(getResources().getColor(R.color.tabBarBackgroundColor, null)) ?
        Color.WHITE : Color.BLACK;
  }

  @Override
  @NonNull
  public ColorFilter getMenuItemColorFilter(@ColorInt int color) {
    // SRC_ATOP replaces the icon's colour while keeping its alpha shape.
    return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
  }

  public void goChurchFromSearch(String id) {
    // Blocks repeated taps from opening several churches; cleared again in onStart.
    if (mLoadingChurch == false) {
      mLoadingChurch = true;
      setWaitState(true);
      LibAbstractActivity.goChurchFromSearch(this, id);
    }
  }

}
