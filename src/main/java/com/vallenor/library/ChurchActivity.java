package com.vallenor.library;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.model.Entry;

/**
 * The main screen of a church: toolbar with the church's title, the content of the selected area,
 * the slide-out drawer and the mini audio player bar (bound by {@link AudioPlayerActivityCallback}).
 * Started by {@link LibAbstractActivity#goChurch} with the church id (and optionally an area id).
 */
public class ChurchActivity extends LibAbstractActivity<LibApplication> {
    private static final boolean DEBUG = false;
    private static final String TAG = ChurchActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_church);
    }

    /**
     * Runs on every church emission, after the toolbar took the church's colours: the church's
     * name is the title.
     */
    @Override
    protected void setChurchUI() {
        super.setChurchUI();
        if (mChurch != null) {
            setTitle(mChurch.getName());
        }
    }

    @Override
    public void setupDisplayHomeUp() {
        setUpIndicator(shouldDisplayHomeUp());
    }

    /**
     * Makes the area the current one, records it for back navigation and shows its title.
     */
    public void selectArea(@NonNull AbstractArea area, @Nullable Bundle args) {
        setArea(area);
        mNavigationManager.onAreaShown(area);
        setTitle(area);
        setupDisplayHomeUp();
    }

    /**
     * Opens an item of a feed area: its area becomes the current one.
     */
    public <I extends Entry> void selectAreaItem(@NonNull AbstractBasicFeedArea<I> area, @NonNull I entry, @Nullable Bundle args) {
        selectArea(area, args);
    }

    /**
     * Called by the area fragments each time they show their area. The home message panel belongs
     * to the area screens, which this screen does not show yet, so there is nothing to show here.
     */
    public void showHomeMessagePanel(@Nullable AbstractArea area) {
    }
}
