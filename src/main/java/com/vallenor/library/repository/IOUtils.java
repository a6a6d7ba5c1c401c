package com.vallenor.library.repository;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vallenor.library.R;
import com.vallenor.library.util.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Loads server content (the church document, area feeds, the JSON feeds of the church) over HTTP
 * and keeps the last copy of every address in a disk cache inside the app's cache folder, so
 * content can be shown again without the network. How the cache is used is chosen per call with
 * {@link SOURCE}.
 */
public class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** A cached copy younger than this counts as valid for VALID_CACHED_THEN_NETWORK_CONTENT. */
    private static final long CACHE_VALIDITY_MS = 30 * 60 * 1000L;

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final String META_FETCHED_AT = "fetchedAt";
    private static final String META_LAST_MODIFIED = "lastModified";
    private static final String META_ETAG = "etag";

    /**
     * Where content comes from.
     */
    public enum SOURCE {
        /**
         * The server's current copy. When the server cannot be reached, the cached copy (of any
         * age) is used instead; with no cached copy the call fails.
         */
        LATEST_CONTENT,
        /**
         * Only content that changed since the cached copy: when the server copy equals the
         * cached one (or the server answers "not modified"), {@link NoNewContentException} is
         * thrown. No cached copy counts as changed. Fails when the server cannot be reached.
         */
        NEW_CONTENT_ONLY,
        /**
         * The cached copy while it is younger than 30 minutes, else as LATEST_CONTENT.
         */
        VALID_CACHED_THEN_NETWORK_CONTENT,
        /**
         * The cached copy of any age, else as LATEST_CONTENT.
         */
        ANY_CACHED_THEN_NETWORK_CONTENT
    }

    /**
     * Thrown for {@link SOURCE#NEW_CONTENT_ONLY} when the content has not changed.
     */
    public static class NoNewContentException extends Exception {
        public NoNewContentException() {
            super("No new content");
        }
    }

    private final File cacheDir;
    private final String serverUrl;

    public IOUtils(@NonNull Context context) {
        cacheDir = new File(context.getCacheDir(), "content");
        String url = context.getString(R.string.config_server_url);
        serverUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * The root element of the XML document at url. The parser is not namespace aware: prefixed
     * names keep their prefix ("c:event", "xml:base").
     */
    public Element getXMLContent(String url, SOURCE source) throws IOException, NoNewContentException {
        byte[] content = getContent(url, source);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(content));
            return document.getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid XML at " + url, e);
        }
    }

    /**
     * The text of the JSON document at url (UTF-8).
     */
    public String getJSONContent(String url, SOURCE source) throws IOException, NoNewContentException {
        return new String(getContent(url, source), StandardCharsets.UTF_8);
    }

    /**
     * POSTs json to url and returns the response body as text. Nothing is cached.
     */
    public String postJSON(String url, String json) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " posting to " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Address of a church image. Absolute addresses are returned as they are; relative ones are
     * resolved against the church's folder on the server, {base}churches/{churchId}/.
     */
    public String getImageURL(String churchId, String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String trimmed = url.trim();
        try {
            if (new URI(trimmed).isAbsolute()) {
                return trimmed;
            }
            return new URL(new URL(serverUrl + "churches/" + churchId + "/"), trimmed).toString();
        } catch (URISyntaxException | IOException e) {
            Log.w(TAG, "getImageURL() invalid url " + url);
            return trimmed;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Cache and network

    private byte[] getContent(String url, SOURCE source) throws IOException, NoNewContentException {
        File file = cacheFile(url);
        switch (source) {
            case VALID_CACHED_THEN_NETWORK_CONTENT: {
                Properties meta = readMeta(url);
                long fetchedAt = Long.parseLong(meta.getProperty(META_FETCHED_AT, "0"));
                if (file.exists() && System.currentTimeMillis() - fetchedAt < CACHE_VALIDITY_MS) {
                    return readFile(file);
                }
                return getLatest(url);
            }
            case ANY_CACHED_THEN_NETWORK_CONTENT:
                if (file.exists()) {
                    return readFile(file);
                }
                return getLatest(url);
            case NEW_CONTENT_ONLY: {
                byte[] cached = file.exists() ? readFile(file) : null;
                byte[] fetched = fetch(url, cached != null);
                if (fetched == null || (cached != null && Arrays.equals(cached, fetched))) {
                    touch(url);
                    throw new NoNewContentException();
                }
                return fetched;
            }
            case LATEST_CONTENT:
            default:
                return getLatest(url);
        }
    }

    private byte[] getLatest(String url) throws IOException {
        File file = cacheFile(url);
        try {
            byte[] fetched = fetch(url, file.exists());
            if (fetched == null) {
                // not modified since the cached copy
                touch(url);
                return readFile(file);
            }
            return fetched;
        } catch (IOException e) {
            if (file.exists()) {
                Log.w(TAG, "getContent() network failed for " + url + ", using the cached copy: " + e);
                return readFile(file);
            }
            throw e;
        }
    }

    /**
     * GETs url and stores the body in the cache. With conditional, the validators of the cached
     * copy are sent, and null is returned when the server answers 304 Not Modified.
     */
    private byte[] fetch(String url, boolean conditional) throws IOException {
        if (DEBUG) Log.d(TAG, "fetch() " + url);
        Properties meta = conditional ? readMeta(url) : new Properties();
        HttpURLConnection connection = open(url);
        try {
            if (conditional) {
                String lastModified = meta.getProperty(META_LAST_MODIFIED);
                String etag = meta.getProperty(META_ETAG);
                if (lastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModified);
                }
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && conditional) {
                return null;
            }
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " loading " + url);
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            }
            Properties newMeta = new Properties();
            newMeta.setProperty(META_FETCHED_AT, Long.toString(System.currentTimeMillis()));
            if (connection.getHeaderField("Last-Modified") != null) {
                newMeta.setProperty(META_LAST_MODIFIED, connection.getHeaderField("Last-Modified"));
            }
            if (connection.getHeaderField("ETag") != null) {
                newMeta.setProperty(META_ETAG, connection.getHeaderField("ETag"));
            }
            store(url, body, newMeta);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    private File cacheFile(String url) {
        return new File(cacheDir, hash(url));
    }

    private File metaFile(String url) {
        return new File(cacheDir, hash(url) + ".meta");
    }

    private synchronized Properties readMeta(String url) {
        Properties meta = new Properties();
        File file = metaFile(url);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                meta.load(in);
            } catch (IOException e) {
                Log.w(TAG, "readMeta() " + e);
            }
        }
        return meta;
    }

    /** Marks the cached copy as just confirmed by the server. */
    private synchronized void touch(String url) {
        Properties meta = readMeta(url);
        meta.setProperty(META_FETCHED_AT, Long.toString(System.currentTimeMillis()));
        try {
            writeAtomically(metaFile(url), propertiesBytes(meta));
        } catch (IOException e) {
            Log.w(TAG, "touch() " + e);
        }
    }

    private synchronized void store(String url, byte[] body, Properties meta) {
        try {
            writeAtomically(cacheFile(url), body);
            writeAtomically(metaFile(url), propertiesBytes(meta));
        } catch (IOException e) {
            // The content was loaded; only the offline copy is missing.
            Log.w(TAG, "store() could not cache " + url + ": " + e);
        }
    }

    private synchronized byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    private void writeAtomically(File file, byte[] data) throws IOException {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create " + cacheDir);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    private static byte[] propertiesBytes(Properties meta) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        meta.store(out, null);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
