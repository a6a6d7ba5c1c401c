package com.vallenor.library.repository.church;

import android.util.Log;

import com.vallenor.library.features.livestream.LiveStreamRepository;
import com.vallenor.library.model.Church;
import com.vallenor.library.repository.IOUtils;

import java.util.concurrent.ExecutorService;

/**
 * Decodes the church's live streams, stored by id with Church.setLiveStreams; a live-stream area
 * finds its stream with Church.getLiveStream(area's directId).
 *
 * Format (JSON, feedInfos.livestreams.url of the church document, read by LiveStreamRepository
 * with LivestreamFeedResponseDTOJsonAdapter):
 * <pre>
 * {"orgId": "501", "count": 1, "updated": "2025-06-01T09:00:00Z",
 *  "livestreams": [
 *    {"id": "sunday",                                   // the live-stream area's directId
 *     "title": "Sunday Service Live",
 *     "url": "https://www.youtube.com/watch?v=…",       // the stream itself
 *     "feedUrl": "http://…/livestreams/sunday.rss",     // optional RSS feed that refreshes it
 *     "chatUrl": "http://…/livestreams/chat.html"}      // optional web page of its chat
 *  ]}
 * </pre>
 * When the feed is unchanged (NEW_CONTENT_ONLY), the church keeps its streams.
 */
public class LiveStreamsDecoder implements Runnable {
    private static final String TAG = LiveStreamsDecoder.class.getSimpleName();

    private final IOUtils loader;
    private final Church church;
    private final String url;
    private final IOUtils.SOURCE source;

    public LiveStreamsDecoder(IOUtils loader, ExecutorService executor, Church church, String url, IOUtils.SOURCE source) {
        this.loader = loader;
        this.church = church;
        this.url = url;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            church.setLiveStreams(LiveStreamRepository.decodeLiveStreams(loader.getJSONContent(url, source)));
        } catch (IOUtils.NoNewContentException e) {
            // unchanged: the church keeps its streams
        } catch (Exception e) {
            Log.w(TAG, "run() could not load the live streams " + url, e);
        }
    }
}
