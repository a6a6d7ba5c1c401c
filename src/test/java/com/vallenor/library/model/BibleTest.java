/*
 * Robolectric tests of BibleArea and its books and chapters, loaded from church 9001's full
 * document on the test server. setUp loads the church, takes its bible area, and blocks on the
 * area's first load, failing unless that load succeeds. The private next and previous helpers turn
 * pages the way a reader would, crossing book boundaries, and are checked against the gaps in the
 * feed. A second test builds a chapter's verse HTML.
 */
package com.vallenor.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.BibleArea;
import com.vallenor.library.repository.ChurchRepository;
import com.vallenor.library.repository.IOUtils;
import com.vallenor.library.util.NetworkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Bible's books and chapters, loaded by the church's "bible" area from the server
 * (stubs/data/churches/9001/feeds/bible.json: Genesis 1, Exodus 2, Matthew 40, Revelation 66).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class BibleTest {

    private BibleArea bible;

    @Before
    public void setUp() throws Exception {
        TestServer.get();
        Church church = ChurchRepository.loadChurchFull(ChurchRepository.createChurch("9001"), IOUtils.SOURCE.LATEST_CONTENT);
        bible = (BibleArea) church.getAreaByType(BibleArea.AREA_TYPE);
        // get() blocks on the future, so every test starts with the books already loaded.
        assertEquals(NetworkState.Status.SUCCESS, bible.loadInitialAsync().get());
    }

    @Test
    public void chaptersLeadAcrossBookBoundaries() {
        List<String> titles = new ArrayList<>();
        for (BibleBook book : bible.getEntries()) {
            titles.add(book.getTitle());
        }
        assertEquals(Arrays.asList("Genesis", "Exodus", "Matthew", "Revelation"), titles);

        BibleChapter genesis1 = bible.getBookByOrder(1).getChapter(1);
        assertNull(previous(genesis1));
        assertSame(genesis1.getBook().getChapter(2), next(genesis1));
        // This also shows that chapter 50 is Genesis's last: it has no next within the book, so
        // the helper moves on to Exodus.
        assertEquals("Exodus 1", name(next(genesis1.getBook().getChapter(50))));
        // no books 3..39: Exodus's last chapter leads to Matthew, and back
        BibleChapter matthew1 = next(bible.getBookByOrder(2).getChapter(40));
        assertEquals("Matthew 1", name(matthew1));
        assertEquals("Exodus 40", name(previous(matthew1)));
        // getMaxOrder gives 66, Revelation, and its chapter 22 has neither a next chapter nor a
        // next book, so the walk ends in null.
        assertNull(next(bible.getBookByOrder(bible.getMaxOrder()).getChapter(22)));
    }

    @Test
    public void versesBecomeNumberedHtml() {
        BibleChapter chapter = bible.getBookByOrder(40).getChapter(5);
        assertEquals("", chapter.getWordAsHTML());
        chapter.addVerse(new BibleChapter.BibleVerse("3", "Blessed are the poor in spirit."));
        chapter.addVerse(new BibleChapter.BibleVerse("4", "Blessed are they that <i>mourn</i>."));
        // Each verse becomes a space, its number inside sup and small, a non-breaking space, and
        // its text, with the text's own markup kept as it is.
        assertEquals(" <sup><small>3</small></sup>&nbsp;Blessed are the poor in spirit."
                + " <sup><small>4</small></sup>&nbsp;Blessed are they that <i>mourn</i>.", chapter.getWordAsHTML());
    }

    /** The next chapter as the reader turns pages: the book's next, else the next book's first. */
    private static BibleChapter next(BibleChapter chapter) {
        BibleChapter next = chapter.getNext();
        BibleBook nextBook = chapter.getBook().getNext();
        // A null next within the book falls to the next book's first chapter. In the last book the
        // null is returned, which ends the walk.
        return next != null || nextBook == null ? next : nextBook.getChapter(1);
    }

    /** The previous chapter: the book's previous, else the previous book's last. */
    private static BibleChapter previous(BibleChapter chapter) {
        BibleChapter previous = chapter.getPrevious();
        BibleBook previousBook = chapter.getBook().getPrevious();
        // Going back lands on the previous book's last chapter, found through its chapter count,
        // so Matthew 1 gives Exodus 40.
        return previous != null || previousBook == null ? previous : previousBook.getChapter(previousBook.getNumberOfChapters());
    }

    private static String name(BibleChapter chapter) {
        // This joins the book title and chapter title with a space, for example "Exodus 1".
        return chapter.getBook().getTitle() + " " + chapter.getTitle();
    }
}
