package com.vallenor.library.navigation;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.features.common.AbstractFragment;

import java.util.ArrayList;

/**
 * Back navigation of a screen: the shown fragment gets the back press first, then the fragment
 * back stack, then the stack of the areas shown before (kept across re-creation); only when all
 * of them are at their start does the framework handle back (closing the screen).
 */
public class NavigationManager implements FragmentManager.OnBackStackChangedListener {
    private static final String TAG = NavigationManager.class.getSimpleName();
    private static final String STATE_AREA_STACK = "com.vallenor.library.navigation.NavigationManager.AREA_STACK";

    private final LibAbstractActivity<?> activity;
    private final ArrayList<String> areaStack;

    public NavigationManager(@NonNull LibAbstractActivity<?> activity, @Nullable Bundle savedInstanceState) {
        this.activity = activity;
        ArrayList<String> saved = savedInstanceState != null ? savedInstanceState.getStringArrayList(STATE_AREA_STACK) : null;
        this.areaStack = saved != null ? saved : new ArrayList<>();
    }

    public void registerOnBackStackChangedListener() {
        activity.getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * After a fragment transaction of the back stack (an item shown or popped), the area of the
     * fragment now in the content frame is the current area again, with its title.
     */
    @Override
    public void onBackStackChanged() {
        Fragment fragment = getContentFragment();
        if (fragment instanceof AbstractFragment) {
            AbstractArea area = ((AbstractFragment<?, ?>) fragment).getArea();
            if (area != null) {
                activity.setArea(area);
                activity.setTitle(area);
            }
        }
        activity.setupDisplayHomeUp();
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putStringArrayList(STATE_AREA_STACK, areaStack);
    }

    /**
     * Records an area as shown; showing the area on top again records nothing. An area already in
     * the stack drops the areas shown after it, so Back then leads to what was shown before it.
     */
    public void onAreaShown(@NonNull AbstractArea area) {
        int index = areaStack.indexOf(area.getId());
        if (index >= 0) {
            areaStack.subList(index + 1, areaStack.size()).clear();
        } else {
            areaStack.add(area.getId());
        }
    }

    /**
     * @return the id of the area shown last, null before any
     */
    @Nullable
    public String getTopAreaId() {
        return areaStack.isEmpty() ? null : areaStack.get(areaStack.size() - 1);
    }

    /**
     * @return true when nothing here handled the back press, so the framework should.
     */
    public boolean onBackPressed() {
        Fragment fragment = getContentFragment();
        if (fragment instanceof AbstractFragment && ((AbstractFragment<?, ?>) fragment).onBackPressed()) {
            return false;
        }
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return true;
        }
        if (areaStack.size() > 1) {
            areaStack.remove(areaStack.size() - 1);
            String areaId = areaStack.get(areaStack.size() - 1);
            if (activity.selectArea(areaId)) {
                activity.setTitle(activity.getArea());
                activity.setupDisplayHomeUp();
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when back leads somewhere inside the screen, so the toolbar shows an up arrow.
     */
    public boolean shouldDisplayHomeUp() {
        Fragment fragment = getContentFragment();
        if (fragment instanceof AbstractFragment && ((AbstractFragment<?, ?>) fragment).shouldDisplayHomeUp()) {
            return true;
        }
        return activity.getSupportFragmentManager().getBackStackEntryCount() > 0 || areaStack.size() > 1;
    }

    @Nullable
    private Fragment getContentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
