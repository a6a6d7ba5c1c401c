package com.vallenor.library.features.settings;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.LibApplication;
import com.vallenor.library.model.Church;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The user's push notification settings, kept in the app settings:
 * the global switch; per campus (member church) whether its notifications are on; per
 * notification group the churches that have it on, with the date the group settings of a church
 * were last changed.
 */
public class SettingsUtils {

    private static final String PREFS_PUSH_NOTIFICATIONS_ENABLED = "PREFS_PUSH_NOTIFICATIONS_ENABLED";
    private static final String PREFS_MEMBER_PUSH_PREFIX = "PREFS_MEMBER_PUSH_";
    private static final String PREFS_GROUP_PUSH_PREFIX = "PREFS_GROUP_PUSH_";
    private static final String PREFS_GROUP_PUSH_UPDATE_DATE_PREFIX = "PREFS_GROUP_NOTIFICATIONS_UPDATED_";

    private final LibApplication mApplication;

    public SettingsUtils(@NonNull LibApplication application) {
        mApplication = application;
    }

    private SharedPreferences getSettings() {
        return mApplication.getSettings();
    }

    /** The global switch; on until the user turns it off. */
    public boolean isPushNotificationsEnabled() {
        return getSettings().getBoolean(PREFS_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    /** Same as isPushNotificationsEnabled(), for callers using the property name. */
    public boolean getPushNotificationsEnabled() {
        return isPushNotificationsEnabled();
    }

    public void setPushNotificationsEnabled(boolean enabled) {
        getSettings().edit().putBoolean(PREFS_PUSH_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * Stores whether the notifications of the member church (campus) are on. The status is kept
     * per member church id, whatever its master campus.
     */
    public void setMemberPushNotificationsEnabled(@Nullable String masterCampusId, @NonNull String churchId, boolean enabled) {
        getSettings().edit().putBoolean(PREFS_MEMBER_PUSH_PREFIX + churchId, enabled).apply();
    }

    /** The stored status of every church that has one: church id → on. */
    @NonNull
    public Map<String, Boolean> getAllMembersPushNotificationsStatus() {
        Map<String, Boolean> statuses = new HashMap<>();
        for (Map.Entry<String, ?> entry : getSettings().getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFS_MEMBER_PUSH_PREFIX) && entry.getValue() instanceof Boolean) {
                statuses.put(entry.getKey().substring(PREFS_MEMBER_PUSH_PREFIX.length()), (Boolean) entry.getValue());
            }
        }
        return statuses;
    }

    /** The ids of the churches whose notifications were turned on. */
    @NonNull
    public Set<String> getAllMembersPushNotificationsEnabled() {
        Set<String> enabled = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : getAllMembersPushNotificationsStatus().entrySet()) {
            if (entry.getValue()) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    /**
     * Turns the notification group on or off for the church, and notes now as the date the
     * church's group settings changed.
     */
    public void setGroupPushNotificationsEnabled(@NonNull Church church, @NonNull String groupId, boolean enabled) {
        String key = PREFS_GROUP_PUSH_PREFIX + groupId;
        Set<String> churchIds = new HashSet<>(getSettings().getStringSet(key, new HashSet<>()));
        if (enabled) {
            churchIds.add(church.getId());
        } else {
            churchIds.remove(church.getId());
        }
        SharedPreferences.Editor editor = getSettings().edit();
        if (churchIds.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putStringSet(key, churchIds);
        }
        editor.putLong(PREFS_GROUP_PUSH_UPDATE_DATE_PREFIX + church.getId(), System.currentTimeMillis());
        editor.apply();
    }

    /** Every notification group turned on: group id → ids of the churches that have it on. */
    @NonNull
    public Map<String, Set<String>> getAllGroupNotifications() {
        Map<String, Set<String>> groups = new HashMap<>();
        for (Map.Entry<String, ?> entry : getSettings().getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFS_GROUP_PUSH_PREFIX) && entry.getValue() instanceof Set) {
                Set<String> churchIds = new HashSet<>();
                for (Object churchId : (Set<?>) entry.getValue()) {
                    churchIds.add((String) churchId);
                }
                groups.put(entry.getKey().substring(PREFS_GROUP_PUSH_PREFIX.length()), churchIds);
            }
        }
        return groups;
    }

    /** When the church's notification group settings were last changed; null if never. */
    @Nullable
    public Date getGroupPushNotificationsUpdateDate(@NonNull String churchId) {
        long millis = getSettings().getLong(PREFS_GROUP_PUSH_UPDATE_DATE_PREFIX + churchId, 0L);
        return millis == 0L ? null : new Date(millis);
    }
}
