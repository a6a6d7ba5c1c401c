package com.vallenor.library.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.LibApplication;
import com.vallenor.library.area.NotesArea;

/**
 * Fill-in sermon notes: a web page (the alternate URL) whose blanks the user fills in. What the
 * user wrote is kept on the device (NotesArea.saveNote), keyed by the page URL, as the JSON the
 * page gives.
 */
public class Note extends RecentEntry {

    public Note(@Nullable Church church) {
        super(church);
    }

    /**
     * The stored fill-ins of this note, "{}" when none are stored.
     */
    @NonNull
    public String getData() {
        return LibApplication.getInstance().getSettings()
                .getString(String.format(NotesArea.PREFS_SERMON_NOTES_DATA_TEMPLATE, getAlternateURL()), "{}");
    }
}
