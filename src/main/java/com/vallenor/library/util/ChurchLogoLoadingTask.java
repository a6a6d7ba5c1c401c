package com.vallenor.library.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.vallenor.library.repository.ChurchRepository;

/**
 * Loads the logo of the church whose id is given to execute() in the background; onPostExecute
 * gets it, or null when it cannot be had.
 */
public class ChurchLogoLoadingTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = ChurchLogoLoadingTask.class.getSimpleName();

    @Override
    protected Bitmap doInBackground(String... churchIds) {
        try {
            return ChurchRepository.loadChurchLogoBitmap(churchIds[0]);
        } catch (Exception e) {
            Log.w(TAG, "doInBackground() no logo for " + churchIds[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // subclasses use the logo
    }
}
