/*
 * PusherApi: the stub server's realtime endpoint for the app's PusherClient, a small server of
 * the Pusher protocol (version 7) on Java-WebSocket's server, at ws://127.0.0.1:8766/app/{key}
 * (config_pusher_url: the stub server's default port + 1):
 *
 *   on connect                      pusher:connection_established with a new socket id
 *   pusher:subscribe                private-/presence- channels need "auth" = key:HMAC-SHA256 of
 *                                   "socket_id:channel" with ChatsApi's key and secret (as its
 *                                   pusher/auth routes sign), then pusher_internal:subscription_succeeded;
 *                                   a wrong signature answers pusher:error
 *   pusher:unsubscribe, pusher:ping (pusher:pong)
 *   client-* events                 relayed to the channel's other subscribers
 *
 * and, on the stub server's HTTP port, Pusher's trigger API:
 *
 *   POST /pusher/apps/{app}/events  {"name": event, "channels": [channel, ...], "data": "json text"}
 *                                   sent to every subscriber of the channels; answers {}
 *
 * ChatsApi triggers "updated-message" after a reaction and "deleted-message" after a delete on the
 * chat's channel "private-chat-{chat}". The WebSocket port is bound when the routes are registered;
 * when it is taken (another stub server of the same run serves it), that server's endpoint is used.
 */
package com.vallenor.stubs;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class PusherApi extends WebSocketServer {

    static final int PORT = StubServer.DEFAULT_PORT + 1;

    private static final Map<StubServer, PusherApi> APIS = new HashMap<>();
    private static final AtomicInteger SOCKETS = new AtomicInteger(1000);

    /** Subscribers by channel. */
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();

    private PusherApi() {
        super(new InetSocketAddress("127.0.0.1", PORT));
        setReuseAddr(true);
    }

    static void register(StubServer s) {
        PusherApi api = new PusherApi();
        api.start();
        synchronized (APIS) {
            APIS.put(s, api);
        }
        s.route("POST", "/pusher/apps/{app}/events", api::triggerRoute);
    }

    /** The endpoint of the stub server, or null when it has none. */
    static PusherApi of(StubServer s) {
        synchronized (APIS) {
            return APIS.get(s);
        }
    }

    /** Sends the event with its data (JSON text) to every subscriber of the channel. */
    void trigger(String channel, String event, String data) {
        String frame = "{\"event\":" + quote(event) + ",\"channel\":" + quote(channel) + ",\"data\":" + quote(data) + "}";
        for (WebSocket socket : channels.getOrDefault(channel, Set.of())) {
            if (socket.isOpen()) {
                socket.send(frame);
            }
        }
    }

    private StubServer.Response triggerRoute(StubServer.Request req) {
        String event = ChatsApi.field(req.body, "name");
        String data = ChatsApi.field(req.body, "data");
        String list = ChatsApi.arrayField(req.body, "channels");
        if (event == null || data == null || list == null) {
            return StubServer.Response.json(400, "{\"error\":\"Invalid event\",\"message\":\"name, channels and data are needed.\"}");
        }
        Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(list);
        while (m.find()) {
            trigger(m.group(1), event, data);
        }
        return StubServer.Response.json(200, "{}");
    }

    // ------------------------------------------------------------------------------------------
    // The protocol

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String socketId = SOCKETS.incrementAndGet() + "." + SOCKETS.incrementAndGet();
        socket.setAttachment(socketId);
        socket.send("{\"event\":\"pusher:connection_established\",\"data\":"
                + quote("{\"socket_id\":" + quote(socketId) + ",\"activity_timeout\":120}") + "}");
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        String event = ChatsApi.field(message, "event");
        if (event == null) {
            return;
        }
        String channel = ChatsApi.field(message, "channel");
        switch (event) {
            case "pusher:ping":
                socket.send("{\"event\":\"pusher:pong\",\"data\":\"{}\"}");
                break;
            case "pusher:subscribe":
                subscribe(socket, channel, ChatsApi.field(message, "auth"));
                break;
            case "pusher:unsubscribe":
                if (channel != null) {
                    channels.getOrDefault(channel, Set.of()).remove(socket);
                }
                break;
            default:
                // Client events go to the channel's other members, on channels the sender is in
                if (event.startsWith("client-") && channel != null
                        && channels.getOrDefault(channel, Set.of()).contains(socket)) {
                    for (WebSocket other : channels.get(channel)) {
                        if (other != socket && other.isOpen()) {
                            other.send(message);
                        }
                    }
                }
        }
    }

    private void subscribe(WebSocket socket, String channel, String auth) {
        if (channel == null) {
            return;
        }
        boolean needsAuth = channel.startsWith("private-") || channel.startsWith("presence-");
        if (needsAuth && !ChatsApi.pusherSignature(socket.getAttachment() + ":" + channel).equals(auth)) {
            socket.send("{\"event\":\"pusher:error\",\"data\":{\"code\":4009,\"message\":"
                    + quote("Invalid signature for " + channel) + "}}");
            return;
        }
        channels.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(socket);
        socket.send("{\"event\":\"pusher_internal:subscription_succeeded\",\"channel\":" + quote(channel) + ",\"data\":\"{}\"}");
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (Set<WebSocket> subscribers : channels.values()) {
            subscribers.remove(socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        // A taken port (another stub server's endpoint) or a dropped connection: nothing to do
    }

    @Override
    public void onStart() {
    }

    private static String quote(String s) {
        return ChatsApi.quote(s);
    }
}
