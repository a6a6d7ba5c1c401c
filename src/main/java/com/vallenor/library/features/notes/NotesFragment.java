/*
 * Pull-to-refresh list of the notes in a NotesArea, built on the shared list fragment.
 * createAdapter supplies a NotesAdapter and passes this fragment for both parameters.
 */
package com.vallenor.library.features.notes;

import android.os.Bundle;

import com.vallenor.library.area.NotesArea;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.Note;

public class NotesFragment extends AbstractPullToRefreshListAreaFragment<Note, NotesArea, NotesFragment, NoteItemlHolder> {
    private final static String TAG = NotesFragment.class.getSimpleName();
    private final static boolean DEBUG = false;

    @Override
    protected NotesAdapter createAdapter(Bundle arguments) {
        return new NotesAdapter(this, this);
    }

    public static NotesFragment newInstance(final Bundle arguments) {
        // Arguments are attached before the fragment is shown.
        NotesFragment result = new NotesFragment();
        result.setArguments(arguments);
        return result;
    }
}
