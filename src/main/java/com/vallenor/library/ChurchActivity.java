package com.vallenor.library;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.area.AlertsArea;
import com.vallenor.library.area.LinkArea;
import com.vallenor.library.area.ShareUsArea;
import com.vallenor.library.area.UserProfileArea;
import com.vallenor.library.area.UserSheetArea;
import com.vallenor.library.features.thub.ProfileSplashFragment;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.features.thub.authflow.THubAuthContainerFlowFragment;
import com.vallenor.library.features.thub.deleteuseraccount.DeleteUserAccountContainerFlowFragment;
import com.vallenor.library.features.thub.identity.DeepLinkLoginIdentityProvider;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Entry;
import com.vallenor.library.model.Event;
import com.vallenor.library.model.Icon;
import com.vallenor.library.model.RecentEntry;
import com.vallenor.library.navigation.BottonMenuHelper;
import com.vallenor.library.navigation.TutorialDrawerHelper;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.ShareHelper;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.view.BadgeTextDrawable;

/**
 * The main screen of a church: toolbar with the title of the selected area, the area's screen
 * (its fragment, in content_frame), the slide-out drawer of cards ({@link TutorialDrawerHelper}),
 * the bottom menu of the church's areas ({@link BottonMenuHelper}), the mini audio player bar
 * (bound by {@link AudioPlayerActivityCallback}) and the user bottom sheet (sign-in, profile,
 * settings pages) over all of them.
 * <p>
 * Started by {@link LibAbstractActivity#goChurch} with the church id (com.vallenor.XTRA_CHURCH_ID)
 * and optionally the id of the area to open (com.vallenor.XTRA_AREA_ID; the home area otherwise).
 * Notifications bring it back with alert or pending group request extras, the magic-link sign-in
 * with a data URI; those are handled once the church is loaded. A church whose document cannot be
 * loaded opens the offline screen instead.
 */
public class ChurchActivity extends LibAbstractActivity<LibApplication> {
    private static final boolean DEBUG = false;
    private static final String TAG = ChurchActivity.class.getSimpleName();

    private static final String XTRA_PENDING_REQUEST_CHURCH_ID = "com.vallenor.peoplegroups.pendingrequests.CHURCH_ID";
    private static final String XTRA_PENDING_REQUEST_GROUP_ID = "com.vallenor.peoplegroups.pendingrequests.GROUP_ID";
    private static final String XTRA_IDENTITY_PROVIDER_NAME = "ARGS_PROVIDER_NAME";
    private static final String PEOPLE_GROUPS_AREA_TYPE = "peoplegroups";
    private static final String PREFS_HOME_MESSAGE_DISMISSED_TEMPLATE = "PREFS_HOME_MESSAGE_DISMISSED_%1$s";

    /**
     * The user bottom sheet's kinds of content, each with the animations its pages come and go
     * with.
     */
    public enum BOTTOM_SHEET_TYPE {
        USER_PROFILE(new SheetAnimation(R.anim.slide_in_bottom, R.anim.hold, R.anim.hold, R.anim.slide_out_bottom)),
        THUB_AUTH_FLOW(new SheetAnimation(R.anim.slide_in_bottom, R.anim.hold, R.anim.hold, R.anim.slide_out_bottom)),
        SETTINGS(new SheetAnimation(R.anim.slide_in_right, R.anim.fade_out, 0, R.anim.slide_out_right));

        public final SheetAnimation animation;

        BOTTOM_SHEET_TYPE(SheetAnimation animation) {
            this.animation = animation;
        }

        public static class SheetAnimation {
            @AnimRes
            private final int enter;
            @AnimRes
            private final int exit;
            @AnimRes
            private final int popEnter;
            @AnimRes
            private final int popExit;

            SheetAnimation(@AnimRes int enter, @AnimRes int exit, @AnimRes int popEnter, @AnimRes int popExit) {
                this.enter = enter;
                this.exit = exit;
                this.popEnter = popEnter;
                this.popExit = popExit;
            }

            @NonNull
            public FragmentTransaction setCustomAnimations(@NonNull FragmentTransaction ft) {
                return ft.setCustomAnimations(enter, exit, popEnter, popExit);
            }
        }
    }

    private TutorialDrawerHelper drawerHelper;
    private View homeMessagePanel;
    private TextView homeMessageText;
    private Button homeMessageClose;
    private View userBottomSheet;

    /**
     * The intent whose extras (alert, pending request, sign-in link, area) are still to be
     * handled; they need the loaded church.
     */
    @Nullable
    private Intent intentToProcess;

    /** The church of the intent, or the home church (as ChurchViewModel.selectChurch picks it). */
    private String askedChurchId;

    /** A new badge count of the shown church redraws its alerts action. */
    private final BroadcastReceiver badgeCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mChurch != null && mChurch.getId().equals(intent.getStringExtra(LibApplication.XTRA_NEW_BADGET_CHURCH_ID))) {
                invalidateOptionsMenu();
            }
        }
    };

    private final View.OnClickListener rateAppOnStoreOnClickListener = v -> DeviceUtil.openStore(this, getPackageName());

    private final View.OnClickListener contactSupportOnCLickListener = v -> {
        if (mChurch != null) {
            String email = StringUtils.isNotBlank(mChurch.getAppSupportEmail()) ? mChurch.getAppSupportEmail() : mChurch.getEmail();
            sendEmail(email, "ContactSupport", getCurrentArea());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        askedChurchId = getIntent().getStringExtra(LibApplication.XTRA_CHURCH_ID);
        if (StringUtils.isBlank(askedChurchId)) {
            askedChurchId = mApplication.getHomeChurchId();
        }
        setContentView(R.layout.activity_church);

        bottonMenuHelper = new BottonMenuHelper(this, findViewById(R.id.bottom_menu));
        drawerHelper = new TutorialDrawerHelper(this, mNavigationManager);

        homeMessagePanel = findViewById(R.id.home_message_panel);
        homeMessageText = findViewById(R.id.home_message_text);
        homeMessageClose = findViewById(R.id.home_message_close);
        homeMessageClose.setOnClickListener(v -> dismissHomeMessage());

        userBottomSheet = findViewById(R.id.authentication_content);
        // the sheet's pages come back with the other fragments after a re-creation
        if (getSupportFragmentManager().findFragmentById(R.id.authentication_content) != null) {
            userBottomSheet.setVisibility(View.VISIBLE);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this::hideEmptyUserBottomSheet);

        // after a re-creation the intent has been handled already
        if (savedInstanceState == null) {
            intentToProcess = getIntent();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeCountReceiver, new IntentFilter(LibApplication.BROADCAST_NEW_BADGET_ACTION));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeCountReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerHelper.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_church_user, menu);
        getMenuInflater().inflate(R.menu.menu_church_search, menu);
        // the church search: the text typed opens the search results
        androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.menu_search_churches).getActionView();
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchActivity.start(ChurchActivity.this, query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The alerts action shows when the church has an alerts area: the inbox icon in the toolbar's
     * colour and, while the church's badge count is above 0, that number on a badge. It is set
     * after the toolbar's tint, which would colour the badge too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shown = super.onPrepareOptionsMenu(menu);
        MenuItem alertsItem = menu.findItem(R.id.menu_church_alerts);
        AbstractArea alertsArea = getAlertsArea();
        alertsItem.setVisible(alertsArea != null);
        if (alertsArea != null) {
            alertsItem.setTitle(alertsArea.getTitle());
            new Icon(Icon.TYPE.FONTAWESOME_FONT, TutorialDrawerHelper.INBOX_ICON_ID).setAsMenuIcon(mChurch, alertsItem);
            int count = mApplication.getBadgetCount(mChurch.getId());
            if (count > 0) {
                BadgeTextDrawable badge = new BadgeTextDrawable(ThemeHelper.dipToPixels(9));
                badge.setNumber(count);
                alertsItem.setIcon(new LayerDrawable(new Drawable[]{alertsItem.getIcon(), badge}));
            }
        }
        return shown;
    }

    @Nullable
    private AbstractArea getAlertsArea() {
        return mChurch != null && mChurch.isLoaded() ? mChurch.getAreaByType(AlertsArea.AREA_TYPE) : null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // the drawer toggle takes the home button while it shows the drawer indicator
        if (drawerHelper.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_church_alerts) {
            selectArea(getAlertsArea(), null);
            return true;
        }
        if (item.getItemId() == R.id.menu_user_account) {
            openUserAccount();
            return true;
        }
        if (item.getItemId() == R.id.menu_search_churches_near_me) {
            SearchActivity.start(this, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the open drawer, then goes back inside the user bottom sheet, then through the
     * NavigationManager (the shown fragment, the fragment back stack, the areas shown before).
     */
    @Override
    public void onBackPressed() {
        if (drawerHelper.onBackPressed()) {
            return;
        }
        if (isUserBottomSheetOpen()) {
            Fragment sheetFragment = getSupportFragmentManager().findFragmentById(R.id.authentication_content);
            if (!(sheetFragment instanceof AbstractFragment) || !((AbstractFragment<?, ?>) sheetFragment).onBackPressed()) {
                userBottomSheetOnBackPressed();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        intentToProcess = intent;
        if (mChurch != null && mChurch.isLoaded()) {
            processIntent();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Church

    @Override
    public void setChurch(@Nullable Church church) {
        // the shared church LiveData may still hold another church (one that failed to load, say)
        // when this screen starts observing: the screen acts only on the church it asked for
        if (church != null && !church.getId().equals(askedChurchId)) {
            return;
        }
        super.setChurch(church);
        if (mChurch != null && mChurch.isLoaded()) {
            drawerHelper.setChurch(mChurch);
        }
    }

    /**
     * Runs on every church emission, after the toolbar took the church's colours. A church that
     * could not be loaded (neither from the cache nor from the server) opens the offline screen;
     * otherwise the church's name is the title until an area gives its own, and the bottom menu
     * takes the church's areas.
     */
    @Override
    protected void setChurchUI() {
        super.setChurchUI();
        if (mChurch == null) {
            return;
        }
        if (!mChurch.isLoaded()) {
            if (!isFinishing()) {
                mApplication.showChurchOfflineDialog(this);
            }
            return;
        }
        setTitle(mChurch.getName());
        bottonMenuHelper.setChurch(mChurch);
    }

    /**
     * Runs on every church emission: the area on screen stays (its fragment follows the church
     * itself); on the first emission the area named by the intent, or the home area, is shown.
     * Then the intent's extras are handled.
     */
    @Override
    protected boolean restoreArea() {
        if (mChurch == null || !mChurch.isLoaded() || isFinishing()) {
            return false;
        }
        AbstractArea shownArea = mChurch.getAreaById(mNavigationManager.getTopAreaId());
        if (shownArea != null) {
            // the area objects may have been rebuilt by the church's new document
            AbstractArea current = getCurrentArea() != null ? mChurch.getAreaById(getCurrentArea().getId()) : null;
            if (current != null) {
                setArea(current);
            } else if (getCurrentArea() == null) {
                setArea(shownArea);
            }
            setTitle(getCurrentArea());
            bottonMenuHelper.setSelectedArea(getCurrentArea());
            showHomeMessagePanel(getCurrentArea());
        } else {
            AbstractArea area = mChurch.getAreaById(getIntent().getStringExtra(LibApplication.XTRA_AREA_ID));
            if (area == null) {
                area = mChurch.getHomeArea();
            }
            if (area == null) {
                return false;
            }
            selectArea(area, null);
        }
        processIntent();
        return true;
    }

    /**
     * Loads the church again (only new content); the church LiveData emits the result.
     */
    public void refreshChurch() {
        churchViewModel.refreshChurch();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Areas

    /**
     * Shows an area: its screen (the area's fragment) in the content frame, with the area's title
     * and tab; it is recorded for Back (a link area's screen is the in-app browser). A link area
     * that asks for the external browser opens its link there and a share area the share sheet
     * instead, leaving the screen as it is. An area without a screen of its own in this
     * build (getFragment() null, or no fragment provider) is shown with an empty content.
     *
     * @param area the area; null does nothing
     * @param args arguments for the area's fragment, added to the area's own
     */
    public void selectArea(@Nullable AbstractArea area, @Nullable Bundle args) {
        if (area == null) {
            Log.w(TAG, "selectArea() called with a null area");
            return;
        }
        if (area instanceof LinkArea && LinkArea.checkUseExternalBrowser(((LinkArea) area).getUrl(), area, mChurch)) {
            goUrl(((LinkArea) area).getUrl(), area.getId(), area);
            return;
        }
        if (area instanceof ShareUsArea && mChurch != null) {
            new ShareHelper(this, mChurch.getName(), mApplication.getAppShareText(mChurch)).share();
            return;
        }
        if (area instanceof UserSheetArea) {
            // the user's areas open in the user bottom sheet, over the page that opened them
            Fragment fragment = getAreaFragment(area);
            if (fragment != null) {
                Bundle areaArgs = area.getArguments();
                if (args != null) {
                    areaArgs.putAll(args);
                }
                addArguments(fragment, areaArgs);
                openUserBottomSheet(fragment, BOTTOM_SHEET_TYPE.USER_PROFILE, isUserBottomSheetOpen(), false);
            }
            return;
        }
        drawerHelper.closeDrawer();
        closeUserBottomSheet();
        // an area starts from its list: the items shown before are dropped, before the area is set
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        showArea(area, args);
        mNavigationManager.onAreaShown(area);
        setupDisplayHomeUp();
    }

    /**
     * Shows an area again without recording it (Back through the NavigationManager).
     */
    @Override
    public boolean selectArea(@Nullable String areaId) {
        AbstractArea area = mChurch != null ? mChurch.getAreaById(areaId) : null;
        if (area == null) {
            return false;
        }
        showArea(area, null);
        return true;
    }

    /**
     * Opens an item of a feed area in the area's item screen, over the area's screen (Back returns
     * to it). An area without an item screen is shown as a whole.
     */
    public <I extends Entry> void selectAreaItem(@NonNull AbstractBasicFeedArea<I> area, @NonNull I entry, @Nullable Bundle args) {
        Fragment fragment = null;
        Bundle itemArgs = area.getArguments();
        itemArgs.putString(LibApplication.XTRA_ENTRY_ID, entry.getId());
        if (args != null) {
            itemArgs.putAll(args);
        }
        if (area instanceof AbstractFeedArea.ItemDetailFragmentProvider) {
            Object provided = ((AbstractFeedArea.ItemDetailFragmentProvider<?>) area).getItemDetailFragmentProvider(itemArgs).getFragment();
            if (provided instanceof Fragment) {
                fragment = (Fragment) provided;
            }
        }
        if (fragment == null) {
            selectArea(area, args);
            return;
        }
        drawerHelper.closeDrawer();
        closeUserBottomSheet();
        addArguments(fragment, itemArgs);
        setArea(area);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(area.getId())
                .commitAllowingStateLoss();
        setTitle(area);
        bottonMenuHelper.setSelectedArea(area);
    }

    /**
     * Opens a sub area of the area on screen (e.g. one series of a sermon series list): its screen
     * slides in from the right over the area's screen, and Back slides it out again.
     */
    public void selectRightSubArea(@Nullable AbstractArea subArea, @Nullable Bundle args) {
        Fragment fragment = subArea != null ? getAreaFragment(subArea) : null;
        if (fragment == null) {
            Log.w(TAG, "selectRightSubArea() no screen for the sub area " + (subArea != null ? subArea.getId() : null));
            return;
        }
        Bundle subArgs = subArea.getArguments();
        if (args != null) {
            subArgs.putAll(args);
        }
        addArguments(fragment, subArgs);
        setArea(subArea);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, 0, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(subArea.getId())
                .commitAllowingStateLoss();
        setTitle(subArea);
    }

    /**
     * @return the position of the current area among the church's areas, -1 for none
     */
    public int getCurrentAreaIndex() {
        AbstractArea area = getCurrentArea();
        return mChurch != null && area != null ? mChurch.getAreas().indexOf(area) : -1;
    }

    @Override
    public void setupDisplayHomeUp() {
        drawerHelper.setupDisplayHomeUp();
    }

    private void showArea(@NonNull AbstractArea area, @Nullable Bundle args) {
        setArea(area);
        Fragment fragment = getAreaFragment(area);
        FragmentManager fm = getSupportFragmentManager();
        if (fragment != null) {
            Bundle areaArgs = area.getArguments();
            if (args != null) {
                areaArgs.putAll(args);
            }
            addArguments(fragment, areaArgs);
            fm.beginTransaction()
                    .replace(R.id.content_frame, fragment, area.getId())
                    .commitAllowingStateLoss();
        } else {
            if (DEBUG) Log.d(TAG, "showArea() no screen for the area " + area.getType() + "/" + area.getId());
            Fragment shown = fm.findFragmentById(R.id.content_frame);
            if (shown != null) {
                fm.beginTransaction().remove(shown).commitAllowingStateLoss();
            }
        }
        // the church's name stands until the area's title is known (a page area gives it once
        // loaded)
        if (area.showAreaTitle() && mChurch != null) {
            setTitle(mChurch.getName());
        }
        setTitle(area);
        bottonMenuHelper.setSelectedArea(area);
        showHomeMessagePanel(area);
    }

    @Nullable
    private static Fragment getAreaFragment(@NonNull AbstractArea area) {
        if (area instanceof AbstractArea.FragmentProviderArea) {
            Object fragment = ((AbstractArea.FragmentProviderArea<?>) area).getFragment();
            if (fragment instanceof Fragment) {
                return (Fragment) fragment;
            }
        }
        return null;
    }

    /**
     * Adds the arguments to those the fragment already has.
     */
    private static void addArguments(@NonNull Fragment fragment, @NonNull Bundle args) {
        if (fragment instanceof AbstractFragment) {
            ((AbstractFragment<?, ?>) fragment).addArguments(args);
        } else {
            Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            arguments.putAll(args);
            fragment.setArguments(arguments);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Home message panel

    /**
     * Called by the area fragments each time they show their area. On the home area of a church
     * whose document asks for it (options showOnboardingMessage="true"), a panel in the church's
     * theme colour welcomes the user until they close it (remembered per church); any other area
     * hides it.
     */
    public void showHomeMessagePanel(@Nullable AbstractArea area) {
        boolean show = area != null && mChurch != null && area.isHomeArea() && mChurch.isShowOnboardingMessage()
                && !mApplication.getSettings().getBoolean(getHomeMessageDismissedKey(), false);
        if (show) {
            homeMessageText.setText(getString(R.string.home_message_onboarding, mChurch.getName()));
            int themeColor = mChurch.getThemeColor();
            homeMessagePanel.setBackgroundColor(themeColor);
            getThemeHelper().setComplementaryTextColor(themeColor, homeMessageText, homeMessageClose);
        }
        homeMessagePanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void dismissHomeMessage() {
        mApplication.getSettings().edit().putBoolean(getHomeMessageDismissedKey(), true).apply();
        homeMessagePanel.setVisibility(View.GONE);
    }

    @NonNull
    private String getHomeMessageDismissedKey() {
        return String.format(PREFS_HOME_MESSAGE_DISMISSED_TEMPLATE, mChurchId);
    }

    ////////////////////////////////////////////////////////////////////////////
    // User bottom sheet

    /**
     * Shows a page in the user bottom sheet (over the whole screen), with the animations of its
     * type.
     *
     * @param addToBackStack true to make Back return to the sheet's previous page
     * @param keepOldContent true to lay the page over the sheet's current page instead of
     *                       replacing it
     */
    public void openUserBottomSheet(@NonNull Fragment fragment, @NonNull BOTTOM_SHEET_TYPE type, boolean addToBackStack, boolean keepOldContent) {
        drawerHelper.closeDrawer();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        type.animation.setCustomAnimations(ft);
        if (keepOldContent) {
            ft.add(R.id.authentication_content, fragment, type.name());
        } else {
            ft.replace(R.id.authentication_content, fragment, type.name());
        }
        if (addToBackStack) {
            ft.addToBackStack(type.name());
        }
        ft.commitAllowingStateLoss();
        userBottomSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the user bottom sheet with all its pages.
     */
    public void closeUserBottomSheet() {
        if (!isUserBottomSheetOpen()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            while (isUserBottomSheetOnTop(fm) && fm.popBackStackImmediate()) {
                // the sheet's pages put on the back stack go first
            }
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment fragment : fm.getFragments()) {
                if (fragment.getId() == R.id.authentication_content) {
                    ft.remove(fragment);
                }
            }
            ft.commitNowAllowingStateLoss();
        }
        userBottomSheet.setVisibility(View.GONE);
    }

    /**
     * Back inside the user bottom sheet: its previous page, or the sheet closes at its first one.
     */
    public void userBottomSheetOnBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (isUserBottomSheetOnTop(fm)) {
            fm.popBackStack();
        } else {
            closeUserBottomSheet();
        }
    }

    /**
     * The user's account in the user bottom sheet: the signed-in user's page, or the sign-in
     * splash.
     */
    public void openUserAccount() {
        if (THubManager.INSTANCE.isLoggedIn() && mChurch != null) {
            selectArea(mChurch.getAreaByType(UserProfileArea.AREA_TYPE), null);
        } else {
            openUserBottomSheet(ProfileSplashFragment.newInstance(null), BOTTOM_SHEET_TYPE.USER_PROFILE, false, false);
        }
    }

    /**
     * Starts deleting the user's account in the user bottom sheet, from its first step, over the
     * page that opened it.
     */
    public void openDeleteAccountFlowFromStart(@Nullable Bundle args) {
        DeleteUserAccountContainerFlowFragment.getDeleteAccountViewModel(this).restart();
        openUserBottomSheet(DeleteUserAccountContainerFlowFragment.newInstance(args), BOTTOM_SHEET_TYPE.USER_PROFILE, true, false);
    }

    /**
     * Goes on deleting the user's account in the user bottom sheet at the step its view model is
     * at (a delete-account link verified).
     */
    public void openDeleteAccountFlowContinued(@Nullable Bundle args) {
        openUserBottomSheet(DeleteUserAccountContainerFlowFragment.newInstance(args), BOTTOM_SHEET_TYPE.USER_PROFILE, false, false);
    }

    /**
     * Opens the sign-in / sign-up flow in the user bottom sheet at the step its view model is at.
     */
    public void openTHubAuthFlow(@Nullable Bundle args) {
        openUserBottomSheet(THubAuthContainerFlowFragment.newInstance(args), BOTTOM_SHEET_TYPE.THUB_AUTH_FLOW, false, false);
    }

    private boolean isUserBottomSheetOpen() {
        return userBottomSheet.getVisibility() == View.VISIBLE;
    }

    /**
     * @return true when the last back stack entry is a page of the user bottom sheet (named after
     * its BOTTOM_SHEET_TYPE)
     */
    private static boolean isUserBottomSheetOnTop(@NonNull FragmentManager fm) {
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return false;
        }
        String name = fm.getBackStackEntryAt(count - 1).getName();
        for (BOTTOM_SHEET_TYPE type : BOTTOM_SHEET_TYPE.values()) {
            if (type.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void hideEmptyUserBottomSheet() {
        if (isUserBottomSheetOpen() && getSupportFragmentManager().findFragmentById(R.id.authentication_content) == null) {
            userBottomSheet.setVisibility(View.GONE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Settings and news feed actions

    /**
     * Opens the app's page in the store so the user can rate it.
     */
    @NonNull
    public View.OnClickListener getRateAppOnStoreOnClickListener() {
        return rateAppOnStoreOnClickListener;
    }

    /**
     * Writes to the church's app support address (or the church's address).
     */
    @NonNull
    public View.OnClickListener getContactSupportOnCLickListener() {
        return contactSupportOnCLickListener;
    }

    /**
     * Offers the event to the user's calendar app (title, times, place, summary).
     */
    public void addEventToCalendar(@NonNull Event event) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, event.getSummary())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getAddress())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isAllDay());
        if (event.getStart() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStart().getTime());
        }
        if (event.getEnd() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEnd().getTime());
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            warningToast(R.string.add_event_to_calendar_no_app);
        }
    }

    /**
     * Shares an entry: its title and its link.
     */
    public void shareEntry(@NonNull RecentEntry entry) {
        StringBuilder text = new StringBuilder();
        if (StringUtils.isNotBlank(entry.getTitle())) {
            text.append(entry.getTitle());
        }
        if (StringUtils.isNotBlank(entry.getGotoUrl())) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(entry.getGotoUrl());
        }
        new ShareHelper(this, entry.getTitle(), text.toString()).share();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Intents

    /**
     * Handles the extras of the intent that (re)started the screen, with the church loaded: an
     * area to show, an alert to show (AlertsNotificationUtils), a pending group join request, a
     * magic sign-in link.
     */
    private void processIntent() {
        Intent intent = intentToProcess;
        intentToProcess = null;
        if (intent == null || mChurch == null) {
            return;
        }

        AbstractArea area = mChurch.getAreaById(intent.getStringExtra(LibApplication.XTRA_AREA_ID));
        if (area != null && !area.getId().equals(mNavigationManager.getTopAreaId())) {
            selectArea(area, null);
        }

        mApplication.getAlertsNotificationUtils().processAlertNotification(this, intent);

        processPendingRequest(intent);

        if (intent.getData() != null && intent.hasExtra(XTRA_IDENTITY_PROVIDER_NAME)) {
            // A sign-in link (IdentityCallbackActivity → its provider): the provider opens the
            // sign-in (or delete-account) flow in the user bottom sheet
            DeepLinkLoginIdentityProvider provider = DeepLinkLoginIdentityProvider.forHost(intent.getStringExtra(XTRA_IDENTITY_PROVIDER_NAME));
            if (provider != null) {
                provider.processIdentityIntent(this, intent);
            }
        }
    }

    /**
     * A notification of a request to join a group the user leads: the group opens (in the
     * church's groups area) with the group id as com.vallenor.XTRA_ENTRY_ID, on its requests.
     */
    private void processPendingRequest(@NonNull Intent intent) {
        String groupId = intent.getStringExtra(XTRA_PENDING_REQUEST_GROUP_ID);
        if (StringUtils.isBlank(groupId)) {
            return;
        }
        if (DEBUG) Log.d(TAG, "processPendingRequest() group " + groupId + " of church " + intent.getStringExtra(XTRA_PENDING_REQUEST_CHURCH_ID));
        AbstractArea groupsArea = mChurch.getAreaByType(PEOPLE_GROUPS_AREA_TYPE);
        if (groupsArea instanceof AbstractBasicFeedArea) {
            AbstractBasicFeedArea<?> feedArea = (AbstractBasicFeedArea<?>) groupsArea;
            Bundle args = new Bundle();
            args.putString(LibApplication.XTRA_ENTRY_ID, groupId);
            args.putString(XTRA_PENDING_REQUEST_GROUP_ID, groupId);
            Entry group = feedArea.isLoaded() ? feedArea.getEntryById(groupId) : null;
            if (group != null) {
                feedArea.showEntry(this, group, args);
            } else {
                selectArea(groupsArea, args);
            }
        }
    }
}
