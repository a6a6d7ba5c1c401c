package com.vallenor.library.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.vallenor.library.LibAbstractActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;

/**
 * Runtime permissions of one activity. Built in the activity's onCreate (before it is started),
 * because the permission request is registered with the activity's result registry there. One
 * request runs at a time: a new check while one is pending replaces the pending callbacks.
 */
public class PermissionsUtils {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final LibAbstractActivity<?> activity;
    private final ActivityResultLauncher<String[]> launcher;

    private Runnable pendingGranted;
    private Runnable pendingDenied;

    public PermissionsUtils(@NonNull LibAbstractActivity<?> activity) {
        this.activity = activity;
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsResult);
    }

    private void onPermissionsResult(Map<String, Boolean> results) {
        Runnable granted = pendingGranted;
        Runnable denied = pendingDenied;
        pendingGranted = null;
        pendingDenied = null;
        // Any of the requested permissions is enough (coarse location without fine works too).
        boolean anyGranted = results.containsValue(Boolean.TRUE);
        if (anyGranted) {
            if (granted != null) {
                granted.run();
            }
        } else if (denied != null) {
            denied.run();
        }
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when fine or coarse location is granted.
     */
    public boolean hasLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs granted at once when location is already allowed; otherwise asks for it (after
     * explaining why, when the system says the user should be told) and runs granted or denied
     * with the answer.
     */
    public void checkLocationPermission(@NonNull Runnable granted, @NonNull Runnable denied,
                                        @StringRes int fineRationale, @StringRes int coarseRationale) {
        if (hasLocationPermission()) {
            granted.run();
            return;
        }
        request(LOCATION_PERMISSIONS, granted, denied, rationale(fineRationale, coarseRationale));
    }

    /**
     * Like {@link #checkLocationPermission(Runnable, Runnable, int, int)}, telling the user with
     * the notAvailable message when location is refused.
     */
    public void checkLocationPermission(@NonNull Runnable granted, @StringRes int fineRationale,
                                        @StringRes int coarseRationale, @StringRes int notAvailable) {
        checkLocationPermission(granted, () -> activity.warningToast(notAvailable), fineRationale, coarseRationale);
    }

    /**
     * Runs granted when the app may write to shared storage. From Android 10 on, downloads go
     * through app folders and the media store, which need no permission.
     */
    public void checkWriteStoragePermission(@NonNull Runnable granted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            granted.run();
            return;
        }
        request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted, null, 0);
    }

    /**
     * The rationale to show before asking, or 0 when the system does not ask for one.
     */
    @StringRes
    private int rationale(@StringRes int fineRationale, @StringRes int coarseRationale) {
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return fineRationale;
        }
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return coarseRationale;
        }
        return 0;
    }

    private void request(String[] permissions, Runnable granted, Runnable denied, @StringRes int rationale) {
        pendingGranted = granted;
        pendingDenied = denied;
        if (rationale == 0) {
            launcher.launch(permissions);
            return;
        }
        activity.showDialog(new MaterialAlertDialogBuilder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> launcher.launch(permissions))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onPermissionsResult(java.util.Collections.emptyMap()))
                .setCancelable(false));
    }
}
