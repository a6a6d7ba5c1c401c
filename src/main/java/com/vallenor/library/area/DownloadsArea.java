package com.vallenor.library.area;

import androidx.annotation.NonNull;

import com.vallenor.library.LibApplication;
import com.vallenor.library.model.Note;

import java.io.File;

/**
 * What the app keeps on the device for the user: here the sermon notes saved from a notes page
 * ("save notes" of the fill-in notes screen).
 */
public final class DownloadsArea {
    public static final String SERMON_NOTES_DIR = "sermon_notes";

    private DownloadsArea() {
    }

    /**
     * The file that keeps the saved notes of the notes page at url:
     * sermon_notes/{churchId}/{hash of url}.html in the app's files.
     */
    @NonNull
    public static File getSermonNotesLocalFile(@NonNull Note note, @NonNull String url) {
        String churchId = note.getChurch() != null ? note.getChurch().getId() : "";
        File dir = new File(new File(LibApplication.getInstance().getFilesDir(), SERMON_NOTES_DIR), churchId);
        return new File(dir, Integer.toHexString(url.hashCode()) + ".html");
    }
}
