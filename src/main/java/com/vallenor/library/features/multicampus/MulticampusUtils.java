package com.vallenor.library.features.multicampus;

import androidx.annotation.NonNull;

import com.vallenor.library.LibApplication;
import com.vallenor.library.model.Church;

/**
 * Multi-campus state of the user, kept in the app settings.
 */
public class MulticampusUtils {

    private static final String PREFS_MULTICAMPUS_INITIALIZED_PREFIX = "PREFS_MULTICAMPUS_INITIALIZED_";

    private final LibApplication mApplication;

    public MulticampusUtils(@NonNull LibApplication application) {
        mApplication = application;
    }

    /**
     * Whether the campuses of this multi-campus church have been set up for the user (its
     * campus chosen); false until then.
     */
    public boolean isMulticampusInitialized(@NonNull Church church) {
        return mApplication.getSettings().getBoolean(PREFS_MULTICAMPUS_INITIALIZED_PREFIX + church.getId(), false);
    }
}
