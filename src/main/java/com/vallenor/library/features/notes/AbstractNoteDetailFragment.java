/*
 * Shows a note's web page in a WebView and lets the user save, email or keep the fill-in answers
 * typed into that page, with a play/pause button for media beside them. A JavaScript bridge named
 * notesInterface lets page scripts read the stored answers for the current note and push answers
 * back. In the other direction, Java runs page functions with evaluateJavascript and sends the
 * results to doStoreNotes, which persists through NotesArea, or to doSaveNotes, which posts to the
 * server on a background task and writes the reply to a file. The note field is the shared state:
 * it gates every button and is compared with page URLs to decide when to fill in, store or hide.
 * Subclasses supply getNoteToStore to turn a URL into the Note to persist.
 */
package com.vallenor.library.features.notes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.MediaPlayerHelper;
import com.vallenor.library.R;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.DownloadsArea;
import com.vallenor.library.area.NotesArea;
import com.vallenor.library.features.WebBrowserFragment;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Note;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.util.Utils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.json.JSONObject;

abstract public class AbstractNoteDetailFragment<A extends AbstractArea> extends WebBrowserFragment<A> implements MediaPlayerHelper.MediaPlayerListener {
    private final static String TAG = AbstractNoteDetailFragment.class.getSimpleName();
    private final static boolean DEBUG = false;

    private MaterialButton emailNotesButton;
    private MaterialButton saveNotesButton;
    private MaterialButton playerButton;
    private Animation buttonsBarOpenAnimation;
    private Animation buttonBarCloseAnimation;
    private View buttonsBar;
    /**
     * Note whose alternate URL is being shown. When it is null, every click listener and bridge
     * method does nothing.
     */
    private Note note = null;
    private MediaPlayerHelper mediaPlayerHelper;
    /**
     * Set when a new note URL is loaded, so that the next onPageFinished wipes back history and
     * the back button cannot return to the previous note's page.
     */
    private boolean clearHistory = false;

    /**
     * Asks for an address, prefilled with the one stored for the church. A valid address is saved,
     * the current answers are stored, and then the page's send function runs. An invalid one only
     * shows the error dialog.
     */
    final private View.OnClickListener emailNotesClickListener = view -> {
        if (note != null) {
            EditText txtEmail = new EditText(owner);
            txtEmail.setText(retrieveNotesEmail());
            txtEmail.setSingleLine();
            txtEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            FrameLayout llInputContainer = new FrameLayout(owner);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 10 dp side margin, converted to pixels for the layout params.
            params.leftMargin = params.rightMargin = (int) ThemeHelper.dipToPixels(10);
            txtEmail.setLayoutParams(params);
            llInputContainer.addView(txtEmail);
            llInputContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            MaterialAlertDialogBuilder edBuilder = new MaterialAlertDialogBuilder(owner)
                    .setView(llInputContainer)
                    .setTitle(R.string.sermon_notes_email_dialog_title)
                    .setPositiveButton(R.string.sermon_notes_email_dialog_send, (dialog, which) -> {
                        String txt = txtEmail.getText().toString().trim();
                        if (Utils.isEmailValid(txt)) {
                            storeNotesEmail(txt);
                            callStoreNotes(note);
                            callEmailNotes(txt);
                            dialog.dismiss();
                        } else {
                            showBadEmailDialog();
                        }
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            });
            owner.showDialog(edBuilder).setOnShowListener(dialog -> DeviceUtil.focusEditText(txtEmail, owner));
        }
    };

    final private View.OnClickListener saveNotesClickListener = view -> {
        if (note != null) {
            callSaveNotesUrl();
        }
    };

    /**
     * play() is tried first, and when it returns false the helper is paused instead, so the one
     * button toggles both ways.
     */
    final private View.OnClickListener playerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (note != null) {
                if (!mediaPlayerHelper.play()) {
                    mediaPlayerHelper.pause();
                }
            }
        }
    };

    /**
     * Maps a note URL to the Note that doStoreNotes persists. It is reached from the UI thread,
     * from the JS bridge and from the download task's background thread.
     */
    abstract public Note getNoteToStore(String noteUrl);

    private class WebViewInterface {

        @JavascriptInterface
        public String getStoredNotes(String id) {
            // Returns "{}" unless id equals the current note's alternate URL, so a page can only
            // read the answers for the note being shown.
            String data = "{}";
            if (note != null && note.getAlternateURL().equals(id)) {
                data = note.getData();
            }
            return data;
        }


        /**
         * Expects the same payload shape that callSaveNotesUrl produces, a JSON object with url
         * and json keys, because the download task parses exactly those.
         */
        @JavascriptInterface
        public void saveNotes(String data) {
            doSaveNotes(data);
        }

        @JavascriptInterface
        public void storeNotes(String link, String data) {
            // Copied into a local so that the null check and the URL comparison see the same note
            // even if the UI thread changes the field meanwhile.
            final Note current = note;
            if (current != null && link != null && link.equals(current.getAlternateURL())) {
                doStoreNotes(link, data);
            }
        }

    }

    private void callEmailNotes(String emailTxt) {
        // The address is placed inside single quotes as the JavaScript string argument of
        // sendUserNotesToEmailFinal.
        String jsCall = String.format("sendUserNotesToEmailFinal('%1$s');", emailTxt);
        getMWebView().evaluateJavascript(jsCall, null);
    }

    private void callSaveNotesUrl() {
        // Builds an object pairing the note URL with getFillinNotes(). evaluateJavascript hands
        // its result back as JSON text, so doSaveNotes receives a string like
        // {"url":"…","json":…}.
        String jsCall = "JSON.parse(JSON.stringify({'url': '" + note.getAlternateURL() + "', 'json': getFillinNotes()}))";
        getMWebView().evaluateJavascript(jsCall + ";", json -> AbstractNoteDetailFragment.this.doSaveNotes(json));
    }

    private void callStoreNotes(final Note note) {
        // Uses the note parameter rather than the field, so the URL stays that of the page being
        // read even after onItemSelected has switched to another note.
        getMWebView().evaluateJavascript("JSON.parse(getFillinNotes())" + ";", data -> AbstractNoteDetailFragment.this.doStoreNotes(note.getAlternateURL(), data));
    }

    private void doSaveNotes(String json) {
        // The download task starts only from the permission callback, so nothing is written until
        // write-storage permission is granted.
        owner.getPermissionsUtils().checkWriteStoragePermission(() ->
                new NoteDownloaderAsynTask(owner, AbstractNoteDetailFragment.this, note, json).execute()
        );
    }

    private void doStoreNotes(String link, String data) {
        // Failures are logged and dropped, so a failed lookup or save never reaches the bridge,
        // the page or the UI callers.
        try {
            final Note note = getNoteToStore(link);
            NotesArea.Companion.saveNote(note, data);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    private void enableNoteButtons(boolean enable) {
        saveNotesButton.setEnabled(enable);
        playerButton.setEnabled(enable);
        emailNotesButton.setEnabled(enable);
        // Disabled buttons are dimmed to half opacity.
        saveNotesButton.setAlpha(enable ? 1f : .5f);
        playerButton.setAlpha(enable ? 1f : .5f);
        emailNotesButton.setAlpha(enable ? 1f : .5f);
    }

    private void hideButtonsBar() {
        // The visibility check stops the animation from replaying. The actual GONE happens in the
        // close animation's end callback.
        if (buttonsBar.getVisibility() == View.VISIBLE) {
            buttonsBar.startAnimation(buttonBarCloseAnimation);
        }
    }

    private String retrieveNotesEmail() {
        // Email addresses are stored per church id.
        return NotesArea.Companion.getEmail(getChurch().getId());
    }

    private void setPlayerPaused() {
        playerButton.setIconResource(R.drawable.ic_baseline_play_arrow_24);
        playerButton.setVisibility(View.VISIBLE);
    }

    private void setPlayerPlaying() {
        playerButton.setIconResource(R.drawable.ic_baseline_pause_24);
        playerButton.setVisibility(View.VISIBLE);
    }

    private void showBadEmailDialog() {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(owner)
                .setTitle(R.string.sermon_notes_email_dialog_error_title)
                .setMessage(R.string.sermon_notes_email_dialog_error_message)
                .setCancelable(true);
        owner.showDialog(b);
    }

    private void showButtonsBar() {
        // Runs only from GONE. The open animation's start callback makes the bar visible.
        if (buttonsBar.getVisibility() == View.GONE) {
            buttonsBar.startAnimation(buttonsBarOpenAnimation);
        }
    }

    private void storeNotesEmail(String email) {
        NotesArea.Companion.setEmail(getChurch().getId(), email);
    }

    @Override
    public void addJavaScriptInterfaces() {
        super.addJavaScriptInterfaces();
        // The name must match what page scripts call, e.g. notesInterface.getStoredNotes in
        // onPageFinished.
        getMWebView().addJavascriptInterface(new WebViewInterface(), "notesInterface");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notedetail_webbrowser;
    }

    @Override
    public String getTitle() {
        return note != null ? note.getTitle() : super.getTitle();
    }

    @Override
    public void onConnect() {
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, @NonNull final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        buttonsBar = view.findViewById(R.id.notes_button_group);
        // The bar starts hidden until a note page starts loading, and the player button stays
        // hidden until a playback state reports playing or paused.
        buttonsBar.setVisibility(View.GONE);
        emailNotesButton = buttonsBar.findViewById(R.id.email_notes_button);
        emailNotesButton.setOnClickListener(emailNotesClickListener);
        playerButton = buttonsBar.findViewById(R.id.player_button);
        playerButton.setVisibility(View.GONE);
        playerButton.setOnClickListener(playerClickListener);
        saveNotesButton = buttonsBar.findViewById(R.id.save_notes_button);
        saveNotesButton.setOnClickListener(saveNotesClickListener);
        buttonsBarOpenAnimation = AnimationUtils.loadAnimation(owner, R.anim.open_fab);
        buttonBarCloseAnimation = AnimationUtils.loadAnimation(owner, R.anim.close_fab);
        // The bar becomes visible when the open animation starts and is hidden only after the
        // close animation ends, so both transitions are seen.
        buttonsBarOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                buttonsBar.setVisibility(View.VISIBLE);
                enableNoteButtons(true);
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        buttonBarCloseAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                buttonsBar.setVisibility(View.GONE);
                enableNoteButtons(false);

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });
        mediaPlayerHelper = new MediaPlayerHelper(mApplication, this);
        mediaPlayerHelper.setCurrentActivity(owner);
        // Bound to the view lifecycle. While the keyboard is open, the buttons bar and the bottom
        // menu are hidden to free space.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                getViewLifecycleOwner(),
                isOpened -> {
                    if (isOpened) {
                        hideButtonsBar();
                        owner.showBottomMenu(false);
                    } else {
                        showButtonsBar();
                        owner.showBottomMenu(true);
                    }
                });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a recreated view treats the next onItemSelected as a new note and loads
        // it.
        note = null;
    }

    /**
     * Acts only when the WebView exists and the item is non-null and differs from the current
     * note. The outgoing note's answers are stored before the new URL loads. The field is assigned
     * in every case, so passing null clears the selection without loading anything.
     */
    public void onItemSelected(Note item) {
        if (getMWebView() != null && item != null && note != item) {
            Stats.logItem(getChurch(), getArea(), item);
            if (note != null) {
                callStoreNotes(note);
            }
            // The buttons stay disabled until onPageFinished sees the note's URL finish loading.
            enableNoteButtons(false);
            getMWebView().stopLoading();
            getMWebView().loadUrl(item.getAlternateURL());
            clearHistory = true;
            mediaPlayerHelper.connectToService();
        }
        note = item;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Clears history once, after the first load that follows a note switch.
        if (clearHistory) {
            clearHistory = false;
            getMWebView().clearHistory();
        }
        if (note != null && note.getAlternateURL().equals(url)) {
            // Hides the page's own button, then fills the form with the answers read back through
            // the bridge for this note's URL.
            String jsCall = String.format("hideButton();populateFillinNotes(notesInterface.getStoredNotes('%1$s'));", note.getAlternateURL());
            getMWebView().evaluateJavascript(jsCall, null);
            enableNoteButtons(true);
        } else {
            // Any other page slides the bar away.
            hideButtonsBar();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        super.onPageStarted(view, url);
        // The bar is shown as soon as the note page starts loading, before it finishes.
        if (note != null && note.getAlternateURL().equals(url)) {
            showButtonsBar();
        }
    }

    @Override
    public void onStop() {
        mediaPlayerHelper.disconnectFromSever();
        // Answers are stored only while the WebView still shows the note's page, so another page's
        // state is never saved under this note.
        if (note != null
                && note.getAlternateURL() != null
                && note.getAlternateURL().equals(getMWebView().getUrl())) {
            callStoreNotes(note);
        }
        super.onStop();
    }

    @Override
    public void setChurch(@Nullable final Church church) {
        super.setChurch(church);
        if (church != null) {
            getThemeHelper().setChurchButtonInverseTheme(emailNotesButton, playerButton, saveNotesButton);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Leaving the note page stores its answers first. For example, on note page A, following a
        // link to B gives A ≠ B while the current URL is A, so A's answers are stored.
        if (note != null
                && !note.getAlternateURL().equals(url)
                && note.getAlternateURL().equals(getMWebView().getUrl())) {
            callStoreNotes(note);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void updateMetadata(@Nullable final MediaMetadataCompat meta) {
    }

    @Override
    public void updatePlaybackState(@Nullable final PlaybackStateCompat state) {
        // Playback callbacks can arrive after the fragment is detached, when the views must not be
        // touched.
        if (!isAdded()) {
            return;
        }

        // Shows the pause icon while playing and the play icon while paused, and hides the button
        // in any other state.
        if (mediaPlayerHelper.isPlaying()) {
            setPlayerPlaying();
        } else if (mediaPlayerHelper.isPaused()) {
            setPlayerPaused();
        } else {
            playerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity and fragment weakly so the task does not keep them alive. It returns null
     * on success or an error message for a toast.
     */
    private static class NoteDownloaderAsynTask extends AsyncTask<Void, String, String> {
        private final WeakReference<LibAbstractActivity> activityRef;
        private final WeakReference<AbstractNoteDetailFragment> fragmentRef;
        private final Note note;
        private final String data;

        @Override
        protected String doInBackground(final Void... params) {
            final LibApplication app = LibApplication.getInstance();
            final LibAbstractActivity activity = activityRef.get();
            final AbstractNoteDetailFragment fragment = fragmentRef.get();
            // A fragment that is no longer live gets the generic error.
            if (AbstractFragment.Companion.isLiveFragment(fragment)) {
                try {
                    JSONObject js = new JSONObject(data);
                    String link = js.optString("url");
                    String json = js.optString("json");
                    // Refuses a payload whose url does not match the note captured when the task
                    // was built.
                    if (note == null || !link.equals(note.getAlternateURL())) {
                        return app.getString(R.string.sermon_notes_download_error_message);
                    }
                    // Answers are stored locally first. The file location comes from the note and
                    // its link.
                    fragment.doStoreNotes(link, json);
                    File f = DownloadsArea.getSermonNotesLocalFile(note, link);
                    final File destFolder = f.getParentFile();
                    try {
                        destFolder.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return app.getString(R.string.podcast_donwload_error_creating_folders, destFolder.getAbsolutePath());
                    }
                    // The progress toast appears before the network post.
                    publishProgress(activity.getString(R.string.sermon_notes_download_start_message));
                    // The server's reply replaces json, so the response, not the raw answers, is
                    // what lands in the file.
                    json = LibApplication.getInstance().getLoader().postJSON(link, json);
                    try (OutputStreamWriter osr = new OutputStreamWriter(new FileOutputStream(f))) {
                        osr.write(json);
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return app.getString(R.string.sermon_notes_download_error_message);
        }

        @Override
        protected void onPostExecute(final String s) {
            final LibAbstractActivity activity = activityRef.get();
            if (AbstractFragment.isLiveActivity(activity)) {
                // A null result means success. Any other string is the warning to show.
                if (s == null) {
                    activity.infoToast(R.string.sermon_notes_download_success_message);
                } else {
                    activity.warningToast(s);
                }
            }
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            final LibAbstractActivity activity = activityRef.get();
            if (AbstractFragment.isLiveActivity(activity) && values.length > 0) {
                activity.infoToast(values[0]);
            }
        }

        public NoteDownloaderAsynTask(final LibAbstractActivity activity, final
        AbstractNoteDetailFragment fragment, final
                                      Note note, final String data) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.note = note;
            this.data = data;
        }

    }
}
