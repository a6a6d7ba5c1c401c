/*
 * Detail screen for a NotesArea that picks the note to show from the entry id in its arguments.
 * When the area is not loaded yet, it observes a FeedAreaViewModel and re-enters setArea once the
 * area arrives.
 */
package com.vallenor.library.features.notes;

import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.vallenor.library.LibApplication;
import com.vallenor.library.MediaPlayerHelper;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.NotesArea;
import com.vallenor.library.model.Note;
import com.vallenor.library.viewmodel.FeedAreaViewModel;

public class NoteDetailFragment extends AbstractNoteDetailFragment<NotesArea> implements MediaPlayerHelper.MediaPlayerListener {
    private final static String TAG = NoteDetailFragment.class.getSimpleName();
    private final static boolean DEBUG = false;

    /**
     * Feeds each area emitted by the view model back into setArea and logs it.
     */
    private Observer<NotesArea> onAreaChange = new Observer<NotesArea>() {
        @Override
        public void onChanged(NotesArea area) {
            NoteDetailFragment.this.setArea(area);
            Stats.logArea(getChurch(), area);
        }
    };

    public NoteDetailFragment() {
    }


    @Override
    public Note getNoteToStore(String noteUrl) {
        // Finds the note by URL, used when answers are stored.
        return getArea().getNoteByUrl(noteUrl);
    }

    @Override
    public void setArea(NotesArea area) {
        super.setArea(area);
        if (area != null) {
            // A loaded area selects the entry named by XTRA_ENTRY_ID at once. Otherwise it waits
            // for the observer, which calls this method again.
            if (area.isLoaded()) {
                Bundle args = requireArguments();
                String itemId = args.getString(LibApplication.XTRA_ENTRY_ID);
                onItemSelected(getArea().getEntryById(itemId));
            } else {
                // Keyed by mAreaId, so each area has its own view model within the owner.
                FeedAreaViewModel mAreaViewModel = new ViewModelProvider(owner).get(mAreaId, FeedAreaViewModel.class);
                mAreaViewModel.selectArea(getChurch(), mAreaId);
                mAreaViewModel.getArea().observe(getViewLifecycleOwner(), onAreaChange);
            }
        }
    }

    public static NoteDetailFragment newInstance(final Bundle arguments) {
        NoteDetailFragment result = new NoteDetailFragment();
        result.setArguments(arguments);
        result.setHasOptionsMenu(true);
        return result;
    }

}
