/*
 * NotesApi: "save notes" of the fill-in sermon notes pages (AbstractNoteDetailFragment posts the
 * page's fill-ins to the page's own URL, IOUtils.postJSON):
 *
 *   POST /churches/{church}/notes/{page}   body: the fill-ins, a flat JSON object {"blank1": "text", …}
 *
 * answers 200 text/html: the notes as a document to keep, the page's <title> as heading and each
 * blank with what the user wrote, in the order posted. A page that is not among the data files
 * answers 404, a body that is not such an object 400.
 */
package com.vallenor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NotesApi {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    private NotesApi() {
    }

    static void register(StubServer s) {
        s.route("POST", "/churches/{church}/notes/{page}", req -> save(s.getDataDir(), req.params.get("church"), req.params.get("page"), req.body));
    }

    private static StubServer.Response save(Path dataDir, String church, String page, String body) throws IOException {
        Path file = dataDir.resolve("churches").resolve(church).resolve("notes").resolve(page).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            return new StubServer.Response(404, "text/plain; charset=utf-8", "no such notes page");
        }
        Map<String, String> fillIns = parseFlatObject(body);
        if (fillIns == null) {
            return new StubServer.Response(400, "text/plain; charset=utf-8", "the body is not a JSON object of texts");
        }
        Matcher m = TITLE.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        String title = m.find() ? m.group(1).trim() : page;
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body>\n<h1>").append(escape(title)).append("</h1>\n<dl>\n");
        for (Map.Entry<String, String> e : fillIns.entrySet()) {
            html.append("<dt>").append(escape(e.getKey())).append("</dt><dd>").append(escape(e.getValue())).append("</dd>\n");
        }
        html.append("</dl>\n</body></html>\n");
        return new StubServer.Response(200, "text/html; charset=utf-8", html.toString());
    }

    /** A JSON object whose values are strings (or numbers, kept as written); null for anything else. */
    static Map<String, String> parseFlatObject(String json) {
        Map<String, String> result = new LinkedHashMap<>();
        String s = json == null ? "" : json.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) {
            return null;
        }
        int[] pos = {1};
        skipSpaces(s, pos);
        if (s.charAt(pos[0]) == '}') {
            return result;
        }
        while (true) {
            String key = readString(s, pos);
            skipSpaces(s, pos);
            if (key == null || s.charAt(pos[0]) != ':') {
                return null;
            }
            pos[0]++;
            skipSpaces(s, pos);
            String value;
            if (s.charAt(pos[0]) == '"') {
                value = readString(s, pos);
            } else {
                int start = pos[0];
                while (pos[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
                    pos[0]++;
                }
                value = s.substring(start, pos[0]);
            }
            if (value == null) {
                return null;
            }
            result.put(key, value);
            skipSpaces(s, pos);
            char c = s.charAt(pos[0]++);
            if (c == '}') {
                return pos[0] == s.length() ? result : null;
            }
            if (c != ',') {
                return null;
            }
            skipSpaces(s, pos);
        }
    }

    private static void skipSpaces(String s, int[] pos) {
        while (pos[0] < s.length() - 1 && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    /** The JSON string at pos (which is moved past it), or null when there is none. */
    private static String readString(String s, int[] pos) {
        if (s.charAt(pos[0]) != '"') {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = pos[0] + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                pos[0] = i + 1;
                return out.toString();
            }
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (i + 4 >= s.length()) {
                            return null;
                        }
                        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    default: out.append(n);
                }
            } else {
                out.append(c);
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
