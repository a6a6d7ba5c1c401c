package com.vallenor.library.repository.church;

import android.util.Log;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.repository.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;

/**
 * Decodes the church's app feeds: the feed addresses of its areas, kept apart from the church
 * document so they can change without a new church version. Each entry sets the feed address of
 * the church's feed area with that id ({id} stands for the church id, as in the area urls of the
 * church document); an address the area already has leaves its entries in place, a new one
 * clears them so they load from the new feed.
 *
 * Format (JSON, feedInfos.appFeeds.url of the church document):
 * <pre>
 * {"feeds": [
 *   {"areaId": "podcasts", "url": "http://…/churches/{id}/feeds/podcasts.xml"}
 * ]}
 * </pre>
 * Entries naming no area of the church, or an area that is not a feed, are skipped. When the
 * feed is unchanged (NEW_CONTENT_ONLY), nothing is done (the areas keep the addresses they were
 * given before).
 */
public class AppFeedsDecoder implements Runnable {
    private static final String TAG = AppFeedsDecoder.class.getSimpleName();

    private final IOUtils loader;
    private final Church church;
    private final String url;
    private final IOUtils.SOURCE source;

    public AppFeedsDecoder(IOUtils loader, ExecutorService executor, Church church, String url, IOUtils.SOURCE source) {
        this.loader = loader;
        this.church = church;
        this.url = url;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject(loader.getJSONContent(url, source));
            JSONArray feeds = json.getJSONArray("feeds");
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject feed = feeds.getJSONObject(i);
                AbstractArea area = church.getAreaById(feed.getString("areaId"));
                if (area instanceof AbstractBasicFeedArea) {
                    String feedUrl = feed.getString("url").replace("{id}", church.getId());
                    ((AbstractBasicFeedArea<?>) area).setFeedURL(feedUrl);
                } else {
                    Log.w(TAG, "run() no feed area " + feed.getString("areaId"));
                }
            }
        } catch (IOUtils.NoNewContentException e) {
            // unchanged: the areas keep their feeds
        } catch (Exception e) {
            Log.w(TAG, "run() could not load the app feeds " + url, e);
        }
    }
}
