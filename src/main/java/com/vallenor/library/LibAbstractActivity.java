/*
 * Base activity for the church-app screens. It holds the current Church, the selected area and one
 * open dialog, and it themes the status bar, navigation bar, toolbar and menu icons from the
 * church's colors. The one-argument onCreate builds a NavigationManager and, when observing,
 * selects a church in ChurchViewModel from the intent extras. onStart then observes that LiveData,
 * and each non-null update runs setChurch, setChurchUI and restoreArea in that order.
 * setContentView records the root layout and installs the toolbar, and handleClick routes a
 * ClickTarget to an area, entry, URL, video, email, call, SMS or external app.
 */
package com.vallenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.area.LinkArea;
import com.vallenor.library.area.PageLayoutArea;
import com.vallenor.library.databinding.IncludeWaitSpinnerWithLogoBinding;
import com.vallenor.library.externalapps.Call;
import com.vallenor.library.externalapps.Email;
import com.vallenor.library.externalapps.ExternalApp;
import com.vallenor.library.externalapps.SMS;
import com.vallenor.library.features.thub.identity.LogoSpinningWheel;
import com.vallenor.library.media.Media;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.model.Entry;
import com.vallenor.library.navigation.BottonMenuHelper;
import com.vallenor.library.navigation.NavigationManager;
import com.vallenor.library.repository.ChurchRepository;
import com.vallenor.library.util.ColorUtil;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.PermissionsUtils;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.view.CenteredToolBar;
import com.vallenor.library.view.SimpleCustomSnackbar;
import com.vallenor.library.viewmodel.ChurchViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import kotlin.text.StringsKt;

/**
 * Generic over the concrete LibApplication subclass, so mApplication is typed without casts in
 * subclasses; the cast in onCreate is unchecked, so A must match the class the manifest declares
 * as the application.
 */
@SuppressLint("Registered")
public abstract class LibAbstractActivity<A extends LibApplication> extends AppCompatActivity {
    private static final boolean DEBUG = false;
    private static final String TAG = LibAbstractActivity.class.getSimpleName();
    /**
     * Boolean intent extra set by goChurch and read back into mWasOpenFromSearch in the
     * one-argument onCreate.
     */
    public static final String XTRA_FROM_SEARCH = "com.vallenor.ChurchActivity.FROM_SEARCH";
    protected NavigationManager mNavigationManager;
    protected A mApplication;
    @Nullable
    protected BottonMenuHelper bottonMenuHelper;

    private PermissionsUtils permissionsUtils = null;

    /**
     * Replaced only through setChurch, and only when shouldChurchUpdate accepts the new value, so
     * it can stay null until the first live update arrives.
     */
    @Nullable
    protected Church mChurch = null;
    /**
     * Id and update time of the church last accepted by setChurch; together they form the snapshot
     * that shouldChurchUpdate compares against.
     */
    @Nullable
    protected String mChurchId = null;
    /**
     * Holds 0 when the accepted church had no update time.
     */
    protected long mChurchLastUpdated;
    /**
     * Area chosen through selectArea or setArea, or resolved lazily by getArea from the intent's
     * area id.
     */
    @Nullable
    private AbstractArea area = null;
    /**
     * The single dialog tracked for dismissal in onStop; createDialog and setDialog overwrite it
     * without dismissing the previous one.
     */
    @Nullable
    private AlertDialog openDialog = null;

    /**
     * Non-null only when the layout contains a CenteredToolBar with id toolbar (see setupToolBar).
     */
    @Nullable
    protected CenteredToolBar toolbar = null;
    protected CharSequence mTitle = "";

    @Nullable
    protected ActionBar actionBar;
    private View toolBarProgressBar;
    private LogoSpinningWheel spinner;

    /**
     * Changed only through setActivityResumed; this class's own lifecycle methods never update it.
     */
    private boolean isActivityResumed;
    private boolean mWasOpenFromSearch;

    /**
     * Root view of the content, used as the parent for toast inflation and as the anchor view for
     * showSnackBar.
     */
    private ViewGroup rootLayout;

    private ThemeHelper themeHelper = null;


    /**
     * Opens the church's home page: no area id, and not marked as coming from search.
     */
    public static void goChurch(@NonNull Activity activity, @NonNull Church church) {
        goChurch(activity, church.getId(), null, false);
    }


    /**
     * @param activity the activity to start from
     * @param churchId which church we should be opening
     * @param areaId   NULL for home page or area id
     */
    public static void goChurch(@NonNull Activity activity, @NonNull String churchId, @Nullable String areaId, boolean fromSearch) {
        LibApplication.getInstance().getHomeChurchId();
        // The target is always ChurchActivity, whichever subclass calls this.
        Intent churchIntent = new Intent(activity, ChurchActivity.class);
        // NEW_TASK together with CLEAR_TASK makes ChurchActivity the root of a fresh task, so
        // activities already in that task are finished rather than kept beneath it.
        churchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        churchIntent.putExtra("com.vallenor.XTRA_CHURCH_ID", churchId);
        churchIntent.putExtra(XTRA_FROM_SEARCH, fromSearch);
        // A blank area id puts no area extra on the intent, so restoreArea and getArea in the new
        // activity fall back to no area.
        if (StringUtils.isNotBlank(areaId)) {
            churchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            churchIntent.putExtra("com.vallenor.XTRA_AREA_ID", areaId);
        }
        activity.startActivity(churchIntent);
    }

    /**
     * Returns false when there is no church yet or the intent's area id, possibly null, matches no
     * area; a previously set area is then left untouched.
     */
    protected boolean restoreArea() {
        return selectArea(getIntent().getStringExtra("com.vallenor.XTRA_AREA_ID"));
    }

    public static void goChurchFromSearch(@NonNull Activity activity, @NonNull String churchId) {
        LibAbstractActivity.goChurch(activity, churchId, null, true);
    }

    /**
     * True when a church is given and either its id differs from the current one or its update
     * time differs from lastUpdated. For example, with current id "a" and lastUpdated 1000, church
     * "a" updated at 1000 gives false, at 2000 gives true, with no update time gives true, and a
     * null church always gives false.
     */
    public static boolean shouldChurchUpdate(@Nullable String currentChurchId, long lastUpdated, @Nullable Church church) {
        return church != null && (!church.getId().equals(currentChurchId) || (
                church.getUpdated() == null || church.getUpdated().getTime() != lastUpdated)
        );
    }

    protected boolean shouldChurchUpdate(@Nullable Church church) {
        return shouldChurchUpdate(this.mChurchId, this.mChurchLastUpdated, church);
    }

    /**
     * Resolves an entry from the area id and entry id extras of the given bundle; only feed areas
     * (AbstractBasicFeedArea) can yield one, and any other area type, a missing id or an exception
     * gives null.
     */
    @Nullable
    protected <T extends Entry> T getEntryFromIntent(@Nullable Church church, @Nullable Bundle bundle) {
        T entry = null;
        if (church != null && bundle != null) {
            try {
                String areaId = bundle.getString("com.vallenor.XTRA_AREA_ID");
                if (StringUtils.isNotBlank(areaId)) {
                    AbstractArea area = church.getAreaById(areaId);
                    if (area != null) {
                        String entryId = bundle.getString("com.vallenor.XTRA_ENTRY_ID");
                        if (area instanceof AbstractBasicFeedArea) {
                            AbstractBasicFeedArea basicFeedArea = (AbstractBasicFeedArea) area;

                            // The async load is only started here; the lookup below runs right
                            // away without waiting for it, so an unloaded area may not yet hold
                            // the entry.
                            if (!basicFeedArea.isLoaded()) {
                                basicFeedArea.loadInitialAsync();
                            }
                            // The cast to T is unchecked, so a caller asking for the wrong Entry
                            // subtype only fails later, where the value is used as that subtype.
                            entry = (T) basicFeedArea.getEntryById(entryId);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving is logged as a warning and the method returns null
                // instead of throwing.
                Log.w(TAG, e);
            }
        }
        return entry;
    }

    public AbstractArea getCurrentArea() {
        return area;
    }

    /**
     * Each toast helper shows immediately and returns the Toast; only the loading toast uses the
     * short duration, and the String overloads pass 0 as the resource id so the text argument is
     * used.
     */
    @NonNull
    public Toast loadingToast(@StringRes int message) {
        return showToast(message, null, R.drawable.ic_refresh_white_24dp, Toast.LENGTH_SHORT);
    }

    @NonNull
    public Toast warningToast(@StringRes int message) {
        return showToast(message, null, R.drawable.ic_warning_white_24dp, Toast.LENGTH_LONG);
    }

    @NonNull
    public Toast warningToast(@NonNull String message) {
        return showToast(0, message, R.drawable.ic_warning_white_24dp, Toast.LENGTH_LONG);
    }

    @NonNull
    public Toast infoToast(@StringRes int message) {
        return showToast(message, null, R.drawable.ic_info_white_24dp, Toast.LENGTH_LONG);
    }

    @NonNull
    public Toast infoToast(String string) {
        return showToast(0, string, R.drawable.ic_info_white_24dp, Toast.LENGTH_LONG);
    }

    @NonNull
    public Toast errorToast(@NonNull String errMsg) {
        return showToast(0, errMsg, R.drawable.ic_warning_white_24dp, Toast.LENGTH_LONG);
    }

    /**
     * Live-data observer that keeps the activity in step with the selected church.
     */
    private Observer<Church> onChurchChange = new Observer<Church>() {
        @Override
        public void onChanged(Church church) {
            // setChurch may ignore the value when it has the same id and update time, in which
            // case the UI below is refreshed from the church already held.
            LibAbstractActivity.this.setChurch(church);
            // A null update clears nothing; the previous church, UI colors and area stay as they
            // were.
            if (church != null) {
                setChurchUI();
                // Re-applies the intent's area against the new church object, since areas are
                // looked up per Church instance.
                restoreArea();
            }
        }
    };


    protected ChurchViewModel churchViewModel;

    private LiveData<Church> churchLiveData;

    /**
     * Default entry point: observes the live church and requests no window feature, then adds the
     * search flag and back-stack listener; subclasses that call the two- or three-argument
     * overload directly skip those last two steps.
     */
    @Override
    @SuppressLint("MissingSuperCall") // super.onCreate() is called from the three-argument overload
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run first, because mNavigationManager is created inside the overload and used on
        // the next lines.
        onCreate(savedInstanceState, true,0);
        mWasOpenFromSearch = getIntent().getBooleanExtra(XTRA_FROM_SEARCH, false);
        mNavigationManager.registerOnBackStackChangedListener();
    }

    protected void onCreate(Bundle savedInstanceState, boolean observeLiveChurch) {
        onCreate(savedInstanceState, observeLiveChurch, 0);
    }

    /**
     * Does the setup that must precede super.onCreate; savedInstanceState is handed to
     * NavigationManager so that the state written in onSaveInstanceState is restored there.
     */
    protected void onCreate(Bundle savedInstanceState, boolean observeLiveChurch, int useSuppportFeatureID) {
        mApplication = (A) getApplication();
        mNavigationManager = new NavigationManager(this, savedInstanceState);

        if(useSuppportFeatureID!=0){
            // Window features must be requested before any content is set, which is why this comes
            // before super.onCreate and any setContentView.
            supportRequestWindowFeature(useSuppportFeatureID);
        }
        // The church is selected from the intent extras here, but observation only starts in
        // onStart.
        if (observeLiveChurch) {
            this.churchViewModel = ChurchRepository.getChurchViewModel();
            this.churchLiveData = churchViewModel.getChurch();
            churchViewModel.selectChurch(getIntent().getExtras());
        }
        permissionsUtils = new PermissionsUtils(this);
        // Called last, after the application, navigation, view model and permission helpers exist.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes the navigation state into the same bundle that the next onCreate passes to the
        // NavigationManager constructor.
        mNavigationManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The inflated layout is the first child of the platform content frame; if that child is
        // not a ViewGroup, rootLayout keeps its previous value.
        View contentView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        if (contentView instanceof ViewGroup) {
            this.rootLayout = (ViewGroup) contentView;
        }
        this.setupToolBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Unlike the resource overload, this cast throws ClassCastException when a plain non-group
        // View is passed.
        this.rootLayout = (ViewGroup) view;
        this.setupToolBar();
    }

    @SuppressWarnings("unchecked")
    protected void setupSpinner(IncludeWaitSpinnerWithLogoBinding spinnerLayout) {
        // The double cast through the raw type only adapts the generic parameter to what
        // LogoSpinningWheel accepts; it is the same object. The spinner gets the church held at
        // this moment.
        this.spinner = new LogoSpinningWheel((LibAbstractActivity<LibApplication>) (LibAbstractActivity) this, spinnerLayout);
        this.spinner.setChurch(this.mChurch);
    }

    @SuppressWarnings("unchecked")
    protected void setupSpinner(IncludeWaitSpinnerWithLogoBinding spinnerLayout, @StringRes int title) {
        this.spinner = new LogoSpinningWheel((LibAbstractActivity<LibApplication>) (LibAbstractActivity) this, spinnerLayout, title);
        this.spinner.setChurch(this.mChurch);
    }

    /**
     * Every spinner control below does nothing until both setupSpinner has run and a church is
     * set.
     */
    public void startSpinner() {
        if (spinner != null && mChurch != null) {
            spinner.start();
        }
    }

    public void setSpinnerTitle(@StringRes int message) {
        if (spinner != null && mChurch != null) {
            this.spinner.setTitle(message);
        }
    }

    public void resetSpinnerTitle() {
        if (spinner != null && mChurch != null) {
            this.spinner.setTitle(R.string.activity_user_signin_loading_spinner_message);
        }
    }

    public void startSpinner(@StringRes int message) {
        if (spinner != null && mChurch != null) {
            this.spinner.setTitle(message);
            this.spinner.start();
        }
    }


    public void stopSpinner() {
        if (spinner != null && mChurch != null) {
            spinner.stop();
        }
    }

    public void showBottomMenu(Boolean show) {
        if (this.bottonMenuHelper != null) {
            this.bottonMenuHelper.showMenu(show);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (churchLiveData != null) {
            // Observing with the activity as lifecycle owner means updates arrive only while it is
            // at least started and the observer is removed when it is destroyed.
            this.churchLiveData.observe(this, this.onChurchChange);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints the toolbar on every resume so its color follows whatever mChurch holds at that
        // moment.
        if (this.mChurch != null && this.toolbar != null) {
            this.toolbar.setBackgroundColor(this.getMenuBackColor());
        }
    }

    /**
     * Sets the title from the area. A PageLayoutArea only gets its title once it is loaded.
     *
     * @param area The area to retrieve the `longTitle` from
     */
    public void setTitle(@Nullable AbstractArea area) {
        if (area == null || !area.showAreaTitle()) {
            return;
        }
        // The title is stored even when the method returns early below, so a later call for a
        // loaded PageLayoutArea can show it.
        this.mTitle = area.getLongTitle();
        if (area instanceof PageLayoutArea) {
            PageLayoutArea pageLayoutArea = (PageLayoutArea) area;
            // An unloaded page layout updates neither the toolbar, the title nor the menu; the
            // caller has to call again once it is loaded.
            if (!pageLayoutArea.isLoaded()) {
                return;
            }
        }
        String navBarLogoUrl = null;
        // Logo precedence: on the home area the church's nav logo wins; otherwise the area's own
        // logo; with neither, the text title is shown.
        if (area.isHomeArea() && this.mChurch != null && StringUtils.isNotBlank(this.mChurch.getNavLogoURL())) {
            navBarLogoUrl = this.mChurch.getNavLogoURL();
        } else if (StringUtils.isNotBlank(area.getNavBarLogoURL())) {
            navBarLogoUrl = area.getNavBarLogoURL();
        }
        if (this.toolbar != null) {
            if (navBarLogoUrl != null) {
                this.toolbar.showTitleImage();
                this.toolbar.setImageUrl((navBarLogoUrl));
                // Nulling the title keeps the text title from being set over the logo below.
                this.mTitle = null;
            } else {
                this.toolbar.showTitleText();
                // Only the left inset changes, to 10 dp converted to pixels; the right inset keeps
                // its current value.
                this.toolbar.setContentInsetsAbsolute((int) ThemeHelper.dipToPixels(10), this.toolbar.getContentInsetRight());
            }
        }

        // Goes through the overridden setTitle(CharSequence), which also updates the action bar.
        if (this.mTitle != null) {
            // Set the title on the ActionBar
            setTitle(mTitle);
        }
        invalidateOptionsMenu();
    }

    public void setChurch(@Nullable Church church) {
        // shouldChurchUpdate is false for null, so church is never null inside this block.
        if (this.shouldChurchUpdate(church)) {
            this.mChurch = church;
            this.mChurchId = church.getId();
            // A church without an update time is stored with 0, and because a missing update time
            // always counts as changed, the same church is accepted again on every call.
            this.mChurchLastUpdated = church.getUpdated() != null ? church.getUpdated().getTime() : 0;
        }
    }


    public void addToolbarViews(@NonNull View view, @NonNull ViewGroup.LayoutParams layoutParams) {
        if (this.toolbar != null) {
            this.toolbar.addToolbarViews(view, layoutParams);
        }
    }

    public void showToolbarViews() {
        if (this.toolbar != null) {
            this.toolbar.showToolbarViews();
        }
    }

    /**
     * Produces the class name and the identity hash in hex, for example "ChurchActivity[1a2b3c]",
     * to tell instances apart in logs.
     */
    protected String getLogPrefix() {
        return getClass().getSimpleName() + "[" + Integer.toHexString(System.identityHashCode(this)) + "]";

    }


    public CenteredToolBar getToolbar() {
        return toolbar;
    }


    /**
     * Does nothing without a church; otherwise it colors both system bars, picks icon contrast,
     * re-installs the toolbar and refreshes the menu tint.
     */
    protected void setChurchUI() {
        if (mChurch == null) {
            return;
        }

        Window window = getWindow();

        // Clearing translucency and asking the window to draw system bar backgrounds are both
        // required for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        /*
         * Light status bar icons if it's a dark color and dark status bar icons if it's a light color:
         */
        int statusBarColor = mChurch.getNavBarColor();
        // A dark nav bar color is lightened by 0.2 and a light one darkened by 0.8, so the status
        // bar differs from the toolbar beneath it.
        statusBarColor = ColorUtil.isDarkerColor(statusBarColor) ? ColorUtil.lighten(statusBarColor, 0.2f) : ColorUtil.darken(statusBarColor, 0.8f);
        window.setStatusBarColor(statusBarColor);
        View decorView = window.getDecorView();
        int systemUiVisibilityFlags = decorView.getSystemUiVisibility();
        // The contrast check runs on the adjusted color: if it is still dark, the light-status-bar
        // flag is cleared so the icons stay light; otherwise the flag is set for dark icons. Other
        // visibility bits are preserved by masking.
        decorView.setSystemUiVisibility(ColorUtil.isDarkerColor(statusBarColor) ?
                systemUiVisibilityFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : systemUiVisibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        int navigationBarColor = mChurch.getTabBarBackgroundColor();
        navigationBarColor = ColorUtil.isDarkerColor(navigationBarColor) ? ColorUtil.lighten(navigationBarColor, 0.2f) : ColorUtil.darken(navigationBarColor, 0.8f);
        window.setNavigationBarColor(navigationBarColor);
        // The light-navigation-bar flag exists only from API 26, so older devices get the color
        // but no icon contrast change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Flags are read again so the status bar flag just set is kept.
            int updatedSystemUiVisibilityFlags = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(ColorUtil.isDarkerColor(navigationBarColor) ? updatedSystemUiVisibilityFlags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : updatedSystemUiVisibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // Re-runs toolbar setup so the toolbar background takes the church's nav bar color.
        this.setupToolBar();

        // Triggers onPrepareOptionsMenu, which re-tints menu icons with the church's colors.
        this.invalidateOptionsMenu();
    }

    public ViewGroup getRootLayout() {
        return this.rootLayout;
    }

    @Override
    public void setTitle(CharSequence title) {
        // setupToolBar calls super.setTitle("") directly, which bypasses this override and so
        // leaves mTitle unchanged.
        mTitle = title;
        super.setTitle(title);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    void setNavVisibility(boolean visible) {
        // The layout flags are set in both states so content is always laid out behind the bars
        // and does not shift when they toggle.
        int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (!visible) {
            // Hiding dims the remaining system UI and hides both the navigation and status bars.
            newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

        }
        getWindow().getDecorView().setSystemUiVisibility(newVis);
    }

    public int getMenuItemColor() {
        // With a church, its complementary nav bar color; otherwise white on a dark default nav
        // bar color and black on a light one.
        return this.mChurch != null
                ? this.mChurch.getNavBarComplementaryColor()
                : ColorUtil.isDarkColor(getColor(R.color.navBarColor))
                ? Color.WHITE
                : Color.BLACK
                ;
    }

    protected int getMenuBackColor() {
        return this.mChurch != null ? this.mChurch.getNavBarColor() : getColor(R.color.navBarColor);
    }
    /**
     * The color argument is used only when there is no church; with a church, its own
     * complementary filter is returned instead.
     */
    @NonNull
    public ColorFilter getMenuItemColorFilter(int color) {
        return this.mChurch != null ? this.mChurch.getNavBarComplementaryColorFilter() : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @NonNull
    public ColorFilter getMenuItemDisabledColorFilter() {
        // A new light-gray SRC_ATOP filter is built on each call and used for disabled menu icons.
        return new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
    }



    /**
     * Installs the toolbar only when R.id.toolbar is a CenteredToolBar, so it must run after the
     * layout is set; it runs again from setContentView and setChurchUI.
     */
    public void setupToolBar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if(toolbar instanceof CenteredToolBar) {
            this.toolbar = (CenteredToolBar) toolbar;
            setSupportActionBar(this.toolbar);
            this.toolBarProgressBar = this.toolbar.findViewById(R.id.toolbarIndeterminateProgress);
            // Clears the platform title so only the CenteredToolBar's own title or image shows.
            super.setTitle("");
            this.toolbar.setBackgroundColor(this.getMenuBackColor());
        }
        // Runs even without a CenteredToolBar, so actionBar may be a theme-provided bar or null.
        this.actionBar = this.getSupportActionBar();
    }

    /**
     * This and the following church actions take a View so they can serve as click handlers; each
     * does nothing without a church.
     */
    public void callChurch(View v) {
        if (this.getChurch() != null) {
            Call.INSTANCE.makeCall(this, this.getChurch().getPhone(), "CallUs", null);
        }
    }

    public PermissionsUtils getPermissionsUtils() {
        return this.permissionsUtils;
    }

    public void visitChurchWebsite(View v) {
        String website = this.getChurch() != null ? this.getChurch().getWebsite() : null;
        if (StringUtils.isNotBlank(website)) {
            this.goUrl(website, "VisitWebsite");
        }
    }

    public void openChurchDirectionMap(View v) {
        if (this.getChurch() == null){
            return;
        }
        // Forwards every extra of this intent, including the church id, so the map screen selects
        // the same church.
        Intent mapIntent = new Intent(this, ChurchMapActivity.class);
        mapIntent.putExtras(this.getIntent());
        startActivity(mapIntent);
    }

    public void sendChurchEmail(View v) {
        if (this.getChurch() != null) {
            sendEmail(this.getChurch().getEmail(), "EmailUs", null);
        }
    }

    public void sendEmail(@Nullable String email, @NonNull String callerDescription, @Nullable AbstractArea area) {
        Email.sendEmail(this, email, null, null, callerDescription, area);
    }

    public void showNoConnectivityDialog() {
        // The dialog is built with R.style.AppTheme as its theme overlay and tracked as openDialog
        // through showDialog.
        this.showDialog(new MaterialAlertDialogBuilder(this, R.style.AppTheme)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_no_connection)
                .setIcon(R.mipmap.ic_launcher));
    }

    public boolean isActivityResumed() {
        return isActivityResumed;
    }

    public void setActivityResumed(boolean isActivityResumed) {
        this.isActivityResumed = isActivityResumed;
    }

    /**
     * Created lazily on first use and then reused.
     */
    @NonNull
    public ThemeHelper getThemeHelper() {
        if (this.themeHelper == null) {
            this.themeHelper = new ThemeHelper(this);
        }
        return themeHelper;
    }

    public void goUrl(String url, String callMethod) {
        this.goUrl(url, callMethod, null);
    }

    public void goUrl(String url, String callMethod, @Nullable AbstractArea area) {
        if (StringUtils.isNotBlank(url) && (URLUtil.isValidUrl(url) || url.startsWith("market://"))) {
            try {
                // The visit is logged under the church id with callMethod as the action before the
                // URL is opened.
                Stats.logAction(mChurch.getId(), callMethod, "WebBrowser");
                // The URL is rewritten by LinkArea.fixURls before it is opened, and the rewritten
                // value is the one logged on failure.
                url = LinkArea.fixURls(url);
                new CustomTabs().openUrl(this, url);
            } catch (ActivityNotFoundException anfe) {
                // When no activity can open the URL, the user gets a warning toast instead of a
                // crash.
                Log.e(TAG, "NOT A VALID URL:>" + url + "<", anfe);
                this.warningToast(R.string.warning_unable_to_show_url);
            }
        } else {
            Log.w(TAG, this.getClass().getSimpleName() + ".goURL() with not valid url!!!" + " " + url);
        }
    }




    @Override
    public void onBackPressed() {
        // NavigationManager decides first; the default back behavior, which may finish the
        // activity, runs only when it returns true.
        if (mNavigationManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        // Reuses the dismiss listener, which dismisses and forgets the tracked dialog if it is
        // still showing; with no dialog or one already closed, nothing changes.
        this.dialogOnDismissListener.onDismiss(openDialog);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home/up item is routed through onSupportNavigateUp, which behaves
                // like back.
                return this.onSupportNavigateUp();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is made identical to back, so NavigationManager handles both.
        this.onBackPressed();
        return true;
    }

    protected void goHomeChurch() {
        // Nothing happens without Google Play Services or with a blank home church id.
        if (DeviceUtil.isGooglePlayServicesAvailable(this)) {
            String id = this.mApplication.getHomeChurchId();
            if (!StringsKt.isBlank(id)) {
                Church church = ChurchRepository.createChurch(id);
                goChurch(this, church);
            }
        }
    }

    /**
     * Delegates entirely to NavigationManager.
     */
    public boolean shouldDisplayHomeUp() {
        return mNavigationManager.shouldDisplayHomeUp();
    }

    public void setUpIndicator(boolean show) {
        // Without an action bar, neither the up arrow nor the toolbar color changes.
        if (this.actionBar != null) {
            this.actionBar.setHomeButtonEnabled(show);
            this.actionBar.setDisplayHomeAsUpEnabled(show);
            // The action bar may be the theme's own, without a CenteredToolBar.
            if (this.toolbar != null) {
                this.toolbar.setBackgroundColor(this.getMenuBackColor());
            }
        }
    }

    public void setUpIndicator() {
        this.setUpIndicator(true);
    }

    public void setupDisplayHomeUp() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every icon-bearing item is tinted: enabled ones with the church or menu color filter,
        // disabled ones light gray.
        if (menu.hasVisibleItems()) {
            ColorFilter enabledFilter = this.getMenuItemColorFilter(getMenuItemColor());
            ColorFilter disabled = this.getMenuItemDisabledColorFilter();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                Drawable icon = menuItem.getIcon();
                if (icon != null) {
                    icon.setColorFilter(menuItem.isEnabled() ? enabledFilter : disabled);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean selectArea(@Nullable String areaId) {
        if (this.mChurch != null) {
            // An id that matches no area returns false and leaves the current area untouched.
            AbstractArea area = this.mChurch.getAreaById(areaId);
            if (area != null) {
                this.setArea(area);
                return true;
            }
        }
        return false;
    }

    public void setArea(@NonNull AbstractArea area) {
        this.area = area;
    }

    public void setToolbarProgressBarIndeterminateVisibility(boolean show) {
        if (this.toolBarProgressBar != null) {
            this.toolBarProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Nullable
    public AbstractArea getArea() {
        // Lazily falls back to the intent's area id, but only once a church exists; before that, a
        // null area is returned and retried on the next call.
        if (this.area == null && this.getIntent().getExtras() != null && this.mChurch != null) {
            String areaId = this.getIntent().getStringExtra("com.vallenor.XTRA_AREA_ID");
            if (StringUtils.isNotBlank(areaId)) {
                this.area = this.mChurch.getAreaById(areaId);
            }
        }
        return this.area;
    }


    @NonNull
    public AlertDialog createDialog(@NonNull String title, @NonNull CharSequence msg) {
        // Creating the dialog also registers it as openDialog, without showing it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.mipmap.ic_launcher);
        return this.createDialog(builder);
    }

    @NonNull
    public AlertDialog maximizeDialogHeight(@NonNull AlertDialog alertDialog) {
        // Limits the height of the alertdialog to 70% of the screen height.
        DisplayMetrics metrics = new DisplayMetrics();
        // Example: a 2000 px high display gives a cap of 1400 px, so a window 1600 px high is
        // reduced to 1400 px.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Start from the dialog's current window attributes.
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        // WRAP_CONTENT and MATCH_PARENT are negative constants, so windows using them never exceed
        // the cap and are left unchanged; the dialog must already have a window.
        int max = (int) (height * .70f);
        if (lp.height > max) {
            lp.height = max;
            alertDialog.getWindow().setAttributes(lp);
        }
        return alertDialog;
    }

    @NonNull
    public AlertDialog createDialog(@NonNull MaterialAlertDialogBuilder builder) {
        // Registers the built dialog as openDialog via setDialog so onStop can dismiss it.
        AlertDialog dialog = builder.create();
        this.setDialog(dialog);
        return dialog;
    }

    @NonNull
    public AlertDialog setDialog(@NonNull AlertDialog dialog) {
        // Replaces the tracked dialog; any earlier one is neither dismissed nor tracked any more.
        this.openDialog = dialog;
        this.openDialog.setOnDismissListener(this.dialogOnDismissListener);
        return this.openDialog;
    }

    @NonNull
    public AlertDialog showDialog(@NonNull MaterialAlertDialogBuilder builder) {
        // The theme is applied after show(), once the AlertDialog has built its content views.
        this.createDialog(builder).show();
        this.getThemeHelper().setAlertDialogTheme(this.openDialog);
        return this.openDialog;
    }

    /**
     * Acts only on the tracked dialog and only while it is showing: it dismisses it and clears the
     * reference. After an ordinary user dismissal, isShowing is already false, so openDialog keeps
     * its reference.
     */
    private final DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (openDialog != null) {
                if (openDialog == dialog && openDialog.isShowing()) {
                    openDialog.dismiss();
                    openDialog = null;
                }
            }
        }
    };


    /**
     * Primary clicklistener for when a user clicks an area, which can be a home menu item, an area, an events: item type etc.
     *
     * @param clickTarget the ClickTarget object from the entry.
     */
    public void handleClick(@NonNull ClickTarget clickTarget) {
        this.handleClick(clickTarget, null);
    }

    public void handleClick(@NonNull ClickTarget clickTarget, @Nullable Bundle args) {
        ClickTarget.GOTOITEMTYPE clickType = clickTarget.getGotoItemType();
        // A deferred target gets its real type from LinkArea.getLinkType based on its URL and the
        // church.
        if (clickType == ClickTarget.GOTOITEMTYPE.DEFER_TYPE) {
            clickType = LinkArea.getLinkType(this.mChurch, clickTarget.getGotoUrl());
        }

        AbstractArea area;
        switch (clickType) {
            case Area:
                // Looks the area up by id first, then by area type; only a ChurchActivity can
                // navigate to it, and other activities do nothing.
                area = this.mChurch.getAreaById(clickTarget.getAreaId());
                if (area == null) {
                    area = this.mChurch.getAreaByType(clickTarget.getAreaType());
                }
                if (area != null && this instanceof ChurchActivity) {
                    ((ChurchActivity) this).selectArea(area, args);
                }
                break;
            case AreaItem:
                String areaId = clickTarget.getAreaId();
                // Feed areas open the entry itself, which requires the target to be an Entry;
                // other known areas fall back to opening the area in a ChurchActivity.
                area = this.mChurch.getAreaById(areaId);
                if (area instanceof AbstractBasicFeedArea) {
                    ((AbstractBasicFeedArea) area).showEntry(this, (Entry) clickTarget, args);
                } else if (area != null && this instanceof ChurchActivity) {
                    ((ChurchActivity) this).selectArea(area, args);
                }
                break;
            case WebUrl:
                // The target's area id doubles as the action name logged by goUrl.
                this.goUrl(clickTarget.getGotoUrl(), clickTarget.getAreaId());
                break;
            case Video:
                if (clickTarget instanceof Media.MediaProvider) {
                    this.playVideo((Media.MediaProvider) clickTarget);
                } else {
                    Log.w(TAG, "handleClick() VIDEO target is not a MediaProvider");
                }
                break;
            case Email:
                // For email, phone and SMS, the goto URL holds the address or number and the area
                // id is passed as the caller description.
                this.sendEmail(clickTarget.getGotoUrl(), clickTarget.getAreaId(), null);
                break;
            case PhoneNumber:
                Call.INSTANCE.makeCall(this, clickTarget.getGotoUrl(), clickTarget.getAreaId(), null);
                break;
            case ExternalApp:
                // Nothing opens when the church has no external app registered for this URL.
                ExternalApp externalApp = this.mChurch.getExternalAppForUrl(clickTarget.getGotoUrl());
                if (externalApp != null) {
                    externalApp.openApp(this, clickTarget.getGotoUrl());
                }
                break;
            case SMSNumber:
                SMS.sendSMS(this, clickTarget.getGotoUrl(), clickTarget.getAreaId(), null);
                break;
        }
    }


    /**
     * Starts the player only when the provider has media with a URL; media without a URL is
     * dropped silently, while a null provider is logged.
     */
    public void playVideo(@Nullable Media.MediaProvider mediaProvider) {
        if (mediaProvider != null) {
            Media media = mediaProvider.getMedia();
            if (media != null && media.url != null) {
                Intent intent = new Intent(this.getApplication(), VideoPlayerActivity.class);
                // The provider's arguments are extended with the media's own parameters, and the
                // combined bundle becomes the player intent's extras.
                Bundle extras = mediaProvider.getMediaArguments();
                media.addMediaParameters(extras);
                intent.putExtras(extras);
                startActivity(intent);
            }
        } else {
            Log.w(TAG, this.getLogPrefix() + ".playVideo() No video entry to play!");
        }
    }

    public void showSnackBar(@NonNull CharSequence title, @NonNull CharSequence description) {
        SimpleCustomSnackbar snackbar;
        // Shows the church logo when its URL is not blank, otherwise the app launcher icon; the
        // snackbar is anchored to rootLayout and aligned to the top.
        if (this.getChurch() != null && StringUtils.isNotBlank(this.getChurch().getLogoURL())) {
            snackbar = SimpleCustomSnackbar.Companion.make(
                    getRootLayout(),
                    title,
                    description,
                    Snackbar.LENGTH_LONG,
                    Color.WHITE,
                    this.getChurch().getLogoURL(), null, null);
        } else {
            snackbar = SimpleCustomSnackbar.Companion.make(
                    getRootLayout(),
                    title,
                    description,
                    Snackbar.LENGTH_LONG,
                    Color.WHITE,
                    R.mipmap.ic_launcher, null, null);
        }
        if (snackbar != null) {
            snackbar.alignTop().show();
        }
    }


    public void showErrorSnackbar(@NonNull View view, @NonNull CharSequence title, @Nullable CharSequence description) {
        // A null description is formatted as the text "null".
        Snackbar snackbar = Snackbar.make(view, HtmlCompat.fromHtml(String.format("<b>%1$s</><br/>%2$s", title, description), HtmlCompat.FROM_HTML_MODE_COMPACT), Snackbar.LENGTH_LONG);
        // Multi-line text is needed so the description after the line break is not cut to one
        // line.
        TextView snackTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        snackTextView.setSingleLine(false);
        snackbar.show();
    }

    /**
     * Text precedence: a non-null message string is used; otherwise resIdMessage is set, so a call
     * passing neither shows nothing useful.
     */
    @NonNull
    private Toast showToast(@StringRes int resIdMessage, @NonNull String message, int drawableResourceId, int length) {
        LayoutInflater inflater = getLayoutInflater();
        // The root layout serves as the parent only for layout parameters; the view is not
        // attached to it.
        View view = inflater.inflate(R.layout.toast_with_icon, getRootLayout(), false);
        // An id of 0 or less leaves the icon view as the layout defines it.
        if (drawableResourceId > 0) {
            ImageView icon = view.findViewById(R.id.toastIcon);
            icon.setImageResource(drawableResourceId);
        }
        TextView text = view.findViewById(R.id.toastTitle);
        if (message != null) {
            text.setText(message);
        } else {
            text.setText(resIdMessage);
        }

        Toast toast = new Toast(this);
        // The toast is centered vertically with no offset, shown at once and returned so callers
        // can cancel it.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(length);
        toast.setView(view);
        toast.show();
        return toast;
    }

    @Nullable
    public Church getChurch() {
        return this.mChurch;
    }

    @Nullable
    public LiveData<Church> getChurchLiveData() {
        // Null when this activity was created without observing the live church.
        return churchLiveData;
    }
}
