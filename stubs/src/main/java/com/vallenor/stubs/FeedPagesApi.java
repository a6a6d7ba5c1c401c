/*
 * FeedPagesApi: the paged events and blog feeds of the stub server. EventsRepository and
 * BlogsRepository ask for churches/{id}/feeds/events.xml (blog.xml)?count=20 and then
 * &offset=20, 40, ... as the list is scrolled;
 * the answer is the feed file of the data folder with only the entries [offset, offset + count)
 * (all of them without count). A missing feed answers 404.
 */
package com.vallenor.stubs;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class FeedPagesApi {

    private FeedPagesApi() {
    }

    static void register(StubServer s) {
        s.route("GET", "/churches/{church}/feeds/events.xml", req -> page(s.getDataDir(), req, "events.xml"));
        s.route("GET", "/churches/{church}/feeds/blog.xml", req -> page(s.getDataDir(), req, "blog.xml"));
    }

    private static StubServer.Response page(Path dataDir, StubServer.Request req, String feed) throws IOException {
        Path file = dataDir.resolve("churches").resolve(req.params.get("church")).resolve("feeds").resolve(feed).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            return new StubServer.Response(404, "text/plain; charset=utf-8", "not found: " + req.path);
        }
        Map<String, String> query = StubServer.queryParams(req.query);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
            NodeList entries = doc.getDocumentElement().getElementsByTagName("entry");
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : entries.getLength();
            // removing from the live list: walk it backwards
            for (int i = entries.getLength() - 1; i >= 0; i--) {
                if (i < offset || i >= offset + count) {
                    Element entry = (Element) entries.item(i);
                    entry.getParentNode().removeChild(entry);
                }
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return new StubServer.Response(200, "text/xml; charset=utf-8", out.toString());
        } catch (NumberFormatException e) {
            return new StubServer.Response(400, "text/plain; charset=utf-8", "bad count or offset: " + req.query);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
