/*
 * Robolectric test of church 9001's Bible area: the first chapter's verses, the book and chapter
 * picker, stepping past the end of a book with next and previous, and the message shown when a
 * chapter cannot be loaded. Verse text loads asynchronously, so waitForText idles until the text
 * view starts with an expected prefix.
 */
package com.vallenor.library.features.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.features.webbrowser.WebBrowserTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Bible area "bible" of church 9001, its verses from stubs/data/.../feeds/bible/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class BibleScreenTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches only a prefix, so the check holds however long the chapter is; each verse number is
     * followed by a no-break space.
     */
    private static void waitForText(View root, String start) {
        TextView text = root.findViewById(R.id.bible_text);
        TestServer.idleUntil(() -> text.getText().toString().startsWith(start));
    }

    @Test
    public void chaptersGoOnAcrossBooksAndShowTheirVerses() {
        ChurchActivity activity = WebBrowserTest.openChurch();
        BibleFragment bible = (BibleFragment) WebBrowserTest.select(activity, "bible");
        View root = bible.requireView();
        TextView title = root.findViewById(R.id.bible_title);

        waitForText(root, "1\u00a0In the beginning, God created the heavens and the earth. 2\u00a0The earth");
        assertEquals("Genesis 1", title.getText().toString());
        // Previous is disabled on Genesis 1, the first chapter of all.
        assertFalse(root.findViewById(R.id.bible_previous).isEnabled());

        // the picker: the books, then the chapters of the book tapped
        title.performClick();
        ViewPager2 selector = root.findViewById(R.id.bible_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        // The pager is measured and laid out at 480 by 800 so its pages exist: page 0 is the books
        // list, page 1 the chapters.
        selector.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        selector.layout(0, 0, 480, 800);
        idle();
        ListView books = (ListView) ((RecyclerView) selector.getChildAt(0)).getLayoutManager().findViewByPosition(0);
        assertEquals(4, books.getAdapter().getCount());
        // Tapping the first book moves the pager to the chapters page, which then lists Genesis's
        // 50 chapters.
        books.performItemClick(null, 0, 0); // Genesis
        idle();
        assertEquals(1, selector.getCurrentItem());
        assertEquals(50, bible.getChaptersRecyclerView().getAdapter().getItemCount());
        // onChapterClick takes the chapter number, so 50 opens the last chapter; the picker closes
        // and the title follows.
        bible.onChapterClick(50);
        idle();
        assertEquals(View.GONE, selector.getVisibility());
        assertEquals("Genesis 50", title.getText().toString());
        waitForText(root, "1\u00a0Joseph fell on his father");

        // the next chapter is the first of the next book, and back
        root.findViewById(R.id.bible_next).performClick();
        assertEquals("Exodus 1", title.getText().toString());
        waitForText(root, "1\u00a0Now these are the names of the sons of Israel");
        root.findViewById(R.id.bible_previous).performClick();
        assertEquals("Genesis 50", title.getText().toString());
        waitForText(root, "1\u00a0Joseph fell");

        // a chapter the server does not have says so
        root.findViewById(R.id.bible_previous).performClick();
        assertEquals("Genesis 49", title.getText().toString());
        waitForText(root, "This chapter could not be loaded.");
    }
}
