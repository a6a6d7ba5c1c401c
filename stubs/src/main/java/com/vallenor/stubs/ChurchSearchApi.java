/*
 * ChurchSearchApi: the church directory's search of the stub server, answered from the church
 * documents of its data folder (churches/{id}.xml):
 *
 *   GET /churches/search?q=&lat=&lng=&offset=&count=
 *
 * q (optional) matches, ignoring case, the church's name, city, state, postal code or
 * denomination. With lat and lng each church gets its distance in km (churches without
 * coordinates get none) and the list is sorted nearest first; without them, by name. A search
 * with neither text nor location finds nothing. Answer: {"data": [{"id", "name", "city", "state",
 * "distance"}]}, cut to count entries from offset (default 0 and 20).
 */
package com.vallenor.stubs;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ChurchSearchApi {

    private static final class Found {
        String id, name, city, state, postal, denomination;
        Double lat, lng, distance;
    }

    private ChurchSearchApi() {
    }

    static void register(StubServer s) {
        s.route("GET", "/churches/search", req -> search(s.getDataDir(), StubServer.queryParams(req.query)));
    }

    private static StubServer.Response search(Path dataDir, Map<String, String> q) throws IOException {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        Double lat = number(q.get("lat"));
        Double lng = number(q.get("lng"));
        boolean located = lat != null && lng != null;
        List<Found> found = new ArrayList<>();
        if (!text.isEmpty() || located) {
            for (Found church : churches(dataDir)) {
                if (!text.isEmpty() && !matches(church, text)) {
                    continue;
                }
                if (located && church.lat != null && church.lng != null) {
                    church.distance = km(lat, lng, church.lat, church.lng);
                }
                found.add(church);
            }
        }
        found.sort(located
                ? Comparator.comparing((Found c) -> c.distance == null ? Double.MAX_VALUE : c.distance).thenComparing(c -> c.name)
                : Comparator.comparing((Found c) -> c.name));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        List<String> data = new ArrayList<>();
        for (Found c : found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()))) {
            data.add("{\"id\":" + quote(c.id) + ",\"name\":" + quote(c.name) + ",\"city\":" + quote(c.city)
                    + ",\"state\":" + quote(c.state) + ",\"distance\":" + (c.distance == null ? "null" : String.format(Locale.ROOT, "%.2f", c.distance)) + "}");
        }
        return StubServer.Response.json(200, "{\"data\":[" + String.join(",", data) + "]}");
    }

    private static boolean matches(Found c, String text) {
        for (String field : new String[]{c.name, c.city, c.state, c.postal, c.denomination}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The church documents of the data folder, as the directory lists them. */
    private static List<Found> churches(Path dataDir) throws IOException {
        List<Found> churches = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir.resolve("churches"), "*.xml")) {
            for (Path file : files) {
                Element root;
                try {
                    root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
                } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
                    throw new IOException(file + ": " + e, e);
                }
                Found c = new Found();
                c.id = root.getAttribute("id");
                c.name = child(root, "name");
                Element contact = element(root, "contact");
                c.city = child(contact, "city");
                c.state = child(contact, "state");
                c.postal = child(contact, "postal");
                c.denomination = child(root, "denomination");
                c.lat = number(child(root, "latitude"));
                c.lng = number(child(root, "longitude"));
                if (!c.id.isEmpty() && c.name != null) {
                    churches.add(c);
                }
            }
        }
        return churches;
    }

    private static Element element(Element parent, String tag) {
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && tag.equals(n.getNodeName())) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    private static String child(Element parent, String tag) {
        Element e = element(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Double number(String s) {
        try {
            return s == null || s.isBlank() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
