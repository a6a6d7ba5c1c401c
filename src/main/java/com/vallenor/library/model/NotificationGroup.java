package com.vallenor.library.model;

/**
 * A push-notification group of a church (its notification groups feed), and whether the user
 * receives its notifications.
 */
public class NotificationGroup {
    private final String id;
    private final String name;
    private final boolean enabledNotifications;

    public NotificationGroup(String id, String name, boolean enabledNotifications) {
        this.id = id;
        this.name = name;
        this.enabledNotifications = enabledNotifications;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabledNotifications() {
        return enabledNotifications;
    }
}
