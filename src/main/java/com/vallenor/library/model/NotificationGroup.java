package com.vallenor.library.model;

import com.vallenor.library.LibApplication;

import java.util.Set;

/**
 * A push-notification group of a church (its notification groups feed), and whether the user
 * receives its notifications, read from the settings where the switch saves it.
 */
public class NotificationGroup {
    private final String id;
    private final String name;
    private final String churchId;

    public NotificationGroup(String id, String name, String churchId) {
        this.id = id;
        this.name = name;
        this.churchId = churchId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabledNotifications() {
        Set<String> churchIds = LibApplication.getInstance().getSettingsUtils().getAllGroupNotifications().get(id);
        return churchIds != null && churchIds.contains(churchId);
    }
}
