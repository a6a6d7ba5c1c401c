package com.vallenor.library.navigation;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The bottom menu (tab bar) of the church screen; screens that need the whole height hide it.
 */
public class BottonMenuHelper {
    private static final String TAG = BottonMenuHelper.class.getSimpleName();

    @NonNull
    private final View menuView;

    public BottonMenuHelper(@NonNull View menuView) {
        this.menuView = menuView;
    }

    public void showMenu(Boolean show) {
        menuView.setVisibility(Boolean.TRUE.equals(show) ? View.VISIBLE : View.GONE);
    }
}
