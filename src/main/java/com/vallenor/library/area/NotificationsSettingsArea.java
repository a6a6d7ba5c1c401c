package com.vallenor.library.area;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.R;
import com.vallenor.library.features.NotificationSettingsFragment;
import com.vallenor.library.features.settings.SettingsFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Icon;

/**
 * The notification settings (push, notification groups, campuses). Not declared among the areas
 * of the church document: it comes with the settings area (ChurchAreaBuilder), whose screen opens
 * it by its id.
 */
public class NotificationsSettingsArea extends AbstractArea
        implements AbstractArea.FragmentProviderArea<NotificationSettingsFragment> {
    public static final String AREA_TYPE = "notification-settings";
    public static final String AREA_ID = "notification-settings";

    public NotificationsSettingsArea(@NonNull Church church, @NonNull String id) {
        super(church, AREA_TYPE, id);
        String title = getApplication().getString(R.string.settings_notifications_title);
        setTitle(title);
        setLongTitle(title);
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return SettingsFragment.notificationsIcon;
    }

    @Override
    public NotificationSettingsFragment getFragment() {
        return new NotificationSettingsFragment();
    }
}
