/*
 * PrayerWallApi: the prayer wall server of the stub server (PrayerWallUtils), in memory:
 *
 *   POST /churches/{church}/prayerwall                    body {"name", "title", "content", "moderated"}
 *        a new request: 200 {"id": "…", "pending": true|false}; a moderated request waits (pending)
 *        and stays off the wall; 400 without a title
 *   POST /churches/{church}/prayerwall/{request}/pray     one more prayer: 200 {"id": "…", "count": n};
 *        404 for a request that is neither in the wall's feed file nor posted
 *   GET  /churches/{church}/prayerwall                    every posted request and every prayed-for
 *        one: [{"id", "title", "author", "pending", "count"}]
 *   GET  /churches/{church}/feeds/prayerwall.xml          the wall's feed file with the published
 *        posted requests first (newest first) and <updated> moved to the newest post
 */
package com.vallenor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PrayerWallApi {

    private static final class Posted {
        final String id;
        final String title;
        final String author;
        final String content;
        final boolean pending;
        final Instant published;

        Posted(String id, String title, String author, String content, boolean pending, Instant published) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.content = content;
            this.pending = pending;
            this.published = published;
        }
    }

    /** Per church: the posted requests, oldest first, and the prayer count of each request. */
    private final Map<String, List<Posted>> posted = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> prayers = new LinkedHashMap<>();
    private final Path dataDir;

    private PrayerWallApi(Path dataDir) {
        this.dataDir = dataDir;
    }

    static void register(StubServer s) {
        PrayerWallApi api = new PrayerWallApi(s.getDataDir());
        s.route("POST", "/churches/{church}/prayerwall", req -> api.post(req.params.get("church"), req.body));
        s.route("POST", "/churches/{church}/prayerwall/{request}/pray", req -> api.pray(req.params.get("church"), req.params.get("request")));
        s.route("GET", "/churches/{church}/prayerwall", req -> api.list(req.params.get("church")));
        s.route("GET", "/churches/{church}/feeds/prayerwall.xml", req -> api.feed(req.params.get("church")));
    }

    private synchronized StubServer.Response post(String church, String body) {
        Map<String, String> fields = NotesApi.parseFlatObject(body);
        if (fields == null || fields.getOrDefault("title", "").trim().isEmpty()) {
            return StubServer.Response.json(400, "{\"error\": \"a request needs a title\"}");
        }
        List<Posted> requests = posted.computeIfAbsent(church, c -> new ArrayList<>());
        String id = "posted-" + (requests.size() + 1);
        // one second apart, so that each post moves the feed's <updated>
        Instant published = Instant.now().plusSeconds(requests.size());
        boolean pending = Boolean.parseBoolean(fields.get("moderated"));
        requests.add(new Posted(id, fields.get("title").trim(), fields.getOrDefault("name", "").trim(),
                fields.getOrDefault("content", "").trim(), pending, published));
        return StubServer.Response.json(200, "{\"id\": \"" + id + "\", \"pending\": " + pending + "}");
    }

    private synchronized StubServer.Response pray(String church, String request) throws IOException {
        String file = feedFile(church);
        boolean known = file != null && file.contains("<id>" + request + "</id>");
        for (Posted p : posted.getOrDefault(church, new ArrayList<>())) {
            known |= p.id.equals(request);
        }
        if (!known) {
            return StubServer.Response.json(404, "{\"error\": \"no such request\"}");
        }
        int count = prayers.computeIfAbsent(church, c -> new LinkedHashMap<>()).merge(request, 1, Integer::sum);
        return StubServer.Response.json(200, "{\"id\": \"" + request + "\", \"count\": " + count + "}");
    }

    private synchronized StubServer.Response list(String church) {
        Map<String, Integer> counts = prayers.getOrDefault(church, new LinkedHashMap<>());
        List<String> items = new ArrayList<>();
        for (Posted p : posted.getOrDefault(church, new ArrayList<>())) {
            items.add("{\"id\": \"" + p.id + "\", \"title\": \"" + json(p.title) + "\", \"author\": \"" + json(p.author)
                    + "\", \"pending\": " + p.pending + ", \"count\": " + counts.getOrDefault(p.id, 0) + "}");
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (!e.getKey().startsWith("posted-")) {
                items.add("{\"id\": \"" + json(e.getKey()) + "\", \"pending\": false, \"count\": " + e.getValue() + "}");
            }
        }
        return StubServer.Response.json(200, "[" + String.join(", ", items) + "]");
    }

    private synchronized StubServer.Response feed(String church) throws IOException {
        String file = feedFile(church);
        if (file == null) {
            return new StubServer.Response(404, "text/plain; charset=utf-8", "no prayer wall feed");
        }
        StringBuilder entries = new StringBuilder();
        Instant newest = null;
        List<Posted> requests = posted.getOrDefault(church, new ArrayList<>());
        for (int i = requests.size() - 1; i >= 0; i--) {
            Posted p = requests.get(i);
            if (p.pending) {
                continue;
            }
            newest = newest == null ? p.published : newest;
            entries.append("  <entry>\n    <id>").append(p.id).append("</id>\n    <title>").append(xml(p.title))
                    .append("</title>\n    <summary>").append(xml(p.content)).append("</summary>\n    <published>")
                    .append(p.published).append("</published>\n    <updated>").append(p.published)
                    .append("</updated>\n    <author><name>").append(xml(p.author)).append("</name></author>\n  </entry>\n");
        }
        if (newest != null) {
            file = file.replaceFirst("<updated>[^<]*</updated>", "<updated>" + newest + "</updated>");
            int at = file.indexOf("<entry");
            file = at < 0 ? file.replace("</feed>", entries + "</feed>") : file.substring(0, at) + entries.toString().trim() + "\n  " + file.substring(at);
        }
        return new StubServer.Response(200, "text/xml; charset=utf-8", file);
    }

    private String feedFile(String church) throws IOException {
        Path file = dataDir.resolve("churches").resolve(church).resolve("feeds").resolve("prayerwall.xml").normalize();
        return file.startsWith(dataDir) && Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
