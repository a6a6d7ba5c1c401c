/*
 * Fills the shared dated-row layout from the holder's inherited entry, a Note.
 */
package com.vallenor.library.features.notes;

import android.text.format.DateFormat;
import android.view.View;

import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.features.common.DateItemDetailHolder;
import com.vallenor.library.model.Note;

/**
 * A row of the notes list: the note's date (month and day), title and summary. A tap opens the
 * note (AreaItemHolder.onClick).
 */
public class NoteItemlHolder extends DateItemDetailHolder<Note, NotesAdapter, NotesFragment> {

    public NoteItemlHolder(ListitemGenericDateBinding binding, NotesFragment fragment) {
        super(binding, fragment, true, false);
    }

    @Override
    public void bindViewEntry() {
        if (entry.getDate() != null) {
            binding.itemDateBox.setVisibility(View.VISIBLE);
            // "MMM" gives the locale's short month name and "dd" gives a two-digit day, so 5 March
            // shows "Mar" over "05".
            binding.month.setText(DateFormat.format("MMM", entry.getDate()));
            binding.day.setText(DateFormat.format("dd", entry.getDate()));
        } else {
            // INVISIBLE keeps the date box's space, so the titles of undated notes line up with
            // the dated ones.
            binding.itemDateBox.setVisibility(View.INVISIBLE);
        }
        binding.itemTitle.setText(entry.getTitle());
        binding.itemDescription1.setText(entry.getSummary() != null ? entry.getSummary() : "");
    }
}
