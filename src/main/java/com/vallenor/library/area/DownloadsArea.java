package com.vallenor.library.area;

import androidx.annotation.NonNull;

import com.vallenor.library.LibApplication;
import com.vallenor.library.features.downloads.DownloadsFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Note;

import java.io.File;

/**
 * The church's downloads: the media files the download manager keeps (DownloadsFragment lists
 * them), and the saved sermon notes beside them.
 */
public class DownloadsArea extends AbstractArea implements AbstractArea.FragmentProviderArea<DownloadsFragment> {

    public static final String AREA_TYPE = "downloads";

    public DownloadsArea(@NonNull Church church, @NonNull String id) {
        super(church, AREA_TYPE, id);
    }

    @Override
    public DownloadsFragment getFragment() {
        return DownloadsFragment.newInstance(getArguments());
    }

    /**
     * Where the filled-in notes of the note's page url are saved:
     * downloads/{churchId}/notes/{hash of url}.json in the app's files.
     */
    @NonNull
    public static File getSermonNotesLocalFile(@NonNull Note note, @NonNull String url) {
        File churchDir = LibApplication.getInstance().getDownloadManager().getLocalFile(note.getChurch().getId(), url).getParentFile();
        return new File(new File(churchDir, "notes"), Integer.toHexString(url.hashCode()) + ".json");
    }
}
