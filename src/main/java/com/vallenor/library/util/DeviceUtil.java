package com.vallenor.library.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Questions about the device and hand-offs to other apps.
 */
public final class DeviceUtil {
    private static final String TAG = DeviceUtil.class.getSimpleName();

    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;

    private DeviceUtil() {
    }

    /**
     * True when Google Play services are installed, enabled and up to date.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * When the user can fix the missing Play services (install, update, enable), shows Google's
     * dialog for it and returns true; returns false when nothing can be done.
     */
    public static boolean askGooglePlayServicesNotAvailable(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result)) {
            return availability.showErrorDialogFragment(activity, result, REQUEST_GOOGLE_PLAY_SERVICES);
        }
        return false;
    }

    /**
     * True when the device can place phone calls.
     */
    public static boolean hasPhoneAbility(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Web address of an app's Play Store page.
     */
    public static String getPlayStoreAppUrl(String appPackage) {
        return "https://play.google.com/store/apps/details?id=" + appPackage;
    }

    /**
     * Opens uri in the app that handles it. Returns false when no app does.
     */
    public static boolean launchNativeApp(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.i(TAG, "launchNativeApp() no app for " + uri);
            return false;
        }
    }

    /**
     * Opens an app's store page in the store app, or in the browser when there is no store app.
     */
    public static void openStore(Activity activity, String appPackage) {
        if (!launchNativeApp(activity, Uri.parse("market://details?id=" + appPackage))) {
            launchNativeApp(activity, Uri.parse(getPlayStoreAppUrl(appPackage)));
        }
    }

    /**
     * True when the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void focusEditText(EditText editText, Context context) {
        if (editText == null || context == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Closes the soft keyboard of the activity's focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftKeyboard(view, activity);
    }

    /**
     * Closes the soft keyboard opened for view.
     */
    public static void hideSoftKeyboard(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Width of the activity's display in pixels.
     */
    public static int getDisplayWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * The app's version name, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
