package com.vallenor.library.repository.church;

import android.util.Log;

import com.vallenor.library.model.Church;
import com.vallenor.library.model.NotificationGroup;
import com.vallenor.library.repository.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Decodes the church's notification groups: the topics a member can subscribe to for push
 * notifications (shown as switches in the notification settings), stored with
 * Church.setNotificationGroups.
 *
 * Format (JSON, feedInfos.notificationGroups.url of the church document):
 * <pre>
 * {"groups": [
 *   {"id": "youth", "name": "Youth Ministry"},
 *   {"id": "prayer", "name": "Prayer Chain"}
 * ]}
 * </pre>
 * A group's notifications are on when the user turned it on for this church: NotificationGroup
 * reads it from SettingsUtils.getAllGroupNotifications() (group id to church ids). When the feed is
 * unchanged (NEW_CONTENT_ONLY), the church keeps its groups.
 */
public class NotificationsGroupDecoder implements Runnable {
    private static final String TAG = NotificationsGroupDecoder.class.getSimpleName();

    private final IOUtils loader;
    private final Church church;
    private final String url;
    private final IOUtils.SOURCE source;

    public NotificationsGroupDecoder(IOUtils loader, ExecutorService executor, Church church, String url, IOUtils.SOURCE source) {
        this.loader = loader;
        this.church = church;
        this.url = url;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject(loader.getJSONContent(url, source));
            JSONArray groups = json.getJSONArray("groups");

            List<NotificationGroup> notificationGroups = new ArrayList<>();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String id = group.getString("id");
                String name = group.getString("name");
                notificationGroups.add(new NotificationGroup(id, name, church.getId()));
            }
            church.setNotificationGroups(notificationGroups);
        } catch (IOUtils.NoNewContentException e) {
            // unchanged: the church keeps its groups
        } catch (Exception e) {
            Log.w(TAG, "run() could not load the notification groups " + url, e);
        }
    }
}
