/*
 * PeopleProfileApi: the People profile API, the users part of the Apps API and the giving history
 * of the stub server (the calls of TCMPeopleProfileService, TCMAppsService and
 * GivingHistoryRepository, base {base}apps/), kept in memory per server. The caller is the THub user
 * named by its bearer token ("Authorization: Bearer thub.<thubUserId>.<n>", as the THub stand-in
 * grants them); a call without one answers 401. A user's People id is "p-" and the number of its
 * THub id "t-<n>".
 *
 *   GET /apps/organizations/{org}/profile            {"data": profile}  (an empty profile at first)
 *   PUT /apps/organizations/{org}/profile            the profile's fields as sent -> {"data": profile}
 *   PUT /apps/organizations/{org}/profile/image      {"avatarImage": "data:image/jpeg;base64,..."}
 *                                                    -> {"data": profile} with avatarImage the URL below
 *   GET /apps/profile-images/{name}                  the uploaded JPEG
 *   GET /apps/organizations/{org}/users/{peopleId}   {"data": user}, 404 {"error", "message"} if unknown
 *   GET /apps/organizations/{org}/users?search=|ids= {"data": [user, ...]} (name search; ids comma-joined)
 *   GET /apps/organizations/{org}/giving/history     {"data": [gift, ...]} the caller's gifts, newest first
 *   POST /apps/organizations/{org}/giving/history    records a gift of the caller -> {"data": gift}
 *
 * A profile is {"id", "firstName", "lastName", "gender", "maritalStatus", "maritalAnniversaryDate",
 * "dateOfBirth", "address": {...}, "avatarImage", "emailAddress", "phone": {...}, "groups": [...]};
 * a user {"peopleUserId", "tHubUserId", "firstName", "lastName", "avatar", "avatarColor"}; a gift
 * {"id", "currency", "amount", "date", "brand", "paymentType", "card4", "fund"}.
 */
package com.vallenor.stubs;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PeopleProfileApi {

    private static final String ORG = "/apps/organizations/{org}";

    /** Profiles by organization and People id: each field's raw JSON value. */
    private final Map<String, Map<String, Map<String, String>>> profiles = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, List<String>> gifts = new LinkedHashMap<>();
    private final StubServer server;

    private PeopleProfileApi(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        PeopleProfileApi api = new PeopleProfileApi(s);
        s.route("GET", ORG + "/profile", req -> api.withCaller(req, p -> data(toJson(p))));
        s.route("PUT", ORG + "/profile", req -> api.withCaller(req, p -> {
            Map<String, String> sent = fields(req.body);
            // the server keeps its own id, picture and groups
            sent.keySet().removeAll(List.of("id", "avatarImage", "groups"));
            p.putAll(sent);
            return data(toJson(p));
        }));
        s.route("PUT", ORG + "/profile/image", req -> api.withCaller(req, p -> {
            String uri = StubServer.stringField(req.body, "avatarImage");
            int comma = uri == null ? -1 : uri.indexOf(";base64,");
            if (comma < 0) {
                return error(400, "Bad Request", "avatarImage must be a base64 data URI");
            }
            byte[] jpeg = Base64.getDecoder().decode(uri.substring(comma + 8));
            String name;
            synchronized (api) {
                name = unquote(p.get("id")) + "-" + (api.images.size() + 1) + ".jpg";
                api.images.put(name, jpeg);
            }
            p.put("avatarImage", quote(api.server.getBaseUrl() + "apps/profile-images/" + name));
            return data(toJson(p));
        }));
        s.route("GET", "/apps/profile-images/{name}", req -> {
            byte[] jpeg;
            synchronized (api) {
                jpeg = api.images.get(req.params.get("name"));
            }
            // the body of a Response is text: the bytes go as ISO-8859-1 characters, one per byte
            return jpeg == null ? error(404, "Not Found", "no such image")
                    : new StubServer.Response(200, "image/jpeg", new String(jpeg, StandardCharsets.ISO_8859_1));
        });
        s.route("GET", ORG + "/users/{id}", req -> api.withCaller(req, me -> {
            Map<String, String> p = api.profiles(req.params.get("org")).get(req.params.get("id"));
            return p == null ? error(404, "Not Found", "no such user") : data(user(p));
        }));
        s.route("GET", ORG + "/users", req -> api.withCaller(req, me -> {
            String search = StubServer.query(req, "search");
            String ids = StubServer.query(req, "ids");
            List<String> found = new ArrayList<>();
            for (Map<String, String> p : api.profiles(req.params.get("org")).values()) {
                String name = (unquote(p.get("firstName")) + " " + unquote(p.get("lastName"))).toLowerCase(Locale.ROOT);
                boolean match = ids != null ? List.of(ids.split(",")).contains(unquote(p.get("id")))
                        : search != null && name.contains(search.toLowerCase(Locale.ROOT));
                if (match) {
                    found.add(user(p));
                }
            }
            return data("[" + String.join(",", found) + "]");
        }));
        s.route("GET", ORG + "/giving/history", req -> api.withCaller(req, p -> {
            List<String> list;
            synchronized (api) {
                list = new ArrayList<>(api.gifts.getOrDefault(req.params.get("org") + "/" + unquote(p.get("id")), List.of()));
            }
            java.util.Collections.reverse(list);
            return data("[" + String.join(",", list) + "]");
        }));
        s.route("POST", ORG + "/giving/history", req -> api.withCaller(req, p -> {
            Map<String, String> gift = fields(req.body);
            gift.keySet().removeAll(List.of("id", "date"));
            String json;
            synchronized (api) {
                List<String> list = api.gifts.computeIfAbsent(req.params.get("org") + "/" + unquote(p.get("id")), k -> new ArrayList<>());
                Map<String, String> stored = new LinkedHashMap<>();
                stored.put("id", quote("g-" + unquote(p.get("id")) + "-" + (list.size() + 1)));
                stored.put("date", quote(Instant.now().toString()));
                stored.putAll(gift);
                json = toJson(stored);
                list.add(json);
            }
            return data(json);
        }));
    }

    private interface ProfileHandler {
        StubServer.Response handle(Map<String, String> callersProfile);
    }

    /** Runs the handler with the caller's profile in the request's organization (made when new). */
    private StubServer.Response withCaller(StubServer.Request req, ProfileHandler handler) {
        String auth = req.authorization == null ? "" : req.authorization;
        String[] parts = auth.replaceFirst("^Bearer ", "").split("\\.");
        if (parts.length != 3 || !parts[0].equals("thub") || !parts[1].startsWith("t-")) {
            return error(401, "Unauthorized", "a THub bearer token is needed");
        }
        String peopleId = "p-" + parts[1].substring(2);
        synchronized (this) {
            Map<String, String> p = profiles(req.params.get("org")).computeIfAbsent(peopleId, id -> {
                Map<String, String> fresh = new LinkedHashMap<>();
                fresh.put("id", quote(id));
                fresh.put("tHubUserId", quote(parts[1]));
                return fresh;
            });
            return handler.handle(p);
        }
    }

    private synchronized Map<String, Map<String, String>> profiles(String org) {
        return profiles.computeIfAbsent(org, o -> new LinkedHashMap<>());
    }

    private static String user(Map<String, String> p) {
        return "{\"peopleUserId\":" + p.get("id") + ",\"tHubUserId\":" + p.get("tHubUserId")
                + ",\"firstName\":" + p.getOrDefault("firstName", "\"\"") + ",\"lastName\":" + p.getOrDefault("lastName", "\"\"")
                + ",\"avatar\":" + p.getOrDefault("avatarImage", "null") + ",\"avatarColor\":0}";
    }

    private static StubServer.Response data(String json) {
        return StubServer.Response.json(200, "{\"data\":" + json + "}");
    }

    private static StubServer.Response error(int status, String error, String message) {
        return StubServer.Response.json(status, "{\"error\":" + quote(error) + ",\"message\":" + quote(message) + "}");
    }

    private static String toJson(Map<String, String> fields) {
        List<String> members = new ArrayList<>();
        fields.forEach((k, v) -> members.add(quote(k) + ":" + v));
        return "{" + String.join(",", members) + "}";
    }

    /** The members of a JSON object: each name with its raw JSON value text. */
    static Map<String, String> fields(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            int nameStart = json.indexOf('"', i);
            if (nameStart < 0) {
                break;
            }
            int nameEnd = endOfString(json, nameStart);
            String name = json.substring(nameStart + 1, nameEnd);
            int valueStart = json.indexOf(':', nameEnd) + 1;
            int j = valueStart;
            int depth = 0;
            for (; j < json.length(); j++) {
                char c = json.charAt(j);
                if (c == '"') {
                    j = endOfString(json, j);
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    if (depth == 0) {
                        break;
                    }
                    depth--;
                } else if (c == ',' && depth == 0) {
                    break;
                }
            }
            out.put(name, json.substring(valueStart, j).trim());
            i = j + 1;
        }
        return out;
    }

    private static int endOfString(String json, int start) {
        int j = start + 1;
        while (j < json.length() && json.charAt(j) != '"') {
            j += json.charAt(j) == '\\' ? 2 : 1;
        }
        return j;
    }

    private static String unquote(String raw) {
        return raw == null || raw.equals("null") ? "" : raw.replaceAll("^\"|\"$", "");
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
