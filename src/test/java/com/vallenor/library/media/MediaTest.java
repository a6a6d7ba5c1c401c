/*
 * Robolectric tests of Media's URL rules, run on a plain Application so the app's own start-up
 * does not run. They check that watch, video and page URLs of known streaming services map to each
 * service's embed player URL, and that other URLs pass through unchanged. They also check that a
 * channel URL is not taken as a YouTube video and that an .mp4 file is not taken as an HTML5
 * video.
 */
package com.vallenor.library.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Media tells the streaming services apart and gives each one's embed player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // URL rules only: no app start needed
public class MediaTest {

    @Test
    public void givesTheEmbedPlayerOfEachStreamingService() {
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ",
                Media.getHTML5PlayerUrl("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=10"));
        assertEquals("https://player.vimeo.com/video/76979871",
                Media.getHTML5PlayerUrl("https://vimeo.com/76979871"));
        String facebook = "https://www.facebook.com/vallenorchurch/videos/1234567890";
        // The Facebook player takes the whole page URL, unencoded, as its href parameter.
        assertEquals("https://www.facebook.com/plugins/video.php?href=" + facebook, Media.getHTML5PlayerUrl(facebook));
        // anything else plays as it is
        assertEquals("http://127.0.0.1:8765/media/a.mp4", Media.getHTML5PlayerUrl("http://127.0.0.1:8765/media/a.mp4"));
    }

    @Test
    public void aYoutubeChannelIsNotAVideo() {
        assertTrue(Media.isYoutubeVideo("https://youtu.be/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", Media.getYoutubeId("https://youtu.be/dQw4w9WgXcQ"));
        assertFalse(Media.isYoutubeVideo("https://www.youtube.com/channel/UC1234567890"));
        assertFalse(Media.isHTML5Video("https://example.org/video.mp4"));
    }
}
