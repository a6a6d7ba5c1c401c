/*
 * LiveChatApi: the chat of a live stream, in memory, as the stream's chat page
 * (stubs/data/churches/{church}/livestreams/chat.html, opened by LiveStreamChatFragment) uses it:
 *
 *   GET  /churches/{church}/livestreams/{stream}/chat   the messages, oldest first: [{"username", "text"}]
 *   POST /churches/{church}/livestreams/{stream}/chat   body {"username", "text"}: adds a message, 200 {};
 *        400 without a username or a text
 */
package com.vallenor.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LiveChatApi {

    private final Map<String, List<String>> messages = new LinkedHashMap<>();

    private LiveChatApi() {
    }

    static void register(StubServer s) {
        LiveChatApi api = new LiveChatApi();
        s.route("GET", "/churches/{church}/livestreams/{stream}/chat", req -> api.list(req.params.get("church") + "/" + req.params.get("stream")));
        s.route("POST", "/churches/{church}/livestreams/{stream}/chat", req -> api.post(req.params.get("church") + "/" + req.params.get("stream"), req.body));
    }

    private synchronized StubServer.Response list(String chat) {
        return StubServer.Response.json(200, "[" + String.join(", ", messages.getOrDefault(chat, new ArrayList<>())) + "]");
    }

    private synchronized StubServer.Response post(String chat, String body) {
        Map<String, String> fields = NotesApi.parseFlatObject(body);
        String username = fields == null ? "" : fields.getOrDefault("username", "").trim();
        String text = fields == null ? "" : fields.getOrDefault("text", "").trim();
        if (username.isEmpty() || text.isEmpty()) {
            return StubServer.Response.json(400, "{\"error\": \"a message needs a username and a text\"}");
        }
        messages.computeIfAbsent(chat, c -> new ArrayList<>()).add("{\"username\": \"" + json(username) + "\", \"text\": \"" + json(text) + "\"}");
        return StubServer.Response.json(200, "{}");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
