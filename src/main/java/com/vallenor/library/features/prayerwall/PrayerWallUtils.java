package com.vallenor.library.features.prayerwall;

import androidx.annotation.NonNull;

import com.vallenor.library.LibApplication;

/**
 * The app-wide helper of the prayer wall feature, created with the application.
 */
public class PrayerWallUtils {

    private final LibApplication mApplication;

    public PrayerWallUtils(@NonNull LibApplication application) {
        mApplication = application;
    }
}
