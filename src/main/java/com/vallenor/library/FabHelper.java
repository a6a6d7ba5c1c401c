package com.vallenor.library;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.vallenor.library.model.Church;
import com.vallenor.library.util.StringUtils;

/**
 * The floating "give" button of a list screen (the {@code fab} view of fragment_pulllist_fab). It
 * shows when the church document's floatingGiveButton says so and opens the church's giving URL.
 */
public class FabHelper {
    @NonNull
    private final ChurchActivity owner;
    @NonNull
    private final Fragment fragment;
    @Nullable
    private final ExtendedFloatingActionButton fab;

    public FabHelper(@NonNull ChurchActivity owner, @NonNull Fragment fragment, @Nullable View root) {
        this.owner = owner;
        this.fragment = fragment;
        this.fab = root != null ? root.findViewById(R.id.fab) : null;
    }

    /**
     * Shows or hides the button for the church's current settings.
     */
    public void setupChurch(@Nullable Church church) {
        if (fab == null) {
            return;
        }
        if (church == null || !church.isShowFloatingGiveButton() || StringUtils.isBlank(church.getFloatingButtonGiveURL())) {
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(null);
            return;
        }
        fab.setText(church.getFloatingButtonGiveLabel());
        fab.setBackgroundColor(church.getThemeColor());
        final String url = church.getFloatingButtonGiveURL();
        fab.setOnClickListener(v -> {
            if (fragment.isAdded()) {
                owner.goUrl(url, "FabHelper");
            }
        });
        fab.setVisibility(View.VISIBLE);
    }

    public void onPause() {
        // nothing is running while the screen is away
    }

    public void onResume() {
        // the button keeps the state setupChurch gave it
    }

    /**
     * @return true when the button consumed the back press (it never does: it opens no panel)
     */
    public boolean onBackPressed() {
        return false;
    }
}
