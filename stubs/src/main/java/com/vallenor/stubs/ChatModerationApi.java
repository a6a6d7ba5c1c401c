/*
 * ChatModerationApi: the chat moderation API of the stub server (the calls of
 * com.cyvaro.kmm.chat.TCMChatService, base ENV.PRODUCTION.endpointUrl = {base}apps/chat/), kept in
 * memory per server:
 *
 *   POST /apps/chat/organizations/{org}/users/{user}/block                    "user has been blocked."
 *   POST /apps/chat/organizations/{org}/users/{user}/unblock                  "user has been unblocked."
 *   POST /apps/chat/organizations/{org}/chats/{chat}/messages/{msg}/block     "the message has been blocked."
 *   POST /apps/chat/organizations/{org}/chats/{chat}/messages/{msg}/unblock   "the message has been unblocked."
 *   GET  /apps/chat/organizations/{org}/users/blocked
 *
 * Every answer is {"message": "...", "data": [{"blockedThubUserId": "..."}, ...]}, data being the
 * organization's blocked users (THub ids) after the call. Blocking what is already blocked, or
 * unblocking what is not, answers 400 with a message saying so and the unchanged list.
 */
package com.vallenor.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatModerationApi {

    private static final String BASE = "/apps/chat/organizations/{org}";

    /** Blocked THub user ids by organization, in blocking order. */
    private final Map<String, Set<String>> blockedUsers = new HashMap<>();
    /** Blocked messages as "org/chat/message". */
    private final Set<String> blockedMessages = new HashSet<>();

    private ChatModerationApi() {
    }

    static void register(StubServer s) {
        ChatModerationApi api = new ChatModerationApi();
        s.route("POST", BASE + "/users/{user}/block", req -> api.setUserBlocked(req.params.get("org"), req.params.get("user"), true));
        s.route("POST", BASE + "/users/{user}/unblock", req -> api.setUserBlocked(req.params.get("org"), req.params.get("user"), false));
        s.route("POST", BASE + "/chats/{chat}/messages/{msg}/block", req -> api.setMessageBlocked(req.params, true));
        s.route("POST", BASE + "/chats/{chat}/messages/{msg}/unblock", req -> api.setMessageBlocked(req.params, false));
        s.route("GET", BASE + "/users/blocked", req -> api.answer(200, "blocked users", req.params.get("org")));
    }

    private synchronized StubServer.Response setUserBlocked(String org, String user, boolean block) {
        Set<String> users = blockedUsers.computeIfAbsent(org, k -> new LinkedHashSet<>());
        if (block ? !users.add(user) : !users.remove(user)) {
            return answer(400, block ? "user is already blocked." : "user is not blocked.", org);
        }
        return answer(200, block ? "user has been blocked." : "user has been unblocked.", org);
    }

    private synchronized StubServer.Response setMessageBlocked(Map<String, String> params, boolean block) {
        String org = params.get("org");
        String key = org + "/" + params.get("chat") + "/" + params.get("msg");
        if (block ? !blockedMessages.add(key) : !blockedMessages.remove(key)) {
            return answer(400, block ? "the message is already blocked." : "the message is not blocked.", org);
        }
        return answer(200, block ? "the message has been blocked." : "the message has been unblocked.", org);
    }

    private synchronized StubServer.Response answer(int status, String message, String org) {
        List<String> data = new ArrayList<>();
        for (String user : blockedUsers.getOrDefault(org, Set.of())) {
            data.add("{\"blockedThubUserId\":" + quote(user) + "}");
        }
        return StubServer.Response.json(status, "{\"message\":" + quote(message) + ",\"data\":[" + String.join(",", data) + "]}");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
