package com.vallenor.library.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.vallenor.library.R;

/**
 * Shares a text through the apps the user picks (the system's share sheet).
 */
public class ShareHelper {
    private static final String TAG = ShareHelper.class.getSimpleName();

    private final Activity activity;
    private final String subject;
    private final String text;

    /**
     * @param activity the screen the share sheet opens over
     * @param subject  the subject (used by e-mail apps); blank for none
     * @param text     the text to share
     */
    public ShareHelper(Activity activity, String subject, String text) {
        this.activity = activity;
        this.subject = subject;
        this.text = text;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (StringUtils.isNotBlank(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "share() no app to share with", e);
        }
    }
}
