package com.vallenor.library.features.notes;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vallenor.library.area.NotesArea;
import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.model.Note;

/**
 * The rows of the notes list: one NoteItemlHolder a note, in the order of the feed.
 */
public class NotesAdapter extends AbstractAreaItemsAdapter<Note, NotesArea, NoteItemlHolder, NotesFragment> {

    /**
     * The fragment whose selectEntry opens the tapped note.
     */
    private final NotesFragment listFragment;

    public NotesAdapter(NotesFragment fragment, NotesFragment listFragment) {
        super(fragment);
        this.listFragment = listFragment;
    }

    @NonNull
    @Override
    public NoteItemlHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ListitemGenericDateBinding binding = ListitemGenericDateBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new NoteItemlHolder(binding, listFragment);
    }
}
