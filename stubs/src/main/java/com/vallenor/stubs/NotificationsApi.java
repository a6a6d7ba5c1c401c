/*
 * NotificationsApi: the push channel subscriptions of the Apps API on the stub server (the calls
 * of com.vallenor.library.notifications.NotificationsService, Retrofit base {base}apps/), kept in
 * memory per server for its one caller:
 *
 *   GET    /apps/organizations/{org}/notifications/subscriptions?channel_prefix=   {"data": [subscription, ...]}
 *   POST   /apps/organizations/{org}/notifications/subscriptions   {"channel", "validFrom", "validUntil"}
 *                                                                  {"data": subscription} (created, or its window replaced)
 *   DELETE /apps/organizations/{org}/notifications/subscriptions/{id}              {"data": subscription}
 *
 * A subscription is {"id", "userId", "channel", "organizationId", "validFrom", "validUntil",
 * "createdAt", "updatesAt"}. The push server's side: chatPush() gives the data of the push a chat
 * message makes ("type": "chat", ...) when the chat's messages channel (or, for a mention, its
 * mentions channel) has a subscription whose window holds the present, else null: a muted chat
 * gets no push.
 */
package com.vallenor.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NotificationsApi {

    private static final String BASE = "/apps/organizations/{org}/notifications/subscriptions";
    private static final Map<StubServer, NotificationsApi> APIS = new HashMap<>();

    private static final class Subscription {
        final String id;
        final String org;
        final String channel;
        final Instant createdAt = Instant.now();
        Instant validFrom;
        Instant validUntil;
        Instant updatedAt;

        Subscription(String id, String org, String channel) {
            this.id = id;
            this.org = org;
            this.channel = channel;
        }

        boolean activeAt(Instant now) {
            return (validFrom == null || !validFrom.isAfter(now)) && (validUntil == null || validUntil.isAfter(now));
        }
    }

    /** By organization, then by channel. */
    private final Map<String, Map<String, Subscription>> subscriptions = new HashMap<>();
    private int nextId = 1;

    static void register(StubServer s) {
        NotificationsApi api = new NotificationsApi();
        synchronized (APIS) {
            APIS.put(s, api);
        }
        s.route("GET", BASE, api::list);
        s.route("POST", BASE, api::subscribe);
        s.route("DELETE", BASE + "/{id}", api::unsubscribe);
    }

    /**
     * The data of the push that a new message of the chat makes for the subscribed user, or null
     * when the chat's channel is muted or not subscribed.
     */
    public static Map<String, String> chatPush(StubServer s, String org, String clientType, String chatId,
                                               String messageId, Instant createdAt, boolean mention) {
        NotificationsApi api;
        synchronized (APIS) {
            api = APIS.get(s);
        }
        String channel = "app/org/" + org + "/system/chats/client/" + clientType + "/" + chatId + (mention ? "/mentions" : "/messages");
        synchronized (api) {
            Subscription sub = api.subscriptions.getOrDefault(org, Map.of()).get(channel);
            if (sub == null || !sub.activeAt(Instant.now())) {
                return null;
            }
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "chat");
        data.put("subtype", mention ? "mention" : "message");
        data.put("organization_id", org);
        data.put("client_type", clientType);
        data.put("chat_id", chatId);
        data.put("message_id", messageId);
        data.put("message_created_at", createdAt.toString());
        return data;
    }

    private synchronized StubServer.Response list(StubServer.Request req) {
        String prefix = StubServer.query(req, "channel_prefix");
        List<String> data = new ArrayList<>();
        for (Subscription sub : subscriptions.getOrDefault(req.params.get("org"), Map.of()).values()) {
            if (prefix == null || sub.channel.startsWith(prefix)) {
                data.add(json(sub));
            }
        }
        return StubServer.Response.json(200, "{\"data\":[" + String.join(",", data) + "]}");
    }

    private synchronized StubServer.Response subscribe(StubServer.Request req) {
        String org = req.params.get("org");
        String channel = ChatsApi.field(req.body, "channel");
        if (channel == null) {
            return StubServer.Response.json(400, "{\"error\":\"Invalid subscription\",\"message\":\"A channel is needed.\"}");
        }
        Subscription sub = subscriptions.computeIfAbsent(org, k -> new LinkedHashMap<>())
                .computeIfAbsent(channel, k -> new Subscription("s-" + nextId++, org, k));
        sub.validFrom = instant(ChatsApi.field(req.body, "validFrom"));
        sub.validUntil = instant(ChatsApi.field(req.body, "validUntil"));
        sub.updatedAt = Instant.now();
        return StubServer.Response.json(200, "{\"data\":" + json(sub) + "}");
    }

    private synchronized StubServer.Response unsubscribe(StubServer.Request req) {
        Map<String, Subscription> subs = subscriptions.getOrDefault(req.params.get("org"), new HashMap<>());
        for (Subscription sub : subs.values()) {
            if (sub.id.equals(req.params.get("id"))) {
                subs.remove(sub.channel);
                return StubServer.Response.json(200, "{\"data\":" + json(sub) + "}");
            }
        }
        return StubServer.Response.json(404, "{\"error\":\"Not found\",\"message\":\"No such subscription.\"}");
    }

    private static String json(Subscription sub) {
        return "{\"id\":" + ChatsApi.quote(sub.id) + ",\"userId\":" + ChatsApi.quote(ChatsApi.ME_THUB_ID)
                + ",\"channel\":" + ChatsApi.quote(sub.channel) + ",\"organizationId\":" + ChatsApi.quote(sub.org)
                + (sub.validFrom == null ? "" : ",\"validFrom\":" + ChatsApi.quote(sub.validFrom.toString()))
                + (sub.validUntil == null ? "" : ",\"validUntil\":" + ChatsApi.quote(sub.validUntil.toString()))
                + ",\"createdAt\":" + ChatsApi.quote(sub.createdAt.toString())
                + (sub.updatedAt == null ? "" : ",\"updatesAt\":" + ChatsApi.quote(sub.updatedAt.toString())) + "}";
    }

    private static Instant instant(String value) {
        return value == null ? null : java.time.OffsetDateTime.parse(value).toInstant();
    }
}
