package com.vallenor.library.analytics;

import android.util.Log;

import androidx.annotation.Nullable;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Entry;

/**
 * Usage statistics of the app: which areas and items are viewed, which actions are taken and which
 * errors happen. There is no analytics service behind it; every event is written to Logcat under
 * the tag "Stats".
 */
public class Stats {
    private static final String TAG = "Stats";

    /**
     * An action taken by the user, e.g. opening a web page ("WebBrowser") or calling the church.
     *
     * @param churchId the church the action belongs to, if known
     * @param action   what asked for it (the caller description, e.g. "VisitWebsite" or an area id)
     * @param target   where it goes (e.g. "WebBrowser", "Call", "Email", "SMS")
     */
    public static void logAction(@Nullable String churchId, @Nullable String action, @Nullable String target) {
        Log.i(TAG, "action church=" + churchId + " action=" + action + " target=" + target);
    }

    /**
     * An error worth counting, e.g. a church that could not be loaded.
     */
    public static void logError(@Nullable String where, @Nullable String detail, @Nullable Exception e) {
        Log.w(TAG, "error where=" + where + " detail=" + detail, e);
    }

    /**
     * An area shown to the user.
     */
    public static void logArea(@Nullable Church church, @Nullable AbstractArea area) {
        Log.i(TAG, "area church=" + (church != null ? church.getId() : null)
                + " type=" + (area != null ? area.getType() : null)
                + " area=" + (area != null ? area.getId() : null));
    }

    /**
     * An item of an area shown to the user.
     */
    public static void logItem(@Nullable Church church, @Nullable AbstractArea area, @Nullable Entry item) {
        Log.i(TAG, "item church=" + (church != null ? church.getId() : null)
                + " area=" + (area != null ? area.getId() : null)
                + " item=" + (item != null ? item.getId() : null));
    }
}
