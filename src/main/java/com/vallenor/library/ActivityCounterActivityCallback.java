package com.vallenor.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Counts the app's living activities and remembers the one in the foreground.
 * The app counts as exited once its last activity is destroyed (or when told so through
 * {@link #setExited()}), until an activity is created again.
 */
public class ActivityCounterActivityCallback implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityCounterActivityCallback.class.getSimpleName();

    private final LibApplication application;
    private int createdActivities = 0;
    private boolean exited = false;
    @Nullable
    private LibAbstractActivity currentActivity = null;

    public ActivityCounterActivityCallback(@NonNull LibApplication application) {
        this.application = application;
    }

    /**
     * @return the resumed activity, or null when no activity of the app is in the foreground.
     */
    @Nullable
    public LibAbstractActivity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isExited() {
        return exited;
    }

    public void setExited() {
        exited = true;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        createdActivities++;
        exited = false;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activity instanceof LibAbstractActivity) {
            currentActivity = (LibAbstractActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
        createdActivities--;
        if (createdActivities <= 0) {
            createdActivities = 0;
            exited = true;
        }
    }
}
