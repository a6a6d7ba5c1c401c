/*
 * Shows a Bible area one chapter at a time. setArea waits until the area is loaded, and showBible
 * then opens the first chapter of the first book and sets up both picker adapters. showChapter
 * keeps the chapter and pickedBook fields in step, and loads missing verses on a background
 * thread. The picker and the reading pane take turns on screen through showSelector. A background
 * load's result is drawn only if its chapter is still the one shown.
 */
package com.vallenor.library.features.bible;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.BibleArea;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.BibleBook;
import com.vallenor.library.model.BibleChapter;
import com.vallenor.library.viewmodel.FeedAreaViewModel;

/**
 * The Bible area: one chapter's verses at a time, from the first chapter of the first book on.
 * Previous and next go through the chapters and on across the books; a tap on the title opens the
 * picker (BooksChaptersPagerAdapter): the books, then the chapter buttons of the book tapped
 * (ChaptersRecyclerViewAdapter).
 */
public class BibleFragment extends AbstractFragment<BibleArea, ChurchActivity> {
    /**
     * The number of chapter buttons per row in the picker's grid.
     */
    private static final int CHAPTER_COLUMNS = 5;

    private RecyclerView chaptersRecyclerView;
    private ViewPager2 selector;
    private View content;
    private View waitSpinner;
    private TextView titleView;
    private TextView textView;
    private View previousButton;
    private View nextButton;

    private ChaptersRecyclerViewAdapter chaptersAdapter;
    /** The chapter shown. */
    private BibleChapter chapter;
    /** The book whose chapters the picker shows. */
    private BibleBook pickedBook;
    private boolean observingArea = false;

    /**
     * The picker's chapter page: a list of its own, outside the layout.
     */
    @NonNull
    public RecyclerView getChaptersRecyclerView() {
        return chaptersRecyclerView;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bible, container, false);
        selector = view.findViewById(R.id.bible_selector);
        content = view.findViewById(R.id.bible_content);
        waitSpinner = view.findViewById(R.id.waitSpinnerProgressBar);
        titleView = view.findViewById(R.id.bible_title);
        textView = view.findViewById(R.id.bible_text);
        previousButton = view.findViewById(R.id.bible_previous);
        nextButton = view.findViewById(R.id.bible_next);
        // Built in code rather than inflated; getChaptersRecyclerView hands it out as the picker's
        // chapter page.
        chaptersRecyclerView = new RecyclerView(requireContext());
        chaptersRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), CHAPTER_COLUMNS));
        // Reset here because a fragment can get a new view while its fields live on. Left stale,
        // chapter would make showBible skip opening the Bible, and observingArea would block
        // observing the area again.
        chapter = null;
        observingArea = false;

        // The title toggles: it opens the picker when the picker is hidden and closes it when it
        // is shown.
        titleView.setOnClickListener(v -> showSelector(selector.getVisibility() != View.VISIBLE));
        // chapter is read at click time, so both buttons follow the chapter showChapter last set;
        // a null neighbour leaves the screen unchanged.
        previousButton.setOnClickListener(v -> showChapter(previousOf(chapter)));
        nextButton.setOnClickListener(v -> showChapter(nextOf(chapter)));
        return view;
    }

    @Override
    public void setArea(@Nullable BibleArea area) {
        super.setArea(area);
        // Without a view the widgets are still null, so nothing is drawn past super.setArea.
        if (area == null || getView() == null) {
            return;
        }
        if (area.isLoaded()) {
            showBible(area);
        } else if (!observingArea) {
            // Set before observing, so at most one observer is added per view however often
            // setArea gets an unloaded area.
            observingArea = true;
            // The view model is keyed by the area id, so each area has its own instance under the
            // owner.
            FeedAreaViewModel<BibleArea, BibleBook> viewModel = new ViewModelProvider(owner).get(mAreaId, FeedAreaViewModel.class);
            viewModel.selectArea(getChurch(), mAreaId);
            // Bound to the view's lifecycle; updates after the first load reach showBible's guard
            // and change nothing.
            viewModel.getArea().observe(getViewLifecycleOwner(), loaded -> {
                if (loaded.isLoaded()) {
                    showBible(loaded);
                }
            });
        }
    }

    /**
     * Opens the Bible at its first chapter, unless a chapter is shown already.
     */
    private void showBible(@NonNull BibleArea area) {
        // Returning when a chapter is shown keeps later area updates from sending the reader back
        // to the start.
        if (chapter != null || area.getEntries().isEmpty()) {
            return;
        }
        BibleChapter first = area.getEntries().get(0).getChapter(1);
        if (first == null) {
            return;
        }
        // Must exist before showChapter runs, which calls setBook on it.
        chaptersAdapter = new ChaptersRecyclerViewAdapter(owner, this, first);
        chaptersRecyclerView.setAdapter(chaptersAdapter);
        selector.setAdapter(new BooksChaptersPagerAdapter(owner, this, first, first.getBook()));
        showChapter(first);
    }

    private void showSelector(boolean show) {
        selector.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            // The picker always opens at its first page, the book list, with no animation.
            selector.setCurrentItem(0, false);
        }
    }

    /**
     * The chapter before, the last one of the book before at a book's first chapter.
     */
    @Nullable
    static BibleChapter previousOf(@Nullable BibleChapter chapter) {
        if (chapter == null) {
            return null;
        }
        BibleChapter previous = chapter.getPrevious();
        // At a book's first chapter, getPrevious is null, so the result is the previous book's
        // chapter numbered by its chapter count (chapter 50 for a 50-chapter book). At the first
        // book the result is null.
        if (previous == null) {
            BibleBook book = chapter.getBook().getPrevious();
            previous = book != null ? book.getChapter(book.getNumberOfChapters()) : null;
        }
        return previous;
    }

    /**
     * The chapter after, the first one of the next book at a book's last chapter.
     */
    @Nullable
    static BibleChapter nextOf(@Nullable BibleChapter chapter) {
        if (chapter == null) {
            return null;
        }
        BibleChapter next = chapter.getNext();
        // At a book's last chapter the result is chapter 1 of the next book; at the last book it
        // is null.
        if (next == null) {
            BibleBook book = chapter.getBook().getNext();
            next = book != null ? book.getChapter(1) : null;
        }
        return next;
    }

    private void showChapter(@Nullable BibleChapter newChapter) {
        if (newChapter == null || getView() == null) {
            return;
        }
        // Set before the load starts, so its callback can tell whether the user has moved on.
        chapter = newChapter;
        pickedBook = newChapter.getBook();
        chaptersAdapter.setBook(pickedBook, newChapter);
        showSelector(false);
        titleView.setText(getString(R.string.bible_chapter_title, pickedBook.getTitle(), newChapter.getId()));
        // Disabled at the first chapter of the first book and at the last chapter of the last
        // book.
        previousButton.setEnabled(previousOf(newChapter) != null);
        nextButton.setEnabled(nextOf(newChapter) != null);
        if (newChapter.isLoaded()) {
            showVerses(newChapter, true);
            return;
        }
        // Cleared so the previous chapter's verses don't show under the spinner.
        textView.setText("");
        waitSpinner.setVisibility(View.VISIBLE);
        BibleArea area = getArea();
        // Views may only be touched on the main thread, so the result is posted back through a
        // main-looper handler.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // loaded is false when the area is gone or loading failed. loadChapter locks on the
            // chapter, so two loads of one chapter cannot add its verses twice.
            boolean loaded = area != null && BibleRepository.loadChapter(area, newChapter);
            main.post(() -> {
                // The identity check drops the result of a chapter already left, and getView
                // guards against a destroyed view.
                if (newChapter == chapter && getView() != null) {
                    showVerses(newChapter, loaded);
                }
            });
        }, "bible-chapter").start();
    }

    private void showVerses(@NonNull BibleChapter shown, boolean loaded) {
        waitSpinner.setVisibility(View.GONE);
        if (loaded) {
            textView.setText(HtmlCompat.fromHtml(shown.getWordAsHTML(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            // On failure an error text stands in for the verses; the spinner is hidden in both
            // cases.
            textView.setText(R.string.bible_chapter_error);
        }
    }

    /**
     * A book of the picker's list was tapped: its chapter buttons show.
     */
    public void onBookClick(int index) {
        BibleArea area = getArea();
        // An index outside the book list is ignored.
        if (area == null || index < 0 || index >= area.getEntries().size()) {
            return;
        }
        pickedBook = area.getEntries().get(index);
        chaptersAdapter.setBook(pickedBook, null);
        selector.setCurrentItem(1);
    }

    /**
     * A chapter button was tapped: that chapter of the picked book shows.
     */
    public void onChapterClick(int chapterNumber) {
        // pickedBook is null until a chapter has shown or a book was tapped, and then the tap does
        // nothing.
        if (pickedBook != null) {
            showChapter(pickedBook.getChapter(chapterNumber));
        }
    }
}
