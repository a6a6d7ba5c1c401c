package com.vallenor.library.features.multicampus;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.vallenor.library.LibAbstractActivity;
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

    /**
     * The user chose a campus of the church: the campuses count as set up, the chosen campus's
     * notifications are turned on, and the campus opens as the church screen's church (loading it
     * makes it the home church, LibApplication.setCurrentChurch).
     */
    public void switchToCampus(@NonNull LibAbstractActivity<?> activity, @NonNull Church church, @NonNull Church.MultiCampusMember campus) {
        SharedPreferences.Editor editor = mApplication.getSettings().edit();
        editor.putBoolean(PREFS_MULTICAMPUS_INITIALIZED_PREFIX + church.getId(), true);
        for (Church.MultiCampusMember member : church.getMembers()) {
            editor.putBoolean(PREFS_MULTICAMPUS_INITIALIZED_PREFIX + member.getChurchId(), true);
        }
        editor.apply();
        church.setInitializedMulticampus(true);
        if (!campus.getChurchId().equals(church.getId())) {
            mApplication.getSettingsUtils().setMemberPushNotificationsEnabled(church.getMasterCampusId(), campus.getChurchId(), true);
            LibAbstractActivity.goChurch(activity, campus.getChurchId(), null, false);
        }
    }
}
