/*
 * Connects the activity's left DrawerLayout to a toolbar ActionBarDrawerToggle and to a ViewPager2
 * of tutorial cards. The constructor finds the views and installs a toggle whose open and close
 * callbacks lock or unlock the drawer, swap the toolbar title and the content fragment's menu, and
 * animate or reset the pager. setChurch must run before the drawer first opens, because
 * onDrawerOpened reads the church and setChurch builds the pager adapter. The activity forwards
 * back presses, menu selections, configuration changes and post-create to this class, and
 * isDrawerOpen, kept by the callbacks, decides whether back is consumed.
 */
package com.vallenor.library.navigation;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.BasicClickTarget;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Icon;
import com.vallenor.library.navigation.tutorialcards.TutorialPagerAdapter;
import com.vallenor.library.util.ThemeHelper;

/**
 * Manages the drawer that displays the tutorial cards.
 */
public class TutorialDrawerHelper {
    private static final String TAG = "TutorialDrawerHelper";
    private static final boolean DEBUG = false;

    // button icons
    public static final int SETTINGS_ICON_ID = 0xf013;
    public static final int GIVE_ICON_ID = 0xf004;
    public static final int INBOX_ICON_ID = 0xf1d8;
    /**
     * Code point used with Icon.TYPE.FONTAWESOME_FONT for the close target's icon built in
     * setChurch.
     */
    private static final int CLOSE_DRAWER_ICON_ID = 0xf00d;

    private final ChurchActivity owner;
    @Nullable
    private Church mChurch;
    private final ViewPager2 mPager;
    private final DrawerLayout mDrawerLayout;
    private final View mDrawer;
    private final ActionBarDrawerToggle mDrawerToggle;
    /**
     * Area index captured in onDrawerOpened; onDrawerClosed compares it with the current index to
     * decide whether the old area title still applies.
     */
    private int mClosedDrawerSelectedArea;
    /**
     * Written only by the toggle callbacks, so it reflects finished open and close transitions,
     * not a drawer that is still sliding.
     */
    private boolean isDrawerOpen;
    private BasicClickTarget closeMenuClickTarget;
    /**
     * The running spacing animation; it is cancelled before a new one starts and nulled by
     * resetViewPager.
     */
    private ValueAnimator tutorialAnimation;
    private TutorialPagerAdapter mTutorialPagerAdapter;

    /**
     * Static spacing transformer that resetViewPager restores after animateViewPager has replaced
     * it with per-frame transformers.
     */
    private final MarginPageTransformer defaultMarginPageTransformer;

    /**
     * Constructs a new {@code TutorialDrawerHelper}.
     *
     * @param owner The parent activity.
     * @param navigationManager The {@link NavigationManager} for the app.
     */
    public TutorialDrawerHelper(@NonNull final ChurchActivity owner,
                                @NonNull final NavigationManager navigationManager) {
        this.owner = owner;

        // The gap between pages is twice the side padding, e.g. 16px padding gives a 32px margin,
        // so neighbours peek in evenly.
        defaultMarginPageTransformer = new MarginPageTransformer(owner.getResources().getDimensionPixelSize(R.dimen.drawermenu_pageview_padding)*2);
        mDrawerLayout = owner.findViewById(R.id.drawer_layout);

        // The alpha byte cc is 204 of 255, so the content behind an open drawer is dimmed by about
        // 80% black.
        mDrawerLayout.setScrimColor(Color.parseColor("#cc000000"));


        // Add listener for left drawer
        mDrawerToggle = new ActionBarDrawerToggle(owner, mDrawerLayout, owner.getToolbar(), R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpen = false;
                // However the drawer was closed (home, Back, the close card), swipes open it again.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                // If the user picked another area from inside the drawer, that area's title is
                // already set and is left alone.
                if(TutorialDrawerHelper.this.mClosedDrawerSelectedArea == owner.getCurrentAreaIndex()) {
                    // if user hasn't changed areas, restore the area title
                    owner.setTitle(owner.getArea());
                }

                // restore menu
                Fragment fragment = owner.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The instanceof check also excludes null, so only AbstractFragment content gets
                // its menu shown again.
                if(fragment != null && fragment instanceof AbstractFragment) {
                    fragment.setMenuVisibility(true);
                }
                owner.getToolbar().showToolbarTitle();

                // Returns the pager to page 0 with the default spacing, ready for the next open.
                resetViewPager();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpen = true;
                mClosedDrawerSelectedArea = owner.getCurrentAreaIndex();
                // Swipes cannot close the drawer while it is open. onOptionsItemSelected unlocks
                // it when the home button is pressed, onDrawerClosed on any other close.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

                // update the title to the home area title
                owner.setTitle(mChurch.getHomeArea().getLongTitle());

                // remove menu
                AbstractFragment fragment = (AbstractFragment) owner.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if(fragment != null) {
                    fragment.setMenuVisibility(false);
                }

                owner.getToolbar().hideToolbarTitle();


                // Widens page spacing from the padding size to the pageMargin size over 200 ms.
                animateViewPager(true);
            }

        };
        isDrawerOpen = false;
        // Registering the toggle as the listener makes it both animate the toolbar arrow and
        // receive the open and close callbacks above.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // This indicator shows only while the drawer indicator is disabled, which
        // setupDisplayHomeUp decides.
        mDrawerToggle.setHomeAsUpIndicator(owner.getDrawable(ThemeHelper.getResIdFromAttribute(owner, com.google.android.material.R.attr.homeAsUpIndicator)));

        mDrawer = mDrawerLayout.findViewById(R.id.left_drawer);

        // card pager
        mPager =  mDrawer.findViewById(R.id.left_drawer_pager);
        ((RecyclerView)mPager.getChildAt(0)).setClipToPadding(false);

        int padding = owner.getResources().getDimensionPixelSize(R.dimen.drawermenu_pageview_padding);
        mPager.getChildAt(0).setPadding(padding, 0, padding, 0);
        mPager.setPageTransformer(defaultMarginPageTransformer);
        // Keeps two pages on each side laid out, so the peeking neighbours are already built when
        // the drawer opens.
        mPager.setOffscreenPageLimit(2);

        // The toggle calls this listener only while the drawer indicator is disabled; back then
        // closes the drawer if it is open.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }

        });

        mDrawerToggle.syncState();


    }

    /**
     * Each frame installs a new transformer that shifts every page by the animated value times its
     * position, e.g. value 20 and position 1 move the right neighbour 20px and position -1 moves
     * the left one -20px. Opening runs from the padding size to the pageMargin size in 200 ms;
     * closing runs the reverse in 100 ms.
     */
    private void animateViewPager(boolean opening) {
        // Cancelling first keeps two animators from replacing the transformer in turn.
        if(tutorialAnimation != null){
            tutorialAnimation.cancel();
        }
        int closeValue = owner.getResources().getDimensionPixelSize(R.dimen.drawermenu_pageview_padding);
        int openValue = owner.getResources().getDimensionPixelSize(R.dimen.drawermenu_pageview_pageMargin);
        int start = opening ? closeValue : openValue;
        int end = opening ? openValue : closeValue;
        int duration = opening ? 200 : 100;
        tutorialAnimation = ValueAnimator.ofInt(start, end);
        tutorialAnimation.setDuration(duration);

        tutorialAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mPager.setPageTransformer((page, position) -> {
                    page.setTranslationX((Integer) animator.getAnimatedValue() * position);
                });


            }
        });
        tutorialAnimation.start();
    }

    private void resetViewPager() {
        if(tutorialAnimation != null){
            tutorialAnimation.cancel();
        }
        // Nulling it leaves the next animateViewPager nothing stale to cancel.
        tutorialAnimation = null;
        mPager.setPageTransformer(defaultMarginPageTransformer);
        // change page
        mPager.setCurrentItem(0);

        // reset the pager by clearing the adapter and setting the default again
        mPager.setAdapter(null);
        mPager.setAdapter(this.mTutorialPagerAdapter);
    }

    public void closeDrawer() {
        // Closing fires onDrawerClosed, which unlocks swipes and resets the pager.
        mDrawerLayout.closeDrawer(mDrawer);
    }

    @Nullable
    public Church getChurch() {
        return mChurch;
    }

    public BasicClickTarget getCloseMenuClickTarget() {
        // Null until setChurch has run.
        return this.closeMenuClickTarget;
    }

    /**
     * Returns true if the back action was handled, otherwise false.
     *
     * @return true if the back button press was handled, otherwise false.
     */
    public boolean onBackPressed() {
        if(isDrawerOpen) {
            closeDrawer();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwarded so the toggle can refresh its indicator for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if(mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(mDrawerToggle != null) {
            // if the close button was pressed, unlock the drawer
            if(item.getItemId() == android.R.id.home) {
                // Unlocking is needed because onDrawerOpened locked the drawer open, which would
                // otherwise keep the toggle from closing it.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if(isDrawerOpen) {
                    resetViewPager();
                }
            }
            // Returns the toggle's answer, true when it handled the home item by opening or
            // closing the drawer.
            return mDrawerToggle.onOptionsItemSelected(item);
        } else {
            return false;
        }
    }

    public void onPostCreate() {
        if(mDrawerToggle != null) {
            // Syncs the indicator with the drawer state once the activity has restored its views.
            mDrawerToggle.syncState();
        }
    }

    /**
     * Sets the church during setup.
     *
     * @param church The current church.
     */
    public void setChurch(final Church church) {
        mChurch = church;
        // The arrow is tinted with the church's complementary navigation bar color.
        mDrawerToggle.getDrawerArrowDrawable().setColor(mChurch.getNavBarComplementaryColor());

        // touching the close button closes the drawer
        closeMenuClickTarget = new BasicClickTarget(mChurch.getCustomLabel(Church.CUSTOM_LABEL.close, R.string.menu_close_menu), new Icon(Icon.TYPE.FONTAWESOME_FONT, CLOSE_DRAWER_ICON_ID), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });

        // The adapter receives this helper; resetViewPager reattaches this same instance after
        // each close.
        mTutorialPagerAdapter = new TutorialPagerAdapter(owner, owner.getSupportFragmentManager(), this  );
        mPager.setAdapter(mTutorialPagerAdapter);
    }

    /**
     * Shows the drawer indicator only when the owner should not display home up.
     */
    public void setupDisplayHomeUp() {
        boolean shouldDisplay = owner.shouldDisplayHomeUp();

        // The hamburger shows only when home-up is not wanted; otherwise the home-as-up indicator
        // set in the constructor appears.
        mDrawerToggle.setDrawerIndicatorEnabled(!shouldDisplay);
        mDrawerToggle.syncState();
    }

}
